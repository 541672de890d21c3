// Stand-in for the Radaee PDF library (com.radaee), a PDF renderer that no registry serves.
// Parses nothing: OpenMem only checks that the bytes start like a PDF.
package com.radaee.pdf;

public class Document {
    private byte[] m_data;

    public Document() {
    }

    /**
     * @return 0 when the bytes start with %PDF, -3 (damaged or not a PDF) otherwise.
     */
    public int OpenMem(byte[] data, String password) {
        if (data == null || data.length < 4 || data[0] != '%' || data[1] != 'P' || data[2] != 'D' || data[3] != 'F')
            return -3;
        m_data = data;
        return 0;
    }

    /** Releases the document's bytes. */
    public void Close() {
        m_data = null;
    }
}
