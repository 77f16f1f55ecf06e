/*
 * Holds the settings of one link between a consumer promotion and a document definition:
 * identifiers, action and verification settings, and six lists of status ids. The constructor sets
 * every scalar value once and creates the six lists empty. The lists are then filled through the
 * add methods and queried through the matching contains methods. Each of the six lists has its own
 * add method and contains method, covering the do and cancel actions at the objects,
 * whole-promotion and objects-quantity levels. Document role link definitions are not passed in;
 * they are loaded from the consumer promotion repository on the first call to
 * getDocumentRoleLinkDefinition and cached in the object.
 */
package mobile.touch.repository.consumerpromotion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentActionType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentMultiplicity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentRoleLinkDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.repository.RepositoryFactory;

public class ConsumerPromotionDocumentLinkDefinition
{
  /**
   * Public constants with the values 1 and 2 for callers to use; this class only stores action
   * value type ids and never compares them with these constants.
   */
  public final static Integer NettoActionValueType = 1;

  public final static Integer GrossActionValueType = 2;

  /**
   * The six status lists below are final references to mutable lists: they start empty, grow only
   * through the add methods or through the two getters that return a list directly, and keep
   * duplicates because ArrayList does not filter them.
   */
  private final List<Integer> _cancelActionObjectsStatuses;

  private final List<Integer> _cancelActionWholePromotionStatuses;

  private final List<Integer> _cancelActionObjectsQuantityStatuses;

  private final List<Integer> _doActionObjectsStatuses;

  private final List<Integer> _doActionWholePromotionStatuses;

  private final List<Integer> _doActionObjectsQuantityStatuses;

  /**
   * Scalar settings are assigned exactly once by the constructor and are not validated, so any of
   * them may be null if the caller passed null.
   */
  private final Integer _consumerPromotionDocumentLinkDefinitionId;
  private final Integer _entityId;
  private final Integer _entityElementId;
  private final Integer _documentDefinitionId;
  private final Integer _surveyAvailabilityModeId;
  private final Integer _availableRuleSetId;
  private final Integer _consumerPromotionObjectCategoryId;
  private final Integer _additionalContextEntityElementId;
  private final Integer _consumerPromotionDocumentLinkTypeId;
  private final ConsumerPromotionDocumentActionType _consumerPromotionDocumentActionType;
  private final Integer _actionValueTypeId;
  private final ConsumerPromotionDocumentVerificationMode _consumerPromotionDocumentVerificationMode;
  private final Integer _headerDiscountAttributeId;
  private final Integer _itemDiscountObjectCategoryId;
  private final Integer _itemDiscountAttributeId;
  private final ConsumerPromotionDocumentMultiplicity _consumerPromotionDocumentMultiplicity;
  private final Integer _objectConsumerPromotionDocumentActionTypeId;
  private final Integer _objectActionConsumerPromotionObjectCategoryId;
  private final Integer _objectActionValueTypeId;
  private final ConsumerPromotionDocumentVerificationMode _objectDocumentVerificationMode;
  private final Integer _documentVerificationMomentId;
  private final Integer _consumerPromotionActivityCategoryId;
  private final Integer _objectQuantitySettlementDocumentActionTypeId;
  private final Integer _objectQuantitySettlementObjectCategoryId;
  private final ConsumerPromotionDocumentVerificationMode _objectQuantitySettlementDocumentVerificationMode;


  /**
   * Not final, because it stays null until getDocumentRoleLinkDefinition first loads it from the
   * repository.
   */
  private Collection<ConsumerPromotionDocumentRoleLinkDefinition> _documentRoleLinkDefinition;

