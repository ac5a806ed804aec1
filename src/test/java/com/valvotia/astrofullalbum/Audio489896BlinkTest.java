package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Audio489896's current time blinks while paused and stands still while playing, as on the other screens. */
@RunWith(RobolectricTestRunner.class)
public class Audio489896BlinkTest {

    @Test
    public void theTimeBlinksWhilePausedAndStandsWhilePlaying() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceRunner runner = new ServiceRunner();
        Activity screen = Robolectric.buildActivity(Audio489896.class).setup().get();
        runner.run();
        View time = screen.findViewById(R.id.time_current);

        screen.findViewById(R.id.play).performClick();
        runner.run();
        screen.findViewById(R.id.pause).performClick();
        runner.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        runner.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
