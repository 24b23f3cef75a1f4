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
        // Failure is reported on the UI thread; the hide is posted to the view.
        this.handler.task.activity.loadingBar.post(new HideProgressRunnable(this));
    }
}
