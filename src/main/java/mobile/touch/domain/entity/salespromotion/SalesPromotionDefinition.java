package mobile.touch.domain.entity.salespromotion;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.BinaryFileCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.promotion.PromotionalCampaign;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentDefinitionListRepository;
import mobile.touch.repository.promotion.SalesPromotionTypeRepository;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionRepository;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;

import neon.core.entity.IDynamicField;

/**
 * Definition of sales promotion.
 */
public class SalesPromotionDefinition extends AttributeSupportBaseEntityElement
{
	private static final int COLOR_DEFAULT = -15315574;
	/**
	 * 86,400,000 ms still fits in an int, so the day arithmetic below needs no long constant.
	 */
	private static final int ONE_DAY_IN_MILISECONDS = 24 * 60 * 60 * 1000;
	private static final int ONE_SECOND_IN_MILISECONDS = 1000;

	/**
	 * Shared by the typed constructor and find(); it identifies this class to EntityElementFinder
	 * and RepositoryFactory lookups.
	 */
	private static final Entity ENTITY = new Entity(EntityType.SalesPromotionDefinition.getValue());
	/**
	 * Key of the photo-collection attribute read by getMainThumbnail and getThumbnailCollection.
	 */
	private static final Integer ATTRIBUTE_ID = 116; //Miniaturki dokumentów.

	private static final String CONST_ACTION = Dictionary.getInstance().translate("0b6c02fb-426a-4326-aeae-d2e1504bff2e", "promocja stała", ContextType.UserMessage);
	private static final String PAST_ACTION = Dictionary.getInstance().translate("0f08d50f-a213-4dd0-82f6-1ef1f6cd4926", " promocja historyczna", ContextType.UserMessage);
	private static final String START = Dictionary.getInstance().translate("95164bd2-eb9f-48db-aeba-399715f28065", "Początek", ContextType.UserMessage);
	private static final String START_WITH = Dictionary.getInstance().translate("dbe67f81-2273-4127-bcf8-f9325a5da02a", "Początek za", ContextType.UserMessage);
	private static final String THE_END = Dictionary.getInstance().translate("8270c126-215f-4803-b743-a05287595832", "Koniec", ContextType.UserMessage);
	private static final String TODAY = Dictionary.getInstance().translate("f9e612ad-3d24-406a-820e-8acfc4f1bd47", "dziś", ContextType.UserMessage);
	private static final String TOMORROW = Dictionary.getInstance().translate("8e8d2091-f44b-43fe-87dc-d6005181cce7", "jutro", ContextType.UserMessage);
	private static final String TO_THE_END = Dictionary.getInstance().translate("8ecd0831-ed63-453c-868e-4e68a79934ee", "Do końca", ContextType.UserMessage);

	private int _salesPromotionDefinitionId;
	private String _name;
	private String _shortName;
	private String _description;
	private int _statusId;
	private boolean _isSetPromotion;
	private int _productTypeId;
	private int _availabilityRuleSetId;
	private int _requiredRuleSetId;
	private int _actionDefinitionAvailabilityId;
	private int _creatorPartyRoleId;
	private int _actionMultiplicityModeId;
	private int _typeId;

	private Integer _tradeBenefitSettlementPriceListId;
	private Integer _tradeBenefitSettlementPriceTypeId;
	private Integer _nonTradeBenefitSettlementPriceListId;
	private Integer _nonTradeBenefitSettlementPriceTypeId;
	private Integer _tradeBenefitIsNetPrice;
	private Integer _nonTradeBenefitIsNetPrice;
	private Integer _actionMultiplicityTimePeriodTypeId;
	
	private String _salesPromotionTypeName;
	private String _actionDefinitionAvailabilityName;
	private Integer _clientPartyRoleId;
	private Integer _contextActionTypeId;
	private Integer _productCatalogId;
	private Integer _communicationId;

	private Integer _promotionalCampaignId;
	private PromotionalCampaign _promotionalCampaign;

	private List<ActionDefinitionSchedule> _actionDefinitionSchedules; //One to many

	/* Do formularza użytkownika harmonogramu */
	private String _profileOfCustomersName;
	private String _setName;
	private int _isCurrent; // akcja bieżąca lub przyszła
	private Date _startDate;
	private Date _endDate;
	
