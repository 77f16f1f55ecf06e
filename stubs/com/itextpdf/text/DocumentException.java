// Stands in for iText 5's DocumentException: OpenPDF's document error under the iText name.
package com.itextpdf.text;

public class DocumentException extends com.lowagie.text.DocumentException
{
}
