/*
 * Describes a benchmark: its type code, creation date, logging flag, minimum operation time, name
 * and an ordered list of step definitions. The list is created once and handed out by its getter
 * for callers to fill, and its first and last entries give the ids that step definitions use to
 * learn their position. getStepDefinition picks the step for an entity element and optional
 * feature by first filtering steps by container, then matching ids exactly or, when spot
 * benchmarks are included, with -1 wildcards. Equality and hashing rest on the definition id.
 */
package neon.core.entity.benchmark;

import zallatia.common.Date;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;

import java.util.ArrayList;
import java.util.List;

import neon.core.ContainerOriginalIdentifiersManager;
import neon.core.entity.EntityType;

public class BenchmarkDefinition extends EntityElement
{
	private final static Entity _entity;
	static
	{
		_entity = EntityType.BenchmarkDefinition.getEntity();			
	}
	
	/**
	 * Never replaced, so references obtained from the getter stay live; insertion order decides
	 * which step is first, last, and which wins in getStepDefinition.
	 */
	private final List<BenchmarkStepDefinition> _benchmarkStepDefinitionList = new ArrayList<BenchmarkStepDefinition>();
	private Integer _benchmarkDefinitionId;
	private Integer _benchmarkTypeId;
	private Date _createDate;
	private Integer _logAll;
	private Integer _minOperationTime;
	private String _name;
	
	public BenchmarkDefinition()
	{
		super(EntityState.New, _entity);
	}
	
	/**
	 * @param benchmarkDefinitionId - typeof Integer
	 * @param benchmarkTypeId - typeof Integer - wartosc 1 oznacza BenchmarkType.Linear
	 * @param createDate - typeof Date
	 * @param logAll - typeof Integer
	 * @param minOperationTime - typeof Integer
	 * @param name - typeof String
	 */
	public BenchmarkDefinition(
			Integer benchmarkDefinitionId, Integer benchmarkTypeId, Date createDate, Integer logAll, Integer minOperationTime, String name)
	{		
		super(EntityState.New, _entity);		

		_benchmarkDefinitionId = benchmarkDefinitionId;
		_benchmarkTypeId = benchmarkTypeId;
		_createDate = createDate;
		_logAll = logAll;
		_minOperationTime = minOperationTime;
		_name = name;
	}	

	public boolean equals (final Object entity)
	{
		boolean equal = false;

		if (entity != null)
		{
			if (this == entity)
			{
				equal = true;
			}
			else if (getClass() == entity.getClass())
			{
				final BenchmarkDefinition entityFromEntityBase = (BenchmarkDefinition) entity;

				// Two definitions with null ids count as equal; a subclass instance never equals
				// this class, because the classes must match exactly.
				equal = _benchmarkDefinitionId == null ? entityFromEntityBase._benchmarkDefinitionId == null : _benchmarkDefinitionId.equals(entityFromEntityBase._benchmarkDefinitionId);
			}
		}

		return equal;
	}

	public Integer getBenchmarkDefinitionId()
	{
		return _benchmarkDefinitionId;
	}

	public void setBenchmarkDefinitionId(Integer value)
	{
		_benchmarkDefinitionId = value;
	}

	public List<BenchmarkStepDefinition> getBenchmarkStepDefinitionList()
	{
		return _benchmarkStepDefinitionList;
	}

	public Integer getBenchmarkTypeId()
	{
		return _benchmarkTypeId;
	}

	public void setBenchmarkTypeId(Integer value)
	{
		_benchmarkTypeId = value;
	}

	public Date getCreateDate()
	{
		return _createDate;
	}

	public void setCreateDate(Date value)
	{
		_createDate = value;
	}

	public int getFirstStepDefinitionId()
	{
		// -1 stands for an empty list; otherwise the id of the entry at index 0 is returned, and
		// getLastStepDefinitionId mirrors this with the last entry.
		int result = -1;

		if (!_benchmarkStepDefinitionList.isEmpty())
		{
			result = _benchmarkStepDefinitionList.get(0).getBenchmarkStepDefinitionId();
		}

		return result;
	}

	public int getLastStepDefinitionId()
	{
		int result = -1;

		if (!_benchmarkStepDefinitionList.isEmpty())
		{
			result = _benchmarkStepDefinitionList.get(_benchmarkStepDefinitionList.size() - 1).getBenchmarkStepDefinitionId();
		}

		return result;
	}

	public Integer getLogAll()
	{
		return _logAll;
	}