	/**
	 * Set only by the dated branch of getDayCountInfo(boolean) and read by getDayCount and the
	 * one-day test; stays null until a dated branch has run.
	 */
	private Long _dateDiff;
	
	/**
	 * Lazily filled by getHasDocumentsAvailable with 0 or 1; null means not yet queried.
	 */
	private Integer _hasDocumentsAvailable;

	
	public SalesPromotionDefinition(Entity entity)
	{
		// Both constructors set the same purpose id, so instances built either way behave alike in
		// the base class.
		super(entity, null);
		
		_entityPurposeId = 2;
	}

	/**
	 * Konstruktor.
	 * @param salesPromotionDefinitionId Id promocji.
	 * @param name Nazwa.
	 * @param shortName Skrócona nazwa.
	 * @param description Opis.
	 * @param statusId Id statusu.
	 * @param isSetPromotion Czyz to promocja zestawowa.
	 * @param productTypeId Id typu produktu.
	 * @param availabilityRuleSetId Id reguly dostepnosci.
	 * @param actionDefinitionAvailabilityId Id definicji dostępności akcji.
	 * @param creatorPartyRoleId Id roli strony, która utworzyła akcje.
	 * @param actionMultiplicityModeId Id trybu wielokrotnosci akcji.
	 * @param salesPromotionTypeId Id typu promocji.
	 * @param tradeBenefitSettlementPriceListId Id cennika rozliczajacego dla korzysci handlowej.
	 * @param tradeBenefitSettlementPriceTypeId Id typu ceny korzysci handlowej.
	 * @param nonTradeBenefitSettlementPriceListId Id cennika dla korzysci nie handlowej.
	 * @param nonTradeBenefitSettlementPriceTypeId Id typu ceny korzysci nie handlowej.
	 * @param tradeBenefitIsNetPrice Czy korzysc handlowa ma byc netto.
	 * @param nonTradeBenefitIsNetPrice Czy korzysc nie handlowa ma byc netto.
	 * @param actionMultiplicityTimePeriodTypeId Id jednostki czasu wielokrotności akcji.
	 * @param salesPromotionTypeName Nazwa typu promocji.
	 * @param actionDefinitionAvailabilityName Nazwa definicji dostępności promocji.
	 */
	public SalesPromotionDefinition(int salesPromotionDefinitionId, String name, String shortName, String description,
									int statusId, boolean isSetPromotion, int productTypeId, int availabilityRuleSetId,
									int requiredRuleSetId, int actionDefinitionAvailabilityId, int creatorPartyRoleId,
									int actionMultiplicityModeId, int salesPromotionTypeId, Integer tradeBenefitSettlementPriceListId,
									Integer tradeBenefitSettlementPriceTypeId, Integer nonTradeBenefitSettlementPriceListId,
									Integer nonTradeBenefitSettlementPriceTypeId, Integer tradeBenefitIsNetPrice, Integer nonTradeBenefitIsNetPrice,
									Integer actionMultiplicityTimePeriodTypeId, String salesPromotionTypeName, String actionDefinitionAvailabilityName)
	{
		super(ENTITY, null);
		
		_entityPurposeId = 2;
		
		_salesPromotionDefinitionId = salesPromotionDefinitionId;
		_name = name;
		_shortName = shortName;
		_description = description;
		_statusId = statusId;
		_isSetPromotion = isSetPromotion;
		_productTypeId = productTypeId;
		_availabilityRuleSetId = availabilityRuleSetId;
		_requiredRuleSetId = requiredRuleSetId;
		_actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
		_creatorPartyRoleId = creatorPartyRoleId;
		_actionMultiplicityModeId = actionMultiplicityModeId;
		_typeId = salesPromotionTypeId;
		_tradeBenefitSettlementPriceListId = tradeBenefitSettlementPriceListId;
		_tradeBenefitSettlementPriceTypeId = tradeBenefitSettlementPriceTypeId;
		_nonTradeBenefitSettlementPriceListId = nonTradeBenefitSettlementPriceListId;
		_nonTradeBenefitSettlementPriceTypeId = nonTradeBenefitSettlementPriceTypeId;
		_tradeBenefitIsNetPrice = tradeBenefitIsNetPrice;
		_nonTradeBenefitIsNetPrice = nonTradeBenefitIsNetPrice;
		_actionMultiplicityTimePeriodTypeId = actionMultiplicityTimePeriodTypeId;
		_salesPromotionTypeName = salesPromotionTypeName;
		_actionDefinitionAvailabilityName = actionDefinitionAvailabilityName;
	}

