// Stands in for iText 5's PageSize: OpenPDF's page sizes as iText rectangles.
package com.itextpdf.text;

public final class PageSize
{
    public static final Rectangle A4 = new Rectangle(com.lowagie.text.PageSize.A4);

    private PageSize()
    {
    }
}