	public void setLogAll(Integer value)
	{
		_logAll = value;
	}

	public Integer getMinOperationTime()
	{
		return _minOperationTime;
	}

	public void setMinOperationTime(Integer value)
	{
		_minOperationTime = value;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}	

	/**
	 * Szukanie kroku definicji benchmarku
	 * @param entityId - typeof int
	 * @param entityElementId - typeof int
	 * @param featureEntityId - typeof Integer
	 * @param featureEntityElementId - typeof Integer
	 * @param includeSpotBenchmarks - typeof boolean
	 * @param component - typeof IComponent
	 */
	public BenchmarkStepDefinition getStepDefinition(final int entityId, final int entityElementId, final Integer featureEntityId, final Integer featureEntityElementId, boolean includeSpotBenchmarks, IComponent component)
	{
		BenchmarkStepDefinition result = null;		

		Integer containerOriginalId = null;

		IContainer container = null;

		// Without a component the original container id stays null, so only steps with no base
		// container can pass the filter below.
		if (component != null)
		{
			container = component.getContainer();

			// Looks up, through the shared manager, the original id recorded for the component's
			// container; steps bound to a container pass the filter only when this is non-null.
			containerOriginalId = ContainerOriginalIdentifiersManager.getInstance().getContainerOriginalId(container.getContainerId());
		}

		for (BenchmarkStepDefinition stepDefinition : _benchmarkStepDefinitionList)
		{
			boolean properContainer = false;

			Integer stepContainerBaseId = stepDefinition.getContainerBaseId();

			if (stepContainerBaseId == null)
			{
				// A step with no base container applies in every container.
				properContainer = true;
			}
			else if (stepDefinition.getUseInContainerCopies() == 0)
			{
				// Mode 0 accepts only the container whose own id is the base id, and only when an
				// original id is known.
				if ((containerOriginalId != null) && (stepContainerBaseId == container.getContainerId()))
				{
					properContainer = true;
				}
			}
			else if (stepDefinition.getUseInContainerCopies() == 1)
			{
				// Mode 1 also accepts a copy whose recorded original id equals the base id.
				if (((containerOriginalId != null) && (stepContainerBaseId == container.getContainerId())) || ((containerOriginalId != null) && stepContainerBaseId.equals(containerOriginalId)))
				{
					properContainer = true;
				}
			}

			// A step whose mode is neither 0 nor 1, or whose container test failed, is skipped
			// here.
			if (!properContainer)
			{
				continue;
			}

			// Exact match: entity id, element id, feature entity id and feature element id must
			// all agree, where a null feature id matches only null. The first passing step in list
			// order is returned.
			if ((stepDefinition.getEntityId() == entityId) && (stepDefinition.getEntityElementId() == entityElementId) && Binding.objectsEqual(featureEntityId, stepDefinition.getFeatureEntityId()) && Binding.objectsEqual(featureEntityElementId, stepDefinition.getFeatureEntityElementId()))
			{
				result = stepDefinition;

				break;
			}
			else if (includeSpotBenchmarks && (stepDefinition.getEntityId() == entityId) && Binding.objectsEqual(featureEntityId, stepDefinition.getFeatureEntityId()) && ((Binding.objectsEqual(stepDefinition.getEntityElementId(), entityElementId) && Binding.objectsEqual(stepDefinition.getFeatureEntityElementId(), -1)) || (Binding.objectsEqual(stepDefinition.getEntityElementId(), -1) && Binding.objectsEqual(stepDefinition.getFeatureEntityElementId(), -1)) || (Binding.objectsEqual(stepDefinition.getEntityElementId(), -1) && Binding.objectsEqual(stepDefinition.getFeatureEntityElementId(), featureEntityElementId))))
			{
				// Spot match, only when includeSpotBenchmarks is true: entity and feature entity
				// ids must agree, and -1 acts as a wildcard on the element id, the feature element
				// id or both. E.g. for element 7 and feature element 3, steps (7, -1), (-1, -1)
				// and (-1, 3) match while (7, 4) does not. Both tests run per step, so an earlier
				// spot match wins over a later exact one.
				result = stepDefinition;

				break;
			}
		}

		// Null when no step passes, including when the list is empty.
		return result;
	}

	public int hashCode ()
	{
		int result = super.hashCode();

		result = 31 * result + (_benchmarkDefinitionId == null ? 0 : _benchmarkDefinitionId.hashCode());

		return result;
	}
}
