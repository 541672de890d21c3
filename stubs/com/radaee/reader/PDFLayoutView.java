// Stand-in for the Radaee PDF library (com.radaee), a PDF renderer that no registry serves.
// Draws no page: it keeps the document, listener and zoom it is given. Zoom 1 is the minimum
// scale; a zoom below it (the callers pass 0 for "back to minimum") goes to 1.
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.ILayoutView;
import com.radaee.view.PDFLayout;

public class PDFLayoutView extends View {
    protected PDFLayout m_layout = new CustomPDFLayout();
    private Document m_doc;
    private ILayoutView.PDFLayoutListener m_listener;
    private final float m_scale_min = 1;
    private float m_zoom = 1;

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener) {
        m_doc = doc;
        m_listener = listener;
        m_zoom = 1;
    }

    public void PDFClose() {
        m_doc = null;
        m_listener = null;
    }

    public float PDFGetZoom() {
        return m_zoom;
    }

    public float PDFGetMinScale() {
        return m_scale_min;
    }

    public float PDFGetScale() {
        return m_scale_min * m_zoom;
    }

    public void PDFSetZoom(int vx, int vy, PDFLayout.PDFPos pos, float zoom) {
        m_zoom = Math.max(zoom, 1);
    }
}