	/**
	 * Wyszukuje definicje promocji na podstawie id.
	 * @param salesPromotionDefinitionId Id promocji.
	 */
	public static SalesPromotionDefinition find(int salesPromotionDefinitionId)
			throws Exception
	{
		// The identity column name must match the key the finder uses for this entity.
		EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionDefinitionId", salesPromotionDefinitionId);

		return (SalesPromotionDefinition) EntityElementFinder.find(entityIdentity, ENTITY);
	}

	/**
	 * Pobiera id definicji dostępności akcji.
	 * @return Id definicji dostępności akcji.
	 */
	public int getActionDefinitionAvailabilityId()
	{
		return _actionDefinitionAvailabilityId;
	}

	/**
	 * Pobiera nazwę definicji dostępności akcji.
	 * @return Nazwa definicji dostępności akcji.
	 */
	public String getActionDefinitionAvailabilityName()
	{
		return _actionDefinitionAvailabilityName;
	}

	/**
	 * Zwraca harmonogram promocji.
	 * @return Harmonogram promocji.
	 * @throws Exception
	 */
	public List<ActionDefinitionSchedule> getActionDefinitionSchedules()
			throws Exception
	{
		// Loaded once and cached; a later change of the definition id does not reload the list.
		if (_actionDefinitionSchedules == null)
		{
			ActionDefinitionScheduleRepository actionDefinitionScheduleRepository = (ActionDefinitionScheduleRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ActionDefinitionSchedule.getEntity());
			_actionDefinitionSchedules = actionDefinitionScheduleRepository.getSheduleList(EntityType.SalesPromotionDefinition.getValue(), _salesPromotionDefinitionId);
		}

		return _actionDefinitionSchedules;
	}

	/**
	 * Pobiera id trybu wielokrotnosci akcji.
	 * @return Id trybu wielokrotnosci akcji.
	 */
	public int getActionMultiplicityModeId()
	{
		return _actionMultiplicityModeId;
	}

	/**
	 * Pobiera id jednostki czasu wielokrotności akcji.
	 * @return Id jednostki czasu wielokrotności akcji.
	 */
	public Integer getActionMultiplicityTimePeriodTypeId()
	{
		return _actionMultiplicityTimePeriodTypeId;
	}

	/**
	 * Pobiera id encji powiązanej z atrybutem.
	 * @return Id encji.
	 */
	@Override
	public Integer getAttributeEntityElementId()
			throws Exception
	{
		// Attribute definitions are keyed by the promotion type, while their values are keyed by
		// this definition's own id in getAttributeValueEntityElementId.
		return _typeId;
	}

	/**
	 * Pobiera id encji powiązanej z atrybutem dynamicznym.
	 * @return Id encji.
	 */
	@Override
	public Integer getAttributeEntityId()
			throws Exception
	{
		return EntityType.SalesPromotionType.getValue();
	}

	/**
	 * Zwraca id akcji.
	 * @return Id definicji akcji.
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _salesPromotionDefinitionId;
	}

	/**
	 * Zwraca id encji.
	 * @return Id encji.
	 */
	@Override
	public Integer getAttributeValueEntityId()
	{
		return getEntity().getId();
	}

	/**
	 * Suma wszystkich atrybutów.
	 * @return Atrybuty.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, AttributeValue> getAttributes()
			throws Exception
	{
		// Ensures the three attribute maps are filled before they are merged.
		loadAttributes();

		Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();
		// Order matters on duplicate keys: a later putAll overwrites, so many-of-many wins over
		// one-of-many, which wins over simple. Photo and binary collections are not part of the
		// result.
		result.putAll(_simpleAttributes);
		result.putAll(_oneOfManyAttributes);
		result.putAll(_manyOfManyAttributes);

		return result;
	}

	/**
	 * Pobiera id reguły dostępności.
	 * @return Id reguły dostępności.
	 */
	public int getAvailabilityRuleSetId()
	{
		return _availabilityRuleSetId;
	}

