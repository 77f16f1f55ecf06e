// Stands in for iText 5's Rectangle: an OpenPDF rectangle under the iText name.
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle
{
    public Rectangle(com.lowagie.text.Rectangle rectangle)
    {
        super(rectangle);
    }
}
