/*
 * Runs MainActivity under Robolectric from the command line and prints its replies. It installs a
 * launcher app for each label in the "apps" property, plus an email app, into the shadow package
 * manager. It then sends each method named in "calls" over the request.handlers/appsDataCh channel
 * and prints the reply. After each call it takes any activity the call started and prints the
 * chooser's title and the wrapped email's fields. MainActivityTest reuses the static helpers.
 */
package com.zenvivia.cluster;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: Robolectric plays the Android host and this class the app's Dart side.
 * mvn -q test -Dtest=DartSideExample -Dapps=Calculator,Camera -Dcalls=getAppsRaw,sendHelpEmail,nope
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample
{
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Icon ids start at 1 and rise by one per app, so each id resolves to its own drawable in
        // installLauncherApp.
        int iconId = 1;
        // With no -Dapps, split yields one empty string, and "A,,B" yields an empty middle one;
        // both are skipped.
        for (String label : System.getProperty("apps", "").split(",")) {
            if (label.isEmpty())
                continue;
            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            // OR-ing in 0xFF000000 forces full alpha, so a hash of 0x00123456 fills the icon with
            // opaque 0xFF123456.
            icon.eraseColor(0xFF000000 | label.hashCode());
            installLauncherApp(packageManager, label, iconId++, new BitmapDrawable(activity.getResources(), icon));
        }
        // The email app is always installed so the email calls have a target and start a chooser.
        installEmailApp(packageManager);

        for (String method : System.getProperty("calls",
                "getAppsRaw,sendEmailRequest,sendEmailError,sendFeedbackEmail,sendHelpEmail").split(",")) {
            // Only getAppsRaw waits, because its reply comes later; email calls never reply and
            // would each spend the full ten seconds.
            Object reply = call(activity, method, method.equals("getAppsRaw"));
            // Replacing "], [" puts each row of getAppsRaw's list on its own indented line.
            System.out.println(method + ": " + String.valueOf(reply).replace("], [", "],\n  ["));

            // Popping the next started activity pairs it with this call; it is null when the call
            // started none.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser != null) {
                Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("  chooser: " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)
                        + "\n  subject: " + email.getStringExtra(Intent.EXTRA_SUBJECT)
                        + "\n  to: " + Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_EMAIL))
                        + "\n  text: " + email.getStringExtra(Intent.EXTRA_TEXT)
                        + "\n  attachment: " + email.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            }
        }
    }

    // Sends a call as the Dart side would; the reply is the value given to success,
    // "not implemented" or "no reply". With wait, a reply posted to the main looper by a
    // worker thread is awaited for up to ten seconds.
    static Object call(MainActivity activity, String method, boolean wait) throws InterruptedException {
        // A one-element array lets the anonymous Result store the reply; the sentinel stays until
        // a callback replaces it.
        Object[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().deliver(
                "request.handlers/appsDataCh", new MethodCall(method), new MethodChannel.Result() {
                    public void success(Object result) { reply[0] = result; }
                    public void notImplemented() { reply[0] = "not implemented"; }
                });
        // The == compares with the same interned literal, so it holds only until a callback stores
        // a value; 100 tries of 100 ms make ten seconds, and wait=false gives zero tries.
        for (int tries = wait ? 100 : 0; tries > 0 && reply[0] == "no reply"; tries--) {
            Thread.sleep(100);
            // Tasks posted to the main looper run only when it is idled, so the worker's reply
            // lands here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    // Installs an app whose activity com.example.<label>.Main is shown by the launcher.
    static void installLauncherApp(ShadowPackageManager packageManager, String label, int iconId, Drawable icon)
            throws Exception {
        // For example, "Calculator" gives package com.example.calculator and activity
        // com.example.calculator.Main.
        String packageName = "com.example." + label.toLowerCase();
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo info = packageManager.addActivityIfNotPresent(app);
        info.nonLocalizedLabel = label;
        info.icon = iconId;
        // An ACTION_MAIN filter with CATEGORY_LAUNCHER is what makes the activity match a launcher
        // query.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(app, launcher);
        // Ties the icon id set above to the given drawable for this package.
        packageManager.addDrawableResolution(packageName, iconId, icon);
    }

    static void installEmailApp(ShadowPackageManager packageManager) throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        packageManager.addActivityIfNotPresent(mail);
        // Accepts any MIME type; this constructor can throw on a malformed type, hence throws
        // Exception.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "*/*");
        // CATEGORY_DEFAULT is needed for the activity to match implicit intents passed to
        // startActivity.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(mail, send);
    }
}
