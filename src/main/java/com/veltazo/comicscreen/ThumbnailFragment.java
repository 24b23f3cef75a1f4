/*
 * Shows a horizontal strip of page thumbnails for the hosting ImgActivity and lets a tap move the
 * reader to that page. Page entries come from the activity's rawPages. A thumbnail whose file
 * exists is drawn through the activity's bitmapRecycler. In viewMode2 3, a missing thumbnail is
 * rendered through PdfPageDocument and kept in an LRU cache keyed by position. In other modes, a
 * placeholder is shown while a one-thread executor asks the activity for the page file. Async
 * results come back as payload updates, 0 for files and 1 for cached bitmaps, that redraw only the
 * image. The context field must be set by onAttach before onCreate and before the adapter is
 * built, since both cast it to ImgActivity.
 */
package com.veltazo.comicscreen;

import app.archive.FileUtils;
import app.archive.PdfPageDocument;
import app.prefs.EntryList;
import app.prefs2.FileObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ThumbnailFragment extends Fragment {
    Context context;
    ThumbnailAdapter adapter;
    BitmapCache bitmapCache;
    SparseArray<Future<?>> futures = new SparseArray<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ExecutorService executor;
    private boolean reverse;

    /**
     * The direction is stored under "isRerverse", the same key onCreate reads, so it is restored
     * when the fragment is re-created from its arguments.
     */
    static ThumbnailFragment newInstance(boolean isReverse) {
        ThumbnailFragment fragment = new ThumbnailFragment();

        Bundle args = new Bundle();
        args.putBoolean("isRerverse", isReverse);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With one worker, page file requests run one at a time in submission order.
     */
    private void createExecutor() {
        // Single background thread for loading thumbnails
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true); // Thread will not block app shutdown
                thread.setPriority(Thread.NORM_PRIORITY); // Normal priority
                return thread;
            }
        });
    }

    /**
     * The worker asks the activity for the page file, then posts to the main thread a payload-0
     * change so bindPayload reloads just the image, and removes the finished future.
     */
    private void loadPage(final int position, final String path) {

        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                ((ImgActivity)context).requestPageFile(position, path);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    adapter.notifyItemChanged(position, 0);
                    futures.delete(position);
                });
            }
        });

        // This put runs on the main thread before the posted delete can, because the delete waits
        // in the main looper queue behind the current work, so futures is only touched from the
        // main thread.
        futures.put(position, future);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thumbnail, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.thumbnails_recycler);
        adapter = new ThumbnailAdapter();
        // The reverse value comes from onCreate, which runs before onCreateView.
        layoutManager = new LinearLayoutManager(
            context, RecyclerView.HORIZONTAL, reverse
        );
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each item gets 5dp on its left and 5dp on its right, so neighbours sit 10dp apart.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(FileUtils.dpToPx(context, 5)));
        
        return view;
    }

    @Override
    public void onDestroy() {
        if (recyclerView != null) {
            // Detach the adapter
            recyclerView.setAdapter(null);
        }
        
        // Shut down executor
        if (executor != null) {
            // shutdown refuses new tasks, but tasks already submitted still run.
            executor.shutdown();
        }
        
        // Clear bitmap cache
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
        
        super.onDestroy();
    }


    public void refresh() {
        // Re-reads rawPages from the activity and rebinds every item.
        adapter.reload();
    }

    public void scrollToPosition(int pagePosition, int width) {
        // The offset is measured from the start edge, so a width of 1080 puts the page's item
        // 540px in, near the middle.
        layoutManager.scrollToPositionWithOffset(pagePosition, width / 2);
    }

    public void setReverseLayout(boolean isReverse) {
        reverse = isReverse;
        // A strip whose view is not made yet takes the direction when it makes its layout manager.
        if (layoutManager == null) return;
        layoutManager.setReverseLayout(isReverse);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }
    
    /**
     * Both overloads keep the attached context; every later cast to ImgActivity depends on it.
     */
    @Override
    public void onAttach(Context activity) {
        
        super.onAttach(activity);
        context = activity;        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This relies on the fragment being built through newInstance, because without arguments
        // getArguments returns null here.
        reverse = getArguments().getBoolean("isRerverse");

        // Bitmap cache for PDF mode only
        if (((ImgActivity)context).viewMode2 == 3) {
            // Each dimension is truncated to int before multiplying. For example, a height of
            // 100px and a width of 70px give 100*30*70 = 210000, and the cache limit becomes
            // 630000, compared against bitmap byte counts from sizeOf.
            int bitmapW = (int)context.getResources().getDimension(R.dimen.thumbnail_height) * 30 * (int)context.getResources().getDimension(R.dimen.thumbnail_width);
            int bitmapCacheSize = bitmapW * 3;
            bitmapCache = new BitmapCache(bitmapCacheSize);
        }

        // Initialize executor for all modes
        createExecutor();
    }

    public interface BitmapCallback {
        void onBitmapLoaded(int position, Bitmap bitmap);
    }

