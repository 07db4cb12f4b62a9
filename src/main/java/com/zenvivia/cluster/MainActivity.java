/*
 * Answers calls from the Flutter side on one method channel, either listing launcher apps with
 * their icons rendered to PNG files or opening an email chooser. For the app list, getAppsRaw asks
 * the package manager for launcher activities and appends one row per activity to the shared
 * appsData list: the label, the component text and the icon file path. The channel handler clears
 * and copies that list while holding its lock. The email calls build ACTION_SEND intents carrying
 * the text from getDeviceInfo, and two of them also attach a cache file exposed through a
 * FileProvider URI.
 */
package com.zenvivia.cluster;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FlutterActivity
{
    /**
     * The Dart side must use this same channel name, or its calls never reach this handler.
     */
    private static final String CHANNEL = "request.handlers/appsDataCh";
    /**
     * getAppsRaw adds to this list without taking a lock, so any caller must hold this list's
     * monitor, as the getAppsRaw case does. The field is never reassigned, so it stays one stable
     * lock object.
     */
    private List<List<String>> appsData = new ArrayList<>();

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    // Any method name not listed here is answered with notImplemented.
                    switch (call.method) {
                        case "getAppsRaw":
                            // The icons are drawn and saved on a worker thread, one call at a time,
                            // and a copy of the rows is answered on the main thread.
                            new Thread(() -> {
                                synchronized (appsData) {
                                    appsData.clear();
                                    getAppsRaw();
                                    // The copy is taken inside the lock, so a later call that
                                    // clears appsData can't change the list already posted to the
                                    // UI thread.
                                    List<List<String>> rows = new ArrayList<>(appsData);
                                    runOnUiThread(() -> result.success(rows));
                                }
                            }).start();
                            break;

                        case "sendEmailRequest":
                            // getUriFile only builds a content URI for this name in the cache
                            // directory; it does not create the zip, so the zip must already be
                            // there.
                            launchEmail(getUriFile("Request_Data_Recap.zip"),
                                    "Send Request Via Email", getDeviceInfo(),
                                    "[ICONS REQUEST]", new String[]{
                                            "requests@app.example"});
                            break;

                        case "sendEmailError":
                            launchEmail(getUriFile("Error Log.txt"),
                                    "Send Error Log Via Email", getDeviceInfo(),
                                    "[ERROR EXCEPTION]", new String[]{
                                            "support@app.example"});
                            break;

                        case "sendFeedbackEmail":
                            launchBasicEmail("[FEEDBACK]");
                            break;

                        case "sendHelpEmail":
                            launchBasicEmail("[HELP / BUGS / QA]");
                            break;

                        default:
                            result.notImplemented();
                            break;
                    }
                });
    }

    // Collects label, component and icon path of each launcher app
    void getAppsRaw() {
        List<ResolveInfo> list = getUserApps();

        for (ResolveInfo ri : list) {
            ActivityInfo activity = ri.activityInfo;
            List<String> appRow = new ArrayList<>();
            // The explicit indexes fix each row's order as label, component, icon path. Example:
            // package a.b with activity a.b.Main gives ComponentInfo{a.b/a.b.Main} and the file
            // a.b_a.b.Main.png in the request folder.
            appRow.add(0, getAppLabel(ri));
            appRow.add(1, getAppCI(activity));
            appRow.add(2, getAppIcon(ri));
            appsData.add(appRow);
        }
    }

    // Getter Label
    String getAppLabel(ResolveInfo ri) {
        PackageManager pm = getPackageManager();
        return ri.loadLabel(pm).toString();
    }

    // Getter Component
    String getAppCI(ActivityInfo activityInfo) {
        // Builds the same text that ComponentName.toString produces for this package and class.
        return "ComponentInfo{"+
                activityInfo.packageName+"/"+activityInfo.name+
                "}";
    }

    // getter Icons
    String getAppIcon(ResolveInfo resolveInfo) {
        // A 512 by 512 ARGB_8888 bitmap takes 512*512*4 = 1,048,576 bytes in memory per icon
        // before compression. setBounds stretches each drawable to fill it.
        final int length = 512;
        PackageManager pm = getPackageManager();

        Bitmap bitmap;
        Canvas canvas;
        bitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // Other drawable types fall through to "Not Found". loadIcon is called again for each
        // check and for the cast, so each call yields a fresh drawable.
        if (resolveInfo.loadIcon(pm) instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable;
            bitmapDrawable = (BitmapDrawable) resolveInfo.loadIcon(pm);
            bitmapDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            bitmapDrawable.draw(canvas);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && resolveInfo.loadIcon(pm) instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptiveIconDrawable;
            adaptiveIconDrawable = (AdaptiveIconDrawable) resolveInfo.loadIcon(pm);
            adaptiveIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            adaptiveIconDrawable.draw(canvas);
        }
        else
            return "Not Found";

        // The file name comes from the component, so apps sharing a label keep their own PNG.
        return getAppPath(bitmap, resolveInfo.activityInfo.packageName + "_" + resolveInfo.activityInfo.name);
    }

    // Saves the bitmap as PNG in the cache "request" folder
    String getAppPath(final Bitmap bitmap, final String name) {
        File cacheDir = new File(getCacheDir(), "request");
        try {
            // The result of mkdirs is not checked. If the folder is missing, FileOutputStream
            // throws and the catch returns "Not Found". An existing file with the same name is
            // overwritten.
            cacheDir.mkdirs();
            File file = new File(cacheDir, name+".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // return new path...
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure while opening, writing or closing the file gives the same marker as an
            // icon that can't be drawn.
            return "Not Found";
        }
    }

    // list all applications
    List<ResolveInfo> getUserApps() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Below API 33, the int flags overload is used, and 0 requests no extra flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return packageManager.queryIntentActivities(intent, 0);

        // From API 33 on, the ResolveInfoFlags overload is used, with GET_RESOLVED_FILTER so that
        // each result carries the intent filter it matched.
        PackageManager.ResolveInfoFlags resolveInfoFlags = PackageManager.ResolveInfoFlags.of(
                PackageManager.GET_RESOLVED_FILTER);

        return packageManager.queryIntentActivities(intent, resolveInfoFlags);
    }

    // getter device info, buffer
    String getDeviceInfo() {
        StringBuilder deviceInfo = new StringBuilder();
        // Builds five labelled lines joined by newlines, with no newline after the last one.
        deviceInfo.append("Device Brand = ")
                .append(Build.BRAND).append("\n")
                .append("Device Model = ")
                .append(Build.MODEL).append("\n")
                .append("Device Product = ")
                .append(Build.DEVICE).append("\n")
                .append("Device Manufacturer = ")
                .append(Build.MANUFACTURER).append("\n")
                .append("Device Android Version = ")
                .append(Build.VERSION.RELEASE);
        return deviceInfo.toString();
    }

    // intent utility
    Uri getUriFile(String fileName) {
        // The authority is the package name plus ".fileprovider". It must match a provider
        // declared for this app, and the file must lie in a path that provider exposes.
        File file = new File(getCacheDir(), fileName);
        return FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".fileprovider", file);
    }

    // intent with attachment + extra {EMAIL address}
    void launchEmail(Uri attachment, String chooserTitle, String message, String subject, String[] address) {
        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets any app that handles ACTION_SEND show up in the chooser, not only
        // mail apps.
        sendEmail.setType("*/*");

        if (attachment!= null)
            sendEmail.putExtra(Intent.EXTRA_STREAM, attachment);

        // The device info goes in the body, while the subject and recipients come from the channel
        // case that calls this.
        sendEmail.putExtra(Intent.EXTRA_TEXT, message);
        sendEmail.putExtra(Intent.EXTRA_EMAIL, address);
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);

        // With no matching activity, startActivity would throw, so in that case the call quietly
        // does nothing.
        if (sendEmail.resolveActivityInfo(getPackageManager(), 0) != null)
            startActivity(Intent.createChooser(sendEmail, chooserTitle));
    }

    // email without attachment, prefilled with device info
    void launchBasicEmail(String subject) {
        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.setType("*/*");
        String deviceInfo = getDeviceInfo();

        // The body is the device info, a blank line, this placeholder, then a final newline.
        String writeInfo = "<Write it down here>";
        sendEmail.putExtra(Intent.EXTRA_TEXT,
                deviceInfo + "\n\n"+writeInfo+"\n");

        sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendEmail.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@app.example"});

        // Launch intent only when an activity can handle it
        if (sendEmail.resolveActivityInfo(getPackageManager(), 0) != null)
            startActivity(Intent.createChooser(sendEmail, "Send via Email"));
    }
}
