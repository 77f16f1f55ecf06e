// Stands in for iText 5's FontFactory: font registration and lookup done by OpenPDF's FontFactory.
package com.itextpdf.text;

public final class FontFactory
{
    private FontFactory()
    {
    }

    public static void register(String path, String alias)
    {
        com.lowagie.text.FontFactory.register(path, alias);
    }

    public static Font getFont(String fontName, String encoding, boolean embedded, float size, int style)
    {
        return new Font(com.lowagie.text.FontFactory.getFont(fontName, encoding, embedded, size, style));
    }
}
