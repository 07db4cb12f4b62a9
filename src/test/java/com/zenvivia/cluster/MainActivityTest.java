/*
 * Checks MainActivity's answers on its method channel under Robolectric, using DartSideExample's
 * helpers to install apps and deliver calls. An unknown method answers notImplemented. getAppsRaw
 * answers later, listing every launcher app with a cached 512x512 PNG path or "Not Found", without
 * duplicates on a repeat call. The four email methods reply nothing and start a chooser around a
 * configured email intent only when an email app is installed.
 */
package com.zenvivia.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;

    /**
     * Runs before every test, so each one gets an empty FileProvider path cache and a newly
     * created activity.
     */
    @Before
    public void startActivity() throws Exception {
        // FileProvider caches its paths in a static map, which would outlive this test's cache dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection must unlock it before it can be read and cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // No wait is needed because notImplemented is answered during deliver itself.
        assertEquals("not implemented", DartSideExample.call(activity, "nope", false));
    }

    @Test
    public void getAppsRawListsEachLauncherAppWithItsIconOnce() throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Three icon kinds are installed: a 48x48 bitmap, an adaptive icon of two colour layers
        // and a plain colour drawable.
        DartSideExample.installLauncherApp(packageManager, "Bitmap", 1, new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        DartSideExample.installLauncherApp(packageManager, "Adaptive", 2,
                new AdaptiveIconDrawable(new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)));
        DartSideExample.installLauncherApp(packageManager, "Color", 3, new ColorDrawable(Color.GREEN));

        // The main thread is not held while the icons are drawn: the reply comes later.
        assertEquals("no reply", DartSideExample.call(activity, "getAppsRaw", false));
        // The reply is cast unchecked to rows of strings and copied, so it can be compared with a
        // second call's reply.
        List<List<String>> rows = new ArrayList<>(
                (List<List<String>>) DartSideExample.call(activity, "getAppsRaw", true));
        List<List<String>> named = new ArrayList<>();
        for (List<String> row : rows) {
            // Keeps label and component string for the order check; the third entry is the icon
            // path or "Not Found".
            named.add(row.subList(0, 2));
            if (row.get(0).equals("Color")) {
                assertEquals("Not Found", row.get(2));
                continue;
            }
            // Rebuilds the expected path:
            // ComponentInfo{com.example.bitmap/com.example.bitmap.Main} becomes
            // request/com.example.bitmap_com.example.bitmap.Main.png under the cache dir.
            File png = new File(activity.getCacheDir(),
                    row.get(1).replaceAll("ComponentInfo\\{(.*)/(.*)}", "request/$1_$2.png"));
            assertEquals(png.getAbsolutePath(), row.get(2));
            // The cache dir is a real directory, so ImageIO reads the written PNG; the 48x48
            // source is still saved at 512x512.
            assertEquals(512, ImageIO.read(png).getWidth());
            assertEquals(512, ImageIO.read(png).getHeight());
        }
        // The exact order is asserted and includes the app's own launcher activity, labelled
        // Cluster; it matches component-name order, not label order, since Cluster comes last.
        assertEquals(List.of(
                List.of("Adaptive", "ComponentInfo{com.example.adaptive/com.example.adaptive.Main}"),
                List.of("Bitmap", "ComponentInfo{com.example.bitmap/com.example.bitmap.Main}"),
                List.of("Color", "ComponentInfo{com.example.color/com.example.color.Main}"),
                List.of("Cluster", "ComponentInfo{com.zenvivia.cluster/com.zenvivia.cluster.MainActivity}")), named);
        // A second call answers the same rows, not doubled.
        assertEquals(rows, DartSideExample.call(activity, "getAppsRaw", true));
    }

    @Test
    public void emailCallsStartAChooserAroundTheirEmailAndReplyNothing() throws Exception {
        DartSideExample.installEmailApp(shadowOf(activity.getPackageManager()));
        // Request and error emails carry exactly the device info; feedback and help emails add a
        // blank line and a placeholder line.
        String info = activity.getDeviceInfo();
        String basic = info + "\n\n<Write it down here>\n";
        // Columns are method, chooser title, subject, sole recipient, body text, and attachment
        // URI or null.
        String[][] emails = {
                {"sendEmailRequest", "Send Request Via Email", "[ICONS REQUEST]", "requests@app.example", info,
                        "content://com.zenvivia.cluster.fileprovider/cache/Request_Data_Recap.zip"},
                {"sendEmailError", "Send Error Log Via Email", "[ERROR EXCEPTION]", "support@app.example", info,
                        "content://com.zenvivia.cluster.fileprovider/cache/Error%20Log.txt"},
                {"sendFeedbackEmail", "Send via Email", "[FEEDBACK]", "support@app.example", basic, null},
                {"sendHelpEmail", "Send via Email", "[HELP / BUGS / QA]", "support@app.example", basic, null}};
        for (String[] expected : emails) {
            // Email calls never answer, so the reply stays "no reply" without waiting.
            assertEquals("no reply", DartSideExample.call(activity, expected[0], false));
            // Pops this call's chooser, so the next iteration reads its own.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // The title is a CharSequence, so it is turned into a String before comparing.
            assertEquals(expected[1], String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
            assertEquals(expected[2], email.getStringExtra(Intent.EXTRA_SUBJECT));
            assertArrayEquals(new String[] {expected[3]}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(expected[4], email.getStringExtra(Intent.EXTRA_TEXT));
            // Objects.toString with a null default keeps a missing attachment as null; the Uri's
            // string encodes the space in Error Log.txt as %20.
            assertEquals(expected[5], Objects.toString(email.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class), null));
        }
    }

    @Test
    public void emailCallsStartNothingWithoutAnEmailApp() throws Exception {
        // This test installs no email app and waits for no reply.
        for (String method : List.of("sendEmailRequest", "sendEmailError", "sendFeedbackEmail", "sendHelpEmail"))
            DartSideExample.call(activity, method, false);
        // One null check covers all four calls, since any activity they started would still be
        // queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
