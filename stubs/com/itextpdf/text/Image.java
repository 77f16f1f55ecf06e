// Stands in for iText 5's Image: an image decoded by OpenPDF, under the iText name.
package com.itextpdf.text;

import java.io.IOException;

public class Image extends com.lowagie.text.Image
{
    private Image(com.lowagie.text.Image image)
    {
        super(image);
    }

    public static Image getInstance(byte[] imageData) throws IOException
    {
        return new Image(com.lowagie.text.Image.getInstance(imageData));
    }
}