	/**
	 * Funkcja walidująca czy promocja może zostać zrealizowana.
	 * @return 1 gdy promocja do zrealizowania, 0 gdy funkcja zwróci false.
	 * @throws Exception
	 */
	public Integer getCanBeRealized()
			throws Exception
	{
		// All three checks run before combining, so both repository queries happen even when an
		// earlier check already fails.
		boolean hasDocumentsAvailable = getHasDocumentsAvailable() == 1;
		boolean isCurrent = getIsCurrent() == 1;
		boolean isAvailableDefinition = isSalesPromotionDefinitionAvailable();
		
		// Returns 1 only when documents exist, the promotion is current and the definition is
		// available; otherwise 0.
		return hasDocumentsAvailable && isCurrent && isAvailableDefinition ? 1 : 0;
	}

	/**
	 * Pobiera id komunikacji.
	 * @return Id komunikacji.
     */
	public Integer getCommunicationId()
	{
		return _communicationId;
	}

	/**
	 * Ustawia id komunikacji.
	 * @param communicationId Id komunikacji.
     */
	public void setCommunicationId(Integer communicationId)
	{
		_communicationId = communicationId;
	}

	/**
	 * Pobiera id typu akcji kontekstowej.
	 * @return Id typu akcji kontekstowej.
	 */
	public Integer getContextActionTypeId()
	{
		return _contextActionTypeId;
	}

	/**
	 * Ustawia id typu akcji kontekstowej.
	 * @param contextActionTypeId Id typu akcji kontekstowej.
     */
	public void setContextActionTypeId(Integer contextActionTypeId)
	{
		_contextActionTypeId = contextActionTypeId;
	}

	/**
	 * Pobiera id rola strony, która stworzyła promocje.
	 * @return Id rola strony.
	 */
	public int getCreatorPartyRoleId()
	{
		return _creatorPartyRoleId;
	}

	/**
	 * Wyszukuje bieżące dni harmonogramowe.
	 * @return Harmonogram promocji.
	 * @throws Exception
	 */
	@Nullable
	public ActionDefinitionSchedule getCurrentActionDefinitionSchedule()
			throws Exception
	{
		ActionDefinitionSchedule result = null;
		List<ActionDefinitionSchedule> schedules = getActionDefinitionSchedules();

		// Returns the first schedule flagged current; null when the list is empty or none is
		// flagged.
		Iterator<ActionDefinitionSchedule> iterator = schedules.iterator();
		while (result == null && iterator.hasNext())
		{
			ActionDefinitionSchedule schedule = iterator.next();
			if (schedule.getIsCurrent() == 1)
			{
				result = schedule;
			}
		}

		return result;
	}

	/**
	 * Oblicza dni akcji.
	 * @return Null lub liczba dni.
     */
	public Integer getDayCount()
	{
		Integer count = null;

		// Called only to refresh _dateDiff as a side effect; its text is discarded.
		getDayCountInfo();

		if (_dateDiff != null)
		{
			// Integer division truncates, e.g. 2 days plus 1,000 ms gives 2.
			count = (int) (_dateDiff / ONE_DAY_IN_MILISECONDS);
		}

		return count;
	}

	/**
	 * Pobiera kolor informacji o ilości dni akcji.
	 * @return Kolor.
	 */
	public int getDayCountColor()
	{
		Integer count = getDayCount();

		int color = COLOR_DEFAULT;

		// Red marks a current promotion with fewer than 8 days left, e.g. 7; upcoming ones keep
		// the default color.
		if (count != null && _isCurrent == 1 && count.intValue() < 8)
		{
			color = Color.RED;
		}

		return color;
	}

	/**
	 * Pobiera informacje o ilości dni akcji.
	 * @return Tekst informacji.
	 */
	public String getDayCountInfo()
	{
		return getDayCountInfo(true);
	}

