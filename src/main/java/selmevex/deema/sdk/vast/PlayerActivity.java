/*
 * Full-screen player for the ad a DeemaPlayer prepared. It builds a VideoView and a hidden close
 * button in code, plays the downloaded file, and reports play, tap, completion, error and
 * dismissal to that player's listener. The DeemaPlayer arrives through the static player field,
 * which is set just before startActivity. Its skip, click-through, back and dialog settings steer
 * the screen. Leaving early, by close button or back, goes through askClose and reports
 * vastComplete(false); playing to the end reports vastComplete(true).
 */
package selmevex.deema.sdk.vast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class PlayerActivity extends Activity {
    // set by DeemaPlayer.play
    static DeemaPlayer player;
    /**
     * Copied at creation, so this screen keeps its own player even if a later play call replaces
     * the static field.
     */
    private DeemaPlayer ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = player;
        FrameLayout root = new FrameLayout(this);
        final VideoView videoView = new VideoView(this);
        // The video is child 0 of the root; the tests find views by this order.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        final Button closeButton = new Button(this);
        closeButton.setText("بستن");
        // Hidden until the skip delay passes, and never shown for an ad that isn't skippable.
        closeButton.setVisibility(View.GONE);
        // The close button is child 1, in the top end corner over the video.
        root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askClose();
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap is reported, even when there is no link to open.
                ad.listener.vastClick();
                if (ad.clickThrough != null && !ad.clickThrough.isEmpty())
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickThrough)));
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only once the file is prepared, and vastPlay follows it.
                videoView.start();
                ad.listener.vastPlay();
                // A skippable ad can be closed after skipmin seconds.
                if (ad.skip)
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // For example, skipmin 5 shows the button 5000 ms after onPrepared;
                            // the long factor keeps large values from overflowing int.
                            closeButton.setVisibility(View.VISIBLE);
                        }
                    }, ad.skipmin * 1000L);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reports true, then finish leads to onDestroy, which adds the dismissal.
                ad.listener.vastComplete(true);
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Any playback error reports vastError(7) and closes the screen. Returning true
                // keeps VideoView from showing its own error dialog and from calling the
                // completion listener.
                ad.listener.vastError(7);
                finish();
                return true;
            }
        });
        // Setting the path starts preparing, and onPrepared then starts playback.
        videoView.setVideoPath(ad.file.getPath());
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never finishes the screen by itself. When back is
        // disabled the key does nothing; otherwise it acts like the close button.
        if (!ad.backDisabled)
            askClose();
    }

    private void askClose() {
        // With the dialog turned off or no config given, the ad closes at once.
        if (!ad.showDialog || ad.dialogConfig == null) {
            closeEarly();
            return;
        }
        // Only OK closes. Cancel has no listener, so the dialog just dismisses and the video keeps
        // playing.
        new AlertDialog.Builder(this)
                .setTitle(ad.dialogConfig.getTitle())
                .setMessage(ad.dialogConfig.getDescription())
                .setPositiveButton(ad.dialogConfig.getOkButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeEarly();
                    }
                })
                .setNegativeButton(ad.dialogConfig.getCancelButtonText(), null)
                .show();
    }

    private void closeEarly() {
        // Reports false: the ad was left before its end.
        ad.listener.vastComplete(false);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The isFinishing check means dismissal is reported only for a real close, not for a
        // destroy caused by something like a configuration change.
        super.onDestroy();
        // Posted, so the game gets OnCompleteVideo before OnVideoDismiss.
        if (isFinishing())
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ad.listener.vastDismiss();
                    ad.listener.activityClosed();
                }
            });
    }
}
