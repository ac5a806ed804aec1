package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> albums() {
        return Arrays.asList(new Object[][] { { "Audio489875" }, { "Audio489896" } });
    }

    private final String album;
    private final ServiceRunner runner = new ServiceRunner();
    private final AudioService player = runner.service(AudioService.class);
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public AlbumScreenTest(String album) {
        this.album = album;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity((Class<? extends AndromoActivity>) Class.forName(
                "com.valvotia.astrofullalbum." + album)).setup();
        screen = controller.get();
        runner.run();
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    @Test
    public void opensWithItsTracks() {
        RecyclerView recycler = list();
        assertEquals(3, recycler.getAdapter().getItemCount());
        TextView title = (TextView) recycler.getChildAt(0).findViewById(R.id.title_text);
        assertEquals(screen.getResources().getStringArray(screen.getResources().getIdentifier(album + "_track_titles", "array", screen.getPackageName()))[0], title.getText().toString());
    }
}
