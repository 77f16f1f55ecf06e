// Stands in for iText 5's PdfWriter: an OpenPDF writer under the iText name.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

public class PdfWriter
{
    private final com.lowagie.text.pdf.PdfWriter _writer;
    private PdfContentByte _directContent;

    private PdfWriter(com.lowagie.text.pdf.PdfWriter writer)
    {
        this._writer = writer;
    }

    /**
     * iText 5's getInstance declares DocumentException, but this one declares no checked
     * exception.
     */
    public static PdfWriter getInstance(Document document, OutputStream os)
    {
        return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, os));
    }

    public PdfContentByte getDirectContent()
    {
        if (this._directContent == null)
        {
            this._directContent = new PdfContentByte(this._writer.getDirectContent());
        }

        return this._directContent;
    }
}
