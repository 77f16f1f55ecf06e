/*
 * Adapts an offer presentation product list to its offer presentation type and to the product the
 * user picks. After initialization, a list whose type has content type id 9 is told to select its
 * item on its own when only one exists. On a click with that same content type, HTML presentation
 * fields and the customer party role of the current communication are added to the processed data.
 * When click listeners are about to be notified, the clicked product's id is used to resolve a
 * product scope object and its definition, which are written into the container's static data. The
 * offer presentation type is read from the data directly or, failing that, through the offer
 * presentation definition.
 */
package mobile.touch.component.extension;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.Component;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.validation.Binding;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.repository.HTMLFileChoiceListRepository;
import mobile.touch.repository.ProductScopeObjectRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

/**
 * Offer presentation product list extension.
 * 
 */
public class OfferPresentationProductListExtension extends BaseComponentCustomExtension

{
    /**
     * Entity ids used to build Entity keys directly, while other parts of this class go through
     * EntityType.
     */
    private static final int ProductCatalogEntryEntityId = 84;
    private static final int OfferPresenatationTypeEntitId = 411;
    private static final int OfferPresentationDefinitionEntityId  = 410;
    private static final int PartyRoleEntityId = 33;
    private static final int ProductScopeDefinitionEntityId = 256;
    private static final int ProductScopeObjectEntityId = 264;
    /**
     * Field names read from or written to entity data under the entities above.
     */
    private static final String PartyRoleIdMapping = "Id";
    private static final String ProductIdMapping = "ProductId";
    private static final String ProductScopeTypeIdMapping = "ProductScopeTypeId";
    private static final String ProductScopeObjectIdMapping = "ProductScopeObjectId";
    private static final String ProductScopeDefinitionIdMapping = "ProductScopeDefinitionId"; 

    public OfferPresentationProductListExtension(IComponent component)
    {
        super(component);
    }


    @Override
    public void afterAction(EntityData startingEntityData, int actionTypeId) throws Exception
    {
    
    }


    /**
     *Handle proper way of displaying defalt value when there is only one product to display.
     */
    @Override
    public void afterInitialization() throws Exception
    {
        //Get etities from static data.
        EntityData entityData = _component.getContainerComponentStaticData();
        //Obtain OfferPresentationType entity. 
        OfferPresentationType offerPresentationType = getOfferPresentationType(entityData);
        
        //Check if Offer Presentation type contaitn HTML file choice list.
        if(offerPresentationType != null && 
                Binding.objectsEqual(offerPresentationType.getOfferPresentationContentTypeId(), 9))
        {
            //If Content type is set to HTML File then set to every component mediatr property selectIfOnly to true.
            ((ComponentMultiRowListMediator)this.getComponent().getComponentObjectMediator()).setSelectIfOnly(true);
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        
    }
    
    @Override
    public boolean isReplaceAction(int actionTypeId) 
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData startingEntityData, int parameters) 
    { 
        
    } 
    
    @Override
    public void beforeOnActionsDone(List<Integer> listOnActionsDoneForIds) throws Exception
    {
        // Runs only when Click is among the pending notifications; a new Click Action is built
        // because this hook receives no action object.
        if(listOnActionsDoneForIds.contains(ObservableActionType.Click.getValue()))
        {
            Action action = new Action(ObservableActionType.Click.getValue());
            //Collect component data.
            CollectingDataRelation relation = ((Component)_component)
                    .getCollectingDataRelation(null, action);
            
            // Collects data through the container, using this component's collecting relation for
            // that Click action.
            EntityData componentData = _component.getContainer().getData(relation, action);
            Entity productCatalogEntryEntity = new Entity(ProductCatalogEntryEntityId);
            
            // productId stays null if the collected data holds no ProductCatalogEntry ProductId,
            // and it is passed on as is.
            Integer productId = 
                    (Integer)componentData.getEntityValueFromDataCollection(ProductIdMapping, productCatalogEntryEntity);
            
            addFieldsToComponentStaticData(productId);
        }
    }


    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
            throws Exception
    { 
        // Only clicks are handled, and the content type check is the same one afterInitialization
        // uses.
        if(action.getActionTypeId() == ActionType.Click.getValue())
        {
            //Get etities from static data.
            EntityData entityData = _component.getContainerComponentStaticData();
            //Obtain OfferPresentationType entity. 
            OfferPresentationType offerPresentationType = getOfferPresentationType(entityData);
            
            //Check if Offer Presentation type contaitn HTML file choice list.
            if(offerPresentationType != null && 
                    Binding.objectsEqual(offerPresentationType.getOfferPresentationContentTypeId(), 9))
            { 
                //If Content type is set to HTML File then add entity element according to selected product. 
                ProductCatalogEntry product = (ProductCatalogEntry)componentData
                        .getFirstElement(EntityType.ProductCatalogEntry.getEntity());
                
                // Stays null when the data holds no product, which makes UIHasAnyValidValue 0
                // below.
                AttributeHTMLValue htmlPresentatin = null;
                if(product != null)
                {
                    //Set from OfferPresentation .
                    product.setFromOfferPresentation(true);
                    //Get HTML presentation object.
                    htmlPresentatin = 
                            HTMLFileChoiceListRepository
                                .getHTMLPresentationFromProductCatalogEntryOfferPresentation(product);
                }
                
                //Set HTML presentation fields in component data.
                Integer uiHasAnyValiValue = htmlPresentatin == null ? 0 : htmlPresentatin.getUIHasAnyValidValue();
                // Example: with no product, or with no HTML presentation found for it,
                // UIHasAnyValidValue is 0; otherwise it takes the value from the found
                // presentation.
                componentData.setValue(EntityType.AttributeValueHTMLPresentation.getEntity(), 
                        "UIHasAnyValidValue", 
                        uiHasAnyValiValue);
                // Records that the HTML presentation belongs to the ProductCatalogEntry entity
                // type.
                componentData.setValue(EntityType.AttributeValueHTMLPresentation.getEntity(),
                        "EntityId",
                        EntityType.ProductCatalogEntry.getValue());
                
                // The communication execution comes from the container's static data, not from the
                // clicked data.
                CommunicationExecution communicationExecution = (CommunicationExecution)entityData.getFirstElement(EntityType.CommunicationExecution.getEntity());
                if (communicationExecution != null)
                {
                    Communication communication = communicationExecution.getCommunication();
                    if (communication != null)
                    {
                        Integer customerPartyRoleId = communication.getCustomerPartyRoleId();
                        // The customer party role is looked up by id and added only if found; a
                        // missing execution, communication or role just skips this step.
                        PartyRole customerPartyRole = PartyRole.find(customerPartyRoleId);
                        if (customerPartyRole != null)
                        {
                            componentData.addEntityElement(customerPartyRole);
                        }
                    }
                }
            }
        }
            
        // Returns null, because all changes were made in componentData itself.
        return null;
    }

