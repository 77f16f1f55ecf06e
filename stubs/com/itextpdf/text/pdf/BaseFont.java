// Stands in for iText 5's BaseFont: OpenPDF's font encoding and embedding constants.
package com.itextpdf.text.pdf;

public final class BaseFont
{
    public static final String IDENTITY_H = com.lowagie.text.pdf.BaseFont.IDENTITY_H;
    public static final boolean EMBEDDED = com.lowagie.text.pdf.BaseFont.EMBEDDED;

    private BaseFont()
    {
    }
}