	/**
	 * Pobiera informacje o ilości dni akcji.
	 * @param withStatus Czy ma odnieść się do statusu akcji.
	 * @return Tekst informacji.
     */
	public String getDayCountInfo(boolean withStatus)
	{
		Date dateDiff;
		String dayCount = "";

		// A current promotion without an end date is shown as permanent.
		if (_endDate == null && _isCurrent == 1)
		{
			dayCount = CONST_ACTION;
		}
		else if (_startDate == null && _endDate == null)
		{
			dayCount = PAST_ACTION;
		}
		else
		{
			// Reached with at least one date set; the one dereferenced is the end date for a
			// current promotion and the start date otherwise, so that one must be non-null.
			Date today = new Date();
			dateDiff = new Date();
			dateDiff.setTime((_isCurrent == 1 ? _endDate : _startDate).getTime());

			// Truncating both dates to midnight makes the difference a whole number of days plus
			// whatever milliseconds remain.
			today.setHours(0);
			today.setMinutes(0);
			today.setSeconds(0);

			dateDiff.setHours(0);
			dateDiff.setMinutes(0);
			dateDiff.setSeconds(0);

			// The added second lifts a difference that falls just short of a whole day back over
			// it, e.g. 2 days minus 500 ms plus 1,000 ms still divides to 2.
			_dateDiff = (dateDiff.getTime() - today.getTime()) + ONE_SECOND_IN_MILISECONDS;
			dayCount = DateCalculator.milisecondsToDisplayDays(_dateDiff);
		}

		StringBuilder builderDayCount = new StringBuilder();
		boolean isOneDay = false;

		if (_dateDiff != null)
		{
			// A current promotion is on its last day when 0 whole days remain; an upcoming one
			// starts tomorrow when exactly 1 remains.
			isOneDay = ((_dateDiff / ONE_DAY_IN_MILISECONDS) == (_isCurrent == 1 ? 0 : 1));
		}

		// With status the text gets a prefix, e.g. THE_END + ": " + TODAY on a current promotion's
		// last day; without it only the day part is returned.
		if (withStatus)
		{
			if (_isCurrent == 1)
			{
				if (isOneDay)
				{
					builderDayCount.append(THE_END);
					dayCount = TODAY;
				}
				else
				{
					builderDayCount.append(TO_THE_END);
				}
			}
			else
			{
				if  (isOneDay)
				{
					builderDayCount.append(START);
					dayCount = TOMORROW;
				}
				else
				{
					builderDayCount.append(START_WITH);
				}
			}

			builderDayCount.append(": ");
		}
		else
		{

			if (isOneDay)
			{
				// Without status the one-day case still shows today or tomorrow instead of a day
				// count.
				dayCount = _isCurrent == 1? TODAY : TOMORROW;
			}
		}

		builderDayCount.append(dayCount);
		
		return builderDayCount.toString();
	}

	/**
	 * Pobiera opis.
	 * @return Opis.
	 */
	public String getDescription()
	{
		return _description;
	}

	@Override
	public IDynamicField getDynamicField(Integer attributeId)
			throws Exception
	{
		IDynamicField value = null;

		// Search order is simple, one-of-many, many-of-many, then photo collection, and the first
		// map holding the key wins. The getters fill the maps before the fields are read directly.
		// Binary collections are not searched; returns null when no map holds the key.
		if (getSimpleAttributes().containsKey(attributeId))
		{
			value = _simpleAttributes.get(attributeId);
		}
		else if (getOneOfManyAttributes().containsKey(attributeId))
		{
			value = _oneOfManyAttributes.get(attributeId);
		}
		else if (getManyOfManyAttributes().containsKey(attributeId))
		{
			value = _manyOfManyAttributes.get(attributeId);
		}
		else if (getPhotoCollectionAttributes().containsKey(attributeId))
		{
			value = _photoCollectionAttributes.get(attributeId);
		}

		return value;
	}

	@Override
	public Object getDynamicFieldValue(Integer attributeId)
			throws Exception
	{
		// Every map searched by getDynamicField holds AttributeValue entries, so the cast holds;
		// null when the attribute is absent.
		AttributeValue value = (AttributeValue) getDynamicField(attributeId);
		Object result = null;

		if (value != null)
		{
			result = value.getValue();
		}

		return result;
	}

	public Date getEndDate()
	{
		return _endDate;
	}

	public void setEndDate(Date value)
	{
		_endDate = value;
	}

	/**
	 * Pobiera Id encji powiązanej z atrybutem.
	 * @return Id encji.
	 */
	@Override
	public Integer getHTMLPresentationAttributeEntityElementId()
			throws Exception
	{
		// Presentation attributes are looked up by the promotion type, matching
		// getAttributeEntityElementId.
		return _typeId;
	}

	@Override
	public Integer getHTMLPresentationAttributeEntityId()
			throws Exception
	{
		return EntityType.SalesPromotionType.getValue();
	}

