/*
 * Lazily created process-wide holder of one benchmark collector, built with double-checked
 * locking; getBenchmarkCollector returns null until a collector has been set.
 */
package zallatia.common;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class BenchmarkManager {

    /**
     * volatile so that a thread reading the instance outside the lock also sees it fully
     * constructed.
     */
    private static volatile BenchmarkManager _instance;
    private IBenchmarkCollector _benchmarkCollector;

    private BenchmarkManager() {

    }

    public static BenchmarkManager getInstance() {
        if (_instance == null) {
            synchronized (BenchmarkManager.class) {
                if (_instance == null) {
                    _instance = new BenchmarkManager();
                }
            }
        }
        return _instance;

    }

    public IBenchmarkCollector getBenchmarkCollector() {
        return _benchmarkCollector;
    }

    public void setBenchmarkCollector(IBenchmarkCollector benchmarkCollector) throws LibraryException {
        // Null is rejected with a translated LibraryException, and any collector set earlier stays
        // in place.
        if (benchmarkCollector == null) {
            throw new LibraryException(Dictionary.getInstance().translate("3edd22f8-e1cb-4d26-a5cf-bc1bd6d4aafe", "Zbieracz danych dla benchmarku nie może być null", ContextType.Error));
        }
        _benchmarkCollector = benchmarkCollector;
    }
}
