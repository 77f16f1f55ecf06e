package zallatia.controls.multirowlist;

import java.util.List;

/**
 * Interfejs definiuje metodę, która zostanie
 * użyta w przypadku odnalezienia pozycji listy
 * dla zeskanowanego kodu kreskowego.
 */
public interface OnScannedCodeFound {
    /**
     * Metoda wykonywana w przypadku wykrycia pozycji spełniającej wymagania
     *
     * @param resultIndex indeksy odnalezionych pozycji
     */
    public boolean scannedCodeFound(List<Integer> resultIndex) throws Exception;
}
