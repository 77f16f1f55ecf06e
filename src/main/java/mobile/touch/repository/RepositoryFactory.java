/*
 * Hands out repository objects to the rest of the app, choosing the concrete class from a numeric
 * id and otherwise passing the request to a neon core factory built once at startup. It is a
 * lazily created singleton reached through getInstance. Data repositories are built anew on every
 * call by mapping the id to a Repository constant. Entity repositories are built by mapping the id
 * to an EntityType, then kept in a synchronized map keyed by entity id until clearCache empties
 * it. Base, generic and XML/text lookups, and SQL plugin operation repositories, go straight to
 * the neon factory, the first two only for negative ids.
 */
package mobile.touch.repository;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.repository.IBaseRepository;
import zallatia.repository.IDataRepository;
import zallatia.repository.IEntityOperationRepository;
import zallatia.repository.IEntityRepository;
import zallatia.repository.IRepository;
import zallatia.repository.IRepositoryFactory;
import zallatia.repository.IXmlOrTextRepository;
import zallatia.repository.RepositoryType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeClassificationCache;
import mobile.touch.domain.entity.EntityFinderCache;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionContextPartyRepository;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionListRepository;
import mobile.touch.repository.actionschema.ActionSchemaFilterListRepository;
import mobile.touch.repository.activity.ActivityModificationRepository;
import mobile.touch.repository.additionalfact.AdditionalFactDefinitionAssignmentRepository;
import mobile.touch.repository.additionalfact.AdditionalFactDefinitionRepository;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceListRepository;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceRepository;
import mobile.touch.repository.additionalfact.AdditionalFactObjectCategorizationListRepository;
import mobile.touch.repository.additionalfact.FactInstanceListRepository;
import mobile.touch.repository.addresscollection.AddressCollectionAssignmentRepository;
import mobile.touch.repository.addresscollection.AddressCollectionDefinitionRepository;
import mobile.touch.repository.addresscollection.AddressCollectionItemDefinitionRepository;
import mobile.touch.repository.addresscollection.AddressCollectionItemRepository;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.addresscollection.AddressReviewRepository;
import mobile.touch.repository.attribute.AttributeAssignmentRepository;
import mobile.touch.repository.attribute.AttributeClassificationRepository;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.attribute.AttributeRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.attribute.AttributesPositionsLoadRepository;
import mobile.touch.repository.attribute.ConsumerObjectDefinitionAttributeListRepository;
import mobile.touch.repository.attribute.EntityAttributeListRepository;
import mobile.touch.repository.attribute.ThresholdRepository;
import mobile.touch.repository.budget.BudgetListRepository;
import mobile.touch.repository.budget.BudgetLogRepository;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.budget.BudgetTypeChoiceRepository;
import mobile.touch.repository.budget.BudgetTypeListRepository;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.carevent.CarEventDetailsRepository;
import mobile.touch.repository.carevent.CarEventRepository;
import mobile.touch.repository.carevent.CarEventTypeListRepository;
import mobile.touch.repository.carevent.CarEventTypeRepository;
import mobile.touch.repository.chart.ChartDetailsRepository;
import mobile.touch.repository.communication.CommunicationContentTypeRepository;
import mobile.touch.repository.communication.CommunicationDetailsRepository;
import mobile.touch.repository.communication.CommunicationExecutionRepository;
import mobile.touch.repository.communication.CommunicationExecutionStepElementListRepository;
import mobile.touch.repository.communication.CommunicationGoalRepository;
import mobile.touch.repository.communication.CommunicationLackListRepository;
import mobile.touch.repository.communication.CommunicationLackRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.communication.CommunicationStepDefinitionRepository;
import mobile.touch.repository.communication.CommunicationStepElementRepository;
import mobile.touch.repository.communication.CommunicationStepRepository;
import mobile.touch.repository.communication.CommunicationTaskRAOIndicatorRepository;
import mobile.touch.repository.communication.CommunicationTaskRepository;
import mobile.touch.repository.communication.UnrealizedMandatoryTaskListRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityDefinitionDetailsRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityDetailsRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityTypeRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDetailsRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionImageCollectionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionInformationListRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionLogRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionMultiplicityRoleList;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectDetailsRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleDetailsRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleTypeRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeAvailableActivityTypeRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.consumerpromotion.LocalConsumerPromotionTypeListRepository;
import mobile.touch.repository.consumerpromotion.PartyContractRoleRepository;
import mobile.touch.repository.currency.CurrencyRepository;
import mobile.touch.repository.document.AvailableDocumentTypesToGenerateListRepository;
import mobile.touch.repository.document.BasicDocumentLineRepository;
import mobile.touch.repository.document.BasicDocumentPositionListRepository;
import mobile.touch.repository.document.BasicDocumentRepository;
import mobile.touch.repository.document.BasicDocumentSummaryRepository;
import mobile.touch.repository.document.BatchListForProductDetailsRepository;
import mobile.touch.repository.document.ClientPartyRoleInDocumentRepository;
import mobile.touch.repository.document.ConsumerPromotionDetailsListRepository;
import mobile.touch.repository.document.DocumentBasicInformationRepository;
import mobile.touch.repository.document.DocumentDefinitionListRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentExecutionLevelListRepository;
import mobile.touch.repository.document.DocumentLineConfirmedValuesRepository;
import mobile.touch.repository.document.DocumentLineValuesRepository;
import mobile.touch.repository.document.DocumentPartySummaryRepository;
import mobile.touch.repository.document.DocumentPositionsAttributeSummaryRepository;
import mobile.touch.repository.document.DocumentPositionsUnitsSummaryRepository;
import mobile.touch.repository.document.DocumentProductListRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentSplitStatusDefinitionRepository;
import mobile.touch.repository.document.DocumentValuesRepository;
import mobile.touch.repository.document.PartyDocumentRoleRepository;
import mobile.touch.repository.document.PositionPresentationModeRepository;
import mobile.touch.repository.document.ProductInDocumentLinePropertiesRepository;
import mobile.touch.repository.document.ReviewProductCatalogPriceListRepository;
import mobile.touch.repository.document.SalesPromotionListInDocumentRepository;
import mobile.touch.repository.document.TaxValueSummaryDocumentListRepository;
import mobile.touch.repository.document.UnitConverterRepository;
import mobile.touch.repository.document.ValueSummaryDocumentListRepository;
import mobile.touch.repository.document.amounts.AmountDocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentLineRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentReasumeListRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityDocumentPositionListRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityDocumentSummaryRepository;
import mobile.touch.repository.document.inventory.InventoryEntryLogRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.document.inventory.InventoryInstanceForDocumentListRepository;
import mobile.touch.repository.document.inventory.InventoryTypeRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentLinePricesRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentLineRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentLineValuesRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentPositionListRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentProductListRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentRepository;
import mobile.touch.repository.document.settlement.SettlementDocumentLineRepository;
import mobile.touch.repository.document.settlement.SettlementDocumentPositionListRepository;
import mobile.touch.repository.document.settlement.SettlementDocumentProductListRepository;
import mobile.touch.repository.document.settlement.SettlementDocumentRepository;
import mobile.touch.repository.dummy.SalesPromotionsAndContractsHTMLVisualizationRepository;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.incentive.IncentiveComponentDefinitionDetailRepository;
import mobile.touch.repository.incentive.IncentiveComponentDefinitionRepository;
import mobile.touch.repository.incentive.IncentiveComponentRepository;
import mobile.touch.repository.incentive.IncentiveDefinitionRepository;
import mobile.touch.repository.incentive.IncentiveRankingListExtensionRepository;
import mobile.touch.repository.incentive.IncentiveRepository;
import mobile.touch.repository.incentive.IncentiveSystemListRepository;
import mobile.touch.repository.incentive.IncentiveSystemTypeRepository;
import mobile.touch.repository.inventory.InventoryEntryAttributesRepository;
import mobile.touch.repository.javascript.JSEntityOperationRepository;
import mobile.touch.repository.message.MessageDefinitionRepository;
import mobile.touch.repository.message.MessageListLoadRepository;
import mobile.touch.repository.message.MessageRepository;
import mobile.touch.repository.message.UserActivityTimeLogRepository;
import mobile.touch.repository.message.UserMessageStatusRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationDefinitionListDBRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationDefinitionRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationProductListRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationTargetListRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationTypeRepository;
import mobile.touch.repository.party.AddressGeoDefinitionElementRepository;
import mobile.touch.repository.party.EmailAddressRepository;
import mobile.touch.repository.party.GeographicAddressRepository;
import mobile.touch.repository.party.OrganizationNameRepository;
import mobile.touch.repository.party.PartyRelationshipRepository;
import mobile.touch.repository.party.PartyRelationshipTypeRepository;
import mobile.touch.repository.party.PartyRepository;
import mobile.touch.repository.party.PartyTypeRepository;
import mobile.touch.repository.party.PersonNameRepository;
import mobile.touch.repository.party.RegisteredIdentifierRepository;
import mobile.touch.repository.party.TelecomAddressRepository;
import mobile.touch.repository.party.WebAddressRepository;
import mobile.touch.repository.partyrole.ContextPartyRoleRepository;
import mobile.touch.repository.partyrole.DuplicatedPartyRoleListRepository;
import mobile.touch.repository.partyrole.PartyRoleCardDetailsRepository;
import mobile.touch.repository.partyrole.PartyRoleDetailsRepository;
import mobile.touch.repository.partyrole.PartyRoleEmailAddressRepository;
import mobile.touch.repository.partyrole.PartyRoleGeographicalAddressRepository;
import mobile.touch.repository.partyrole.PartyRoleIdentifiersRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.partyrole.PartyRoleTelecomAddressRepository;
import mobile.touch.repository.partyrole.PartyRoleTypeRepository;
import mobile.touch.repository.partyrole.PartyRoleWWWAddressRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerTypeListRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerTypeRepository;
import mobile.touch.repository.permission.PermissionLogRepository;
import mobile.touch.repository.product.BatchRepository;
import mobile.touch.repository.product.ProductAndProductCatalogEntryAttributesListRepository;
import mobile.touch.repository.product.ProductAttributesRepository;
import mobile.touch.repository.product.ProductCardDetailsRepository;
import mobile.touch.repository.product.ProductCatalogEntryRepository;
import mobile.touch.repository.product.ProductCatalogRepository;
import mobile.touch.repository.product.ProductInCatalogListRepository;
import mobile.touch.repository.product.ProductOutsideInventoryStateRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.product.ProductTypeRepository;
import mobile.touch.repository.product.ProductUnitsListRepository;
import mobile.touch.repository.product.SalesTaxPolicyRepository;
import mobile.touch.repository.productInstance.ProductInstanceAttributesRepository;
import mobile.touch.repository.productInstance.ProductInstanceRepository;
import mobile.touch.repository.productscope.DocumentProductScopeDetailsRepository;
import mobile.touch.repository.productscope.KPIListRepository;
import mobile.touch.repository.productscope.ProductScopeDefinitionRepository;
import mobile.touch.repository.productscope.ProductScopeLineDetailRepository;
import mobile.touch.repository.productscope.ProductScopeLineRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;
import mobile.touch.repository.promotion.ProductSelectionListRepository;
import mobile.touch.repository.promotion.PromotionalCampaignRepository;
import mobile.touch.repository.promotion.SalesPromotionTypeRepository;
import mobile.touch.repository.rao.PlannerPartyRoleListRepository;
import mobile.touch.repository.rao.RAOAspectListRepository;
import mobile.touch.repository.rao.RAOIndicatorCommunicationRepository;
import mobile.touch.repository.rao.RAOIndicatorDefinitionListRepository;
import mobile.touch.repository.rao.RAOIndicatorDefinitionRepository;
import mobile.touch.repository.rao.RAOIndicatorDetailsRepository;
import mobile.touch.repository.rao.RAOIndicatorRepository;
import mobile.touch.repository.report.GenericReportRepository;
import mobile.touch.repository.report.MobileReportPositionDetailsRepository;
import mobile.touch.repository.report.MobileReportRepository;
import mobile.touch.repository.report.ReportDefinitionRepository;
import mobile.touch.repository.salesaggregate.SalesAggregateDefinitionRepository;
import mobile.touch.repository.salespromotion.GrantedBenefitListRepository;
import mobile.touch.repository.salespromotion.SalesPromotionConditionThresholdRepository;
import mobile.touch.repository.salespromotion.SalesPromotionContentRepository;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionRepository;
import mobile.touch.repository.salespromotion.SalesPromotionDetailsRepository;
import mobile.touch.repository.salespromotion.SalesPromotionGiftBenefitDefinitionRepository;
import mobile.touch.repository.salespromotion.SalesPromotionGiftBenefitRepository;
import mobile.touch.repository.salespromotion.SalesPromotionImageCollectionRepository;
import mobile.touch.repository.salespromotion.SalesPromotionPartyRoleValuationRepository;
import mobile.touch.repository.salespromotion.SalesPromotionPriceBenefitDefinitionRepository;
import mobile.touch.repository.salespromotion.SalesPromotionPriceBenefitRepository;
import mobile.touch.repository.salespromotion.SalesPromotionProductsRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import mobile.touch.repository.salespromotion.SuggestedPromotionListRepository;
import mobile.touch.repository.shoppingcart.ShoppingCartElementRepository;
import mobile.touch.repository.signature.SignatureCollectionAssignmentRepository;
import mobile.touch.repository.signature.SignatureCollectionDefinitionRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;
import mobile.touch.repository.signature.SignatureDefinitionRepository;
import mobile.touch.repository.signature.SignatureRepository;
import mobile.touch.repository.signature.SignatureReviewRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.survey.PartyRoleForSurveySelectRepository;
import mobile.touch.repository.survey.SurveyDefinitionDetailsRepository;
import mobile.touch.repository.survey.SurveyDefinitionRepository;
import mobile.touch.repository.survey.SurveyEntryManyFromManyListRepository;
import mobile.touch.repository.survey.SurveyExecutionLevelListRepository;
import mobile.touch.repository.survey.SurveyListRepository;
import mobile.touch.repository.survey.SurveyPageDefinitionRepository;
import mobile.touch.repository.survey.SurveyPageRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.repository.survey.SurveySectionEntryDefinitionRepository;
import mobile.touch.repository.survey.SurveySectionEntryRepository;
import mobile.touch.repository.survey.SurveySectionRepository;
import mobile.touch.repository.survey.SurveySelectRepository;
import mobile.touch.repository.target.TargetKindRepository;
import mobile.touch.repository.target.TargetRankingDefinitionRepository;
import mobile.touch.repository.target.TargetRankingListExtensionRepository;
import mobile.touch.repository.target.TargetRepository;
import mobile.touch.repository.target.TargetTemplateRepository;
import mobile.touch.repository.task.ActionContextRepository;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;
import mobile.touch.repository.task.CalendarEventsRepository;
import mobile.touch.repository.task.TaskContextRepository;
import mobile.touch.repository.task.TaskDefinitionRepository;
import mobile.touch.repository.task.TaskDetailsRepository;
import mobile.touch.repository.task.TaskPriorityRepository;
import mobile.touch.repository.task.TaskRepository;
import mobile.touch.repository.task.TaskTypeRepository;
import mobile.touch.repository.task.TaskWithSurveyListRepository;

