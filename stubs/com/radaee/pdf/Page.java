// Stand-in for the Radaee PDF library (com.radaee), a PDF renderer that no registry serves.
package com.radaee.pdf;

public class Page {
    public static class Annotation {
    }
}
