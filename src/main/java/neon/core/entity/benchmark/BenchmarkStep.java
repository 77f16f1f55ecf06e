/*
 * Records one measured step of a benchmark run: the run and step definition it belongs to, its own
 * id, start and end dates, the element ids taken from the step definition, a back reference to the
 * run and a UUID. All values come from the constructor and most have setters. The operation time
 * is computed on demand from the two dates rather than stored.
 */
package neon.core.entity.benchmark;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import java.util.UUID;

import neon.core.entity.EntityType;

public class BenchmarkStep extends EntityElement
{
	private final static Entity _entity;
	static
	{
		_entity = EntityType.BenchmarkStep.getEntity();			
	}
	
	private Integer _benchmarkId;
	private Integer _benchmarkStepDefinitionId;
	private Integer _benchmarkStepId;
	private Date _dateEnd;
	private Date _dateStart;
	private Integer _stepDefinitionEntityElementId;
	private Integer _stepDefinitionFeatureEntityElementId;
	private Benchmark _benchmark;
	/**
	 * Taken as given from the constructor; unlike Benchmark, nothing here generates it.
	 */
	private UUID _uuid;
	
	public BenchmarkStep(Integer benchmarkId, Integer benchmarkStepDefinitionId, Integer benchmarkStepId, Date dateStart, Date dateEnd, Integer stepDefinitionEntityElementId, Integer stepDefinitionFeatureEntityElementId, Benchmark benchmark, UUID uuid)
	{		
		super(EntityState.New, _entity);

		_benchmarkId = benchmarkId;

		_benchmarkStepDefinitionId = benchmarkStepDefinitionId;
		_benchmarkStepId = benchmarkStepId;
		// An end date may be null for an unfinished step; Benchmark.getDateEnd skips such steps
		// when deriving a Linear run's end.
		_dateEnd = dateEnd;

		_dateStart = dateStart;
		_stepDefinitionEntityElementId = stepDefinitionEntityElementId;

		_stepDefinitionFeatureEntityElementId = stepDefinitionFeatureEntityElementId;

		_benchmark = benchmark;
		_uuid = uuid;		
	}	

	public Benchmark getBenchmark()
	{
		return _benchmark;
	}

	public Integer getBenchmarkId()
	{
		return _benchmarkId;
	}

	public void setBenchmarkId(Integer value)
	{
		_benchmarkId = value;
	}

	public Integer getBenchmarkStepDefinitionId()
	{
		return _benchmarkStepDefinitionId;
	}

	public void setBenchmarkStepDefinitionId(Integer value)
	{
		_benchmarkStepDefinitionId = value;
	}

	public Integer getBenchmarkStepId()
	{
		return _benchmarkStepId;
	}

	public void setBenchmarkStepId(Integer value)
	{
		_benchmarkStepId = value;
	}

	public Date getDateEnd()
	{
		return _dateEnd;
	}

	public void setDateEnd(Date value)
	{
		_dateEnd = value;
	}

	public Date getDateStart()
	{
		return _dateStart;
	}

	public void setDateStart(Date value)
	{
		_dateStart = value;
	}

	public Integer getOperationTime()
	{
		// Null until an end date exists; otherwise end minus start in getTime units, narrowed to
		// int, e.g. start 2000 and end 2750 give 750. A start date must be present once an end
		// date is set.
		return _dateEnd == null ? null : (int)(_dateEnd.getTime() - _dateStart.getTime());
	}

	public Integer getStepDefinitionEntityElementId()
	{
		return _stepDefinitionEntityElementId;
	}

	public void setStepDefinitionEntityElementId(Integer value)
	{
		_stepDefinitionEntityElementId = value;
	}

	public Integer getStepDefinitionFeatureEntityElementId()
	{
		return _stepDefinitionFeatureEntityElementId;
	}

	public void setStepDefinitionFeatureEntityElementId(Integer value)
	{
		_stepDefinitionFeatureEntityElementId = value;
	}

	public UUID getUuid()
	{
		return _uuid;
	}
}
