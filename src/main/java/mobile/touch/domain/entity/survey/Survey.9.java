package mobile.touch.domain.entity.survey;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import zallatia.common.Date;
import zallatia.common.print.IPrintSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.target.TargetStereotype;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.survey.SurveySectionDefinitionRepository;

/**
 * Survey entity that can be executed as an activity and that supports signatures, address
 * collection and printing. The private part shown here works out which entity each section entry's
 * answer is synchronized with.
 */
public class Survey extends AttributeSupportBaseEntityElement
        implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport, IPrintSupport
{
    //<editor-fold desc="Private fields">
    private final SparseIntArray _pagesAndScopesIds = new SparseIntArray();
    private Integer _linkedEntityId;
    private Integer _linkedEntityElementId;
    private InventoryEntryRepository _inventoryEntryRepository;
    private SparseBooleanArray _inventoryEntryIdAndSerialNumberFlagArray;
    private ProductScopeRepository _productScopeRepository;
    private ConsumerPromotionTypeObjectCategoryRepository _consumerPromotionTypeObjectCategoryRepository;
    private ConsumerPromotion _linkedConsumerPromotion;
    /**
     * Cache keyed by product scope type id. Each value maps a product element id to its product
     * scope object id. It is filled once per scope type on first use, so later entries of the same
     * type need no query.
     */
    private Map<Integer, SparseIntArray> _productsAndScopeObjects = new HashMap<>();
    private SurveySectionDefinitionRepository _surveySectionDefinitionRepository;
    /**
     * The outer key is a SurveyObjectSynchronizationTarget type. The inner key is an object
     * category id, for example a consumer promotion activity category.
     */
    private final Map<Integer, Map<Integer, SurveySynchronizationObjectCollection>> _outSynchronizationObjects =
            new HashMap<>();
    //</editor-fold>


    //<editor-fold desc="Private methods">
    private ConsumerPromotionActivityCategoryRepository getConsumerPromotionActivityCategoryRepository() throws Exception
    {
        // Each call asks the factory again; the result is not kept in a field.
        return (ConsumerPromotionActivityCategoryRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ConsumerPromotionActivityCategory.getValue());
    }

    /**
     * Created on first request and reused for the lifetime of this survey.
     */
    private ConsumerPromotionTypeObjectCategoryRepository getConsumerPromotionTypeObjectCategoryRepository() throws Exception
    {
        if (_consumerPromotionTypeObjectCategoryRepository == null)
        {
            _consumerPromotionTypeObjectCategoryRepository =
                    (ConsumerPromotionTypeObjectCategoryRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());
        }
        return _consumerPromotionTypeObjectCategoryRepository;
    }

    /**
     * Flattens the entries of all given sections, keeping section order and then entry order. An
     * empty section list gives an empty list.
     */
    private List<SurveySectionEntry> getEntryCollectionFromSection(List<SurveySection> sections)
    {
        List<SurveySectionEntry> result = new ArrayList<>();
        for (SurveySection section : sections)
        {
            List<SurveySectionEntry> entries = section.getSurveySectionEntry();
            result.addAll(entries);
        }

        return result;
    }