import neon.core.repository.Repository;

/**
 * Implements IRepositoryFactory, so callers that only know the interface get app-specific
 * repositories first. Whatever the local switches do not cover is handed to
 * _neonRepositoryFactory. One shared instance holds both the neon factory and the entity
 * repository cache, so every caller sees the same cached entity repositories.
 */
public class RepositoryFactory implements IRepositoryFactory
{
    /**
     * Holds the single shared factory. It is volatile so that a thread passing the first, unlocked
     * null check in getInstance sees a fully built object: the constructor's writes to the map and
     * neon factory fields become visible before the reference does.
     */
    private static volatile RepositoryFactory _instance;
    /**
     * Neon core factory made once in the constructor and reused for every delegated lookup. It is
     * the fallback for data repository ids with no local case, for negative base and generic ids,
     * for SQL plugins, and for all XML/text requests.
     */
    private IRepositoryFactory _neonRepositoryFactory;
    /**
     * Cache of entity repositories keyed by entity id, filled lazily by getEntityRepository(int)
     * and emptied by clearCache. Only entity repositories go in here. Data repositories and the
     * other lookups are never stored.
     */
    private Map<Integer, IEntityRepository<EntityElement>> _entityRepositoryMap;

    /**
     * Private so that getInstance is the only way to get a factory. That keeps one cache and one
     * neon factory per process, which clearCache depends on to reach every cached repository.
     */
    private RepositoryFactory()
    {
        // The LinkedHashMap keeps entries in insertion order, and the synchronizedMap wrapper
        // makes each single get, put or clear call hold the map's lock. A get followed by a put is
        // still two separate locked calls.
        _entityRepositoryMap = Collections.synchronizedMap(new LinkedHashMap<Integer, IEntityRepository<EntityElement>>());

        // Builds the neon factory with the builder's default settings. Nothing else configures it
        // later, so any neon behaviour that depends on builder options stays at those defaults for
        // the life of the singleton.
        _neonRepositoryFactory = new neon.core.repository.RepositoryFactory.Builder().build();
    }

