/*
 * Turns VAST markup into a playable file. loadVideoWithData picks a media URL and a click-through
 * from the XML, then downloads the media on a new thread while posting progress.
 * loadVideoFromCache reuses the last downloaded file without touching the network. play passes
 * this object to PlayerActivity through that class's static field and starts the screen, which
 * reads the skip, click and dialog settings kept here. Each outcome reaches the listener as a
 * pair: vastReady with vastDownloaded, or vastError with downloadFailed.
 */
package selmevex.deema.sdk.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import selmevex.deema.sdk.DialogConfig;
import selmevex.deema.sdk.utils.tools.VastLog;

/** Loads a VAST ad into one cache file and plays it. Calls its listener on the main thread. */
public class DeemaPlayer {
    private static final String TAG = "DeemaSDKLog:Player";
    // for loadVideoFromCache
    private static String cachedClickThrough;
    private Activity activity;
    /**
     * Every listener call goes through this handler, including those from the download thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These fields are package-private so PlayerActivity reads them straight from the instance it
     * receives.
     */
    final VASTPlayerListener listener;
    final File file;
    String clickThrough;
    boolean skip;
    int skipmin;
    boolean backDisabled;
    boolean showDialog;
    DialogConfig dialogConfig;

    public interface VASTPlayerListener {
        void vastReady();

        void vastPlay();

        void vastError(int error);

        void vastError(String error);

        void vastClick();

        void vastComplete(boolean completed);

        void vastDismiss();

        void vastDownloaded();

        void setDownloadProgress(int progress);

        void activityClosed();

        void downloadFailed();
    }

    public DeemaPlayer(Context context, VASTPlayerListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
        // Fixed name, so all instances share one file. A new download overwrites the last ad, and
        // loadVideoFromCache finds whatever was last written.
        file = new File(context.getCacheDir(), "deema_ad.mp4");
    }

    public void loadVideoWithData(String vast, Boolean skip, int skipmin) {
        // A null skip counts as false.
        this.skip = Boolean.TRUE.equals(skip);
        this.skipmin = skipmin;
        final String mediaUrl;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(vast))).getDocumentElement();
            // Uses the first InLine element, or the root when there is none; getElementsByTagName
            // searches all descendants either way.
            NodeList inLine = root.getElementsByTagName("InLine");
            Element ad = inLine.getLength() > 0 ? (Element) inLine.item(0) : root;
            NodeList media = ad.getElementsByTagName("MediaFile");
            String url = null;
            // Takes the first MediaFile, but a video/mp4 entry replaces it and ends the search.
            // For example, [webm, mp4, mp4] yields the second entry, and [webm, webm] yields the
            // first.
            for (int i = 0; i < media.getLength(); i++) {
                boolean mp4 = "video/mp4".equals(((Element) media.item(i)).getAttribute("type"));
                if (url == null || mp4)
                    url = media.item(i).getTextContent().trim();
                if (mp4)
                    break;
            }
            NodeList click = ad.getElementsByTagName("ClickThrough");
            // Only the first ClickThrough counts. With none it is null, and a tap then opens no
            // link.
            clickThrough = click.getLength() > 0 ? click.item(0).getTextContent().trim() : null;
            mediaUrl = url;
        } catch (Exception e) {
            VastLog.e(TAG, "VAST parse: " + e);
            fail(3);
            return;
        }
        // An InLine with no MediaFile, or an empty one, gives fail(5) and starts no download.
        if (mediaUrl == null || mediaUrl.isEmpty()) {
            fail(5);
            return;
        }
        // The download blocks, so it runs on its own thread and reports back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(mediaUrl);
            }
        }).start();
    }

    /**
     * Needs no network: it only checks that the shared file exists. It restores the click-through
     * saved by the last finished download, which is static and so is null in a fresh process.
     */
    public void loadVideoFromCache(boolean skip, int skipmin) {
        this.skip = skip;
        this.skipmin = skipmin;
        clickThrough = cachedClickThrough;
        if (file.isFile())
            ready();
        else
            fail(1);
    }

    public void play(boolean backDisabled, boolean showDialog, DialogConfig dialogConfig) {
        this.backDisabled = backDisabled;
        this.showDialog = showDialog;
        this.dialogConfig = dialogConfig;
        // PlayerActivity copies this in onCreate; a second play before then would replace it.
        PlayerActivity.player = this;
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    private void download(String mediaUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mediaUrl).openConnection();
            // A non-200 status is turned into an IOException so it takes the same fail(1) path as
            // network errors.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            // This is -1 when the server sends no length, and then every progress post reports 0.
            long length = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Gives the percentage of bytes so far; for example, 4096 of 16384 bytes gives
                    // 25. done is a long, so done*100 cannot overflow before the division.
                    final int progress = length > 0 ? (int) (done * 100 / length) : 0;
                    // Posts once per chunk of up to 8192 bytes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.setDownloadProgress(progress);
                        }
                    });
                }
            }
            // Saved only after the whole file is written, so loadVideoFromCache pairs this
            // click-through with this file.
            cachedClickThrough = clickThrough;
            // Queued behind all progress posts from this thread, so when the length is known the
            // listener sees 100 before vastReady.
            ready();
        } catch (IOException e) {
            VastLog.e(TAG, "download: " + e);
            fail(1);
        }
    }

    /**
     * Posts vastReady and vastDownloaded together in one task.
     */
    private void ready() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.vastReady();
                listener.vastDownloaded();
            }
        });
    }

    /**
     * Posts vastError and downloadFailed together in one task.
     */
    private void fail(final int error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.vastError(error);
                listener.downloadFailed();
            }
        });
    }
}