	/**
	 * Funkcja sprawdzające czy do definicji promocji są przypięte dokumenty.
	 * @return 1 true, 0 false.
	 * @throws LibraryException
	 */
	public int getHasDocumentsAvailable()
			throws LibraryException
	{
		try
		{
			// Queried once and cached; later changes to the communication id do not refresh the
			// answer.
			if (_hasDocumentsAvailable == null)
			{

				DocumentDefinitionListRepository documentDefRepository = new DocumentDefinitionListRepository(null);
				List<Map<String, Object>> documentDefinitions = documentDefRepository.findDocumentDefinitionList(null, _salesPromotionDefinitionId, null
						, _communicationId);

				// Any returned document definition counts as available.
				_hasDocumentsAvailable = documentDefinitions.isEmpty() ? 0 : 1;
			}
		}
		catch (Exception ex)
		{
			// Every failure of the lookup, including repository errors, is rethrown as a
			// LibraryException carrying a user-facing message and the cause.
			throw new LibraryException(
					Dictionary.getInstance().translate("33cddccd-aa13-4b62-8eb4-ba4f18c72e15", "Błąd w danych.", ContextType.Error),
					"Błąd podczas pobierania informacji o dostępności dokumentów dla akcji promocyjnej.", ex);
		}

		return _hasDocumentsAvailable;
	}

	/**
	 *	Pobiera czy promocja bieżąca.
	 *	@return Czy promocja bieżąca.
	 */
	public int getIsCurrent()
	{
		return _isCurrent;
	}

	/**
	 *	Ustawia czy promocja bieżąca.
	 *	@param value Czy promocja bieżąca.
	 */
	public void setIsCurrent(int value)
	{
		_isCurrent = value;
	}

	/**
	 * Czy promocja jest nadchodząca (1 gdy nie jest bieżąca, 0 gdy jest bieżąca).
	 * @return Czy promocja jest nadchodząca.
     */
	public int getIsUpcoming()
	{
		// Assumes _isCurrent is 0 or 1; any other value gives a meaningless result, e.g. 2 gives
		// -1.
		return 1 - _isCurrent;
	}

	/**
	 * Pobiera pierwsza przypisaną miniaturkę.
	 * @return Zdjęcie.
	 */
	public Bitmap getMainThumbnail() throws Exception
	{
		Bitmap result = null;
		AttributePhotoCollectionValue photoCollection = getPhotoCollectionAttributes().get(ATTRIBUTE_ID);

		// Returns null when the thumbnail attribute is missing or holds no photos; otherwise the
		// first photo's thumbnail.
		if (photoCollection != null && photoCollection.getItemCount() > 0)
		{
			AttributePhotoValue photo = photoCollection.getValue().get(0);
			result = photo.getThumbnail();
		}

		return result;
	}
	
	/**
	 * Pobiera nazwę akcji.
	 * @return Nazwa.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Pobiera wartość określającą czy cennik ceny netto powinny zastąpić cenę brutto dla niehandlowej promocji.
	 * @return Wartość określająca czy cennik ceny netto powinny zastąpić cenę brutto.
	 */
	public Integer getNonTradeBenefitIsNetPrice()
	{
		return _nonTradeBenefitIsNetPrice;
	}

	/**
	 * Pobiera id cennika do downloadu dla niehandlowej korzyści promocji.
	 * @return Id cennika do downloadu.
	 */
	public Integer getNonTradeBenefitSettlementPriceListId()
	{
		return _nonTradeBenefitSettlementPriceListId;
	}

	/**
	 * Pobiera id typu ceny z cennik do downloadu dla niehandlowej korzyści promocji.
	 * @return Id typu ceny.
	 */
	public Integer getNonTradeBenefitSettlementPriceTypeId()
	{
		return _nonTradeBenefitSettlementPriceTypeId;
	}

	/**
	 * Pobiera id katalogu produktu.
	 * @return Id katalogu produktu.
     */
	public Integer getProductCatalogId()
	{
		return _productCatalogId;
	}

	/**
	 * Ustawia id katalogu produktu.
	 * @param productCatalogId Id katalogu produktu.
     */
	public void setProductCatalogId(Integer productCatalogId)
	{
		_productCatalogId = productCatalogId;
	}