  /**
   * The arguments are positional and most are Integer, so swapping two of them compiles without
   * error and silently stores values in the wrong fields; callers must keep this exact order.
   */
  public ConsumerPromotionDocumentLinkDefinition(Integer consumerPromotionDocumentLinkDefinitionId, 
                                                 Integer entityId,
                                                 Integer entityElementId, 
                                                 Integer documentDefinitionId,
                                                 Integer surveyAvailabilityModeId,
                                                 Integer availableRuleSetId,
                                                 Integer consumerPromotionObjectCategoryId,
                                                 Integer additionalContextEntityElementId,
                                                 Integer consumerPromotionDocumentLinkTypeId,
                                                 ConsumerPromotionDocumentActionType consumerPromotionDocumentActionType,
                                                 Integer actionValueTypeId,
                                                 ConsumerPromotionDocumentVerificationMode consumerPromotionDocumentVerificationMode,
                                                 Integer headerDiscountAttributeId,
                                                 Integer itemDiscountObjectCategoryId,
                                                 Integer itemDiscountAttributeId,
                                                 ConsumerPromotionDocumentMultiplicity consumerPromotionDocumentMultiplicity,
                                                 Integer objectConsumerPromotionDocumentActionTypeId,
                                                 Integer objectActionConsumerPromotionObjectCategoryId,
                                                 Integer objectActionValueTypeId,
                                                 ConsumerPromotionDocumentVerificationMode objectDocumentVerificationMode,
                                                 Integer documentVerificationMomentId,
                                                 Integer consumerPromotionActivityCategoryId,
                                                 Integer objectQuantitySettlementDocumentActionTypeId,
                                                 Integer objectQuantitySettlementObjectCategoryId,
                                                 ConsumerPromotionDocumentVerificationMode objectQuantitySettlementDocumentVerificationMode)
  {
    // Each instance creates its own lists, so status ids added to one definition never appear in
    // another.
    this._cancelActionObjectsStatuses = new ArrayList<Integer>();
    this._cancelActionWholePromotionStatuses = new ArrayList<Integer>();
    this._cancelActionObjectsQuantityStatuses = new ArrayList<Integer>();
    this._doActionObjectsStatuses = new ArrayList<Integer>();
    this._doActionWholePromotionStatuses = new ArrayList<Integer>();
    this._doActionObjectsQuantityStatuses = new ArrayList<Integer>();

    this._consumerPromotionDocumentLinkDefinitionId = consumerPromotionDocumentLinkDefinitionId;
    this._entityId = entityId;
    this._entityElementId = entityElementId;
    this._documentDefinitionId = documentDefinitionId;
    this._surveyAvailabilityModeId = surveyAvailabilityModeId;
    this._availableRuleSetId = availableRuleSetId;
    this._consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;
    this._additionalContextEntityElementId = additionalContextEntityElementId;
    this._consumerPromotionDocumentLinkTypeId = consumerPromotionDocumentLinkTypeId;
    this._consumerPromotionDocumentActionType = consumerPromotionDocumentActionType;
    this._actionValueTypeId = actionValueTypeId;
    this._consumerPromotionDocumentVerificationMode = consumerPromotionDocumentVerificationMode;
    this._headerDiscountAttributeId = headerDiscountAttributeId;
    this._itemDiscountObjectCategoryId = itemDiscountObjectCategoryId;
    this._itemDiscountAttributeId = itemDiscountAttributeId;
    this._consumerPromotionDocumentMultiplicity = consumerPromotionDocumentMultiplicity;
    this._objectConsumerPromotionDocumentActionTypeId = objectConsumerPromotionDocumentActionTypeId;
    this._objectActionConsumerPromotionObjectCategoryId = objectActionConsumerPromotionObjectCategoryId;
    this._objectActionValueTypeId = objectActionValueTypeId;
    this._objectDocumentVerificationMode = objectDocumentVerificationMode;
    this._documentVerificationMomentId = documentVerificationMomentId;
    this._consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
    this._objectQuantitySettlementDocumentActionTypeId = objectQuantitySettlementDocumentActionTypeId;
    this._objectQuantitySettlementObjectCategoryId = objectQuantitySettlementObjectCategoryId;
    this._objectQuantitySettlementDocumentVerificationMode = objectQuantitySettlementDocumentVerificationMode;
  }
    
  /**
   * A null id is dropped, so no status list ever holds null, and every contains method returns
   * false when given null.
   */
  public void addCancelActionObjectsStatus(Integer statusId)
  {
    if (statusId != null)
      this._cancelActionObjectsStatuses.add(statusId);
  }
  
  /**
   * A null id is dropped, like in the other add methods; adding the same id twice stores it twice.
   */
  public void addCancelActionWholePromotionStatus(Integer statusId)
  {
    if (statusId != null)
      this._cancelActionWholePromotionStatuses.add(statusId);
  }

