package neon.core.component;

import zallatia.common.component.ComponentObjectProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Informacje o atrybutach komponentów.
 */
public class ComponentsAttributesInfo
{
	/**
	 * A list, so duplicate ids are kept and contains checks scan it linearly.
	 */
	private final List<Integer> _binaryDataIdList = new ArrayList<Integer>();
	/**
	 * Insertion order is kept, so key iteration follows the order components were first added.
	 */
	private final Map<Integer, ComponentObjectProperties> _componentObjectProperties =
			new LinkedHashMap<Integer, ComponentObjectProperties>();
	
	/**
	 * Dodaje do tablicy identyfikatorów typów obiektów binarnych element.
	 * @param binaryDataId Identyfikator typu obiektu binarnego.
	 */
	public final void addBinaryDataId(int binaryDataId)
	{
		_binaryDataIdList.add(binaryDataId);
	}
	
	/**
	 * Dodaje właściwości komponentu do tablicy właściwości komponentów.
	 * @param componentId Identyfikator komponentu.
	 * @param componentObjectProperty Właściwości obiektów komponentu.
	 */
	public final void addComponentObjectProperties(int componentId,
			ComponentObjectProperties componentObjectProperty)
	{
		// An existing entry with the same id is replaced, keeping its original position in
		// iteration order.
		_componentObjectProperties.put(componentId, componentObjectProperty);
	}
	
	/**
	 * Sprawdza czy w tablicy identyfikatorów typów obiektów binarnych jest dany element.
	 * @param binaryDataId Identyfikator typu obiektu binarnego.
	 */
	public final boolean binaryDataIdContains(int binaryDataId)
	{
		return _binaryDataIdList.contains(binaryDataId);
	}
	
	/**
	 * Sprawdza czy w tablicy właściwości komponentów jest dany element.
	 * @param componentId Identyfikator komponentu.
	 */
	public final boolean componentObjectPropertiesContainsKey(int componentId)
	{
		return _componentObjectProperties.containsKey(componentId);
	}
	
	/**
	 * Pobiera tablicę identyfikatorów typów obiektów binarnych.
	 */
	public final List<Integer> getBinaryDataIdList()
	{
		// Returns the live list, not a copy; callers' changes affect this object.
		return _binaryDataIdList;
	}
	
	/**
	 * Pobiera wszystkie komponenty.
	 */
	public final Map<Integer, ComponentObjectProperties> getComponentObjectProperties()
	{
		// Returns the live map; changes by callers affect this object.
		return _componentObjectProperties;
	}
	
	/**
	 * Przekazuje wszystkie komponenty.
	 */
	public final void setComponentObjectProperties(Map<Integer, ComponentObjectProperties> value)
	{
		// Merges rather than replaces. Incoming values overwrite entries with equal ids.
		_componentObjectProperties.putAll(value);
	}
	
	/**
	 * Pobiera właściwości komponentu.
	 * @param key Identyfikator komponentu.
	 * @return Właściwości komponentu.
	 */
	public final ComponentObjectProperties getComponentObjectProperty(int key)
	{
		// Returns null for an id that was never added.
		return _componentObjectProperties.get(key);
	}
	
	/**
	 * Pobiera iterator kluczy komponentu.
	 * @return Iterator kluczy komponentów.
	 */
	public final Iterator<Integer> getComponentObjectPropertyKeys()
	{
		return _componentObjectProperties.keySet().iterator();
	}
	
	/**
	 * Przekazuje tablicę identyfikatorów typów obiektów binarnych.
	 * @param value Lista pól z danymi binarnymi.
	 */
	public final void setBinaryDataId(List<Integer> value)
	{
		// Appends. Existing ids stay and duplicates are not removed.
		_binaryDataIdList.addAll(value);
	}
}
