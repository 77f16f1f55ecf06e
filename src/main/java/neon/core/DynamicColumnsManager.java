package neon.core;

import android.support.annotation.NonNull;

import zallatia.common.DynamicColumnInfo;
import zallatia.common.DynamicColumnProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cachuje i zapewnia dostęp do kolumn dynamicznych.
 */
public class DynamicColumnsManager {
    public static final String IdMappingSufix = "_Id";
    private static final String ColorMappingSufix = "_Color";
    private static volatile DynamicColumnsManager _instance;

    // Kolekcja mapująca identyfikatory definicji kompnnenów z kolumnami dynamicznymi.
    private final Map<Integer, List<DynamicColumnProperties>> _componentDynamicColumnsCache = new HashMap<>();
    // Kolekcja mapująca identyfikatory repozytoriów z kolumnami dynamicznymi.
    private final Map<Integer, List<DynamicColumnInfo>> _repositoryDynamicColumnsCache = new HashMap<>();


    /**
     * Zwraca aliasy w sql dla informacji o kolorze kolumny dynamicznej (alias propozycjonowany w definicji używającej go).
     */
    public static String getDynamicColumnColorMapping(int sourceId, int sourceElementId) {
        // Example: sourceId 12 and sourceElementId 5 give "__12_5_Color".
        StringBuilder result = new StringBuilder(getDynamicColumnMapping(sourceId, sourceElementId));
        result.append(ColorMappingSufix);

        return result.toString();
    }


    /**
     * Zwraca alias w sql dla wartości identyfikatora kolumny dynamicznej (alias propozycjonowany w definicji używającej go).
     */
    public static String getDynamicColumnIdMapping(int sourceId, int sourceElementId) {
        StringBuilder result = new StringBuilder(getDynamicColumnMapping(sourceId, sourceElementId));
        result.append(IdMappingSufix);

        return result.toString();
    }


    /**
     * Zwraca alias sqlowy dla kolumny. Jeżeli kolumna ma własne mapowanie, zwracane jest ono; w przeciwnym razie
     * alias generowany jest na podstawie identyfikatorów źródła.
     */
    public static String getDynamicColumnMapping(@NonNull DynamicColumnProperties dynamicColumnProperties) {
        // A custom mapping set on the properties wins; the generated alias is used only when it is
        // null.
        String result = dynamicColumnProperties.getCustomColumnMapping();

        if (result == null) {
            result = getDynamicColumnMapping(dynamicColumnProperties.getSourceId(), dynamicColumnProperties.getSourceElementId());
        }

        return result;
    }


    /**
     * Zwraca alias bazowy w sql dla kolumny dynamicznej (alias propozycjonowany w definicji używającej go).
     */
    public static String getDynamicColumnMapping(int sourceId, int sourceElementId) {
        return getDynamicColumnMapping(sourceId, sourceElementId, false);
    }


    /**
     * Zwraca bazowy alias dla kolumny (ze znacznikami kolumny dynamicznej). Dodatkowo, w zależności od parametru,
     * zwraca go z przedrostkiem (alias proponowany)dla obslugi standardowychmapowań na datamodel.
     * (alias propozycjonowany w definicji używającej go).
     */
    public static String getDynamicColumnMapping(int sourceId, int sourceElementId, boolean skipTrailingUnderscores) {
        StringBuilder builder = new StringBuilder();

        // Example: (12, 5) gives "__12_5", or "12_5" when the prefix is skipped. A negative
        // element id -7 gives "__12__7": the sign is written as an extra underscore, so the alias
        // holds only digits and underscores.
        if (!skipTrailingUnderscores) {
            builder.append("__");
        }

        builder.append(sourceId);
        builder.append("_");

        if (sourceElementId >= 0) {
            builder.append(sourceElementId);
        } else {
            builder.append("_");
            builder.append(-sourceElementId);
        }

        return builder.toString();
    }


    /**
     * Zwraca instancję singletona.
     */
    public static DynamicColumnsManager getInstance() {
        // Double-checked locking; the volatile field makes the instance fully visible to other
        // threads.
        if (_instance == null) {
            synchronized (DynamicColumnsManager.class) {
                if (_instance == null) {
                    _instance = new DynamicColumnsManager();
                }
            }
        }

        return _instance;
    }


    /**
     * Zwraca dane o kolumnie na podstawie jej informacji.
     */
    public static String getSourceElementIdText(@NonNull DynamicColumnProperties dynamicColumnProperties) {
        String result = dynamicColumnProperties.getCustomSourceElementIdText();

        if (result == null) {
            result = getSourceElementIdText(dynamicColumnProperties.getSourceElementId());
        }

        return result;
    }


    /**
     * Zwraca widoczny dla usera tekst elementu źródłowego. Jeżeli jest ujemny zwraca zwraca jego id przez _.
     */
    public static String getSourceElementIdText(Integer sourceElementId) {
        String result;

        // A null Integer throws NullPointerException on unboxing. Example: -5 gives "_5", the same
        // sign marker used in aliases.
        if (sourceElementId >= 0) {
            result = sourceElementId.toString();
        } else {
            result = "_" + -sourceElementId;
        }

        return result;
    }


    /**
     * Rejestruje informację o kontrolce reporezytoryjnej dla kompnentu.
     */
    public void addComponentDynamicColumnList(int componentColumnLayoutDefinitionId, DynamicColumnProperties dynamicColumnProperties) {
        List<DynamicColumnProperties> dynamicColumnPropertiesList;

        // Creates the list the first time a definition id is seen. Properties already in the list
        // (by equals) are not added twice.
        if (_componentDynamicColumnsCache.containsKey(componentColumnLayoutDefinitionId)) {
            dynamicColumnPropertiesList = _componentDynamicColumnsCache.get(componentColumnLayoutDefinitionId);
        } else {
            dynamicColumnPropertiesList = new ArrayList<>();
            _componentDynamicColumnsCache.put(componentColumnLayoutDefinitionId, dynamicColumnPropertiesList);
        }

        if (!dynamicColumnPropertiesList.contains(dynamicColumnProperties)) {
            dynamicColumnPropertiesList.add(dynamicColumnProperties);
        }
    }


    /**
     * Czyści aktualny cache informacji o kolumnach dynamicznych.
     */
    public void clear() {
            _componentDynamicColumnsCache.clear();
            _repositoryDynamicColumnsCache.clear();
    }


    /**
     * Zwraca kolekcję identyfikatora danych o kontrolce repo dla kolumny dynamicznej.
     */
    public List<DynamicColumnProperties> getComponentDynamicColumnList(int componentColumnLayoutDefinitionId) {
        // Returns null, not an empty list, when nothing is registered for the id.
        List<DynamicColumnProperties> result = null;

        if (_componentDynamicColumnsCache.containsKey(componentColumnLayoutDefinitionId)) {
            result = _componentDynamicColumnsCache.get(componentColumnLayoutDefinitionId);
        }

        return result;
    }


    /**
     * Zwraca informacje o kolumnach dynamicznych dla repozytorium.
     */
    public List<DynamicColumnInfo> getRepositoryDynamicColumnList(int repositoryId) {
        // Returns null when the repository has no entry.
        List<DynamicColumnInfo> result = _repositoryDynamicColumnsCache.get(repositoryId);

        return result;
    }


    /**
     * Konstruktor.
     */
    private DynamicColumnsManager() {
    }
}
