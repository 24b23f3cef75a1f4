/*
 * Stands in for the Play services ApiException, under the name the code calls it.
 */
package U1;

public class b_2 extends Exception {

    public b_2(String message) {
        super(message);
    }
}