    /**
     * Fills the objects-quantity cancel list, which containsObjectsQuantityCancelActionStatus
     * reads; a null id is ignored.
     */
    public void addCancelActionObjectsQuantityStatus(Integer statusId)
    {
        if (statusId != null)
            this._cancelActionObjectsQuantityStatuses.add(statusId);
    }
  
  /**
   * Fills the list read by containsObjectsDoActionStatus; a null id is ignored.
   */
  public void addDoActionObjectsStatus(Integer statusId)
  {
    if (statusId != null)
      this._doActionObjectsStatuses.add(statusId);
  }
  
  /**
   * Fills the list read by containsWholePromotionDoActionStatus and returned by
   * getDoActionWholePromotionStatuses; a null id is ignored.
   */
  public void addDoActionWholePromotionStatus(Integer statusId)
  {
    if (statusId != null)
      this._doActionWholePromotionStatuses.add(statusId);
  }

    /**
     * Fills the list read by containsObjectsDoActionQuantityStatus; a null id is ignored.
     */
    public void addDoActionObjectsQuantityStatus(Integer statusId)
    {
        if (statusId != null)
            this._doActionObjectsQuantityStatuses.add(statusId);
    }
  
  /**
   * ArrayList.contains compares with Integer.equals, so any Integer with the same value matches:
   * after addCancelActionObjectsStatus(5), a call with Integer.valueOf(5) returns true.
   */
  public boolean containsObjectsCancelActionStatus(Integer statusId)
  {
    return this._cancelActionObjectsStatuses.contains(statusId);
  }

    /**
     * Checks only the objects-quantity cancel list, so a status added with
     * addCancelActionObjectsStatus is not found here.
     */
    public boolean containsObjectsQuantityCancelActionStatus(Integer statusId)
    {
        return this._cancelActionObjectsQuantityStatuses.contains(statusId);
    }
  
  /**
   * Linear scan of the objects do-action list; it returns false before any status has been added.
   */
  public boolean containsObjectsDoActionStatus(Integer statusId)
  {
    return this._doActionObjectsStatuses.contains(statusId);
  }

    /**
     * Checks only the objects-quantity do-action list, which is kept apart from the plain objects
     * list.
     */
    public boolean containsObjectsDoActionQuantityStatus(Integer statusId)
    {
        return this._doActionObjectsQuantityStatuses.contains(statusId);
    }
  
  /**
   * Checks only the whole-promotion cancel list, which is kept apart from the objects-level lists.
   */
  public boolean containsWholePromotionCancelActionStatus(Integer statusId)
  {
    return this._cancelActionWholePromotionStatuses.contains(statusId);
  }
  
  /**
   * Checks only the whole-promotion do-action list.
   */
  public boolean containsWholePromotionDoActionStatus(Integer statusId)
  {
    return this._doActionWholePromotionStatuses.contains(statusId);
  }
  
  public Integer getActionValueTypeId()
  {
    return _actionValueTypeId;
  }

  public Integer getAdditionalContextEntityElementId()
  {
    return _additionalContextEntityElementId;
  }

  public Integer getAvailableRuleSetId()
  {
    return _availableRuleSetId;
  }

  /**
   * Returns the list itself, not a copy, so a caller that adds to or removes from it changes what
   * containsWholePromotionCancelActionStatus reports, and may even insert null.
   */
  public List<Integer> getCancelActionWholePromotionStatuses()
  {
    return _cancelActionWholePromotionStatuses;
  }

  public Integer getConsumerPromotionActivityCategoryId()
  {
    return _consumerPromotionActivityCategoryId;
  }

  /**
   * The header-level action type is held as a ConsumerPromotionDocumentActionType, while the
   * object-level action type is stored only as an Integer id.
   */
  public ConsumerPromotionDocumentActionType getConsumerPromotionDocumentActionType()
  {
    return _consumerPromotionDocumentActionType;
  }

  public Integer getConsumerPromotionDocumentLinkDefinitionId()
  {
    return _consumerPromotionDocumentLinkDefinitionId;
  }

  public Integer getConsumerPromotionDocumentLinkTypeId()
  {
    return _consumerPromotionDocumentLinkTypeId;
  }

