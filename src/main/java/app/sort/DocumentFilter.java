package app.sort;

import app.doc.Document;
import app.doc.DocumentException;

public class DocumentFilter implements app.doc.DocumentFilter {

    public DocumentFilter() {

    }

    /**
     * Accepts only directories that are not hidden.
     */
    @Override
    public boolean accept(Document dir) throws DocumentException {
        if (dir.isHidden()) {
            return false;
        }
        if (dir.isDirectory()) {
            return true;
        }
        return false;
    }

}
