package zallatia.controls.multirowlist;

import zallatia.controls.barcodescanner.util.ScannedCode;

/**
 * Interfejs definiuje metodę, która zostanie
 * użyta w przypadku zdarzenia zeskanowania kodu kreskowego.
 */
public interface OnScannedCode {
    /**
     * Receives each scanned code. Unlike the found and not-found callbacks, it returns nothing.
     */
    void scannedCode(ScannedCode scannedCode);
}
