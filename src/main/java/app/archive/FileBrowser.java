/*
 * Builds the rows a file browser shows for a folder, whether it is local, reached through UriUtils
 * document URIs, on FTP, or on SMB through the two jcifs contexts held by AppContext. It also
 * finds the next entry or the first image of the next sibling folder when the user moves between
 * folders. Each listing filters the source and sorts it with a comparator for that source. It then
 * tags every row with a kind for the source, a depth for its category and a rank within that
 * category. For grid layouts it pads short rows with "empty" rows and finishes with a
 * HeaderComparator sort. The remaining helpers build the root list from favorites and image
 * folders, copy remote files into local cache files, write JPEG thumbnails, hash strings and
 * decrypt Base64 text.
 */
package app.archive;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;


import app.image.ImageSizeReader;

import app.prefs.FileEntry;

import app.prefs2.FileMetadata;
import app.prefs2.FileObject;
import app.prefs2.FileStatus;
import app.prefs2.ItemChooser;
import app.prefs2.TransferInfo;

import app.reader.AppContext;

import app.sort.ChildFileFilter;
import app.sort.ChildMediaFilter;
import app.sort.DirectoryFilter;
import app.sort.DocumentComparator;
import app.sort.DocumentFilter;
import app.sort.EntryComparator;
import app.sort.EntryFieldComparator;
import app.sort.EntryFilter;
import app.sort.FileComparator;
import app.sort.FileItemComparator;
import app.sort.FolderMediaFilter;
import app.sort.FtpDirFilter;
import app.sort.FtpFolderFilter;
import app.sort.SmbDirFilter;
import app.sort.HeaderComparator;
import app.sort.ImageFileFilter;
import app.sort.ItemComparator;
import app.sort.ItemFilter;
import app.sort.ItemViewParams;
import app.sort.HiddenFilter;
import app.sort.NaturalStringComparator;
import app.sort.WebListFilter;
import app.sort.WebFilter;
import app.sort.VisibleFileFilter;
import app.sort.VisiblePartFilter;

import com.veltazo.comicscreen.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import net.socket.FtpClient;
import net.socket.FtpEntry;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds no fields, so each method works only from its arguments and from the FTP client and SMB
 * contexts that the AppContext it is given shares.
 */
public final class FileBrowser {

