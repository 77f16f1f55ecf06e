/*
 * Models one step of a communication as a persistable entity that owns an ordered list of step
 * elements, each holding communication tasks, and answers lookups across them. Most queries walk
 * the element list in order and stop at the first hit, and several task-id lookups draw a fresh id
 * from the table pool when nothing matches. A CommunicationStepElementService is created on demand
 * by loadElements, the refresh methods or the local consumer promotion lookup. Only after that do
 * getCommunicationExecution, getCommunicationTaskDefinitionInfo and refreshMessageCount have a
 * service to work with. A time log is started by initializeTimeLog, closed and persisted by
 * updateTimeLog, and can be removed by deleteUserSurveyTimeLog.
 */
package mobile.touch.domain.entity.communication;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseIntArray;

import zallatia.common.DateCalculator;
import zallatia.common.Logger;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchFunctionEndpointCall;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.repository.communication.CommunicationStepRepository;
import mobile.touch.repository.message.UserActivityTimeLogRepository;
import mobile.touch.service.CommunicationStepElementService;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;
import neon.core.rules.RulesChecker;

public class CommunicationStep extends TouchPersistanceEntityElement
{

	private static final String CommunicationTaskTableName = "dbo_CommunicationTask";

	/**
	 * Shared entity descriptor for every step: it is passed to the base class, used by both find
	 * methods, and its id keys the time-log lookups.
	 */
	private static final Entity _entity = EntityType.CommunicationStep.getEntity();

	/**
	 * Elements in step order; addElement, getNextElementSequnce and the index lookups all assume
	 * list position follows element sequence.
	 */
	private final List<CommunicationStepElement> _communicationStepElementList = new ArrayList<CommunicationStepElement>();
	/**
	 * Cache from document definition id to a task id generated when no element held a task for
	 * that definition; SparseIntArray.get returns 0 for a missing key, so 0 means "not cached".
	 */
	private SparseIntArray _communicationTaskIdForDocumentDefinition = new SparseIntArray();

	private Integer _communicationStepId;
	private CommunicationStepDefinition _communicationStepDefinition;
	private int _communicationId;
	private int _sequence;
	/**
	 * Holds null before evaluation, then 1 or 0; isMandatory re-evaluates only while it is null or
	 * 1.
	 */
	private Integer _isMandatory;
	/**
	 * Set to -1 by setLackReasonTextForAllTasks, so a lack reason is held either as an id or as
	 * free text, never both.
	 */
	private Integer _lackReasonIdForAllTasks;
	/**
	 * Running sum of activity time from every updateTimeLog call; null until the first one.
	 */
	private Integer _totalTimeSpent;
	private String _lackReasonTextForAllTasks;
	private UserActivityTimeLog _userStepTimeLog;
	private CommunicationStepRepository _communicationStepRepository;
	/**
	 * Created on demand and passed this step, so it works against this step's element list and the
	 * communication execution it was built with.
	 */
	private CommunicationStepElementService _stepElementService;
	private boolean _communicationGoalChanged;
	private final Integer _auditedCommunicationStepId;

	public CommunicationStep(CommunicationStepDefinition communicationStepDefinition,
			Integer communicationStepId, int communicationId, int sequence,
			Integer auditedCommunicationStepId) throws Exception
	{
		super(_entity, null);

		_communicationStepId = communicationStepId;

		// A null or zero id marks a step that is not yet stored; any other id is taken as already
		// persisted and unchanged.
		this.setState((communicationStepId == null || communicationStepId.equals(0))
				? EntityState.New : EntityState.Unchanged);

		// New steps get their id right away from the table pool, so equals, hashCode and the time
		// log can rely on a non-null id from construction on.
		if (_communicationStepId == null || _communicationStepId.equals(0))
		{
			TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
			TablePool nextUniqueId = tablePoolRepository.getNextUniqueId(CommunicationStepTableName);
			_communicationStepId = nextUniqueId.getTableUniqueId();
		}

		_communicationStepDefinition = communicationStepDefinition;
		_communicationId = communicationId;
		_sequence = sequence;
		_auditedCommunicationStepId = auditedCommunicationStepId;
	}

	private static final String CommunicationStepTableName = "dbo_CommunicationStep";

	/**
	 * Loads a step by its primary key through the shared entity finder; the cast assumes the
	 * finder returns a CommunicationStep for this entity.
	 */
	public static CommunicationStep find(int communicationStepId) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("CommunicationStepId", communicationStepId);
		CommunicationStep communicationStep = (CommunicationStep) EntityElementFinder.find(entityIdentity,
				_entity);

