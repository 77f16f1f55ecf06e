/*
 * Keeps properties in an ordered list and merges incoming ones by attribute id. findProperty scans
 * the list for the first match. addWithCheck uses that match to choose between appending and
 * overwriting, and setFirstProperty uses it to move the match to the front. add and addAll append
 * without that check.
 */
package zallatia.common.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentObjectProperties
{
	List<ComponentObjectProperty> _list;
	
	public ComponentObjectProperties()
	{
		_list = new ArrayList<ComponentObjectProperty>();
	}
	
	public void add(ComponentObjectProperty item)
	{
		_list.add(item);
	}

	public void addAll(List<ComponentObjectProperty> list)
	{
		_list.addAll(list);
	}

	/**
	 * A matching item is never replaced by the new one. Its value and entity id are overwritten
	 * only when an existing -111 meets an incoming -107 or -108, or an existing -107 meets -108.
	 * So an existing -107 with an incoming -108 becomes -108 with the new value, while any other
	 * pair leaves it unchanged.
	 */
	public void addWithCheck(ComponentObjectProperty componentProperty)
	{
		ComponentObjectProperty existingProperty = null;
		int attributeId = componentProperty.getAttribute();
		existingProperty = findProperty(attributeId);
		if (existingProperty != null)
		{
			int entityId = componentProperty.getEntityId();
			int existingId = existingProperty.getEntityId();
			String value = componentProperty.getValue();
			switch (existingId)
			{
				case -111:
					if (entityId == -107 || entityId == -108)
					{
						existingProperty.setValue(value);
						existingProperty.setEntityId(entityId);
					}
					break;
				case -107:
					if (entityId == -108)
					{
						existingProperty.setValue(value);
						existingProperty.setEntityId(entityId);
					}
					break;	
				default:
			}
		}
		else
		{
			_list.add(componentProperty);
		}
	}
	
	public List<ComponentObjectProperty> getList()
	{
		return _list;
	}
	
	public Iterator<ComponentObjectProperty> getListIterator()
	{
		return _list.iterator();
	}
	
	/**
	 * An absent attribute id or an empty list leaves the order unchanged.
	 */
	public void setFirstProperty(int attributeId)
	{
		ComponentObjectProperty property = null;		
		if (!_list.isEmpty())
		{
			property = findProperty(attributeId);			
			if (property != null)
			{
				_list.remove(property);		
				_list.add(0, property);
			}
		}
	}
	
	private ComponentObjectProperty findProperty(int attributeId)
	{
		int itemAttributeId;		
		ComponentObjectProperty item = null;		
		ComponentObjectProperty result = null;
		Iterator<ComponentObjectProperty> iterator = _list.iterator();
		while (iterator.hasNext() && result == null)
		{
			item = iterator.next();
			itemAttributeId = item.getAttribute();
			if (itemAttributeId == attributeId)
			{
				result = item;
			}
		}
		return result;
	}
}
