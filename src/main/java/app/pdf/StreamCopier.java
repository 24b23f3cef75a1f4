package app.pdf;

import android.content.Context;

import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

import jcifs.smb.SmbFile;

import app.reader.AppContext;

/** A PDF on an SMB v1 server, read by pdfium through a stream of the file. */
public class StreamCopier extends FileCopier {
    private EntryStream source;

    public StreamCopier(String path) {
        super(path);
    }

    @Override
    public void open(Context context, int i, int begin) throws IOException {
        SmbFile entry = new SmbFile(path, AppContext.getInstance().getSmb1Context());
        source = new EntryStream(entry, begin);
        fileLength = entry.length();
        pdfiumCore = new PdfiumCore(context);
        pdfDocument = pdfiumCore.newDocumentStream(source, password, fileLength);
        pageCount = pdfiumCore.getPageCount(pdfDocument);
    }

    @Override
    public void close() {
        super.close();
        if (source != null) {
            source.close();
        }
    }
}
