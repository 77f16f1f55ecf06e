/*
 * Models one offer presentation entity. It holds the presentation's ids, its definition, its
 * compliance and mandatory flags and the total time spent, and its setters raise property-change
 * notifications and mark the element modified. Five public operations (changeExecutionState,
 * endReading, persist, startReading, updateUserTimeLog) share one pattern: build a join point, run
 * the aspect's before advice, ask EntityOperationManager whether it takes over the call, run the
 * matching Body method only when it does not, then run the after advice in a finally block.
 * Reading time is kept in a UserActivityTimeLog: startReading stamps the start, and endReading
 * stamps the end, saves the log and adds the elapsed time to the total. Lazy getters read the
 * definition's content configuration once to find a linked survey or a default container action,
 * and a read-only flag turns saving, timing and compliance toggling off.
 */
package mobile.touch.domain.entity.offerpresentation;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.repository.offerpresentation.OfferPresentationTechnicalContentApplicationRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.survey.SurveyRepository;

import neon.core.entity.DefaultContainerAction;
import neon.core.entity.TablePool;
import neon.core.entityoperation.EntityOperationManager;
import neon.core.repository.TablePoolRepository;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Saved through TouchPersistanceEntityElement and exposed as an IActivityExecution, whose
 * communication task id comes from the attached task execution.
 */
public class OfferPresentation extends TouchPersistanceEntityElement implements IActivityExecution
{
	/**
	 * Static join point parts, one per intercepted method. initializeJoinPoints fills them once,
	 * and each call reuses them to build its runtime join point.
	 */
	private static JoinPoint.EnclosingStaticPart changeExecutionStateJp = null;
	private static JoinPoint.EnclosingStaticPart endReadingJp = null;
	private static JoinPoint.EnclosingStaticPart persistJp = null;
	private static JoinPoint.EnclosingStaticPart startReadingJp = null;
	private static JoinPoint.EnclosingStaticPart updateUserTimeLogJp = null;
	/**
	 * Entity descriptor shared by all instances. It is passed to every super constructor and used
	 * by find, by getEntityId and as the entity id of each time log.
	 */
	private static final Entity _entity;
	private OfferPresentationDefinition _offerPresentationDefinition;
	private Integer _offerPresentationId;
	private Date _createDate;
	private Integer _totalTimeSpent;
	private Integer _communicationId;
	private Integer _creatorPartyRoleId;
	private Integer _clientPartyRoleId;
	private Integer _clientPartyRoleTypeId;
	private Boolean _isCompliant;
	private Boolean _isMandatory;	
	/**
	 * Set only in constructors. When true, saving, compliance toggling, time logging and both UI
	 * compliance flags are turned off.
	 */
	private boolean _isReadOnly;
	/**
	 * Set to true only by processDefinitionConfiguration, when a survey definition entry has a
	 * non-empty id list.
	 */
	private boolean _isSurveyAspect;
	private DefaultContainerAction _defaultContainerAction;
	/**
	 * Filled lazily by processDefinitionConfiguration, as _defaultContainerAction is.
	 */
	private Survey _connectedSurvey;
	/**
	 * Optional. When present, setIsCompliant copies the compliance flag into its execution state,
	 * and getCommunicationTaskId reads from it.
	 */
	private CommunicationTaskExecution _taskExecution;	
	/**
	 * Null until initializeUserActivityTimeLog finds creator, communication and presentation ids
	 * all set. Because _isReadOnly is fixed at construction and checked there, a read-only
	 * presentation never gets one.
	 */
	private UserActivityTimeLog _userActivityTimeLog;
	/**
	 * Czy przetworzono już konfigurację
	 */
	private boolean _didProcessedConfiguration;
	
	
	static
	{
		// Runs once at class load, so the join point parts and the entity descriptor exist before
		// any constructor, find call or intercepted method uses them.
		initializeJoinPoints();
		_entity = EntityType.OfferPresentation.getEntity();
	}
	