    /**
     * Resolves the entity that the value of one section entry is synchronized with. Returns null
     * when the entry has no synchronization source or when the conditions of its case are not met.
     * rowCount is read only by the Visit case for dynamic sections.
     */
    private SurveySynchronizationSource getSource(SurveySection section, SurveySectionEntry item, Integer rowCount)
            throws Exception
    {
        Integer entityId = section.getEntityId();
        Integer entityElementId = section.getEntityElementId();
        SurveySectionLineDefinition surveySectionLineDefinition = section.getLineDefinition();
        // Read once up front and shared by the Client, One, Zero and other cases.
        Integer clientPartyRoleId = getClientPartyRoleId();
        SurveySynchronizationSource source = null;
        // Both repositories are obtained before the switch, whichever case runs.
        ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
        ConsumerPromotionActivityRepository consumerPromotionActivityRepository = getConsumerPromotionActivityRepository();

        SurveySectionEntrySynchronizationSource synchronizationSource =
                item.getSurveySectionEntrySynchronizationSource();

        // An entry without a synchronization source always resolves to null.
        if (synchronizationSource != null)
        {
            Integer synchronizationEntityElementId = item.getSynchronizationEntityElementId();
            switch (synchronizationSource)
            {
                case SurveySectionEntry:
                    source = new SurveySynchronizationSource(EntityType.AttributeEntry.getValue(),
                            item.getSurveySectionEntityElementId());
                    break;

                case Client:
                    if (clientPartyRoleId != null)
                    {
                        source = new SurveySynchronizationSource(EntityType.PartyRole.getValue(), clientPartyRoleId);
                    }
                    break;

                case SurveySectionEntityElement:
                    if (entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue() ||
                                    entityId == EntityType.InventoryEntry.getValue()))
                    {
                        source = new SurveySynchronizationSource(entityId, entityElementId);
                    }
                    break;

                case Visit:
                    // A dynamic section bound to a consumer promotion uses that promotion.
                    // Otherwise it falls back to the promotion linked to the survey, but only when
                    // rowCount is null or at most 1.
                    if(section.isDynamic())
                    {
                        if (entityId != null && entityId == EntityType.ConsumerPromotion.getValue())
                        {
                            source = new SurveySynchronizationSource(entityId, entityElementId);
                        }
                        else
                        {
                            if(_linkedEntityId == EntityType.ConsumerPromotion.getValue())
                            {
                                if(rowCount == null || rowCount <=1)
                                {
                                    source = new SurveySynchronizationSource(_linkedEntityId, _linkedEntityElementId);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Non-dynamic sections always use the survey's linked promotion, if it is
                        // a consumer promotion.
                        if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue())
                        {
                            source = new SurveySynchronizationSource(_linkedEntityId, _linkedEntityElementId);
                        }
                    }
                    break;

                // Looks up the promotion object inside the survey's linked consumer promotion for
                // the section's product, catalog entry or attribute entry.
                case ConsumerPromotionObject:
                    if (_linkedEntityId != null &&
                            _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                            entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue() ||
                                    entityId == EntityType.AttributeEntry.getValue()))
                    {
                        Integer consumerPromotionObjectCategoryId;
                        // The category comes from the line definition's object synchronization
                        // feature when that feature is a ConsumerPromotionObjectCategory.
                        // Otherwise the line definition's own element id is used as the category.
                        if (surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() != null
                                && surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() ==
                                EntityType.ConsumerPromotionObjectCategory.getValue())
                        {
                            consumerPromotionObjectCategoryId =
                                    surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();
                        }
                        else
                        {
                            consumerPromotionObjectCategoryId = surveySectionLineDefinition.getEntityElementId();
                        }

                        Integer consumerPromotionObjectId = consumerPromotionObjectRepository
                                .getConsumerPromotionObjectId(EntityType.ConsumerPromotion.getValue(),
                                        _linkedEntityElementId, consumerPromotionObjectCategoryId,
                                        entityId, entityElementId);
                        if (consumerPromotionObjectId != null)
                        {
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionObject.getValue(),
                                    consumerPromotionObjectId);
                        }
                    }
                    break;

                case ConsumerPromotionActivity:
                    if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue())
                    {
                        if (entityId == EntityType.ConsumerPromotionActivity.getValue())
                        {
                            // An existing activity is used only if the repository still finds it.
                            if (consumerPromotionActivityRepository.existsConsumerPromotionActivity(entityElementId))
                            {
                                source = new SurveySynchronizationSource(entityId, entityElementId);
                            }
                        }
                        else if (entityId == EntityType.ConsumerPromotionActivityType.getValue())
                        {
                            // For an activity type, the source is the activity recorded in the
                            // pending out-synchronization objects. It is found under the
                            // ConsumerPromotionActivity target, then the line definition's
                            // activity category, then this section's element id.
                            Map<Integer, SurveySynchronizationObjectCollection> surveySynchronizationObjectCollectionMap =
                                    _outSynchronizationObjects
                                            .get(SurveyObjectSynchronizationTarget.ConsumerPromotionActivity.getType());
                            if (surveySynchronizationObjectCollectionMap != null)
                            {
                                Integer consumerPromotionActivityCategoryId =
                                        surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();

                                SurveySynchronizationObjectCollection surveySynchronizationObjectCollection
                                        = surveySynchronizationObjectCollectionMap.get(consumerPromotionActivityCategoryId);
                                if (surveySynchronizationObjectCollection != null)
                                {
                                    Map<Integer, List<SurveySynchronizationObject>> activityTypeMap =
                                            surveySynchronizationObjectCollection.getObjectsToAdd(
                                                    EntityType.ConsumerPromotionActivityType.getValue());

                                    if(activityTypeMap != null && !activityTypeMap.isEmpty())
                                    {
                                        List<SurveySynchronizationObject> surveySynchronizationObjects
                                                = activityTypeMap.get(section.getEntityElementId());

                                        if(surveySynchronizationObjects != null)
                                        {
                                            for (SurveySynchronizationObject surveySynchronizationObject : surveySynchronizationObjects)
                                            {
                                                // Only an object created for this very section
                                                // counts. The first match wins.
                                                if(surveySynchronizationObject.getSurveySection().equals(section))
                                                {
                                                    source = new SurveySynchronizationSource(
                                                            EntityType.ConsumerPromotionActivity.getValue(),
                                                            surveySynchronizationObject.getObjectId());

                                                    // Leaves only the for loop; the switch is left by
                                                    // the break after the enclosing ifs.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                case LinkedBusinessEntity:
                    if (entityId != null && entityId == EntityType.PartyRole.getValue())
                    {
                        source = new SurveySynchronizationSource(entityId, entityElementId);
                    }
                    break;

                // Seller and Kpi point to a target by the entry's synchronization element id, with
                // stereotype Target or KPI and no party role.
                case Seller:
                    source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                            TargetStereotype.Target.getValue(), null);
                    break;

                case Kpi:
                    source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                            TargetStereotype.KPI.getValue(), null);
                    break;

                // One and Zero are the same as Seller and Kpi but scoped to the client. They yield
                // no source without a client party role.
                case One:
                    if (clientPartyRoleId != null)
                    {
                        source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                                TargetStereotype.Target.getValue(), clientPartyRoleId);
                    }
                    break;

                case Zero:
                    if (clientPartyRoleId != null)
                    {
                        source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                                TargetStereotype.KPI.getValue(), clientPartyRoleId);
                    }
                    break;

                // Resolves to the consumer promotion definition rather than the promotion itself.
                // A dynamic section uses its own promotion when it has one, else the survey's
                // linked promotion.
                case DefinitionEntityElement:
                    if(section.isDynamic())
                    {
                        if (entityId != null && entityId == EntityType.ConsumerPromotion.getValue())
                        {
                            ConsumerPromotion consumerPromotion = ConsumerPromotion.find(entityElementId);
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionDefinition.getValue(),
                                    consumerPromotion.getConsumerPromotionDefinitionId());
                        }
                        else
                        {
                            if(_linkedEntityId == EntityType.ConsumerPromotion.getValue())
                            {
                                source = new SurveySynchronizationSource(EntityType.ConsumerPromotionDefinition.getValue(),
                                        _linkedConsumerPromotion.getConsumerPromotionDefinitionId());
                            }
                        }
                    }
                    else
                    {
                        // For non-dynamic sections, a local promotion yields no definition source.
                        if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                                _linkedConsumerPromotion != null && !_linkedConsumerPromotion.isLocalPromotion())
                        {
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionDefinition.getValue(),
                                    _linkedConsumerPromotion.getConsumerPromotionDefinitionId());
                        }
                    }
                    break;

                // Same category rule as ConsumerPromotionObject, but the object is looked up under
                // the linked promotion's definition instead of the promotion. Local promotions are
                // excluded.
                case DefinitionEntityElementObject:
                    if (_linkedEntityId != null &&
                            _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                            entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue()) &&
                            _linkedConsumerPromotion != null &&
                            !_linkedConsumerPromotion.isLocalPromotion())
                    {
                        Integer consumerPromotionObjectCategoryId;
                        if (surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() != null
                                && surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() ==
                                EntityType.ConsumerPromotionObjectCategory.getValue())
                        {
                            consumerPromotionObjectCategoryId =
                                    surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();
                        }
                        else
                        {
                            consumerPromotionObjectCategoryId = surveySectionLineDefinition.getEntityElementId();
                        }

                        Integer consumerPromotionObjectId = consumerPromotionObjectRepository
                                .getConsumerPromotionObjectId(EntityType.ConsumerPromotionDefinition.getValue(),
                                        _linkedConsumerPromotion.getConsumerPromotionDefinitionId(),
                                        consumerPromotionObjectCategoryId, entityId, entityElementId);
                        if (consumerPromotionObjectId != null)
                        {
                            source = new SurveySynchronizationSource(
                                    EntityType.ConsumerPromotionObject.getValue(), consumerPromotionObjectId);
                        }
                    }
                    break;
                case DefinitionEntityElementActivity :
                    // Maps a concrete promotion activity to its activity definition. Local
                    // promotions are excluded.
                    if ( _linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                            entityId != null && entityId == EntityType.ConsumerPromotionActivity.getValue() &&
                            _linkedConsumerPromotion != null && !_linkedConsumerPromotion.isLocalPromotion()
                            && entityElementId != null)
                    {
                        ConsumerPromotionActivity consumerPromotionActivity  =  ConsumerPromotionActivity.find(entityElementId);
                        source = new SurveySynchronizationSource(
                                EntityType.ConsumerPromotionActivityDefinition.getValue(),
                                consumerPromotionActivity.getConsumerPromotionActivityDefinitionId());
                    }
                    break;
                case ProductScopeObject:
                    if (entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue() ||
                                    entityId == EntityType.AttributeEntry.getValue()))
                    {
                        // Created on first use and kept for later entries.
                        if(_productScopeRepository == null)
                        {
                            _productScopeRepository = new ProductScopeRepository(null);
                        }
                        Date createDate = getCreateDate();
                        Integer productScopeTypeId = null;

                        // An entry's own synchronization element id wins over the page mapping.
                        // For example, with no element id and page definition 7 mapped to 3, scope
                        // type 3 is used.
                        if(synchronizationEntityElementId == null)
                        {
                            productScopeTypeId = _pagesAndScopesIds.get(section.getSurveyPageDefinitionId());
                        }
                        else
                        {
                            productScopeTypeId = synchronizationEntityElementId;
                        }

                        Integer partyRoleId = getClientPartyRoleId();
                        // On a cache miss the map is loaded with the client party role and the
                        // survey's create date, then stored. A second entry with scope type 3
                        // reuses it without a query.
                        SparseIntArray productsAndScopeObjects =
                                _productsAndScopeObjects.get(productScopeTypeId);
                        if(productsAndScopeObjects == null)
                        {
                            productsAndScopeObjects = _productScopeRepository
                                    .getProductScopeObjectMap(partyRoleId, productScopeTypeId, createDate, this);
                            _productsAndScopeObjects.put(productScopeTypeId, productsAndScopeObjects);
                        }

                        Integer productScopeObjectId = null;
                        // Attribute entries take the scope object id from their section's source
                        // element. Products and catalog entries are looked up in the cached map by
                        // their element id.
                        if(entityId == EntityType.AttributeEntry.getValue())
                        {
                            if(item.getSurveySection() != null)
                            {
                                productScopeObjectId = item.getSurveySection().getSourceEntityElementId();
                            }
                        }
                        else
                        {
                            productScopeObjectId = productsAndScopeObjects.get(entityElementId);
                        }

                        if(productScopeObjectId != null)
                        {
                            source = new SurveySynchronizationSource(
                                    EntityType.ProductScopeObject.getValue(), productScopeObjectId);
                        }
                    }
                    break;