		return communicationStep;
	}

	/**
	 * Same lookup, but on any named identifier column plus an IsAudit flag, so one identifier
	 * value can resolve to the audit or non-audit row.
	 */
	public static CommunicationStep find(String entityIdentifierName, int identifierValue,
			boolean isAuditValue) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity(entityIdentifierName, identifierValue);
		entityIdentity.addValue("IsAudit", isAuditValue);
		CommunicationStep communicationStep = (CommunicationStep) EntityElementFinder.find(entityIdentity,
				_entity);

		return communicationStep;
	}

	/**
	 * Inserting before the end shifts the list and then adds one to the sequence of every element
	 * from index onward, the inserted element included; e.g. sequences 1,2,3 and an element with
	 * sequence 2 inserted at index 1 give 1,3,3,4. Any index at or past the size just appends
	 * without touching sequences.
	 */
	public void addElement(int index, CommunicationStepElement communicationStepElement) throws Exception
	{

		if (index < _communicationStepElementList.size())
		{
			_communicationStepElementList.add(index, communicationStepElement);

			for (int i = index; i < _communicationStepElementList.size(); i++)
			{
				CommunicationStepElement element = _communicationStepElementList.get(i);
				int oldIndex = element.getSequence();

				element.setSequence(oldIndex + 1);
			}
		}
		else
		{
			_communicationStepElementList.add(communicationStepElement);
		}
	}

	/**
	 * Deletes the time log of this step, using the one held in memory or else the last log stored
	 * for this entity id and step id; with neither, nothing happens.
	 */
	@TouchFunctionEndpointCall
	public void deleteUserSurveyTimeLog() throws Exception
	{
		if (_userStepTimeLog == null)
		{
			UserActivityTimeLogRepository userActivityTimeLogRepository = new UserActivityTimeLogRepository(
					null);
			Integer lastLogId = userActivityTimeLogRepository.getLastLogId(_entity.getId(),
					_communicationStepId);

			if (lastLogId != null)
			{
				_userStepTimeLog = UserActivityTimeLog.find(lastLogId);
			}
		}

		if (_userStepTimeLog != null)
			_userStepTimeLog.delete();
	}

	/**
	 * Two steps are equal when they have the same class and the same step id, which the
	 * constructor always sets.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		CommunicationStep that = (CommunicationStep) o;

		return _communicationStepId.equals(that._communicationStepId);
	}

	/**
	 * True as soon as any element reports the task id; an empty element list gives false.
	 */
	public boolean existCommunicationTask(Integer communicationTaskId)
	{
		boolean result = false;

		Iterator<CommunicationStepElement> iterator = getCommunicationStepElementList().iterator();
		while (iterator.hasNext() && result == false)
		{
			CommunicationStepElement element = iterator.next();
			result = element.existCommunicationTask(communicationTaskId);
		}

		return result;
	}

	/**
	 * Only elements whose step element entity id matches are asked, in order, and the first
	 * non-null similar task ends the search; null when none matches.
	 */
	public CommunicationTask findSimilarTask(int stepElementEntityId, CommunicationTask communicationTask)
	{
		CommunicationTask similarTask = null;
		Iterator<CommunicationStepElement> iterator = _communicationStepElementList.iterator();
		while (iterator.hasNext() && similarTask == null)
		{
			CommunicationStepElement element = iterator.next();

			if (element.getStepElementEntityId() == stepElementEntityId)
			{
				similarTask = element.findSimilarTask(communicationTask);
			}
		}

		return similarTask;
	}

	public Integer getAuditedCommunicationStepId()
	{
		return _auditedCommunicationStepId;
	}

	/**
	 * Collects the distinct entity element ids of non-deleted consumer-promotion-type elements
	 * that are executable or already have a task, in list order; elements whose definition has no
	 * entity element id are skipped.
	 */
	public List<Integer> getAvailablePromotionTypes()
	{
		List<Integer> availablePromotionTypeList = new ArrayList<Integer>();

		Iterator<CommunicationStepElement> iterator = _communicationStepElementList.iterator();
		while (iterator.hasNext())
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			if (communicationStepElement.getContentTypeEntityId().equals(
					EntityType.ConsumerPromotionType.getValue())
					&& !communicationStepElement.getState().equals(EntityState.Deleted))
			{
				CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement
						.getCommunicationStepElementDefinition();
				Integer promotionTypeId = communicationStepElementDefinition.getEntityElementId();

				if (promotionTypeId != null && !availablePromotionTypeList.contains(promotionTypeId))
				{
					if (communicationStepElement.isExecutionAvailable()
							|| communicationStepElement.isAnyTask())
					{
						availablePromotionTypeList.add(promotionTypeId);
					}
				}
			}
		}

		return availablePromotionTypeList;
	}

	/**
	 * Null until the step element service has been created by one of the methods that build it.
	 */
	public CommunicationExecution getCommunicationExecution()
	{
		return (_stepElementService == null) ? null : _stepElementService.getCommunicationExecution();
	}

	public int getCommunicationId()
	{
		return _communicationId;
	}

	public CommunicationStepDefinition getCommunicationStepDefinition()
	{
		return _communicationStepDefinition;
	}

	public int getCommunicationStepDefinitionId()
	{
		return _communicationStepDefinition.getCommunicationStepDefinitionId();
	}

	public List<CommunicationStepElement> getCommunicationStepElementList()
	{
		return _communicationStepElementList;
	}

	public Integer getCommunicationStepId()
	{
		return _communicationStepId;
	}

	public CommunicationTask getCommunicationTask(Integer communicationTaskId)
	{
		CommunicationTask communicationTask = null;
		Iterator<CommunicationStepElement> iterator = _communicationStepElementList.iterator();
		while (communicationTask == null && iterator.hasNext())
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			communicationTask = communicationStepElement.getCommunicationTask(communicationTaskId);
		}

		return communicationTask;
	}

	public CommunicationTaskDefinitionInfo getCommunicationTaskDefinitionInfo(Integer entityId,
			Integer entityElementId)
	{
		// Requires the step element service; the two trailing nulls leave its extra filters unset.
		return _stepElementService.getCommunicationTaskDefinitionInfo(entityId, entityElementId, null, null);
	}

	/**
	 * Resolves a task id for a document definition in four stages: a task on a matching document
	 * element, then the id cache, then a new pool id if the service says the type is possible
	 * content, then a new pool id unless onlyIfExists. Only ids from the last three stages are
	 * cached. E.g. definition 15 with no task: the first call may create id 900 and cache it, and
	 * the next call returns 900 from the cache. A null definition id returns null.
	 */
	public Integer getCommunicationTaskIdForDocumentType(Integer availabilityDocumentDefinitionId,
			boolean onlyIfExists) throws Exception
	{
		Integer communicationTaskId = null;
		boolean getFromCache = true;

		if (availabilityDocumentDefinitionId != null)
		{

			Iterator<CommunicationStepElement> elementIterator = _communicationStepElementList.iterator();
			while (elementIterator.hasNext() && communicationTaskId == null)
			{
				CommunicationStepElement communicationStepElement = elementIterator.next();
				CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement
						.getCommunicationStepElementDefinition();

				// Elements without a definition fall back to their own entity element id, so
				// virtual elements can still match.
				Integer entityElementId = (communicationStepElementDefinition != null)
						? communicationStepElementDefinition.getEntityElementId()
						: communicationStepElement.getEntityElementId();

				boolean entityElementIdEqualsDocumentDefinitionId = communicationStepElement
						.getStepElementEntityId() == EntityType.Document.getValue()
						&& entityElementId != null && entityElementId.equals(availabilityDocumentDefinitionId);

				if (entityElementIdEqualsDocumentDefinitionId)
				{
					List<CommunicationTask> communicationTaskList = communicationStepElement
							.getCommunicationTaskList();
					// Only the first task of the matching element is used; an element with no
					// tasks does not stop the search.
					if (!communicationTaskList.isEmpty())
					{
						CommunicationTask communicationTask = communicationTaskList.get(0);
						communicationTaskId = communicationTask.getCommunicationTaskId();
					}
				}
			}

			// A task found on an element is returned as is and never written to the cache.
			getFromCache = (communicationTaskId != null) ? false : true;

			// Ids generated earlier for document definitions without a task are reused
			if (getFromCache)
			{
				int id = _communicationTaskIdForDocumentDefinition.get(availabilityDocumentDefinitionId);
				if (id != 0)
				{
					communicationTaskId = id;
				}
			}

			// Without a service this stage is skipped, so with onlyIfExists set the result stays
			// null.
			if (communicationTaskId == null && _stepElementService !=null)
			{
				boolean typeIsAvailable = _stepElementService.isDocumentTypeInPossibleContentDefinition(availabilityDocumentDefinitionId);
				
				if (typeIsAvailable)
					communicationTaskId = getNextId(CommunicationTaskTableName);
			}

			if (!onlyIfExists && communicationTaskId == null)
				communicationTaskId = getNextId(CommunicationTaskTableName);

			// append is used because each definition reaches this point at most once while no id
			// is cached for it.
			if (getFromCache && communicationTaskId != null)
				_communicationTaskIdForDocumentDefinition.append(availabilityDocumentDefinitionId,
						communicationTaskId);

		}
		return communicationTaskId;
	}

	/**
	 * Draws the next unique id for the table from the table pool; each call reserves a new id.
	 */
	private Integer getNextId(String tableName) throws Exception
	{
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
		TablePool nextUniqueId = tablePoolRepository.getNextUniqueId(tableName);
		return nextUniqueId.getTableUniqueId();
	}

	/**
	 * Creates the step element service first if needed, because new tasks are built through it.
	 * Matching elements are consumer-promotion-type elements whose definition has no entity
	 * element id or the requested one; the first existing or newly created local promotion task
	 * wins. A new task is attached to its element. Unlike the other lookups, this returns null
	 * rather than a pool id when no task can be found or created.
	 */
	public Integer getCommunicationTaskIdForLocalConsumerPromotion(CommunicationExecution communicationExecution,
			Integer promotionDefinitionId) throws Exception
	{
		if (_stepElementService == null)
		{
			_stepElementService = new CommunicationStepElementService(communicationExecution, this);
		}

		Integer communicationTaskId = null;

		Iterator<CommunicationStepElement> elementIterator = _communicationStepElementList.iterator();
		while (elementIterator.hasNext() && communicationTaskId == null)
		{
			CommunicationStepElement communicationStepElement = elementIterator.next();
			CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement
					.getCommunicationStepElementDefinition();

			Integer entityElementId = (communicationStepElementDefinition != null)
					? communicationStepElementDefinition.getEntityElementId() : null;

			boolean isConsumerPromotionTypeAndCorrectPromotionType = communicationStepElement
					.getContentTypeEntityId().equals(EntityType.ConsumerPromotionType.getValue())
					&& (entityElementId == null || entityElementId.equals(promotionDefinitionId));

			if (isConsumerPromotionTypeAndCorrectPromotionType)
			{
				CommunicationTask communicationTask = communicationStepElement
						.getLocalPromotionTask(promotionDefinitionId);

				if (communicationTask == null)
				{
					communicationTask = _stepElementService.createTaskForLocalPromotions(communicationStepElement,
							promotionDefinitionId);
					if (communicationTask != null)
						communicationStepElement.addTask(communicationTask);
				}

				if (communicationTask != null)
					communicationTaskId = communicationTask.getCommunicationTaskId();
			}
		}

		return communicationTaskId;
	}

	/**
	 * Looks only at elements with content type id 6 and returns the first task whose entity
	 * element id equals the definition id. Otherwise it returns a fresh pool id, which is not
	 * cached, so each unmatched call yields a new id.
	 */
	public Integer getCommunicationTaskIdForSalesPromotionType(Integer salesPromotionDefinitionId)
			throws Exception
	{
		Integer communicationTaskId = null;

		Iterator<CommunicationStepElement> elementIterator = _communicationStepElementList.iterator();
		while (elementIterator.hasNext() && communicationTaskId == null)
		{
			CommunicationStepElement communicationStepElement = elementIterator.next();
			boolean isPartySaleVirtualStepElement = communicationStepElement
					.getCommunicationContentTypeId() == 6;

			if (isPartySaleVirtualStepElement)
			{
				Iterator<CommunicationTask> taskIterator = communicationStepElement.getCommunicationTaskList()
						.iterator();

				while (taskIterator.hasNext() && communicationTaskId == null)
				{
					CommunicationTask task = taskIterator.next();

					int promotionDefinitionId = task.getEntityElementId();
					if (salesPromotionDefinitionId.equals(promotionDefinitionId))
					{
						communicationTaskId = task.getCommunicationTaskId();

					}
				}

			}
		}

		if (communicationTaskId == null)
		{
			communicationTaskId = getNextId(CommunicationTaskTableName);
		}

		return communicationTaskId;
	}

	/**
	 * Looks only at elements with content type id 4 for a task that matches on task definition id,
	 * linked entity and element, detail ids and the definition info entity id; otherwise it
	 * returns a fresh, uncached pool id.
	 */
	public Integer getCommunicationTaskIdForTaskDefinitionLinkedWithConsumerPromotion(int entityId,
			Integer communicationTaskDefinitionId, Integer linkedEntityId,
			Integer linkedEntityElementId, Integer detailEntityId, Integer detailEntityElementId)
			throws Exception
	{
		Integer communicationTaskId = null;

		Iterator<CommunicationStepElement> elementIterator = _communicationStepElementList.iterator();
		while (elementIterator.hasNext() && communicationTaskId == null)
		{
			CommunicationStepElement communicationStepElement = elementIterator.next();
			boolean isConsumerPromotiontStepElement = (communicationStepElement.getCommunicationContentTypeId() == 4) ? true
					: false;

			if (isConsumerPromotiontStepElement)
			{
				Iterator<CommunicationTask> taskIterator = communicationStepElement.getCommunicationTaskList()
						.iterator();

				while (taskIterator.hasNext() && communicationTaskId == null)
				{
					CommunicationTask task = taskIterator.next();

					int taskDefinitionId = task.getEntityElementId();
					CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();

					Integer existingDetailEntityId = task.getDetailEntityId();
					Integer existingDetailEntityElementId = task.getDetailEntityElementId();

					// Each detail id matches when both sides are null or both are equal; e.g.
					// requested detail entity 3 against a task with null detail fails, while null
					// against null passes.
					boolean checkDetailIds = ((detailEntityId == null && existingDetailEntityId == null)
							|| (detailEntityId != null && detailEntityId
									.equals(existingDetailEntityId)))
							&& ((detailEntityElementId == null && existingDetailEntityElementId == null)
									|| (detailEntityElementId != null && detailEntityElementId
											.equals(existingDetailEntityElementId)));

					// The caller's definition and linked ids are dereferenced directly, so they
					// must not be null here.
					boolean isEqual = checkDetailIds == true
							&& communicationTaskDefinitionId.equals(taskDefinitionId)
							&& linkedEntityId.equals(task.getLinkedEntityId())
							&& linkedEntityElementId.equals(task.getLinkedEntityElementId())
							&& taskDefinitionInfo != null
							&& taskDefinitionInfo.getEntityId().intValue() == entityId;

					if (isEqual)
					{
						communicationTaskId = task.getCommunicationTaskId();
					}
				}
			}
		}

		if (communicationTaskId == null)
		{
			communicationTaskId = getNextId(CommunicationTaskTableName);
		}

		return communicationTaskId;
	}

	/**
	 * First element with content type id 6 in list order, whatever its state; null if there is
	 * none.
	 */
	public CommunicationStepElement getElementWithSalesPromotion()
	{
		CommunicationStepElement communicationStepElement = null;
		ListIterator<CommunicationStepElement> listIterator = getCommunicationStepElementList()
				.listIterator();
		while (listIterator.hasNext() && communicationStepElement == null)
		{
			CommunicationStepElement element = listIterator.next();
			boolean contentTypeJobForSales = element.getCommunicationContentTypeId() == 6;
			if (contentTypeJobForSales)
			{
				communicationStepElement = element;
			}
		}

		return communicationStepElement;
	}

	/**
	 * Unlike getElementWithSalesPromotion, this skips deleted elements. nextIndex() - 1 is the
	 * position of the element next() just returned; -1 means no live element was found.
	 */
	public int getElementWithSalesPromotionIndex()
	{
		int index = -1;
		ListIterator<CommunicationStepElement> listIterator = getCommunicationStepElementList()
				.listIterator();
		while (listIterator.hasNext() && index == -1)
		{
			CommunicationStepElement element = listIterator.next();
			boolean contentTypeJobForSales = element.getCommunicationContentTypeId() == 6;

			if (contentTypeJobForSales && !element.getState().equals(EntityState.Deleted))
			{
				index = listIterator.nextIndex() - 1;
			}
		}

		return index;
	}

	public Integer getLackReasonIdForAllTasks()
	{
		return _lackReasonIdForAllTasks;
	}

	/**
	 * Choosing a lack reason id drops any free-text reason.
	 */
	public void setLackReasonIdForAllTasks(Integer lackReasonId)
	{
		_lackReasonIdForAllTasks = lackReasonId;
		_lackReasonTextForAllTasks = null;
	}

	public String getLackReasonTextForAllTasks()
	{
		return _lackReasonTextForAllTasks;
	}

	/**
	 * Free text replaces the id with -1, so a later reader can tell a text reason from a missing
	 * one (null).
	 */
	public void setLackReasonTextForAllTasks(String lackReasonTextForAllTasks)
	{
		_lackReasonTextForAllTasks = lackReasonTextForAllTasks;
		_lackReasonIdForAllTasks = -1;
	}

	/**
	 * The next sequence is one past the last element's sequence, not the list size; e.g. sequences
	 * 1,2,5 give 6, and an empty list gives 1.
	 */
	public int getNextElementSequnce()
	{
		int nextSequence = 1;

		if (!_communicationStepElementList.isEmpty())
		{
			int lastElementIndex = _communicationStepElementList.size() - 1;
			CommunicationStepElement lastStepElement = _communicationStepElementList.get(lastElementIndex);
			nextSequence = lastStepElement.getSequence() + 1;
		}

		return nextSequence;
	}

	public int getSequence()
	{
		return _sequence;
	}

	/**
	 * Linear search by element id; the argument must not be null since equals is called on it.
	 */
	public CommunicationStepElement getStepElement(Integer communicationStepElementId)
	{
		CommunicationStepElement foundStepElement = null;
		Iterator<CommunicationStepElement> iterator = _communicationStepElementList.iterator();

		while (foundStepElement == null && iterator.hasNext())
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			if (communicationStepElementId.equals(communicationStepElement.getCommunicationStepElementId()))
			{
				foundStepElement = communicationStepElement;
			}
		}

		return foundStepElement;
	}

	/**
	 * Returns the first non-null list any element produces for the document type, passing the
	 * shared map through to each element; null when no element yields one.
	 */
	public List<CommunicationTask> getTaskCollectionForDocumentType(Integer communicationTaskValueId,
			Map<Pair<Integer, Integer>, List<CommunicationTask>> documentMap) // communicationTaskValueId -
																				// jest to jednocześnie
																				// definicja dokumentu.
	{
		List<CommunicationTask> communicationTaskList = null;

		Iterator<CommunicationStepElement> iterator = _communicationStepElementList.iterator();
		while (iterator.hasNext() && communicationTaskList == null)
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			communicationTaskList = communicationStepElement.getTaskCollectionForDocumentType(
					communicationTaskValueId, documentMap);

		}

		return communicationTaskList;
	}

	/**
	 * Mixes the base class hash with the step id using the usual 31 multiplier.
	 */
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + _communicationStepId.hashCode();

		return result;
	}

	/**
	 * Checks elements with content type id 7 or 10 that have an offer presentation task and a
	 * definition, and stops at the first one whose definition carries a mandatory rule set id.
	 * That gives false; with none found the answer stays true, including for an empty list.
	 */
	public boolean isAllElementWithoutSalesPromotionOfferPresentationWithManadatoryRuleSetId()
	{
		boolean isGoodIds = true;

		Iterator<CommunicationStepElement> iterator = getCommunicationStepElementList().iterator();
		while (iterator.hasNext() && isGoodIds == true)
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			if (communicationStepElement.getCommunicationContentTypeId() == 7
					|| communicationStepElement.getCommunicationContentTypeId() == 10)
			{
				if (communicationStepElement.isAnyTaskWithSalesPromotionOfferPresentation())
				{
					CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement
							.getCommunicationStepElementDefinition();

					if (communicationStepElementDefinition != null)
					{
						if (communicationStepElementDefinition.getMandatoryRuleSetId() == null)
						{
							isGoodIds = true;
						}
						else
						{
							isGoodIds = false;
						}
					}
				}
			}
		}

		return isGoodIds;
	}

	/**
	 * Stops at the first live consumer-promotion-type element that is executable or has tasks; the
	 * else branch only keeps the flag false while the search goes on.
	 */
	public boolean isAnyConsumerPromotion()
	{
		Iterator<CommunicationStepElement> iterator = _communicationStepElementList.iterator();
		boolean isAnyConsumerPromotion = false;
		while (iterator.hasNext() && !(isAnyConsumerPromotion))
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			if (communicationStepElement.getContentTypeEntityId().equals(
					EntityType.ConsumerPromotionType.getValue())
					&& !communicationStepElement.getState().equals(EntityState.Deleted)
					&& (communicationStepElement.isExecutionAvailable() || communicationStepElement
							.isAnyTask()))
			{
				isAnyConsumerPromotion = true;
			}
			else
			{
				isAnyConsumerPromotion = false;
			}
		}
		return isAnyConsumerPromotion;
	}

	/**
	 * Considers elements with content type id 7 or 10 and stops at the first one reporting an
	 * offer presentation task.
	 */
	public boolean isAnyElementWithSalesPromotionOfferPresentation()
	{
		boolean isContentExecution = false;

		Iterator<CommunicationStepElement> iterator = getCommunicationStepElementList().iterator();
		while (iterator.hasNext() && isContentExecution == false)
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			if (communicationStepElement.getCommunicationContentTypeId() == 7
					|| communicationStepElement.getCommunicationContentTypeId() == 10)
			{
				isContentExecution = communicationStepElement.isAnyTaskWithSalesPromotionOfferPresentation();
			}
		}

		return isContentExecution;
	}

	/**
	 * Same search as above, but only over content type id 7 and only for mandatory offer
	 * presentation tasks.
	 */
	public boolean isAnyMandatoryElementWithSalesPromotionOfferPresentation()
	{
		boolean isContentExecution = false;

		Iterator<CommunicationStepElement> iterator = getCommunicationStepElementList().iterator();
		while (iterator.hasNext() && isContentExecution == false)
		{
			CommunicationStepElement communicationStepElement = iterator.next();
			if (communicationStepElement.getCommunicationContentTypeId() == 7)
			{
				isContentExecution = communicationStepElement
						.isAnyMandatoryTaskWithSalesPromotionOfferPresentation();
			}
		}

		return isContentExecution;
	}

	public boolean isCommunicationGoalChanged()
	{
		return _communicationGoalChanged;
	}

	public void setCommunicationGoalChanged(boolean communicationGoalChanged)
	{
		_communicationGoalChanged = communicationGoalChanged;
	}

	/**
	 * While the value is null or 1, the step's rule set decides whether all mandatory tasks are
	 * required. If so, the step stays mandatory (1) only while the execution still has unrealized
	 * mandatory tasks. Once this yields 0 it is kept until setMandatory(true) is called. Rule or
	 * lookup failures are passed to the exception handler and leave the earlier value; a value
	 * still null returns 0.
	 */
	public int isMandatory()
	{
		if (_isMandatory == null || _isMandatory == 1)
		{
			int ruleSetId = _communicationStepDefinition.getAllMandatoryTaskRequiredRuleSetId();
			RulesChecker rulesChecker = new RulesChecker(null);

			try
			{
				_isMandatory = rulesChecker.getSingleRuleResult(ruleSetId, false) ? 1 : 0;
			}
			catch (LibraryException e)
			{
				ExceptionHandler.handleException(e);
			}

			if (_isMandatory != null && _isMandatory == 1)
			{
				try
				{
					// getCommunicationExecution is null without a step element service; the
					// resulting exception is caught below and the value stays 1.
					Map<Pair<Integer, Integer>, List<CommunicationTask>> mandatoryUnrealizedTask = getCommunicationExecution()
							.getMandatoryUnrealizedTask(true, false);

					_isMandatory = (mandatoryUnrealizedTask.isEmpty()) ? 0 : 1;
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
		}

		return (_isMandatory != null) ? _isMandatory : 0;
	}

	/**
	 * Loads elements from storage into this step, creating the repository and the service on first
	 * use and otherwise clearing the service's cached available activity definitions so they are
	 * rebuilt for this load.
	 */
	public void loadElements(CommunicationExecution communicationExecution) throws Exception
	{
		if (_communicationStepRepository == null)
		{
			_communicationStepRepository = new CommunicationStepRepository(null);
		}

		if (_stepElementService == null)
		{
			_stepElementService = new CommunicationStepElementService(communicationExecution, this);
		}
		else
		{
			_stepElementService.clearAvailableActivityDefinition();
		}

		int maxSequenceInDb = _communicationStepRepository.loadStepElement(this, communicationExecution,
				_stepElementService);

		// A virtual element is added only when some content type 7 or 10 element has an offer
		// presentation task, no live content type 6 element exists yet, and the execution is not
		// an audit. Passing maxSequenceInDb lets the virtual element be sequenced after the stored
		// ones.
		if (isAnyElementWithSalesPromotionOfferPresentation()
				&& getElementWithSalesPromotionIndex() == -1 && communicationExecution.isAudit() == false)
		{
			_stepElementService.createVirtualStepElementForSalesPromotion(this, maxSequenceInDb, null);
		}

	}

	/**
	 * Binds a task without detail ids to the given detail, keeping a general copy of it without
	 * detail at the head of its element's task list. It then gives every other step of the same
	 * execution a matching detail task on its first element with the same entity element id that
	 * still lacks one.
	 */
	public void modifyCommunicationTaskForAspectWithExecutionLevel(Integer communicationTaskId,
			Integer detailEntityId, Integer detailEntityElementId) throws Exception
	{
		CommunicationTask modifiedTask = null;
		Iterator<CommunicationStepElement> iterator = getCommunicationStepElementList().iterator();

		while (iterator.hasNext())
		{
			CommunicationStepElement element = iterator.next();
			CommunicationTask communicationTask = element.getCommunicationTask(communicationTaskId);

			// If several elements hold the id, the last one found is the task propagated to other
			// steps.
			if (communicationTask != null)
				modifiedTask = communicationTask;

			if (communicationTask != null && communicationTask.getDetailEntityId() == null
					&& communicationTask.getDetailEntityElementId() == null)
			{
				// The split happens only once per detail: if the element already has a task for
				// this detail and entity element, nothing is added.
				if (!element.existCommunicationTaskForDetail(detailEntityId, detailEntityElementId,
						communicationTask.getEntityElementId()))
				{
					CommunicationTaskDefinitionInfo taskDefinitionInfo = communicationTask
							.getTaskDefinitionInfo();
					// The copy gets a null id and no detail ids, so it stands for the general,
					// undetailed task while the original takes the detail.
					CommunicationTask generalTask = new CommunicationTask(null,
							communicationTask.getCommunicationStepElementId(),
							communicationTask.getCommunicationStepElementDefinitionId(),
							communicationTask.getCommunicationContentTypeId(),
							communicationTask.getEntityElementId(), communicationTask.getExecuteState(),
							communicationTask.isMandatory(), communicationTask.getCommunicationLack(),
							communicationTask.getIconId(), communicationTask.getName(), null, null,
							taskDefinitionInfo, null, null);

					element.getCommunicationTaskList().add(0, generalTask);
					communicationTask.setDetailEntityId(detailEntityId);
					communicationTask.setDetailEntityElementId(detailEntityElementId);

					// New or already changed tasks keep their state; only an unchanged task is
					// marked changed so its detail ids get persisted.
					if (communicationTask.getState() == EntityState.Unchanged)
						communicationTask.setState(EntityState.Changed);
					if (taskDefinitionInfo != null)
					{
						// The task is renamed after the first execution level row whose concerned
						// entity and element equal the detail ids; with no such row the name is
						// left unchanged.
						DataRowCollection dataRowCollection = taskDefinitionInfo
								.getExecutionLevelElementCollection().getDataRowCollection();
						Iterator<DataRow> dataRowIterator = dataRowCollection.fullIterator();
						while (dataRowIterator.hasNext())
						{
							DataRow dataRow = dataRowIterator.next();
							Integer concernedEntity = dataRow.getValueAsInt("ConcernEntityId");
							Integer concernEntityElementId = dataRow.getValueAsInt("ConcernEntityElementId");
							if (concernedEntity.equals(detailEntityId)
									&& concernEntityElementId.equals(detailEntityElementId))
							{
								String name = dataRow.getValueAsString("Name");
								communicationTask.setName(name);
								break;
							}
						}
					}

				}
			}
		}

		if (modifiedTask != null && this.getCommunicationExecution() != null)
		{
			Iterator<CommunicationStep> communicationStepIterator = this.getCommunicationExecution()
					.getCommunicationStepList().iterator();
			while (communicationStepIterator.hasNext())
			{
				CommunicationStep communicationStep = communicationStepIterator.next();
				// The current step is skipped because its own element was handled in the first
				// loop.
				if (!this.getCommunicationStepId().equals(communicationStep.getCommunicationStepId()))
				{
					Iterator<CommunicationStepElement> communicatStepElementIterator = communicationStep
							.getCommunicationStepElementList().iterator();
					CommunicationStepElement commToModyfy = null;
					while (commToModyfy == null && communicatStepElementIterator.hasNext())
					{
						CommunicationStepElement communicationStepElement = communicatStepElementIterator
								.next();
						CommunicationStepElementDefinition elementDefinition = communicationStepElement
								.getCommunicationStepElementDefinition();
						Integer entityElementId = elementDefinition == null
								? communicationStepElement.getEntityElementId() : elementDefinition
										.getEntityElementId();
						if (entityElementId != null
								&& modifiedTask.getEntityElementId() == entityElementId
								&& !communicationStepElement.existCommunicationTaskForDetail(
										detailEntityId, detailEntityElementId, entityElementId))
						{
							commToModyfy = communicationStepElement;
						}
					}

					if (commToModyfy != null)
					{
						CommunicationTaskDefinitionInfo taskDefinitionInfo = modifiedTask
								.getTaskDefinitionInfo();
						// Tasks added to other steps carry the detail ids directly, are not
						// mandatory and have no lack reason.
						CommunicationTask newGeneralTask = new CommunicationTask(null,
								commToModyfy.getCommunicationStepElementId(),
								commToModyfy.getCommunicationStepElementDefinitionId(),
								modifiedTask.getCommunicationContentTypeId(),
								modifiedTask.getEntityElementId(), modifiedTask.getExecuteState(), false,
								null, modifiedTask.getIconId(), modifiedTask.getName(), detailEntityId,
								detailEntityElementId, taskDefinitionInfo, null, null);
						commToModyfy.getCommunicationTaskList().add(newGeneralTask);
						if (taskDefinitionInfo != null)
						{
							DataRowCollection dataRowCollection = taskDefinitionInfo
									.getExecutionLevelElementCollection().getDataRowCollection();
							Iterator<DataRow> dataRowIterator = dataRowCollection.fullIterator();
							while (dataRowIterator.hasNext())
							{
								DataRow dataRow = dataRowIterator.next();
								Integer concernedEntity = dataRow.getValueAsInt("ConcernEntityId");
								Integer concernEntityElementId = dataRow.getValueAsInt("ConcernEntityElementId");
								if (concernedEntity.equals(detailEntityId)
										&& concernEntityElementId.equals(detailEntityElementId))
								{
									String name = dataRow.getValueAsString("Name");
									newGeneralTask.setName(name);
									break;
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Stores the message count the service computes for the given definition; without a service
	 * the info is left untouched.
	 */
	public void refreshMessageCount(CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo)
			throws Exception
	{
		if (_stepElementService != null)
		{
			Pair<Integer, Integer> messageCount = _stepElementService.getMessageCount(communicationTaskDefinitionInfo);
			communicationTaskDefinitionInfo.setMessageCount(messageCount);
		}
	}

	/**
	 * Refreshes only consumer-promotion-type elements, creating the shared service first so each
	 * element refreshes against it.
	 */
	public void refreshStepElementWithConsumerPromotion(CommunicationExecution communicationExecution)
			throws Exception
	{
		if (_stepElementService == null)
		{
			_stepElementService = new CommunicationStepElementService(communicationExecution, this);
		}

		Iterator<CommunicationStepElement> elementIterator = _communicationStepElementList.iterator();
		while (elementIterator.hasNext())
		{
			CommunicationStepElement communicationStepElement = elementIterator.next();
			if (communicationStepElement.getContentTypeEntityId().equals(
					EntityType.ConsumerPromotionType.getValue()))
			{
				communicationStepElement.refresh(communicationExecution, _stepElementService);
			}
		}
	}

	/**
	 * Delegates the refresh to the step element service and logs its duration in milliseconds;
	 * elapsedRealtime is monotonic, so clock changes do not skew the figure.
	 */
	@SuppressLint("DefaultLocale")
	public void refreshStepElements(CommunicationExecution communicationExecution) throws Exception
	{

		if (_stepElementService == null)
		{
			_stepElementService = new CommunicationStepElementService(communicationExecution, this);
		}

		long tStart = SystemClock.elapsedRealtime();

		_stepElementService.refreshStepElements();

		long tEnd = SystemClock.elapsedRealtime();
		long tDelta = tEnd - tStart;

		Logger.logMessage(Logger.LogType.Debug,
				String.format("Wykonanie metody 'refreshStepElements': %dms", (int) tDelta));
	}

	/**
	 * Sets the cached flag directly; a true value is re-evaluated by the next isMandatory call, a
	 * false one is kept.
	 */
	public void setMandatory(boolean mandatory)
	{
		_isMandatory = (mandatory) ? 1 : 0;
	}

	/**
	 * Marking the step deleted also marks each of its elements deleted; other states are not
	 * passed down.
	 */
	@Override
	public void setState(EntityState state)
	{
		super.setState(state);

		if (state.equals(EntityState.Deleted))
		{
			for (CommunicationStepElement stepElement : _communicationStepElementList)
			{
				stepElement.setState(state);
			}
		}
	}

	/**
	 * Does nothing unless initializeTimeLog ran first. It stamps the end time, stores the computed
	 * activity time, fills in the step id if the log lacks one, persists the log and adds the time
	 * to the step total.
	 */
	@TouchFunctionEndpointCall
	public void updateTimeLog() throws Exception
	{
		if (_userStepTimeLog != null)
		{
			_userStepTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());

			Integer stepTimeSpent = _userStepTimeLog.calculateActivityTime();

			_userStepTimeLog.setActivityTime(stepTimeSpent);

			Integer communicationStepId = _userStepTimeLog.getCommunicationStepId();

			if (communicationStepId == null)
			{
				_userStepTimeLog.setCommunicationStepId(_communicationStepId);
			}

			_userStepTimeLog.persist();

			updateTotalTimeSpent(stepTimeSpent);
		}
	}

	/**
	 * Starts a new, unsaved time log for this step, replacing any log held before; the step id is
	 * passed in two positions of the constructor.
	 */
	public void initializeTimeLog(Integer partyRoleId, Integer parentUserActivityTimeLogId) throws Exception
	{
		_userStepTimeLog = new UserActivityTimeLog(_entity.getId(), _communicationStepId, partyRoleId,
				_communicationId, _communicationStepId, parentUserActivityTimeLogId);
	}

	/**
	 * Starts the total at 0 on first use; a null time passed in would fail on unboxing.
	 */
	private void updateTotalTimeSpent(Integer surveyReadingTime)
	{
		if (_totalTimeSpent == null)
		{
			_totalTimeSpent = 0;
		}

		_totalTimeSpent += surveyReadingTime;
	}
}