	/**
	 * Pobiera id typu produktu.
	 * @return Id typu produktu.
	 */
	public int getProductTypeId()
	{
		return _productTypeId;
	}

	/**
	 * Informacje o profilu klienta dla promocji.
	 * @return Profil klienta dla promocji.
	 */
	public String getProfileOfCustomers()
	{
		return _profileOfCustomersName;
	}

	/**
	 * Ustawia profil klienta.
	 * @param value Profil klienta.
	 */
	public void setProfileOfCustomers(String value)
	{
		_profileOfCustomersName = value;
	}

	/**
	 * Pobiera kolekcje atrybutów typu kolekcji binarnej.
	 * @return Atrybuty typu BinaryDynamicField.
	 */
	public Map<Integer, AttributeBinaryCollectionValue> getPromotionBinaryCollectionAttributes()
			throws Exception
	{
		return getBinaryCollectionAttributes();
	}

	/**
	 * Pobiera kolekcje atrybutów typu kolekcji zdjęć.
	 * @return Atrybuty typu PhotoDynamicField.
	 */
	public Map<Integer, AttributePhotoCollectionValue> getPromotionPhotoCollectionAttributes()
			throws Exception
	{
		return getPhotoCollectionAttributes();
	}

	/**
	 * Pobiera kampanie promocyjna.
	 * @return Kampania promocyjna.
     */
	public PromotionalCampaign getPromotionalCampaign()
	{
		return _promotionalCampaign;
	}

	/**
	 * Ustawia kampanie promocyjna.
	 * @param promotionalCampaign Kampania promocyjna.
     */
	public void setPromotionalCampaign(PromotionalCampaign promotionalCampaign)
	{
		_promotionalCampaign = promotionalCampaign;
	}

	/**
	 * Pobiera id kampanii promocyjnej.
	 * @return Id kampanii promocyjnej.
     */
	public Integer getPromotionalCampaignId()
	{
		return _promotionalCampaignId;
	}

	/**
	 * Ustawia id kampanii promocyjnej.
	 * @param promotionalCampaignId Id kampanii promocyjnej.
     */
	public void setPromotionalCampaignId(Integer promotionalCampaignId)
		throws Exception
	{
		// The id and the loaded campaign are kept in step: a null id clears the campaign, any
		// other id loads it, and a failed lookup throws after the id is already stored.
		_promotionalCampaignId = promotionalCampaignId;

		if (_promotionalCampaignId == null)
		{
			setPromotionalCampaign(null);
		}
		else
		{
			setPromotionalCampaign(PromotionalCampaign.find(_promotionalCampaignId));
		}
	}

	/**
	 * Pobiera id reguły wymagań.
	 * @return Id reguły wymagań.
	 */
	public int getRequiredRuleSetId()
	{
		return _requiredRuleSetId;
	}

	/**
	 * Pobiera id promocji.
	 * @return Id promocji.
	 */
	public int getSalesPromotionDefinitionId()
	{
		return _salesPromotionDefinitionId;
	}

	public void setSalesPromotionDefinitionId(Integer salesPromotionDefinitionId)
	{
		_salesPromotionDefinitionId = salesPromotionDefinitionId;
	}

	/**
	 * Pobiera repozytorium dla definicji promocji.
	 * @return Repozytorium dla definicji promocji.
	 */
	public SalesPromotionDefinitionRepository getSalesPromotionDefinitionRepository()
			throws Exception
	{
		return (SalesPromotionDefinitionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotionDefinition.getValue());
	}

	/**
	 * Pobiera id typu promocji.
	 * @return Id typu promocji.
	 */
	public int getSalesPromotionTypeId()
	{
		return getTypeId();
	}

	/**
	 * Pobiera nazwę typu promocji.
	 * @return Nazwa typu promocji.
	 */
	public String getSalesPromotionTypeName()
			throws Exception
	{
		// Looked up only for a positive type id and cached; a null answer from the repository is
		// queried again on the next call.
		if (_salesPromotionTypeName == null && _typeId > 0)
		{
			SalesPromotionTypeRepository salesPromotionTypeRepository = (SalesPromotionTypeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotionType.getValue());
			_salesPromotionTypeName = salesPromotionTypeRepository.getSalesPromotionName(_typeId);
		}

		return _salesPromotionTypeName;
	}

