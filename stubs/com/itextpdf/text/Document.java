// Stands in for iText 5's Document: an OpenPDF document under the iText name.
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document
{
    public Document(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom)
    {
        super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }
}
