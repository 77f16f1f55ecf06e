/*
 * Process-wide cache of algorithms by id. A lookup checks the sparse array and, on a miss, loads
 * from the repository and keeps a found algorithm until clearCache. Validation algorithms use the
 * same lookup.
 */
package mobile.touch.domain.entity.algorithm;

import android.util.SparseArray;

import mobile.touch.repository.algorithm.AlgorithmRepository;

/**
 * Singleton przechowujący w cache algorytmy wczytane z repozytorium.
 */
public class AlgorithmManager
{
    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile AlgorithmManager _instance;

    private final SparseArray<Algorithm> _algorithmCache = new SparseArray<>();

    private final AlgorithmRepository _algorithmRepository = new AlgorithmRepository();

    public static AlgorithmManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (AlgorithmManager.class)
            {
                if (_instance == null)
                {
                    _instance = new AlgorithmManager();
                }
            }
        }

        return _instance;
    }

    public void clearCache()
    {
        this._algorithmCache.clear();
    }

    /**
     * Zwraca algorytm o podanym identyfikatorze albo null, gdy taki nie istnieje.
     */
    public Algorithm getAlgorithm(Integer algorithmId) throws Exception
    {
        // algorithmId must not be null; it is unboxed to an int key here.
        Algorithm algorithm = this._algorithmCache.get(algorithmId);

        if (algorithm == null)
        {
            algorithm = this._algorithmRepository.getAlgorithm(algorithmId);

            // Null results are not stored, so an unknown id queries the repository on every call.
            if (algorithm != null)
            {
                this._algorithmCache.put(algorithmId, algorithm);
            }
        }

        return algorithm;
    }

    /**
     * Zwraca algorytm walidacji o podanym identyfikatorze.
     */
    public Algorithm getValidationAlgorithm(Integer validationAlgorithmId) throws Exception
    {
        return this.getAlgorithm(validationAlgorithmId);
    }
}