/**
 * The raw LruCache takes Object keys and values, but sizeOf casts them, so only Integer keys and
 * Bitmap values may be put.
 */
class BitmapCache extends LruCache {

      private BitmapCache(int size) {
          super(size);
      }

      private int allocationSize(Bitmap bitmap) {
          
          return bitmap.getAllocationByteCount();
      }

      protected int bitmapSize(Integer integer, Bitmap bitmap) {
          return allocationSize(bitmap);
      }

      @Override
      protected int sizeOf(Object o, Object o2) {
          return bitmapSize((Integer)o, (Bitmap) o2);
      }
}


class ThumbnailAdapter extends RecyclerView.Adapter {
        final private int doublePageType = 2;
        final private int singlePageType = 1;
        
        /**
         * This holds the activity's list itself; reload swaps in the activity's current rawPages.
         */
        EntryList pages;
        
        public ThumbnailAdapter() {
        
            pages = ((ImgActivity)context).rawPages;
        }
        
        
        
        public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                public ImageView image;
                public TextView pageNumber;
                
                public ThumbnailHolder(View view) {
                    super(view);
                    
                    image = (ImageView) view.findViewById(R.id.image);
                    pageNumber = (TextView) view.findViewById(R.id.page_number);
                    view.setOnClickListener(this);
                }
                
