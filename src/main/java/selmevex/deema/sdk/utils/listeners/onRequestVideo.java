/*
 * Callback pair through which RequestAPI reports each request; exactly one of the two is called
 * per request.
 */
package selmevex.deema.sdk.utils.listeners;

import selmevex.deema.sdk.models.SuccessVideoResponse;

public interface onRequestVideo {
    void onSuccess(SuccessVideoResponse successVideoResponse);

    void onError(String myError);
}
