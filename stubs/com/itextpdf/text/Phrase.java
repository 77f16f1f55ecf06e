// Stands in for iText 5's Phrase: an OpenPDF phrase under the iText name.
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase
{
    public Phrase(String string, Font font)
    {
        super(string, font);
    }
}
