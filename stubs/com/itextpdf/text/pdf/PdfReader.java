// Stands in for iText 5's PdfReader: a PDF read by OpenPDF's PdfReader.
package com.itextpdf.text.pdf;

import java.io.IOException;

public class PdfReader extends com.lowagie.text.pdf.PdfReader
{
    public PdfReader(byte[] pdfIn) throws IOException
    {
        super(pdfIn);
    }
}
