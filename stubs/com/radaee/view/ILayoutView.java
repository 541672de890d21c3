// Stand-in for the Radaee PDF library (com.radaee), a PDF renderer that no registry serves.
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Page;

public interface ILayoutView {
    interface IVPage {
    }

    interface PDFLayoutListener {
        void OnPDFBlankTapped(int pagebo);

        void OnPDFAnnotTapped(int pno, Page.Annotation annot);

        boolean OnPDFDoubleTapped(int pagebo, float x, float y);

        void OnPDFLongPressed(int pagebo, float x, float y);

        void OnPDFSelectEnd(String text);

        void OnPDFOpen3D(String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenRendition(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenURI(String uri);

        void OnPDFPageDisplayed(Canvas canvas, IVPage vpage);

        void OnPDFPageChanged(int pageno);

        void OnPDFPageRendered(IVPage vpage);

        void OnPDFPageModified(int pageno);

        void OnPDFSearchFinished(boolean found);

        void OnPDFZoomEnd();

        void OnPDFZoomStart();
    }
}
