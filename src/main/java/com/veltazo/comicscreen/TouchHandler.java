package com.veltazo.comicscreen;

/**
 * Created by the reader for itself in onCreate; the reader calls nothing on it.
 */
public class TouchHandler {

    private final ImgActivity activity;

    public TouchHandler(ImgActivity activity) {
        this.activity = activity;
    }
}
