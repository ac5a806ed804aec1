/*
 * Walks from the launcher to an album screen and into playback. ServiceRunner starts and binds
 * services between the steps. Each screen's text is printed instead of asserted.
 */
package com.valvotia.astrofullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A start of the app with Robolectric doing the host's part: it launches the launcher, opens the
 * first album, plays its first track and prints what the screens show.
 * Run it with {@code mvn -B test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Every media source reports 90000 ms with no preparation delay, so any track can be
        // prepared and shows a total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        ServiceRunner runner = new ServiceRunner();

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The album list is taken as the first child of the content view.
        ListView albums = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher: " + launcher.getTitle());
        for (int i = 0; i < albums.getCount(); i++)
            System.out.println("  " + albums.getItemAtPosition(i));

        albums.performItemClick(null, 0, 0);
        // The album screen is built from the intent the click started, because Robolectric does
        // not launch it by itself.
        Activity album = Robolectric.buildActivity(MainActivity.ALBUMS[0].asSubclass(Activity.class),
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Delivers the intents the album screen started before the track list is read.
        runner.run();
        RecyclerView tracks = (RecyclerView) album.findViewById(R.id.recycler);
        // RecyclerView makes no child views until it is measured and laid out. The 480 by 800
        // bounds limit how many rows get views.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 480, 800);
        System.out.println("Album: " + album.getTitle());
        for (int i = 0; i < tracks.getChildCount(); i++)
            System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.title_text)).getText()
                    + ": " + ((TextView) tracks.getChildAt(i).findViewById(R.id.description_text)).getText());

        tracks.getChildAt(0).performClick();
        // Runs the services again, so playback started by the click can reach the screen's title
        // and time fields.
        runner.run();
        System.out.println("Now playing: " + ((TextView) album.findViewById(R.id.track_title)).getText() + " "
                + ((TextView) album.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) album.findViewById(R.id.time_total)).getText());
    }
}
