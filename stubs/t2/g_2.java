/*
 * Stands in for the Play services OnFailureListener, under the name the code calls it.
 */
package t2;

public interface g_2 {
    void d(Exception e);
}
