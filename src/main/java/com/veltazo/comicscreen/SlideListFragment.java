/*
 * Shows a drawer list of entries that a worker thread loads through SlideLoader; SlideLoadHandler
 * then refills items on the main thread and either builds the adapter and starts RefreshTimer on
 * the first load or redraws the existing one, and each timer message reloads the current page. The
 * adapter reads the same items list, and row taps, context-menu choices and drops onto rows are
 * dispatched by entry kind to the host ListActivity's callbacks. A drop carries an integer as
 * plain text in its clip. ThumbnailThread writes missing thumbnail files from a copy of items, so
 * it never sees the list change under it.
 */
package com.veltazo.comicscreen;

import app.archive.ColorPickerDialog;
import app.archive.FavoriteDao;
import app.archive.FileBrowser;
import app.archive.FileUtils;
import dialog.ImageLoader;
import app.prefs.FileEntry;
import app.reader.PathUtils;
import app.sort.RefreshTimer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

public class SlideListFragment extends Fragment{


    /**
     * Taken from the host in onAttach; the host must be a ListActivity, or the cast throws
     * ClassCastException.
     */
    ListActivity.ListCallbacks actionListener;

    // 描画アイテムリスト
    ListView slideList;

    SlideAdapter adapter;

    /**
     * Shared list: SlideAdapter.slideItems is this same object and SlideLoadHandler refills it in
     * place on the main thread, so the adapter sees each reload without being replaced.
     */
    ArrayList<FileEntry> items = new ArrayList<FileEntry>();


    // ドロワー
    DrawerLayout drawerLayout;
    /**
     * Thumbnail width in pixels while the drawer is open, 0 after it closes.
     */
    int drawerInset;

    // スライド
    int currentPage=0;
    /** The source (storage type) of the list row being dragged onto the panel. */
    int dragSourceType;

    /**
     * Created by SlideLoadHandler on the first load and stopped in onDestroyView.
     */
    RefreshTimer refreshTimer;

    // 画像読み込み
    ImageLoader imageLoader;

    /**
     * Host context, set by either onAttach overload and used for resources, DAO access and file
     * paths.
     */
    Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context=activity;
        imageLoader = new ImageLoader((Activity) context);
        actionListener = ((ListActivity) context).callbacks;

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        imageLoader = new ImageLoader(getActivity());
        actionListener = ((ListActivity) this.context).callbacks;

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rebuild=true in the loadSlides call below makes SlideLoadHandler create and attach the
        // adapter; until that message arrives the adapter field is null.
        View fragment = inflater.inflate(R.layout.slide_main, container, false);
        drawerLayout = (DrawerLayout) fragment.findViewById(R.id.drawer_layout);
        // Unlocked so the drawer can be swiped open as well as opened from code; the transparent
        // scrim leaves the content behind it undimmed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        // ドロワーアイテム
        slideList = (ListView)fragment.findViewById(R.id.source_list);

        //ドロワーアイテムロード
        loadSlides(currentPage,true);

        // ドロワリスナー・トグル
        setupDrawer();

        // リストリスナー
        setupListListeners();