    /**
     * Lazily creates the singleton with double-checked locking. Only the first callers pay for the
     * lock. Once _instance is set, every later call returns it after one volatile read.
     */
    public static RepositoryFactory getInstance()
    {
        // Fast path taken by all calls after creation. No lock is needed because _instance is
        // volatile and never reset to null.
        if(_instance == null)
        {
            // Locks on the class object so that threads racing on first use take turns building
            // the instance.
            synchronized (RepositoryFactory.class)
            {
                // Checked again under the lock: a thread that waited here may find that the thread
                // ahead of it has already created the instance, and must not build a second one
                // with its own cache.
                if(_instance == null)
                {
                    // The constructor runs fully before this volatile write, so other threads
                    // reading _instance never see a factory whose map or neon factory is still
                    // null.
                    _instance = new RepositoryFactory();
                }
            }
        }

        return _instance;
    }

    /**
     * Drops every cached entity repository and also clears the shared EntityFinderCache and
     * AttributeClassificationCache singletons. After this, the next getEntityRepository call for
     * any id builds a fresh repository through the switch.
     */
    @Override
    public void clearCache()
    {
        // Empties the entity repository map in one locked call, so later lookups miss and rebuild.
        // Repository objects already handed out to callers stay in their hands and are not
        // affected.
        _entityRepositoryMap.clear();
        // Clears the entity finder cache along with the repositories, so stale finder results do
        // not outlive the repositories that were dropped.
        EntityFinderCache.getInstance().clearCache();
        // Clears the attribute classification cache as the last step of the reset, so all three
        // caches are emptied by one call.
        AttributeClassificationCache.getInstance().clearCache();
    }

    /**
     * Returns a base repository only for negative ids, by asking the neon factory. For ids of zero
     * or more it returns null without consulting any local mapping. For example, id -4 goes to
     * neon, while id 0 or 15 yields null.
     */
    @Override
    public IBaseRepository getBaseRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        int repositoryId = repositoryIdentity.getId();

        // Starts as null so that non-negative ids fall through to the return unchanged. Callers
        // must be ready to receive null here.
        IBaseRepository baseRepository = null;

        // Zero is not negative, so an id of 0 does not reach the neon factory and the method
        // returns null.
        if(repositoryId < 0)
        {
            baseRepository = _neonRepositoryFactory.getBaseRepository(repositoryIdentity);
        }

        /*
        *
        * if ow dziala wylacznie na ujemnych!!!!
         */

