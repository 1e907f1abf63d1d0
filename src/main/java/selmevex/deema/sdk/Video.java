/*
 * Manages one shared video ad for a Unity game and relays its events to the Unity object
 * "DeemaMessage". Builder configures the single stored instance. show() fetches the ad through
 * RequestAPI on a background thread, saves the response and passes its VAST data to DeemaPlayer.
 * The player's callbacks update static flags that several threads share, and forward results to
 * Unity. play() starts playback when a download has finished; otherwise it shows a wait dialog,
 * and vastDownloaded plays the ad once the file is ready. A failed download schedules a retry, and
 * closing the ad starts loading the next one.
 */
package selmevex.deema.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import selmevex.deema.sdk.models.SuccessVideoResponse;
import selmevex.deema.sdk.network.RequestAPI;
import selmevex.deema.sdk.utils.listeners.onRequestVideo;
import selmevex.deema.sdk.utils.tools.Tools;
import selmevex.deema.sdk.utils.tools.VastLog;
import selmevex.deema.sdk.vast.DeemaPlayer;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class Video implements DeemaPlayer.VASTPlayerListener {
    /**
     * The one instance that every Builder hands out; it is set on the first Builder construction
     * and reused after that.
     */
    private static Video videoInstance;
    /**
     * readyFlag, clickFlag and playFlag gate show(); they are reset together only by clearFlags.
     */
    private static boolean readyFlag;
    private static boolean clickFlag;
    private static boolean playFlag;
    /**
     * Set by vastDownloaded and cleared when playback starts or the download fails; play() needs
     * it true before it plays.
     */
    private static boolean downloaded;
    /**
     * True while a play() call is waiting for the download; vastDownloaded reads it to decide on
     * auto-play.
     */
    private static boolean playRequested;
    /**
     * Static so that a single wait dialog exists at a time; dismissWaitDialog nulls it so
     * showWaitDialog can build a new one.
     */
    private static AlertDialog waitDialog;
    private String TAG = "DeemaSDKLog:Video";
    private Context context;
    private Activity activity;
    private DeemaPlayer vastPlayer;
    private String placementId = null;
    private String TAG_CTYPE = "v";
    private boolean backDisabled = false;
    private boolean showDialog = true;
    private DialogConfig dialogConfig;
    private AdTraceActivityLifeCycle adTraceActivityLifeCycle;
    /**
     * Set before the request thread starts, so repeated show() or play() calls don't start a
     * second download.
     */
    private static boolean isDownloading;
    private FrameLayout layout_2;
    /**
     * Holds the pending retry scheduled by downloadFailed; sendRequest and Builder.build cancel
     * it.
     */
    private Timer mTimer;
    /**
     * Found inside the wait dialog's layout so setDownloadProgress can update it; stays null until
     * a dialog has been shown.
     */
    private ProgressBar progressBar = null;


    /**
     * Package-private; outside code obtains the shared instance through Builder.
     */
    Video() {
    }

    /**
     * Video show function.
     * Call this function when to load video.
     */
    public synchronized void show() {
        // The retry and post-close threads call it too, hence synchronized.
        // Ignores the call while a download is running, a request is already pending (clickFlag),
        // the ad is playing, or an ad is already ready. clickFlag stays set until clearFlags runs.
        if (isDownloading || !canRequest() || playFlag || readyFlag)
            return;
        // No finished download: build a new player and fetch the ad off the main thread. The
        // player then reports back through vastDownloaded or downloadFailed.
        if (!downloaded) {
            isDownloading = true;
            initPlayer();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendRequest();
                }
            }).start();
            clickFlag = true;
        } else {
            // A file is already downloaded, so the saved response is reused instead of making a
            // new request.
            showFromCache();
        }

    }

    private void showFromCache() {
        clickFlag = true;
        initPlayer();
        // Reads the response that sendRequest saved to "rObj.tmp" on success, to recover its skip
        // settings.
        final SuccessVideoResponse successVideoResponse = (SuccessVideoResponse) Tools.getObjFromFile(context, "rObj.tmp");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no saved response, the video loads with skip enabled and a skip minimum of
                // 5.
                if (successVideoResponse != null)
                    vastPlayer.loadVideoFromCache(successVideoResponse.getSkip(), successVideoResponse.getSkipmin());
                else
                    vastPlayer.loadVideoFromCache(true, 5);
            }
        });

    }

    /**
     * Video play function.
     * Call this function for play video.
     */
    public void play() {
        if (playFlag)
            return;
        // Plays only after vastDownloaded has marked the file ready and no download is running.
        // The flags are reset on the main thread after play starts, so the next show() fetches a
        // new ad.
        if (downloaded && !isDownloading) {
            if (vastPlayer != null) {
                playFlag = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        vastPlayer.play(backDisabled, showDialog, dialogConfig);
                        downloaded = false;
                        playRequested = false;
                    }
                });
            }
        } else {
            // Not ready yet: show the wait dialog and record the request, so vastDownloaded calls
            // play() again when the file arrives.
            showWaitDialog();
            playRequested = true;
            // If a download is already running, waiting for its callback is enough.
            if (!isDownloading)
                show();
        }

    }

    /**
     * Video clickFlag status
     *
     * @return (boolean) response
     **/
    private boolean canRequest() {
        return !clickFlag;
    }

    private void initPlayer() {
        vastPlayer = new DeemaPlayer(context, this, activity);
    }


    private void sendRequest() {
        // Cancels any scheduled retry so the timer doesn't fire a second request alongside this
        // one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        RequestAPI requestAPI = new RequestAPI(activity, context, placementId, TAG_CTYPE);
        requestAPI.getResponseVideo(new onRequestVideo() {
            @Override
            public void onSuccess(SuccessVideoResponse successVideoResponse) {
                // Saved first so showFromCache can later reload the skip settings without the
                // network.
                Tools.saveObjToFile(context, successVideoResponse, "rObj.tmp");
                loadVideo(successVideoResponse.getAdm(), successVideoResponse.getSkip(), successVideoResponse.getSkipmin());
            }

            @Override
            public void onError(String myError) {
                VastLog.e(TAG, "Error:" + myError);
                downloadFailed();
                sendOnError(myError);
                clearFlags();
                // Only a user waiting on the dialog gets a toast; the UI work is posted to the
                // main thread.
                if (playRequested) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playRequested = false;
                            dismissWaitDialog();
                            Toast.makeText(context, context.getString(R.string.video_toast_notavailable), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void loadVideo(final String VAST, final Boolean isSkip, final int skipmin) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                vastPlayer.loadVideoWithData(VAST, isSkip, skipmin);
            }
        });
    }

    @Override
    public void vastReady() {
        // Once ready, show() ignores calls until clearFlags runs after an error, dismissal or
        // close.
        readyFlag = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendUnityMsg("OnVideoReady", "");
                VastLog.d(TAG, "videoReady callback invoked");
            }
        });
    }

    @Override
    public void vastPlay() {
        // Blocks further play() and show() calls while the ad is on screen.
        playFlag = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VastLog.d(TAG, "Video file is ready to be played");
            }
        });
    }

    @Override
    public void vastError(final int myError) {
        clearFlags();
        dismissWaitDialog();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Maps the player's numeric error code to text for Unity; for example 6 sends
                // "ERROR: EXCEEDED WRAPPER LIMIT", and any code outside 0 to 7 sends "UNKNOWN
                // VIDEO ERROR".
                switch (myError) {
                    case 0:
                        sendOnError("NO ERROR");
                        break;

                    case 1:
                        sendOnError("ERROR: NO NETWORK");
                        break;

                    case 2:
                        sendOnError("XML OPEN OR READ ERROR");
                        break;

                    case 3:
                        sendOnError("XML PARSE ERROR");
                        break;

                    case 4:
                        sendOnError("SCHEMA VALIDATION ERROR");
                        break;

                    case 5:
                        sendOnError("POST VALIDATION ERROR");
                        break;

                    case 6:
                        sendOnError("ERROR: EXCEEDED WRAPPER LIMIT");
                        break;

                    case 7:
                        sendOnError("VIDEO PLAYBACK ERROR");
                        break;

                    default:
                        sendOnError("UNKNOWN VIDEO ERROR");
                        break;
                }
                VastLog.d(TAG, "videoError callback invoked");
            }
        });
    }

    @Override
    public void vastError(final String myError) {
        // Like the numeric variant, but forwards the player's message unchanged.
        clearFlags();
        dismissWaitDialog();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendOnError(myError);
            }
        });

        VastLog.d(TAG, "videoError callback invoked");
    }

    @Override
    public void vastClick() {
        VastLog.d(TAG, "videoClick callback invoked");
    }

    @Override
    public void vastComplete(final boolean completed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendUnityMsg("OnCompleteVideo", String.valueOf(completed));
                VastLog.d(TAG, "videoComplete callback invoked");
            }
        });
    }

    @Override
    public void vastDismiss() {
        // Unlike the other callbacks, this sends to Unity on the calling thread without posting to
        // the main looper.
        sendUnityMsg("OnVideoDismiss", "");
        clearFlags();
        VastLog.d(TAG, "videoDismiss callback invoked");
    }

    @Override
    public void vastDownloaded() {
        downloaded = true;
        isDownloading = false;
        // Auto-plays only when the user asked and the tracked activity isn't paused; in every
        // other case the request is dropped and the dialog closed.
        if (adTraceActivityLifeCycle != null) {
            if (playRequested && !adTraceActivityLifeCycle.isPaused()) {
                play();
                dismissWaitDialog();
            } else {
                playRequested = false;
                dismissWaitDialog();
            }
        } else {
            playRequested = false;
            dismissWaitDialog();
        }
    }

    @Override
    public void setDownloadProgress(int progress) {

        // Updates the wait dialog's bar if one was shown; a paused activity also cancels the
        // pending request so the ad won't start in the background.
        if (progressBar != null)
            progressBar.setProgress(progress);
        if (adTraceActivityLifeCycle != null && adTraceActivityLifeCycle.isPaused()) {
            dismissWaitDialog();
            playRequested = false;
        }


    }

    @Override
    public void activityClosed() {
        // Clearing the flags first lets show() pass its guards, so the next ad starts loading on a
        // new thread right after the current one closes.
        clearFlags();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isDownloading)
                    show();
            }
        }).start();
    }

    @Override
    public void downloadFailed() {
        // Resets the download state so the retry's show() takes the download path again.
        downloaded = false;
        isDownloading = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        // retry loading after three minutes
        mTimer = new Timer();
        // The task runs show() on the Timer's own thread, which is why show() is synchronized.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                show();
            }
        }, 180000);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissWaitDialog();
            }
        });
    }

    /**
     * The download state (downloaded, isDownloading) is left untouched, so a finished file stays
     * usable.
     */
    private void clearFlags() {
        readyFlag = false;
        clickFlag = false;
        playFlag = false;

    }

    private void showWaitDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Builds the dialog only if none exists, so repeated play() calls don't stack
                // dialogs.
                if (waitDialog == null) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    waitDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                            .setCancelable(false)
                            .setView(inflater.inflate(R.layout.layout_progressdialog, null))
                            .setNeutralButton("لغو", new DialogInterface.OnClickListener() {
                                // The neutral button cancels the pending play without stopping the
                                // download.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    playRequested = false;
                                    dismissWaitDialog();
                                }
                            })
                            .create();
                    waitDialog.show();
                    waitDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE);
                    // Captured after show() because findViewById works only once the dialog's view
                    // exists.
                    progressBar = waitDialog.findViewById(R.id.progressbar);
                }
            }
        });
    }

    private void dismissWaitDialog() {
        // Nulling the field lets the next showWaitDialog create a fresh dialog.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void sendUnityMsg(String msgType, String msgDescription) {
        // Any exception from the Unity bridge is logged instead of being thrown back to the
        // callback.
        try {
            UnityPlayer.UnitySendMessage("DeemaMessage", msgType, msgDescription);
        } catch (Exception e) {
            VastLog.e(TAG, e.getMessage());
        }
    }

    private void sendOnError(String msgDescription) {
        sendUnityMsg("OnError", msgDescription);
    }

    /**
     * Lets callers see whether a play() call is still waiting for the download.
     */
    public boolean isPlayRequested() {
        return playRequested;
    }

    /**
     * Each Builder writes into the shared instance, so settings from earlier builders stay until
     * they are overwritten.
     */
    public static class Builder {
        private Video video;

        /**
         * Creates the instance on first use; every later Builder reuses it and only replaces its
         * context.
         */
        public Builder(Context context) {
            if (Video.videoInstance == null) {
                video = new Video();
                Video.videoInstance = video;
            } else {
                video = Video.videoInstance;
            }
            video.context = context;
        }

        public Builder setCallBack(DeemaVideoListener callback) {

            return this;
        }

        /**
         * Each call replaces the lifecycle tracker. Its isPaused state decides whether a
         * finished download auto-plays.
         */
        public Builder setActivity(Activity activity) {
            // Unregisters the previous tracker before registering the new one, so a single tracker
            // reports the pause state.
            if (video.adTraceActivityLifeCycle != null)
                activity.getApplication().unregisterActivityLifecycleCallbacks(video.adTraceActivityLifeCycle);
            video.activity = activity;
            video.adTraceActivityLifeCycle = new AdTraceActivityLifeCycle();
            activity.getApplication().registerActivityLifecycleCallbacks(video.adTraceActivityLifeCycle);
            return this;
        }

        public Builder setPlacementId(String placementId) {
            video.placementId = placementId;
            return this;
        }

        public Builder setBackDisabled(boolean backDisabled) {
            video.backDisabled = backDisabled;
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            video.showDialog = showDialog;
            return this;
        }

        /**
         * Builds the DialogConfig that play() passes to the player along with backDisabled and
         * showDialog.
         */
        public Builder setDialogConfig(String title, String des, String okButtonText, String cancelButtonText) {
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.setTitle(title);
            dialogConfig.setDescription(des);
            dialogConfig.setOkButtonText(okButtonText);
            dialogConfig.setCancelButtonText(cancelButtonText);
            video.dialogConfig = dialogConfig;
            return this;
        }

        public Builder setDialogConfig(DialogConfig dialogConfig) {
            video.dialogConfig = dialogConfig;
            return this;
        }

        public Video build() {
            // Cancels a pending retry, so building again doesn't trigger an automatic show() from
            // an earlier failure.
            if (video.mTimer != null) {
                video.mTimer.cancel();
                video.mTimer = null;
            }
            return video;
        }
    }


}
