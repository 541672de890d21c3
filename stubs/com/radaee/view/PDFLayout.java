// Stand-in for the Radaee PDF library (com.radaee), a PDF renderer that no registry serves.
package com.radaee.view;

public class PDFLayout {
    public static class PDFPos {
    }

    public PDFPos vGetPos(int x, int y) {
        return new PDFPos();
    }
}
