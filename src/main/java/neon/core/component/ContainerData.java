/*
 * Groups a container's design data with per-component layout data and a flag marking whether it
 * has a component with columns. The design data object is fixed at construction, and component
 * lists added here go into it, so they appear in its iterator. Layout entries keep insertion order
 * by component id, and putAllLayoutData replaces any existing entry for the same id.
 */
package neon.core.component;

import zallatia.common.layout.LayoutData;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Klasa przechowująca informacje o kontenerze
 */
public class ContainerData
{
	private boolean _hasComponentWithColumns;
	private final ContainerDesignData _designData;
	private final Map<Integer, LayoutData> _layoutData = new LinkedHashMap<Integer, LayoutData>();
	
	public ContainerData(ContainerDesignData designData)
	{
		_designData = designData;
	}
	
	public ContainerDesignData getDesignData()
	{
		return _designData;
	}
	
	public Iterator<ComponentInfo> getDesignDataComponentListIterator()
	{
		return _designData.getComponentList();
	}	
	
	public boolean getHasComponentWithColumns()
	{
		return _hasComponentWithColumns;
	}
	
	public void setHasComponentWithColumns (boolean hasComponentWithColumns) 
	{
		_hasComponentWithColumns = hasComponentWithColumns;
	}
	
	public LayoutData getLayoutData (int componentId)
	{
		return _layoutData.get(componentId);
	}
	
	public Iterator<LayoutData> getLayoutIterator()
	{
		return _layoutData.values().iterator();
	}
	
	public void putAllLayoutData (Map<Integer, LayoutData> layoutsData)
	{
		_layoutData.putAll(layoutsData);
	}
	
	public void putDesignDataComponentList(List<ComponentInfo> list)
	{
		_designData.addAll(list);
	}
}
