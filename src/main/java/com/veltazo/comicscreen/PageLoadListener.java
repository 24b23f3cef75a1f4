package com.veltazo.comicscreen;

import app.pdf.PdfHelper;

class PageLoadListener implements PdfHelper.Callback {
    final LoadHandler handler;

    PageLoadListener(LoadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess() {
        this.handler.task.activity.loadingBar.setVisibility(8);
        this.handler.openReader();
    }

    @Override
    public void onFailure() {
        // Failure may be reported off the UI thread, so the hide is posted to the view instead of
        // called directly.
        this.handler.task.activity.loadingBar.post(new HideProgressRunnable(this));
    }
}
