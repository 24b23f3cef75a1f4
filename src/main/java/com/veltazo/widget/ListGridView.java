package com.veltazo.widget;

import app.archive.FileUtils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.veltazo.comicscreen.ListActivity;
import com.veltazo.comicscreen.R;

import java.lang.ref.WeakReference;

/**
 * Grid that shows one column for list-mode adapters and the activity's column count otherwise. It
 * requires a ListActivity context.
 */
public class ListGridView extends GridView {
	
	private FastScrollHandler handler = new FastScrollHandler(this);
	
	public ListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		if(adapter instanceof ListActivity.FilterListAdapter) {
			setNumColumns(1);
			setVerticalSpacing(0);
			setBackgroundColor(FileUtils.getThemeColorData(getContext(), R.attr.viewColor));
		}
		else {
			setNumColumns(((ListActivity) getContext()).gridColumns);
			setVerticalSpacing((int) getContext().getResources().getDimension(R.dimen.list_image_max_height_full));
			setBackgroundColor(Color.TRANSPARENT);
		}
		
		super.setAdapter(adapter);
	}
	
	// 빠른 스크롤바 표시를 관리하는 리스너
	public FastScrollListener getScrollListener() {
		return new FastScrollListener();
	}
		
	public class FastScrollListener implements OnScrollListener {
		private FastScrollListener() {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 빠른스크롤 핸들러 메시지를 초기화 시켜서 스크롤중 손을 뗄때 핸들러 메시지가 처리가 되지 않게 한다.
			// sendMessage 로 메시지의 시작하는 시간을 초기화시킨다.
			if(isFastScrollEnabled()) {
				// Each scroll callback queues another message 500 ms later. The handler hides the
				// fast scroller only when no newer message is pending, so it disappears 500 ms
				// after the last scroll.
				Message msg = handler.obtainMessage(0);
				handler.sendMessageDelayed(msg, 500);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The fast scroller is shown as soon as scrolling starts.
			if(scrollState != OnScrollListener.SCROLL_STATE_IDLE && !isFastScrollEnabled()) {
				setFastScrollEnabled(true);
			}
		}
	}
	
	// 메모리 릭 방지 핸들러
	private static class FastScrollHandler extends Handler {
		// Using a weak reference means you won't prevent
		// gc of your object because
		// the Handler class has a strong reference on it...
		WeakReference viewRef;
		
		FastScrollHandler(ListGridView view) {
			viewRef = new WeakReference(view);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the view be collected while messages are still pending. Once
			// it is gone, the message is ignored.
			ListGridView view = (ListGridView) viewRef.get();
			if(view != null && !hasMessages(0)) view.setFastScrollEnabled(false);
		} 
	}
	
}
