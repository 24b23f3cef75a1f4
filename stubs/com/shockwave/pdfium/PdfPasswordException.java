// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfPasswordException (not served for the JVM):
// thrown when a document needs a password that was not given, or was given wrong.
package com.shockwave.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {
    public PdfPasswordException(String message) {
        super(message);
    }
}