	/**
	 * Przygotowuje statyczne punkty złączeń aspektu dla metod objętych obsługą operacji encji.
	 */
	private static void initializeJoinPoints()
	{
		// The method name given in each signature is what the advice methods pass to
		// EntityOperationManager.around, so it must match the method it guards. Each signature
		// describes a no-argument void method that throws Exception.
		Factory factory = new Factory("OfferPresentation.java", OfferPresentation.class);
		
		changeExecutionStateJp = factory.makeESJP("method-execution"
				, factory.makeMethodSig("1", "changeExecutionState", "mobile.touch.domain.entity.offerpresentation.OfferPresentation", "", "", "java.lang.Exception", "void")
				, 198);
		endReadingJp = factory.makeESJP("method-execution"
				, factory.makeMethodSig("1", "endReading", "mobile.touch.domain.entity.offerpresentation.OfferPresentation", "", "", "java.lang.Exception", "void")
				, 208);
		persistJp = factory.makeESJP("method-execution"
				, factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.offerpresentation.OfferPresentation", "", "", "java.lang.Exception", "void")
				, 544);
		startReadingJp = factory.makeESJP("method-execution"
				, factory.makeMethodSig("1", "startReading", "mobile.touch.domain.entity.offerpresentation.OfferPresentation", "", "", "java.lang.Exception", "void")
				, 557);
		updateUserTimeLogJp = factory.makeESJP("method-execution"
				, factory.makeMethodSig("1", "updateUserTimeLog", "mobile.touch.domain.entity.offerpresentation.OfferPresentation", "", "", "java.lang.Exception", "void")
				, 568);
	}
	
	/**
	 * Konstruktor inicjalizujący instancję obiektu z wykorzystaniem bazodanowego generatora.
	 * @throws Exception
	 */
	public OfferPresentation()
		throws Exception
	{
		super(OfferPresentation._entity, null);
		
		// Reserves the next unique id for the presentation table. A presentation built this way is
		// writable, since _isReadOnly keeps its default false.
		TablePool pool = (new TablePoolRepository(null))
			.getNextUniqueId("dbo_OfferPresentation");

        // Only the id is set here. A time log appears once setCreatorPartyRoleId and
        // setCommunicationId have both supplied their ids.
        this._offerPresentationId = pool.getTableUniqueId();
	}
	
	/**
	 * Konstruktor klasy
	 */
	public OfferPresentation(boolean isReadonly)
	{
		super(OfferPresentation._entity, null);

		// Every id stays null, so no time log exists until setters fill the ids, and never if
		// isReadonly is true.
		this._isReadOnly = isReadonly;
	}

	/**
	 * Konstruktor klasy
	 * @throws Exception 
	 */
	public OfferPresentation(Integer offerPresentationId, Integer offerPresentationDefinitionId, Date createDate
			, Integer totalTimeSpent, Integer communicationId, Integer creatorPartyRoleId, Integer clientPartyRoleId, Boolean isCompliant
			, Boolean isMandatory, boolean isReadOnly) throws Exception
	{
		super(OfferPresentation._entity, null);

		// Fields are assigned directly rather than through the setters, so no property-change
		// events fire, the element is not marked modified and no time log is created.
		// startReadingBody and updateUserTimeLogBody create the log later on demand.
		this._offerPresentationId = offerPresentationId;
		// The definition is looked up at once. A null id leaves it null, which disables the lazy
		// configuration getters and skips the result-mode checks in the UI flags.
		this._offerPresentationDefinition = (offerPresentationDefinitionId != null ? OfferPresentationDefinition.find(offerPresentationDefinitionId) : null);
		this._createDate = createDate;
		this._totalTimeSpent = totalTimeSpent;
		this._communicationId = communicationId;
		this._creatorPartyRoleId = creatorPartyRoleId;
		this._clientPartyRoleId = clientPartyRoleId;
		this._isCompliant = isCompliant;
		this._isMandatory = isMandatory;
		this._isReadOnly = isReadOnly;
	}

	/**
	 * Wyszukiwanie elementu encji na podstawie identyfikatora encji.
	 * @param offerPresentationId
	 * @throws Exception
	 */
	public static OfferPresentation find(int offerPresentationId)
		throws Exception
	{
		// Looks the element up by its OfferPresentationId identity column. The result is cast, so
		// the finder is expected to return this type for this entity.
		EntityIdentity entityIdentity =
			new EntityIdentity("OfferPresentationId", offerPresentationId);
		
		OfferPresentation result = (OfferPresentation)
			EntityElementFinder.find(entityIdentity, OfferPresentation._entity);
		
		return result;		
	}
	