    @Override
    public void beforeAction(EntityData startingEntityData, Action action) throws Exception
    {
    
    }
    
    /**
     * Add additional fields to static component data.
     * @throws Exception {@link Exception}
     */
    private void addFieldsToComponentStaticData(Integer productId) throws Exception
    {
        // Inputs are read from, and results written to, this same EntityData object.
        EntityData entityData = _component.getContainerComponentStaticData();
         
        Entity offerPresentationTypeEntity = new Entity(OfferPresenatationTypeEntitId);
        Integer productScopeTypeId = (Integer)entityData.getValue(offerPresentationTypeEntity, ProductScopeTypeIdMapping);
       
        // If the offer presentation type has no product scope type id, nothing is resolved or
        // written.
        if(productScopeTypeId != null)
        {
            //Get OfferPresentationDefinition from entityData.
            Entity offerPresentationDefinitionEntity = new Entity(OfferPresentationDefinitionEntityId);
            OfferPresentationDefinition offerPresentationDefinition = 
                    (OfferPresentationDefinition)entityData.getFirstElement(offerPresentationDefinitionEntity);
            //Get partyRole Id from mapping.
            Integer partyRoleId = (Integer)entityData.getEntityValueFromDataCollection(PartyRoleIdMapping, new Entity(PartyRoleEntityId));
            //Get ProductScopeObjectId
            ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
            
            Date currentDate = new Date();
            // Resolves the scope object from the party role, scope type, current date, definition
            // and clicked product, using a repository created per call with a null argument.
            Integer productScopeObjectId = productScopeRepository.getProductScopeObjectId(partyRoleId, 
                    productScopeTypeId, 
                    currentDate, 
                    offerPresentationDefinition, 
                    productId);
            
            //Add ProductScopeObjectId to component static data.
            Entity productScopeObjectEntity = new Entity(ProductScopeObjectEntityId);
            EntityField productScopeObjectNameField = new EntityField(productScopeObjectEntity, ProductScopeObjectIdMapping); 
            // The scope object id is stored first and then used to look up the scope definition
            // id, which is stored next.
            entityData.setValue(productScopeObjectNameField, productScopeObjectId);

            //Get ProductScopeDefinitionId.
            ProductScopeObjectRepository productScopeObjectRepository = new ProductScopeObjectRepository(null);
            Integer productScopeDefinitionId = productScopeObjectRepository.getProductScopeDefinitionId(productScopeObjectId);
            
            //Add ProductScopeDefinitionId to component static data.
            Entity productScopeDefininitionEntity = new Entity(ProductScopeDefinitionEntityId);
            EntityField productScopeDefinitionIdField = new EntityField(productScopeDefininitionEntity, ProductScopeDefinitionIdMapping); 
            entityData.setValue(productScopeDefinitionIdField, productScopeDefinitionId);
        }
    }
    
    /**
     * Gets offer presentation type.
     * @param entityData Entity data.
     * @return Offer presentation type.
     */
    private  OfferPresentationType getOfferPresentationType(EntityData entityData)
    {
        // Prefers an OfferPresentationType element in the data and otherwise falls back to the
        // type of the first OfferPresentationDefinition. It returns null if neither is found.
        OfferPresentationType offerPresentationType = (OfferPresentationType)entityData
                .getFirstElement(EntityType.OfferPresentationType.getEntity());
        
        if(offerPresentationType == null)
        {
            OfferPresentationDefinition offerPresentationDefinition = (OfferPresentationDefinition)entityData
                    .getFirstElement(EntityType.OfferPresentationDefinition.getEntity());
            
            if(offerPresentationDefinition != null)
            {
                offerPresentationType = offerPresentationDefinition.getOfferPresentationType();
            }
        }
        
        return offerPresentationType;
    }


}
