/*
 * Stands in for the Play services Task that Remote Config hands back, under the name the code
 * calls it. The stand-in's work is done when it is made, so a listener hears of it on the main
 * thread at once.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

public class ConfigResult {

    public ConfigResult addOnCompleteListener(SuccessListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public ConfigResult addListener(SuccessListener listener) {
        return addOnCompleteListener(listener);
    }
}
