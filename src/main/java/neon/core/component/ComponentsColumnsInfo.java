/*
 * Holds two per-id maps, one of ColumnsData and one of lists of primary-key strings, both created
 * empty with the object.
 */
package neon.core.component;

import zallatia.common.ColumnsData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Informacje o kolumnach komponentów.
 */
public class ComponentsColumnsInfo
{
	private final Map<Integer, ColumnsData> _columnInfos = new HashMap<Integer, ColumnsData>();
	private final Map<Integer, List<String>> _primaryKeys = new HashMap<Integer, List<String>>();
}