        return baseRepository;
    }

    /**
     * Convenience overload for callers that hold only an int. It wraps the id in a new
     * RepositoryIdentity and then goes through the same switch as the identity overload, so both
     * produce the same kind of repository for the same id.
     */
    public IDataRepository getDataRepository(int repositoryId) throws Exception
    {
        // A fresh identity is made on every call. Only its id is known to be set here, so the
        // chosen repository receives an identity built from the number alone.
        RepositoryIdentity repositoryIdentity = new RepositoryIdentity(repositoryId);

        return getDataRepository(repositoryIdentity);
    }

    /**
     * Maps a repository id to a data repository. The id is turned into a Repository constant, and
     * the matching local class is constructed with the caller's identity. Any constant without a
     * local case is handed to the neon factory. Nothing is cached, so two calls with the same id
     * return two distinct local objects.
     */
    @Override
    public IDataRepository getDataRepository(RepositoryIdentity identity) throws Exception
    {
        int repositoryId = identity.getId();

        IDataRepository dataRepository;

        // Converts the numeric id into a Repository constant, and the switch below branches on
        // that constant. A new local repository therefore needs both a constant for its id and a
        // case here; with the constant alone it falls to the neon default.
        Repository repository = Repository.getType(repositoryId);

        // Several constants share one implementation: CalendarEvents with CRMTaskLoad,
        // RepositoryPartyRole with RepositoryPartyRelationship, ProductsFromDocumentList with
        // AvailabilityDocumentProductRepository, and the two incentive ranking constants. Every
        // local case passes the same identity object it received, so the class it builds can tell
        // which constant chose it.
        switch (repository)
        {
            // CalendarEvents and CRMTaskLoad fall through to the same constructor. Both ids
            // produce a CalendarEventsRepository that differs only in the identity it is given.
            case CalendarEvents:
            case CRMTaskLoad:
            {
                dataRepository = new CalendarEventsRepository(identity);
                break;
            }
            case AttributesPositionsLoad:
            {
                dataRepository = new AttributesPositionsLoadRepository(identity);
                break;
            }
            // Both party constants build an ActionSchemaFilterListRepository rather than the party
            // or party relationship classes used in the entity switch. Ids for these two constants
            // therefore never return PartyRoleRepository or PartyRelationshipRepository objects
            // from this method.
            case RepositoryPartyRole:
            case RepositoryPartyRelationship:
            {
                dataRepository = new ActionSchemaFilterListRepository(identity);
                break;
            }
            case RepositoryPartyRoleGeographicalAddress:
            {
                dataRepository = new PartyRoleGeographicalAddressRepository(identity);
                break;
            }
            case RepositoryPartyRoleEmailAddress:
            {
                dataRepository = new PartyRoleEmailAddressRepository(identity);
                break;
            }
            case RepositoryPartyRoleWWWAddress:
            {
                dataRepository = new PartyRoleWWWAddressRepository(identity);
                break;
            }
            case RepositoryPartyRoleTelecomAddress:
            {
                dataRepository = new PartyRoleTelecomAddressRepository(identity);
                break;
            }
            case RepositoryPartyRoleIdentifiers:
            {
                dataRepository = new PartyRoleIdentifiersRepository(identity);
                break;
            }
            case RepositoryProductInCatalogList:
            {
                dataRepository = new ProductInCatalogListRepository(identity);
                break;
            }
            case RepositoryProductAttributes:
            {
                dataRepository = new ProductAttributesRepository(identity);
                break;
            }
            // TaskPartyList is served by ActivityContextFilterPartyRoleRepository, a class
            // referenced here without an import, so it resolves from this package.
            case TaskPartyList:
            {
                dataRepository = new ActivityContextFilterPartyRoleRepository(identity);
                break;
            }
            case PartyDocumentRole:
            {
                dataRepository = new PartyDocumentRoleRepository(identity);
                break;
            }
            case DocumentDefinitionListRepository:
            {
                dataRepository = new DocumentDefinitionListRepository(identity);
                break;
            }
            // Product lists for ordinary documents and for availability documents share
            // DocumentProductListRepository. The identity is the only input that tells the two
            // apart.
            case ProductsFromDocumentList:
            case AvailabilityDocumentProductRepository:
            {
                dataRepository = new DocumentProductListRepository(identity);
                break;
            }
            case ProductUnitsListRepository:
            {
                dataRepository = new ProductUnitsListRepository(identity);
                break;
            }
            case DocumentSummaryRepository:
            {
                dataRepository = new BasicDocumentSummaryRepository(identity);
                break;
            }
            case TaskTypeRepository:
            {
                dataRepository = new TaskTypeRepository(identity);
                break;
            }
            case CommunicationDetailsRepository:
            {
                dataRepository = new CommunicationDetailsRepository(identity);
                break;
            }
            case LoadCommunicationExecutionStepsElementList:
            {
                dataRepository = new CommunicationExecutionStepElementListRepository(identity);
                break;
            }
            // This CommunicationLack is the Repository constant and yields the list repository.
            // The EntityType constant of the same name in getEntityRepository yields
            // CommunicationLackRepository instead, so the same name leads to different classes in
            // the two switches.
            case CommunicationLack:
            {
                dataRepository = new CommunicationLackListRepository(identity);
                break;
            }
            case AvailabilityDocumentSummaryRepository:
            {
                dataRepository = new AvailabilityDocumentSummaryRepository(identity);
                break;
            }
            case SurveyList:
            {
                dataRepository = new SurveyListRepository(identity);
                break;
            }
            case SurveyEntryManyFromManyList:
            {
                dataRepository = new SurveyEntryManyFromManyListRepository(identity);
                break;
            }
            case UnrealizedMandatoryTaskList:
            {
                dataRepository = new UnrealizedMandatoryTaskListRepository(identity);
                break;
            }
            case CRMTaskDetailsRepository:
            {
                dataRepository = new TaskDetailsRepository(identity);
                break;
            }
            case SalesPromotionListRepository:
            {
                dataRepository = new SalesPromotionListInDocumentRepository(identity);
                break;
            }
            case SalesPromotionDetailsRepository:
            {
                dataRepository = new SalesPromotionDetailsRepository(identity);
                break;
            }
            case SalesPromotionProductsRepository:
            {
                dataRepository = new SalesPromotionProductsRepository(identity);
                break;
            }
            case ClientPartyRoleInDocument:
            {
                dataRepository = new ClientPartyRoleInDocumentRepository(identity);
                break;
            }
            case GrantedBenefitListRepository:
            {
                dataRepository = new GrantedBenefitListRepository(identity);
                break;
            }
            case SalesPromotionImageCollectionRepository:
            {
                dataRepository = new SalesPromotionImageCollectionRepository(identity);
                break;
            }
            // NearbyClientsRepository, like several other classes used here, has no import and is
            // taken from this package.
            case NearbyClients:
            {
                dataRepository = new NearbyClientsRepository(identity);
                break;
            }
            case ConsumerPromotionListRepository:
            {
                dataRepository = new ConsumerPromotionListRepository(identity);
                break;
            }
            case ConsumerPromotionImageCollectionRepository:
            {
                dataRepository = new ConsumerPromotionImageCollectionRepository(identity);
                break;
            }
            case ConsumerPromotionDefinitionDetailsRepository:
            {
                dataRepository = new ConsumerPromotionDetailsRepository(identity);
                break;
            }
            case ConsumerPromotionContextPartyRepository:
            {
                dataRepository = new ConsumerPromotionContextPartyRepository(identity);
                break;
            }
            case ConsumerPromotionActivityDefinitionDetailsRepository:
            {
                dataRepository = new ConsumerPromotionActivityDefinitionDetailsRepository(identity);
                break;
            }
            case ContextPartyRoleRepository:
            {
                dataRepository = new ContextPartyRoleRepository(identity);
                break;
            }
            case ConsumerPromotionInformationListRepository:
            {
                dataRepository = new ConsumerPromotionInformationListRepository(identity);
                break;
            }
            case AdditionalFactObjectCategorizationList:
            {
                dataRepository = new AdditionalFactObjectCategorizationListRepository(identity);
                break;
            }
            case InventoryEntryAttributes:
            {
                dataRepository = new InventoryEntryAttributesRepository(identity);
                break;
            }
            case ConsumerPromotionDetailsListRepository:
            {
                dataRepository = new ConsumerPromotionDetailsListRepository(identity);
                break;
            }
            case ConsumerPromotionActivityDetailsRepository:
            {
                dataRepository = new ConsumerPromotionActivityDetailsRepository(identity);
                break;
            }
            case ProductAndProductCatalogEntryAttributesList:
            {
                dataRepository = new ProductAndProductCatalogEntryAttributesListRepository(identity);
                break;
            }
            case ConsumerPromotionObjectDetails:
            {
                dataRepository = new ConsumerPromotionObjectDetailsRepository(identity);
                break;
            }
            case NewRepositoryPartyRoleDetails:
            {
                dataRepository = new PartyRoleDetailsRepository(identity);
                break;
            }
            case FactInstanceListRepository:
            {
                dataRepository = new FactInstanceListRepository(identity);
                break;
            }
            case AdditionalFactInstanceList:
            {
                dataRepository = new AdditionalFactInstanceListRepository(identity);
                break;
            }
            case HTMLFileChoiceList:
            {
                dataRepository = new HTMLFileChoiceListRepository(identity);
                break;
            }
            case DocumentValuesRepository:
            {
                dataRepository = new DocumentValuesRepository(identity);
                break;
            }
            case DocumentBasicInformationRepository:
            {
                dataRepository = new DocumentBasicInformationRepository(identity);
                break;
            }
            case DocumentPositionListRepository:
            {
                dataRepository = new BasicDocumentPositionListRepository(identity);
                break;
            }
            case AvailabilityDocumentPositionListRepository:
            {
                dataRepository = new AvailabilityDocumentPositionListRepository(identity);
                break;
            }
            case DocumentLineValuesRepository:
            {
                dataRepository = new DocumentLineValuesRepository(identity);
                break;
            }
            case DocumentLineConfirmedValuesRepository:
            {
                dataRepository = new DocumentLineConfirmedValuesRepository(identity);
                break;
            }
            case ProductSelectionListRepository:
            {
                dataRepository = new ProductSelectionListRepository(identity);
                break;
            }
            case MobileReportRepository:
            {
                dataRepository = new MobileReportRepository(identity);
                break;
            }
            case MobileReportPositionDetailsRepository:
            {
                dataRepository = new MobileReportPositionDetailsRepository(identity);
                break;
            }
            case BatchListForProductDetailsRepository:
            {
                dataRepository = new BatchListForProductDetailsRepository(identity);
                break;
            }
            case CarEventDetailsRepository:
            {
                dataRepository = new CarEventDetailsRepository(identity);
                break;
            }
            case SurveySelectRepository:
            {
                dataRepository = new SurveySelectRepository(identity);
                break;
            }
            case PartyRoleForSurveySelectRepository:
            {
                dataRepository = new PartyRoleForSurveySelectRepository(identity);
                break;
            }
            case CarEventTypeListRepository:
            {
                dataRepository = new CarEventTypeListRepository(identity);
                break;
            }
            case ConsumerPromotionTypeListRepository:
            {
                dataRepository = new LocalConsumerPromotionTypeListRepository(identity);
                break;
            }
            // Same class as the CloseToBeRealizedPromotionRepository case, built with false here
            // and true there. Only that flag and the identity separate the two.
            case SuggestedPromotionsListRepository:
            {
                dataRepository = new SuggestedPromotionListRepository(identity, false);
                break;
            }
            case EntityAttributeListRepository:
            {
                dataRepository = new EntityAttributeListRepository(identity);
                break;
            }
            case PriceReductionDocumentProductListRepository:
            {
                dataRepository = new PriceReductionDocumentProductListRepository(identity);
                break;
            }
            case PriceReductionDocumentPositionListRepository:
            {
                dataRepository = new PriceReductionDocumentPositionListRepository(identity);
                break;
            }
            case PriceReductionDocumentLineValueListRepository:
            {
                dataRepository = new PriceReductionDocumentLineValuesRepository(identity);
                break;
            }
            case PriceReductionDocumentLinePriceListRepository:
            {
                dataRepository = new PriceReductionDocumentLinePricesRepository(identity);
                break;
            }
            // The constant is spelled BudgetTypeReposiotry in the Repository enum and must be
            // matched with that spelling. It maps to the list repository, while the BudgetType
            // entity maps to BudgetTypeRepository.
            case BudgetTypeReposiotry:
            {
                dataRepository = new BudgetTypeListRepository(identity);
                break;
            }
            case BudgetListRepository:
            {
                dataRepository = new BudgetListRepository(identity);
                break;
            }
            case ProductHistoryOverviewRepository:
            {
                dataRepository = new ProductHistoryOverviewRepository(identity);
                break;
            }
            case ProductOutsideInventoryStateRepository:
            {
                dataRepository = new ProductOutsideInventoryStateRepository(identity);
                break;
            }
            // Reuses SuggestedPromotionListRepository with the flag set to true. Compare the
            // SuggestedPromotionsListRepository case, which passes false.
            case CloseToBeRealizedPromotionRepository:
            {
                dataRepository = new SuggestedPromotionListRepository(identity, true);
                break;
            }

            case InventoryInstanceForDocumentListRepository:
            {
                dataRepository = new InventoryInstanceForDocumentListRepository(identity);
                break;
            }
            case OfferPresentationProductsList:
            {
                dataRepository = new OfferPresentationProductListRepository(identity);
                break;
            }
            case OfferPresentationDefinitionList:
            {
                dataRepository = new OfferPresentationDefinitionListDBRepository(identity);
                break;
            }
            // The Repository constant MessageRepository builds MessageListLoadRepository. The
            // class actually named MessageRepository is used only by the Message entity case, so
            // the matching names do not mean matching classes.
            case MessageRepository:
            {
                dataRepository = new MessageListLoadRepository(identity);
                break;
            }
            case UnitConverterRepository:
            {
                dataRepository = new UnitConverterRepository(identity);
                break;
            }
            case DocumentProductScopeDetailsRepository:
            {
                dataRepository = new DocumentProductScopeDetailsRepository(identity);
                break;
            }
            case SettlementDocumentProductListRepository:
            {
                dataRepository = new SettlementDocumentProductListRepository(identity);
                break;
            }
            case SettlementDocumentSelectedPositionListRepository:
            {
                dataRepository = new SettlementDocumentPositionListRepository(identity);
                break;
            }
            case ProductInDocumentLinePropertiesRepository:
            {
                dataRepository = new ProductInDocumentLinePropertiesRepository(identity);
                break;
            }
            // CloseDayReportRepository, like ProductHistoryOverviewRepository and
            // HTMLFileChoiceListRepository, is resolved from this package because no import names
            // it.
            case CloseDayReportRepository:
            {
                dataRepository = new CloseDayReportRepository(identity);
                break;
            }
            case DocumentExecutionLevelListRepository:
            {
                dataRepository = new DocumentExecutionLevelListRepository(identity);
                break;
            }
            case SurveyExecutionLevelListRepository:
            {
                dataRepository = new SurveyExecutionLevelListRepository(identity);
                break;
            }
            case ConsumerObjectDefinitionAttributeListRepository:
            {
                dataRepository = new ConsumerObjectDefinitionAttributeListRepository(identity);
                break;
            }
            case TaskWithSurveyListRepository:
            {
                dataRepository = new TaskWithSurveyListRepository(identity);
                break;
            }
            case SignatureReviewRepository:
            {
                dataRepository = new SignatureReviewRepository(identity);
                break;
            }
            case AddressReviewRepository:
            {
                dataRepository = new AddressReviewRepository(identity);
                break;
            }
            case AvailableDocumentTypesToGenerateListRepository:
            {
                dataRepository = new AvailableDocumentTypesToGenerateListRepository(identity);
                break;
            }
            case ReviewProductCatalogPriceListRepository:
            {
                dataRepository = new ReviewProductCatalogPriceListRepository(identity);
                break;
            }
            case ResumeAvailabilityDocumentListRepository:
            {
                dataRepository = new AvailabilityCheckDocumentReasumeListRepository(identity);
                break;
            }
            case TaxValueSummaryDocumentListRepository:
            {
                dataRepository = new TaxValueSummaryDocumentListRepository(identity);
                break;
            }
            case ValueSummaryDocumentListRepository:
            {
                dataRepository = new ValueSummaryDocumentListRepository(identity);
                break;
            }
            case PlannerPartyRoleListRepository:
            {
                dataRepository = new PlannerPartyRoleListRepository(identity);
                break;
            }
            case PartyRoleOwnerTypeListRepository:
            {
                dataRepository = new PartyRoleOwnerTypeListRepository(identity);
                break;
            }
            case RAOAspectListRepository:
            {
                dataRepository = new RAOAspectListRepository(identity);
                break;
            }
            case KPIListRepository:
            {
                dataRepository = new KPIListRepository(identity);
                break;
            }
            case PartyRoleCardDetailsRepository:
            {
                dataRepository = new PartyRoleCardDetailsRepository(identity);
                break;
            }
            case ProductCardDetailsRepository:
            {
                dataRepository = new ProductCardDetailsRepository(identity);
                break;
            }
            case DuplicatedPartyRoleListRepository:
            {
                dataRepository = new DuplicatedPartyRoleListRepository(identity);
                break;
            }
            case BudgetTypeChoiceRepository:
            {
                dataRepository = new BudgetTypeChoiceRepository(identity);
                break;
            }
            case PositionPresentationMode:
            {
                dataRepository = new PositionPresentationModeRepository(identity);
                break;
            }
            case DocumentPositionsUnitsSummary:
            {
                dataRepository = new DocumentPositionsUnitsSummaryRepository(identity);
                break;
            }
            case DocumentPositionsAttributeSummary:
            {
                dataRepository = new DocumentPositionsAttributeSummaryRepository(identity);
                break;
            }
            case SurveyDefinitionDetailsRepository:
            {
                dataRepository = new SurveyDefinitionDetailsRepository(identity);
                break;
            }
            case ChartDetailsRepository:
            {
                dataRepository = new ChartDetailsRepository(identity);
                break;
            }
            case RAOIndicatorDetailsRepository:
            {
                dataRepository = new RAOIndicatorDetailsRepository(identity);
                break;
            }
            case OfferPresentationTargetList:
            {
                dataRepository = new OfferPresentationTargetListRepository(identity);
                break;
            }
            case ConsumerPromotionMultiplicityRoleList:
            {
                dataRepository = new ConsumerPromotionMultiplicityRoleList(identity);
                break;
            }
            case ConsumerPromotionRoleDetails:
            {
                dataRepository = new ConsumerPromotionRoleDetailsRepository(identity);
                break;
            }
            case PartyContractRoleRepository:
            {
                dataRepository = new PartyContractRoleRepository(identity);
                break;
            }
            case IncentiveSystemListRepository:
            {
                dataRepository = new IncentiveSystemListRepository(identity);
                break;
            }
            case IncentiveComponentDefinitionAttributeList:
            {
                dataRepository = new IncentiveComponentDefinitionDetailRepository(identity);
                break;
            }
            // Incentive and incentive component rankings share
            // IncentiveRankingListExtensionRepository. Target rankings have their own extension
            // class in the next case.
            case IncentiveRankingListRepository:
            case IncentiveComponentRankingListRepository:
            {
                dataRepository = new IncentiveRankingListExtensionRepository(identity);
                break;
            }
            case TargetRankingListRepository:
            {
                dataRepository = new TargetRankingListExtensionRepository(identity);
                break;
            }
            case ProductInstanceAttributes:
            {
                dataRepository = new ProductInstanceAttributesRepository(identity);
                break;
            }
            case RAODefinitionListRepository:
            {
                dataRepository = new RAOIndicatorDefinitionListRepository(identity);
                break;
            }
            // Every Repository constant not listed above ends up here, including any constant
            // added later without a local case. The neon factory then decides the result, so
            // whether it throws or returns something for an unknown id depends on that factory.
            default:
            {
                dataRepository = _neonRepositoryFactory.getDataRepository(identity);
                break;
            }
        }

        // Returns the freshly built or delegated repository without storing it, so per-call state
        // inside it is never shared with other callers of this method.
        return dataRepository;
    }

    /**
     * Chooses the operation repository by plugin kind. SQL plugins are served by neon with the
     * extension id, JavaScript plugins get a new local JSEntityOperationRepository, and any other
     * type throws a LibraryException that names the type and the id.
     */
    @Override
    public IEntityOperationRepository getEntityOperationRepository(@NonNull RepositoryType repositoryType, int extensionId)
            throws Exception
    {
        IEntityOperationRepository entityOperationRepository;
        // The parameter is marked @NonNull. If a null repositoryType does arrive, switching on a
        // null enum throws a NullPointerException before any case runs.
        switch (repositoryType)
        {
            // The extension id is passed on unchanged only on this path, so the neon factory can
            // pick the plugin-specific repository.
            case SQL_PLUGIN:
            {
                entityOperationRepository = _neonRepositoryFactory.getEntityOperationRepository(repositoryType, extensionId);
                break;
            }
            case JAVA_SCRIPT_PLUGIN:
            {
                // A new instance is made on each call, and extensionId is not passed to it. Two
                // different JavaScript plugin ids therefore get equivalent objects from here.
                entityOperationRepository = new JSEntityOperationRepository();
                break;
            }
            // Any RepositoryType other than SQL_PLUGIN and JAVA_SCRIPT_PLUGIN ends here. Adding a
            // new plugin type needs a case above, or the call throws instead of returning.
            default:
            {
                // The template comes from Dictionary.translate, called with a key, a literal
                // template and ContextType.Error. The result has to keep one %s followed by one %d
                // for the format call below.
                String message = Dictionary.getInstance().translate("d46729a2-d8d5-4f47-a760-2d8b33667cd2", "Nie odnaleziono repozytorium typu %s dla wtyczki o id %d", ContextType.Error);
                // Fills %s with the enum constant's name and %d with the extension id. For
                // example, type X and id 7 give the template's text with "X" and "7" in place.
                // Locale.ENGLISH keeps the number in ASCII digits whatever the device locale is.
                message = String.format(Locale.ENGLISH, message, repositoryType.name(), extensionId);
                // Thrown with the formatted message. Callers see an exception here, never a null
                // return, for unsupported plugin types.
                throw new LibraryException(message);
            }
        }

        return entityOperationRepository;
    }

    /**
     * Uses only the entity's numeric id, so this overload and getEntityRepository(int) share one
     * cache entry per id and return the same object for the same entity.
     */
    @Override
    public IEntityRepository<EntityElement> getEntityRepository(Entity entity) throws Exception
    {
        int entityId = entity.getId();

        return getEntityRepository(entityId);
    }

    /**
     * Returns the cached repository for the entity id, building and caching it on first use. For
     * example, a first call for id 42 misses the map, picks the class from EntityType 42, stores
     * it under 42, and returns it. Later calls return that same object until clearCache runs.
     * Unknown entity types throw, and nothing is stored for them.
     */
    public IEntityRepository<EntityElement> getEntityRepository(int entityId) throws Exception
    {
        // A single locked lookup. A hit returns the shared instance straight away and skips the
        // switch entirely.
        IEntityRepository<EntityElement> entityRepository = _entityRepositoryMap.get(entityId);

        // Only a miss builds a repository. Because a failed build throws before the put, a missing
        // entry means "not yet built" and never "known to fail".
        if (entityRepository == null)
        {
            // Turns the id into an EntityType constant and switches on it. A new entity needs both
            // a constant and a case here; without a case it reaches the default and throws.
            switch (EntityType.getType(entityId))
            {
                case SessionLog:
                {
                    // Every repository in this switch is created with a null argument, including
                    // the Builder-built ones. The class is the only thing that differs from case
                    // to case.
                    entityRepository = new SessionLogRepository(null);

                    break;
                }
                case AppUser:
                {
                    entityRepository = new AppUserRepository(null);

                    break;
                }
                case OrgStructureEntry:
                {
                    entityRepository = new OrgStructureEntryRepository(null);

                    break;
                }
                case PermissionLog:
                {
                    entityRepository = new PermissionLogRepository(null);

                    break;
                }
                case LoggedUser:
                {
                    entityRepository = new UserRepository(null);

                    break;
                }
                case Attribute:
                {
                    entityRepository = new AttributeRepository(null);

                    break;
                }
                case AttributeAssignment:
                {
                    entityRepository = new AttributeAssignmentRepository(null);

                    break;
                }
                case AttributeEntry:
                {
                    entityRepository = new AttributeEntryRepository(null);

                    break;
                }
                // Thirteen attribute value entity types share one builder-made class. The cache is
                // keyed by entity id, though, so each of these ids gets its own instance on its
                // first lookup, not one shared object.
                case TextAttributeValue:
                case IntegerAttributeValue:
                case DecimalAttributeValue:
                case BooleanAttributeValue:
                case OneOfManyAttributeValue:
                case ManyOfManyAttributeValue:
                case DateTimeAttributeValue:
                case BinaryAttributeValue:
                case BinaryCollectionAttributeValue:
                case AttributeValue:
                case ShortDateAttributeValue:
                case TimeAttributeValue:
                case AttributeValueHTMLPresentation:
                    // Built through AttributeValueRepository.Builder rather than a constructor.
                    // This case, like a few later ones, has no braces, which works only because no
                    // local variable is declared inside it.
                    entityRepository = AttributeValueRepository.Builder.build(null);

                    break;

                case Party:
                {
                    entityRepository = new PartyRepository(null);

                    break;
                }
                case PartyType:
                {
                    entityRepository = new PartyTypeRepository(null);

                    break;
                }
                case PartyRelationshipType:
                {
                    entityRepository = new PartyRelationshipTypeRepository(null);

                    break;
                }
                case PartyRole:
                {
                    entityRepository = new PartyRoleRepository(null);

                    break;
                }
                case PartyRoleType:
                {
                    entityRepository = new PartyRoleTypeRepository(null);

                    break;
                }
                case PartyRelationship:
                {
                    entityRepository = new PartyRelationshipRepository(null);

                    break;
                }
                case GeographicAddress:
                {
                    entityRepository = new GeographicAddressRepository(null);

                    break;
                }
                case EmailAddress:
                {
                    entityRepository = new EmailAddressRepository(null);

                    break;
                }
                case TelecomAddress:
                {
                    entityRepository = new TelecomAddressRepository(null);

                    break;
                }
                case WebAddress:
                {
                    entityRepository = new WebAddressRepository(null);

                    break;
                }
                case OrganizationName:
                {
                    entityRepository = new OrganizationNameRepository(null);

                    break;
                }
                case PersonName:
                {
                    entityRepository = new PersonNameRepository(null);

                    break;
                }
                case RegisteredIdentifier:
                {
                    entityRepository = new RegisteredIdentifierRepository(null);

                    break;
                }
                case TaskDefinition:
                {
                    entityRepository = new TaskDefinitionRepository(null);

                    break;
                }
                case Task:
                {
                    entityRepository = new TaskRepository(null);

                    break;
                }
                case TaskPriority:
                {
                    entityRepository = new TaskPriorityRepository(null);

                    break;
                }
                case Status:
                {
                    entityRepository = new StatusRepository(null);

                    break;
                }
                case ActionContext:
                {
                    entityRepository = new ActionContextRepository(null);

                    break;
                }
                case ProductType:
                {
                    entityRepository = new ProductTypeRepository(null);

                    break;
                }
                case ProductCatalog:
                {
                    entityRepository = new ProductCatalogRepository(null);

                    break;
                }
                case Product:
                {
                    entityRepository = new ProductRepository(null);

                    break;
                }
                case SalesTaxPolicy:
                {
                    entityRepository = new SalesTaxPolicyRepository(null);

                    break;
                }
                case ProductCatalogEntry:
                {
                    entityRepository = new ProductCatalogEntryRepository(null);

                    break;
                }
                case Currency:
                {
                    entityRepository = new CurrencyRepository(null);

                    break;
                }
                case ActionDefinitionSchedule:
                {
                    entityRepository = new ActionDefinitionScheduleRepository(null);

                    break;
                }
                case DocumentDefinition:
                {
                    entityRepository = new DocumentDefinitionRepository(null);

                    break;
                }
                // Document, like the basic, availability, price reduction, amount and settlement
                // document types, is built through its class's Builder.build instead of new.
                case Document:
                {
                    entityRepository = DocumentRepository.Builder.build(null);

                    break;
                }
                // Basic document lines and basic documents each get their own builder-made
                // repository and their own cache entry.
                case BasicDocumentLine:
                    entityRepository = BasicDocumentLineRepository.Builder.build(null);

                    break;
                case BasicDocument:
                    entityRepository = BasicDocumentRepository.Builder.build(null);

                    break;
                case TaskContext:
                {
                    entityRepository = new TaskContextRepository(null);

                    break;
                }
                case CommunicationStepDefinition:
                {
                    entityRepository = new CommunicationStepDefinitionRepository(null);

                    break;
                }
                case CommunicationContentType:
                {
                    entityRepository = new CommunicationContentTypeRepository(null);

                    break;
                }
                case Communication:
                {
                    entityRepository = new CommunicationRepository(null);

                    break;
                }
                case CommunicationExecution:
                {
                    entityRepository = new CommunicationExecutionRepository(null);

                    break;
                }
                case CommunicationStep:
                {
                    entityRepository = new CommunicationStepRepository(null);

                    break;
                }
                case CommunicationStepElement:
                {
                    entityRepository = new CommunicationStepElementRepository(null);

                    break;
                }
                case CommunicationTask:
                {
                    entityRepository = new CommunicationTaskRepository(null);

                    break;
                }
                // Entity-side CommunicationLack builds CommunicationLackRepository. The data-side
                // constant of the same name builds CommunicationLackListRepository, so the two
                // should not be mixed up when adding cases.
                case CommunicationLack:
                {
                    entityRepository = new CommunicationLackRepository(null);

                    break;
                }
                case AvailabilityCheckDocumentLine:
                {
                    entityRepository = AvailabilityCheckDocumentLineRepository.Builder.build(null);

                    break;
                }
                case AvailabilityCheckDocument:
                {
                    entityRepository = AvailabilityCheckDocumentRepository.Builder.build(null);

                    break;
                }
                // TimePeriodType and TimePeriod classes have no import and resolve from this
                // package. Their unbraced cases follow the same single-statement pattern as the
                // attribute value group.
                case TimePeriodType:
                    entityRepository = new TimePeriodTypeRepository(null);

                    break;
                case TimePeriod:
                    entityRepository = new TimePeriodRepository(null);

                    break;
                case Survey:
                {
                    entityRepository = new SurveyRepository(null);

                    break;
                }
                case SurveyPage:
                {
                    entityRepository = new SurveyPageRepository(null);

                    break;
                }
                case SurveySection:
                {
                    entityRepository = new SurveySectionRepository(null);

                    break;
                }
                case SurveySectionEntry:
                {
                    entityRepository = new SurveySectionEntryRepository(null);

                    break;
                }
                case SurveyDefinition:
                {
                    entityRepository = new SurveyDefinitionRepository(null);

                    break;
                }
                case SurveyPageDefinition:
                {
                    entityRepository = new SurveyPageDefinitionRepository(null);

                    break;
                }
                case SurveySectionEntryDefinition:
                {
                    entityRepository = new SurveySectionEntryDefinitionRepository(null);

                    break;
                }
                case SalesPromotionDefinition:
                {
                    entityRepository = new SalesPromotionDefinitionRepository(null);

                    break;
                }
                case SalesPromotionGiftBenefit:
                {
                    entityRepository = new SalesPromotionGiftBenefitRepository(null);

                    break;
                }
                case SalesPromotionGiftBenefitDefinition:
                {
                    entityRepository = new SalesPromotionGiftBenefitDefinitionRepository(null);

                    break;
                }
                case SalesPromotion:
                {
                    entityRepository = new SalesPromotionRepository(null);

                    break;
                }
                case SalesPromotionPriceBenefit:
                {
                    entityRepository = new SalesPromotionPriceBenefitRepository(null);

                    break;
                }
                case SalesPromotionContent:
                {
                    entityRepository = new SalesPromotionContentRepository(null);

                    break;
                }
                case SalesPromotionPriceBenefitDefinition:
                {
                    entityRepository = new SalesPromotionPriceBenefitDefinitionRepository(null);

                    break;
                }
                case SalesPromotionConditionThreshold:
                {
                    entityRepository = new SalesPromotionConditionThresholdRepository(null);

                    break;
                }
                case ConsumerPromotionObjectCategory:
                {
                    entityRepository = new ConsumerPromotionObjectCategoryRepository(null);

                    break;
                }
                case ConsumerPromotionDefinition:
                {
                    entityRepository = new ConsumerPromotionDefinitionRepository(null);

                    break;
                }
                case ConsumerPromotionType:
                {
                    entityRepository = new ConsumerPromotionTypeRepository(null);

                    break;
                }
                case ConsumerPromotion:
                {
                    entityRepository = new ConsumerPromotionRepository(null);

                    break;
                }
                case ConsumerPromotionActivityType:
                {
                    entityRepository = new ConsumerPromotionActivityTypeRepository(null);

                    break;
                }
                case ConsumerPromotionActivityDefinition:
                {
                    entityRepository = new ConsumerPromotionActivityDefinitionRepository(null);

                    break;
                }
                case ConsumerPromotionActivity:
                {
                    entityRepository = new ConsumerPromotionActivityRepository(null);

                    break;
                }
                case ConsumerPromotionLog:
                {
                    entityRepository = new ConsumerPromotionLogRepository(null);

                    break;
                }
                case ConsumerPromotionObject:
                {
                    entityRepository = new ConsumerPromotionObjectRepository(null);

                    break;
                }
                case ConsumerPromotionTypeAvailableActivityType:
                {
                    entityRepository = new ConsumerPromotionTypeAvailableActivityTypeRepository(null);

                    break;
                }
                case ConsumerPromotionTypeObjectCategory:
                {
                    entityRepository = new ConsumerPromotionTypeObjectCategoryRepository(null);

                    break;
                }
                case CommunicationActualGoal:
                {
                    entityRepository = new CommunicationGoalRepository(null);

                    break;
                }
                case AdditionalFactInstance:
                {
                    entityRepository = new AdditionalFactInstanceRepository(null);

                    break;
                }
                case AdditionalFactDefinition:
                {
                    entityRepository = new AdditionalFactDefinitionRepository(null);

                    break;
                }
                case AdditionalFactDefinitionAssignment:
                {
                    entityRepository = new AdditionalFactDefinitionAssignmentRepository(null);

                    break;
                }
                case ProductScopeType:
                {
                    entityRepository = new ProductScopeTypeRepository(null);

                    break;
                }
                case ProductScopeDefinition:
                {
                    entityRepository = new ProductScopeDefinitionRepository(null);

                    break;
                }
                case ProductScope:
                {
                    entityRepository = new ProductScopeRepository(null);

                    break;
                }
                case ActivityModification:
                {
                    entityRepository = new ActivityModificationRepository(null);

                    break;
                }
                case ProductScopeObject:
                {
                    entityRepository = new ProductScopeObjectRepository(null);

                    break;
                }
                case InventoryType:
                {
                    entityRepository = new InventoryTypeRepository(null);

                    break;
                }
                case InventoryEntry:
                {
                    entityRepository = new InventoryEntryRepository(null);

                    break;
                }
                case SalesAggregateDefinition:
                {
                    entityRepository = new SalesAggregateDefinitionRepository(null);

                    break;
                }
                case GenericReport:
                {
                    entityRepository = new GenericReportRepository(null);

                    break;
                }
                case GeolocationLog:
                {
                    entityRepository = new GeolocationLogRepository(null);

                    break;
                }
                case Batch:
                {
                    entityRepository = new BatchRepository(null);

                    break;
                }
                case CarEventType:
                {
                    entityRepository = new CarEventTypeRepository(null);

                    break;
                }
                case CarEvent:
                {
                    entityRepository = new CarEventRepository(null);

                    break;
                }
                case DocumentPartySummary:
                {
                    entityRepository = new DocumentPartySummaryRepository(null);

                    break;
                }
                case PriceReductionDocument:
                {
                    entityRepository = PriceReductionDocumentRepository.Builder.build(null);

                    break;
                }
                case PriceReductionDocumentLine:
                {
                    entityRepository = PriceReductionDocumentLineRepository.Builder.build(null);

                    break;
                }
                case AmountDocument:
                {
                    entityRepository = AmountDocumentRepository.Builder.build(null);

                    break;
                }
                // DeviceInformationLogRepository, AppUserInfoRepository and
                // DistributionHistoryFactDefinitionRepository also come from this package, as do
                // the SessionLog, AppUser, OrgStructureEntry and User repositories near the top of
                // the switch.
                case DeviceInformationLog:
                {
                    entityRepository = new DeviceInformationLogRepository(null);
                    break;
                }
                case PromotionalCampaign:
                {
                    entityRepository = new PromotionalCampaignRepository(null);
                    break;
                }
                case BudgetType:
                {
                    entityRepository = new BudgetTypeRepository(null);
                    break;
                }
                case Budget:
                {
                    entityRepository = new BudgetRepository(null);
                    break;
                }
                case BudgetLog:
                {
                    entityRepository = new BudgetLogRepository(null);
                    break;
                }
                case AppUserInfo:
                {
                    entityRepository = new AppUserInfoRepository(null);
                    break;
                }
                case DistributionHistoryFactDefinition:
                {
                    entityRepository = new DistributionHistoryFactDefinitionRepository(null);
                    break;
                }
                case InventoryEntryLog:
                {
                    entityRepository = new InventoryEntryLogRepository(null);
                    break;
                }
                case OfferPresentationDefinition:
                {
                    entityRepository = new OfferPresentationDefinitionRepository(null);
                    break;
                }
                case OfferPresentationType:
                {
                    entityRepository = new OfferPresentationTypeRepository(null);
                    break;
                }
                // The Message entity builds the class named MessageRepository. The data-side
                // constant of that name builds MessageListLoadRepository instead.
                case Message:
                {
                    entityRepository = new MessageRepository(null);
                    break;
                }
                case MessageDefinition:
                {
                    entityRepository = new MessageDefinitionRepository(null);
                    break;
                }
                case UserMessageStatus:
                {
                    entityRepository = new UserMessageStatusRepository(null);
                    break;
                }
                case UserActivityTimeLog:
                {
                    entityRepository = new UserActivityTimeLogRepository(null);
                    break;
                }
                case SettlementDocumentLine:
                {
                    entityRepository = SettlementDocumentLineRepository.Builder.build(null);
                    break;
                }
                case SettlementDocument:
                {
                    entityRepository = SettlementDocumentRepository.Builder.build(null);
                    break;
                }
                case Signature:
                {
                    entityRepository = new SignatureRepository(null);

                    break;
                }
                case SignatureDefinition:
                {
                    entityRepository = new SignatureDefinitionRepository(null);

                    break;
                }
                case SignatureCollectionDefinition:
                {
                    entityRepository = new SignatureCollectionDefinitionRepository(null);

                    break;
                }
                case SignatureCollectionAssignment:
                {
                    entityRepository = new SignatureCollectionAssignmentRepository(null);

                    break;
                }
                case SignatureCollection:
                {
                    entityRepository = new SignatureCollectionRepository(null);

                    break;
                }
                case AddressCollection:
                {
                    entityRepository = new AddressCollectionRepository(null);

                    break;
                }
                case AddressCollectionItem:
                {
                    entityRepository = new AddressCollectionItemRepository(null);

                    break;
                }
                case AddressCollectionDefinition:
                {
                    entityRepository = new AddressCollectionDefinitionRepository(null);

                    break;
                }
                case AddressCollectionItemDefinition:
                {
                    entityRepository = new AddressCollectionItemDefinitionRepository(null);

                    break;
                }
                case AddressCollectionAssignment:
                {
                    entityRepository = new AddressCollectionAssignmentRepository(null);

                    break;
                }
                case SalesPromotionType:
                {
                    entityRepository = new SalesPromotionTypeRepository(null);

                    break;
                }
                case PartyRoleOwner:
                {
                    entityRepository = new PartyRoleOwnerRepository(null);

                    break;
                }
                case PartyRoleOwnerType:
                {
                    entityRepository = new PartyRoleOwnerTypeRepository(null);

                    break;
                }
                case RAOIndicatorDefinition:
                {
                    entityRepository = new RAOIndicatorDefinitionRepository(null);

                    break;
                }
                case RAOIndicator:
                {
                    entityRepository = new RAOIndicatorRepository(null);

                    break;
                }
                // The blank line before the closing brace does not matter: break leaves the switch
                // as in every other case.
                case OfferPresentation:
                {
                    entityRepository = new OfferPresentationRepository(null);

                    break;

                }
                case Threshold:
                {
                    entityRepository = new ThresholdRepository(null);

                    break;
                }
                case ProductScopeObjectUnitMarker:
                {
                    entityRepository = new ProductScopeObjectUnitMarkerRepository(null);

                    break;
                }
                case ProductScopeLineDetail:
                {
                    entityRepository = new ProductScopeLineDetailRepository(null);

                    break;
                }
                case Target:
                {
                    entityRepository = new TargetRepository(null);

                    break;
                }
                case TargetTemplate:
                {
                    entityRepository = new TargetTemplateRepository(null);

                    break;
                }
                case AspectDefinitionUserConfiguration:
                {
                    entityRepository = new AspectDefinitionUserConfigurationRepository(null);

                    break;
                }
                case ConsumerPromotionActivityCategory:
                {
                    entityRepository = new ConsumerPromotionActivityCategoryRepository(null);

                    break;
                }
                case ReportDefinition:
                {
                    entityRepository = new ReportDefinitionRepository(null);

                    break;
                }
                case SalesPromotionPartyRoleValuation:
                {
                    entityRepository = new SalesPromotionPartyRoleValuationRepository(null);

                    break;
                }
                case IncentiveSystemType:
                {
                    entityRepository = new IncentiveSystemTypeRepository(null);

                    break;
                }
                case IncentiveDefinition:
                {
                    entityRepository = new IncentiveDefinitionRepository(null);

                    break;
                }
                case Incentive:
                {
                    entityRepository = new IncentiveRepository(null);

                    break;
                }
                case ConsumerPromotionRoleDefinition:
                {
                    entityRepository = new ConsumerPromotionRoleDefinitionRepository(null);

                    break;
                }
                case IncentiveComponentDefinition:
                {
                    entityRepository = new IncentiveComponentDefinitionRepository(null);

                    break;
                }
                case ConsumerPromotionRoleType:
                {
                    entityRepository = new ConsumerPromotionRoleTypeRepository(null);

                    break;
                }
                case ConsumerPromotionRole:
                {
                    entityRepository = new ConsumerPromotionRoleRepository(null);

                    break;
                }
                case IncentiveComponent:
                {
                    entityRepository = new IncentiveComponentRepository(null);

                    break;
                }
                case TargetRankingDefinition:
                {
                    entityRepository = new TargetRankingDefinitionRepository(null);
                    break;
                }
                case TargetKind:
                {
                    entityRepository = new TargetKindRepository(null);

                    break;
                }
                case ProductInstance:
                {
                    entityRepository = new ProductInstanceRepository(null);
                    break;
                }
                case ProductScopeLine:
                {
                    entityRepository = new ProductScopeLineRepository(null);
                    break;
                }
                case ShoppingCartElement:
                {
                    entityRepository = new ShoppingCartElementRepository(null);
                    break;
                }
                case CommunicationTaskRAOIndicator:
                {
                    entityRepository = new CommunicationTaskRAOIndicatorRepository(null);
                    break;
                }
                case RAOIndicatorCommunication:
                {
                    entityRepository = new RAOIndicatorCommunicationRepository(null);
                    break;
                }
                case AttributeClassification:
                {
                    entityRepository = new AttributeClassificationRepository(null);
                    break;
                }
                case SalesPromotionsAndContractsHTMLVisualization:
                {
                    entityRepository = new SalesPromotionsAndContractsHTMLVisualizationRepository(null);
                    break;
                }
                case DocumentSplitSuggestion:
                {
                    entityRepository = new DocumentSplitSuggestionRepository(null);
                    break;
                }
                case DocumentSplitStatusDefinition:
                {
                    entityRepository = new DocumentSplitStatusDefinitionRepository(null);
                    break;
                }
                case AddressGeoDefinitionElement:
                {
                    entityRepository = new AddressGeoDefinitionElementRepository(null);
                    break;
                }
                // Reached for any EntityType without a case above. The exception leaves the method
                // before the put, so the map stays unchanged and a later call with the same id
                // tries the switch again.
                default:
                {
                    // Same approach as for plugin errors: the translated template must keep one
                    // %d, and that is filled with the entity id below.
                    String message = Dictionary.getInstance().translate("3e94479e-f9cb-4ebf-ab73-9f91686d377c", "Nie odnaleziono repozytorium dla encji: %d", ContextType.Error);
                    // Locale.ENGLISH keeps the id in ASCII digits. For example, id 123 appears as
                    // "123" in the message on any device locale.
                    message = String.format(Locale.ENGLISH, message, entityId);
                    throw new LibraryException(message);
                }
            }

            // Stores the new repository under its id, so the next lookup hits. The get above and
            // this put are separate locked calls on the synchronized map.
            _entityRepositoryMap.put(entityId, entityRepository);
        }

        // Returns either the cached instance or the one just built and cached. A null is never
        // returned, since every case assigns a value and the default throws.
        return entityRepository;
    }

    /**
     * Gives callers direct access to the shared neon factory, which bypasses the local switches
     * and the entity cache.
     */
    public IRepositoryFactory getNeonRepositoryFactory()
    {
        return _neonRepositoryFactory;
    }

    /**
     * Generic repository lookup that, like getBaseRepository, only handles negative ids, by
     * delegating to neon. It declares no checked exception, unlike the other lookups.
     */
    @Override
    public IRepository<EntityElement> getRepository(RepositoryIdentity repositoryIdentity)
    {
        IRepository<EntityElement> repository = null;
        int id = repositoryIdentity.getId();

        // For ids of zero or more, repository stays null and is returned as is. For example, id -2
        // is answered by neon, while id 0 gives null.
        if(id < 0)
        {
            repository = _neonRepositoryFactory.getRepository(repositoryIdentity);
        }

        return repository;
    }

    /**
     * Forwards every id, positive or negative, straight to the neon factory. There is no local
     * mapping or sign check on this path.
     */
    @Override
    public IXmlOrTextRepository getXmlOrTextRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        return _neonRepositoryFactory.getXmlOrTextRepository(repositoryIdentity);
    }
}
