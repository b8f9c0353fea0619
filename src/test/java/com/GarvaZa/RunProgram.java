/*
 * Runs the launcher screen once under Robolectric and reports its state, both as text and as a
 * picture. After Stations.standIns(), it launches and lays out the screen. It then prints the
 * activity name, the action bar title, every playlist row with its data source, and the
 * AudioService player state with the shown track title. Finally it draws the root view into a
 * bitmap and saves it as a PNG.
 */
package com.GarvaZa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (not part of `mvn test`): `mvn -B test -Dtest=RunProgram
 * -Dsurefire.failIfNoSpecifiedTests=false` starts the launcher in Robolectric with the stand-ins
 * up, prints what it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunProgram {
    @Test
    public void start() throws Exception {
        Stations.standIns();
        Activity launcher = Stations.launch();
        View root = Stations.layOut(launcher);

        System.out.println("Screen: " + launcher.getClass().getSimpleName());
        // The cast is needed because getSupportActionBar exists only on AppCompatActivity. It
        // throws if the launcher is some other activity type.
        System.out.println("Title: " + ((AppCompatActivity) launcher).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are read from the adapter rather than from views, so rows that are not laid out
            // on screen are printed too.
            AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i);
            System.out.println("Row " + i + ": " + item.title + " (" + item.dataSource + ")");
        }
        System.out.println("Player: " + Services.get(AudioService.class).getPlayerState()
                + ", showing \"" + ((TextView) launcher.findViewById(R.id.track_title)).getText() + "\"");

        // 720 by 1280 pixels is the 360dp by 640dp screen from the @Config qualifiers at xhdpi's
        // density factor of 2.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Real pixels are produced only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