        return fragment;

    }

    @Override
    public void onDestroyView() {
        // The timer is stopped first so RefreshHandler cannot start reloads against a view that is
        // being torn down; a last thumbnail pass then runs over the entries loaded so far, and the
        // adapter is detached from the list.
        if (refreshTimer!=null) refreshTimer.stop();
        new ThumbnailThread().start();
        if (slideList!=null) {
            slideList.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    // *************************************

    /**
     * ソースアイテムスクロールドロップアニメーション
     */
    public void animateDrop(View v) {
        float dropY=0.0f;

        int num = (int) v.getTag(R.id.LIST_POSITION);

        // Row position picks the drop distance as a fraction of the row's own height: rows 0 and 1
        // rise by 0.2 of their height, while row 5 rises by 1.1, a little more than one full row.
        if (num<2) {
            dropY=-0.2f;
        } else {
            dropY=-1.1f;
        }

        AnimationSet dropSet = new AnimationSet(false);
        Animation slideAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, dropY);

        slideAnim.setDuration(300);
        dropSet.addAnimation(slideAnim);
        // Grows from nothing to 1.5 times its size, pivoting at the top centre; with fill-after
        // the end state stays until SlideDragListener clears the animation on drop or exit.
        Animation sizeAnim = new ScaleAnimation(0.0f, 1.5f, 0.0f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        sizeAnim.setDuration(300);
        dropSet.addAnimation(sizeAnim);
        dropSet.setFillAfter(true);
        v.startAnimation(dropSet);
    }

    // *************************************

    /**
     * ドロワーにサムネイル画像ロード
     * ※キャッシュ保存されている場合は即完了
     */
    public void generateThumbnails() {
        // サムネイル画像ロード
        new ThumbnailThread().start();
    }
    /**
     * Walks the cloned entries once and writes a thumbnail to an entry's indexPath only when it
     * has an image URI, is kind 11 or 21, has both paths set and has no file there yet; entries
     * already cached are skipped, so repeated passes only do new work.
     */
    class ThumbnailThread extends Thread {
        // Works on a copy taken on the creating thread because SlideLoadHandler may clear and
        // refill items on the main thread while this loop runs.
        final ArrayList<FileEntry> itemClone = (ArrayList<FileEntry>) items.clone();

        public void run() {

            File indexFolder;
            String indexFolderPath=PathUtils.getBaseFolder(context);
            indexFolder=new File(indexFolderPath+"/index");
            // Makes sure the index folder under the base folder exists before any thumbnail is
            // written.
            if (!indexFolder.exists()) indexFolder.mkdirs();


            FileBrowser btn = new FileBrowser();
            int len = itemClone.size();
            for ( int i = 0; i < len; i++ ) {
                FileEntry entry = itemClone.get(i);
                if (entry.imageUri!=null) {

                    // サムネイル画像キャッシュにあればスキップ
                    if ((entry.kind==11 || entry.kind==21)
                            && entry.targetPath!=null && entry.indexPath!=null && (!new File(entry.indexPath).exists())) {
                        // getDimension returns pixels, truncated here to an int for the thumbnail
                        // size.
                        int imgScale = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
                        // chapter is boxed, so the null check keeps unboxing from throwing;
                        // chapter 4 uses the archive variant of the thumbnail writer.
                        if (entry.chapter!=null && entry.chapter==4) btn.saveArchiveThumbnail(entry.targetPath, entry.indexPath, imgScale, com.nostra13.universalimageloader.core.ImageLoader.getInstance(), imageLoader.options);
                        else btn.saveThumbnail(entry.targetPath, entry.indexPath, imgScale, com.nostra13.universalimageloader.core.ImageLoader.getInstance(), imageLoader.options);
                    }

                }
            }
        }
    }

    //--------------------------------------

    /**
     * 全アイテムの進捗セット
     */
    public void notifyProgress(int scroll) {
        // Reads items directly rather than a copy, so calls belong on the main thread, where
        // SlideLoadHandler changes the list.
        for (int i=0; i<items.size(); i++) {
            FileEntry entry=items.get(i);
            entry.updateState(scroll);
        }
    }

    //--------------------------------------

    /**
     * ソースアイテムロード
     */
    public void loadSlides(int pageInt, boolean rebuild) {
        // currentPage is set before the thread starts because SlideLoader reads it from the
        // fragment when it runs; each call starts its own thread and posts its own result.
        currentPage=pageInt;
        SlideLoader task = new SlideLoader(this, rebuild);
        new Thread(task).start();
    }

    /**
     * The drawer sits on the left edge; openDrawer, closeDrawer and isDrawerOpen all use
     * Gravity.LEFT.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }


    /**
     * ドロワーセットアップ
     */
    public void setupDrawer() {
        // The open and close handling lives in the plain listener; the toggle only passes the
        // events on to its own indicator.
        DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // インセットセット
                drawerInset = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
                ((ListActivity) context).onSlideDrawerOpened(SlideListFragment.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                ((ListActivity) context).slideOverlay.setVisibility(View.INVISIBLE);
                ((ListActivity) context).onSlideDrawerClosed(SlideListFragment.this);
                drawerInset=0;
            }

            @Override
            public void onDrawerStateChanged(int newState) {}

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}
        };
        drawerLayout.addDrawerListener(drawerListener);

        //--------------------------------------

        androidx.appcompat.app.ActionBarDrawerToggle actionToggle =
                new androidx.appcompat.app.ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.menu_drawer_open, R.string.menu_drawer_open) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }
                };
        drawerLayout.addDrawerListener(actionToggle);
        // Brings the toggle's indicator in line with whether the drawer is open at this moment.
        actionToggle.syncState();
    }

    // *************************************

    class SlideDragListener implements View.OnDragListener {

        public boolean onDrag(View v, DragEvent event) {
            ClipData.Item clipItem=null;
            int nextPos=0;
            int action_int = event.getAction();

            // The position comes from the tag set in getView, and the entry is looked up before
            // the switch for every event type.
            nextPos = (int) v.getTag(R.id.LIST_POSITION);
            FileEntry nextEntry = adapter.slideItems.get(nextPos);

            switch(action_int) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Only plain-text drags are accepted; returning false means this row gets no
                    // further events for that drag.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        v.invalidate();
                        return true;
                    }
                    return false;

                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                case DragEvent.ACTION_DROP:
                    // Rows that are not directories accept the drop but do nothing with it.
                    if (nextEntry.isDirectory ==false) return true;
                    // The first clip item's text is parsed as an int, and text that is not a whole
                    // number throws NumberFormatException; kind 10 passes it to onPageChanged,
                    // kind 20 to onCountChanged, and kinds 11 and 21 pass it to onItemStarted with
                    // the entry's chapter and path.
                    clipItem=event.getClipData().getItemAt(0);

                    if (nextEntry.kind==10) {
                        actionListener.onPageChanged(Integer.parseInt(String.valueOf(clipItem.getText())));
                    }
                    if (nextEntry.kind==20) {
                        actionListener.onCountChanged(Integer.parseInt(String.valueOf(clipItem.getText())));
                    }
                    if (nextEntry.kind==11 || nextEntry.kind==21) {
                        actionListener.onItemStarted(nextEntry.chapter,nextEntry.filePath, Integer.parseInt(String.valueOf(clipItem.getText())));
                    }
                    // Clears the fill-after drop animation so the row returns to its normal size.
                    v.clearAnimation();
                    v.invalidate();
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    v.invalidate();
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    // Only directory rows show the drop animation when a drag enters them.
                    if (nextEntry.isDirectory ==false) return true;
                    animateDrop(v);
                    v.invalidate();
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    v.clearAnimation();
                    v.invalidate();
                    return true;
            }

            return false;
        }
    };

    /**
     * ドラッグ&ドロップリスナーセット
     */
    public void attachDragListener(View view) {
        // getView calls this on every bind, so a recycled row's previous listener is replaced
        // rather than stacked.
        view.setOnDragListener(new SlideDragListener());
    }

    // *************************************

    /**
     * アイテムリスナー
     */
    public void setupListListeners() {

        // アイテムタッチ
        slideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // adapter.slideItems and items are the same list, so sourceItem and fileitem are
                // the same entry; kinds 10, 11, 20 and 21 each call a different host callback, and
                // other kinds do nothing.
                FileEntry sourceItem = adapter.slideItems.get(position);
                FileEntry fileitem = items.get(position);

                Log.i("debug slideList", "indextype: " + String.valueOf(sourceItem.kind));

                if (sourceItem.kind==10){
                    actionListener.onListCleared();
                }
                if (sourceItem.kind==11) {
                    actionListener.onItemDeleted(fileitem);
                }
                if (sourceItem.kind==20){
                    actionListener.addToFavorites();
                }
                if (sourceItem.kind==21){
                    actionListener.onItemOpened(fileitem);
                }
            }
        });

        // アイテムロングタッチ
        slideList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // Not consuming the long press lets the ListView go on to open the context menu
                // registered below.
                return false;
            }
        });

        // コンテキストメニュー
        slideList.setOnCreateContextMenuListener(this);

    }

    // *************************************

    public Boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }


    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because the menu is registered on the ListView, which supplies
        // AdapterContextMenuInfo carrying the row position.
        AdapterView.AdapterContextMenuInfo longTapInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        FileEntry cursorfile = items.get(longTapInfo.position);

        // Kind 11 offers the favourite's rename and removal, kind 21 offers rename and remove; other
        // kinds get no items.
        if (cursorfile.kind==11) {

            menu.setHeaderIcon(R.drawable.jpg_ico_icons);
            menu.setHeaderTitle(cursorfile.title);
            // Menu ids 1101, 1102, 2101 and 2102 are the values onContextItemSelected switches on.
            menu.add(0, 1101,0,R.string.stxt_favorite_color);
            menu.add(0, 1102,0,R.string.stxt_favorite_save);
        }
        if (cursorfile.kind==21) {
            menu.setHeaderIcon(R.drawable.jpg_ico_icons);
            menu.setHeaderTitle(cursorfile.title);
            menu.add(0, 2101,0,R.string.dialog_favorite_rename);
            menu.add(0, 2102,0,R.string.stxt_favorite_remove);
        }
        super.onCreateContextMenu(menu, view, menuInfo);

    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo longTapInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // カーソルファイル項目
        FileEntry entry = items.get(longTapInfo.position);

        int itemId = item.getItemId();
        switch (itemId) {

            // アイテム色付け
            case 1101:
                // The handler runs on the main thread, so the reload is started from there after
                // the name is stored.
                new ColorPickerDialog().showColorDialog(context, entry, new Handler(Looper.getMainLooper()){
                    public void handleMessage(Message msg) {
                        // msg.obj from the dialog is stored as the entry's name; the DAO is opened
                        // and closed per use, and the reload with rebuild=false redraws the
                        // existing adapter.
                        FavoriteDao favoriteDao = FavoriteDao.getInstance(context, true);
                        favoriteDao.updateName(entry.sourceId,String.valueOf(msg.obj));
                        favoriteDao.close();
                        loadSlides(currentPage,false);
                    }
                });
                break;

            // アイテム削除
            case 1102:
                // Removal runs synchronously here, then the list reloads without rebuilding the
                // adapter.
                FavoriteDao dao = FavoriteDao.getInstance(context, true);
                dao.removeBySeq(entry.sourceId);
                dao.close();
                loadSlides(currentPage,false);
                break;

            // お気に入りリネーム
            case 2101:
                new ColorPickerDialog().showRenameDialog(entry, context, new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        // Old name and parent are read before renaming so the completion handler
                        // can report both full paths: parent /books, name x.zip and title y report
                        // /books/x.zip and /books/y.
                        File file = new File(entry.filePath);
                        String path = file.getName();
                        String title = String.valueOf(msg.obj);
                        FileUtils.renameLocalItem(context, file.getParent(), path, title, new Handler(Looper.getMainLooper()) {
                            public void handleMessage(Message msg) {
                                actionListener.onEntryRenamed(file.getParent() + "/" + path, file.getParent() + "/" + title);
                            }
                        });
                    }
                });
                break;


            // お気に入りダイアログメッセージ
            case 2102:
                new ColorPickerDialog().showDeleteDialog(entry, context, new Handler(Looper.getMainLooper()){
                    public void handleMessage(Message msg) {
                        // Passing the deleted path as both old and new value reuses the rename
                        // callback with no actual rename.
                        String orgImgPath=entry.filePath;
                        FileUtils.deleteLocalTree(context,orgImgPath);
                        actionListener.onEntryRenamed(orgImgPath,orgImgPath); //  リスト更新
                    }
                });
                break;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * ソースアイテムビューホルダ
     */
    private static class SlideViewHolder {
        /**
         * Cached on each row under the LIST_ITEM tag so later binds skip the view lookups.
         */
        ImageView thumbView;
        TextView titleView;
    }

    /**
     * ソースアイテムリストアダプタ
     */
    class SlideAdapter extends BaseAdapter {
        /**
         * Aliases the fragment's items rather than copying them, so refilling items and calling
         * notifyDataSetChanged is enough to redraw.
         */
        final ArrayList<FileEntry> slideItems = items;

        @Override
        public int getViewTypeCount() {
            // Two row layouts: special entries are type 0 (lead layout) and all others type 1
            // (compact); ListView hands back only a convertView of the same type, so the holder
            // found on it matches the layout.
            return 2;
        }


        @Override
        public int getItemViewType(int position) {
            FileEntry entry = this.slideItems.get(position);
            if (entry.isSpecial==true) return 0;
            else return 1;
        }

        public int getCount() { return this.slideItems.size(); }
        public Object getItem(int position) {
            // Returns the position itself, not the entry; the click and drag listeners read
            // entries from slideItems instead.
            return position;
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            SlideViewHolder holder;

            // ビューホルダ
            if (convertView == null) {
                holder = new SlideViewHolder();

                // Rows are inflated without a parent, so the list does not apply the row layouts'
                // root layout params.
                int rowType = getItemViewType(position);
                if(rowType == 0) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.slide_spinner_list_lead, null ,false);
                } else if(rowType == 1) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.slide_spinner_list_compact, null ,false);
                }

                holder.thumbView = (ImageView)convertView.findViewById(R.id.source_thumb);
                holder.titleView = (TextView)convertView.findViewById(R.id.source_title);
                convertView.setTag(R.id.LIST_ITEM,holder);
            } else {
                holder = (SlideViewHolder)convertView.getTag(R.id.LIST_ITEM);
            }

            FileEntry item = this.slideItems.get(position);
            // The title shown is the subtitle, and a thumbnail is requested only when imageUri is
            // set.
            if (item!=null){
                // タイトル
                holder.titleView.setText(item.subtitle);
                // サムネ表示
                if (item.imageUri!=null) imageLoader.loader.displayImage(item.imageUri, holder.thumbView, imageLoader.options, imageLoader.listener);
            }
            // タグセット、ドラッグ&ドロップ
            convertView.setTag(R.id.LIST_POSITION,position);
            // The position tag is rewritten on every bind so a recycled row reports its current
            // position to SlideDragListener.
            attachDragListener(convertView);
            return convertView;
        }

    }


    /**
     * スライドドロワーリフレッシュハンドラ
     */
    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Skips the reload while another message with what 0 is still queued, so a burst of
            // timer ticks collapses into one reload; this handler is created inside
            // SlideLoadHandler on the main looper and handles its messages there.
            if (!hasMessages(0)) loadSlides(currentPage, false);
        }
    }


    public void setDragSourceType(int source) {
        dragSourceType = source;
    }
}
