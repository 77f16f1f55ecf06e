/*
 * Represents one consumer promotion definition as an attribute-bearing entity element. The
 * constructor fixes its identity, type, rule-set, cost and budget fields, while the start and end
 * dates, the current and upcoming flags and the campaign are filled later through setters. The
 * day-count methods turn those dates into a whole-day difference, a prefixed display text and a
 * colour, and getDayCountInfo caches that difference in _dateDiff for getDayCountColor to read.
 * Schedules are loaded once on first use and then searched by date, activity definitions are
 * re-read from their repository on each call, and the photos of one attribute feed the thumbnail,
 * picture and slide methods. Attribute definitions are looked up under the promotion type, and
 * attribute values under this definition.
 */
package mobile.touch.domain.entity.consumerpromotion;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.controls.imagereview.PhotoHistoryContextType;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.promotion.PromotionalCampaign;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDefinitionRepository;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.entity.IDynamicField;
import neon.core.entity.PhotoHistoryContext;

public class ConsumerPromotionDefinition extends AttributeSupportBaseEntityElement
{
	// Tekst opisujący promocję aktywną, gdy data zakończenia jest pusta
	private static final String CONST_ACTION = Dictionary.getInstance().translate("5e3af5c1-6092-4769-9c89-1a9a96fe4d9f", "promocja stała", ContextType.UserMessage);
	// Tekst opisujący promocję, gdy data początku i data zakończenia są puste
	private static final String PAST_ACTION = Dictionary.getInstance().translate("2609500b-990a-49ee-b0d3-ec3a2fb8c184", "promocja historyczna", ContextType.UserMessage);
	// Wyświetlany tekst przed datą końca promocji, gdy promocja jest aktywna.
	private static final String TO_THE_END = Dictionary.getInstance().translate("e7e0f5b8-f08c-49e9-8442-709e385055e6", "Do końca", ContextType.UserMessage);
	// Wyświetlany tekst przed datą początku promocji, gdy promocja jest nadchodząca.
	private static final String START_WITH = Dictionary.getInstance().translate("ee5fa0c3-21bf-45d6-bb65-f2245a4e1873", "Początek za", ContextType.UserMessage);
	// Wyświetlany tekst przed datą końca promocji, gdy liczba pozostających dni to 0.
	private static final String THE_END = Dictionary.getInstance().translate("617994f6-abb7-4207-80bd-d78838ebf324", "Koniec", ContextType.UserMessage);
	// Wyświetlany tekst przed datą początku promocji, gdy do początku pozostał 1 dzień.
	private static final String START = Dictionary.getInstance().translate("4882c738-2ac9-4e23-8f6c-4dad4c5529b5", "Początek", ContextType.UserMessage);
	// Wyświetlany tekst przed liczbą dni od końca promocji, gdy promocja się zakończyła.
	private static final String AFTER_THE_END = Dictionary.getInstance().translate("baa85b53-057f-4263-afe9-9d4d0f689310", "Dni od zakończenia", ContextType.UserMessage);
	// Wyświetlany tekst liczby pozostających dni, gdy do końca promocji pozostało 0 dni.
	private static final String TODAY = Dictionary.getInstance().translate("de9a7c8f-bc95-4f34-b51d-df71702c27cb", "dziś", ContextType.UserMessage);
	// Wyświetlany tekst liczby pozostających dni, gdy do początku promocji pozostał 1 dzień.
	private static final String TOMORROW = Dictionary.getInstance().translate("246ea01e-dc1f-41f6-9afd-fd533ff002ef", "jutro", ContextType.UserMessage);
	// Kolor wyświetlanych dni od daty końca dla promocji aktywnych
	private static final int DEAFULT_DAY_COUNT_COLOR = -15315574;
	// Kolor wyświetlanych dni od daty końca dla promocji, która zaraz się zakończy
	private static final int WARNING_DAY_COUNT_COLOR = 0xffff0000;
	// Identyfikator atrybutu, dla którego wyświetlane są zdjęcia
	private static final Integer ATTRIBUTE_ID = 116;

