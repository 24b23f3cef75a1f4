/*
 * Stands in for the Play services OnCompleteListener, under the name the code calls it.
 */
package tasks;

public interface SuccessListener {
    void onComplete(ConfigResult result);
}
