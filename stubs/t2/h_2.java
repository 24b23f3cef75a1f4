/*
 * Stands in for the Play services OnSuccessListener, under the name the code calls it.
 */
package t2;

public interface h_2 {
    void a(Object result);
}
