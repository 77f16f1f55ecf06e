/*
 * Holds one application parameter value as a single string, together with ids that tie it to its
 * parameter, a definition level and an optional context element. The list and integer accessors
 * required by IAppParameterValue all derive from that one string or that one context id, wrapped
 * in single-element lists. Named values return null. New instances start in the New entity state,
 * and equals compares the value id and the definition level id.
 */
package mobile.touch.domain.entity.appparameter;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;

public class AppParameterValue
		extends EntityElement
		implements IAppParameterValue
{
	/**
	 * Shared entity descriptor passed to the base constructor of every instance.
	 */
	private static final Entity _entity = EntityType.AppParameterValue.getEntity();

	/**
	 * Fixed at construction, while the other ids can be changed through setters.
	 */
	private final int _appParameterId;
	private Integer _appParameterValueId;
	private Integer _levelElementId;
	private Integer _parameterDefinitionLevelId;
	private Integer _contextEntityElementId;
	private String _simpleValue;

	public AppParameterValue(int appParameterId)
	{
		// Creates an empty value with no ids and no string, so hasValue returns false.
		this(appParameterId, null, null, null, null);
	}

	public AppParameterValue(int appParameterId, Integer appParameterValueId, Integer parameterDefinitionLevelId,
							 Integer contextEntityElementId, String simpleValue)
	{
		// Every instance starts in the New state, including one built with an existing value id.
		super(EntityState.New, _entity);

		this._appParameterId = appParameterId;
		this._appParameterValueId = appParameterValueId;
		this._parameterDefinitionLevelId = parameterDefinitionLevelId;
		this._contextEntityElementId = contextEntityElementId;
		this._simpleValue = simpleValue;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = true;

		if (this != obj)
		{
			if (obj == null || getClass() != obj.getClass())
			{
				result = false;
			}
			else
			{
				AppParameterValue other = (AppParameterValue) obj;

				// If this value id is null, equality only needs the other's value id to be null
				// too. The level ids are compared only when both value ids are non-null and equal.
				if (this._appParameterValueId == null)
				{
					if (other._appParameterValueId != null)
					{
						result = false;
					}
				}
				else if (!this._appParameterValueId.equals(other._appParameterValueId))
				{
					result = false;
				}
				else if (this._parameterDefinitionLevelId == null ? other._parameterDefinitionLevelId != null
						: !this._parameterDefinitionLevelId.equals(other._parameterDefinitionLevelId))
				{
					result = false;
				}
			}
		}

		return result;
	}

	@Override
	public int getAppParameterId()
	{
		return this._appParameterId;
	}

	public Integer getAppParameterValueId()
	{
		return this._appParameterValueId;
	}

	public void setAppParameterValueId(Integer value)
	{
		this._appParameterValueId = value;
	}

	@Override
	public Integer getContextEntityElementId()
	{
		return this._contextEntityElementId;
	}

	public void setContextEntityElementId(Integer value)
	{
		this._contextEntityElementId = value;
	}

	@Override
	public List<Integer> getContextEntityElementIdList()
	{
		// Always a one-element list, so a null context id yields a list holding null rather than
		// an empty list.
		return Arrays.asList(this._contextEntityElementId);
	}

	@Override
	public List<Integer> getIntValues()
	{
		// Same single-element shape as getValues, with the string converted through getValueAsInt.
		return Arrays.asList(this.getValueAsInt());
	}

	public Integer getLevelElementId()
	{
		// Set only through its setter; both constructors leave it null.
		return _levelElementId;
	}

	public void setLevelElementId(Integer value)
	{
		this._levelElementId = value;
	}

	@Override
	public Map<Integer, String> getNamedValues()
	{
		// Named values are not supported here, so callers get null rather than an empty map.
		return null;
	}

	@Override
	public Integer getParameterDefinitionLevelId()
	{
		return this._parameterDefinitionLevelId;
	}

	public void setParameterDefinitionLevelId(Integer value)
	{
		this._parameterDefinitionLevelId = value;
	}

	@Override
	public String getValue()
	{
		return this._simpleValue;
	}

	@Override
	public Integer getValueAsInt()
	{
		Integer result = null;

		if (this._simpleValue != null)
		{
			// Parses the stored text; for example, "42" gives 42. Text that is not a decimal
			// integer makes Integer.valueOf throw NumberFormatException.
			result = Integer.valueOf(this._simpleValue);
		}

		return result;
	}

	@Override
	public List<String> getValues()
	{
		return Arrays.asList(this._simpleValue);
	}

	@Override
	public boolean hasValue()
	{
		return (this._simpleValue != null);
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Mixes the value id into the base hash and leaves out the level id that equals also
		// compares.
		result = 31 * result + ((this._appParameterValueId == null) ? 0 : this._appParameterValueId.hashCode());
		return result;
	}

	public void setSimpleValue(String value)
	{
		this._simpleValue = value;
	}
}
