package mobile.touch.repository.survey;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.ProductInfo;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySynchronizationSource;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.ProductScopeObjectRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.productscope.ProductScopeLineRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;
import mobile.touch.service.ThresholdService;

/**
 * Repository that reads and updates dbo_Survey rows and pushes survey answers back into the
 * entities they are synchronized with: party roles, product scope KPI values and other
 * attribute-supporting entities.
 */
public class SurveyRepository extends ActivityExecutionBaseRepository
    implements IMultiplicitySupport {

  /**
   * Cache of ProductInfo keyed by product catalog entry id. It is created on first use and kept
   * for the life of this repository, so repeated entries for one catalog entry hit the database
   * once.
   */
  private SparseArray<ProductInfo> _productInfoCollection;

  private final SurveyPageRepository _pageRepository = new SurveyPageRepository(null);
  private final SignatureCollectionRepository _signatureCollectionRepository = new SignatureCollectionRepository(null);

    @SuppressLint("UseSparseArrays")
  private void modifyAttributesOfSynchronizedEntity(
      Map<Integer, SurveySectionEntry> attributesToModify, AttributeSupportBaseEntityElement entity)
      throws Exception {
    // A null entity is skipped without error.
    if (entity != null) {
      Map<Integer, AttributeValue> allAttributes = entity.getAllAttributes();
      modifyAttribiutes(attributesToModify, allAttributes, false);
    }
  }

  /**
   * Copies each field id and value pair onto the entity through modifyField. It does not persist;
   * callers persist afterwards.
   */
  private void modifyFieldsOfSynchronizedEntity(Map<Integer, Object> modifiedFields, TouchEntityElement entity)
      throws Exception {
    Set<Map.Entry<Integer, Object>> modifiedFieldsIds = modifiedFields.entrySet();
    Iterator<Map.Entry<Integer, Object>> modifiedFieldIterator = modifiedFieldsIds.iterator();
    while (modifiedFieldIterator.hasNext()) {
      if (entity != null) {
        Map.Entry<Integer, Object> entry = modifiedFieldIterator.next();
        entity.modifyField(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Writes one KPI value per ProductScopeType entry for a known product id. Entries with any other
   * entity kind in the key are ignored.
   */
  private void modifyKPIValuesCollection(Integer productId,
                                         Map<Pair<Integer, Integer>, Object> featuresList) throws Exception {
    ProductScopeLineRepository productScopeLineRepository = (ProductScopeLineRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.ProductScopeLine.getValue());
    ProductScopeObjectRepository productScopeObjectRepository = (ProductScopeObjectRepository) RepositoryFactory
        .getInstance().getEntityRepository(EntityType.ProductScopeObject.getValue());
    ProductRepository productRepository = (ProductRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.Product.getValue());

    SurveySectionEntry surveySectionEntry;

    Pair<Integer, Integer> key;
    for (Map.Entry<Pair<Integer, Integer>, Object> entry : featuresList.entrySet()) {
      key = entry.getKey();
      if (key.first == EntityType.ProductScopeType.getValue()) {
        Integer productScopeTypeId = key.second;
        surveySectionEntry = (SurveySectionEntry) entry.getValue();
        Integer clientPartyRoleId = surveySectionEntry.getSurveySection().getSurvey().getClientPartyRoleId();
        Integer communicationId = surveySectionEntry.getSurveySection().getSurvey().getCommunicationId();
        Integer thresholdId = null;
        // The threshold set is looked up again for every entry. This is unlike the catalog-entry
        // variant, which reads it from the cached ProductInfo.
        Integer thresholdSetId = productRepository.getThresholdSetId(productId);
        // thresholdId stays null unless the product has a threshold set, a product scope object
        // exists for this type, client and communication, and the answer is non-null. A non-null
        // answer must be a BigDecimal for the cast below.
        if (thresholdSetId != null) {
          Integer productScopeObjectId = productScopeObjectRepository.getProductScopeObjectIdForType(
              productScopeTypeId, productId, clientPartyRoleId, communicationId);
          if (productScopeObjectId != null) {
            Object value = surveySectionEntry.getValue();
            if (value != null) {
              thresholdId = ThresholdService.getInstance().getReachedThresholdId(thresholdSetId,
                  EntityType.ProductScopeObject.getValue(), productScopeObjectId,
                  (BigDecimal) value);
            }
          }
        }
        // The KPI value is written even when no threshold was reached or resolved, in which case
        // thresholdId is null.
        productScopeLineRepository.modifyKPIValue(surveySectionEntry.getValueAsString(), thresholdId,
            productScopeTypeId, clientPartyRoleId, productId, communicationId);
      }
    }
  }

  /**
   * Same as modifyKPIValuesCollection, but the product id and threshold set come from the
   * ProductInfo of a catalog entry.
   */
  private void modifyKPIValuesCollectionForProductCatalogEntryId(Integer productCatalogEntryId,
                                                                 Map<Pair<Integer, Integer>, Object> featuresList)
                                                        throws Exception {
    ProductRepository productRepository = (ProductRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.Product.getValue());
    ProductScopeLineRepository productScopeLineRepository = (ProductScopeLineRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.ProductScopeLine.getValue());
    ProductScopeObjectRepository productScopeObjectRepository = (ProductScopeObjectRepository) RepositoryFactory
        .getInstance().getEntityRepository(EntityType.ProductScopeObject.getValue());
    Pair<Integer, Integer> key;
    ProductInfo productInfo;

    for (Map.Entry<Pair<Integer, Integer>, Object> entry : featuresList.entrySet())  {
      key = entry.getKey();
      if (key.first == EntityType.ProductScopeType.getValue()) {
        Integer productScopeTypeId = key.second;
        SurveySectionEntry surveySectionEntry = (SurveySectionEntry) entry.getValue();
        Integer clientPartyRoleId = surveySectionEntry.getSurveySection().getSurvey().getClientPartyRoleId();
        Integer communicationId = surveySectionEntry.getSurveySection().getSurvey().getCommunicationId();
        if (_productInfoCollection == null) {
          _productInfoCollection = new SparseArray<>();
        }

        // Looks up the cache first; only a miss queries ProductRepository and stores the result.
        productInfo = _productInfoCollection.get(productCatalogEntryId);
        if (productInfo == null) {
          productInfo = productRepository.getProductInfo(productCatalogEntryId);
          _productInfoCollection.append(productCatalogEntryId, productInfo);
        }

        Integer productId = productInfo.getProductId();
        Integer thresholdId = null;
        Integer thresholdSetId = productInfo.getThresholdSetId();
        if (thresholdSetId != null) {
          Integer productScopeObjectId = productScopeObjectRepository.getProductScopeObjectIdForType(
                                             productScopeTypeId, productId, clientPartyRoleId,
                                             communicationId);

          if (productScopeObjectId != null) {
            Object value = surveySectionEntry.getValue();
            if (value != null) {
              thresholdId = ThresholdService.getInstance().getReachedThresholdId(
                                thresholdSetId, EntityType.ProductScopeObject.getValue(),
                                productScopeObjectId, (BigDecimal)value);
            }
          }
        }

        productScopeLineRepository.modifyKPIValue(surveySectionEntry.getValueAsString(), thresholdId,
                                                  productScopeTypeId, clientPartyRoleId, productId,
                                                  communicationId);
      }
    }
  }


  /**
   * Applies field and attribute answers to the entity described by the synchronization key, then
   * persists it. Keys that do not yield an AttributeSupportBaseEntityElement leave everything
   * untouched.
   */
  @SuppressLint("UseSparseArrays")
  private void modifyOtherEntities(SurveySynchronizationSource key, Map<Pair<Integer, Integer>, Object> featuresList)
      throws Exception {
    Map<Integer, SurveySectionEntry> modifiedAttrs = new HashMap<>();
    Map<Integer, Object> modifiedFields = new HashMap<>();
    Integer featureEntityId;
    Integer featureEntityElementId;
    Integer consumerPromotionInitializationMethod;
    EntityElement entityElement = getNewEntityFromKey(key);

    if (entityElement instanceof AttributeSupportBaseEntityElement) {
      AttributeSupportBaseEntityElement newEntity = (AttributeSupportBaseEntityElement) entityElement;
      for (Map.Entry<Pair<Integer, Integer>, Object> pairObjectEntry : featuresList.entrySet()) {
        featureEntityId = pairObjectEntry.getKey().first;
        featureEntityElementId = pairObjectEntry.getKey().second;

        // Field entries are filtered by entity kind. Consumer promotion activity fields must pass
        // checkConditionForConsumerPromotionActivity. Consumer promotion fields skip null values
        // and ids 1318 and 1319, and must match the initialization method. Any other entity takes
        // every field.
        if (featureEntityId == EntityType.EntityField.getValue()) {
          Object entityField = pairObjectEntry.getValue();

          if (isConsumerPromotionActivity(key)) {
            if (checkConditionForConsumerPromotionActivity(key.getEntityElementId(), featureEntityElementId)) {
              modifiedFields.put(featureEntityElementId, entityField);
            }
          } else if (isConsumerPromotion(key)) {
            if ((entityField != null) && (featureEntityElementId != 1318) && (featureEntityElementId != 1319)) {
              consumerPromotionInitializationMethod =
                  this.getConsumerPromotionInitializationMethodWithConsumerPromotionActivity(
                      key.getEntityElementId());
              if (checkConditionForConsumerPromotion(
                  featureEntityElementId, consumerPromotionInitializationMethod)) {
                modifiedFields.put(featureEntityElementId, entityField);
              }
            }
          } else {
            modifiedFields.put(featureEntityElementId, entityField);
          }

          // A field entry is never also treated as an attribute.
          continue;
        }
        // Entries of any other feature kind are dropped.
        if (featureEntityId == EntityType.Attribute.getValue()) {
          SurveySectionEntry surveySectionEntry = (SurveySectionEntry) pairObjectEntry.getValue();
          modifiedAttrs.put(featureEntityElementId, surveySectionEntry);
        }
      }

      // Attributes are applied before fields, and both before the single persist.
      if (!modifiedAttrs.isEmpty()) {
        modifyAttributesOfSynchronizedEntity(modifiedAttrs, newEntity);
      }

      if (!modifiedFields.isEmpty()) {
        modifyFieldsOfSynchronizedEntity(modifiedFields, newEntity);
      }

      if (newEntity != null)
      {
        newEntity.persist();
      }

      if (isConsumerPromotion(key)) {
        getRefreshElementForConsumerPromotion(key.getEntityElementId());
      }
    }
  }

  /**
   * Every page is re-pointed to the given survey id before it is saved, so pages follow the id
   * passed in rather than their own.
   */
  private void modifyPageCollection(Survey survey, int surveyId) throws Exception {
    List<SurveyPage> pageCollection = survey.getSurveyPageCollection();
    for (SurveyPage item : pageCollection) {
      item.setSurveyId(surveyId);
      _pageRepository.modify(item);
    }
  }

  /**
   * Groups party role answers into registered identifiers, fields and attributes, applies them,
   * and persists once. Feature kinds other than these three are ignored.
   */
  @SuppressLint("UseSparseArrays")
  private void modifyPartyRoleFeatures(Integer partyRoleId, Map<Pair<Integer, Integer>, Object> featuresList)
      throws Exception {
    PartyRole partyRole = PartyRole.find_2(partyRoleId);
    Map<Integer, SurveySectionEntry> modifiedAttrs = new HashMap<>();
    Map<Integer, Object> modifiedFields = new HashMap<>();
    Map<Integer, Object> modifiedRegisteredIdentifiers = new HashMap<>();

    for (Map.Entry<Pair<Integer, Integer>, Object> pairObjectEntry : featuresList.entrySet()) {
      Integer featureEntityId = pairObjectEntry.getKey().first;
      Integer featureEntityElementId = pairObjectEntry.getKey().second;

      if (featureEntityId == EntityType.EntityField.getValue()) {
        Object entityField = pairObjectEntry.getValue();
        modifiedFields.put(featureEntityElementId, entityField);
        continue;
      }

      if (featureEntityId == EntityType.Attribute.getValue()) {
        SurveySectionEntry surveySectionEntry = (SurveySectionEntry) pairObjectEntry.getValue();
        modifiedAttrs.put(featureEntityElementId, surveySectionEntry);
        continue;
      }

      if (featureEntityId == EntityType.RegisteredIdentifierType.getValue()) {
        Object identifier = pairObjectEntry.getValue();
        modifiedRegisteredIdentifiers.put(featureEntityElementId, identifier);
      }
    }

    // Identifiers are applied first, then fields, then attributes.
    if (!modifiedRegisteredIdentifiers.isEmpty()) {
      modifyPartyRoleIdentifiers(modifiedRegisteredIdentifiers, partyRole);
    }

    if (!modifiedFields.isEmpty()) {
      modifyFieldsOfSynchronizedEntity(modifiedFields, partyRole);
    }

    if (!modifiedAttrs.isEmpty()) {
      modifyAttributesOfPartyRole(modifiedAttrs, partyRole);
    }

    // Nothing is persisted, recalculated or refreshed when no answer matched. The target
    // calculation and refresh run only after the party role is persisted.
    if (!modifiedRegisteredIdentifiers.isEmpty() || !modifiedFields.isEmpty() || !modifiedAttrs.isEmpty()) {
      partyRole.persist();
      calculateTargetAfterSynchronization(EntityType.PartyRole.getValue(), partyRoleId, partyRoleId);
      RefreshElement refreshElement = getRefreshElementForPartyRole(partyRoleId);
      RefreshManager.getInstance().addRefreshElement(refreshElement);
    }
  }

  /**
   * Sets the identifier on every registered identifier whose type id matches a changed entry, not
   * just the first match.
   */
  private void modifyPartyRoleIdentifiers(Map<Integer, Object> modifiedRegisteredIdentifiers, PartyRole partyRole)
      throws Exception {
    List<RegisteredIdentifier> registeredIdentifiers = partyRole.getRegisteredIdentifiers();
    RegisteredIdentifier registeredIdentifier;

    Set<Map.Entry<Integer, Object>> modifiedRegisteredIdentifiersIds = modifiedRegisteredIdentifiers.entrySet();
    Iterator<Map.Entry<Integer, Object>> modifiedRegisteredIdentifiersIterator = modifiedRegisteredIdentifiersIds.iterator();
    while (modifiedRegisteredIdentifiersIterator.hasNext()) {
      Map.Entry<Integer, Object> entry = modifiedRegisteredIdentifiersIterator.next();

      for (RegisteredIdentifier next : registeredIdentifiers) {
        registeredIdentifier = next;
        Integer registeredIdentifierTypeId = entry.getKey();
        if (registeredIdentifier.getRegisteredIdentifierTypeId().equals(registeredIdentifierTypeId)) {
          String identifier;
          Integer validationRuleSetId = registeredIdentifier.getValidationRuleSetId();

          // With a validation rule set, the value saved is the one returned by
          // validateWithValidationRuleSet. Without one, the raw answer is used.
          if (validationRuleSetId != null) {
            identifier = registeredIdentifier.validateWithValidationRuleSet(
                (String) entry.getValue(), validationRuleSetId);
          } else {
            identifier = (String) entry.getValue();
          }

          // A null result or the literal string "NULL" leaves the existing identifier unchanged.
          if ((identifier != null) && (!identifier.equals("NULL"))) {
            registeredIdentifier.setIdentifier(identifier);
          }
        }
      }
    }
  }

  private void modifySignatureCollections(Survey survey, int documentId) throws Exception {
    List<SignatureCollection> signatureCollections = survey.getSignatureCollections();
    // A null list means there is nothing to save. Signatures are linked to the given document id.
    if (signatureCollections != null) {
      _signatureCollectionRepository.modifyCollections(signatureCollections, documentId);
    }
  }

  /**
   * Connected tasks are persisted only when their survey status flag is Accepted. Historical tasks
   * queued for update are always persisted.
   */
  private void modifyTask(Survey survey) throws Exception {
    List<Task> list = survey.getConnectedTaskList();
    if (list != null && list.isEmpty() == false) {
      for (IEntityElement iEntityElement : list) {
        Task task = (Task) iEntityElement;
        if (task.getTaskWithSurveyStatusFlag() == StatusMarkerDefinition.Accepted) {
          task.persist();
        }
      }
    }
    list = survey.getHistoricalTasksToUpdate();
    if (list != null && !list.isEmpty()) {
      for (IEntityElement iEntityElement : list) {
        Task task = (Task) iEntityElement;
        task.persist();
      }
    }
  }

  /**
   * Selects the single survey row whose SurveyId equals the "Id" key of the identity.
   */
  private IDataReader prepareDataReader(EntityIdentity entityIdentity) throws LibraryException {
    IDataReader reader = null;
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<>();
    DbParameterSingleValue identifierParam = createParameter("@SurveyId", DbType.Integer,
        entityIdentity.getKeys().get("Id"));
    parameterList.add(identifierParam);

    query.setQueryTemplate("select " + "\tSurveyId, " + "\tSurveyDefinitionId, "
        + "\tStatusId, " + "\tCreatorPartyRoleId, " + "\tClientPartyRoleId, "
        + "\tRemarks, " + "\tCreateDate, " + "\tCommunicationId, "
        + "\tLinkedEntityId, " + "\tLinkedEntityElementId, "
        + "\tSystemCreateDate,"
        + "\tTotalTimeSpent,"  // Time spent in survey
        + "\tConcernsEntityId, "
        + "\tConcernsEntityElementId, "
        + "\tAuditedSurveyId,   "  // Audited survey ID
        + "\tIsEffective "
        + "from " + "\tdbo_Survey "
        + "where " + "\tSurveyId = @SurveyId");

    query.setParameterList(parameterList);
    reader = _connector.executeReader(query);
    return reader;
  }

  /**
   * Normalizes a typed number for storage: commas become dots and all whitespace is removed. For
   * example, "1 234,5" becomes "1234.5". The value must not be null.
   */
  private String prepareNumberToSave(String value) {
    String newValue;

    newValue = value.replace(",", ".");
    //Remove all white chars
    newValue = newValue.replaceAll("\\s", "");

    return newValue;
  }

  /**
   * A promotion that cannot be found is silently skipped.
   */
  private void storeConsumerPromotionLog(Integer consumerPromotionId, Integer statusId) throws Exception {
    ConsumerPromotion entity = ConsumerPromotion.find(consumerPromotionId);
    if (entity != null) {
      entity.setStatusId(statusId);
      entity.persist();
    }
  }

  /**
   * Updates the survey row inside a transaction, then saves signatures, addresses and the survey
   * execution.
   */
  private Survey updateEntity(Survey item) throws Exception {
    int id;
    try {
      _connector.beginTransaction();

      id = item.getId();
      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      query.setQueryTemplate("update " + "\tdbo_Survey " + "set " + "\tSurveyDefinitionId = @SurveyDefinitionId, "
          + "\tStatusId = @StatusId, " + "\tCreatorPartyRoleId = @CreatorPartyRoleId, "
          + "\tClientPartyRoleId = @ClientPartyRoleId, "
          + "\tRemarks = @Remarks, " + "\tCreateDate = @CreateDate, "
          + "\tCommunicationId = @CommunicationId, "
          + "\tLinkedEntityId = @LinkedEntityId, "
          + "\tLinkedEntityElementId  = @LinkedEntityElementId, "
          + "\tSystemCreateDate = @SystemCreateDate, "
          + "\tTotalTimeSpent = @TotalTimeSpent, "
          + "\tConcernsEntityId = @ConcernsEntityId, "
          + "\tConcernsEntityElementId = @ConcernsEntityElementId, "
          + "\tAuditedSurveyId = @AuditedSurveyId, "
          + "\tIsEffective = @IsEffective "
          + "where " + "\tSurveyId = @SurveyId");

      List<DbParameter> parameterList = createParams(item, id);

      query.setParameterList(parameterList);
      _connector.executeNonQuery(query);

      // The state is marked Unchanged before commit, so an exception thrown by the commit still
      // leaves the item flagged Unchanged.
      item.setState(EntityState.Unchanged);

      _connector.commitTransaction();
      // These writes run after the commit, so they are not covered by the survey row's
      // transaction.
      modifySignatureCollections(item, id);
      modifyAddressCollections(item);
      this.insertSurveyExecution(item);
    } catch (Exception ex) {
      _connector.rollbackTransaction();
      throw ex;
    }
    return item;
  }


}
