/*
 * Holds one attribute id with a string value and an entity id. The attribute id is fixed at
 * construction, while the value and entity id can be overwritten later.
 */
package zallatia.common.component;

public class ComponentObjectProperty
{
	private final int _attributeId;
	private int _entityId;
	private String _value;

	public ComponentObjectProperty(int attribute, String value, int entityId)
	{
		_attributeId = attribute;
		_value = value;
		_entityId = entityId;
	}

	public int getAttribute()
	{
		return _attributeId;
	}

	public int getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(int entityId)
	{
		_entityId = entityId;
	}

	public String getValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		_value = value;
	}
}
