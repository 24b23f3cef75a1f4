package model;

/**
 * The reader creates one as a field and calls nothing on it.
 */
public class PageRecord {
}
