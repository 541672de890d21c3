// Stand-in for the Radaee PDF library (com.radaee), a PDF renderer that no registry serves.
package com.radaee.reader;

import com.radaee.view.PDFLayout;

public class CustomPDFLayout extends PDFLayout {
    private int m_over_scroll;

    public void setOverScroll(int overScroll) {
        m_over_scroll = overScroll;
    }
}
