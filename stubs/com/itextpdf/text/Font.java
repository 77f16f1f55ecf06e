// Stands in for iText 5's Font: an OpenPDF font under the iText name.
package com.itextpdf.text;

public class Font extends com.lowagie.text.Font
{
    Font(com.lowagie.text.Font font)
    {
        super(font);
    }
}
