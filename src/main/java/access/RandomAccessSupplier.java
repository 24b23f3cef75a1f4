package access;

/**
 * Opens a new source on the archive each time the archive reads its headers or an entry; it may
 * hand out the same source again while that one is still open.
 */
public interface RandomAccessSupplier {
    RandomAccessSource open();
}