	/**
	 * Toggles compliance only when a value already exists, for example true becomes false, and
	 * then saves. A null flag or a read-only presentation leaves everything untouched.
	 */
	private static final void changeExecutionStateBody(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint)
	{
		try
		{
			if(offerPresentation._isCompliant != null && !offerPresentation._isReadOnly)
			{
				// Goes through the setter, so the task execution state and the change notification
				// follow the new value before the save.
				offerPresentation.setIsCompliant(!offerPresentation._isCompliant);
				offerPresentation.persist();
			}
		}
		catch (final Throwable throwable)
		{
			// rethrow lets any checked exception escape this static method unchanged without
			// declaring it.
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Odwraca informację o zrealizowaniu prezentacji i zapisuje zmianę.
	 * @throws Exception 
	 */
	public void changeExecutionState() throws Exception
	{
		// The join point carries this object as both this and target; the advice method later
		// reads the target and the static signature from it.
		JoinPoint joinPoint = Factory.makeJP(changeExecutionStateJp, this, this);
		
		try
		{
			// The after advice sits in finally, so it runs even when the operation manager or the
			// body throws.
			TouchEntityElementAspect.aspectOf()
				.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, changeExecutionStateJp);
			changeExecutionStateAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, changeExecutionStateJp);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, changeExecutionStateJp);
		}
	}
	
	/**
	 * A read-only presentation skips timing entirely. Otherwise the end time is recorded by
	 * updateUserTimeLog.
	 */
	private static final void endReadingBody(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint)
	{
		try
		{
			if(!offerPresentation._isReadOnly)
			{
				// Calls the public method rather than its body, so the nested call gets its own
				// before and after advice and its own operation manager check.
				offerPresentation.updateUserTimeLog();
			}
		}
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Kończy pomiar czasu realizacji prezentacji.
	 * @throws Exception 
	 */
	public void endReading() throws Exception
	{
		// Same wrapping as changeExecutionState, using the endReading static part.
		JoinPoint joinPoint = Factory.makeJP(endReadingJp, this, this);
		
		try
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, endReadingJp);
			endReadingAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, endReadingJp);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, endReadingJp);
		}
	}
	
	/**
	 * Pobiera/ustawia identyfikator partyRole klienta
	 */
	public Integer getClientPartyRoleId()
	{
		return this._clientPartyRoleId;
	}

	/**
	 * @throws Exception 
	 */
	public void setClientPartyRoleId(Integer clientPartyRoleId) throws Exception
	{
		this._clientPartyRoleId = clientPartyRoleId;
		
		// Notification comes first, then the element is marked modified. Every notifying setter in
		// this class keeps this order.
		this.onPropertyChange("ClientPartyRoleId", this._clientPartyRoleId);
	   
		this.modified();
	}
	
	/**
	 * Pobiera typ identyfikatora partyRole klienta.
	 * @return Typ identyfikatora partyRole klienta lub null, gdy nie udało się pobrać.
	 * @throws Exception 
	 */
	public Integer getClientPartyRoleTypeId() throws Exception
	{
		// Cached after the first successful lookup and returned without a repository query from
		// then on. A null result is not cached, so the lookup is retried on the next call.
		if (this._clientPartyRoleTypeId == null && this._clientPartyRoleId != null)
		{
			PartyRoleRepository typeRepository = new PartyRoleRepository(null);
		
			this._clientPartyRoleTypeId = typeRepository.getPartyRoleType(this._clientPartyRoleId);
		}
		
		return this._clientPartyRoleTypeId;
	}	
	
	/**
	 * Pobiera/ustawia identyfikator komunikacji
	 */
	public Integer getCommunicationId()
	{
		return this._communicationId;
	}

	/**
	 * @throws Exception 
	 */
	public void setCommunicationId(Integer communicationId) throws Exception
	{
		this._communicationId = communicationId;
		
		// May create the time log now that this id might complete the required set of ids. Each
		// successful call builds a fresh log with no start date, replacing any earlier one.
		this.initializeUserActivityTimeLog();
		
		this.onPropertyChange("CommunicationId", this._communicationId);
	   
		this.modified();
	}
	
	@Override
	public Integer getCommunicationTaskId()
	{
		// Null when no task execution was attached through setCommunicationTaskExecution.
		return this._taskExecution == null ? null : this._taskExecution.getCommunicationTaskId();		
	}
		
	/**
	 * Pobiera ankietę powiązaną z prezentacją
	 * @throws Exception 
	 */
	public Survey getConnectedSurvey() throws Exception
	{
		// Processing is triggered only while no survey is cached and a definition exists. It runs
		// at most once per instance, so if no survey was found, later calls return null without
		// retrying.
		if (this._connectedSurvey == null && this._offerPresentationDefinition != null)
		{
			this.processDefinitionConfiguration();
		}
		
		return this._connectedSurvey;
	}
		
	/**
	 * Pobiera/ustawia datę utworzenia
	 */
	public Date getCreateDate()
	{
		return this._createDate;
	}

	/**
	 * Unlike the other setters, this sends no property change and does not mark the element
	 * modified.
	 */
	public void setCreateDate(Date createDate)
	{
		this._createDate = createDate;
	}
	  
	/**
	 * Pobiera/ustawia identyfikator partyRole tworzącego
	 */
	public Integer getCreatorPartyRoleId()
	{
		return this._creatorPartyRoleId;
	}

	/**
	 * @throws Exception 
	 */
	public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
	{
		this._creatorPartyRoleId = creatorPartyRoleId;
		
		// Same log creation attempt as in setCommunicationId.
		this.initializeUserActivityTimeLog();
		
		this.onPropertyChange("CreatorPartyRoleId", this._creatorPartyRoleId);
	   
		this.modified();
	}
	
	/**
	 * Pobiera skonfigurowaną domyślną akcję z kontenera.
	 * @return
	 * @throws Exception 
	 */
	public DefaultContainerAction getDefaultContainerAction() throws Exception
	{
		// Same lazy pattern as getConnectedSurvey. The action comes either from a technical
		// content configuration or from the fallback built for types whose result is not set
		// manually.
		if (this._defaultContainerAction == null && this._offerPresentationDefinition != null)
		{
			this.processDefinitionConfiguration();
		}
		
		return this._defaultContainerAction;
	}
	
	/**
	 * Pobiera identyfikator elementu encji (prezentacji oferty).
	 */
	@Override
	public int getEntityElementId()
	{
		// Unboxes the Integer id, so the id must be set before the element is identified.
		return this._offerPresentationId;
	}

	/**
	 * Pobiera identyfikator typu encji.
	 */
	@Override
	public int getEntityId()
	{
		return _entity.getId();
	}
	
	/**
	 * Informacja, czy oferta została zrealizowana zgodnie z definicją.
	 */
	public Boolean getIsCompliant()
	{
	    return this._isCompliant;
	}

	/**
	 * @throws Exception 
	 */
	public void setIsCompliant(Boolean isCompliant) throws Exception
	{
		// A non-null value is required when a task execution is attached, because
		// updateTaskExecutionState unboxes it.
		this._isCompliant = isCompliant;
		
	   //Aktualizacja stanu zadania komunikacyjnego na podstawie informacji o zrealizowaniu.
	   this.updateTaskExecutionState();
		
	   this.onPropertyChange("IsCompliant", this._isCompliant);
	   
	   this.modified();
	}
	
	/**
	 * Informacja, czy oferta jest oznaczona jako obowiązkowa.
	 */
	public Boolean getIsMandatory()
	{
	    return this._isMandatory;
	}

	/**
	 * @throws Exception 
	 */
	public void setIsMandatory(Boolean isMandatory) throws Exception
	{
		this._isMandatory = isMandatory;
		
	   this.onPropertyChange("IsMandatory", this._isMandatory);
	   
	   this.modified();
	}
	
	/**
	 * Informacja, czy jako element treści zostanie wywołany kontener ankiety
	 * @return
	 */
	public boolean getIsSurveyAspect()
	{
		return this._isSurveyAspect;
	}
	
	/**
	 * Pobiera/ustawia definicję prezentacji oferty
	 */
	public OfferPresentationDefinition getOfferPresentationDefinition()
	{
		return this._offerPresentationDefinition;
	}

	/**
	 * @throws Exception 
	 */
	public void setOfferPresentationDefinition(OfferPresentationDefinition offerPresentationDefinition) throws Exception
	{
		this._offerPresentationDefinition = offerPresentationDefinition;
		
		// Notifies with the derived definition id, so setting a null definition reports null.
		this.onPropertyChange("OfferPresentationDefinitionId", this.getOfferPresentationDefinitionId());
	   
		this.modified();
	}
	
	/**
	 * Pobiera/ustawia identyfikator definicji prezentacji oferty
	 */
	public Integer getOfferPresentationDefinitionId()
	{
		return this._offerPresentationDefinition == null ? null : this._offerPresentationDefinition.getOfferPresentationDefinitionId();
	}

	/**
	 * @throws Exception 
	 */
	public void setOfferPresentationDefinitionId(Integer offerPresentationDefinitionId) throws Exception
	{
		// Once configuration has been processed, changing the definition does not refresh the
		// cached survey or container action.
		this._offerPresentationDefinition = (offerPresentationDefinitionId == null ? null : OfferPresentationDefinition.find(offerPresentationDefinitionId));
		
		this.onPropertyChange("OfferPresentationDefinitionId", offerPresentationDefinitionId);
	   
		this.modified();
	}
	
	/**
	 * Pobiera/ustawia identyfikator prezentacji oferty
	 */
	public Integer getOfferPresentationId()
	{
		return this._offerPresentationId;
	}

	/**
	 * @throws Exception 
	 */
	public void setOfferPresentationId(Integer offerPresentationId) throws Exception
	{
		this._offerPresentationId = offerPresentationId;
		
		this.onPropertyChange("OfferPresentationId", this._offerPresentationId);
	   
		this.modified();
	}	
		
    /**
     * Pobiera/ustawia łączny czas spędzony nad prezentacją
     */
	public Integer getTotalTimeSpent()
	{
		return this._totalTimeSpent;
	}

	/**
	 * @throws Exception 
	 */
	public void setTotalTimeSpent(Integer totalTimeSpent) throws Exception
	{
		// Also called by updateTotalTimeSpent, so each finished reading session notifies listeners
		// and marks the element modified.
		this._totalTimeSpent = totalTimeSpent;
		
		this.onPropertyChange("TotalTimeSpent", this._totalTimeSpent);
	   
		this.modified();
	}

	/**
	 * Definiuje, czy dla aktualnej prezentacji oferty, istnieje możliwość ustawienia jej jako zrealizowanej,
	 * wykorzystywany do dynamicznej analizy widoczności akcji.
	 */
	public Integer getUICanSetCompliant()
	{
		// Three filters apply in turn: writable, then manual result mode when a definition exists,
		// then a current value of false. For example, a writable manual presentation with
		// _isCompliant false gives 1, while a null or true value gives 0. Without a definition the
		// mode check is skipped.
		boolean result = !this._isReadOnly;
				
		if (result && this._offerPresentationDefinition != null)
		{		
			OfferPresentationType type = this._offerPresentationDefinition.getOfferPresentationType();
		   
			result = type.getOfferPresentationResultMode().equals(OfferPresentationResultMode.Manual);
		}

		if (result)
		{
			result = this._isCompliant != null && !this._isCompliant;
		}

		// Returned as 1 or 0 for the action visibility rules rather than as a boolean.
		return !result ? 0 : 1;
	}	
	
	/**
	 * Definiuje, czy dla aktualnej prezentacji oferty, istnieje możliwość ustawienia jej jako niezrealizowanej,
	 * wykorzystywany do dynamicznej analizy widoczności akcji.
	 */
	public Integer getUICanSetNotCompliant()
	{
		// Mirror of getUICanSetCompliant that needs the current value to be true. At most one of
		// the two returns 1, and both return 0 while the flag is null.
		boolean result = !this._isReadOnly;
				
		if (result && this._offerPresentationDefinition != null)
		{		
			OfferPresentationType type = this._offerPresentationDefinition.getOfferPresentationType();
		   
			result = type.getOfferPresentationResultMode().equals(OfferPresentationResultMode.Manual);
		}

		if (result)
		{
			result = this._isCompliant != null && this._isCompliant;
		}

		return !result ? 0 : 1;
	}
	
	/**
	 * Definiuje czy w oknie modalnym aktualnej prezentacji oferty, ma zostać wyświetlony opis
	 */
	public Integer getUIShowDesciptionOnDialog()
	{
		// Inverse of getUIShowReview: the description is shown exactly when hasContent is false.
		return !this.hasContent() ? 1 : 0;
	}
	
	/**
	 * Definiuje, czy dla aktualnej prezentacji oferty, dostępna jest akcja pozwalająca na podgląd treści
	 * @return
	 */
	public Integer getUIShowReview()
	{
		return this.hasContent() ? 1 : 0;
	}

	/**
	 * Sprawdza, czy obiekt jest tylko do odczytu.
	 * @return Obiekt jest tylko do odczytu.
	 */
	public boolean isReadOnly()
	{
		return this._isReadOnly;
	}
	
	private static final void persistBody(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint)
	{
		try
		{
			// A read-only presentation is never written. superPersist is needed because a static
			// method cannot call super.persist directly.
			if(!offerPresentation._isReadOnly)
			{
				offerPresentation.superPersist();
			}
		}
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Zapisuje prezentację oferty, o ile nie jest tylko do odczytu.
	 */
	@Override
	public void persist() throws Exception
	{
		// Overrides the base save, so every save, including the one inside
		// changeExecutionStateBody, passes through the aspect advice and the read-only check.
		JoinPoint joinPoint = Factory.makeJP(persistJp, this, this);
		
		try
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, persistJp);
			persistAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, persistJp);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, persistJp);
		}
	}
	
	/**
	 * Ustawia dane wykonania zadania komunikacyjnego, którego identyfikatora nie przekazano bezpośrednio, ale pośrednio poprzez strukturę danych.
	 * @param execution Dane wykonania zadania komunikacyjnego.
	 */
	public void setCommunicationTaskExecution(final CommunicationTaskExecution execution)
	{
		// Only stored here. Its state changes at the next setIsCompliant call.
		this._taskExecution = execution;
	}
	
	private static final void startReadingBody(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint)
	{
		try
		{
			// A presentation loaded from the database (its ids set by the constructor, not the
			// setters) has no log yet: it is created here, as updateUserTimeLog does.
			if(offerPresentation._userActivityTimeLog == null)
			{
				offerPresentation.initializeUserActivityTimeLog();
			}
			
			if((offerPresentation._userActivityTimeLog != null) && !offerPresentation._isReadOnly)
			{
				// The start is kept without milliseconds. A later startReading on the same log
				// overwrites it.
				offerPresentation._userActivityTimeLog.setStartDate(DateCalculator.getCurrentTimeWithoutMilliseconds());
			}
		}
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Rozpoczyna pomiar czasu realizacji prezentacji.
	 * @throws Exception 
	 */
	public void startReading() throws Exception
	{
		JoinPoint joinPoint = Factory.makeJP(startReadingJp, this, this);
		
		try
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, startReadingJp);
			startReadingAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, startReadingJp);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, startReadingJp);
		}
	}
	
	private static final void updateUserTimeLogBody(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint)
	{
		try
		{
			if(offerPresentation._userActivityTimeLog == null)
			{
				offerPresentation.initializeUserActivityTimeLog();
			}
			
			// Still null when any of the creator, communication or presentation ids is missing, or
			// when the presentation is read-only; then neither the log nor the total changes.
			if(offerPresentation._userActivityTimeLog != null)
			{
				// The end is taken at the same precision as the start, and the log's own
				// calculation turns the two dates into the activity time.
				offerPresentation._userActivityTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());
				Integer surveyTimeSpent = offerPresentation._userActivityTimeLog.calculateActivityTime();

				offerPresentation._userActivityTimeLog.setActivityTime(surveyTimeSpent);
				// The log is saved before the total is changed. This method does not call persist
				// on the presentation itself.
				offerPresentation._userActivityTimeLog.persist();

				// The new total goes through its setter, so a presentation saved before (its
				// result changed) is saved again with it.
				offerPresentation.updateTotalTimeSpent(surveyTimeSpent);
			}
		}
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Aktualizuje w repozytorium informację na temat czasu koniecznego do zrealizowania prezentacji.
	 * @throws Exception 
	 */
	public void updateUserTimeLog() throws Exception
	{
		// Same wrapping as changeExecutionState, using the updateUserTimeLog static part.
		JoinPoint joinPoint = Factory.makeJP(updateUserTimeLogJp, this, this);
		
		try
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, updateUserTimeLogJp);
			updateUserTimeLogAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, updateUserTimeLogJp);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
				.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, updateUserTimeLogJp);
		}
	}

	/**
	 * Metoda określa, czy prezentacja posiada treść.
	 * @return 
	 */
	private boolean hasContent()
	{
		// Defaults to true when there is no definition. With a definition, content counts as
		// absent only when the type's content type id equals 6.
		boolean hasContent = true;
		
		if (this._offerPresentationDefinition != null)
		{			
			OfferPresentationType type = this._offerPresentationDefinition.getOfferPresentationType();
	      
			hasContent = !type.getOfferPresentationContentTypeId().equals(6); 
		}
		
		return hasContent;
	}

	/**
	 * Inicjalizuje czas spędzony przez użytkownika nad realizacją prezentacji.
	 * @throws Exception 
	 */
	private void initializeUserActivityTimeLog() throws Exception
	{
		// All three ids must be known and the element writable. Each successful call builds a new
		// log and discards any previous one along with its start date.
		if((this._creatorPartyRoleId != null) && (this._communicationId != null) && (this._offerPresentationId != null) && !this._isReadOnly)
		{
			this._userActivityTimeLog = new UserActivityTimeLog(OfferPresentation._entity.getId(), this._offerPresentationId
					, this._creatorPartyRoleId, this._communicationId);
		}
	}
	
	/**
	 * Wykonuje przetworzenie konfiguracji elementów zdefiniowanych w prezentacji, takich jak ankieta lub treść techniczna.
	 * @throws Exception 
	 */
	private synchronized void processDefinitionConfiguration() throws Exception
	{
		// synchronized so that two getter calls cannot process the configuration at the same time.
		// The flag makes every later call return at once.
		if(!this._didProcessedConfiguration)
		{
			// Keys are resolved as entity types through EntityType.getType, and the values are the
			// element ids configured for that type.
			Map<Integer, List<Integer>> info = this._offerPresentationDefinition.getOfferPresentationContentDefinitionInfo();

			if(info != null)
			{				
				// Entries are scanned in the map's iteration order. The first survey or technical
				// content entry wins even when its list is empty, and entries of other types are
				// passed over.
				for(Map.Entry<Integer, List<Integer>> integerListEntry : info.entrySet())
				{
					List<Integer> elementList = integerListEntry.getValue();
					EntityType type = EntityType.getType(integerListEntry.getKey());
					
					switch(type)
					{
						case SurveyDefinition:
							
							if(elementList != null && !elementList.isEmpty())
							{
								this._isSurveyAspect = true;
								SurveyRepository surveyRepository = new SurveyRepository(null);
								
								// Passes the client, the communication and the configured survey
								// ids to loadLastLockedSurvey; the result may be null.
								this._connectedSurvey = surveyRepository.loadLastLockedSurvey(this._clientPartyRoleId, this._communicationId, elementList);															
							}
							
							this._didProcessedConfiguration = true;
						
							break;
						case OfferPresentationTechnicalContent:
						
							if(elementList != null && !elementList.isEmpty())
							{
								// Only the first id in the list is used.
								Integer offerPresentationTechnicalContentId = elementList.get(0);

								//Pobranie definicji powiązanego z dokumentem zdefiniowanym dla prezentacji przekazywanej klientowi.
								OfferPresentationTechnicalContentApplicationRepository configurationRepository = new OfferPresentationTechnicalContentApplicationRepository();
								
								OfferPresentationTechnicalContentApplication configuration = configurationRepository.find(offerPresentationTechnicalContentId);							

								if(configuration != null)
								{
									this._defaultContainerAction = configuration.getAsDefaultContainerAction();
									
									if(this._defaultContainerAction != null)
									{
										// The action is marked successful before any getter hands
										// it out.
										this._defaultContainerAction.setActivitySuccess(true);
									}
								}								
							}
							
							this._didProcessedConfiguration = true;
							
							break;
						default:
							break;
					}
					
					// Stops the loop after the first handled entry.
					if(this._didProcessedConfiguration)
					{
						break;
					}
				}
			}
			
			// Fallback when no survey or technical content entry was handled. A plain successful
			// action is created only for types with content (content type id not 6) whose result
			// mode is not Manual; otherwise the action stays null.
			if(!this._didProcessedConfiguration)
			{
				OfferPresentationType type = this._offerPresentationDefinition.getOfferPresentationType();			
				boolean showAction = !(type.getOfferPresentationContentTypeId().equals(6));
    					
				boolean isManual = type.getOfferPresentationResultMode().equals(OfferPresentationResultMode.Manual);
		      
				//Jeśli jest potrzebna akcja, a wynik nie jest ustawiany ręcznie.
				if(showAction && !isManual)
				{		   		
					this._defaultContainerAction = new DefaultContainerAction();
					this._defaultContainerAction.setActivitySuccess(true);				
				}
			}
			
			// Marks processing done even when nothing was found, so the repository lookups are
			// never repeated for this instance.
			this._didProcessedConfiguration = true;
		}
	}
	
	/**
	 * Aktualizuje stan zadania komunikacyjnego na podstawie informacji o zrealizowaniu lub nie zrealizowaniu prezentacji.
	 */
	private void updateTaskExecutionState()
	{		
		if(this._taskExecution != null)
		{
			// For example, true maps to Realized and false to NotStarted.
			CommunicationExecutionState state = this._isCompliant.booleanValue() ? CommunicationExecutionState.Realized : CommunicationExecutionState.NotStarted; 
			
			this._taskExecution.setExecuteState(state);
		}
	}
	
	/**
	 * Aktualizuje sumaryczny czas spędzony nad prezentacją oferty przez użytkownika.
	 * @param surveyReadingTime
	 */
	private void updateTotalTimeSpent(Integer surveyReadingTime) throws Exception
	{
		// A null total counts as zero. For example, a total of 30 plus a reading time of 12
		// becomes 42 through setTotalTimeSpent.
		if(this._totalTimeSpent == null)
		{
			this._totalTimeSpent = 0;
		}
		
		this.setTotalTimeSpent(this._totalTimeSpent + surveyReadingTime.intValue());
	}

	/**
	 * Przekazuje dalej dowolny wyjątek bez deklarowania go w sygnaturze metody.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Casting to the type parameter is unchecked, so the original throwable, checked or not,
		// is thrown as it is. The RuntimeException return type only lets callers write throw
		// rethrow(t).
		throw (T) thrown;
	}

	/**
	 * Gives the static persistBody access to the inherited persist.
	 */
	private void superPersist() throws Exception
	{
		super.persist();
	}

	//#aspect advices
	private static final void changeExecutionStateAdvice(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint
			, TouchEntityElementAspect aspectOf, final AroundClosure aroundClosure, final JoinPoint theArgumentJoinPoint
			, final JoinPoint.StaticPart theArgumentJoinPointStaticPart)
	{
		try
		{
			// Sets the current application on the shared manager before asking it. around receives
			// the target element, the simple name of the declaring class and the method name from
			// the static part.
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			
			mgr.setApplication(Application.getInstance().getApplication());
	
			String methodName = theArgumentJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) (theArgumentJoinPoint).getTarget();
			String entityMapping = (theArgumentJoinPoint).getSignature().getDeclaringType().getSimpleName();
			
			
			// A true result means the manager handled the operation itself, so the default body is
			// skipped.
			if(!mgr.around(entity, entityMapping, methodName))
			{
				changeExecutionStateBody(offerPresentation, theJoinPoint);
			}
		} 
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Same as changeExecutionStateAdvice; when the manager handles endReading, no end time is
	 * recorded.
	 */
	private static final void endReadingAdvice(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint
			, TouchEntityElementAspect aspectOf, final AroundClosure aroundClosure, final JoinPoint theArgumentJoinPoint
			, final JoinPoint.StaticPart theArgumentJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			
			mgr.setApplication(Application.getInstance().getApplication());
	
			String methodName = theArgumentJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) (theArgumentJoinPoint).getTarget();
			String entityMapping = (theArgumentJoinPoint).getSignature().getDeclaringType().getSimpleName();
			
			
			if(!mgr.around(entity, entityMapping, methodName))
			{
				endReadingBody(offerPresentation, theJoinPoint);
			}
		} 
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Same structure. When the manager handles persist, superPersist is not called here.
	 */
	private static final void persistAdvice(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint
			, TouchEntityElementAspect aspectOf, final AroundClosure aroundClosure, final JoinPoint theArgumentJoinPoint
			, final JoinPoint.StaticPart theArgumentJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			
			mgr.setApplication(Application.getInstance().getApplication());
	
			String methodName = theArgumentJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) (theArgumentJoinPoint).getTarget();
			String entityMapping = (theArgumentJoinPoint).getSignature().getDeclaringType().getSimpleName();
			
			
			if(!mgr.around(entity, entityMapping, methodName))
			{
				persistBody(offerPresentation, theJoinPoint);
			}
		} 
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Same structure. When the manager handles startReading, no start time is set and no log is
	 * created.
	 */
	private static final void startReadingAdvice(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint
			, TouchEntityElementAspect aspectOf, final AroundClosure aroundClosure, final JoinPoint theArgumentJoinPoint
			, final JoinPoint.StaticPart theArgumentJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			
			mgr.setApplication(Application.getInstance().getApplication());
	
			String methodName = theArgumentJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) (theArgumentJoinPoint).getTarget();
			String entityMapping = (theArgumentJoinPoint).getSignature().getDeclaringType().getSimpleName();
			
			
			if(!mgr.around(entity, entityMapping, methodName))
			{
				startReadingBody(offerPresentation, theJoinPoint);
			}
		} 
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Same structure. When the manager takes over this call, neither the log nor the total time
	 * changes.
	 */
	private static final void updateUserTimeLogAdvice(final OfferPresentation offerPresentation, final JoinPoint theJoinPoint
			, TouchEntityElementAspect aspectOf, final AroundClosure aroundClosure, final JoinPoint theArgumentJoinPoint
			, final JoinPoint.StaticPart theArgumentJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			
			mgr.setApplication(Application.getInstance().getApplication());
	
			String methodName = theArgumentJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) (theArgumentJoinPoint).getTarget();
			String entityMapping = (theArgumentJoinPoint).getSignature().getDeclaringType().getSimpleName();
			
			
			// The manager receives the method name updateUserTimeLog, including when
			// endReadingBody makes the call.
			if(!mgr.around(entity, entityMapping, methodName))
			{
				updateUserTimeLogBody(offerPresentation, theJoinPoint);
			}
		} 
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}
}
