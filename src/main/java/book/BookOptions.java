package book;

/**
 * One of the reader's fields is of this type; the reader keeps it but calls nothing on it.
 */
public class BookOptions {
}
