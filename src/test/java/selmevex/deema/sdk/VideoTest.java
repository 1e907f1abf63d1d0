/*
 * Tests the video flow end to end against an AdServer on port 8080 that serves a temporary copy of
 * the demo ad. It checks which messages the game gets, and in what order, through VideoExample's
 * helpers. Each test starts from reset static state in Video, a fresh ad folder and an empty
 * message log. Tests rewrite the folder or stop the server to force failures.
 */
package selmevex.deema.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static selmevex.deema.sdk.VideoExample.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import adserver.AdServer;
import selmevex.deema.sdk.vast.PlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    Path ads;
    HttpServer server;
    Activity game;
    Video video;

    @Before
    public void setUp() throws Exception {
        // A temporary copy, so tests can rewrite or delete demo.json without touching stubs/ads.
        ads = Files.createTempDirectory("ads");
        for (String f : new String[]{"demo.json", "demo.mp4"})
            Files.copy(Path.of("stubs/ads", f), ads.resolve(f));
        server = AdServer.start(8080, ads);
        game = Robolectric.setupActivity(Activity.class);
        // Video keeps its state in static fields: cancel the last test's retry, then start afresh.
        new Video.Builder(game).build();
        for (Field f : Video.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                // Static booleans become false and every other static becomes null.
                f.set(null, f.getType() == boolean.class ? false : null);
            }
        video = new Video.Builder(game).setActivity(game).setPlacementId("demo").build();
        // Drops output from setup so await sees only this test's messages.
        seen.reset();
    }

    @After
    public void tearDown() {
        // Frees port 8080 for the next test's server.
        server.stop(0);
    }

    @Test
    public void showLoadsTheAd() {
        video.show();
        await("OnVideoReady");
    }

    @Test
    public void requestErrorsReachTheGameAndShowRequestsAgain() throws Exception {
        // The builder is never built: the test relies on its setter writing the placement into
        // Video's shared state, so video now asks for none.
        new Video.Builder(game).setPlacementId("none");
        video.show();
        // The server's 404 body reaches the game after "HTTP 404".
        await("OnError(HTTP 404 {\"error\":\"no ad for placement none\"})");
        // With the server down, the request fails to connect and the exception text reaches the
        // game.
        server.stop(0);
        new Video.Builder(game).setPlacementId("demo");
        video.show();
        await("OnError(java.net.ConnectException");
        // Restarted on the same folder; the third show must succeed, so earlier failures must not
        // block later requests.
        server = AdServer.start(8080, ads);
        video.show();
        await("OnVideoReady");
    }

    @Test
    public void vastErrorsReachTheGameAndShowRequestsAgain() throws Exception {
        // Each adm breaks a different step: markup that won't parse, an InLine with no MediaFile,
        // and a media URL the server answers with 404. The server replaces ${base} with its own
        // address.
        String[][] cases = {{"not xml", "XML PARSE ERROR"}, {"<VAST><Ad><InLine/></Ad></VAST>", "POST VALIDATION ERROR"},
                {"<VAST><Ad><InLine><MediaFile>${base}gone.mp4</MediaFile></InLine></Ad></VAST>", "ERROR: NO NETWORK"}};
        for (String[] c : cases) {
            // Embeds the markup as the adm JSON string, with its quotes escaped.
            Files.writeString(ads.resolve("demo.json"), "{\"adm\":\"" + c[0].replace("\"", "\\\"") + "\"}");
            video.show();
            await("OnError(" + c[1] + ")");
        }
    }

    @Test
    public void playToTheEndReportsCompleteAndLoadsTheNextAd() {
        ActivityController<PlayerActivity> player = showAndPlay();
        seen.reset();
        // The log was reset after play, so the pattern sees only what happens at the end.
        device(player.get()).getOnCompletionListener().onCompletion(null);
        player.pause().stop().destroy();
        // Order matters: completion, then dismissal, then the next ad loading without another
        // show.
        assertTrue(await("OnVideoReady").matches("(?s).*OnCompleteVideo\\(true\\).*OnVideoDismiss.*OnVideoReady.*"));
    }

    @Test
    public void playBeforeReadyWaitsAndPlaysWhenTheDownloadEnds() {
        video.play();
        // Runs only the first posted task, which shows the wait dialog before the download
        // arrives.
        looper().runOneTask(); // the wait dialog, before the ad arrives
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = wait.findViewById(R.id.progressbar);
        assertTrue(wait.isShowing());
        await("OnVideoReady");
        // Progress reaches 100 because the last chunk makes done equal the content length.
        assertEquals(100, bar.getProgress());
        assertFalse(wait.isShowing());
        // The player screen started after readiness without a second play call.
        assertNotNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void playBeforeReadyFailedOrCancelledDoesNotPlay() {
        new Video.Builder(game).setPlacementId("none");
        video.play();
        await("OnError");
        // A failed wait is shown to the player as this toast.
        assertEquals(game.getString(R.string.video_toast_notavailable), ShadowToast.getTextOfLatestToast());
        new Video.Builder(game).setPlacementId("demo");
        video.play();
        looper().runOneTask();
        // The neutral button cancels the wait. The download still finishes, but no player screen
        // may start.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        await("OnVideoReady");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void closeEarlyAfterSkipminWithTheGamesDialog() {
        new Video.Builder(game).setBackDisabled(true).setDialogConfig("t", "d", "ok", "cancel");
        ActivityController<PlayerActivity> player = showAndPlay();
        View close = view(player.get(), 1);
        // Hidden at 4 s and visible by 5 s, so the demo ad's skipmin is expected to be 5, which is
        // 5000 ms after onPrepared.
        looper().idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, close.getVisibility());
        looper().idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        // Back is disabled, so no dialog appears.
        player.get().onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        close.performClick();
        assertEquals("t", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Cancel leaves the ad playing and the screen open.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(player.get().isFinishing());
        close.performClick();
        // OK closes the ad early.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        player.pause().stop().destroy();
        // An early close reports false before the dismissal.
        assertTrue(await("OnVideoDismiss").matches("(?s).*OnCompleteVideo\\(false\\).*OnVideoDismiss.*"));
    }

    @Test
    public void tapOpensTheClickThrough() {
        ActivityController<PlayerActivity> player = showAndPlay();
        view(player.get(), 0).performClick();
        Intent open = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/", open.getAction() + " " + open.getDataString());
    }

    @Test
    public void showAfterAnUnplayedDownloadUsesTheCache() throws Exception {
        video.show();
        await("OnVideoReady");
        // Any new request to the server would now get a 404.
        Files.delete(ads.resolve("demo.json"));
        // Reports an error straight to the game without touching the downloaded file.
        video.vastError("cleared");
        await("OnError(cleared)");
        seen.reset();
        video.show();
        // Readiness without an error shows the second show reused the downloaded file instead of
        // asking the server.
        assertFalse(await("OnVideoReady", "OnError").contains("OnError"));
    }

    /** show(), play(), the player screen launched and its video started. */
    ActivityController<PlayerActivity> showAndPlay() {
        video.show();
        await("OnVideoReady");
        video.play();
        ActivityController<PlayerActivity> player = player(game);
        // Starts playback, which also schedules the close button for a skippable ad.
        device(player.get()).getOnPreparedListener().onPrepared(null);
        return player;
    }

    /** A dialog button's listener runs from the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        looper().idle();
    }
}
