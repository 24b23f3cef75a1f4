/*
 * Stands in for Play In-App Review's ReviewInfo, under the name the code calls it.
 */
package Y2;

public class b_2 {
}