  public ConsumerPromotionDocumentMultiplicity getConsumerPromotionDocumentMultiplicity()
  {
    return _consumerPromotionDocumentMultiplicity;
  }

  public ConsumerPromotionDocumentVerificationMode getConsumerPromotionDocumentVerificationMode()
  {
    return _consumerPromotionDocumentVerificationMode;
  }

  public Integer getConsumerPromotionObjectCategoryId()
  {
    return _consumerPromotionObjectCategoryId;
  }

  /**
   * Returns the list itself, so changes made by the caller are seen by
   * containsWholePromotionDoActionStatus.
   */
  public List<Integer> getDoActionWholePromotionStatuses()
  {
    return _doActionWholePromotionStatuses;
  }

  public Integer getDocumentDefinitionId()
  {
    return _documentDefinitionId;
  }

  /**
   * The first call loads the collection and keeps it; later calls return that same collection
   * without touching the repository again. If the repository throws, the exception reaches the
   * caller and the field stays null, so the next call tries the load again; a null result is also
   * retried on the next call.
   */
  public Collection<ConsumerPromotionDocumentRoleLinkDefinition> getDocumentRoleLinkDefinition()
      throws Exception
  {
    if (_documentRoleLinkDefinition == null)
    {
      // The repository registered for the ConsumerPromotion entity type must be a
      // ConsumerPromotionRepository, or this cast throws ClassCastException.
      ConsumerPromotionRepository consumerPromotionRepository = (ConsumerPromotionRepository)RepositoryFactory.getInstance()
          .getEntityRepository(EntityType.ConsumerPromotion.getValue());
      
      // The collection is looked up by this definition's own id, so that id must be set for the
      // load to find matching rows.
      this._documentRoleLinkDefinition =
          consumerPromotionRepository.loadConsumerPromotionDocumentRoleLinkDefinitionCollection(
              this._consumerPromotionDocumentLinkDefinitionId);
    }

    return _documentRoleLinkDefinition;
  }

  public Integer getDocumentVerificationMomentId()
  {
    return _documentVerificationMomentId;
  }

  public Integer getEntityElementId()
  {
    return _entityElementId;
  }

  public Integer getEntityId()
  {
    return _entityId;
  }

  public Integer getHeaderDiscountAttributeId()
  {
    return _headerDiscountAttributeId;
  }

  public Integer getItemDiscountAttributeId()
  {
    return _itemDiscountAttributeId;
  }

  public Integer getItemDiscountObjectCategoryId()
  {
    return _itemDiscountObjectCategoryId;
  }

  public Integer getObjectActionConsumerPromotionObjectCategoryId()
  {
    return _objectActionConsumerPromotionObjectCategoryId;
  }

  public Integer getObjectActionValueTypeId()
  {
    return _objectActionValueTypeId;
  }

  /**
   * The object-level action type is a plain Integer id, unlike
   * getConsumerPromotionDocumentActionType, which returns the enum-like type.
   */
  public Integer getObjectConsumerPromotionDocumentActionTypeId()
  {
    return _objectConsumerPromotionDocumentActionTypeId;
  }

  /**
   * Verification mode for object-level actions, kept apart from the header-level mode returned by
   * getConsumerPromotionDocumentVerificationMode.
   */
  public ConsumerPromotionDocumentVerificationMode getObjectDocumentVerificationMode()
  {
    return _objectDocumentVerificationMode;
  }

  public Integer getSurveyAvailabilityModeId()
  {
    return _surveyAvailabilityModeId;
  }

  /**
   * The three object-quantity settlement values are separate constructor arguments, apart from the
   * object-action values, and are returned exactly as they were passed in.
   */
  public Integer getObjectQuantitySettlementDocumentActionTypeId()
  {
    return _objectQuantitySettlementDocumentActionTypeId;
  }

  public Integer getObjectQuantitySettlementObjectCategoryId()
  {
    return _objectQuantitySettlementObjectCategoryId;
  }

  /**
   * Third verification mode held by the definition, next to the header and object modes, and
   * passed as the last constructor argument.
   */
  public ConsumerPromotionDocumentVerificationMode getObjectQuantitySettlementDocumentVerificationMode()
  {
    return _objectQuantitySettlementDocumentVerificationMode;
  }
}
