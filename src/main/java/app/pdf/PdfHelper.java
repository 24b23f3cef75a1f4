/*
 * Static entry points for opening, checking and exporting PDF documents through PdfCore and its
 * subclasses, chosen by a numeric source type: 1 and 4 give a plain PdfCore from a path or a URI,
 * and 2, 5 and 3 give StreamCopier, RemotePdfSource and FolderCopier. openAsync starts OpenTask,
 * which probes with openDocument. The main-thread result leads through openWithPasswordAsync and
 * openDocumentWithPassword, and for sources 2, 5 and 3 through promptPasswordIfNeeded, before
 * Callback hears the outcome. openDocument, openDocumentWithPassword and validatePassword each
 * close the document they built in a finally block. computeFitSize scales a page to a container
 * for exportPage.
 */
package app.pdf;

import jcifs.smb.SmbException;


import app.image.FitMode;

import app.prefs.ComicItem;
import app.prefs2.PageSize;
import app.dialog.TaskProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.util.Size;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class PdfHelper {


  /**
   * Callable from any thread: on the main looper the toast is shown directly, elsewhere the same
   * toast is posted there, as OpenTask calls this from a worker thread.
   */
  static void showToast(final Activity activity, final int resId) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
        }
      });
    }

  }

  /**
   * render the given page and save it as a JPEG file;
   * a blank page is written instead when a remote document can't be opened
   */
  public static void exportPage(Context context, int source, String filePath, String directory, long id, String pathname,
                                String filename, int pageNumber, int widthPixels, int heightPixels) throws IOException {
    // Types 1 and 4 build a plain PdfCore from filePath or from the URI in directory, and
    // FolderCopier is also keyed by id; any other value leaves pdfCore null, so open throws
    // NullPointerException.
    PdfCore pdfCore = null;
    if (source == 1) {
      pdfCore = new PdfCore(filePath);
    } else if (source == 2) {
      pdfCore = new StreamCopier(filePath);
    } else if (source == 5) {
      pdfCore = new RemotePdfSource(filePath);
    } else if (source == 3) {
      pdfCore = new FolderCopier(filePath, id);
    } else if (source == 4) {
      Uri uri = Uri.parse(directory);
      pdfCore = new PdfCore(uri);
    }

    try {
      pdfCore.open(context, source, 0);
    } catch (IOException e) {

      // Only sources 2, 5 and 3 fall back to a white placeholder JPEG at pathname/filename and
      // return normally; for 1 and 4 the IOException is rethrown.
      if (source == 2 || source == 5 || source == 3) {
        pdfCore.close();
        final FileOutputStream fout = new FileOutputStream(pathname + "/" + filename);
        final BufferedOutputStream bos = new BufferedOutputStream(fout, 10 * 1024);

        // The placeholder size comes from two dimension resources, truncated to whole pixels, not
        // from the page or the requested size.
        Bitmap bitmap = Bitmap.createBitmap((int) (context.getResources().getDimension(2131165351)), (int) (context.getResources().getDimension(2131165350)), Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
        fout.flush();
        fout.close();
        return;
      }
      throw e;
    }
    try {
      // Keeps the page's aspect ratio inside widthPixels by heightPixels; e.g. a 500 x 1000 page
      // in a 1000 x 1000 box yields a 500 x 1000 bitmap.
      Size size = pdfCore.getPageSize(pageNumber);
      PageSize pageSize = computeFitSize(FitMode.FIT_BOTH,
          size.getWidth(),
          size.getHeight(), widthPixels, heightPixels);
      Bitmap bitmap = Bitmap.createBitmap(pageSize.getWidth(), pageSize.getHeight(), Bitmap.Config.RGB_565);

      pdfCore.openPage(pageNumber);
      // Renders across the whole bitmap, from 0,0 to its full width and height, between opening
      // and closing the page.
      pdfCore.renderPage(pageNumber, bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
      pdfCore.closePage(pageNumber);

      final FileOutputStream fout = new FileOutputStream(pathname + "/" + filename);
      try {
        final BufferedOutputStream bos = new BufferedOutputStream(fout, 10 * 1024);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        bos.flush();
        bos.close();
        fout.flush();
      } finally {
        fout.close();
      }
    } finally {
      // Runs after the output stream's own finally, whether rendering and writing succeeded or
      // threw.
      pdfCore.close();
    }
  }

  /**
   * Returns at once; the outcome reaches callback later through OpenTask and the runnables it
   * posts to the main looper.
   */
  public static void openAsync(Activity activity, ComicItem comic, Callback callback) {
    new Thread(new OpenTask(activity, comic, callback)).start();
  }

  public interface Callback {
    void onSuccess();

    void onFailure();
  }

  /**
   * PasswordOpenTask reads comic.tag as the password.
   */
  static void openWithPasswordAsync(Activity activity, ComicItem comic, Callback callback) {
    new Thread(new PasswordOpenTask(activity, comic, callback)).start();
  }

  static void promptPasswordIfNeeded(Activity activity, ComicItem comic, Callback callback) {
    // When FileCopier has no cache for comic.id, a TaskProgressDialog is shown and its success or
    // cancel is mapped onto the callback; otherwise success is reported at once.
    boolean valid = FileCopier.isCached(comic.id);
    if (!valid) {
      TaskProgressDialog.TaskListener listener = new TaskProgressDialog.TaskListener() {
        @Override
        public void onSuccess() {
          callback.onSuccess();
        }

        @Override
        public void onCancel() {
          callback.onFailure();
        }
      };
      new TaskProgressDialog(activity, comic, listener);
    } else {
      callback.onSuccess();
    }
  }

  /**
   * Returns true only when opening throws PdfPasswordException and false when the document opens;
   * other IO failures propagate after the finally block closes the document.
   */
  public static boolean openDocument(Context context, int sourceType, String filePath, String directory, long id) throws SmbException, MalformedURLException, IOException {
    PdfCore pdfCore = null;
    try {
      if (sourceType == 1) {
        pdfCore = new PdfCore(filePath);
      } else if (sourceType == 2) {
        pdfCore = new StreamCopier(filePath);
      } else if (sourceType == 5) {
        pdfCore = new RemotePdfSource(filePath);
      } else if (sourceType == 3) {
        pdfCore = new FolderCopier(filePath, id);
      } else if (sourceType == 4) {
        Uri uri = Uri.parse(directory);
        pdfCore = new PdfCore(uri);
      }
      // Opened without a password; a null pdfCore from an unknown source type throws
      // NullPointerException here and finally skips the close.
      pdfCore.open(context, sourceType, 0);
    } catch (PdfPasswordException ppe) {
      ppe.printStackTrace();
      return true;
    } finally {
      if (pdfCore != null) {
        pdfCore.close();
      }
    }
    return false;
  }

  /**
   * Returns true only if the document opens and page 0 opens too; any Exception, a wrong password
   * included, gives false, and a null password skips setPassword.
   */
  public static boolean openDocumentWithPassword(Context context, int sourceType, String filePath, String directory, long id, String password) {
    PdfCore pdfCore = null;
    try {
      if (sourceType == 1) {
        pdfCore = new PdfCore(filePath);
      } else if (sourceType == 2) {
        pdfCore = new StreamCopier(filePath);
      } else if (sourceType == 5) {
        pdfCore = new RemotePdfSource(filePath);
      } else if (sourceType == 3) {
        pdfCore = new FolderCopier(filePath, id);
      } else if (sourceType == 4) {
        Uri uri = Uri.parse(directory);
        pdfCore = new PdfCore(uri);
      }
      if (password != null) {
        pdfCore.setPassword(password);
      }
      pdfCore.open(context, sourceType, 0);
      pdfCore.openPage(0);
    } catch (Exception ppe) {
      ppe.printStackTrace();
      return false;
    } finally {
      if (pdfCore != null) {
        pdfCore.close();
      }
    }
    return true;
  }

  /**
   * Unlike openDocumentWithPassword, this always calls setPassword, even with null, and opens no
   * page; password, missing-file and IO errors give false, while unchecked exceptions such as the
   * unknown-source NullPointerException propagate.
   */
  public static boolean validatePassword(Context context, int sourceType, String filePath, String directory, long id, String password) {
    PdfCore pdfCore = null;
    try {
      if (sourceType == 1) {
        pdfCore = new PdfCore(filePath);
      } else if (sourceType == 2) {
        pdfCore = new StreamCopier(filePath);
      } else if (sourceType == 5) {
        pdfCore = new RemotePdfSource(filePath);
      } else if (sourceType == 3) {
        pdfCore = new FolderCopier(filePath, id);
      } else if (sourceType == 4) {
        Uri uri = Uri.parse(directory);
        pdfCore = new PdfCore(uri);
      }
      pdfCore.setPassword(password);
      pdfCore.open(context, sourceType, 0);
    } catch (PdfPasswordException ppe) {
      ppe.printStackTrace();
      return false;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      if (pdfCore != null) {
        pdfCore.close();
      }
    }
    return true;
  }


  private static PageSize fitBothSize(int srcWidth, int srcHeight,
                                      int containerWidth, int containerHeight) {
    // A source relatively wider than the container fills its width, otherwise its height; e.g. 500
    // x 1000 (0.5) into 1000 x 1000 (1.0) fills the height, giving 500 x 1000, with the other side
    // truncated by the int cast.
    float sourceRate = (float) srcWidth / (float) srcHeight;
    float containerRate = (float) containerWidth / (float) containerHeight;
    int resultWidth, resultHeight;
    if (sourceRate >= containerRate) {
      resultWidth = containerWidth;
      resultHeight = (int) (resultWidth / sourceRate);
    } else {
      resultHeight = containerHeight;
      resultWidth = (int) (resultHeight * sourceRate);
    }
    return new PageSize(resultWidth, resultHeight);
  }

  private static PageSize fitHeightSize(int srcWidth, int srcHeight,
                                        int containerWidth, int containerHeight) {
    int resultHeight, resultWidth;


    // containerWidth is ignored, so the result can be wider than the container; e.g. 800 x 400 at
    // height 1000 gives 2000 x 1000.
    float sourceRate = (float) srcWidth / (float) srcHeight;
    resultHeight = containerHeight;
    resultWidth = (int) (resultHeight * sourceRate);

    return new PageSize(resultWidth, resultHeight);
  }

  /**
   * fit-both is to make both width & height fit in container.
   * fit-width is to only make the width fit in container.
   * fit-height is to only make the height fit in container.
   *
   * @param fitMode         fit mode
   * @param srcWidth        source image width
   * @param srcHeight       source image height
   * @param containerWidth  container width, must not be zero
   * @param containerHeight container height, must not be zero
   * @return fitted size
   */
  public static PageSize computeFitSize(FitMode fitMode,
                                        int srcWidth, int srcHeight,
                                        int containerWidth, int containerHeight) {
    // Only the dimensions the mode uses are checked for zero; any mode other than FIT_WIDTH or
    // FIT_HEIGHT, null included, is handled as fit-both.
    if (fitMode == FitMode.FIT_WIDTH) {
      if (containerWidth == 0) {
        throw new RuntimeException("viewWidth is zero");
      }
    } else if (fitMode == FitMode.FIT_HEIGHT) {
      if (containerHeight == 0) {
        throw new RuntimeException("viewHeight is zero");
      }
    } else {
      if ((containerWidth == 0) || (containerHeight == 0)) {
        throw new RuntimeException("viewWidth, viewHeight is zero");
      }
    }
    PageSize size;
    if (fitMode == FitMode.FIT_WIDTH) {
      size = fitWidthSize(srcWidth, srcHeight,
          containerWidth, containerHeight);
    } else if (fitMode == FitMode.FIT_HEIGHT) {
      size = fitHeightSize(srcWidth, srcHeight,
          containerWidth, containerHeight);
    } else {
      size = fitBothSize(srcWidth, srcHeight,
          containerWidth, containerHeight);
    }
    return size;
  }

  private static PageSize fitWidthSize(int srcWidth, int srcHeight,
                                       int containerWidth, int containerHeight) {
    int resultWidth, resultHeight;


    // containerHeight is ignored, so the result can be taller than the container; e.g. 400 x 800
    // at width 1000 gives 1000 x 2000.
    float sourceRate = (float) srcWidth / (float) srcHeight;
    resultWidth = containerWidth;
    resultHeight = (int) (resultWidth / sourceRate);
    return new PageSize(resultWidth, resultHeight);
  }

}
