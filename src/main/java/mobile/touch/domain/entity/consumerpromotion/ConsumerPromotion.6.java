package mobile.touch.domain.entity.consumerpromotion;

import android.support.annotation.Nullable;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.imagereview.PhotoHistoryContextType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusWorkflowDefinition;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;

import neon.core.component.CommandMultiplicationProvider;
import neon.core.entity.PhotoHistoryContext;

/**
 * Consumer promotion entity. It runs per-property validation, supplies values for budget
 * operations and computes the UI visibility flags from its state and app parameters.
 */
public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport,
    DerivedDocumentSupport, CommandMultiplicationProvider
{
  //<editor-fold desc="Private fields">
  private final static String CLIENT_NOT_SET_ERROR;
  private final static String SELECTED_BUDGET_USE_DEFINITION_ERROR;
  private final static String AVAILABILITY_CHECK_ERROR;

  private final static String MULTIPLICITY_ERROR;

  private final static String DATE_END_MAX_ERROR;
  private final static String DATE_END_MIN_ERROR;
  private final static String DATE_END_REQUIRED_ERROR;
  private final static String DATE_START_MAX_ERROR;
  private final static String DATE_START_MIN_ERROR;
  private final static String DATE_START_REQUIRED_ERROR;
  private final static String DURATION_ERROR;
  private final static String NAME_REQUIREMENT_ERROR;
  private final static String RANGE_VALUE_ERROR_MESSAGE;
  private final static String STATUS_REQUIREMENT_ERROR;

  private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<>();

  private ConsumerPromotionDefinition _consumerPromotionDefinition;

  private boolean _entityCreated;
  private boolean _blockActions;

  private Date _createDate;
  private Integer _clientPartyRoleId;
  private Integer _consumerPromotionDefinitionId;

  private Date _dateStart;

  private Date _dateEnd;

  private StatusWorkflowDefinition _statusWorkflowDefinition;
  private Integer _statusWorkflowDefinitionId;
  private Integer _statusId;
  private String _statusName;
  private Date _statusChangeDate;
  private Integer _consumerPromotionTypeId;
  private String _name;

  private Integer _communicationId;
  private Integer _templateConsumerPromotionId;
  private Date _systemCreateDate;
  private Integer _selectedBudgetUseDefinitionId;
  private Integer _selectedBudgetId;

  private BigDecimal _settledCost;

  private ConsumerPromotion _templateConsumerPromotion;

  private ActionDefinitionSchedule _validSchedule;

  /** Docowa zmienna konttrolująca uruchamianie sprawdzenia czy Konsument przystąpił do grupy */
  private boolean _isScheduleValid = true;

  /** Zawiera listy Id produktów ograniczających definicję obiektówy obowiązkowych (kategorii OBEJKTÓW które są wymagane w wymagnaiach obiektów AND-ujących). Klucz w mapie to : 1) Id KATEGORII OBEJKTÓW reprezentującej wymagania obiektów typu AND-OBJECT-REQUIREMENT, 2) Id KATALOGU PRODUKTÓW do którego produkt jest przypisany */
  private Map<Integer, Map<Integer, List<Integer>>> _restrictionProductIdList = new HashMap<>();
  
  private Boolean _showCost;
  private Boolean _showPlannedCost;

  /** Kolekcja rół Promocji konsumenckiej. Klucz w mapie to definicja roli a podmiotem jest podmiot, który planuje lub od którego się oczekuje Promocji konsumenckiej */
  private Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> _singleConsumerPromotionRoles;

  private Integer _datesControlParameterValue;
  private boolean _dateEndModified;

  private boolean _shouldValidateMandatoryCategoryObjects;

  /** Flaga mówiąca czy encja została wczytana */
  private boolean _wasLoadedFromDatabase;

  /** Flaga mówiąca czy encja jest nowa */
  private boolean _isNew;

  /** Flaga mówiąca czy należy ponownie wczytać definicje budżetów */
  private boolean _needReloadAllBudgetTypes;
//</editor-fold>

  public List<Integer> getRestrictionProductIdList(Integer consumerPromotionTypeObjectCategoryId, Integer productCatalogId) {
    // Returns null both when the object category has no entry and when the catalog has no list
    // under that category, so callers must check for null.
    Map<Integer, List<Integer>> productListMap = _restrictionProductIdList.get(consumerPromotionTypeObjectCategoryId);
    if (productListMap == null) {
      return null;
    }
    else {
      return productListMap.get(productCatalogId);
    }
  }

  @Override
  public String getSalesPromotionDimensionElementName(
      BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId)
      throws Exception
  {
    return null;
  }
  
  public Integer getSelectedBudgetId()
  {
    return _selectedBudgetId;
  }

  public void setSelectedBudgetId(Integer selectedBudgetId) throws Exception
  {
    _selectedBudgetId = selectedBudgetId;

    onPropertyChange("SelectedBudgetId", _selectedBudgetId);

    modified();
  }
  
  public Integer getSelectedBudgetUseDefinitionId()
  {
    return _selectedBudgetUseDefinitionId;
  }

  public void setSelectedBudgetUseDefinitionId(Integer selectedBudgetUseDefinitionId) throws Exception
  {
    // On an entity that is not new the call is ignored without a property change event or
    // modified(), so the budget use definition can only be chosen before first save.
    if (isNew() == false)
    {
      return;
    }

    boolean changed = !Binding.objectsEqual(_selectedBudgetUseDefinitionId, selectedBudgetUseDefinitionId);
    _selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;

    // The original budget is reloaded only on a real change, but the selected budget below is
    // reloaded on every call, even with the same value.
    if (changed == true)
    {
      loadOriginalBudget();
    }

    reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);

    onPropertyChange("SelectedBudgetUseDefinitionId", _selectedBudgetUseDefinitionId);

    modified();
  }

  public String getSelectedBudgetUseDefinitionName() throws Exception
  {
     // The flag is raised only for this lookup so the budget type service reloads all budget
     // types, and it is cleared right after.
     _needReloadAllBudgetTypes = true;
     String result = getBudgetTypeService().getBudgetTypeName(_selectedBudgetUseDefinitionId, this);
     _needReloadAllBudgetTypes = false;

    return result;
  }

  @Override
  public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension,
                                                          boolean isSalesPromotionDimension,
                                                          BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId)
  {
    return null;
  }

  public BigDecimal getSettledCost()
  {
    return _settledCost;
  }

  public void setSettledCost(BigDecimal settledCost) throws Exception
  {
    _settledCost = settledCost;
    onPropertyChange("SettledCost", _settledCost);
    modified();
  }
  
  public boolean getShouldValidateMandatoryCategoryObjects() {
    return _shouldValidateMandatoryCategoryObjects;
  }

  public void setShouldValidateMandatoryCategoryObjects(boolean _shouldValidateMandatoryCategoryObjects) {
    this._shouldValidateMandatoryCategoryObjects = _shouldValidateMandatoryCategoryObjects;
  }

  public String getSimpleFeaturesConcatenation() throws Exception
  {
    final StringBuilder result = new StringBuilder();

    // Example: attributes 5 = "A", 7 = null, 9 = "B" give "5|A#9|B". Null values are skipped
    // without adding a separator, and the order follows the map's iteration.
    final char itemSeperator = '#';
    final char itemKeyValueSeperator = '|';

    Map<Integer, AttributeValue> simpleAttributes = getSimpleAttributes();

    for (AttributeValue attributeValue : simpleAttributes.values())
    {
      final String value = attributeValue.getValueAsString();

      if (value == null)
      {
        continue;
      }

      if (result.length() > 0)
      {
        result.append(itemSeperator);
      }

      result.append(attributeValue.getAttributeId());
      result.append(itemKeyValueSeperator);
      result.append(value);
    }

    return result.toString();
  }
  
  @Nullable public Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> getSingleConsumerPromotionRoles() throws Exception
  {
    // Roles are loaded on every call before returning, and the result may be null.
    loadConsumerPromotionRoles();

    return _singleConsumerPromotionRoles;
  }
  
  @Override
  public Integer getSourceFactEntityElementId()
  {
    return null;
  }
  
  public Date getStatusChangeDate()
  {
    return _statusChangeDate;
  }

  @Override
  @Nullable public Integer getStatusId()
  {
    return _statusId;
  }

  public void setStatusId(Integer statusId) throws Exception
  {
    _statusId = statusId;

    // The name and change date are refreshed before the event is raised, so listeners see a
    // consistent status.
    loadStatusName();

    updateChangeDate();

    onPropertyChange("StatusId", statusId);

    modified();
  }
  public List<StatusMarkerDefinition> getStatusMarker() throws Exception
  {
    return getStatusMarker(_statusId);
  }
  public List<StatusMarkerDefinition> getStatusMarker(Integer statusId) throws Exception
  {
    // The marker map is filled lazily the first time it is found empty. A null status returns null
    // without a lookup, as does a status with no markers.
    if(_statusMarkerMap.isEmpty())
    {
      loadStatusMarkerMap();
    }

    List<StatusMarkerDefinition> statusMarkerDefinition = null;
    if(statusId != null)
    {
      statusMarkerDefinition = _statusMarkerMap.get(statusId);
    }

    return statusMarkerDefinition;
  }
  
  public String getStatusName() throws Exception
  {
    reloadStatusId();

    return _statusName;
  }

  public void setStatusName(String statusName)
  {
    this._statusName = statusName;
  }

  public StatusWorkflowDefinition getStatusWorkflowDefinition()
  {
    return _statusWorkflowDefinition;
  }
  
  public Integer getStatusWorkflowDefinitionId()
  {
    return _statusWorkflowDefinitionId;
  }
  
  public Date getSystemCreateDate()
  {
    return _systemCreateDate;
  }

  public void setSystemCreateDate(Date systemCreateDate) throws Exception
  {
    _systemCreateDate = systemCreateDate;

    onPropertyChange("SystemCreateDate", _systemCreateDate);

    modified();
  }

  public ConsumerPromotion getTemplateConsumerPromotion()
  {
    return _templateConsumerPromotion;
  }

  public Integer getTemplateConsumerPromotionId()
  {
    return _templateConsumerPromotionId;
  }

  public void setTemplateConsumerPromotionId(Integer templateConsumerPromotionId) throws Exception
  {
    _templateConsumerPromotionId = templateConsumerPromotionId;

    // The template is copied only when _entityCreated is set. Otherwise just the id is stored,
    // with no property change event and no modified().
    if (_entityCreated == true)
    {
      copyFromTemplate(_templateConsumerPromotionId);
    }
  }

  public BinaryFileCollection getThumbnailCollection() throws Exception
  {
    BinaryFileCollection result = new BinaryFileCollection();

    // The photo context is built with the template flag set to true in every case.
    boolean isTemplate = true;

    Collection<AttributePhotoCollectionValue> photoCollections = getPhotoCollectionAttributes().values();

    if (photoCollections.isEmpty() == false)
    {
      for (AttributePhotoCollectionValue photoCollection : photoCollections)
      {

        for (AttributePhotoValue item : photoCollection.getValue())
        {
          result.add(item);
        }
      }
    }
    PartyRole partyRole = getPartyRole();

    String partyRoleShortName = null;
    if (partyRole != null)
      partyRoleShortName = partyRole.getShortName();

    result.setPhotoContext(new PhotoHistoryContext(
        getEntityId(),
        null,
        0,
        PhotoHistoryContextType.ConsumerPromotion.getValue(),
        _consumerPromotionDefinitionId,
        _clientPartyRoleId,
        isTemplate,
        _consumerPromotionTypeId,
        partyRoleShortName));

    return result;
  }

  public boolean getUIShowBudgetMenu() throws Exception
  {
   // The second operand, getBudgetsList(), is evaluated only when the first part is false.
   return (_isNew == false && _selectedBudgetUseDefinitionId != null && userMustSelectBudget()) || !
        getBudgetsList().isEmpty();
  }
  
  public Integer getUIShowCardAfterCreation()
  {
    // Returns 1 only for an entity not loaded from the database and not tied to a communication.
    return (_wasLoadedFromDatabase == false && _communicationId == null) ? 1 : 0;
  }
  
  public boolean getUIShowCost() throws Exception
  {
    boolean result = false;

    // Parameter 162 is read for the current promotion type once, and the answer is cached in
    // _showCost until that field is cleared.
    if(_showCost == null)
    {
      IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
          162, _consumerPromotionTypeId, this);

      if(parameterValue != null && parameterValue.hasValue())
      {
        Collection<Integer> values = parameterValue.getIntValues();
        List<Integer> list = new ArrayList<>(values);
        // Cost is shown only when the parameter's values contain -3313. Planned cost reads the
        // same parameter but checks -3312.
        if(list.contains(-3313))
          result = true;
      }
      _showCost = result;
    }
    else
    {
      result = _showCost.booleanValue();
    }

    return result;
  }

  public int getUIShowCreateUsingTemplate()
      throws Exception
  {
    // Offered only for a new entity without a template. A non-local promotion also needs a
    // non-detailed central contract and a definition whose getCanBeRealized() is non-zero.
    boolean result = _isNew == true && _templateConsumerPromotion == null && getCreateConsumerPromotionFromTemplate() == true;

    if (result == true && isLocalPromotion() == false) {
      result = getIsCentralContractDetailed() == false && _consumerPromotionDefinition != null
               && _consumerPromotionDefinition.getCanBeRealized() != 0;
    }

    return result ? 1 : 0;
  }
  
  public boolean getUIShowPlannedCost() throws Exception
  {
    boolean result = false;

    if(_showPlannedCost == null)
    {
      IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
          162, _consumerPromotionTypeId, this);

      if(parameterValue != null && parameterValue.hasValue())
      {
        Collection<Integer> values = parameterValue.getIntValues();
        List<Integer> list = new ArrayList<>(values);

        if(list.contains(-3312))
          result = true;
      }

      _showPlannedCost = result;
    }
    else
    {
      result = _showPlannedCost.booleanValue();
    }


    return result;
  }

  public int getUIShowUseAsTemplate()
      throws Exception
  {
    // Unlike the create option, this is gated by _blockActions rather than by _isNew.
    boolean result = _blockActions == false && _templateConsumerPromotion == null && getCreateConsumerPromotionFromTemplate() == true;

    if (result == true && isLocalPromotion() == false) {
      result = getIsCentralContractDetailed() == false && _consumerPromotionDefinition != null
               && _consumerPromotionDefinition.getCanBeRealized() != 0;
    }

    return result ? 1 : 0;
  }

  public int getUIStartDateEnabled()
  {
    int ret = 1;
    // Start date editing is disabled only for an existing entity under parameter value -2958 whose
    // start date is no longer in the future.
    if(!_isNew && _datesControlParameterValue != null && _datesControlParameterValue.intValue() == -2958)
    {
      Date date = new Date();
      if(date.before(getDateStart()))
        ret = 1;
      else
        ret = 0;
    }
    return ret;
  }
  
  @Override
  public PropertyValidation getValidateInfo(String propertyName) throws Exception
  {
    PropertyValidation propertyValidation = null;

    if (propertyName.equals("ClientPartyRoleId") == true)
    {
      if (isLocalPromotion() == true)
      {
        propertyValidation = EntityValidationHelper.validateId(this, propertyName,
            _clientPartyRoleId, CLIENT_NOT_SET_ERROR, true);
      }
      else
      {
        propertyValidation = new PropertyValidation();
        propertyValidation.setPropertyName(propertyName);

        List<ValidationInfo> validationInfoList = propertyValidation.getValidationInfoCollection();

        if (_clientPartyRoleId == null)
        {
          ValidationInfo info = new ValidationInfo();

          info.setValidationType(ValidationType.Error);
          info.setMessage(CLIENT_NOT_SET_ERROR);

          validationInfoList.add(info);
        }
        else if (isNew() == true)
        {
          // Multiplicity is checked only when the last DateStart validation passed, so the result
          // depends on DateStart being validated first. Availability is checked for every new
          // entity.
          if (_isScheduleValid == true && checkMultiplicity() == false)
          {
            ValidationInfo info = new ValidationInfo();

            info.setValidationType(ValidationType.Error);
            info.setMessage(MULTIPLICITY_ERROR);

            validationInfoList.add(info);
          }

          if (checkAvailability() == false)
          {
            ValidationInfo info = new ValidationInfo();

            info.setValidationType(ValidationType.Error);
            info.setMessage(AVAILABILITY_CHECK_ERROR);

            validationInfoList.add(info);
          }
        }

        // An info with default settings is added when no error was found, so the collection is
        // never left empty.
        if (validationInfoList.isEmpty() == true)
        {
          ValidationInfo info = new ValidationInfo();

          validationInfoList.add(info);
        }
      }
    }
    else if (propertyName.equals("DateStart") == true && _isNew)
    {
      // DateStart is validated here only for new entities. For existing ones the name matches no
      // later branch and goes to super.getValidateInfo. Clearing _validSchedule keeps a schedule
      // from an earlier validation from narrowing the DateEnd range.
      _validSchedule = null;
      // Docowa zmienna konttrolująca uruchamianie sprawdzenia czy Konsument przystąpił do grupy
      _isScheduleValid = true;
      // For a non-null value other than -2957 and -2958, no validation is done, so null is
      // returned and _isScheduleValid stays true.
      if(_datesControlParameterValue != null && _datesControlParameterValue.intValue() != -2957)
      {
        if(_datesControlParameterValue.intValue() == -2958)
        {
          // Under -2958 the lower bound is the creation date without time, and the upper bound is
          // the definition's end date, or none without a definition.
          Date minDate = _createDate;
          minDate = DateCalculator.getDateWithoutTime(minDate);
          Date maxDate = _consumerPromotionDefinition == null ? null : _consumerPromotionDefinition.getEndDate();
          propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateStart,
                  DATE_START_REQUIRED_ERROR, true, minDate, DATE_START_MIN_ERROR, maxDate, DATE_START_MAX_ERROR, RANGE_VALUE_ERROR_MESSAGE);
          _isScheduleValid = propertyValidation.isCorrect();
        }
      }
      else
      {
        Date minDate = null;
        Date maxDate = null;

        if (isLocalPromotion() == false)
        {
          minDate = _consumerPromotionDefinition.getStartDate();
          maxDate = _consumerPromotionDefinition.getEndDate();
        }
        propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateStart, DATE_START_REQUIRED_ERROR,
            true, minDate, DATE_START_MIN_ERROR, maxDate, DATE_START_MAX_ERROR,
            RANGE_VALUE_ERROR_MESSAGE);

        // A start date outside the definition range can still be accepted when isInAnyShedule
        // returns a result, which then replaces the failed validation.
        if (propertyValidation.isCorrect() == false)
        {
          PropertyValidation inAnySheduleValidationResult = isInAnyShedule();

          if (inAnySheduleValidationResult != null)
          {
            propertyValidation = inAnySheduleValidationResult;
          }
        }

        _isScheduleValid = propertyValidation.isCorrect();
      }
    }
    else if (propertyName.equals("DateEnd") == true)
    {
      if(_datesControlParameterValue !=null && _datesControlParameterValue.intValue() != -2957)
      {
        if(_datesControlParameterValue.intValue() == -2958)
        {
          Date minDate = _createDate;
          // After the end date was edited, the lower bound becomes the later of the creation date
          // and today. Example: created on the 10th, validated on the 15th, the minimum is the
          // 15th.
          if(_dateEndModified)
          {
            Date now = new Date();
            now = DateCalculator.getDateWithoutTime(now);
            if(now.after(minDate))
              minDate = now;
          }

          minDate = DateCalculator.getDateWithoutTime(minDate);
          Date date;
          if(_consumerPromotionDefinition == null)
            date = null;
          else
            date = _consumerPromotionDefinition.getEndDate();
          propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateEnd, DATE_END_REQUIRED_ERROR, true,
                  minDate, DATE_END_MIN_ERROR, date, DATE_END_MAX_ERROR,
                  RANGE_VALUE_ERROR_MESSAGE);
        }
      }
      else
      {
        Date minDate = null;
        Date maxDate = null;

        if (isLocalPromotion() == false)
        {
          minDate = _consumerPromotionDefinition.getStartDate();
          maxDate = _consumerPromotionDefinition.getEndDate();

          // For a new entity with a schedule from DateStart validation, the schedule's bounds
          // replace the definition's.
          if(_isNew && _validSchedule != null)
          {
            minDate = _validSchedule.getDateStart();
            maxDate = _validSchedule.getDateEnd();
          }
        }
        propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateEnd, DATE_END_REQUIRED_ERROR,
            true, minDate, DATE_END_MIN_ERROR, maxDate, DATE_END_MAX_ERROR,
            RANGE_VALUE_ERROR_MESSAGE);
      }

      // When no validation was built, _isScheduleValid keeps the value set by DateStart
      // validation.
      if (propertyValidation != null)
      {
        _isScheduleValid = ValidationChecker.isInfoCollectionValid(propertyValidation.getValidationInfoCollection());
      }

      // Minimum duration applies only to non-local promotions whose range check passed. Example: a
      // minimum of 7 gives the message DURATION_ERROR followed by " 7 " and the days text, and
      // this replaces any earlier result.
      if (!isLocalPromotion() && _isScheduleValid && _dateStart != null)
      {
        int diff = DateCalculator.getDiffBetweenDates(_dateStart, _dateEnd, DateCalculator.DiffType.Days);
        Integer minimumDuration = _consumerPromotionDefinition.getMinimumDuration();
        if (minimumDuration != null && diff < minimumDuration)
        {
          StringBuilder errorMessage = new StringBuilder(DURATION_ERROR);
          errorMessage.append(" ").append(minimumDuration).append(" ").append(DateCalculator.getDaysText());
          propertyValidation = EntityValidationHelper.getErrorValidation(propertyName, errorMessage.toString());
          _isScheduleValid = false;
        }
      }
    }
    else if (propertyName.equals("StatusId") == true)
    {
      propertyValidation = EntityValidationHelper.validateId(this, propertyName,
          _statusId, STATUS_REQUIREMENT_ERROR, true);
    }
    else if (propertyName.equals("Name") == true)
    {
      propertyValidation = EntityValidationHelper.validateText(this, propertyName, _name,
          NAME_REQUIREMENT_ERROR, true);
    }
    else if (propertyName.equals("SelectedBudgetUseDefinitionId") == true)
    {
      propertyValidation = EntityValidationHelper.validateId(this, propertyName,
      _selectedBudgetUseDefinitionId, SELECTED_BUDGET_USE_DEFINITION_ERROR, true);
    }
    else
    {
      propertyValidation = super.getValidateInfo(propertyName);
    }

    return propertyValidation;
  }

  @Override
  public BigDecimal getValueByBudgetOperationValueType(
      BudgetOperationValueType operationValueType,
      boolean isSalesPromotionDimension, BudgetDimensionElementType budgetDimensionElementType,
      Integer salesPromotionEntityElementId, Budget budget, Integer timeEntityElementId)
      throws Exception
  {
    BigDecimal result;

    // Planned and estimated unitary cost both map to getPromotionCost(). Any type not listed
    // yields zero.
    switch (operationValueType)
    {
      case ConsumerPromotionPlannedCost: result = getPlanedCost(); break;
      case ConsumerPromotionCost: result = getCost(); break;
      case ConsumerPromotionPlannedPromotionWithCostOfActivity: result = getPlannedPromotionWithActivityCost(); break;
      case ConsumerPromotionPromotionWithCostOfActivity: result = getPromotionWithActivityCost(); break;
      case ConsumerPromotionPlannedUnitaryCost:
      case ConsumerPromotionEstimatedUnitaryCost: result = getPromotionCost(); break;
      case ConsumerPromotionNumbersOfContract: result = getNumberOfContract(); break;
      case ConsumerPromotionNumberOfActivityOnSpecifiedDate: result = getNumberOfActivity(budget, timeEntityElementId); break;
      case ConsumerPromotionQuantityOfAllObjectsOfCategoryForConsumer :result = getQuantityOfAllObjectsOfCategory(); break;
      case ConsumerPromotionCostOfAllObjectsOfCategoryForConsumer: result = getCostOfAllObjectsOfCategory(); break;
      default: result = BigDecimal.ZERO;
    }

    // A null from any getter becomes zero, so budget calculations never receive null.
    if (result == null)
    {
      result = BigDecimal.ZERO;
    }

    return result;
  }
}
