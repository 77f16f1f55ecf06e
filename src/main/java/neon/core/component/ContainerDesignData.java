/*
 * Wraps a growing list of component info entries, added one at a time or in bulk and read back
 * only through an iterator, in insertion order.
 */
package neon.core.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Informacje zawarte w DesignData kontenera
 */
public class ContainerDesignData
{
	private final List<ComponentInfo> _componentList;
	
	public ContainerDesignData()
	{
		_componentList = new ArrayList<ComponentInfo>();
	}
	
	public void add(ComponentInfo componentInfo)
	{
		_componentList.add(componentInfo);
	}
	
	public void addAll(List<ComponentInfo> componentList)
	{
		_componentList.addAll(componentList);
	}
	
	public Iterator<ComponentInfo> getComponentList()
	{
		return _componentList.iterator();
	}
}