                @Override
                public void onClick(View view) {
                    
                    // The tag holds the adapter position set at the last bind.
                    final int position = (int)image.getTag();
                    if(((ImgActivity)context).messageHandler != null) {
                        ((ImgActivity)context).applyDisplayMode(position);
                        ((ImgActivity)context).refreshThumbnails();
                    }
                    // This maps the thumbnail position to a pager index, then requests that page
                    // and its two neighbours before showing it. For example, pagePos 5 requests 4,
                    // 5 and 6.
                    final int pagePos = ((ImgActivity)context).pageMap.indexOfWithFallback(101, 108, position, 0);
                    ((ImgActivity)context).loadPage(pagePos - 1);
                    ((ImgActivity)context).loadPage(pagePos);
                    ((ImgActivity)context).loadPage(pagePos + 1);
                    ((ImgActivity)context).pager.setCurrentItem(pagePos, 0.0F);
                    ((FrameLayout)ThumbnailFragment.this.getActivity().findViewById(R.id.comic_main)).post(new Runnable() { public void run() { ((ImgActivity)context).jumpToPage(pagePos); } });
                }
        }
        
        
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        
            bindImage((ThumbnailHolder)holder, position);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            
            bindPayload((ThumbnailHolder)holder, position, payloads);
        }
        
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
        
            // This cancels a pending page file request when its holder leaves the screen.
            cancelLoad((ThumbnailHolder)holder);
        }
        
        public void bindImage(ThumbnailHolder holder, int position) {
        
            holder.image.setTag(Integer.valueOf(position));
            // Tint settings are re-applied on every full bind, because a recycled holder may carry
            // another page's state.
            FileUtils.applyTint(holder.image, ((ImgActivity)context).nightTintOn, ((ImgActivity)context).nightTintLevel, ((ImgActivity)context).filterEnabled);
            // The value stored under 103 is used as the file path for both the existence check and
            // the background request.
            final String path = (String)pages.valueAt(position,103);
            FileObject fobj = new FileObject(path);
            if(fobj.exists()) {
                ((ImgActivity)context).bitmapRecycler.displayImage(path, holder.image, ((ImgActivity)context).gestureRenderer, ((ImgActivity)context).loadQueue);
            } else {
                // In this mode the cached bitmap is used first, and a render is started only on a
                // cache miss.
                if(((ImgActivity)context).viewMode2 == 3) {
                    Bitmap arg = (Bitmap) bitmapCache.get(position);
                    if(arg == null) {
                        holder.image.setImageResource(R.drawable.default_thumbnail);
                        int w, h;
                        // The double layout reads the double dimensions. In both branches, w is
                        // read from the height dimension and h from the width one.
                        if(holder.getItemViewType() == doublePageType) {
                            w = (int) context.getResources().getDimension(R.dimen.thumbnail_double_height);
                            h = (int) context.getResources().getDimension(R.dimen.thumbnail_double_width);
                        } else {
                            w = (int) context.getResources().getDimension(R.dimen.thumbnail_height);
                            h = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
                        }
                        ((PdfPageDocument)((ImgActivity)context).pageLoader).renderPageAsync(position, holder.image, w, h, new BitmapCallback() {
                              @Override
                              public void onBitmapLoaded(int pagePosition, Bitmap bitmap) {
                                  // The bitmap is cached before the payload-1 update is posted, so
                                  // bindPayload finds it by position even if the holder was
                                  // rebound in the meantime.
                                  bitmapCache.put(pagePosition, bitmap);
                                  Handler mainHandler = new Handler(Looper.getMainLooper());
                                  mainHandler.post(() -> notifyItemChanged(pagePosition, 1));
                              }
                          });
                    } else {
                        holder.image.setImageBitmap(arg);
                    }
                } else {
                    // The placeholder stays until the payload-0 update from loadPage triggers a
                    // redraw.
                    holder.image.setImageResource(R.drawable.default_thumbnail);
                    
                    loadPage(position, path);
                        
                }
            }
            // The FileObject is closed on every path, including the PDF and placeholder branches.
            fobj.close();
            // Page numbers shown are 1-based, so position 0 reads as "1".
            holder.pageNumber.setText(String.valueOf(position + 1));
        }
        
        public void bindPayload(ThumbnailHolder holder, int position, List payloads) {
        
            // An empty payload list means a full rebind was requested, so everything is redrawn.
            if(payloads.isEmpty()) {
                bindImage(holder, position);
                return;
            }
            // Only the first payload is read, even when RecyclerView merges several updates into
            // one list.
            int what = (int)payloads.get(0);
            // A payload-0 update reloads only the image, so tint and page number keep their values
            // from the last full bind.
            if(what == 0) {
                holder.image.setTag(Integer.valueOf(position));
                final String path = (String)pages.valueAt(position,103);
                FileObject fobj = new FileObject(path);
                if(fobj.exists()) {
                    ((ImgActivity)context).bitmapRecycler.displayImage(path, holder.image, ((ImgActivity)context).gestureRenderer, ((ImgActivity)context).loadQueue);
                }
                fobj.close();
            }
            //if it's for pdf thumbnail
            if(what == 1) {
                Bitmap arg = (Bitmap) bitmapCache.get(position);
                // On a cache miss, for example after eviction, the current image is left as is.
                if(arg != null) holder.image.setImageBitmap(arg);
            }
        }
        
        @Override
        public ThumbnailAdapter.ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            
            View v;
            if(viewType == doublePageType) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_container_double, parent, false);
            else v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_container_single, parent, false);            
            ThumbnailHolder vh = new ThumbnailHolder(v);
            return vh;
            
        }    
        
        public void cancelLoad(ThumbnailHolder holder) {
            
            // The layout position is the key used when loadPage stored the future.
            int position = holder.getLayoutPosition();
            // cancel(false) lets a running request finish, and a queued one never runs. A
            // cancelled entry stays in futures until a later loadPage for that position replaces
            // it.
            if(futures.indexOfKey(position) >= 0) futures.get(position).cancel(false);
            super.onViewRecycled(holder);
        }
        
        
        
        public void reload() {
        
            pages = ((ImgActivity)context).rawPages;
            notifyDataSetChanged();
        }
        
        @Override
        public int getItemCount() {            
            return pages.size();
        }
        
        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list changes.
            return position;
        }
        
        @Override
        public int getItemViewType(int position) {
        
            // A value of 2 under 105 selects the double view type. That type then picks the layout
            // in onCreateViewHolder and the dimensions in bindImage.
            if((int)pages.valueAt(position,105) == 2) return doublePageType;        
            return singlePageType;        
        }
   
    }
    
    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int margin;
    
        public ItemSpacingDecoration(int margin) {
            this.margin = margin;
        }
    
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only horizontal offsets are set, which matches the horizontal layout manager; top
            // and bottom stay 0.
            outRect.left = margin;
            outRect.right = margin;
        }
    }
    
}
