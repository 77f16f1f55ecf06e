// Stands in for iText 5's ColumnText: text laid out in columns by OpenPDF's ColumnText.
package com.itextpdf.text.pdf;

public class ColumnText extends com.lowagie.text.pdf.ColumnText
{
    public ColumnText(PdfContentByte canvas)
    {
        super(canvas._content);
    }
}