    /**
     * Moves to the folder after itemId among the siblings of folderPath over the SMB2 context and
     * returns the first entry inside it. EntryComparator with itemOrder sorts both the sibling
     * listing and the child listing, so "next" and "first" follow the user's sort order. Returns
     * null when itemId is the last sibling or is not found, when the next folder yields no
     * SmbDirFilter entries, or when any exception occurs.
     */
    public final FileMetadata findFirstInSmbFolder( Context context, String folderPath, int itemOrder, String itemId, AppContext mine ){ // 親フォルダの次のフォルダの先頭の画像
        try {
            // getParent gives the parent URL as a string, and that string is opened as a new
            // SmbFile under the same SMB2 context for listing.
            String parentPath = new SmbFile( folderPath, mine.getSmb2Context() ).getParent();
            SmbFile[] allMediaItems = new SmbFile( parentPath, mine.getSmb2Context() ).listFiles( new EntryFilter() );
            Arrays.sort( allMediaItems, new EntryComparator( context, itemOrder ) );

            SmbFile currentFolder = null;
            // The loop stops one short of the end, so i + 1 is always a valid index and a
            // last-place itemId leaves currentFolder null. Example: sorted siblings a/, b/, c/
            // with itemId b selects c/.
            for( int i = 0; i < allMediaItems.length - 1; i++ ){
                // jcifs directory names end with a slash, so the plain folder name in itemId gets
                // "/" appended before the exact comparison.
                if( allMediaItems[ i ].getName().equals( itemId + "/" ) ) {
                    currentFolder = allMediaItems[ i + 1 ];   // 次のフォルダ
                    break;
                }
            }

            if( currentFolder != null ){  // 次のフォルダーが取得できたら、その中のファイルを取得
                SmbFile[] subfolderMediaItems = currentFolder.listFiles( new SmbDirFilter() );

                if( subfolderMediaItems.length > 0 ) {
                    Arrays.sort( subfolderMediaItems, new EntryComparator( context, itemOrder ) );
                    // In this row mimeType holds the parent URL, hidden holds isFile and
                    // lastModified holds the byte length. Kind 5 marks the SMB2 source, and depth
                    // 4 with rank 0 marks the first entry of the next folder.
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = subfolderMediaItems[ 0 ].getName();
                    fileEntry.path = subfolderMediaItems[ 0 ].getPath();
                    fileEntry.mimeType = subfolderMediaItems[ 0 ].getParent();
                    fileEntry.checksum = "";
                    fileEntry.kind = 5;
                    fileEntry.hidden = subfolderMediaItems[ 0 ].isFile();
                    fileEntry.lastModified = subfolderMediaItems[ 0 ].length();
                    fileEntry.depth = 4;
                    fileEntry.rank = 0;
                    return fileEntry;
                }
            }
            return null;
        }catch( Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists a folder through UriUtils document URIs and returns FileMetadata rows grouped by
     * category, padded for a grid when requested. HiddenFilter.filterVisible narrows the children,
     * FileItemComparator orders them by viewParams.sortOrder, and HeaderComparator gives the final
     * order.
     */
    public final ArrayList listMediaFolder( Context context, String location, ItemViewParams viewParams ){
        FileStatus[] mediaItems = UriUtils.listChildren( context, location, UriUtils.getDocumentUri( new File( location ) ) );
        FileStatus[] groupedItems = new HiddenFilter().filterVisible( mediaItems );

        try {
            // A comparator exception is printed and rethrown, so the caller sees the failure
            // rather than a half-sorted list.
            Arrays.sort( groupedItems, new FileItemComparator( context, viewParams.sortOrder ) );
        } catch ( Exception e) {
            e.printStackTrace();
            throw e;
        }

        ArrayList list = new ArrayList<>();
        // Each category keeps its own counter starting at -1, so the first row of a category gets
        // rank 0 and counter + 1 is the category's size after the loop.
        int folderRank = -1;
        int archiveRank = -1;
        int imageRank = -1;
        int otherRank = -1;

        for( int i = 0; i < groupedItems.length; i++ ) {
            FileStatus mediaItem = groupedItems[ i ];
            // In this source getMimeType supplies the display name and isHidden decides between
            // folder and file; both are used exactly as FileStatus returns them.
            String name = mediaItem.getMimeType();
            long size = mediaItem.getSize();
            boolean isFile = mediaItem.isHidden();
            int layer;
            int position;

            // Depth codes are 0 for a folder, 2 for an archive, 4 for an image and 6 for anything
            // else. The archive test runs before the image test, so a name matching both counts as
            // an archive.
            if( !isFile ){
                folderRank++;
                layer = 0;
                position = folderRank;
            } else if( FileUtils.isArchiveFile( name ) ) {
                archiveRank++;
                layer = 2;
                position = archiveRank;
            } else if( FileUtils.isImageFile( name ) ) {
                imageRank++;
                layer = 4;
                position = imageRank;
            } else {
                otherRank++;
                layer = 6;
                position = otherRank;
            }

            FileMetadata fileEntry = new FileMetadata();
            fileEntry.name = name;
            // The path is rebuilt from location and the name instead of being read from the item.
            // checksum keeps the FileStatus getName value, and kind 4 marks this document-URI
            // source.
            fileEntry.path = location + "/" + name;
            fileEntry.mimeType = location;
            fileEntry.checksum = mediaItem.getName();
            fileEntry.kind = 4;
            fileEntry.hidden = isFile;
            fileEntry.lastModified = size;
            fileEntry.depth = layer;
            fileEntry.rank = position;
            list.add( fileEntry );
        }

        // columnCount is used with %, so it must be nonzero or an ArithmeticException is thrown.
        // Example with 4 columns: 5 folders leave remainder 1, so 3 empty rows follow the folders,
        // and 2 archives plus 3 images total 5, adding 3 more. Rows of depth 6 are not counted in
        // either calculation.
        if( viewParams.layoutType == 2 ){ // 列数に満たない行を空のアイテムで埋める
            int archiveCount = archiveRank + 1;
            int imageCount = imageRank + 1;
            int columns = viewParams.columnCount;
            int remainder = ( folderRank + 1 ) % columns;
            if( remainder != 0 ) { // フォルダの後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ){
                    FileMetadata fileEntry = new FileMetadata();
                    // Padding rows carry the name "empty" and lastModified -1. Their depth 1 lies
                    // between the folder code 0 and the archive code 2.
                    fileEntry.name = "empty";
                    fileEntry.path = location;
                    fileEntry.mimeType = location;
                    fileEntry.checksum = "";
                    fileEntry.kind = 4;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = -1L;
                    fileEntry.depth = 1; // フォルダ位置
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
            columns = viewParams.columnCount;
            remainder = ( archiveCount + imageCount ) % columns;
            if( remainder != 0 ){ // アーカイブと画像の後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    fileEntry.path = location;
                    fileEntry.mimeType = location;
                    fileEntry.checksum = "";
                    fileEntry.kind = 4;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = -1L;
                    // Depth 5 lies between the image code 4 and the other-file code 6.
                    fileEntry.depth = 5;
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
        }

        // The padding was appended after all real rows, so this final HeaderComparator sort
        // decides where it sits relative to them.
        Collections.sort( list, new HeaderComparator() );

        return list;
    }

    /**
     * Decrypts URL-safe Base64 text with AES in ECB mode with PKCS5 padding and returns the
     * plaintext, or null on any failure. The key bytes come from getBytes in the platform default
     * charset and must be 16, 24 or 32 bytes long, otherwise init throws and null is returned. A
     * wrong key usually surfaces as a padding error in doFinal, which also gives null. The result
     * string is decoded with the default charset as well.
     */
    public final String decrypt( String encrypted, String key ){
        byte[] decrypted;

        try {
            SecretKeySpec keyObject = new SecretKeySpec( key.getBytes(), "AES" );
            Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );

            cipher.init( Cipher.DECRYPT_MODE, keyObject );
            // URL_SAFE decoding expects '-' and '_' in place of '+' and '/'. Malformed input
            // throws IllegalArgumentException, which the catch also turns into null.
            decrypted = cipher.doFinal( Base64.decode( encrypted, Base64.URL_SAFE ) );
        }catch (Exception e) {
            e.printStackTrace();
            decrypted = null;
        }
        if( decrypted == null ) return null;
        return new String( decrypted );
    }

    /**
     * Applies the listMediaFolder category, rank and padding scheme to a java.io.File directory.
     * VisibleFileFilter selects the entries, FileComparator sorts them by viewParams.sortOrder,
     * and every row gets kind 1.
     */
    public final ArrayList listLocalFiles( Context context, String folderPath, ItemViewParams viewParams ){
        ArrayList entries = new ArrayList<>();
        File directory = new File( folderPath );
        // listFiles returns null when the path is not a readable directory. Arrays.sort then
        // throws NullPointerException, which the catch prints and rethrows to the caller.
        File[] cachedFiles = directory.listFiles( new VisibleFileFilter() );
        int folderRank;
        int archiveRank;
        int imageRank;
        int otherRank;

        try {
            Arrays.sort( cachedFiles, new FileComparator( context, viewParams.sortOrder ) );
            // Counters start at -1 so the first row of each category gets rank 0.
            folderRank = -1;
            archiveRank = -1;
            imageRank = -1;
            otherRank = -1;
        }catch( Exception e ){
            e.printStackTrace();
            throw e;
        }

        for( int i = 0; i < cachedFiles.length; i++ ){
            String filename = cachedFiles[ i ].getName();
            int layer;
            int position;

            // The directory test comes first, so a directory whose name looks like an archive or
            // an image still counts as a folder.
            if( cachedFiles[ i ].isDirectory() ) {
                folderRank++;
                layer = 0;
                position = folderRank;
            } else if( FileUtils.isArchiveFile( filename ) ){
                archiveRank++;
                layer = 2;
                position = archiveRank;
            } else if( FileUtils.isImageFile( filename ) ) {
                imageRank++;
                layer = 4;
                position = imageRank;
            } else {
                otherRank++;
                layer = 6;
                position = otherRank;
            }
            FileMetadata fileEntry = new FileMetadata();
            fileEntry.name = filename;
            fileEntry.path = cachedFiles[ i ].getPath();
            fileEntry.mimeType = cachedFiles[ i ].getParent();
            fileEntry.checksum = "";
            fileEntry.kind = 1;
            // hidden takes isFile and lastModified takes length, the same field use as fileToItem
            // and the local next-entry lookups.
            fileEntry.hidden = cachedFiles[ i ].isFile();
            fileEntry.lastModified = cachedFiles[ i ].length();
            fileEntry.depth = layer;
            fileEntry.rank = position;
            entries.add( fileEntry );
        }

        // Padding works as in listMediaFolder, except the empty rows point at the listed directory
        // and take its length() as lastModified.
        if( viewParams.layoutType == 2 ){ // 列数に満たない行を空のアイテムで埋める
            int archiveCount = archiveRank + 1;
            int imageCount = imageRank + 1;
            int columns = viewParams.columnCount;
            // Example with 3 columns: 0 folders give remainder 0 and no padding, while 7 folders
            // give remainder 1 and 2 padding rows.
            int remainder = ( folderRank + 1 ) % columns;
            if( remainder != 0 ) { // フォルダの後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ){
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    fileEntry.path = directory.getPath();
                    fileEntry.mimeType = directory.getPath();
                    fileEntry.checksum = "";
                    fileEntry.kind = 1;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = directory.length();
                    fileEntry.depth = 1; // フォルダ位置
                    fileEntry.rank = 999999; // ソート順
                    entries.add( fileEntry );
                }
            }
            columns = viewParams.columnCount;
            remainder = ( archiveCount + imageCount ) % columns;
            if( remainder != 0 ){ // アーカイブと画像の後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    fileEntry.path = directory.getPath();
                    fileEntry.mimeType = directory.getPath();
                    fileEntry.checksum = "";
                    fileEntry.kind = 1;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = directory.length();
                    fileEntry.depth = 5;
                    fileEntry.rank = 999999; // ソート順
                    entries.add( fileEntry );
                }
            }
        }

        Collections.sort( entries, new HeaderComparator() );

        return entries;
    }

    /**
     * Walks dir depth-first and appends one FileEntry for each folder that directly holds at least
     * one ImageFileFilter match. Each entry carries the folder name, the image count, the folder
     * path, the first image path in listFiles order (unsorted) and type code 21. A parent is added
     * before its subfolders, and the same list is threaded through the recursion and returned. A
     * folder whose listing is null adds nothing and ends that branch.
     */
    public ArrayList collectImageFolders( File dir, ArrayList list ){
        File[] files;
        File[] files2;
        int i;
        files = dir.listFiles( new ImageFileFilter() );
        if( files == null ) return list;
        i = 0;
        if( files.length > 0 ) list.add( new FileEntry( dir.getName(), files.length, dir.getPath(), files[ 0 ].getPath(), 21, null ) );
        // Subfolders are visited whether or not this folder had images, so image folders nested
        // under folders without images are still found.
        files2 = dir.listFiles( new DirectoryFilter() );
        for( ; i < files2.length; i++ ){ list = collectImageFolders( files2[ i ], list ); }
        return list;
    }

    /**
     * Scans the whole external storage tree with collectImageFolders, so its cost grows with the
     * number of readable directories. It then orders the result with EntryFieldComparator(true).
     */
    public ArrayList listExternalImageFolders(){ // 内部ストレージ以下の画像フォルダ
        ArrayList list = new ArrayList<>();
        list = collectImageFolders( new File( Environment.getExternalStorageDirectory().getPath() ), list );

        Collections.sort( list, new EntryFieldComparator( true ) );

        return list;
    }

    /**
     * Builds the same kind of type-21 folder entries as collectImageFolders, but starts from the
     * MediaStore image index instead of a directory walk. It collects the distinct parent folders
     * of indexed images, sorts them, and lists each one on disk to count its images. Any exception
     * outside the inner guards returns whatever list was built up to that point.
     */
    public ArrayList listImageBuckets( Context context ){ // 画像のバケットからフォルダを列挙する
        ArrayList list = new ArrayList<>();

        try {
            String[] projections = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
            // The selection drops rows without a bucket display name. Rows arrive ordered by
            // bucket name, but the HashSet and the later sort replace that order.
            Cursor cursor = context.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, "BUCKET_DISPLAY_NAME is not null", null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME );

            if( cursor != null ){
                int bucketNameIndex = cursor.getColumnIndex( MediaStore.Images.Media.BUCKET_DISPLAY_NAME );
                int dataIndex = cursor.getColumnIndex( MediaStore.Images.Media.DATA );

                // The loop runs at most getCount times and also stops when moveToNext fails. On an
                // empty cursor the count is 0, so nothing is read at the position moveToFirst
                // left.
                int bucketCount = cursor.getCount();
                cursor.moveToFirst();
                // A HashSet keeps each folder once, since many images share one parent.
                HashSet<String> paths = new HashSet<String>();

                try {
                    for( int i = 0; i < bucketCount; i++ ){
                        cursor.getString( bucketNameIndex );
                        String dataPath = cursor.getString( dataIndex );
                        // A null DATA value makes new File throw. The finally still closes the
                        // cursor, and the outer catch returns the empty list.
                        File parentFolder = new File( dataPath ).getParentFile();

                        // Keeps only index paths whose folder is present and readable on disk.
                        if( parentFolder != null && parentFolder.exists() && parentFolder.canRead() ) {
                            paths.add( parentFolder.getPath() );
                        }
                        if( !cursor.moveToNext() ){
                            break;
                        }
                    }
                } finally {
                    // The cursor is closed even when reading a row throws.
                    cursor.close();
                }

                ArrayList folderPaths = new ArrayList<>( paths );

                try {
                    // If NaturalStringComparator throws, the error is printed and the list keeps
                    // its HashSet iteration order.
                    Collections.sort( folderPaths, new NaturalStringComparator() );
                } catch ( Exception e ){
                    e.printStackTrace();
                }

                for( int i = 0; i < folderPaths.size(); i++ ){
                    String path = ( String )folderPaths.get( i );
                    File folder = new File( path );
                    // The entry is named after the folder on disk, not after the MediaStore bucket
                    // name.
                    String bucketName = folder.getName();
                    String firstChild = "";
                    // When the folder now holds no images or listing it fails, imageCount stays -1
                    // and firstChild stays empty, and the folder is still added.
                    int imageCount = -1;

                    try {
                        File[] images = folder.listFiles( new ImageFileFilter() );

                        if( images != null && images.length > 0 ){
                            imageCount = images.length;
                            firstChild = images[ 0 ].getPath();
                        }
                    }catch( Exception e ){
                        e.printStackTrace();
                    }
                    list.add( new FileEntry( bucketName, imageCount, folder.getPath(), firstChild, 21, null ) );
                }
                return list;
            }
            return list;
        }catch( Exception e ){
            e.printStackTrace();
            return list;
        }
    }