	/**
	 * Shared by the constructor and both find overloads, so lookups and instances use the same
	 * entity descriptor.
	 */
	private static final Entity ENTITY = EntityType.ConsumerPromotionDefinition.getEntity();
	private final int _consumerPromotionDefinitionId;
	private final int _consumerPromotionTypeId;
	private final String _name;
	private final String _description;
	private final Integer _minimumDuration;
	private final BigDecimal _plannedCost;
	private final int _statusWorkflowDefinitionId;
	private final int _statusId;
	private final int _availabilityRuleSetId;
	private final int _requiredRuleSetId;
	private final int _actionDefinitionAvailabilityId;
	private final int _creatorPartyRoleId;
	private final ActionMultiplicityMode _actionMultiplicityMode;
	private final ConsumerPromotionRegistrationMode _promotionTypeRegistrationMode;
	/**
	 * Mutable through its setter, and getCanBeRealized compares it with 4 when it computes.
	 * Changing it after a result is cached has no effect until setBlockRealization(false) clears
	 * the cache.
	 */
	private Integer _consumerPromotionTypeInitializationMethod;
	private BigDecimal _cost;
	private Integer _selectedBudgetUseDefinitionId;
	private Integer _selectedBudgetId;
	private final Integer _actionMultiplicityTimePeriodTypeId;
	private String _consumerPromotionTypeName;
	private String _actionDefinitionAvailabilityName;
    /**
     * An int flag where only 1 counts as current in every method here. Together with _isUpcoming
     * it selects whether day counts run to the end date, to the start date, or from the end date.
     */
    private int _isCurrent;
    private boolean _isUpcoming;
    private Date _startDate;
    private Date _endDate;
    private PromotionalCampaign _promotionalCampaign;
    /**
     * Kept in step with _promotionalCampaign by setPromotionalCampaignId; calling
     * setPromotionalCampaign alone does not change this id.
     */
    private Integer _promotionalCampaignId;
    /**
     * Null until loadAllSchedules runs, then reused for the life of the object without a reload.
     */
    private List<ActionDefinitionSchedule> _actionDefinitionSchedules;
	/**
	 * Built with a null argument at construction and used only by checkAddresation.
	 */
	private TaskPartyList _addresationRepository = new TaskPartyList(null);

	/**
	 * Liczba zdjęć, powyżej której wyłączane jest przewijanie poziome.
	 */
	private static final int TURN_OFF_HORIZONTAL_SLIDE_PHOTO_LIMIT = 3;
    /**
     * Used by getEarliestBeginDate and getLatestEndDate, which query it on every call without
     * caching the list.
     */
    private ConsumerPromotionActivityDefinitionRepository _activityDefinitionRepository = new ConsumerPromotionActivityDefinitionRepository(null);
	/**
	 * Whole-day difference written only by the dated branch of getDayCountInfo. It stays null
	 * until that branch runs and keeps its last value when a later call takes the constant or
	 * historical branch.
	 */
	private Integer _dateDiff;
    /**
     * Cached result of getCanBeRealized: null means not yet computed, and 0 or 1 is the answer.
     * setBlockRealization writes 0 or resets it to null.
     */
    private Integer _canBeRealized;

    public ConsumerPromotionDefinition(int consumerPromotionDefinitionId, int consumerPromotionTypeId, String name, String description, Integer minimumDuration,
									   BigDecimal plannedCost, int statusWorkflowDefinitionId, int statusId, int availabilityRuleSetId,
									   int requiredRuleSetId, int actionDefinitionAvailabilityId, int creatorPartyRoleId,
									   int actionMultiplicityModeId, ConsumerPromotionRegistrationMode promotionTypeRegistrationMode,
									   int consumerPromotionTypeInitializationMethod, BigDecimal cost, Integer selectedBudgetUseDefinitionId,
									   Integer selectedBudgetId, Integer actionMultiplicityTimePeriodTypeId,
									   String consumerPromotionTypeName, String actionDefinitionAvailabilityName)
	throws Exception
	{
		super(ENTITY, null);
		// Sets the inherited purpose id to 2 for every instance. The date, flag and campaign
		// fields are not set here and keep their defaults until their setters run.
		_entityPurposeId = 2;

		_consumerPromotionDefinitionId = consumerPromotionDefinitionId;
		_consumerPromotionTypeId = consumerPromotionTypeId;
		_name = name;
		_description = description;
		_minimumDuration = minimumDuration;
		_plannedCost = plannedCost;
		_statusWorkflowDefinitionId = statusWorkflowDefinitionId;
		_statusId = statusId;
		_availabilityRuleSetId = availabilityRuleSetId;
		_requiredRuleSetId = requiredRuleSetId;
		_actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
		_creatorPartyRoleId = creatorPartyRoleId;
		// The numeric mode id is converted once here, so the getter returns the mapped
		// ActionMultiplicityMode rather than the raw id.
		_actionMultiplicityMode = ActionMultiplicityMode.getType(actionMultiplicityModeId);
		_promotionTypeRegistrationMode = promotionTypeRegistrationMode;
		_consumerPromotionTypeInitializationMethod = consumerPromotionTypeInitializationMethod;
		_cost = cost;
		_selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;
		_selectedBudgetId = selectedBudgetId;
		_actionMultiplicityTimePeriodTypeId = actionMultiplicityTimePeriodTypeId;
		_consumerPromotionTypeName = consumerPromotionTypeName;
		_actionDefinitionAvailabilityName = actionDefinitionAvailabilityName;
	}
	
