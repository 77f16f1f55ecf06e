package neon.core;

/**
 * Cache that is filled by initialize and emptied by clearCache.
 */
public interface IAddressationCollectionCache {


    /**
     * Czyści cache.
     */
    void clearCache();


    /**
     * Inicjalizuje cache.
     */
    void initialize();
}
