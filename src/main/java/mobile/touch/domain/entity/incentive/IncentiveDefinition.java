/*
 * Holds one incentive definition as an entity element. Most fields are plain values set by the
 * loader or callers. Two values are loaded lazily and cached in fields: the system type, resolved
 * from its id, and an HTML presentation attribute value, read from the attribute value repository.
 * `find` loads a definition by its id through the shared entity finder. `setIncentiveSystemTypeId`
 * drops the cached type, so the next `getIncentiveSystemType` loads the type for the new id.
 */
package mobile.touch.domain.entity.incentive;

import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.rules.Rule;

/**
 * Entity element for the incentive definition entity type. Every field uses a wrapper type, so an
 * unset value stays null rather than defaulting to zero or false.
 */
public class IncentiveDefinition
    extends TouchEntityElement
{
    private Integer _incentiveDefinitionId;
    private String _name;
    private Integer _incentiveSystemTypeId;
    /**
     * Cache for the type resolved from `_incentiveSystemTypeId`. Only `getIncentiveSystemType`
     * fills it and only `setIncentiveSystemTypeId` clears it.
     */
    private IncentiveSystemType _incentiveSystemType;
    private ActionDefinitionSchedule _actionDefinitionSchedule;
    private Integer _actionDefinitionAvailabilityId;
    private Integer _statusId;
    private Integer _resultsStatusWorkflowDefinitonId;
    private Integer _gracePeriodDays;
    private Integer _creatorPartyRoleId;
    /**
     * The definition's formula rule. `IncentiveManager` initializes it against each incentive
     * before building the component dependency maps.
     */
    private Rule _transformedFormula;
    private String _description;
    private Boolean _isCalculatedFromHierarchy;
    private Integer _incentiveRankingDefinitionId;
    private String _incentiveRankingDefinitionName;
    private IncentiveMeasure _incentiveMeasureType;
    /**
     * Cache for `getHTMLPresentation`. No setter assigns it, so it is set only by that getter's
     * repository lookup.
     */
    private AttributeHTMLValue _htmlPresentation;
    
    /**
     * One entity descriptor shared by every instance; it is passed both to the base constructor
     * and to the finder in `find`.
     */
    private static final Entity _entity = EntityType.IncentiveDefinition.getEntity();
    
    
    public IncentiveDefinition()
    {
        super(_entity);
    }
    
    
    /**
     * Builds an identity on the `IncentiveDefinitionId` column and casts whatever the finder
     * returns for this entity to `IncentiveDefinition`.
     */
    public static IncentiveDefinition find(int incentiveDefinitonId)
        throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("IncentiveDefinitionId", incentiveDefinitonId);
        return (IncentiveDefinition) EntityElementFinder.find(entityIdentity, _entity);
    }
    
    
    public Integer getActionDefinitionAvailabilityId()
    {
        return _actionDefinitionAvailabilityId;
    }

    public void setActionDefinitionAvailabilityId(Integer _actionDefinitionAvailabilityId)
    {
        this._actionDefinitionAvailabilityId = _actionDefinitionAvailabilityId;
    }
    
    public ActionDefinitionSchedule getActionDefinitionSchedule()
    {
        return _actionDefinitionSchedule;
    }

    public void setActionDefinitionSchedule(ActionDefinitionSchedule _actionDefinitionSchedule)
    {
        this._actionDefinitionSchedule = _actionDefinitionSchedule;
    }

    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public void setCreatorPartyRoleId(Integer _creatorPartyRoleId)
    {
        this._creatorPartyRoleId = _creatorPartyRoleId;
    }

    public String getDescription()
    {
        return _description;
    }
    
    public void setDescription(String description)
    {
        _description = description;
    }

    public Integer getGracePeriodDays()
    {
        return _gracePeriodDays;
    }

    public void setGracePeriodDays(Integer _gracePeriodDays)
    {
        this._gracePeriodDays = _gracePeriodDays;
    }
    
    /**
     * Loads lazily, and only once an id is set; without an id it returns the field, which is still
     * null. If the repository yields null the field stays null, so the next call queries again.
     */
    @Nullable
    public AttributeHTMLValue getHTMLPresentation()
        throws Exception
    {
        if (_htmlPresentation == null && _incentiveDefinitionId != null)
        {
            // The repository is fetched by the attribute value entity's numeric value and cast to
            // its concrete type.
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory
                    .getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
            
            // The lookup uses a fixed attribute id, this entity type and this definition's id, and
            // passes the definition itself as the owner of the loaded value.
            _htmlPresentation = (AttributeHTMLValue)attributeValueRepository
                    .findAttributeValueEntity(100279,
                            EntityType.IncentiveDefinition.getValue(), _incentiveDefinitionId, this);
        }
        
        return _htmlPresentation;
    }

    public Integer getIncentiveDefinitionId()
    {
        return _incentiveDefinitionId;
    }

    public void setIncentiveDefinitionId(Integer _incentiveDefinitionId)
    {
        this._incentiveDefinitionId = _incentiveDefinitionId;
    }
    
    public IncentiveMeasure getIncentiveMeasureType()
    {
        return _incentiveMeasureType;
    }
    
    public void setIncentiveMeasureType(IncentiveMeasure incentiveMeasureType)
    {
        _incentiveMeasureType = incentiveMeasureType;
    }

    public Integer getIncentiveRankingDefinitionId()
    {
        return _incentiveRankingDefinitionId;
    }

    public void setIncentiveRankingDefinitionId(Integer incentiveRankingDefinitionId)
    {
        this._incentiveRankingDefinitionId = incentiveRankingDefinitionId;
    }

    public String getIncentiveRankingDefinitionName()
    {
        return _incentiveRankingDefinitionName;
    }

    public void setIncentiveRankingDefinitionName(String incentiveRankingDefinitionName)
    {
        _incentiveRankingDefinitionName = incentiveRankingDefinitionName;
    }
    
    /**
     * Returns null while `_incentiveSystemTypeId` is null. Otherwise the first call unboxes the id
     * for `IncentiveSystemType.find` and caches the result, and later calls return the cached
     * object.
     */
    public IncentiveSystemType getIncentiveSystemType()
        throws Exception
    {
        if (_incentiveSystemTypeId != null && _incentiveSystemType == null)
        {
            _incentiveSystemType = IncentiveSystemType.find(_incentiveSystemTypeId);
        }
        
        return _incentiveSystemType;
    }

    public Integer getIncentiveSystemTypeId()
    {
        return _incentiveSystemTypeId;
    }

    public void setIncentiveSystemTypeId(Integer _incentiveSystemTypeId)
    {
        this._incentiveSystemTypeId = _incentiveSystemTypeId;
        // Clears the cache so a type loaded for the previous id is never returned after the id
        // changes.
        _incentiveSystemType = null;
    }

    public Boolean getIsCalculatedFromHierarchy()
    {
        return _isCalculatedFromHierarchy;
    }

    public void setIsCalculatedFromHierarchy(Boolean isCalculatedFromHierarchy)
    {
        _isCalculatedFromHierarchy = isCalculatedFromHierarchy;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Integer getResultsStatusWorkflowDefinitonId()
    {
        return _resultsStatusWorkflowDefinitonId;
    }

    public void setResultsStatusWorkflowDefinitonId(Integer _resultsStatusWorkflowDefinitonId)
    {
        this._resultsStatusWorkflowDefinitonId = _resultsStatusWorkflowDefinitonId;
    }

    public Integer getStatusId()
    {
        return _statusId;
    }

    public void setStatusId(Integer _statusId)
    {
        this._statusId = _statusId;
    }

    public Rule getTransformedFormula()
    {
        return _transformedFormula;
    }

    public void setTransformedFormula(Rule transformedFormula)
    {
        _transformedFormula = transformedFormula;
    }
    
}