	public static ConsumerPromotionDefinition find(int consumerPromotionDefinitionId)
	throws Exception
	{
		// The identity holds only the id key, so the finder resolves the definition without a date
		// range.
		EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionDefinitionId", consumerPromotionDefinitionId);
		
		return (ConsumerPromotionDefinition)EntityElementFinder.find(entityIdentity, ENTITY);
	}

    public static ConsumerPromotionDefinition find(int consumerPromotionDefinitionId, Date dateStart, Date dateEnd)
			throws Exception
    {
		EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionDefinitionId", consumerPromotionDefinitionId);
		// Adding the two dates makes them part of the identity passed to the finder, alongside the
		// id.
		entityIdentity.addValue("DateStart", dateStart);
		entityIdentity.addValue("DateEnd", dateEnd);

		return (ConsumerPromotionDefinition)EntityElementFinder.find(entityIdentity, ENTITY);
    }

	public boolean checkAddresation()
	throws Exception
	{
		// Delegates to the party list with this definition's availability id and a null second
		// argument. The result is one of the three inputs to getCanBeRealized.
		return _addresationRepository.checkAddressation(_actionDefinitionAvailabilityId, null);
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Two definitions are equal when they are the same object, or of exactly the same class
		// with the same definition id. Names, dates and flags are ignored.
		return this == o || !(o == null || getClass() != o.getClass()) && _consumerPromotionDefinitionId == ((ConsumerPromotionDefinition) o)._consumerPromotionDefinitionId;
	}

	public int getActionDefinitionAvailabilityId()
	{
		return _actionDefinitionAvailabilityId;
	}

	public String getActionDefinitionAvailabilityName()
	{
		return _actionDefinitionAvailabilityName;
	}

	public ActionMultiplicityMode getActionMultiplicityMode()
	{
		return _actionMultiplicityMode;
	}

	public Integer getActionMultiplicityTimePeriodTypeId()
	{
		return _actionMultiplicityTimePeriodTypeId;
	}

