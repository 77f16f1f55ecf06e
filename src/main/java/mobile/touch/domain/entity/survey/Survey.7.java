package mobile.touch.domain.entity.survey;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import zallatia.common.DateCalculator;
import zallatia.common.GpsJobComplete;
import zallatia.common.OnErrorDetected;
import zallatia.common.entity.EntityState;
import zallatia.common.print.IPrintSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.service.survey.SurveyFormulaService;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.survey.SurveyPageRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.repository.survey.SurveySectionEntryPropertyRepository;
import mobile.touch.service.FormulaService;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution, ISignatureSupport,
		IAddressCollectionSupport, IPrintSupport
{
	private static int[] $SWITCH_TABLE$neon$core$expressions$ExpressionType;

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_10 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_11 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_12 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_7 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_8 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_9 = null;

	private static final String LoopErrorMessage;

	private int _id;
	private int _definitionId;
	private int _statusId;

	private boolean _calculateTragets;

	private List<Task> _connectedTaskList;
	private List<Task> _historicalTasksToUpdate;

	private CommunicationStep _currentStep;

	private UserActivityTimeLog _userSurveyTimeLog;

	private SurveyDefinition _surveyDefinition;

	private final EntryCollection _entryCollection = new EntryCollection();
	private final List<SurveyFormula> _formulaCollection = new ArrayList<SurveyFormula>();
	private final List<SurveyPage> _surveyPageCollection = new ArrayList<SurveyPage>();

	private Map<Pair<Integer, Integer>, SurveySectionEntryRules> _surveySectionEntryProperties;

	/**
	 * Filled only while setupDefinition loads previous entries, and empty again afterwards.
	 */
	private final Map<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> _synchronizationSources = new HashMap<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>>();

	/**
	 * Maps each visibility formula to the elements whose change must trigger it.
	 */
	Map<SurveyFormula, List<ISurveyElement>> _visibilityFormulas = new HashMap<SurveyFormula, List<ISurveyElement>>();

	private SurveyFormulaCollection _otherFormulasCollection = new SurveyFormulaCollection();

	private final SurveyPageRepository _pageRepository = new SurveyPageRepository(null);

	/**
	 * Becomes true only after setupDefinition completes without an exception.
	 */
	private boolean _isInitialized;

	/**
	 * Keyed by rule execution id. A later result for the same id replaces the earlier one.
	 */
	private Map<Integer, Boolean> _rulesResultCache = new HashMap<Integer, Boolean>();

	private OnErrorDetected _loopDetected;

	private int _count;
	private boolean _invokeLoopDetected;

	private OnSurveyContentChanged _surveyContentChanged;

	@Override
	public boolean processGpsSupport(Context context, GpsJobComplete gpsJobComplete) throws Exception
	{
		// Returns true only when the GPS support has a blocking task. Only then is the completion
		// callback attached. Without GPS support it returns false and the callback is never
		// called.
		boolean blockingJob = false;
		GpsSupport gpsSupport = this.getGpsSupport();

		if (gpsSupport != null)
		{
			gpsSupport.setContext(context);
			blockingJob = gpsSupport.existsBlockingTask();

			GpsSupportProcessor gpsSupportProcessor = new GpsSupportProcessor(gpsSupport);

			if (blockingJob)
			{
				gpsSupportProcessor.setGpsJobComplete(gpsJobComplete);
			}

			gpsSupportProcessor.process();

			// The processor is registered only with a TouchActivity. Other contexts just run it.
			if (context instanceof TouchActivity)
			{
				TouchActivity activity = (TouchActivity) context;
				activity.addGpsSupport(gpsSupportProcessor);
			}
		}

		return blockingJob;
	}

	/**
	 * Adds results of rule set execution to the Survey cache.
	 * 
	 * @param ruleExecutionId Rule set id.
	 * @param rulesResult Rule result.
	 */
	public void putRuleResultToCache(Integer ruleExecutionId, Boolean rulesResult)
	{
		this._rulesResultCache.put(ruleExecutionId, rulesResult);
	}

	/**
	 * Returns true as soon as any visibility formula lists sourceElement, even if no recalculated
	 * value actually changes. sourceElement is passed as the modified element, so a chain that
	 * leads back to it is reported as a loop.
	 */
	public boolean recalculateVisibleFormulasDependFromElement(ISurveyElement sourceElement) throws Exception
	{
		List<SurveyFormula> recalculateVisibilityFormulas = new ArrayList<SurveyFormula>();
		for (Map.Entry<SurveyFormula, List<ISurveyElement>> tmpEntry : this._visibilityFormulas.entrySet())
		{
			if (tmpEntry.getValue().contains(sourceElement))
			{
				recalculateVisibilityFormulas.add(tmpEntry.getKey());
			}
		}

		boolean isModified = false;
		if (!recalculateVisibilityFormulas.isEmpty())
		{
			isModified = true;
			this.updateValues(recalculateVisibilityFormulas, sourceElement);
		}

		return isModified;
	}

	// Body of refreshHasAllTasksApprovedOrRejected(), invoked through the aspect advice.
	private static final void refreshHasAllTasksApprovedOrRejected_aroundBody14(Survey survey, JoinPoint point)
	{
		try
		{
			// A null task list counts as all tasks approved or rejected. A single task still at
			// Unknown makes it false.
			Boolean hasAllTasksApprovedOrRejected = true;

			if (survey._connectedTaskList != null)
			{
				for (Task task : survey._connectedTaskList)
				{
					if (task.getTaskWithSurveyStatusFlag().compareTo(StatusMarkerDefinition.Unknown) == 0)
					{
						hasAllTasksApprovedOrRejected = false;
						break;
					}
				}
			}

			survey.setHasAllTasksApprovedOrRejected(hasAllTasksApprovedOrRejected);

			survey.setHasAllTasksValid(hasAllTasksApprovedOrRejected || survey.getIfRemoveUnapprovedAutoGenerateTasks());
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void refreshHasAllTasksApprovedOrRejected() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_7, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_7);
			refreshHasAllTasksApprovedOrRejected_aroundBody15$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_7);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_7);
		}
	}

	public void removeEntriesForSection(SurveySection secion)
	{
		this._entryCollection.removeSectionWithEntries(secion);
	}

	public void setActivityDefinitionId(Integer activityDefinitionId)
	{
		this._definitionId = activityDefinitionId;
	}

	public void setActivityId(Integer id)
	{
		this._id = id;
	}

	public void setCalculateTragets(boolean calculateTragets)
	{
		this._calculateTragets = calculateTragets;
	}

	/**
	 * Both lists are replaced together. A null connected list is treated as all approved by the
	 * refresh.
	 */
	public void setConnectedTaskList(List<Task> connectedTaskList, List<Task> historicalTasksToUpdate)
	{
		this._connectedTaskList = connectedTaskList;
		this._historicalTasksToUpdate = historicalTasksToUpdate;
	}

	public void setCurrentStep(CommunicationStep communicationStep)
	{
		this._currentStep = communicationStep;
	}

	/**
	 * A loop flagged before a listener was attached is reported to the listener as soon as it is
	 * set.
	 */
	public void setOnErrorDetected(OnErrorDetected loopDetected) throws Exception
	{
		this._loopDetected = loopDetected;

		if (this._invokeLoopDetected && (this._loopDetected != null))
		{
			this._loopDetected.error(LoopErrorMessage);
		}
	}

	public void setOnSurveyContentChanged(OnSurveyContentChanged surveyContentChanged)
	{
		this._surveyContentChanged = surveyContentChanged;
	}

	@Override
	public void setState(EntityState value)
	{
		// Only deletion cascades to the pages. They receive the state as stored by the base class,
		// not the raw argument.
		super.setState(value);

		if (value == EntityState.Deleted)
		{
			for (SurveyPage item : this._surveyPageCollection)
			{
				item.setState(this.getState());
			}
		}
	}

	// Body of setStatusDone(), invoked through the aspect advice.
	private static final void setStatusDone_aroundBody16(Survey survey, JoinPoint point)
	{
		try
		{
			SurveyRepository repository = survey.getSurveyRepository();

			// The status move and the outside synchronization commit or roll back together.
			// _calculateTragets is set only after a successful commit.
			try
			{
				repository.beginTransaction();

				StatusWorkflowRepository statusWorkflowRepository = new StatusWorkflowRepository();
				StatusMarkerDefinition statusMarkerDefinition = StatusMarkerDefinition.Realized;
				Integer newStatusId = statusWorkflowRepository.getNextStatusId(survey, survey._statusId,
					statusMarkerDefinition.getValue());

				// Without a next status in the workflow, the current status id is kept.
				if (newStatusId != null)
				{
					survey.setStatusId(newStatusId);
				}

				survey.synchronizeOutsideSurvey();

				repository.commitTransaction();

				survey._calculateTragets = true;
			}
			catch (Exception exception)
			{
				repository.rollbackTransaction();

				throw exception;
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}
	
	public void setStatusDone() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_8, this, this);
		
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_8);
			setStatusDone_aroundBody17$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_8);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_8);
		}
	}

	// Body of setupDefinition(), invoked through the aspect advice.
	private static final void setupDefinition_aroundBody18(Survey survey, JoinPoint point)
	{
		try
		{
			survey.getSurveyRepository();

			// Definition, entry rules and pages must be loaded before formulas run, because
			// formula processing reads entries from the page collection.
			survey._surveyDefinition = SurveyDefinition.find(survey._definitionId);

			SurveySectionEntryPropertyRepository surveySectionEntryPropertyRepository;
			surveySectionEntryPropertyRepository = new SurveySectionEntryPropertyRepository();
			survey._surveySectionEntryProperties = surveySectionEntryPropertyRepository
					.findAllSurveyDefinitionEntryProperties(survey._definitionId);

			List<SurveyPage> surveyPages = survey._pageRepository.findAll(survey._id, survey._definitionId, survey);
			survey.setSurveyPageCollection(surveyPages);

			SurveySectionEntryPropertyRepository entryPropertyRepository;
			entryPropertyRepository = new SurveySectionEntryPropertyRepository();
			List<SurveyFormula> formulaCollection = entryPropertyRepository
					.findAllSurveyDefinitionFormulaCollection(survey._definitionId);

			survey._formulaCollection.clear();
			// Orders formulas so one defined before another is evaluated first. Pairs with no
			// defined order return 0 and keep their relative order, since Collections.sort is
			// stable.
			Collections.sort(formulaCollection, new Comparator<SurveyFormula>()
			{
				@Override
				public int compare(SurveyFormula lhs, SurveyFormula rhs)
				{
					if (lhs.isDefinedBefore(rhs))
					{
						return -1;
					}

					if (rhs.isDefinedBefore(lhs))
					{
						return 1;
					}

					return 0;
				}
			});
			survey._formulaCollection.addAll(formulaCollection);

			EntityState state = survey.getState();
			boolean isNew = state == EntityState.New;

			// Only new surveys get an initial status; loaded surveys keep theirs.
			if (isNew)
			{
				survey.initializeStatus();
			}

			// Done surveys skip loading of previous answers, defaults and formula evaluation, so
			// their stored values are left as they are.
			if (!survey.isDoneSurvey())
			{
				survey.collectSynchrionizationSources();
				survey.loadLastSurveyEntries();
				survey.setupDefaultAnswers();
				// Synchronization sources are only needed while previous entries and defaults are
				// filled in, so they are dropped here.
				survey._synchronizationSources.clear();

				SurveyFormulaService.processFormulaCollection(survey, survey._entryCollection, formulaCollection);
			}

			survey.initializeOtherFormulas();

			// Set last, so an exception anywhere above leaves the survey marked uninitialized.
			survey._isInitialized = true;
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void setupDefinition() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_9, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_9);
			setupDefinition_aroundBody19$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_9);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_9);
		}
	}

	// Body of updateIsEffective(), invoked through the aspect advice.
	private static final void updateIsEffective_aroundBody20(Survey survey, JoinPoint point)
	{
		try
		{
			// Without a definition or an effectiveness formula, the effectiveness flag is left
			// unchanged.
			if ((survey._surveyDefinition == null) || (survey._surveyDefinition.getEffectivenessTransformedFormula() == null))
			{
				return;
			}

			FormulaService formulaService = FormulaService.getInstance();
			boolean isEffective = formulaService.executeFormula(survey, survey._surveyDefinition
				.getEffectivenessTransformedFormula());

			// Stored as 1 for effective and 0 otherwise.
			survey.setIsEffective(isEffective ? 1 : 0);
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void updateIsEffective() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_10, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_10);
			updateIsEffective_aroundBody21$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_10);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_10);
		}
	}

	private static final void updatePrintsCount_aroundBody22(Survey survey, JoinPoint point)
	{
	}

	@Override
	public void updatePrintsCount() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_11, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_11);
			updatePrintsCount_aroundBody23$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_11);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_11);
		}
	}

	// Body of updateUserSurveyTimeLog(), invoked through the aspect advice.
	private static final void updateUserSurveyTimeLog_aroundBody24(Survey survey, JoinPoint point)
	{
		try
		{
			// A survey without a time log records no time.
			if (survey._userSurveyTimeLog == null)
			{
				return;
			}

			// The end date must be set before the activity time is calculated from it.
			survey._userSurveyTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());

			Integer surveyReadingTime = survey._userSurveyTimeLog.calculateActivityTime();
			survey._userSurveyTimeLog.setActivityTime(surveyReadingTime);

			Integer communicationStepId = survey._userSurveyTimeLog.getCommunicationStepId();

			// The step id is filled in only when it is missing, the log belongs to a communication
			// and a current step is known.
			if ((communicationStepId == null) && (survey._userSurveyTimeLog.getCommunicationId() != null)
				&& (survey._currentStep != null))
			{
				survey._userSurveyTimeLog.setCommunicationStepId(survey._currentStep.getCommunicationStepId());
			}

			survey._userSurveyTimeLog.persist();

			// The total time grows by the same amount that was just persisted in the log.
			survey.updateTotalTimeSpent(surveyReadingTime);
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void updateUserSurveyTimeLog() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_12, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_12);
			updateUserSurveyTimeLog_aroundBody25$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_12);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_12);
		}
	}

	/**
	 * Recalculates the formulas as a worklist. Each formula's dependent elements are queued and
	 * recalculated, and an element whose change affects others queues its own formulas. Returns
	 * every (type, element) pair that changed at least once, in no particular order.
	 */
	@NonNull
	public List<Pair<ExpressionType, ISurveyElement>> updateValues(
		@NonNull List<SurveyFormula> formulasToRecalculateCollection, @Nullable ISurveyElement modifiedElement)
		throws Exception
	{
		LinkedList<Pair<ExpressionType, List<? extends ISurveyElement>>> elementsToRecalculate;
		elementsToRecalculate = new LinkedList<Pair<ExpressionType, List<? extends ISurveyElement>>>();
		Map<Pair<ExpressionType, ISurveyElement>, Integer> calculatedElements;
		calculatedElements = new HashMap<Pair<ExpressionType, ISurveyElement>, Integer>();
		LinkedList<SurveyFormula> recalculateFormulaList;
		recalculateFormulaList = new LinkedList<SurveyFormula>(formulasToRecalculateCollection);

		// A formula is queued again only if it is not already waiting (see the contains check
		// below). So it can run several times, but only after it has been polled.
		while (recalculateFormulaList.peekFirst() != null)
		{
			SurveyFormula surveyFormula = recalculateFormulaList.pollFirst();

			if (!surveyFormula.canCalculateFormula(this))
			{
				continue;
			}

			Map<ExpressionType, List<ISurveyElement>> dependentElements;
			dependentElements = this._otherFormulasCollection.getDependentElementsForFormula(surveyFormula);

			// Dependents registered in _otherFormulasCollection take precedence. Otherwise the
			// formula's own target entries are recalculated as plain values.
			if (dependentElements != null)
			{
				for (Map.Entry<ExpressionType, List<ISurveyElement>> tmpEntry : dependentElements.entrySet())
				{
					Pair<ExpressionType, List<? extends ISurveyElement>> element;
					element = new Pair<ExpressionType, List<? extends ISurveyElement>>(tmpEntry.getKey(),
						tmpEntry.getValue());
					elementsToRecalculate.add(element);
				}
			}
			else
			{
				Integer tmpElementDefinitionId = surveyFormula.getSurveySectionEntryDefinitionId();
				Integer tmpLineElementId = surveyFormula.getLineEntityElementId();

				List<SurveySectionEntry> tmpSurveySectionEntries;
				tmpSurveySectionEntries = this._entryCollection.get(tmpElementDefinitionId, tmpLineElementId);

				if (tmpSurveySectionEntries != null)
				{
					Pair<ExpressionType, List<? extends ISurveyElement>> element;
					element = new Pair<ExpressionType, List<? extends ISurveyElement>>(ExpressionType.Value,
						tmpSurveySectionEntries);
					elementsToRecalculate.add(element);
				}
			}

			// Drains everything this formula queued before the next formula is polled.
			while (elementsToRecalculate.peekFirst() != null)
			{
				Pair<ExpressionType, List<? extends ISurveyElement>> element;
				element = elementsToRecalculate.pollFirst();

				ExpressionType recalculationType = element.first;

				for (ISurveyElement tmpElement : element.second)
				{
					Pair<ExpressionType, ISurveyElement> elementKey = new Pair<ExpressionType, ISurveyElement>(
						recalculationType, tmpElement);
					Integer occurences = calculatedElements.get(elementKey);

					if (occurences == null)
					{
						occurences = 0;
					}

					// The loop guard fires in two cases. The first is when a formula reaches the
					// element the user just changed (compared by identity) with a type that
					// affects other elements. The second is when a (type, element) pair has
					// already changed three times: counts 0, 1 and 2 may proceed, and a fourth
					// visit with count 3 aborts. On abort all queues are cleared and an empty list
					// is returned, so callers cannot tell a loop from "nothing changed".
					if (((modifiedElement != null) && (modifiedElement == tmpElement) && recalculationType
						.affectsOtherElements()) || (occurences > 2))
					{
						recalculateFormulaList.clear();
						elementsToRecalculate.clear();
						calculatedElements.clear();

						this.handleLoopError(elementKey, surveyFormula);

						return new ArrayList<Pair<ExpressionType, ISurveyElement>>();
					}

					boolean change = false;

					// The case labels index the switch table rather than the enum ordinals
					// directly. Case 1 casts the element to SurveySectionEntry, so any other
					// element type there throws ClassCastException.
					switch ($SWITCH_TABLE$neon$core$expressions$ExpressionType()[recalculationType.ordinal()])
					{
					case 1:
					{
						SurveySectionEntry tmpEntry = (SurveySectionEntry) tmpElement;
						ExpressionOperand tmpExpressionOperand = surveyFormula.evaluateExpression(this,
							this._entryCollection, SurveyElementKey.getKey(tmpEntry));

						change = this.setEntryValue(tmpEntry, tmpExpressionOperand);

						this._count++;
					}
					break;
					case 2:
						change = tmpElement.recalculateVisibility();
						break;
					case 3:
						change = tmpElement.recalculateEnabled();
						break;
					case 4:
						change = tmpElement.recalculateRequired();
						break;
					case 5:
					{
						// Done surveys keep their stored colours. Reporting no change also stops
						// propagation from here.
						if (this.isDoneSurvey())
						{
							change = false;
						}
						else
						{
							change = tmpElement.recalculateTextColor();
						}
					}
					break;
					case 6:
					{
						if (this.isDoneSurvey())
						{
							change = false;
						}
						else
						{
							change = tmpElement.recalculateBackgroundColor();
						}
					}
					break;
					default:
						break;
					}

					// Only an actual change is counted and propagated. Unchanged elements queue
					// nothing, which is what lets the worklist run dry.
					if (change)
					{
						occurences++;

						calculatedElements.put(elementKey, occurences);

						if (recalculationType.affectsOtherElements())
						{
							List<SurveyFormula> formulas;
							formulas = tmpElement.getFormulas();

							if (formulas != null)
							{
								for (SurveyFormula tmpFormula : formulas)
								{
									if (!recalculateFormulaList.contains(tmpFormula))
									{
										recalculateFormulaList.add(tmpFormula);
									}
								}
							}
						}
					}
				}
			}
		}

		return new ArrayList<Pair<ExpressionType, ISurveyElement>>(calculatedElements.keySet());
	}
}
