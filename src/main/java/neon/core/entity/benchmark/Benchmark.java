/*
 * Records one run of a benchmark: who ran it, on which device and release, when it started and
 * ended, and the steps it collected, tied to the BenchmarkDefinition it follows. Steps are
 * appended with addStep into a list that is also exposed directly. Equality rests on a random UUID
 * drawn in the constructor, so each constructed run differs from every other whatever its fields.
 * For Linear definitions an unset end date is derived from the latest step end, and the total
 * operation time builds on that derived value.
 */
package neon.core.entity.benchmark;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import neon.core.entity.EntityType;

public class Benchmark extends EntityElement
{
	private static final Entity _entity;
	
	static
	{
		_entity = EntityType.Benchmark.getEntity();		
	}

	private Integer _benchmarkId;
	
	public List<BenchmarkStep> _benchmarkStepsList;	

	private Integer _appUserId;
	private Integer _benchmarkDefinitionId;
	private Date _dateStart;
	private Date _dateEnd;
	private String _deviceNumber;
	private String _releaseVersion;
	private Integer _versionId;	
	private UUID _uniqueId;	
	private BenchmarkDefinition _benchmarkDefinition;
	
	public Benchmark(Integer appUserId, Integer benchmarkDefinitionId, Date dateStart, Date dateEnd, String deviceNumber, String releaseVersion, Integer versionId, BenchmarkDefinition benchmarkDefinition)
	{		
		super(EntityState.New, _entity);

		_benchmarkStepsList = new ArrayList<BenchmarkStep>();

		_appUserId = appUserId;
		_benchmarkDefinitionId = benchmarkDefinitionId;
		_dateStart = dateStart;
		_dateEnd = dateEnd;
		_deviceNumber = deviceNumber;
		_releaseVersion = releaseVersion;
		_versionId = versionId;		
		// Random per instance; equals and hashCode depend on it, while the id set later through
		// setBenchmarkId does not.
		_uniqueId = UUID.randomUUID();
		_benchmarkDefinition = benchmarkDefinition;
	}	

	public void addStep(BenchmarkStep step)
	{
		_benchmarkStepsList.add(step);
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
							final Benchmark entityFromEntityBase = (Benchmark) entity;

							equal = _uniqueId == null ? entityFromEntityBase._uniqueId == null : _uniqueId.equals(entityFromEntityBase._uniqueId);
					}
			}

			return equal;
	}

	public Integer getAppUserId()
	{
		return _appUserId;
	}

	public void setAppUserId(Integer value)
	{
		_appUserId = value;
	}

	public BenchmarkDefinition getBenchmarkDefinition()
	{
		return _benchmarkDefinition;
	}

	public Integer getBenchmarkDefinitionId()
	{
		return _benchmarkDefinitionId;
	}

	public Integer getBenchmarkId()
	{
		return _benchmarkId;
	}

	public void setBenchmarkId(Integer value)
	{
		_benchmarkId = value;
	}

	public List<BenchmarkStep> getBenchmarkStepsList()
	{
		return _benchmarkStepsList;
	}

	public Date getDateEnd()
	{
		Date result = _dateEnd;

		// The definition must be set whenever no end date is stored, because its type id is read
		// here. For any non-Linear type with no stored end date, null is returned.
		if ((_dateEnd == null) && (_benchmarkDefinition.getBenchmarkTypeId() == BenchmarkType.Linear.getValue()))
		{
			// Starts from the run start and keeps the latest non-null step end after it; e.g.
			// start 1000 with steps ending 3000 and 2000 gives 3000, and no finished steps give
			// the start itself.
			result = _dateStart;

			for (BenchmarkStep step : _benchmarkStepsList)
			{
				Date tmpDate = step.getDateEnd();

				if ((tmpDate != null) && tmpDate.after(result))
				{
					result = tmpDate;
				}
			}
		}

		return result;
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

	public String getDeviceNumber()
	{
		return _deviceNumber;
	}

	public String getReleaseVersion()
	{
		return _releaseVersion;
	}

	public Integer getTotalOperationTime()
	{
		Date result = getDateEnd();

		// Difference of the getTime values of the end (possibly derived) and the start, narrowed
		// to int; e.g. 1000 to 4500 gives 3500. A null end yields null, and spans beyond the int
		// range wrap on the cast.
		return result == null ? null : (int)(result.getTime() - _dateStart.getTime());
	}

	public Integer getVersionId()
	{
		return _versionId;
	}

	public int hashCode ()
	{
			int result = super.hashCode();

			result = 31 * result + (_uniqueId == null ? 0 : _uniqueId.hashCode());

			return result;
	}
}
