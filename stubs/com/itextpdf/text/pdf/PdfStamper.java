// Stands in for iText 5's PdfStamper: content stamped on an existing PDF by OpenPDF's PdfStamper.
package com.itextpdf.text.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfStamper
{
    private final com.lowagie.text.pdf.PdfStamper _stamper;

    public PdfStamper(PdfReader reader, OutputStream os) throws IOException
    {
        this._stamper = new com.lowagie.text.pdf.PdfStamper(reader, os);
    }

    public PdfContentByte getOverContent(int pageNum)
    {
        return new PdfContentByte(this._stamper.getOverContent(pageNum));
    }

    public void close() throws IOException
    {
        this._stamper.close();
    }
}
