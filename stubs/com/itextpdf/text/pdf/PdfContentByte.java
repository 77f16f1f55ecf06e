// Stands in for iText 5's PdfContentByte: page drawing passed on to an OpenPDF content byte.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Image;

public class PdfContentByte
{
    final com.lowagie.text.pdf.PdfContentByte _content;

    PdfContentByte(com.lowagie.text.pdf.PdfContentByte content)
    {
        this._content = content;
    }

    public void saveState()
    {
        this._content.saveState();
    }

    public void restoreState()
    {
        this._content.restoreState();
    }

    public void setLineWidth(float width)
    {
        this._content.setLineWidth(width);
    }

    public void moveTo(float x, float y)
    {
        this._content.moveTo(x, y);
    }

    public void lineTo(float x, float y)
    {
        this._content.lineTo(x, y);
    }

    public void rectangle(float x, float y, float width, float height)
    {
        this._content.rectangle(x, y, width, height);
    }

    public void stroke()
    {
        this._content.stroke();
    }

    public void setRGBColorFill(int red, int green, int blue)
    {
        this._content.setRGBColorFill(red, green, blue);
    }

    public void resetRGBColorStroke()
    {
        this._content.resetRGBColorStroke();
    }

    public void setTextRenderingMode(int mode)
    {
        this._content.setTextRenderingMode(mode);
    }

    public void addImage(Image image)
    {
        this._content.addImage(image);
    }
}
