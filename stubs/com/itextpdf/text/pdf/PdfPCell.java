// Stands in for iText 5's PdfPCell: an OpenPDF table cell under the iText name.
package com.itextpdf.text.pdf;

public class PdfPCell extends com.lowagie.text.pdf.PdfPCell
{
    public PdfPCell()
    {
        super();
    }
}
