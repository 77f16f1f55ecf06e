// Stands in for iText 5's Paragraph: an OpenPDF paragraph under the iText name.
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph
{
    public Paragraph(float leading, String string, Font font)
    {
        super(leading, string, font);
    }
}
