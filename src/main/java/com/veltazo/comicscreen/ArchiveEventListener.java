package com.veltazo.comicscreen;

/**
 * The reader creates one as a field and calls nothing on it.
 */
public class ArchiveEventListener {
}
