/*
 * Tracks whether the app's activities were last paused or resumed by flipping one flag from the
 * lifecycle callbacks it gets once registered with the Application; every other callback is
 * ignored.
 */
package selmevex.deema.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AdTraceActivityLifeCycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared across all activities the callbacks see, so it reflects the latest pause or resume of
     * any of them; false until the first pause.
     */
    private boolean paused;

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
