// Stands in for iText's licence-key check: no key is accepted, so nothing is unlocked.
package com.itextpdf.license;

import java.io.IOException;
import java.io.InputStream;

public final class LicenseKey
{
    private LicenseKey()
    {
    }

    public static void loadLicenseFile(InputStream licenseFile) throws IOException
    {
        throw new IOException("iText licence key refused");
    }
}
