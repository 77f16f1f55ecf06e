/*
 * Holds one communication task as a persistable entity element: its ids, execution state,
 * mandatory flag, lack, display name and icon, links to detail and linked entities, and a set of
 * RAO indicators. The constructor takes a fresh id from the table pool when none is given, then
 * derives indicators from the task definition's availability result. A task built without an id is
 * kept reported as New until it is marked persisted, after which an Unchanged or Changed request
 * is stored as Changed. Deleting a task also marks each of its indicators Deleted. Equality rests
 * only on the task id, while isSimilarTask compares the link and detail keys of two different
 * tasks.
 */
package mobile.touch.domain.entity.communication;

import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityResult;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class CommunicationTask extends TouchPersistanceEntityElement
{
	/**
	 * Builds an identity from the CommunicationTaskId column and the given id, looks it up through
	 * EntityElementFinder with the shared entity descriptor, and casts the result; any lookup
	 * failure propagates as an exception.
	 */
	public static CommunicationTask find(int communicationTaskId)
		throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("CommunicationTaskId", communicationTaskId);
		return (CommunicationTask)EntityElementFinder.find(entityIdentity, _entity);
	}

	public CommunicationTask(Integer communicationTaskId, @Nullable Integer communicationStepElementId,
			 Integer communicationStepElementDefinitionId, int communicationContentTypeId,
			 int entityElementId, int executeState, boolean isMandatory,
			 CommunicationLack communicationLack, Integer iconId, String name,
			 Integer detailEntityId, Integer detailEntityElementId, CommunicationTaskDefinitionInfo taskDefinitionInfo,
			 Integer auditedCommunicationTaskId, Collection<CommunicationTaskRAOIndicator> raoIndicatorCollection)
		throws Exception
	{
		super(_entity, null);

		// A null or zero id marks the task New, and any other id starts it Unchanged. This call
		// goes through the overridden setState while _isNew still has its default false, so none
		// of the override's new-task branches apply yet.
		this.setState(communicationTaskId == null || communicationTaskId == 0
			? EntityState.New
			: EntityState.Unchanged);

		this._communicationTaskId = communicationTaskId;
		// The id as passed decides newness before a pool id replaces it; setState relies on this
		// flag later.
		this._isNew = this._communicationTaskId == null || this._communicationTaskId == 0;
		if (this._isNew)
		{
			// A new task takes the next unique id for the dbo_CommunicationTask table, so the
			// indicators built below already carry that id. Example: id 0 is passed, and the value
			// the pool returns becomes _communicationTaskId.
			TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
			TablePool tablePool = tablePoolRepository.getNextUniqueId("dbo_CommunicationTask");
			this._communicationTaskId = tablePool.getTableUniqueId();
		}
		this._communicationStepElementId = communicationStepElementId;
		this._communicationStepElementDefinitionId = communicationStepElementDefinitionId;
		this._communicationContentTypeId = communicationContentTypeId;
		this._entityElementId = entityElementId;
		this._executeState = executeState;
		this._isMandatory = isMandatory;
		this._communicationLack = communicationLack;
		this._iconId = iconId;
		this._name = name;
		this._detailEntityId = detailEntityId;
		this._detailEntityElementId = detailEntityElementId;
		this._taskDefinitionInfo = taskDefinitionInfo;
		// The set stays null when no indicators are passed and the definition yields none.
		if (raoIndicatorCollection != null)
		{
			this.addAllRaoIndicator(raoIndicatorCollection);
		}
		// Without a definition, execution availability keeps its default false and no indicators
		// are derived; setTaskDefinitionInfo can supply one later. Unlike that method, this path
		// takes realization availability for every content type.
		if (this._taskDefinitionInfo != null)
		{
			this._isExecutionAvailable = this._taskDefinitionInfo.isRealizationAvailable();
			// _isNew is already set here, so a task loaded with an id becomes Changed when its
			// definition adds indicators.
			this.updateRAOIndicatorCollection();
		}

		this._auditedCommunicationTaskId = auditedCommunicationTaskId;
	}
	
	/**
	 * Creates the set on first use; as a HashSet it drops indicators equal, by their own equals,
	 * to ones already held.
	 */
	public void addAllRaoIndicator(Collection<CommunicationTaskRAOIndicator> raoIndicatorCollection)
	{
		if (this._raoIndicatorCollection == null)
		{
			this._raoIndicatorCollection = new HashSet<CommunicationTaskRAOIndicator>();
		}
		this._raoIndicatorCollection.addAll(raoIndicatorCollection);
	}
	
	/**
	 * Uses the same lazy creation and duplicate handling as addAllRaoIndicator.
	 */
	public void addRaoIndicator(CommunicationTaskRAOIndicator raoIndicator)
	{
		if (this._raoIndicatorCollection == null)
		{
			this._raoIndicatorCollection = new HashSet<CommunicationTaskRAOIndicator>();
		}
		this._raoIndicatorCollection.add(raoIndicator);
	}
	
	/**
	 * Two tasks are equal when they have the same class and their ids are equal or both null; no
	 * other field takes part.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (this == object)
		{
			return true;
		}
		if (object == null || this.getClass() != object.getClass())
		{
			return false;
		}

		CommunicationTask other = (CommunicationTask)object;
		if (this._communicationTaskId == null)
		{
			if (other._communicationTaskId != null)
			{
				return false;
			}
		}
		else if (!this._communicationTaskId.equals(other._communicationTaskId))
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns null when no definition is set.
	 */
	public Integer getAdditionalContextEntityElementId()
	{
		Integer integer = null;

		if (this._taskDefinitionInfo != null)
		{
			integer = this._taskDefinitionInfo.getAdditionalContextEntityElementId();
		}

		return integer;
	}

	public CommunicationTask getAuditTask()
	{
		return this._auditTask;
	}

	public void setAuditTask(CommunicationTask auditTask)
	{
		this._auditTask = auditTask;
	}

	public Integer getAuditedCommunicationTaskId()
	{
		return this._auditedCommunicationTaskId;
	}


	public int getCommunicationContentTypeId()
	{
		return this._communicationContentTypeId;
	}

	public CommunicationLack getCommunicationLack()
	{
		return this._communicationLack;
	}

	public void setCommunicationLack(CommunicationLack communicationLack)
	{
		this._communicationLack = communicationLack;
	}

	public Integer getCommunicationStepElementDefinitionId()
	{
		return this._communicationStepElementDefinitionId;
	}

	public Integer getCommunicationStepElementId()
	{
		return this._communicationStepElementId;
	}

	public Integer getCommunicationTaskId()
	{
		return this._communicationTaskId;
	}

	/**
	 * equals and hashCode read this id, so changing it changes how the task matches in hashed
	 * collections.
	 */
	public void setCommunicationTaskId(Integer communicationTaskId)
	{
		this._communicationTaskId = communicationTaskId;
	}

	public Integer getDetailEntityElementId()
	{
		return this._detailEntityElementId;
	}

	public void setDetailEntityElementId(Integer detailEntityElementId)
	{
		this._detailEntityElementId = detailEntityElementId;
	}

	public Integer getDetailEntityId()
	{
		return this._detailEntityId;
	}

	public void setDetailEntityId(Integer detailEntityId)
	{
		this._detailEntityId = detailEntityId;
	}

	public int getEntityElementId()
	{
		return this._entityElementId;
	}

	public int getExecuteState()
	{
		return this._executeState;
	}

	public void setExecuteState(int executeState)
	{
		// Only a real change of value moves the state. Example: an Unchanged task set from 2 to 3
		// becomes Changed, and setting 3 again leaves the state alone; a New task stays New.
		boolean isDataChanged = this._executeState != executeState;
		this._executeState = executeState;

		if (isDataChanged && this.getState() != EntityState.New)
		{
			this.setState(EntityState.Changed);
		}
	}

	public Integer getIconId()
	{
		return this._iconId;
	}

	public void setIconId(Integer iconId)
	{
		this._iconId = iconId;
	}

	public String getLackReasonName()
	{
		return this._lackReasonName;
	}

	public void setLackReasonName(String lackReasonName)
	{
		this._lackReasonName = lackReasonName;
	}

	public Integer getLinkedEntityElementId()
	{
		return this._linkedEntityElementId;
	}

	public void setLinkedEntityElementId(Integer linkedEntityElementId)
	{
		this._linkedEntityElementId = linkedEntityElementId;
	}

	public Integer getLinkedEntityId()
	{
		return this._linkedEntityId;
	}

	public void setLinkedEntityId(Integer linkedEntityId)
	{
		this._linkedEntityId = linkedEntityId;
	}

	public Object getLinkedObject()
	{
		return this._linkedObject;
	}

	public void setLinkedObject(Object linkedObject)
	{
		this._linkedObject = linkedObject;
	}

	public String getName()
	{
		return this._name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public Collection<CommunicationTaskRAOIndicator> getRaoIndicatorCollection()
	{
		return this._raoIndicatorCollection;
	}

	public CommunicationTaskDefinitionInfo getTaskDefinitionInfo()
	{
		return this._taskDefinitionInfo;
	}

	public void setTaskDefinitionInfo(CommunicationTaskDefinitionInfo taskInfo)
	{
		// Takes effect only on the first call; once a definition is set, later calls are ignored.
		// taskInfo must be non-null, as its name, icon and availability result are read.
		if (this._taskDefinitionInfo == null)
		{
			this._taskDefinitionInfo = taskInfo;

			// For content types 3, 8 and 4 the definition's name and icon replace the ones given.
			if (this._communicationContentTypeId == 3
				|| this._communicationContentTypeId == 8
				|| this._communicationContentTypeId == 4)
			{
				this.setName(taskInfo.getName());
				this.setIconId(taskInfo.getIconId());
			}

			// Content types 5 and 9 keep their current execution availability instead of taking it
			// from the definition.
			if (this._communicationContentTypeId != 5 
				&& this._communicationContentTypeId != 9)
			{
				this._isExecutionAvailable = this._taskDefinitionInfo.isRealizationAvailable();
			}
			this.updateRAOIndicatorCollection();
		}
	}

	@Override
	public int hashCode()
	{
		// Combines the superclass hash with the task id's hash, using zero for a null id.
		int prime = 31;
		int result = super.hashCode();
		result = prime * result
			+ (this._communicationTaskId == null ? 0 : this._communicationTaskId.hashCode());

		return result;
	}

	public boolean isAdditionalExecutionLevelDefined()
	{
		boolean result = false;

		// True only when a definition is present and it names an execution level element.
		if (this._taskDefinitionInfo != null)
		{
			result = this._taskDefinitionInfo.getExecutionLevelElementId() != null;
		}

		return result;
	}

	/**
	 * Określa czy dla zadania dostępne jest zarejestrowanie kolejnego (wielokrotnego) zdarzenia.
	 */
	public boolean isAllowMultipleExecutionInCommunication()
	{
		// Needs a definition that allows multiple execution, with either no multiplicity set or
		// one reported as multi.
		boolean result = this._taskDefinitionInfo != null
			&& this._taskDefinitionInfo.isAllowMultipleExecutionInCommunication()
			&& (this._taskDefinitionInfo.getMultiplicity() == null
			|| this._taskDefinitionInfo.MultiplicityIsMulti());

		return result;
	}

	public boolean isExecutionAvailable()
	{
		return this._isExecutionAvailable;
	}

	public void setExecutionAvailable(boolean isExecutionAvailable)
	{
		this._isExecutionAvailable = isExecutionAvailable;
	}

	public boolean isMandatory()
	{
		return this._isMandatory;
	}

	public void setMandatory(boolean isMandatory)
	{
		this._isMandatory = isMandatory;
	}

	public boolean isPersisted()
	{
		return this._persisted;
	}

	public void setPersisted(boolean persisted)
	{
		this._persisted = persisted;
	}

	/**
	 * @param other Zadanie z którym porównywane jest zadanie bieżące.
	 */
	public boolean isSimilarTask(CommunicationTask other)
	{
		// Similar means a different task id with the same entity element id and matching detail
		// and linked entity ids and element ids, where two nulls count as a match.
		if(this == other)
		{
			return true;
		}

		if(other == null)
		{
			return false;
		}

		if(this.getClass() != other.getClass())
		{
			return false;
		}

		// Zadania o tym samym identyfikatorze nie są traktowane jako podobne.
		if(this._communicationTaskId.equals(other._communicationTaskId))
		{
			return false;
		}

		// Example: tasks with ids 7 and 8, both for element 12, with no detail ids and linked
		// entity id 4 on each, are similar.
		if(this._entityElementId != other._entityElementId)
		{
			return false;
		}

		// Each of the four optional keys below is checked the same way: equal values, or null on
		// both sides.
		if(this._detailEntityElementId != null)
		{
			if(!this._detailEntityElementId.equals(other._detailEntityElementId))
			{
				return false;
			}
		}
		else
		{
			if(other._detailEntityElementId != null)
			{
				return false;
			}
		}

		if(this._detailEntityId != null)
		{
			if(!this._detailEntityId.equals(other._detailEntityId))
			{
				return false;
			}
		}
		else
		{
			if(other._detailEntityId != null)
			{
				return false;
			}
		}

		if(this._linkedEntityElementId != null)
		{
			if(!this._linkedEntityElementId.equals(other._linkedEntityElementId))
			{
				return false;
			}
		}
		else
		{
			if(other._linkedEntityElementId != null)
			{
				return false;
			}
		}

		if(this._linkedEntityId != null)
		{
			if(!this._linkedEntityId.equals(other._linkedEntityId))
			{
				return false;
			}
		}
		else
		{
			if(other._linkedEntityId != null)
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public void setState(EntityState value)
	{
		// Deleting a task cascades Deleted to every indicator in its set; the task itself is then
		// set to Deleted as requested.
		if (value.equals(EntityState.Deleted))
		{
			if (this._raoIndicatorCollection != null)
			{
				Iterator<CommunicationTaskRAOIndicator> iterator = this._raoIndicatorCollection.iterator();
				while (iterator.hasNext())
				{
					CommunicationTaskRAOIndicator raoIndicator = iterator.next();
					raoIndicator.setState(value);
				}
			}
		}
		else if (this._isNew && value.equals(EntityState.Unchanged))
		{
			// A task created without an id never keeps Unchanged: before it is persisted it stays
			// New, afterwards it becomes Changed.
			if(this._persisted)
			{
				value = EntityState.Changed;
			}
			else
			{
				value = EntityState.New;
			}
		}
		else if (this._isNew && !_persisted && value.equals(EntityState.Changed))
		{
			// Example: a new task with _persisted false given Changed stores New; after
			// setPersisted(true) the same call stores Changed.
			value = EntityState.New;
		}
		
		super.setState(value);
	}

	/**
	 * Adds one indicator per valid feature element id from the definition's availability result,
	 * each tagged with this task's id, and returns early when there is no result or no valid
	 * elements.
	 */
	private void updateRAOIndicatorCollection()
	{
		AvailabilityResult availabilityResult = 
			this._taskDefinitionInfo.getAvailabilityResult();
		if (availabilityResult == null 
			|| !availabilityResult.hasValidFeatureElements())
		{
			return;
		}
		
		if (this._raoIndicatorCollection == null)
		{
			this._raoIndicatorCollection = new HashSet<CommunicationTaskRAOIndicator>();
		}

		boolean changed = false;
		
		Collection<Integer> validFeatureElements = availabilityResult.getValidFeatureElements();
		for (Integer value : validFeatureElements)
		{
			CommunicationTaskRAOIndicator communicationTaskRAOIndicator =
				new CommunicationTaskRAOIndicator();
			communicationTaskRAOIndicator.setRAOIndicatorId(value);
			communicationTaskRAOIndicator.setCommunicationTaskId(this._communicationTaskId);
			// add returns false for an indicator already in the set, so changed stays false when
			// every id was already present.
			changed |= this._raoIndicatorCollection.add(communicationTaskRAOIndicator);
		}
		
		// Only a task that was loaded with an id is marked Changed; a new task keeps its state.
		if (changed && !this._isNew)
		{
			this.setState(EntityState.Changed);
		}
	}

	/**
	 * Kolekcja wskaźników RAO
	 */
	private Collection<CommunicationTaskRAOIndicator> _raoIndicatorCollection;
		
	private final Integer _auditedCommunicationTaskId;

	private int _communicationContentTypeId;

	private CommunicationLack _communicationLack;

	private Integer _communicationStepElementId;

	private Integer _communicationStepElementDefinitionId;

	private Integer _communicationTaskId;

	private Integer _detailEntityElementId;

	private Integer _detailEntityId;

	private int _entityElementId;

	private int _executeState;

	private Integer _iconId;

	/**
	 * Defaults to false; set from the definition's realization availability in the constructor or
	 * setTaskDefinitionInfo, or directly by its setter.
	 */
	private boolean _isExecutionAvailable;

	/**
	 * Flaga wskazuje czy zadanie jest zadaniem wymaganym.
	 */
	private boolean _isMandatory;

	/**
	 * Set only in the constructor, true when the task was built with a null or zero id.
	 */
	private boolean _isNew;

	private String _lackReasonName;

	private Integer _linkedEntityElementId;

	private Integer _linkedEntityId;

	private Object _linkedObject;

	private CommunicationTask _auditTask;

	private String _name;

	/**
	 * Decides in setState whether a new task asked to be Unchanged or Changed is reported as
	 * Changed or New.
	 */
	private boolean _persisted;

	private CommunicationTaskDefinitionInfo _taskDefinitionInfo;
	
	/**
	 * One entity descriptor shared by all tasks, passed to the superclass and used by find.
	 */
	private final static Entity _entity = EntityType.CommunicationTask.getEntity();

}
