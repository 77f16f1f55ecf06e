/*
 * Builds domain objects for an entity descriptor and its field data under the IEntityProvider
 * contract, and looks up existing ones. createEntity first scans the data for two routing values,
 * ActivityDefinitionEntityId and ItemId. It then switches on the EntityType resolved from the
 * entity id. Most types get a fresh instance, a few are initialized before return, some are gated
 * on the routing values, and shopping cart types are handed to a singleton manager. Types without
 * a case fall through to a lazily built cosmic provider, which later calls and
 * resetCosmicEntityProvider reuse; getEntity only delegates to EntityElementFinder.
 */
package mobile.touch.domain;

import android.content.Context;

import zallatia.common.Debug;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.IEntityProvider;
import zallatia.common.exception.LibraryException;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import mobile.touch.core.TouchApplication;
import mobile.touch.domain.entity.AspectDefinitionUserConfiguration;
import mobile.touch.domain.entity.DeviceInfo;
import mobile.touch.domain.entity.EntityFinder;
import mobile.touch.domain.entity.InfoForUser;
import mobile.touch.domain.entity.Location;
import mobile.touch.domain.entity.SessionLog;
import mobile.touch.domain.entity.StringConcatenation;
import mobile.touch.domain.entity.ValueFromRepository;
import mobile.touch.domain.entity.activity.ActivityModification;
import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.address.AddressSelection;
import mobile.touch.domain.entity.address.EmailAddressSys;
import mobile.touch.domain.entity.address.GeographicAddressSys;
import mobile.touch.domain.entity.address.TelecomAddressSys;
import mobile.touch.domain.entity.address.WebAddressSys;
import mobile.touch.domain.entity.budget.BudgetLog;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.carevent.CarEvent;
import mobile.touch.domain.entity.carevent.CarEventType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationTaskRAOIndicator;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleAssignment;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.dummy.SalesPromotionsAndContractsHTMLVisualization;
import mobile.touch.domain.entity.emergencydispatch.EmergencyDispatchDocument;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.incentive.Incentive;
import mobile.touch.domain.entity.incentive.IncentiveComponent;
import mobile.touch.domain.entity.incentive.IncentiveComponentDefinition;
import mobile.touch.domain.entity.incentive.IncentiveDefinition;
import mobile.touch.domain.entity.manyactivity.ManyActivityDefinition;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.party.NearbyClients;
import mobile.touch.domain.entity.party.PartyRelationship;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.print.PrintContainer;
import mobile.touch.domain.entity.product.ProductCatalog;
import mobile.touch.domain.entity.product.ProductsAssignment;
import mobile.touch.domain.entity.report.GenericReport;
import mobile.touch.domain.entity.report.ReportDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPartyRoleValuation;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.domain.entity.statusworkflow.StatusWorkflowDefinition;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveyPageDefinition;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetManager;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.entity.task.TaskActivity;
import mobile.touch.domain.entity.task.TaskDefinition;
import mobile.touch.domain.planner.PlannerManager;

import neon.core.entity.AssignableEntityElementSelection;
import neon.core.entity.DefaultContainerAction;
import neon.core.entity.EntityElementSelection;
import neon.core.entity.ListProperties;
import neon.core.entity.Period;
import neon.core.entity.StackElement;
import neon.core.entity.cosmic.CosmicEntityElementProvider;
import neon.core.entity.logical.LogicalAnd;
import neon.core.entity.logical.LogicalOr;

/**
 * Each instance holds one application reference and at most one cosmic provider; once the provider
 * is built it is never replaced.
 */
