// Stands in for iText 5's Element: OpenPDF's element constants (alignments) under the iText name.
package com.itextpdf.text;

public interface Element extends com.lowagie.text.Element
{
}