	public String getSalesPromotionTypesCollection()
	{
		return null;
	}
	
	public String getSetName()
	{
		return _setName;
	}
	
	public void setSetName(String value)
	{
		_setName = value;
	}
	
	public String getShortName()
	{
		return _shortName;
	}
	
	public Date getStartDate()
	{
		return _startDate;
	}

	/**
	 * Ustawia datę początkową akcji.
	 * @param value Data.
     */
	public void setStartDate(Date value)
	{
		_startDate = value;
	}

	public int getStatusId()
	{
		return _statusId;
	}

	/**
	 * Pobiera kolekcję miniaturek.
	 * @return Kolekcja miniaturek.
     */
	public BinaryFileCollection getThumbnailCollection()
			throws Exception
	{
		// Never returns null; an absent thumbnail attribute gives an empty collection.
		BinaryFileCollection result = new BinaryFileCollection();
		AttributePhotoCollectionValue photoCollection = getPhotoCollectionAttributes().get(ATTRIBUTE_ID);

		if (photoCollection != null)
		{
			for (AttributePhotoValue item : photoCollection.getValue())
			{
				result.add(item);
			}
		}

		return result;
	}

	/**
	 * Pobiera wartość określającą czy cennik ceny netto powinny zastąpić cenę brutto dla handlowej promocji.
	 * @return Wartość określająca czy cennik ceny netto powinny zastąpić cenę brutto.
	 */
	public Integer getTradeBenefitIsNetPrice()
	{
		return _tradeBenefitIsNetPrice;
	}

	/**
	 * Pobiera id cennika do downloadu dla handlowej korzyści promocji.
	 * @return Id cennika do downloadu.
	 */
	public Integer getTradeBenefitSettlementPriceListId()
	{
		return _tradeBenefitSettlementPriceListId;
	}

	/**
	 * Pobiera id typu ceny z cennik do downloadu dla handlowej korzyści promocji.
	 * @return Id typu ceny.
	 */
	public Integer getTradeBenefitSettlementPriceTypeId()
	{
		return _tradeBenefitSettlementPriceTypeId;
	}

	public int getTypeId()
	{
		return _typeId;
	}

	public void setTypeId(int value)
	{
		_typeId = value;
	}
	
	public Integer getUIShowAddDocumentButton()
	{
		return 0;
	}

	/**
	 * Sprawdza czy definicja promocji jest dostępna do zrealizowania.
	 * @return Czy definicja promocji jest dostępna do zrealizowania.
	 * @throws Exception
	 */
	public boolean isSalesPromotionDefinitionAvailable()
			throws Exception
	{
		boolean isAvailablePromotionDefinition = true; // Zwrócona informacja czy promocja może być zrealizowana.

		// A definition in Multiple mode is always available without a repository query; other
		// modes ask the repository with the client role and communication id, either of which may
		// be null.
		if (_actionMultiplicityModeId != ActionMultiplicityMode.Multiple.getValue())
		{
			SalesPromotionDefinitionRepository salesPromotionDefinitionRepository = getSalesPromotionDefinitionRepository();
			isAvailablePromotionDefinition = salesPromotionDefinitionRepository.isSalesPromotionDefinitionAvailable(_salesPromotionDefinitionId
					, _clientPartyRoleId, null, _communicationId, -1);
		}

		return isAvailablePromotionDefinition;
	}

	/**
	 * Pobiera wartość mówiącą czy rejestrowana promocja ma być zestawowa.
	 * @return Wartość mówiącą czy rejestrowana promocja ma być zestawowa.
	 */
	public boolean isSetPromotion()
	{
		return _isSetPromotion;
	}

	/**
	 * Ustawia id roli relacji użytkownika w ramach komunikacji.
	 * @param clientPartyRoleId Id roli relacji użytkownika w ramach komunikacji.
	 */
	public void setClientPartyRoleId(Integer clientPartyRoleId)
	{
		_clientPartyRoleId = clientPartyRoleId;
	}

	/**
	 * Pobiera repozytorium do obsługi bazowych atrybutów.
	 *
	 * @return Repozytorium do obsługi bazowych atrybutów.
	 */
	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
			throws Exception
	{
		// Attribute loading in the base class goes through the same repository as the rest of this
		// entity.
		return getSalesPromotionDefinitionRepository();
	}
}
