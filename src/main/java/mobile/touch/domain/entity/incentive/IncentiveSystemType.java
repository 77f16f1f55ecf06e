/*
 * Holds one incentive system type as an entity element. Its values are set through the full
 * constructor, and apart from the id there are getters only. `find` loads a type by id through the
 * shared entity finder. The two availability checks each read an application parameter for a given
 * system type id, turn it into a boolean and cache the answer on the instance. Only the first call
 * of each check reaches the parameter manager.
 */
package mobile.touch.domain.entity.incentive;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

/**
 * Entity element for the incentive system type entity type. `IncentiveDefinition` loads it lazily
 * by id.
 */
public class IncentiveSystemType
    extends TouchEntityElement
{
    private Integer _incentiveSystemTypeId;
    private String _name;
    private Integer _incentiveSystemKindId;
    private Integer _definitionStatusWorkflowDefinitionId;
    private Integer _resultsStatusWorkflowDefinitonId;
    private Integer _timePeriodTypeId;
    private Integer _gracePeriodDays;
    private Integer _incentiveCalculationSchemeId;
    private Integer _incentiveMeasureId;
    private Integer _isActive;
    private String _description;
    /**
     * Estimation flag taken from the constructor. It is null when the no-argument constructor is
     * used and nothing else sets it.
     */
    private Boolean _allowEstimation;

    /**
     * Cached answer for the logged-user check; null means the parameter has not been read yet.
     */
    private Boolean _icentiveSystemAvailableForLoggedUser;
    /**
     * Cached answer for the superior check; null means the parameter has not been read yet.
     */
    private Boolean _icentiveSystemAvailableForSuperior;
    
    /**
     * Entity descriptor shared by the base constructors and `find`.
     */
    private static final Entity _entity = EntityType.IncentiveSystemType.getEntity();
    
    
    public IncentiveSystemType()
    {
        super(_entity);
    }
    
    
    /**
     * Copies every argument into its field. The two availability caches stay null, so they are
     * read on first use.
     */
    public IncentiveSystemType(Integer incentiveSystemTypeId, String name,
            Integer incentiveSystemKindId, Integer definitionStatusWorkflowDefinitionId,
            Integer resultsStatusWorkflowDefinitonId, Integer timePeriodTypeId,
            Integer gracePeriodDays, Integer incentiveCalculationSchemeId,
            Integer incentiveMeasureId, Integer isActive, String description, Boolean allowEstimation)
    {
        super(_entity);
        
        _incentiveSystemTypeId = incentiveSystemTypeId;
        _name = name;
        _incentiveSystemKindId = incentiveSystemKindId;
        _definitionStatusWorkflowDefinitionId = definitionStatusWorkflowDefinitionId;
        _resultsStatusWorkflowDefinitonId = resultsStatusWorkflowDefinitonId;
        _timePeriodTypeId = timePeriodTypeId;
        _gracePeriodDays = gracePeriodDays;
        _incentiveCalculationSchemeId = incentiveCalculationSchemeId;
        _incentiveMeasureId = incentiveMeasureId;
        _isActive = isActive;
        _description = description;
        _allowEstimation = allowEstimation;
    }
    
    
    /**
     * Builds an identity on the `IncentiveSystemTypeId` column and casts the finder's result for
     * this entity.
     */
    public static IncentiveSystemType find(int incentiveSystemTypeId)
        throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("IncentiveSystemTypeId", incentiveSystemTypeId);
        return (IncentiveSystemType) EntityElementFinder.find(entityIdentity, _entity);
    }
    
    
    public Boolean getAllowEstimation()
    {
        return _allowEstimation;
    }
    
    public Integer getDefinitionStatusWorkflowDefinitionId()
    {
        return _definitionStatusWorkflowDefinitionId;
    }
    
    
    public String getDescription()
    {
        return _description;
    }
    
    public Integer getGracePeriodDays()
    {
        return _gracePeriodDays;
    }
    
    
    /**
     * Reads a fixed application parameter for the given system type id. The result is true only
     * when a value exists and equals 1; a missing value or any other number gives false. The
     * answer is cached after the first call whatever id is passed, so later calls return it
     * without reading the parameter again.
     */
    public boolean getIcentiveSystemAvailableForLoggedUser(Integer incentiveSystemTypeId)
        throws Exception
    {
        boolean result = false;
        if (_icentiveSystemAvailableForLoggedUser == null)
        {
            IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(227), incentiveSystemTypeId);
            if (parameterValue != null && parameterValue.hasValue())
            {
                if (parameterValue.getValueAsInt() == 1)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            
            // Caching false as well as true keeps a missing parameter from being looked up on
            // every call.
            _icentiveSystemAvailableForLoggedUser = result;
            
        }
        else
        {
            result = _icentiveSystemAvailableForLoggedUser;
        }
        
        
        
        return result;
    }
    
    
    /**
     * Same steps as the logged-user check, but with a different fixed parameter and its own cache
     * field. Here too, the first call's answer is returned for every later id.
     */
    public boolean getIcentiveSystemAvailableForSuperior(Integer incentiveSystemTypeId)
        throws Exception
    {
        boolean result = false;
        if (_icentiveSystemAvailableForSuperior == null)
        {
            IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(228), incentiveSystemTypeId);
            if (parameterValue != null && parameterValue.hasValue())
            {
                if (parameterValue.getValueAsInt() == 1)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            
            _icentiveSystemAvailableForSuperior = result;
        }
        else
        {
            result = _icentiveSystemAvailableForSuperior;
        }
        
        
        return result;
    }
    
    
    public Integer getIncentiveCalculationSchemeId()
    {
        return _incentiveCalculationSchemeId;
    }
    
    
    public Integer getIncentiveMeasureId()
    {
        return _incentiveMeasureId;
    }
    
    
    public Integer getIncentiveSystemKindId()
    {
        return _incentiveSystemKindId;
    }
    
    
    public Integer getIncentiveSystemTypeId()
    {
        return _incentiveSystemTypeId;
    }
    
    
    public void setIncentiveSystemTypeId(Integer incentiveSystemTypeId)
    {
        this._incentiveSystemTypeId = incentiveSystemTypeId;
    }

    public Integer getIsActive()
    {
        return _isActive;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public Integer getResultsStatusWorkflowDefinitonId()
    {
        return _resultsStatusWorkflowDefinitonId;
    }
    
    public Integer getTimePeriodTypeId()
    {
        return _timePeriodTypeId;
    }
}
