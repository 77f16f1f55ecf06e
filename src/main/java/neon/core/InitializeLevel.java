package neon.core;

/**
 * Zbiór poziomów inicjalizacji. Genralnie chodzi o rozdzielenie inicjalizacji logiki biznesowej od frontowej.
 */
public enum InitializeLevel {
    /**
     * Levels passed to IInitializer.initializeElements to select which part to initialize.
     */
    Database, Application, Framework
}
