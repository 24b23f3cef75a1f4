/*
 * Stands in for Google UMP's ConsentRequestParameters, under the name the code calls it.
 */
package b3;

public class d_2 {

    private d_2() {
    }

    /** ConsentRequestParameters.Builder */
    public static class a_2 {
        /** build */
        public d_2 a() {
            return new d_2();
        }
    }
}
