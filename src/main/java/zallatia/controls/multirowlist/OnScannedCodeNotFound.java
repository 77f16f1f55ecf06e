package zallatia.controls.multirowlist;

import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;

/**
 * Interfejs definiuje metodę, która zostanie
 * użyta w przypadku, gdy dla zeskanowanego kodu kreskowego
 * pozycja listy nie zostanie odnaleziona.
 */
public interface OnScannedCodeNotFound {
    /**
     * Metoda wykonywana w przypadku braku wykrycia pozycji spełniającej wymagania
     */
    boolean scannedCodeNotFound(ScannedCodeSearchResult scannedCodeSearchResult) throws Exception;
}