    /**
     * Returns the SHA-256 digest of the string's default-charset bytes as 64 lowercase hex
     * characters, or null if the algorithm is unavailable.
     */
    public final String sha256Hex( String original ){
        try{
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
            digest.update( original.getBytes() );
            byte[] raw = digest.digest();

            StringBuffer sb = new StringBuffer();
            for( int i = 0 ; i < raw.length; i++){
                // The & 0xff maps a signed byte to 0..255, and adding 0x100 forces three hex
                // digits so substring(1) keeps a zero-padded pair. Byte 0x0a gives 10 + 256 = 266,
                // hex "10a", kept as "0a". Byte 0xff gives 511, hex "1ff", kept as "ff".
                sb.append( Integer.toString( ( raw[ i ] & 0xff ) + 0x100, 16 ).substring( 1 ) );
            }
            return sb.toString();
        }catch( NoSuchAlgorithmException e ){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the top-level list: a folders header (type 10) and one type 11 entry per stored
     * favorite carrying its TransferInfo. If any image folders were found, an item header (type
     * 20, holding the folder count) follows, then the folder entries. listType 0 reads folders
     * from MediaStore buckets and any other value walks external storage. Without storage access
     * there are no folders and no item header.
     */
    public final ArrayList listRootEntries( Context context, int listType ){
        ArrayList list = new ArrayList<>();
        ArrayList folders;

        String headerName = context.getResources().getString( R.string.header_folders );
        String itemName = context.getResources().getString( R.string.item_folder );

        if( !FileUtils.hasStorageAccess( context ) ){
            folders = new ArrayList<>();  // アクセスする権限がない場合は、スルー
        }else if( listType == 0 ){
            folders = listImageBuckets( context );
        }else{
            folders = listExternalImageFolders();
        }

        list.add( new FileEntry( headerName, -1, null, null, 10, null ) );

        // The DAO is closed right after reading up to 1000 of the latest rows, before any sorting.
        FavoriteDao dao = FavoriteDao.getInstance( context, true );
        TransferInfo[] transferArray = dao.getLatest( 1000 );
        dao.close();

        for( int i = 0; i < transferArray.length; i++ ){
            TransferInfo transfer = transferArray[ i ];
            list.add( new FileEntry( transfer.name, -1, transfer.path, null, 11, transfer ) );
        }

        // Collections.sort is stable, so the second sort with EntryFieldComparator(false) sets the
        // order and the first sort only orders rows the second treats as equal. The header row
        // takes part in both sorts, so its place depends on these comparators.
        Collections.sort( list, new EntryFieldComparator( true ) );
        Collections.sort( list, new EntryFieldComparator( false ) );

        // The item header is added after sorting, so it always sits directly above the appended
        // folders, which keep the order their own listing produced.
        if( folders.size() > 0 ) list.add( new FileEntry( itemName, folders.size(), null, null, 20, null ) );

        list.addAll( folders );

        return list;
    }

    /**
     * Computes a target size whose shorter side is thumbnailSize, loads the image file through
     * ImageLoader at that size and writes it to cachePath as JPEG at quality 85. Nothing is
     * written when the bounds reader reports a zero side or the loader returns no usable bitmap.
     * Write errors are printed, not thrown.
     */
    public void saveThumbnail( String imagePath, String cachePath, int thumbnailSize, ImageLoader imageLoader, DisplayImageOptions imageCache ){
        FileOutputStream cacheOutput;
        File imageFile;
        ImageSize imageSize;
        int[] dimensions;
        int type;
        int width;
        int height;

        imageFile = new File( imagePath );

        // The bounds array is read as type, width and height, in that order.
        dimensions = ImageSizeReader.getFileBounds( imageFile );
        type = dimensions[ 0 ];
        width = dimensions[ 1 ];
        height = dimensions[ 2 ];
        // The zero check also protects the divisions below from dividing by zero.
        if( width == 0 || height == 0 ) return;

        // The multiply and divide are int arithmetic, so the fraction is truncated before
        // Math.round sees it. With thumbnailSize 200: 1200x800 gives 1200*200/800 = 300, so
        // 300x200, and 1000x700 gives 200000/700 = 285, so 285x200. A 600x900 portrait gives
        // 200x300, and a square takes the else branch and becomes 200x200.
        if( width > height ){
            width = Math.round( width * thumbnailSize / height );
            height = thumbnailSize;
        }else{
            height = Math.round( height * thumbnailSize / width );
            width = thumbnailSize;
        }

        imageSize = new ImageSize( width, height );
        Bitmap thumbnail = imageLoader.loadImageSync( imageFile.getPath(), imageSize, imageCache );

        // A recycled bitmap cannot be compressed, so it is treated like a failed load.
        if( thumbnail == null || thumbnail.isRecycled() ) return;

        try {
            // FileOutputStream creates or truncates the file at cachePath. Its directory must
            // already exist, otherwise FileNotFoundException is printed and nothing is saved.
            cacheOutput = new FileOutputStream( cachePath );
            thumbnail.compress( Bitmap.CompressFormat.JPEG, 85, cacheOutput );
            cacheOutput.flush();
            cacheOutput.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same scaling and JPEG write as saveThumbnail, but opens the source as a FileObject
     * and reads its bounds with ImageSizeReader.getBounds. Every early return and the normal end
     * call imageFile.close(), so the FileObject is released on each path that returns normally.
     */
    public void saveArchiveThumbnail( String imagePath, String cachePath, int thumbnailSize, ImageLoader imageLoader, DisplayImageOptions imageCache ){
        FileObject imageFile;
        FileOutputStream cacheOutput;
        Bitmap thumbnail;
        ImageSize imageSize;
        int[] dimensions;
        int type;
        int width;
        int height;

        imageFile = new FileObject( imagePath );
        if( ! ( imageFile.exists() ) ){ imageFile.close(); return; }

        dimensions = ImageSizeReader.getBounds( imageFile );
        type = dimensions[ 0 ];
        width = dimensions[ 1 ];
        height = dimensions[ 2 ];
        if( width == 0 || height == 0 ){ imageFile.close(); return; }

        if( width > height ){
            width = Math.round( width * thumbnailSize / height );
            height = thumbnailSize;
        }else{
            height = Math.round( height * thumbnailSize / width );
            width = thumbnailSize;
        }

        imageSize = new ImageSize( width, height );
        thumbnail = imageLoader.loadImageSync( imageFile.getPath(), imageSize, imageCache );
        if( thumbnail == null || thumbnail.isRecycled() ){ imageFile.close(); return; }

        try {
            cacheOutput = new FileOutputStream( cachePath );
            thumbnail.compress( Bitmap.CompressFormat.JPEG, 85, cacheOutput );
            cacheOutput.flush();
            cacheOutput.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageFile.close();
    }

    /**
     * Builds a kind 1 row for a single local file with the same field layout as listLocalFiles.
     * depth comes from FileUtils.getFileTypeCode and rank from FileUtils.findLocalIndex over the
     * parent folder, instead of from counters over a whole listing.
     */
    public final FileMetadata fileToItem( Context context, File localFile ){
        FileMetadata fileEntry;
        fileEntry = new FileMetadata();

        fileEntry.name = localFile.getName();
        fileEntry.path = localFile.getPath();
        fileEntry.mimeType = localFile.getParent();
        fileEntry.checksum = "";
        fileEntry.kind = 1;
        fileEntry.hidden = localFile.isFile();
        fileEntry.lastModified = localFile.length();
        fileEntry.depth = FileUtils.getFileTypeCode( localFile.getName(), localFile.isDirectory() );
        fileEntry.rank = FileUtils.findLocalIndex( context, localFile.getParent(), localFile.getName(), 0 );

        return fileEntry;
    }

    /**
     * Builds a kind 4 row for one FileStatus with the field layout of listMediaFolder, except the
     * path is taken from the item itself. depth comes from getFileTypeCode with the directory flag
     * fixed to false. rank stays -1 unless withIndex asks FileUtils.findSafIndex to look it up in
     * the parent.
     */
    public final FileMetadata mediaToItem( Context context, String folderPath, FileStatus mediaItem, boolean withIndex ){
        FileMetadata ebi;
        ebi = new FileMetadata();

        ebi.name = mediaItem.getMimeType();
        ebi.path = mediaItem.getPath();
        ebi.mimeType = mediaItem.getParent();
        ebi.checksum = mediaItem.getName();
        ebi.kind = 4;
        ebi.hidden = mediaItem.isHidden();
        ebi.lastModified = mediaItem.getSize();
        ebi.depth = FileUtils.getFileTypeCode( mediaItem.getMimeType(), false );
        ebi.rank = -1;

        if( withIndex ){
            ebi.rank = FileUtils.findSafIndex( context, mediaItem.getParent(), mediaItem.getMimeType(), 0 );
        }
        return ebi;
    }

    /**
     * Copies one FTP file into a local cache file unless a non-empty cache file already exists.
     * The retrieve holds the monitor of the FtpClient taken from mine, so downloads sharing that
     * client do not interleave commands. On failure the partial file is closed and deleted, and
     * the rethrown IOException is only printed by the outer catch. The caller sees just the absent
     * cache file, and the next call tries again.
     */
    public void downloadFtpFile( String ftpPath, String cachePath, AppContext mine ){
        FileOutputStream cachedFile;
        BufferedOutputStream bufferedOutputStream;
        File cachedBinary;

        try {
            cachedBinary = new File( cachePath );

            // 既にキャッシュがある場合はスルーする
            if( !cachedBinary.exists() || cachedBinary.length() <= 0L ){
                // Absent parent directories are created first. If mkdirs cannot create them, the
                // FileOutputStream below throws FileNotFoundException, which the outer catch
                // prints.
                if( ! ( cachedBinary.getParentFile().exists() ) ) cachedBinary.getParentFile().mkdirs();

                cachedFile = new FileOutputStream( cachedBinary );
                bufferedOutputStream = new BufferedOutputStream( cachedFile, 10240 );

                try {
                    synchronized( mine.getFtpClient() ){
                        // A false return from retrieveFile becomes an IOException carrying the
                        // server reply text, which sends it through the same cleanup as a transfer
                        // error.
                        if( !mine.getFtpClient().retrieveFile( ftpPath, bufferedOutputStream ) ) throw new IOException( mine.getFtpClient().getReplyString() );
                    }

                    // The buffered stream is flushed and closed first so its last bytes reach the
                    // file before the file stream closes.
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    cachedFile.flush();
                    cachedFile.close();
                } catch( IOException e ) {
                    // Deleting the partial file matters because the existence check above accepts
                    // any non-empty file as complete, so a truncated one left behind would never
                    // be replaced.
                    try { cachedFile.close(); } catch( IOException ignored ) {}
                    cachedBinary.delete();
                    throw e;
                }
                return;
            }
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the cache-or-download flow of downloadFtpFile, but reads from an SmbFile opened with
     * the SMB1 context from mine, copied in 10240-byte chunks. A MalformedURLException from the
     * SmbFile constructor is an IOException, so it is printed like a transfer error.
     */
    public void downloadWebFile( String webPath, String cachePath, AppContext mine ){
        SmbFile webFile;
        SmbFileInputStream webFileStream;
        FileOutputStream cachedFile;
        BufferedInputStream bufferedInputStream;
        BufferedOutputStream bufferedOutputStream;
        int readCount;
        byte buffer[];
        File cachedBinary;

        try {
            webFile = new SmbFile( webPath, mine.getSmb1Context() );
            cachedBinary = new File( cachePath );

            // 既にキャッシュがある場合はスルーする
            if( !cachedBinary.exists() || cachedBinary.length() <= 0L ){
                if( ! ( cachedBinary.getParentFile().exists() ) ) cachedBinary.getParentFile().mkdirs();

                // The source stream is opened before the cache file is created, so a source that
                // cannot be opened leaves no empty cache file behind.
                webFileStream = ( SmbFileInputStream )webFile.getInputStream();
                cachedFile = null;
                try {
                    cachedFile = new FileOutputStream( cachedBinary );
                    bufferedInputStream = new BufferedInputStream( webFileStream, 10240 );
                    bufferedOutputStream = new BufferedOutputStream( cachedFile, 10240 );

                    buffer = new byte[ 10240 ];
                    // read returns -1 at end of stream. Each chunk writes exactly readCount bytes
                    // because the last read is usually shorter than the buffer.
                    while( ( readCount = bufferedInputStream.read( buffer ) ) != -1 ) {
                        bufferedOutputStream.write( buffer, 0, readCount );
                    }
                    cachedFile.flush();
                    // An exception while closing still lands in the catch below, which removes the
                    // cache file.
                    if( webFileStream != null ) webFileStream.close();
                    bufferedInputStream.close();
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    cachedFile.flush();
                    cachedFile.close();
                } catch( IOException e ) {
                    // Both streams are closed quietly and the partial file is removed so the
                    // existence check does not accept it later.
                    try { webFileStream.close(); } catch( IOException ignored ) {}
                    if( cachedFile != null ) try { cachedFile.close(); } catch( IOException ignored ) {}
                    cachedBinary.delete();
                    throw e;
                }
                return;
            }
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as downloadWebFile except that the SmbFile is built with the SMB2 context from
     * mine.
     */
    public void downloadSmbFile( String smbPath, String cachePath, AppContext mine ){
        SmbFile smbFile;
        SmbFileInputStream smbFileStream;
        FileOutputStream cachedFile;
        BufferedInputStream bufferedInputStream;
        BufferedOutputStream bufferedOutputStream;
        int readCount;
        byte buffer[];
        File cachedBinary;

        try {
            smbFile = new SmbFile( smbPath, mine.getSmb2Context() );
            cachedBinary = new File( cachePath );

            // 既にキャッシュがある場合はスルーする
            if( !cachedBinary.exists() || cachedBinary.length() <= 0L ){
                if( ! ( cachedBinary.getParentFile().exists() ) ) cachedBinary.getParentFile().mkdirs();

                smbFileStream = ( SmbFileInputStream )smbFile.getInputStream();
                cachedFile = null;
                try {
                    cachedFile = new FileOutputStream( cachedBinary );
                    bufferedInputStream = new BufferedInputStream( smbFileStream, 10240 );
                    bufferedOutputStream = new BufferedOutputStream( cachedFile, 10240 );

                    buffer = new byte[ 10240 ];
                    while( ( readCount = bufferedInputStream.read( buffer ) ) != -1 ) {
                        bufferedOutputStream.write( buffer, 0, readCount );
                    }
                    cachedFile.flush();
                    if( smbFileStream != null ) smbFileStream.close();
                    bufferedInputStream.close();
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    cachedFile.flush();
                    cachedFile.close();
                } catch( IOException e ) {
                    try { smbFileStream.close(); } catch( IOException ignored ) {}
                    if( cachedFile != null ) try { cachedFile.close(); } catch( IOException ignored ) {}
                    cachedBinary.delete();
                    throw e;
                }
                return;
            }
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Lists an FTP folder through the given client with ItemFilter, sorts it with ItemComparator
     * by viewParams.sortOrder and builds kind 3 rows. It uses the same category, rank and
     * grid-padding scheme as the other listings. Errors from the client listing propagate as
     * IOException.
     */
    public ArrayList listFtpDirectory( Context context, FtpClient client, ItemChooser folder, ItemViewParams viewParams ) throws IOException {
        ArrayList list = new ArrayList<>();
        FtpEntry[] files = client.listFiles( folder.getPath(), new ItemFilter() );
        int folderRank;
        int archiveRank;
        int imageRank;
        int otherRank;

        try {
            Arrays.sort( files, new ItemComparator( context, viewParams.sortOrder ) );
            folderRank = -1;
            archiveRank = -1;
            imageRank = -1;
            otherRank = -1;
        }catch( Exception e ){
            e.printStackTrace();
            throw e;
        }

        for( int i = 0; i < files.length; i++ ){
            String filename = files[ i ].getName();
            int layer;
            int position;

            if( files[ i ].isDirectory() ){
                folderRank++;
                // A trailing slash on a directory name is removed so the display name and the
                // joined path below carry one separator.
                if( filename.endsWith( "/" ) ) filename = filename.substring( 0, filename.length() - 1 );
                layer = 0;
                position = folderRank;
            }else if( FileUtils.isComicArchive( filename ) ) {
                archiveRank++;
                layer = 2;
                position = archiveRank;
            }else if( FileUtils.isImageFile( filename ) ) {
                imageRank++;
                layer = 4;
                position = imageRank;
            }else{
                otherRank++;
                layer = 6;
                position = otherRank;
            }
            FileMetadata fileEntry = new FileMetadata();
            fileEntry.name = filename;
            fileEntry.path = folder.getPath() + "/" + filename;
            fileEntry.mimeType = folder.getPath();
            fileEntry.checksum = "";
            fileEntry.kind = 3;
            fileEntry.hidden = files[ i ].isFile();
            fileEntry.lastModified = files[ i ].getSize();
            fileEntry.depth = layer;
            fileEntry.rank = position;
            list.add( fileEntry );
        }

        if( viewParams.layoutType == 2 ){ // 列数に満たない行を空のアイテムで埋める
            int archiveCount = archiveRank + 1;
            int imageCount = imageRank + 1;
            int columns = viewParams.columnCount;
            int remainder = ( folderRank + 1 ) % columns;
            if( remainder != 0 ) { // フォルダの後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    // FTP padding rows carry an empty path and parent and length 0 instead of the
                    // folder's values.
                    fileEntry.path = "";
                    fileEntry.mimeType = "";
                    fileEntry.checksum = "";
                    fileEntry.kind = 3;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = 0L;
                    fileEntry.depth = 1; // フォルダ位置
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
            columns = viewParams.columnCount;
            remainder = ( archiveCount + imageCount ) % columns;
            if( remainder != 0 ) { // アーカイブと画像の後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    fileEntry.path = "";
                    fileEntry.mimeType = "";
                    fileEntry.checksum = "";
                    fileEntry.kind = 3;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = 0L;
                    fileEntry.depth = 5;
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
        }

        Collections.sort( list, new HeaderComparator() );

        return list;
    }

    /**
     * Lists a folder over the given SmbFile with WebListFilter, sorts it with DocumentComparator
     * and builds kind 2 rows with the shared category and padding scheme. Kind 2 matches the rows
     * from findNextInWebFolder and findFirstInWebSubfolder, which use the SMB1 context.
     */
    public final ArrayList listWebDirectory( Context context, SmbFile file, ItemViewParams viewParams ) throws SmbException {
        ArrayList list = new ArrayList<>();
        SmbFile[] files = file.listFiles( new WebListFilter() );
        int folderRank;
        int archiveRank;
        int imageRank;
        int otherRank;

        try {
            Arrays.sort( files, new DocumentComparator( context, viewParams.sortOrder ) );
            folderRank = -1;
            archiveRank = -1;
            imageRank = -1;
            otherRank = -1;
        }catch( Exception e ){
            e.printStackTrace();
            throw e;
        }

        for( int i = 0; i < files.length; i++ ){
            String filename = files[ i ].getName();
            // 表示時の階層 フォルダ：０、アーカイブ：２、画像：４、その他：６
            int layer;
            int position;

            if( files[ i ].isDirectory() ) {
                folderRank++;
                // The slash is stripped only from the display name; path keeps the full URL from
                // getPath, trailing slash included.
                if( filename.endsWith( "/" ) ) filename = filename.substring( 0, filename.length() - 1 );
                layer = 0;
                position = folderRank;
            }else if( FileUtils.isCompressedFile( filename ) ){
                archiveRank++;
                layer = 2;
                position = archiveRank;
            }else if( FileUtils.isImageFile( filename ) ) {
                imageRank++;
                layer = 4;
                position = imageRank;
            }else{
                otherRank++;
                layer = 6;
                position = otherRank;
            }

            FileMetadata fileEntry = new FileMetadata();
            fileEntry.name = filename;
            fileEntry.path = files[ i ].getPath();
            fileEntry.mimeType = files[ i ].getParent();
            fileEntry.checksum = "";
            fileEntry.kind = 2;
            fileEntry.hidden = files[ i ].isFile();
            fileEntry.lastModified = files[ i ].length();
            fileEntry.depth = layer;
            fileEntry.rank = position;
            list.add( fileEntry );
        }

        if( viewParams.layoutType == 2 ){ // 列数に満たない行を空のアイテムで埋める
            int archiveCount = archiveRank + 1;
            int imageCount = imageRank + 1;
            int columns = viewParams.columnCount;
            int remainder = ( folderRank + 1 ) % columns;
            if( remainder != 0 ) { // フォルダの後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    // Padding rows take the listed folder's own path and length().
                    fileEntry.path = file.getPath();
                    fileEntry.mimeType = file.getPath();
                    fileEntry.checksum = "";
                    fileEntry.kind = 2;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = file.length();
                    fileEntry.depth = 1; // フォルダ位置
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
            columns = viewParams.columnCount;
            remainder = ( archiveCount + imageCount ) % columns;
            if( remainder != 0 ) { // アーカイブと画像の後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    fileEntry.path = file.getPath();
                    fileEntry.mimeType = file.getPath();
                    fileEntry.checksum = "";
                    fileEntry.kind = 2;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = file.length();
                    fileEntry.depth = 5;
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
        }

        Collections.sort( list, new HeaderComparator() );

        return list;
    }

    /**
     * SMB2 counterpart of listWebDirectory, with the same WebListFilter. EntryComparator sorts,
     * FileUtils.isCompressedName tests for archives, and rows get kind 5, the kind the
     * SMB2-context lookups here also use.
     */
    public final ArrayList listSmbDirectory( Context context, SmbFile smbFile, ItemViewParams viewParams ) throws SmbException {
        ArrayList list = new ArrayList<>();
        SmbFile[] files = smbFile.listFiles( new WebListFilter() );
        int folderRank;
        int archiveRank;
        int imageRank;
        int otherRank;

        try {
            Arrays.sort( files, new EntryComparator( context, viewParams.sortOrder ) );
            folderRank = -1;
            archiveRank = -1;
            imageRank = -1;
            otherRank = -1;
        }catch( Exception e ){
            e.printStackTrace();
            throw e;
        }

        for( int i = 0; i < files.length; i++ ){
            String filename = files[ i ].getName();
            int layer;
            int position;

            if( files[ i ].isDirectory() ){
                folderRank++;
                if( filename.endsWith( "/" ) ) filename = filename.substring( 0, filename.length() - 1 );
                layer = 0;
                position = folderRank;
            }else if( FileUtils.isCompressedName( filename ) ) {
                archiveRank++;
                layer = 2;
                position = archiveRank;
            }else if( FileUtils.isImageFile( filename ) ) {
                imageRank++;
                layer = 4;
                position = imageRank;
            }else{
                otherRank++;
                layer = 6;
                position = otherRank;
            }
            FileMetadata fileEntry = new FileMetadata();
            fileEntry.name = filename;
            fileEntry.path = files[ i ].getPath();
            fileEntry.mimeType = files[ i ].getParent();
            fileEntry.checksum = "";
            fileEntry.kind = 5;
            fileEntry.hidden = files[ i ].isFile();
            fileEntry.lastModified = files[ i ].length();
            fileEntry.depth = layer;
            fileEntry.rank = position;
            list.add( fileEntry );
        }

        if( viewParams.layoutType == 2 ){ // 列数に満たない行を空のアイテムで埋める
            int archiveCount = archiveRank + 1;
            int imageCount = imageRank + 1;
            int columns = viewParams.columnCount;
            int remainder = ( folderRank + 1 ) % columns;
            if( remainder != 0 ) { // フォルダの後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    fileEntry.path = smbFile.getPath();
                    fileEntry.mimeType = smbFile.getPath();
                    fileEntry.checksum = "";
                    fileEntry.kind = 5;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = smbFile.length();
                    fileEntry.depth = 1; // フォルダ位置
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
            columns = viewParams.columnCount;
            remainder = ( archiveCount + imageCount ) % columns;
            if( remainder != 0 ) { // アーカイブと画像の後ろを埋める
                for( int i = 0; i < columns - remainder; i++ ) {
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = "empty";
                    fileEntry.path = smbFile.getPath();
                    fileEntry.mimeType = smbFile.getPath();
                    fileEntry.checksum = "";
                    fileEntry.kind = 5;
                    fileEntry.hidden = false;
                    fileEntry.lastModified = smbFile.length();
                    fileEntry.depth = 5;
                    fileEntry.rank = 999999; // ソート順
                    list.add( fileEntry );
                }
            }
        }

        Collections.sort( list, new HeaderComparator() );

        return list;
    }

    /**
     * Returns the entry after itemId in the sorted FtpFolderFilter listing of folderPath, as a
     * kind 3 row at depth 2 whose rank is its index in that listing. Returns null when itemId is
     * last or absent, when the listing is null, or when anything throws.
     */
    public final FileMetadata findNextInFtpFolder( Context context, String folderPath, int itemOrder, String itemId, AppContext mine ){
        try {
            FtpClient client = mine.getFtpClient();
            // When getRemoteAddress is null, the client from mine.resetSession replaces it for the
            // rest of this call.
            if( client.getRemoteAddress() == null ) client = mine.resetSession();

            FtpEntry[] subfolders = client.listFiles( new ItemChooser( client, folderPath ).getPath(), new FtpFolderFilter() );

            if( subfolders == null ) return null;

            Arrays.sort( subfolders, new ItemComparator( context, itemOrder ) );

            for( int i = 0; i < subfolders.length - 1; i++ ){
                // Names are compared exactly, with no slash appended, and if itemId occurs twice
                // the first match wins. Example: sorted a, b, c with itemId b gives c with rank 2,
                // and itemId c gives null.
                if( itemId.equals( subfolders[ i ].getName() ) ){
                    FtpEntry itemNode = subfolders[ i + 1 ];
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = itemNode.getName();
                    fileEntry.path = folderPath + "/" + itemNode.getName();
                    fileEntry.mimeType = folderPath;
                    fileEntry.checksum = "";
                    fileEntry.kind = 3;
                    // hidden is true for a non-directory, the same meaning isFile gives it in the
                    // other builders.
                    fileEntry.hidden = !subfolders[ i + 1 ].isDirectory();
                    fileEntry.lastModified = subfolders[ i + 1 ].getSize();
                    fileEntry.depth = 2;
                    fileEntry.rank = i + 1;
                    return fileEntry;
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the sibling folder after itemId under the parent of folderPath and returns the first
     * FtpDirFilter entry inside it after sorting, as a kind 3 row at depth 4 and rank 0. Paths are
     * assembled by joining parentPath, the sibling name and the entry name with "/".
     */
    public final FileMetadata findFirstInFtpSubfolder( Context context, String folderPath, int itemOrder, String itemId, AppContext mine ) {
        try {
            FtpClient client = mine.getFtpClient();
            if( client.getRemoteAddress() == null ) client = mine.resetSession();

            String parentPath = new ItemChooser( client, folderPath ).getParentPath();
            FtpEntry[] subfolders = client.listFiles( parentPath, new FtpFolderFilter() );
            // A null listing would make this sort throw; the catch prints it and the method
            // returns null.
            Arrays.sort( subfolders, new ItemComparator( context, itemOrder ) );

            FtpEntry itemNode = null;
            for( int i = 0; i < subfolders.length - 1; i++ ){
                if( itemId.equals( subfolders[ i ].getName() ) ) {
                    itemNode = subfolders[ i + 1 ];
                    break;
                }
            }
            if( itemNode != null ) {
                // The sibling's contents are listed by path string, built by joining parentPath
                // and its name with "/".
                FtpEntry[] subfolderMediaItems = client.listFiles( parentPath + "/" + itemNode.getName(), new FtpDirFilter() );

                if( subfolderMediaItems.length > 0 ) {
                    Arrays.sort( subfolderMediaItems, new ItemComparator( context, itemOrder ) );
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = subfolderMediaItems[ 0 ].getName();
                    fileEntry.path = parentPath + "/" + itemNode.getName() + "/" + subfolderMediaItems[ 0 ].getName();
                    fileEntry.mimeType = parentPath + "/" + itemNode.getName();
                    fileEntry.checksum = "";
                    fileEntry.kind = 3;
                    fileEntry.hidden = subfolderMediaItems[ 0 ].isFile();
                    fileEntry.lastModified = subfolderMediaItems[ 0 ].getSize();
                    fileEntry.depth = 4;
                    fileEntry.rank = 0;
                    return fileEntry;
                }
            }
            return null;
        }catch( Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Local form of the next-entry lookup. ChildFileFilter entries of folderPath are sorted by
     * FileComparator and matched by exact name, and the following entry comes back as a kind 1 row
     * with depth 2 and rank i + 1. No exceptions are caught here, so a comparator failure reaches
     * the caller.
     */
    public final FileMetadata findNextInLocalFolder( Context context, String folderPath, int itemOrder, String itemId ){
        File[] mediaItems = new File( folderPath ).listFiles( new ChildFileFilter() );

        // A null listing means folderPath is not a readable directory.
        if( mediaItems == null ) return null;

        Arrays.sort( mediaItems, new FileComparator( context, itemOrder ) );

        for( int i = 0; i < mediaItems.length - 1; i++ ){
            if( itemId.equals( mediaItems[ i ].getName() ) ){
                FileMetadata fileEntry = new FileMetadata();
                fileEntry.name = mediaItems[ i + 1 ].getName();
                fileEntry.path = mediaItems[ i + 1 ].getPath();
                fileEntry.mimeType = mediaItems[ i + 1 ].getParent();
                fileEntry.checksum = "";
                fileEntry.kind = 1;
                fileEntry.hidden = mediaItems[ i + 1 ].isFile();
                fileEntry.lastModified = mediaItems[ i + 1 ].length();
                fileEntry.depth = 2; // nextの表示位置
                fileEntry.rank = i + 1;
                return fileEntry;
            }
        }
        return null;
    }

    /**
     * Moves to the directory after itemId among the subdirectories of folderPath's parent and
     * returns its first image after FileComparator sorting, as a kind 1 row at depth 4 and rank 0.
     * Returns null when there is no next directory, when that directory holds no image, or when
     * anything throws.
     */
    public final FileMetadata findFirstInParentFolder( Context context, String folderPath, int itemOrder, String itemId ) {
        try {
            // getParentFile returns null for a path with no parent; the resulting
            // NullPointerException is caught below and gives null.
            File[] subfolders = new File( folderPath ).getParentFile().listFiles( new DirectoryFilter() );  // 親フォルダの中のフォルダ

            if( subfolders == null ) return null;

            Arrays.sort( subfolders, new FileComparator( context, itemOrder ) );

            File nextFolder = null;
            for( int i = 0; i < subfolders.length - 1; i++ ){
                if( itemId.equals( subfolders[ i ].getName() ) ) {
                    nextFolder = subfolders[ i + 1 ];
                    break;
                }
            }

            if( nextFolder != null ){
                // If the next directory cannot be listed, listFiles returns null and the length
                // check throws, which the catch also turns into null.
                File[] subfolderMediaItems = nextFolder.listFiles( new ImageFileFilter() );

                if( subfolderMediaItems.length > 0 ) {
                    Arrays.sort( subfolderMediaItems, new FileComparator( context, itemOrder ) );

                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = subfolderMediaItems[ 0 ].getName();
                    fileEntry.path = subfolderMediaItems[ 0 ].getPath();
                    fileEntry.mimeType = subfolderMediaItems[ 0 ].getParent();
                    fileEntry.checksum = "";
                    fileEntry.kind = 1;
                    fileEntry.hidden = subfolderMediaItems[ 0 ].isFile();
                    fileEntry.lastModified = subfolderMediaItems[ 0 ].length();
                    fileEntry.depth = 4;
                    fileEntry.rank = 0;
                    return fileEntry;
                }
            }
            return null;
        }catch( Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Document-URI form of the next-entry lookup. Children of folderPath come from UriUtils,
     * ChildMediaFilter narrows them and FileItemComparator sorts them. The returned kind 4 row
     * mirrors the listMediaFolder field layout, with depth 2 and rank i + 1.
     */
    public final FileMetadata findNextInMediaFolder( Context context, String folderPath, int itemOrder, String itemId ){
        Uri media = UriUtils.getDocumentUri( new File( folderPath ) );
        // Without a document URI for the folder there is nothing to list.
        if( media == null ) return null;

        FileStatus[] mediaItems = UriUtils.listChildren( context, folderPath, media );

        if( mediaItems == null ) return null;

        FileStatus[] childItems = new ChildMediaFilter().filter( mediaItems );

        Arrays.sort( childItems, new FileItemComparator( context, itemOrder ) );

        for( int i = 0; i < childItems.length - 1; i++ ){
            // Matching uses getMimeType, the value listMediaFolder shows as the name. Example:
            // sorted names a, b, c with itemId a gives b with rank 1.
            if( itemId.equals( childItems[ i ].getMimeType() ) ){
                FileMetadata fileEntry = new FileMetadata();
                fileEntry.name = childItems[ i + 1 ].getMimeType();
                fileEntry.path = childItems[ i + 1 ].getPath();
                fileEntry.mimeType = childItems[ i + 1 ].getParent();
                fileEntry.checksum = childItems[ i + 1 ].getName();
                fileEntry.kind = 4;
                fileEntry.hidden = childItems[ i + 1 ].isHidden();
                fileEntry.lastModified = childItems[ i + 1 ].getSize();
                fileEntry.depth = 2;
                fileEntry.rank = i + 1;
                return fileEntry;
            }
        }
        return null;
    }

    /**
     * Document-URI counterpart of findFirstInParentFolder. It lists the parent of folderPath,
     * keeps what VisiblePartFilter passes and picks the item after itemId by getMimeType. It then
     * lists that item's folder, keeps FolderMediaFilter matches and returns the first after
     * sorting as a kind 4 row at depth 4 and rank 0.
     */
    public final FileMetadata findFirstInMediaSubfolder( Context context, String folderPath, int itemOrder, String itemId ) {
        try {
            File baseFolder = new File( folderPath ).getParentFile();  // 親フォルダの兄弟フォルダーを選ぶ
            Uri media = UriUtils.getDocumentUri( baseFolder );
            FileStatus[] allMediaItems = UriUtils.listChildren( context, baseFolder.getPath(), media );
            FileStatus[] visibleItems = new VisiblePartFilter().filterVisible( allMediaItems );

            // An exception from the listing or filtering above is caught below and also yields
            // null.
            if( visibleItems == null ) return null;

            Arrays.sort( visibleItems, new FileItemComparator( context, itemOrder ) );

            FileStatus nextFolder = null;
            for( int i = 0; i < visibleItems.length - 1; i++ ){
                if( itemId.equals( visibleItems[ i ].getMimeType() ) ) {
                    nextFolder = visibleItems[ i + 1 ];   // 次のフォルダ
                    break;
                }
            }

            if( nextFolder != null ){  // 次のフォルダーが取得できたら、その中のファイルを取得
                // The next item's path gets a fresh document URI before its children are listed.
                Uri folderUri = UriUtils.getDocumentUri( new File( nextFolder.getPath() ) );
                FileStatus[] folderItems = UriUtils.listChildren( context, nextFolder.getPath(), folderUri );
                FileStatus[] mediaItems = new FolderMediaFilter().filter( folderItems );

                if( mediaItems.length > 0 ) {
                    Arrays.sort( mediaItems, new FileItemComparator( context, itemOrder ) );
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = mediaItems[ 0 ].getMimeType();
                    fileEntry.path = mediaItems[ 0 ].getPath();
                    fileEntry.mimeType = mediaItems[ 0 ].getParent();
                    fileEntry.checksum = mediaItems[ 0 ].getName();
                    fileEntry.kind = 4;
                    fileEntry.hidden = mediaItems[ 0 ].isHidden();
                    fileEntry.lastModified = mediaItems[ 0 ].getSize();
                    fileEntry.depth = 4;
                    fileEntry.rank = 0;
                    return fileEntry;
                }
            }
            return null;
        }catch( Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SMB1-context next-entry lookup over the WebFilter listing sorted by DocumentComparator. It
     * returns a kind 2 row with depth 2 and rank i + 1. Only MalformedURLException and
     * SmbException are caught, so any other runtime exception, such as one from the comparator,
     * propagates.
     */
    public final FileMetadata findNextInWebFolder( Context context, String folderPath, int itemOrder, String itemId, AppContext mine ){
        try {
            SmbFile[] webFiles = new SmbFile( folderPath, mine.getSmb1Context() ).listFiles( new WebFilter() );

            if( webFiles == null ) return null;

            Arrays.sort( webFiles, new DocumentComparator( context, itemOrder ) );

            for( int i = 0; i < webFiles.length - 1; i++ ){
                // The comparison is exact, and jcifs ends folder names with "/", so a folder entry
                // matches only when itemId already carries that slash.
                if( itemId.equals( webFiles[ i ].getName() ) ){
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = webFiles[ i + 1 ].getName();
                    fileEntry.path = webFiles[ i + 1 ].getPath();
                    fileEntry.mimeType = webFiles[ i + 1 ].getParent();
                    fileEntry.checksum = "";
                    fileEntry.kind = 2;
                    fileEntry.hidden = webFiles[ i + 1 ].isFile();
                    fileEntry.lastModified = webFiles[ i + 1 ].length();
                    fileEntry.depth = 2;
                    fileEntry.rank = i + 1;
                    return fileEntry;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SMB1-context form of findFirstInSmbFolder. The parent's DocumentFilter listing is sorted by
     * DocumentComparator and the folder after itemId + "/" is chosen. The first SmbDirFilter child
     * of that folder comes back as a kind 2 row at depth 4, rank 0.
     */
    public final FileMetadata findFirstInWebSubfolder( Context context, String folderPath, int itemOrder, String itemId, AppContext mine ) {
        try {
            String parentPath = new SmbFile( folderPath, mine.getSmb1Context() ).getParent();
            SmbFile[] webSubfolders = new SmbFile( parentPath, mine.getSmb1Context() ).listFiles( new DocumentFilter() );
            Arrays.sort( webSubfolders, new DocumentComparator( context, itemOrder ) );

            // フォルダ名は末尾に/が付く
            SmbFile itemNode = null;
            // Example: sorted siblings x/, y/ with itemId x selects y/. With itemId y the loop
            // never reaches index 1, so the method returns null.
            for( int i = 0; i < webSubfolders.length - 1; i++ ){
                if( webSubfolders[ i ].getName().equals( itemId + "/" ) ){
                    itemNode = webSubfolders[ i + 1 ];
                    break;
                }
            }

            if( itemNode != null ) {
                SmbFile[] subfolderMediaItems = itemNode.listFiles( new SmbDirFilter() );

                if( subfolderMediaItems.length > 0 ) {
                    Arrays.sort( subfolderMediaItems, new DocumentComparator( context, itemOrder ) );
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = subfolderMediaItems[ 0 ].getName();
                    fileEntry.path = subfolderMediaItems[ 0 ].getPath();
                    fileEntry.mimeType = subfolderMediaItems[ 0 ].getParent();
                    fileEntry.checksum = "";
                    fileEntry.kind = 2;
                    fileEntry.hidden = subfolderMediaItems[ 0 ].isFile();
                    fileEntry.lastModified = subfolderMediaItems[ 0 ].length();
                    fileEntry.depth = 4;
                    fileEntry.rank = 0;
                    return fileEntry;
                }
            }
            return null;
        }catch( Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SMB2-context counterpart of findNextInWebFolder. It sorts with EntryComparator and returns a
     * kind 5 row, and it catches the same two exception types while letting others propagate.
     */
    public final FileMetadata findNextInSmbFolder( Context context, String folderPath, int itemOrder, String itemId, AppContext mine ){
        try {
            SmbFile[] subfolders = new SmbFile( folderPath, mine.getSmb2Context() ).listFiles( new WebFilter() );

            if( subfolders == null ) return null;

            Arrays.sort( subfolders, new EntryComparator( context, itemOrder ) );

            for( int i = 0; i < subfolders.length - 1; i++ ){
                if( itemId.equals( subfolders[ i ].getName() ) ){
                    FileMetadata fileEntry = new FileMetadata();
                    fileEntry.name = subfolders[ i + 1 ].getName();
                    fileEntry.path = subfolders[ i + 1 ].getPath();
                    fileEntry.mimeType = subfolders[ i + 1 ].getParent();
                    fileEntry.checksum = "";
                    fileEntry.kind = 5;
                    fileEntry.hidden = subfolders[ i + 1 ].isFile();
                    fileEntry.lastModified = subfolders[ i + 1 ].length();
                    fileEntry.depth = 2;
                    fileEntry.rank = i + 1;
                    return fileEntry;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return null;
    }
}
