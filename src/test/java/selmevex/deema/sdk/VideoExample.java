/*
 * Runs the whole game-side flow once under Robolectric. It shows an ad, waits for readiness, plays
 * it, drives the player's VideoView by hand as a device would, and waits for dismissal. Messages
 * to the game become text because the UnityPlayer under stubs prints them and this class copies
 * everything written to System.out into seen. Its static helpers (await, player, device, view,
 * looper) are reused by VideoTest.
 */
package selmevex.deema.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.locks.LockSupport;

import selmevex.deema.sdk.vast.PlayerActivity;

/** The start (README): the game's, Android's and the device's part around the SDK. */
@RunWith(RobolectricTestRunner.class)
public class VideoExample {
    /**
     * Grows for the whole JVM run; VideoTest resets it so await matches only new messages.
     */
    static final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    static {
        // Every byte goes both to seen and to the real output, and autoflush is on.
        System.setOut(new PrintStream(new FilterOutputStream(System.out) {
            @Override
            public void write(int b) throws IOException {
                seen.write(b);
                super.write(b);
            }
        }, true));
    }

    @Test
    public void run() {
        Activity game = Robolectric.setupActivity(Activity.class);
        // The placement comes from the placement system property and defaults to demo.
        Video video = new Video.Builder(game).setActivity(game).setPlacementId(System.getProperty("placement", "demo")).build();
        video.show();
        // Without an ad (OnError) the example ends quietly instead of failing.
        if (!await("OnVideoReady", "OnError").contains("OnVideoReady"))
            return;
        video.play();
        ActivityController<PlayerActivity> player = player(game);
        ShadowVideoView device = device(player.get());
        // Robolectric decodes no video, so the listeners are called in the order a device would
        // call them: prepared, then finished.
        device.getOnPreparedListener().onPrepared(null);
        device.getOnCompletionListener().onCompletion(null);
        // Takes the finished screen through destroy so onDestroy posts the dismissal.
        player.pause().stop().destroy();
        await("OnVideoDismiss");
    }

    /** Runs the main looper until the game got one of these messages. */
    static String await(String... messages) {
        // Gives up after 10 seconds of wall time and fails with everything seen so far.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Runs posted main-thread tasks, such as the listener calls DeemaPlayer posts from its
            // download thread.
            looper().idle();
            String got = seen.toString();
            for (String m : messages)
                if (got.contains(m)) {
                    LockSupport.parkNanos(100000000); // lets the worker that sent it finish its step
                    looper().idle();
                    return got;
                }
        }
        fail("no " + String.join(" or ", messages) + " in: " + seen);
        return null;
    }

    static ActivityController<PlayerActivity> player(Activity game) {
        looper().idle();
        // Idling first lets play's startActivity be recorded. The intent it started then builds
        // the player screen and takes it through setup, up to resumed.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    static ShadowVideoView device(Activity player) {
        return shadowOf((VideoView) view(player, 0));
    }

    /** The player screen's views: 0 the video, 1 the close button. */
    static View view(Activity player, int index) {
        // Walks from the content frame to the FrameLayout passed to setContentView, then to its
        // child.
        return ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }
}
