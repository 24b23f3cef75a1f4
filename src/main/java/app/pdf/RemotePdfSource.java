package app.pdf;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import app.reader.AppContext;

import app.pdf.EntryStream;

import android.content.Context;

import com.shockwave.pdfium.PdfiumCore;

import java.net.MalformedURLException;

/**
 * Opens a PDF through an EntryStream built from the archive SmbFile at path, rather than from a
 * local file.
 */
public class RemotePdfSource extends FileCopier {
  private EntryStream source;

  public RemotePdfSource(String id) {
    super(id);
  }

  @Override
  public void close() {
    super.close();
    if (source != null) {
      // The stream is closed on a separate thread, so close() returns without waiting for that
      // stream to shut down.
      new Thread(new Runnable() {
        @Override
        public void run() {
          source.close();
        }
      }).start();
    }
  }

  @Override
  public void open(Context context, int i, int begin) throws SmbException, MalformedURLException {
    AppContext pc = AppContext.getInstance();
    SmbFile entry = new SmbFile(path, pc.getSmb2Context());
    // The begin argument is how many blocks the stream reads ahead; the i argument is ignored.
    source = new EntryStream(entry, begin);
    fileLength = entry.length();
    pdfiumCore = new PdfiumCore(context);
    // Pdfium reads the document through the stream; the length comes from the entry, not from a
    // local file.
    pdfDocument = pdfiumCore.newDocumentStream(source, password, entry.length());
    pageCount = pdfiumCore.getPageCount(pdfDocument);
  }
}
