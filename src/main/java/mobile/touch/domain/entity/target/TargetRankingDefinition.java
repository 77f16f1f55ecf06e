/*
 * Persistent entity element describing a target ranking definition, built empty or from its four
 * values, and loaded by id through a static finder.
 */
package mobile.touch.domain.entity.target;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class TargetRankingDefinition extends TouchPersistanceEntityElement
{
	private static final Entity _entity = EntityType.TargetRankingDefinition.getEntity();

	private Integer _targetRankingDefinitionId;
	private Integer _measureForSequenceId;
	private String _name;
	private Integer _orgStructureLevelRankingScopeId;

    public TargetRankingDefinition()
    {
        super(_entity, null);
    }

    /**
     * Calls the no-argument constructor first so the entity metadata is set before the fields are
     * filled.
     */
    public TargetRankingDefinition(Integer targetRankingDefinitionId, Integer measureForSequenceId, String name,
                                   Integer orgStructureLevelRankingScopeId)
    {
    	this();
    	
    	_measureForSequenceId = measureForSequenceId;
    	_name = name;
    	_orgStructureLevelRankingScopeId = orgStructureLevelRankingScopeId;
    	_targetRankingDefinitionId = targetRankingDefinitionId;
    }

    /*******************************************************************************************
     * ============================== Static Methods ==========================================
     ********************************************************************************************/
    
    public static TargetRankingDefinition find(int id) throws Exception
    {
        // The identity is keyed by the TargetRankingDefinitionId column, and the finder's result
        // is cast to this type, so the finder must return a TargetRankingDefinition for this
        // entity.
        EntityIdentity entityIdentity = new EntityIdentity("TargetRankingDefinitionId", id);
        
        TargetRankingDefinition result = (TargetRankingDefinition)EntityElementFinder.find(
                entityIdentity, _entity);
        
        return result;
    }

    /*******************************************************************************************
     * ============================== Getters and Setters =====================================
     ********************************************************************************************/
    
    
	public Integer getMeasureForSequenceId() 
	{
		return _measureForSequenceId;
	}
}
