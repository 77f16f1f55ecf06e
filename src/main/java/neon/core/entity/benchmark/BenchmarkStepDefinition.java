/*
 * Describes one step of a benchmark definition: which entity and element, and optionally which
 * feature entity and element, trigger it, in which container, plus its name and ordinal.
 * BenchmarkDefinition.getStepDefinition reads these fields to choose a step, and isFirst and
 * isLast compare this step's id with the ends of the owning definition's step list. The
 * constructor stores the owner reference but does not add the step to that list.
 */
package neon.core.entity.benchmark;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import neon.core.entity.EntityType;

public class BenchmarkStepDefinition extends EntityElement
{
	private static final Entity _entity;
	static
	{
		_entity = EntityType.BenchmarkStepDefinition.getEntity();			
	}

	private Integer _benchmarkDefinitionId;
	private Integer _benchmarkStepDefinitionId;
	/**
	 * Null makes the step apply in any container; otherwise it names the base container, read
	 * according to _useInContainerCopies.
	 */
	private Integer _containerBaseId;
	/**
	 * -1 acts as a wildcard here and in _featureEntityElementId when spot benchmarks are searched.
	 */
	private Integer _entityElementId;
	private Integer _entityId;
	private Integer _featureEntityElementId;
	private Integer _featureEntityId;
	private String _name;
	private Integer _ordinal;
	/**
	 * 0 limits the step to the base container itself, 1 also admits copies of it; any other value
	 * keeps getStepDefinition from choosing the step.
	 */
	private Integer _useInContainerCopies;
	
	private BenchmarkDefinition _benchmarkDefinition;
	
	public BenchmarkStepDefinition()
	{
		// Leaves every field null, including the owning definition, which isFirst and isLast need
		// set through setBenchmarkDefinition first.
		super(EntityState.New, _entity);
	}

	public BenchmarkStepDefinition(BenchmarkDefinition benchmarkDefinition, Integer benchmarkDefinitionId, Integer benchmarkStepDefinitionId, Integer containerBaseId, Integer entityElementId, Integer entityId, Integer featureEntityElementId, Integer featureEntityId, String name, Integer ordinal, Integer useInContainerCopies)
	{
		super(EntityState.New, _entity);

		_benchmarkDefinitionId = benchmarkDefinitionId;
		_benchmarkStepDefinitionId = benchmarkStepDefinitionId;
		_containerBaseId = containerBaseId;
		_entityElementId = entityElementId;
		_entityId = entityId;
		_featureEntityElementId = featureEntityElementId;
		_featureEntityId = featureEntityId;
		_name = name;
		_ordinal = ordinal;
		_useInContainerCopies = useInContainerCopies;
		_benchmarkDefinition = benchmarkDefinition;
	} 

	public BenchmarkDefinition getBenchmarkDefinition()
	{
		return _benchmarkDefinition;
	}

	public void setBenchmarkDefinition(BenchmarkDefinition value)
	{
		_benchmarkDefinition = value;
	}

	public Integer getBenchmarkDefinitionId()
	{
		return _benchmarkDefinitionId;
	}

	public void setBenchmarkDefinitionId(Integer value)
	{
		_benchmarkDefinitionId = value;
	}

	public Integer getBenchmarkStepDefinitionId()
	{
		return _benchmarkStepDefinitionId;
	}

	public void setBenchmarkStepDefinitionId(Integer value)
	{
		_benchmarkStepDefinitionId = value;
	}

	public Integer getContainerBaseId()
	{
		return _containerBaseId;
	}

	public void setContainerBaseId(Integer value)
	{
		_containerBaseId = value;
	}

	public Integer getEntityElementId()
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer value)
	{
		_entityElementId = value;
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(Integer value)
	{
		_entityId = value;
	}

	public Integer getFeatureEntityElementId()
	{
		return _featureEntityElementId;
	}

	public void setFeatureEntityElementId(Integer value)
	{
		_featureEntityElementId = value;
	}

	public Integer getFeatureEntityId()
	{
		return _featureEntityId;
	}

	public void setFeatureEntityId(Integer value)
	{
		_featureEntityId = value;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}

	public Integer getOrdinal()
	{
		return _ordinal;
	}

	public void setOrdinal(Integer value)
	{
		_ordinal = value;
	}

	public Integer getUseInContainerCopies()
	{
		return _useInContainerCopies;
	}

	public void setUseInContainerCopies(Integer value)
	{
		_useInContainerCopies = value;
	}	

	public boolean isFirst()
	{
		// Reads the owner's current list, so adding or reordering steps there changes the answer.
		return _benchmarkDefinition.getFirstStepDefinitionId() == _benchmarkStepDefinitionId;
	}

	public boolean isLast()
	{
		return _benchmarkDefinition.getLastStepDefinitionId() == _benchmarkStepDefinitionId;
	}
}