	public List<ActionDefinitionSchedule> getAllSchedules() throws Exception
	{
		// Loads only on the first call. Later calls return the same list instance, so schedules
		// changed in storage afterwards are not seen.
		this.loadAllSchedules();
		return _actionDefinitionSchedules;
	}

	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
		// Attribute definitions are keyed by the promotion type, so definitions of one type share
		// an attribute set, while attribute values are keyed by this definition's own id.
		return _consumerPromotionTypeId;
	}

	@Override
	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.ConsumerPromotionType.getValue();
	}

	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _consumerPromotionDefinitionId;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		// Values use this element's own entity id, which pairs with the definition id returned
		// just above.
		return this.getEntity().getId();
	}

	public int getAvailabilityRuleSetId()
	{
		return _availabilityRuleSetId;
	}

	public int getCanBeRealized() throws Exception
	{
        // Computed once and then cached; a caller that needs a fresh answer must call
        // setBlockRealization(false) first.
        if (_canBeRealized == null)
        {
            boolean isAddressated = this.checkAddresation();
			boolean isCurrent = this.getIsCurrent() == 1;
            boolean isUpcoming = this.getIsUpcoming();
            boolean proper = true;
            // When the initialization method is 4, either of the two automatic registration modes
            // checked here makes the definition not realizable, whatever its dates and
            // addressation.
            if(this.getConsumerPromotionTypeInitializationMethod() == 4 && (this.getPromotionTypeRegistrationMode() == ConsumerPromotionRegistrationMode.AutomaticForAllPartyRoleInProfile || this.getPromotionTypeRegistrationMode() == ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication))
            {
                proper = false;
            }
            // Example: addressed, not current but upcoming, and proper gives 1; addressed but
            // neither current nor upcoming gives 0.
            _canBeRealized = (isAddressated && (isCurrent || isUpcoming) && proper) ? 1 : 0;
        }

		return _canBeRealized;
	}

	public Map<Integer, AttributeBinaryValue> getConsumerPromotionBinaryAttributes()
	throws Exception
	{
		// This and the getters below forward directly to the inherited attribute getters, exposing
		// them under promotion-specific names.
		return this.getBinaryAttributes();
	}

	public Map<Integer, AttributeBinaryCollectionValue> getConsumerPromotionBinaryCollectionAttributes()
	throws Exception
	{
		return this.getBinaryCollectionAttributes();
	}

	public int getConsumerPromotionDefinitionId()
	{
		return _consumerPromotionDefinitionId;
	}

	public ConsumerPromotionDefinitionRepository getConsumerPromotionDefinitionRepository()
	throws Exception
	{
		// Looked up from the factory by the definition entity value on every call rather than held
		// in a field.
		return (ConsumerPromotionDefinitionRepository)RepositoryFactory.getInstance().getEntityRepository(
				EntityType.ConsumerPromotionDefinition.getValue());
	}

	public final Map<Integer, AttributeHTMLValue> getConsumerPromotionHTMLAttributes()
	throws Exception
	{
		return this.getHTMLAttributes();
	}

	public Map<Integer, AttributeManyOfManyValue> getConsumerPromotionManyOfManyAttributes()
	throws Exception
	{
		return this.getManyOfManyAttributes();
	}

	public Map<Integer, AttributeOneOfManyValue> getConsumerPromotionOneOfManyAttributes()
	throws Exception
	{
		return this.getOneOfManyAttributes();
	}

	public Map<Integer, AttributePhotoValue> getConsumerPromotionPhotoAttributes()
	throws Exception
	{
		return this.getPhotoAttributes();
	}

	public Map<Integer, AttributePhotoCollectionValue> getConsumerPromotionPhotoCollectionAttributes()
	throws Exception
	{
		return this.getPhotoCollectionAttributes();
	}

	public Map<Integer, AttributeValue> getConsumerPromotionSimpleAttributes()
	throws Exception
	{
		return this.getSimpleAttributes();
	}

	public int getConsumerPromotionTypeId()
	{
		return _consumerPromotionTypeId;
	}

	public Integer getConsumerPromotionTypeInitializationMethod()
	{
		return _consumerPromotionTypeInitializationMethod;
	}

	public void setConsumerPromotionTypeInitializationMethod(Integer consumerPromotionTypeInitializationMethod)
	{
		_consumerPromotionTypeInitializationMethod = consumerPromotionTypeInitializationMethod;
	}

	public String getConsumerPromotionTypeName()
	{
		return _consumerPromotionTypeName;
	}

	public String getConsumerPromotionTypesCollection()
	{
		return null;
	}

	public BigDecimal getCost()
	{
		return _cost;
	}

	public int getCreatorPartyRoleId()
	{
		return _creatorPartyRoleId;
	}

	@Nullable
	public ActionDefinitionSchedule getCurrentActionDefinitionSchedule()
	throws Exception
	{
		ActionDefinitionSchedule result = null;

		// Uses the lazily loaded list, so the first call may reach the repository.
		List<ActionDefinitionSchedule> schedules = this.getAllSchedules();

		Iterator<ActionDefinitionSchedule> scheduleIterator = schedules.iterator();

		// Stops at the first schedule whose current flag is 1, so list order decides when several
		// are flagged; returns null if none is.
		while (result == null && scheduleIterator.hasNext())
		{
			ActionDefinitionSchedule schedule = scheduleIterator.next();
			if (schedule.getIsCurrent() == 1)
			{
				result = schedule;
			}
		}

		return result;
	}

	public Integer getDayCount()
	{
		Integer days = null;
		// Both dates must be set and the promotion must be current or upcoming; otherwise null is
		// returned, for example for an ended promotion.
		if(_startDate != null && _endDate != null)
		{
			if(_isCurrent == 1 || _isUpcoming)
			{
				Date currentDate = new Date();
				// Today is truncated to midnight so the difference counts calendar days rather
				// than elapsed hours.
				currentDate.setHours(0);
				currentDate.setMinutes(0);
				currentDate.setSeconds(0);

				Date date;
				if(_isCurrent == 1)
					date = _endDate;
				else
					date = _startDate;

				// The date is copied, so the stored end or start date keeps its own time.
				Date day = date.clone();
				day.setHours(0);
				day.setMinutes(0);
				day.setSeconds(0);
				// Example: today at 00:00 and an end date three days ahead, truncated to 00:00,
				// differ by 259200000 ms; adding 1000 and dividing by 86400000 gives 3. An end
				// date today gives 0.
				days = (int) ((day.getTime() - currentDate.getTime() + 1000)/(24*60*60*1000));
			}
		}

		return days;
	}

	/*
		Metoda zwraca kolor, którym ma zostać pomalowane wyświetlanie liczby dni do końca promocji w zależności od tego, jak blisko jest jej zakończenia.
		Jeśli liczba dni nie przekracza wartości parametru aplikacji, a promocja jeszcze się nie zakończyła, zwracany jest kolor czerwony.
		W innym wypadku zwracany jest domyślny kolor wyświetlanych dni od daty końca dla promocji aktywnych.
	 */
	public int getDayCountColor()
	throws Exception
	{
		// Reads app parameter 175 for this promotion type; its integer value serves as the day
		// threshold for the warning colour.
		IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(175, _consumerPromotionTypeId);

		Integer daysBeforeAward = appParameterValue.getValueAsInt();

		if(daysBeforeAward == null)
		{
			// A missing value becomes -1, so a day difference of 0 or more keeps the default
			// colour.
			daysBeforeAward = -1;
		}

		if(_dateDiff == null)
		{
			// Runs getDayCountInfo only to set _dateDiff and discards its text. If that call takes
			// the constant or historical branch, _dateDiff stays null and the default colour is
			// returned.
			getDayCountInfo();
		}
		// Example: threshold 3, _dateDiff 2 and an end date after now give the warning colour;
		// _dateDiff 5, or an end date already past, gives the default.
		return _dateDiff != null && _dateDiff <= daysBeforeAward && (_endDate == null || _endDate.after(new Date())) ? WARNING_DAY_COUNT_COLOR :
			DEAFULT_DAY_COUNT_COLOR;
	}

	/*
	Metoda zwraca informację o czasie, który zostało do zakończenia promocji, albo o tym, jak dawno się zakończyła. Czas ten wyrażony jest w dniach, które dobierane są w zależności
	od stopnia zaawansowania promocji. W informacji podany jest także typ promocji.
	 */
	public String getDayCountInfo()
	{
		// Same as calling getDayCountInfo(true), so the text starts with a state label and a
		// colon.
		return getDayCountInfo(true);
	}

	public String getDayCountInfo(boolean addPrefix){
		StringBuilder dayInfo = new StringBuilder();
		StringBuilder dayCountInfo = new StringBuilder();

		// A current promotion without an end date shows only the constant-promotion text. This is
		// checked first, so a current promotion with neither date also gets this text.
		if(_endDate == null && _isCurrent == 1)
		{
			dayInfo.append(CONST_ACTION);
		}
		else if(_startDate == null && _endDate == null)
		{
			// Reached only when the promotion is not current and both dates are null. Neither this
			// branch nor the one above touches _dateDiff.
			dayInfo.append(PAST_ACTION);
		}
		else
		{
			Date currentDate = new Date();
			long diff;
			// A current promotion counts to the end date and an upcoming one to the start date;
			// anything else counts days since the end date.
			if(_isCurrent == 1 || _isUpcoming)
			{
				Date date;
				if(_isCurrent == 1)
					date = _endDate;
				else
					date = _startDate;

				currentDate.setHours(0);
				currentDate.setMinutes(0);
				currentDate.setSeconds(0);

				Date day = date.clone();
				day.setHours(0);
				day.setMinutes(0);
				day.setSeconds(0);
				// Same +1000 ms rounding as in getDayCount, so partial-second differences do not
				// drop a day. The stored date keeps its time, as a copy is truncated.
				diff = day.getTime() - currentDate.getTime() + 1000;
			}
			else
			{
				Date date = _endDate;

				currentDate.setHours(0);
				currentDate.setMinutes(0);
				currentDate.setSeconds(0);

				// Only today is truncated here. An end date five days ago at 18:00 gives 4 days
				// and 6 hours, which is stored as 4 after integer division.
				diff = currentDate.getTime() - date.getTime();
			}

			// The display text comes from the raw millisecond difference, while _dateDiff keeps
			// the whole-day truncation.
			dayInfo.append(DateCalculator.milisecondsToDisplayDays(diff));
			_dateDiff = (int)(diff / (24 * 60 * 60 * 1000));
		}

		// Marks the one-day case: a difference of 0 for a current promotion (it ends today),
		// otherwise 1 (for an upcoming promotion, it starts tomorrow).
		boolean isOneDay = _dateDiff != null && _dateDiff == (_isCurrent == 1 ? 0 : 1);

		// With a prefix, the label depends on the state, and in the one-day case the day text is
		// replaced by today or tomorrow. Example: upcoming with _dateDiff 1 yields START, then ":
		// ", then TOMORROW.
		if(addPrefix)
		{
			if(_isCurrent == 1)
			{
				if(isOneDay)
				{
					dayCountInfo.append(THE_END);
					dayInfo.setLength(0);
					dayInfo.append(TODAY);
				}
				else
					dayCountInfo.append(TO_THE_END);
			}
			else if(_isUpcoming)
			{
				if(isOneDay)
				{
					dayCountInfo.append(START);
					dayInfo.setLength(0);
					dayInfo.append(TOMORROW);
				}
				else
					dayCountInfo.append(START_WITH);
			}
			else
			{
				dayCountInfo.append(AFTER_THE_END);
			}
			dayCountInfo.append(": ");
		}
		else if(isOneDay)
		{
			if(_isCurrent == 1)
			{
				dayInfo.setLength(0);
				dayInfo.append(TODAY);
			}
			else if(_isUpcoming)
			{
				dayInfo.setLength(0);
				dayInfo.append(TOMORROW);
			}
		}
		dayCountInfo.append(dayInfo);
		return dayCountInfo.toString();
	}

	public String getDescription()
	{
		return _description;
	}

	@Override
	public IDynamicField getDynamicField(Integer attributeId)
	throws Exception
	{
		IDynamicField value = null;
		// Attribute groups are checked in a fixed order, simple first and photo collection last,
		// and the first group holding the id wins. Each check goes through the getter before the
		// inherited field is read, and null comes back when no group has the id.
		if(this.getSimpleAttributes().containsKey(attributeId))
		{
			value = _simpleAttributes.get(attributeId);
		}
		else if(this.getManyOfManyAttributes().containsKey(attributeId))
		{
			value = _manyOfManyAttributes.get(attributeId);
		}
		else if(this.getOneOfManyAttributes().containsKey(attributeId))
		{
			value = _oneOfManyAttributes.get(attributeId);
		}
		else if(this.getBinaryAttributes().containsKey(attributeId))
		{
			value = _binaryAttributes.get(attributeId);
		}
		else if(this.getBinaryCollectionAttributes().containsKey(attributeId))
		{
			value = _binaryCollectionAttributes.get(attributeId);
		}
		else if(this.getPhotoAttributes().containsKey(attributeId))
		{
			value = _photoAttributes.get(attributeId);
		}
		else if(this.getPhotoCollectionAttributes().containsKey(attributeId))
		{
			value = _photoCollectionAttributes.get(attributeId);
		}
		return value;
	}

	@Override
	public Object getDynamicFieldValue(Integer attributeId)
	throws Exception
	{
		// Whatever getDynamicField finds is cast to AttributeValue; an unknown id gives null.
		AttributeValue value = (AttributeValue)this.getDynamicField(attributeId);
		Object result = null;
		if(value != null)
		{
			result = value.getValue();
		}
		return result;
	}

	public Date getEarliestBeginDate()
	throws Exception
	{
		Date result = null;
		// Activities are re-read from the repository on every call; with no activities, null is
		// returned.
		List<ConsumerPromotionActivityDefinition> activities = _activityDefinitionRepository.findList(_consumerPromotionDefinitionId);
		for(int index = 0; index < activities.size(); index++)
		{
			ConsumerPromotionActivityDefinition activity = activities.get(index);

			Date dateStart = activity.getDateStart();

			// Keeps the earliest start date; on equal dates the first one found stays.
			if(result == null || result.after(dateStart))
			{
				result = dateStart;
			}
		}
		return result;
	}

	public Date getEndDate()
	{
		return _endDate;
	}

	public void setEndDate(Date endDate)
	{
		_endDate = endDate;
	}

	@Override
	public Integer getHTMLPresentationAttributeEntityElementId()
	throws Exception
	{
		return _consumerPromotionTypeId;
	}

	@Override
	public Integer getHTMLPresentationAttributeEntityId()
	throws Exception
	{
		return EntityType.ConsumerPromotionType.getValue();
	}

	public int getIsCurrent()
	{
		return _isCurrent;
	}

	public void setIsCurrent(int isCurrent)
	{
		_isCurrent = isCurrent;
	}

	public boolean getIsNoPicture()
	{
		// Reads the inherited map directly for the ATTRIBUTE_ID photo collection. Returns true
		// when that collection is absent or empty.
		AttributePhotoCollectionValue photoCollection = _photoCollectionAttributes.get(ATTRIBUTE_ID);
		return photoCollection == null || photoCollection.getItemCount() == 0;
	}

	public boolean getIsUpcoming()
	{
		return _isUpcoming;
	}

	public void setIsUpcoming(boolean isUpcoming)
	{
		_isUpcoming = isUpcoming;
	}

	public Date getLatestEndDate()
	throws Exception
	{
		Date result = null;

		List<ConsumerPromotionActivityDefinition> activities = _activityDefinitionRepository.findList(_consumerPromotionDefinitionId);
		for(int index = 0; index < activities.size(); index++)
		{
			ConsumerPromotionActivityDefinition activity = activities.get(index);

			Date dateEnd = activity.getDateEnd();

			// The first activity's end date seeds the result even if later end dates are earlier.
			if (result == null)
			{
				result = dateEnd;
			}

			// Null end dates are skipped in the comparison, so only dates that are set can move
			// the result later.
			if(dateEnd != null && result.before(dateEnd))
			{
				result = dateEnd;
			}
		}
		return result;
	}

	/*
	Metoda zwraca pierwszą fotografię z kolekcji ze zdjęciami promocji.
 	*/
	public Bitmap getMainThumbnail()
		throws Exception
	{
		Bitmap result = null;

		// Only the first item's thumbnail is returned; null when the collection is missing or
		// empty.
		AttributePhotoCollectionValue photoCollection = this.getPhotoCollectionAttributes().get(ATTRIBUTE_ID);
		if(photoCollection != null && photoCollection.getItemCount() > 0)
		{
			AttributePhotoValue photo = photoCollection.getValue().get(0);
			result = photo.getThumbnail();
		}
		return result;
	}


	public Integer getMinimumDuration()
	{
		return _minimumDuration;
	}

	public String getName()
	{
		return _name;
	}

	public BigDecimal getPlannedCost()
	{
		return _plannedCost;
	}

	public ConsumerPromotionRegistrationMode getPromotionTypeRegistrationMode()
	{
		return _promotionTypeRegistrationMode;
	}

	public PromotionalCampaign getPromotionalCampaign()
	{
		return _promotionalCampaign;
	}

	public void setPromotionalCampaign(PromotionalCampaign promotionalCampaign)
	{
		_promotionalCampaign = promotionalCampaign;
	}

	public Integer getPromotionalCampaignId()
	{
		return _promotionalCampaignId;
	}

	public void setPromotionalCampaignId(Integer promotionalCampaignId)
	throws Exception
	{
		// The id is stored first; the campaign object is then cleared for a null id or loaded with
		// find, so both fields agree after the call.
		_promotionalCampaignId = promotionalCampaignId;

		if (_promotionalCampaignId == null)
		{
			this.setPromotionalCampaign(null);
		}
		else
		{
			this.setPromotionalCampaign(PromotionalCampaign.find(_promotionalCampaignId));
		}
	}

	public int getRequiredRuleSetId()
	{
		return _requiredRuleSetId;
	}

	@Nullable
	public Date getScheduleEndDate(Date consumerPromotionEndDate)
	throws Exception
	{
		// Returns the end date of the first schedule whose range contains the given date.
		return this.getScheduleDate(consumerPromotionEndDate, false);
	}

	@Nullable
	public Date getScheduleStartDate(Date consumerPromotionStartDate)
	throws Exception
	{
		// Returns the start date of the first schedule whose range contains the given date.
		return this.getScheduleDate(consumerPromotionStartDate, true);
	}

	public Integer getSelectedBudgetId()
	{
		return _selectedBudgetId;
	}

	public Integer getSelectedBudgetUseDefinitionId()
	{
		return _selectedBudgetUseDefinitionId;
	}

	public Date getStartDate()
	{
		return _startDate;
	}

	public void setStartDate(Date startDate)
	{
		_startDate = startDate;
	}

	public int getStatusId()
	{
		return _statusId;
	}

	public int getStatusWorkflowDefinitionId()
	{
		return _statusWorkflowDefinitionId;
	}

	public BinaryFileCollection getThumbnailCollection()
	throws Exception
	{
		// Starts empty, so a missing photo collection still yields a collection that carries the
		// photo context.
		BinaryFileCollection result = new BinaryFileCollection();

		AttributePhotoCollectionValue photoCollection = this.getPhotoCollectionAttributes().get(ATTRIBUTE_ID);
		if (photoCollection != null)
		{
			for (AttributePhotoValue item : photoCollection.getValue())
			{
				result.add(item);
			}
		}

		// The context carries the consumer promotion entity value, this definition's id and its
		// promotion type id.
		PhotoHistoryContext photoContext = new PhotoHistoryContext(EntityType.ConsumerPromotion.getValue(), null,
				89,
				PhotoHistoryContextType.ConsumerPromotion.getValue(), _consumerPromotionDefinitionId, null, true, _consumerPromotionTypeId,
				null);

		result.setPhotoContext(photoContext);

		return result;
	}

	public Integer getUITurnOffHorizontalSlide()
			throws Exception
	{
		Integer result = 0;

		AttributePhotoCollectionValue photoCollection = this.getPhotoCollectionAttributes().get(ATTRIBUTE_ID);
		if(photoCollection != null)
		{
			// Example: 4 photos exceed the limit of 3 and give 1; 3 or fewer photos, or no
			// collection, give 0.
			result += photoCollection.getItemCount();
		}

		if(result > TURN_OFF_HORIZONTAL_SLIDE_PHOTO_LIMIT)
			return 1;

		return 0;
	}

	/**
	 * true pins the cached result to 0; false drops the cache so the next getCanBeRealized
	 * recomputes from the current flags.
	 */
	public void setBlockRealization(boolean blockRealization){
		if(blockRealization){ _canBeRealized = 0;}
		else{ _canBeRealized = null;};
	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
	throws Exception
	{
		// The base class gets its attribute repository from the factory lookup on each call.
		return this.getConsumerPromotionDefinitionRepository();
	}

	@Nullable
	private Date getScheduleDate(Date checkDate, boolean isStartDate)
	throws Exception
	{
		Date result = null;

		List<ActionDefinitionSchedule> schedules = this.getAllSchedules();

		// A null date or an empty schedule list returns null before any search.
		if (checkDate == null || schedules == null || schedules.isEmpty())
		{
			return null;
		}

		Iterator<ActionDefinitionSchedule> scheduleIterator = schedules.iterator();

		// The loop ends only once result is non-null. When the end date is wanted and the matching
		// schedule has no end date, result stays null and the search moves on to later schedules,
		// possibly finishing with null.
		while (result == null && scheduleIterator.hasNext())
		{
			ActionDefinitionSchedule schedule = scheduleIterator.next();

			Date scheduleDateStart = schedule.getDateStart();
			Date scheduleEndDate = schedule.getDateEnd();

			// The range test is inclusive at both ends, and an absent end date counts as
			// open-ended. Example: a schedule from the 1st to the 20th matches a check date on the
			// 1st, the 10th or the 20th.
			if (!scheduleDateStart.after(checkDate) && (scheduleEndDate == null || !scheduleEndDate.before(checkDate)))
			{
				if (isStartDate)
				{
					result = scheduleDateStart;
				}
				else
				{
					result = scheduleEndDate;
				}
			}
		}

		return result;
	}

	private void loadAllSchedules()
	throws Exception
	{
		if (_actionDefinitionSchedules == null)
		{
			// The repository is built with a null argument and queried by the definition entity
			// value and this definition's id.
			ActionDefinitionScheduleRepository repository = new ActionDefinitionScheduleRepository(null);
			_actionDefinitionSchedules = repository.getSheduleList(EntityType.ConsumerPromotionDefinition.getValue(),
					this.getConsumerPromotionDefinitionId());
		}
	}
}
