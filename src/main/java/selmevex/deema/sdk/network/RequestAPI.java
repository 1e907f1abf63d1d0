/*
 * Fetches the ad for one placement with a blocking HTTP GET and calls the onRequestVideo listener
 * exactly once per call. A non-200 answer, a network or JSON failure, or an empty adm becomes
 * onError with a text. Otherwise onSuccess gets a SuccessVideoResponse built from the JSON fields
 * adm, skip and skipmin.
 */
package selmevex.deema.sdk.network;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import selmevex.deema.sdk.R;
import selmevex.deema.sdk.models.SuccessVideoResponse;
import selmevex.deema.sdk.utils.listeners.onRequestVideo;

/** Asks the ad server for a placement's ad; runs on the caller's thread. */
public class RequestAPI {
    private Context context;
    private String placementId;
    private String ctype;

    public RequestAPI(Activity activity, Context context, String placementId, String ctype) {
        this.context = context;
        this.placementId = placementId;
        this.ctype = ctype;
    }

    public void getResponseVideo(onRequestVideo listener) {
        SuccessVideoResponse response;
        try {
            // "video" is appended directly to the deema_server_url string, so that value must end
            // with a path separator. Both query values are URL-encoded, so a placement such as a&b
            // stays one parameter.
            URL url = new URL(context.getString(R.string.deema_server_url) + "video?placementId="
                    + URLEncoder.encode(placementId, "UTF-8") + "&ctype=" + URLEncoder.encode(ctype, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int status = connection.getResponseCode();
            // A non-200 body comes from the error stream so the server's error text can be
            // reported. That stream may be null, and then the loop reads nothing.
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until end of stream, where read returns -1.
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            connection.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                // For example, a 404 with body {"error":"no ad for placement none"} becomes "HTTP
                // 404 {"error":"no ad for placement none"}", which the tests expect word for word.
                listener.onError("HTTP " + status + " " + body.toString("UTF-8"));
                return;
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // getString throws when adm is absent, which ends in the catch below. skip and skipmin
            // default to false and 0.
            response = new SuccessVideoResponse(json.getString("adm"), json.optBoolean("skip"), json.optInt("skipmin"));
        } catch (Exception e) {
            // e.toString() starts with the exception's class name, for example
            // "java.net.ConnectException: ..." when nothing listens on the server port.
            listener.onError(e.toString());
            return;
        }
        // Every catch path has already returned, so response is set here; a present but empty adm
        // still counts as an error.
        if (response.getAdm().isEmpty())
            listener.onError("empty adm");
        else
            listener.onSuccess(response);
    }
}
