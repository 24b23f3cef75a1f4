// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfDocument (not served for the JVM): an open
// document, here a PDFBox document with its renderer and the pages opened so far.
package com.shockwave.pdfium;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PdfDocument {
    final PDDocument document;
    final PDFRenderer renderer;
    final Set<Integer> openPages = new HashSet<>();

    PdfDocument(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    /** An entry of the outline: its title, the index of its page, and the entries under it. */
    public static class Bookmark {
        private final String title;
        private final long pageIdx;
        final List<Bookmark> children = new ArrayList<>();

        Bookmark(String title, long pageIdx) {
            this.title = title;
            this.pageIdx = pageIdx;
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }

        public List<Bookmark> getChildren() {
            return children;
        }
    }

    /** A link on a page: its rectangle in page coordinates, and a page index or a URI. */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