public class EntityProvider
  implements IEntityProvider
{
  /**
   * The application is kept only to resolve private storage directories when the cosmic provider
   * is first needed.
   */
  public EntityProvider(TouchApplication application)
  {
    _application = application;
  }
  
  /**
   * Returns a new element for the entity's type. It returns null for the nine types listed without
   * a constructor, and for Task, Communication or ManyActivityDefinition when their routing checks
   * fail, so callers must handle null. Types with no case that the cosmic provider cannot supply
   * end in a LibraryException.
   */
  public EntityElement createEntity(Entity entity, EntityData entityData)
    throws Exception
  {
    EntityIdentity entityIdentity = new EntityIdentity();
    
    Iterator<Map.Entry<EntityField, Object>> entityDataElementIterator = entityData.getDataCollectionIterator();
    
    // Both values stay null when the data has no matching field. For Task and Communication, null
    // means no constraint; for ManyActivityDefinition, a null activity definition id blocks
    // creation.
    String activityDefinitionEntityId = null;
    Integer itemId = null;
    
    // Mapping names are matched exactly and case-sensitively. If two fields map to the same name,
    // the one iterated last sets the value.
    while(entityDataElementIterator.hasNext())
    {
      Map.Entry<EntityField, Object> entityItem = entityDataElementIterator.next();
      
      entityIdentity.addValue(entityItem.getKey().getEntityFieldMapping(), entityItem.getValue());
      
      if (entityItem.getKey().getEntityFieldMapping().equals("ActivityDefinitionEntityId" ))
      {
        // toString accepts either a numeric or a text value, but a null value stored under this
        // mapping throws NullPointerException here.
        activityDefinitionEntityId = entityItem.getValue().toString();
      }
      
      if (entityItem.getKey().getEntityFieldMapping().equals("ItemId"))
      {
        // The cast requires an Integer; a Long or String stored under ItemId throws
        // ClassCastException.
        itemId = (Integer)entityItem.getValue();
      }
    }
    
    EntityElement result = null;
    
    // The entity's numeric id is resolved to an EntityType constant, and each case label below is
    // one of those constants.
    switch (EntityType.getType(entity.getId()))
    {
    case StackElement:
      result = new StackElement();
      break;
      
    case ValueFromRepository:
      result = new ValueFromRepository();
      break;
      
    case DefaultContainerAction:
      result = new DefaultContainerAction();
      break;
      
    case LogicalOr:
      result = new LogicalOr();
      break;
      
    case LogicalAnd:
      result = new LogicalAnd();
      break;
                
    case ListProperties:
      result = new ListProperties();
      break;
      
    case NearbyClients:
      result = new NearbyClients();
      break;
      
    case Location:
      result = new Location();
      break;
      
    case AssignableEntityElementSelection:
      result = new AssignableEntityElementSelection();
      break;
      
    case EmailAddressSys:
      result = new EmailAddressSys();
      break;
      
    case TelecomAddressSys:
      result = new TelecomAddressSys();
      break;
      
    case WebAddressSys:
      result = new WebAddressSys();
      break;
      
    case GeographicAddressSys:
      result = new GeographicAddressSys();
      break;
      
    case InfoForUser:
      result = new InfoForUser();
      break;
      
    case EntityElementSelection:
      result = new EntityElementSelection();
      break;
      
    case Period:
      result = new Period();
      break;
      
    case SessionLog:
      result = new SessionLog();
      break;
      
    // These nine types leave result null, so createEntity returns null for them instead of
    // reaching the default branch and throwing.
    case AppUser:
    case OrgStructureEntry:
    case OrgStructureLevel:
    case UserRole:
    case Permission:
    case PermissionScopeStereotype:
    case PermissionScope:
    case OrgStructurePermission:
    case PermissionLog:
      break;
            
    case PartyRole:
      result = new PartyRole();
      break;

    case PartyRelationship:
      result = new PartyRelationship();
      break;

    case TaskDefinition:
      result = new TaskDefinition();
      break;

    case Task:
      
      // Integer.decode accepts decimal, hex with 0x or #, and leading-zero octal text; non-numeric
      // text throws NumberFormatException. Example: ItemId 1 with no ActivityDefinitionEntityId
      // creates a Task, while ItemId 3 leaves result null, which is returned.
      if(((itemId == null) || (itemId == 1)) && 
         ((activityDefinitionEntityId == null) || (Integer.decode(activityDefinitionEntityId) == EntityType.TaskDefinition.getValue())))
      {
        result = new Task();
      }
      break;
      
    case ActionContext:
      result = new ActionContext();
      break;
      
    case StatusWorkflowDefinition:
      result = new StatusWorkflowDefinition();
      break;
      
    case ProductCatalog:
      result = new ProductCatalog();
      break;
      
    case ActionDefinitionSchedule:
      result = new ActionDefinitionSchedule();
      break;
      
    case BasicDocument:
      BasicDocument basicDocument = new BasicDocument();
      // The document is initialized before it is returned, so the caller receives it already
      // prepared as a new document; the other document cases below follow the same order.
      basicDocument.initializeNewDocument();
      result = basicDocument;
      break;
      
    case TaskActivity:
      result = new TaskActivity();
      break;
      
    case Communication:
      // This is the same gate as Task, but the id is compared with CommunicationDefinition's
      // value. Example: ItemId null with an ActivityDefinitionEntityId that decodes to any other
      // value returns null.
      if(((itemId == null) || (itemId == 1)) && 
         ((activityDefinitionEntityId == null) || (Integer.decode(activityDefinitionEntityId) == EntityType.CommunicationDefinition.getValue())))
      {
        result = new Communication();
      }
      break;
      
    case AddressSelection:
      result = new AddressSelection();
      break;
      
    case AvailabilityCheckDocument:
      AvailabilityCheckDocument document = new AvailabilityCheckDocument();
      document.initializeNewDocument();
      result = document;
      break;

    case Survey:
      Survey survey = new Survey();
      // Survey is set up through initialize rather than initializeNewDocument before being handed
      // back.
      survey.initialize();
      result = survey;
      break;
      
    case SurveyPage:
      result = new SurveyPage();
      break;
      
    case SurveySection:
      result = new SurveySection();
      break;

    case SurveySectionEntry:
      result = new SurveySectionEntry();
      break;
      
    case SurveyDefinition:
      result = new SurveyDefinition();
      break;
      
    case SurveyPageDefinition:
      result = new SurveyPageDefinition();
      break;
      
    case SurveySectionEntryDefinition:
      // The constructor receives null, so nothing from entityData reaches this definition at
      // creation time.
      result = new SurveySectionEntryDefinition(null);
      break;
      
    case ConsumerPromotionObjectCategory:
      result = new ConsumerPromotionObjectCategory();
      break;
      
    case ConsumerPromotion:
      result = new ConsumerPromotion();
      break;
      
    case ConsumerPromotionActivity:
      result = new ConsumerPromotionActivity();
      break;
      
    case ConsumerPromotionObject:
      result = new ConsumerPromotionObject();
      break;
      
    // This type is served by the same ConsumerPromotionObjectCategory class as the earlier case.
    case ConsumerPromotionTypeObjectCategory:
      result = new ConsumerPromotionObjectCategory();
      break;
      
    case AdditionalFactInstance:
      result = new AdditionalFactInstance();
      break;
      
    case AdditionalFactDefinition:
      result = new AdditionalFactDefinition();
      break;
      
    case ManyActivityDefinition:
      
      // An ActivityDefinitionEntityId must be present. Beyond that, ItemId null or 2 is enough,
      // and otherwise the decoded id must equal ManyActivityDefinition's value. Example: ItemId 2
      // creates the object whatever the id decodes to; ItemId 1 creates it only on a match, else
      // null is returned.
      if((activityDefinitionEntityId != null) && 
         ((itemId == null) || (itemId == 2) ||
          (Integer.decode(activityDefinitionEntityId) == EntityType.ManyActivityDefinition.getValue())))
      {
        result = new ManyActivityDefinition();
      }
      
      break;
                                
    case ActivityModification:
      result = new ActivityModification();
      break;
      
    case InventoryType:
      result = new InventoryType();
      break;
      
    case ProductsAssignment:
      result = new ProductsAssignment();
      break;
      
    case GenericReport:
      result = new GenericReport();
      break;
      
    case GPSSupport:
      // The GPSSupport constant maps to the GpsSupport class, and DeviceInformationLog below maps
      // to DeviceInfo.
      result = new GpsSupport();
      break;
      
    case CarEventType:
      result = new CarEventType();
      break;
      
    case CarEvent:
      result = new CarEvent();
      break;
      
    case DocumentPartySummary:
      result = new DocumentPartySummary();
      break;
      
    case PriceReductionDocument:
      PriceReductionDocument priceReductionDocument = new PriceReductionDocument();
      priceReductionDocument.initializeNewDocument();
      result = priceReductionDocument;
      break;
      
    case AmountDocument:
      AmountDocument amountDocument = new AmountDocument();
      amountDocument.initializeNewDocument();
      result = amountDocument;
      break;
      
    case DeviceInformationLog:
      result = new DeviceInfo();
      break;
      
    case BudgetType:
      result = new BudgetType();
      break;
     
    case BudgetLog:
      result = new BudgetLog();
      break; 
      
    case UserActivityTimeLog:
      result = new UserActivityTimeLog();
      break; 
      
    case SettlementDocument:
      SettlementDocument settlementDocument = new SettlementDocument();
      settlementDocument.initializeNewDocument();
      result = settlementDocument;
      break;
      
    case StringConcatenation:
      result = new StringConcatenation();
      break;
      
    case PlannerManager:
      result = new PlannerManager();
      break;

    case PrintContainer:
      result = new PrintContainer();
      break;
      
    case OfferPresentation:
      result = new OfferPresentation();
      break;
      
    case ReportDefinition:
      result = new ReportDefinition();
      break;
      
    case Target:
      result = new Target();
      break;
    
    case TargetManager:
      result = new TargetManager();
      break;
      
    case AspectDefinitionUserConfiguration:
      result = new AspectDefinitionUserConfiguration();
      break;
      
    case ConsumerPromotionActivityCategory:
      result = new ConsumerPromotionActivityCategory();
      break;
      
    case SalesPromotionPartyRoleValuation:
      result = new SalesPromotionPartyRoleValuation();
      break;
      
    case IncentiveDefinition:
      result = new IncentiveDefinition();
      break;
      
    case Incentive:
      result = new Incentive();
      break;
      
    case IncentiveComponentDefinition:
      result = new IncentiveComponentDefinition();
      break;
      
    case ConsumerPromotionRoleAssignment:
      result = new ConsumerPromotionRoleAssignment();
      break;
      
    case IncentiveComponent:
      result = new IncentiveComponent();
      break;
      
    case EntityFinder:
      result = new EntityFinder();
      break;
                               
    case EmergencyDispatchDocument:
      result = new EmergencyDispatchDocument();
      break;
                  
    case ShoppingCartElement:
      // The three shopping cart types are not constructed here. The ShoppingCartManager singleton
      // receives the full entityData and decides which element to return.
      result = ShoppingCartManager.getInstance().getShoppingCartElement(entityData);
      break;
      
    case ShoppingCart:
      result = ShoppingCartManager.getInstance().getShoppingCart(entityData);
      break;
               
    case ShoppingCartManager:
      result = ShoppingCartManager.getInstance().getShoppingCartManager(entityData);
      break;
      
    case CommunicationTaskRAOIndicator:
      result = new CommunicationTaskRAOIndicator();
      break;
      
    case SalesPromotionsAndContractsHTMLVisualization:
      result = new SalesPromotionsAndContractsHTMLVisualization();
      break;
                              
    default:
          
      // The cosmic provider is built on first use here, so constructing EntityProvider never
      // touches storage directories.
      try
      {
        CosmicEntityElementProvider cosmicEntityElementProvider = this.getCosmicEntityElementProvider();
        
        result = cosmicEntityElementProvider.getCosmicEntityElement(entity.getId());
        
        // A null from the cosmic provider means no source knows this entity id.
        if (result == null)
        {
          // Both branches use the same dictionary key. The debug default text also embeds the
          // entity id, and the other omits it.
          if (Debug.isDebug() == true)
          {
            throw new LibraryException(Dictionary.getInstance().translate("be3068b9-ab5b-4f6b-b5b8-c021dc21a743", "Nieznany typ encji (" + entity.getId() + ").", ContextType.Error));
          }
          else
          {
            throw new LibraryException(Dictionary.getInstance().translate("be3068b9-ab5b-4f6b-b5b8-c021dc21a743", "Nieznany typ encji.", ContextType.Error));
          }
        }
      }
      catch (Exception ex)
      {
        // Every failure in this branch is rewrapped, including the unknown-type LibraryException
        // thrown just above. The caller therefore sees the creation-failure message, and the
        // caught exception and its localized message are passed along.
        throw new LibraryException(Dictionary.getInstance().translate("4fde0fed-ff6d-4daa-aaa9-80974256d5e8", "Nie udało się utworzyć encji kosmicznej.", ContextType.Error), ex.getLocalizedMessage(), ex);
      }
      
    }
    
    // Null reaches this point only through the explicit null cases and failed gates above; the
    // default branch either assigns a non-null element or throws.
    return result;    
  }

  public EntityElement getEntity(Entity entity, EntityIdentity entityIdentity)
    throws Exception
  {
    // The identity and entity are forwarded in swapped order; this provider adds no caching or
    // type dispatch of its own for lookups.
    return EntityElementFinder.find(entityIdentity, entity);
  }
  
  public void resetCosmicEntityProvider()
  {
    // Resetting goes through the getter, so a provider is created first if none exists yet, and it
    // is then reset.
    this.getCosmicEntityElementProvider().reset();
  }
  
  private CosmicEntityElementProvider getCosmicEntityElementProvider()
  {
    // The provider is created once per EntityProvider and reused for every later createEntity
    // default case and reset.
    if (_cosmicEntityElementProvider == null)
    {
      // getDir returns the app-private directory of that name and creates it if it does not exist,
      // so both paths are valid before the provider is constructed.
      File dexInternalStoragePath = _application.getDir("dex", Context.MODE_PRIVATE);
      File optimizedDexOutputPath = _application.getDir("outdex", Context.MODE_PRIVATE);
      
      // Absolute paths are passed so the provider does not depend on the current working
      // directory.
      _cosmicEntityElementProvider = new CosmicEntityElementProvider(dexInternalStoragePath.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath());
    }
    
    return _cosmicEntityElementProvider;
  } 
    
  /**
   * Stays null until the first default-branch creation or reset, and is then never reassigned.
   */
  private CosmicEntityElementProvider _cosmicEntityElementProvider;
  
  /**
   * Used only to look up the private directories handed to the cosmic provider.
   */
  private final TouchApplication _application;
}
