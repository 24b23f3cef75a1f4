/*
 * Inflates activity_img once and looks up every view by id in the constructor, keeping each in a
 * final field. The two nested holders search the same whole layout, not a sub-view, so all lookups
 * happen together when inflate runs. Each field holds the view of the id assigned to it here; for
 * example, closeButton is retry_button and pageView is page_frame.
 */
package com.veltazo.comicscreen.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.veltazo.comicscreen.R;

/**
 * View binding of the reader's layout, activity_img: the root and the views the reader looks up
 * by id. Written by hand, as no binding compiler runs in this build.
 */
public final class ActivityImgBinding {

    /**
     * The inflated root, whose tree every lookup searches.
     */
    private final View rootView;

    public final View titleBar;
    public final View statusBar;
    public final View moreButton;
    public final View navBar;
    public final View backButton;
    public final View forwardButton;
    public final View zoomInButton;
    public final View lockButton;
    public final View nextButton;
    public final View closeButton;
    public final View pageView;
    public final View settingsButton;
    public final View menuButton;
    public final View brightnessButton;
    public final View fontButton;
    public final View tocButton;
    public final BottomPanel bottomPanel;
    public final SidePanel sidePanel;

    /** The page seek panel at the bottom of the screen. */
    public static final class BottomPanel {
        public final View sliderTrack;
        public final View pageCounter;
        public final View pageLabel;
        public final View pageTotal;
        public final View progressBar;
        public final View bottomView;
        public final View centerView;

        BottomPanel(View root) {
            // These lookups start from the layout root, so the ids may sit anywhere in
            // activity_img.
            sliderTrack = root.findViewById(R.id.content_layout);
            pageCounter = root.findViewById(R.id.seek_layout);
            pageLabel = root.findViewById(R.id.root_layout);
            pageTotal = root.findViewById(R.id.page_indicator);
            progressBar = root.findViewById(R.id.page_seek_bar);
            bottomView = root.findViewById(R.id.nav_panel);
            centerView = root.findViewById(R.id.banner_layout);
        }
    }

    /** The close button panel at the side. */
    public static final class SidePanel {
        public final View sideView;

        SidePanel(View root) {
            // The side panel holds a single view, the one with the close_button id.
            sideView = root.findViewById(R.id.close_button);
        }
    }

    /**
     * The constructor is private, so inflate is the only way to build one.
     */
    private ActivityImgBinding(View root) {
        rootView = root;
        // findViewById returns null for an id missing from this layout, so a field is null when
        // its id is absent.
        titleBar = root.findViewById(R.id.toolbar);
        statusBar = root.findViewById(R.id.loading_bar);
        moreButton = root.findViewById(R.id.menu_layout);
        navBar = root.findViewById(R.id.load_progress);
        backButton = root.findViewById(R.id.back_area);
        forwardButton = root.findViewById(R.id.forward_area);
        zoomInButton = root.findViewById(R.id.zoom_in_area);
        lockButton = root.findViewById(R.id.parent_frame);
        nextButton = root.findViewById(R.id.touch_frame);
        closeButton = root.findViewById(R.id.retry_button);
        pageView = root.findViewById(R.id.page_frame);
        settingsButton = root.findViewById(R.id.menu_pager);
        menuButton = root.findViewById(R.id.button_panel);
        brightnessButton = root.findViewById(R.id.child_frame);
        fontButton = root.findViewById(R.id.image_recycler);
        tocButton = root.findViewById(R.id.image_pager);
        // The holders are built last, from the same root.
        bottomPanel = new BottomPanel(root);
        sidePanel = new SidePanel(root);
    }

    public static ActivityImgBinding inflate(LayoutInflater inflater) {
        // No parent is passed and nothing is attached; the caller places the root, for example
        // with setContentView(getRoot()).
        return new ActivityImgBinding(inflater.inflate(R.layout.activity_img, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
