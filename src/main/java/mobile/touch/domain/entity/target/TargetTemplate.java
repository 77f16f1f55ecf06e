/*
 * Holds the settings of one target template as an entity element, with plain getters and setters
 * for its ids, flags and names. find loads a template by its id through the shared element finder.
 * Some getters resolve related data on demand and keep it in fields: the target kind, the target
 * type and the threshold set name. The threshold info list is queried again on each call.
 * setThresholdSetId clears the cached set name so the next read reloads it for the new id.
 */
package mobile.touch.domain.entity.target;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.attribute.ThresholdRepository;
import mobile.touch.repository.attribute.ThresholdValueRepository;

public class TargetTemplate
	extends TouchEntityElement
{
	//region Fields
	private static final Entity _entity = EntityType.TargetTemplate.getEntity();
	
	private Integer _availabilityRuleSetId;
	private Integer _calculationRangeId;
	private Integer _dailyTargetModelId;
	private Integer _includeDaysBack;
	private Integer _isCommunicationLevel;
    private boolean _isOngoingRecalculationAvailable;
	private Integer _isPartyRoleLevel;
	private String _name;
	private Integer _partyRoleOwnerDefinitionId;		
	private Integer _targetCalculationMethodId;
	private Integer _targetGroupSetId;
	private String _targetGroupSetName;
	/**
	 * Cache for getTargetKind, filled from _targetKindId on the first read; setTargetKindId does
	 * not reset it.
	 */
	private TargetKind _targetKind;
	private Integer _targetKindId;
	private Integer _targetRankingDefinitionId;
	private Integer _targetTemplateId;
	private Integer _targetTemplateStructureLevelId;
	/**
	 * Cache for getTargetType, resolved from _targetTypeId on first read unless setTargetType has
	 * already supplied it.
	 */
	private TargetType _targetType;
	private Integer _targetTypeId;
	private String _targetTypeName;
	private Integer _thresholdSetId;
	/**
	 * Cache for getThresholdSetName; setThresholdSetId resets it to null so the name of an earlier
	 * set id is not returned.
	 */
	private String _thresholdSetName;
	//endregion
	
	public TargetTemplate()
	{
		super(_entity);
	}
	
	public static TargetTemplate find(int id)
		throws Exception
	{
		// The identity pairs a single key column name with the id, and the finder's result is
		// cast, so a null result stays null.
		EntityIdentity entityIdentity = new EntityIdentity("TargetTemplateId", id);
		return (TargetTemplate)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	//region Properties access
    public Integer getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }

    public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
    {
        _availabilityRuleSetId = availabilityRuleSetId;
    }

    public Integer getCalculationRangeId()
    {
        return _calculationRangeId;
    }

    public void setCalculationRangeId(Integer calculationRangeId)
    {
        _calculationRangeId = calculationRangeId;
    }

    public Integer getDailyTargetModelId()
    {
        return _dailyTargetModelId;
    }

    public void setDailyTargetModelId(Integer dailyTargetModelId)
    {
        _dailyTargetModelId = dailyTargetModelId;
    }

    public Integer getIncludeDaysBack()
    {
        return _includeDaysBack;
    }

    public void setIncludeDaysBack(Integer includeDaysBack)
    {
        _includeDaysBack = includeDaysBack;
    }

    public Integer getIsCommunicationLevel()
    {
        return _isCommunicationLevel;
    }

    public void setIsCommunicationLevel(Integer isCommunicationLevel)
    {
        _isCommunicationLevel = isCommunicationLevel;
    }

    public boolean getIsOngoingRecalculationAvailable()
    {
        return _isOngoingRecalculationAvailable;
    }

    public void setIsOngoingRecalculationAvailable(boolean isOngoingRecalculationAvailable)
    {
        _isOngoingRecalculationAvailable = isOngoingRecalculationAvailable;
    }

    public Integer getIsPartyRoleLevel()
    {
        return _isPartyRoleLevel;
    }

    public void setIsPartyRoleLevel(Integer isPartyRoleLevel)
    {
        _isPartyRoleLevel = isPartyRoleLevel;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Integer getPartyRoleOwnerDefinitionId()
    {
        return _partyRoleOwnerDefinitionId;
    }

    public void setPartyRoleOwnerDefinitionId(Integer partyRoleOwnerDefinitionId)
    {
        _partyRoleOwnerDefinitionId = partyRoleOwnerDefinitionId;
    }

    public Integer getTargetCalculationMethodId()
    {
        return _targetCalculationMethodId;
    }

    public void setTargetCalculationMethodId(Integer targetCalculationMethodId)
    {
        _targetCalculationMethodId = targetCalculationMethodId;
    }

    public Integer getTargetGroupSetId()
    {
        return _targetGroupSetId;
    }

    public void setTargetGroupSetId(Integer targetGroupSetId)
    {
        _targetGroupSetId = targetGroupSetId;
    }

    public String getTargetGroupSetName()
	{
		return _targetGroupSetName;
	}

	public void setTargetGroupSetName(String targetGroupSetName)
	{
		_targetGroupSetName = targetGroupSetName;
	}

	public TargetKind getTargetKind()
    	throws Exception
    {
    	// The lookup runs whenever the cache is null, so a lookup that returned null is repeated
    	// on the next call, and its exceptions reach the caller.
    	if (_targetKind == null)
    	{
    		_targetKind = TargetKind.find(_targetKindId);
    	}
    	
    	return _targetKind;
    }
    
    public Integer getTargetKindId()
    {
        return _targetKindId;
    }

    public void setTargetKindId(Integer targetKindId)
    {
        _targetKindId = targetKindId;
    }

    public Integer getTargetRankingDefinitionId()
    {
        return _targetRankingDefinitionId;
    }

    public void setTargetRankingDefinitionId(Integer targetRankingDefinitionId)
    {
        _targetRankingDefinitionId = targetRankingDefinitionId;
    }

    public TargetStereotype getTargetStereotype()
    	throws Exception
    {
    	// Goes through getTargetKind, so it may trigger the kind lookup and passes on any
    	// exception from it.
    	return this.getTargetKind().getTargetStereotype();
    }

    public Integer getTargetTemplateId()
    {
        return _targetTemplateId;
    }

    public void setTargetTemplateId(Integer targetTemplateId)
    {
        _targetTemplateId = targetTemplateId;
    }

    public Integer getTargetTemplateStructureLevelId()
    {
        return _targetTemplateStructureLevelId;
    }

    public void setTargetTemplateStructureLevelId(Integer targetTemplateStructureLevelId)
    {
        _targetTemplateStructureLevelId = targetTemplateStructureLevelId;
    }

    public TargetType getTargetType()
    {
    	// With no cached type and a null id this returns null; any other id yields a constant,
    	// because TargetType.getType falls back to Unknown. For example, id 14 gives Unknown and
    	// id 2 gives ValueInDocuments.
    	if (_targetType == null && _targetTypeId != null)
			_targetType = TargetType.getType(_targetTypeId);
    	
		return _targetType;
	}

	public void setTargetType(TargetType targetType)
	{
		_targetType = targetType;
	}

	public Integer getTargetTypeId()
    {
        return _targetTypeId;
    }

    public void setTargetTypeId(Integer targetTypeId)
    {
        _targetTypeId = targetTypeId;
    }

    public String getTargetTypeName()
	{
		return _targetTypeName;
	}

	public void setTargetTypeName(String targetTypeName)
	{
		_targetTypeName = targetTypeName;
	}

	public Integer getThresholdSetId()
    {
        return _thresholdSetId;
    }

    public void setThresholdSetId(Integer thresholdSetId)
    {
    	// Clearing the name first makes getThresholdSetName query the repository again for the new
    	// id.
    	_thresholdSetName = null;
        _thresholdSetId = thresholdSetId;
    }

    public List<ThresholdValueRepository.ThresholdInfo> getThresholdSetInfoList() throws Exception
	{
		List<ThresholdValueRepository.ThresholdInfo> result = null;

		ThresholdValueRepository repository = new ThresholdValueRepository(null);

		// Without a set id the method returns null rather than an empty list, so callers must
		// check for null.
		if (_thresholdSetId != null)
		{
			// The query is scoped to this template by passing the TargetTemplate entity type value
			// together with _targetTemplateId. Nothing is cached, so each call goes to the
			// repository.
			result = repository.findInfoList(_thresholdSetId, EntityType.TargetTemplate.getValue(), _targetTemplateId);
		}

        return result;
    }

	public String getThresholdSetName()
		throws Exception
	{
		// The repository is asked only when no name is cached and a set id exists; a null answer
		// is not stored, so it is asked again on the next call.
		if (_thresholdSetName == null && _thresholdSetId != null)
		{
			ThresholdRepository repository = new ThresholdRepository(null);
			_thresholdSetName = repository.getThresholdSetName(_thresholdSetId);
		}

		return _thresholdSetName;
	}
	//endregion
	
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder(1024);

		// Uses the getter so that the type is resolved from its id before printing.
		TargetType targetType = this.getTargetType();

		// Example: id 7, name Promo and type id 2 give "TargetTemplate targetTemplateId=7
		// name=[Promo]", a newline, then the type's own line; a null type prints as null.
		stringBuilder
			.append("TargetTemplate targetTemplateId=")
			.append(_targetTemplateId)
			.append(" name=[")
			.append(_name)
			.append("]\n")
			.append(targetType);

		return stringBuilder.toString();
	}
}
