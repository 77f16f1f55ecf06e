/*
 * Immutable description of one element used by rules: an id, whether it is a variable or a
 * function, its value type, an optional link to a connected entity and element, and optional
 * dynamic-entity and feature fields. It is built through one of two constructors and then only
 * read through getters. No setter exists, so every field keeps the value given at construction,
 * and the boxed Integer fields may hold null when no value was supplied.
 */
package neon.core.rules;

import neon.core.component.AttributeType;

public class RuleElement
{
	private final int _elementId;
	private final Integer _functionId;
	private final RuleElementType _elementType;
	private final AttributeType _valueType;
	private final Integer _connectedEntityId;
	private final Integer _connectedEntityElementId;
	private final boolean _connectionIsDynamic;
	private final String _name;
	private final boolean _isGlobal;
	private final Integer _dynamicEntityId;
	private final Integer _featureEntityElementId;

	/**
	 * These four fields are filled only by the full constructor; the constructor taking numeric
	 * codes leaves them null.
	 */
	private final Integer _dynamicEntityFieldValue;
	private final String _dynamicEntityFieldMapping;
	private final Integer _dynamicFeatureEntityId;
	private final Integer _dynamicFeatureEntityElementId;

	/**
	 * Builds an element from numeric codes: elementTypeId and valueTypeId are turned into enum
	 * values by their lookup methods, and the four dynamic field and feature values are set to
	 * null. An elementTypeId other than 1 or 2 gives a null element type, because
	 * RuleElementType.getType returns null for codes it does not hold.
	 */
	public RuleElement(
		int elementId,
		int elementTypeId,
		Integer functionId,
		int valueTypeId,
		Integer connectedEntityId,
		Integer connectedEntityElementId,
		boolean connectionIsDynamic,
		String name,
		boolean isGlobal,
		Integer dynamicEntityId,
		Integer featureEntityElementId)
	{
		this(elementId,
			RuleElementType.getType(elementTypeId),
			functionId,
			AttributeType.getType(valueTypeId),
			connectedEntityId,
			connectedEntityElementId,
			connectionIsDynamic,
			name,
			isGlobal,
			dynamicEntityId,
			featureEntityElementId,
			null,
			null,
			null,
			null);

	}

	/**
	 * Stores every argument as given, with no checks, so null is kept for any boxed or reference
	 * argument, including the two enum types.
	 */
	public RuleElement(
		int elementId,
		RuleElementType elementType,
		Integer functionId,
		AttributeType valueType,
		Integer connectedEntityId,
		Integer connectedEntityElementId,
		boolean connectionIsDynamic,
		String name,
		boolean isGlobal,
		Integer dynamicEntityId,
		Integer featureEntityElementId,
		Integer dynamicEntityFieldValue,
		String dynamicEntityFieldMapping,
		Integer dynamicFeatureEntityId,
		Integer dynamicFeatureEntityElementId)
	{
		_elementId = elementId;
		_elementType = elementType;
		_functionId = functionId;
		_valueType = valueType;
		_connectedEntityId = connectedEntityId;
		_connectedEntityElementId = connectedEntityElementId;
		_connectionIsDynamic = connectionIsDynamic;
		_name = name;
		_isGlobal = isGlobal;
		_dynamicEntityId = dynamicEntityId;
		_featureEntityElementId = featureEntityElementId;
		_dynamicEntityFieldValue = dynamicEntityFieldValue;
		_dynamicEntityFieldMapping = dynamicEntityFieldMapping;
		_dynamicFeatureEntityId = dynamicFeatureEntityId;
		_dynamicFeatureEntityElementId = dynamicFeatureEntityElementId;
	}

	public Integer getConnectedEntityElementId()
	{
		return _connectedEntityElementId;
	}

	public Integer getConnectedEntityId()
	{
		return _connectedEntityId;
	}

	public String getDynamicEntityFieldMapping()
	{
		return _dynamicEntityFieldMapping;
	}

	public Integer getDynamicEntityFieldValue()
	{
		return _dynamicEntityFieldValue;
	}

	public Integer getDynamicEntityId()
	{
		return _dynamicEntityId;
	}

	public Integer getDynamicFeatureEntityElementId()
	{
		return _dynamicFeatureEntityElementId;
	}

	public Integer getDynamicFeatureEntityId()
	{
		return _dynamicFeatureEntityId;
	}

	public int getElementId()
	{
		return _elementId;
	}

	public RuleElementType getElementType()
	{
		return _elementType;
	}

	public Integer getFeatureEntityElementId()
	{
		return _featureEntityElementId;
	}

	public Integer getFunctionId()
	{
		return _functionId;
	}

	public String getName()
	{
		return _name;
	}

	public AttributeType getValueType()
	{
		return _valueType;
	}

	/**
	 * Returns the connectionIsDynamic flag; the getter name keeps the doubled "Is" of the field.
	 */
	public boolean isConnectionIsDynamic()
	{
		return _connectionIsDynamic;
	}

	public boolean isGlobal()
	{
		return _isGlobal;
	}
}