                case InventoryEntrySerialNumber:
                    if(entityId != null && entityId == EntityType.InventoryEntry.getValue())
                    {
                        // The repository and the serial-number flag array are loaded together only
                        // once, using the element id of the first such entry. Later entries look
                        // up their id in that same array.
                        if(_inventoryEntryRepository == null)
                        {
                            _inventoryEntryRepository =
                                    (InventoryEntryRepository)RepositoryFactory.getInstance()
                                            .getEntityRepository(
                                                    EntityType.InventoryEntry.getValue());
                            _inventoryEntryIdAndSerialNumberFlagArray =
                                    _inventoryEntryRepository.getSerialNumberList(entityElementId);
                        }

                        // SparseBooleanArray yields false for an id it does not hold, so such
                        // entries get no source.
                        if(_inventoryEntryIdAndSerialNumberFlagArray.get(entityElementId))
                        {
                            source = new SurveySynchronizationSource(entityId, entityElementId);
                        }
                    }
                    break;
                case AdditionalFactInstance:
                    if(entityId != null && entityId == EntityType.AdditionalFactInstance.getValue())
                    {
                        source = new SurveySynchronizationSource(entityId, entityElementId);
                    }
                    break;
                // Party and Product share one rule. With no synchronization feature, the section's
                // own product, catalog entry or party role is used.
                case Party:
                case Product:
                    // Without a synchronization feature the section's own product or party role is used.
                    if(item.getSynchronizationFeatureEntityId() == null)
                    {
                        if(entityId != null &&
                                (entityId == EntityType.Product.getValue() ||
                                        entityId == EntityType.ProductCatalogEntry.getValue() ||
                                        entityId == EntityType.PartyRole.getValue()))
                        {
                            source = new SurveySynchronizationSource(entityId, entityElementId);
                        }
                    }
                    else
                    {
                        // A synchronization feature on the entry takes precedence over the
                        // section's entity.
                        source = new SurveySynchronizationSource(item.getSynchronizationFeatureEntityId(),
                                item.getSynchronizationFeatureEntityElementId());
                    }
                    break;

