package support;

/**
 * The list's helper field is declared and never used; it holds nothing.
 */
public class ListHelper {
}
