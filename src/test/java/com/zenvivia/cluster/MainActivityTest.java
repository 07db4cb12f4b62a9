package com.zenvivia.cluster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.robolectric.shadows.ShadowPackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("not implemented", DartSideExample.call(activity, "nope"));
    }

    @Test
    public void getAppsRawListsEachLauncherAppWithItsIconOnce() throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        DartSideExample.installLauncherApp(packageManager, "Bitmap", 1, new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        DartSideExample.installLauncherApp(packageManager, "Adaptive", 2,
                new AdaptiveIconDrawable(new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)));
        DartSideExample.installLauncherApp(packageManager, "Color", 3, new ColorDrawable(Color.GREEN));

        List<List<String>> rows = new ArrayList<>((List<List<String>>) DartSideExample.call(activity, "getAppsRaw"));
        List<List<String>> named = new ArrayList<>();
        for (List<String> row : rows) {
            named.add(row.subList(0, 2));
            if (row.get(0).equals("Color")) {
                assertEquals("Not Found", row.get(2));
                continue;
            }
            File png = new File(activity.getCacheDir(), "request/" + row.get(0) + ".png");
            assertEquals(png.getAbsolutePath(), row.get(2));
            assertEquals(512, ImageIO.read(png).getWidth());
            assertEquals(512, ImageIO.read(png).getHeight());
        }
        assertEquals(List.of(
                List.of("Adaptive", "ComponentInfo{com.example.adaptive/com.example.adaptive.Main}"),
                List.of("Bitmap", "ComponentInfo{com.example.bitmap/com.example.bitmap.Main}"),
                List.of("Color", "ComponentInfo{com.example.color/com.example.color.Main}"),
                List.of("Cluster", "ComponentInfo{com.zenvivia.cluster/com.zenvivia.cluster.MainActivity}")), named);
        // A second call answers the same rows, not doubled.
        assertEquals(rows, DartSideExample.call(activity, "getAppsRaw"));
    }
}