                case ConsumerPromotionRole:
                    // Finds the party role's role in the linked consumer promotion. The role type
                    // is chosen by the same feature-or-line-definition rule as promotion object
                    // categories.
                    if (_linkedEntityId != null &&
                            _linkedEntityId == EntityType.ConsumerPromotion.getValue() && entityId != null
                            && entityId == EntityType.PartyRole.getValue())
                    {
                        Integer consumerPromotionRoleTypeId;
                        if (surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() != null
                                && surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() ==
                                EntityType.ConsumerPromotionRoleType.getValue())
                        {
                            consumerPromotionRoleTypeId =
                                    surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();
                        }
                        else
                        {
                            consumerPromotionRoleTypeId = surveySectionLineDefinition.getEntityElementId();
                        }

                        ConsumerPromotionRoleRepository consumerPromotionRoleRepository
                                = getConsumerPromotionRoleRepository();

                        Integer consumerPromotionRoleId =consumerPromotionRoleRepository
                                .getConsumerPromotionRoleId(EntityType.ConsumerPromotion.getValue(),
                                        _linkedEntityElementId, consumerPromotionRoleTypeId, entityElementId);

                        if (consumerPromotionRoleId != null)
                        {
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionRole.getValue(),
                                    consumerPromotionRoleId);
                        }
                    }
                    break;
                // Always yields a source, built from the product instance id of the entry's
                // section.
                case ProductInstance:
                    source = new SurveySynchronizationSource(EntityType.ProductInstance.getValue(),
                            item.getSurveySection().getProductInstanceId());
                    break;

                // Resolves to the distribution history fact definition of the product. For a
                // catalog entry, the product id is taken from the catalog entry named by the line
                // definition's element id.
                case DistributionDefinition:
                    if (entityId == EntityType.Product.getValue() ||
                        entityId == EntityType.ProductCatalogEntry.getValue())
                    {
                        Integer productId = null;
                        if (entityId == EntityType.Product.getValue())
                        {
                            productId = entityElementId;
                        }
                        else if (entityId == EntityType.ProductCatalogEntry.getValue())
                        {
                            ProductCatalogEntry productCatalogEntry = ProductCatalogEntry
                                    .find(surveySectionLineDefinition.getEntityElementId());
                            productId = productCatalogEntry.getProductId();
                        }

                        // No source is produced when no product id could be resolved.
                        if(productId != null)
                        {
                            source = new SurveySynchronizationSource(EntityType.DistributionHistoryFactDefinition.getValue(),
                                    productId);
                        }
                    }
                    break;
            }
        }

        return source;
    }

    /**
     * Created on first request and reused afterwards.
     */
    private SurveySectionDefinitionRepository getSurveySectionDefinitionRepository() throws Exception
    {
        if (_surveySectionDefinitionRepository == null)
        {
            _surveySectionDefinitionRepository = new SurveySectionDefinitionRepository();
        }
        return _surveySectionDefinitionRepository;
    }

    //</editor-fold>

}
