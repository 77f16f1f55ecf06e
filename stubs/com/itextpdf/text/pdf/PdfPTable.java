// Stands in for iText 5's PdfPTable: an OpenPDF table under the iText name.
package com.itextpdf.text.pdf;

public class PdfPTable extends com.lowagie.text.pdf.PdfPTable
{
    public PdfPTable(int numColumns)
    {
        super(numColumns);
    }

    public float writeSelectedRows(int rowStart, int rowEnd, float xPos, float yPos, PdfContentByte canvas)
    {
        return super.writeSelectedRows(rowStart, rowEnd, xPos, yPos, canvas._content);
    }
}
