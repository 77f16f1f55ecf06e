/*
 * Configures a combo box filter on an offer presentation product list once the component is
 * initialized. It reads the party role id and the offer presentation definition from the container
 * component's static data. It then takes the product scope type from the definition's offer
 * presentation type and asks the product scope type repository whether that type is scheduled. For
 * an unscheduled type, clearing the filter is turned off; for a scheduled type, value 1 is
 * selected. If any input along the way is missing, setup stops and the combo box is left as it
 * was.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.combobox.ComboBox;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;

/**
 * Offer presentation product scope filter extension.
 */
public class OfferPresentationProductListFilterExtension extends BaseComponentCustomExtension
{
    public OfferPresentationProductListFilterExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData startingEntityData, int actionTypeId) throws Exception
    {
    
    }
    
    @Override
    public void afterInitialization() throws Exception
    {
        // The setup runs once, after initialization; no other hook in this class repeats it.
        this.setupFilter();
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
    public void beforeAction(EntityData startingEntityData, Action action) throws Exception
    {
    
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> listOnActionsDoneForIds) throws Exception
    {
        
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData startingEntityData, int actionTypeId)
    {
    
    }
    
    private ComboBox findControl()
    {
        ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
        // The control is whatever object this component's mediator holds, cast to ComboBox.
        return (ComboBox)mediator.getObject();
    }
    
    /**
     * Disables clearing the filter for unscheduled product scope types, otherwise selects the first value.
     */
    private void setupFilter()
            throws Exception
    {
        ComboBox comboBox = this.findControl();
        
        if (comboBox == null || this._component == null)
        {   
            return;
        }
        
        // Inputs come from the container component's static data, not from this component's own
        // data.
        EntityData staticData = this._component.getContainer().getContainerComponent().getStaticComponentData();
        
        //Nothing to do.
        if (staticData == null)
        {
            return;
        }
     
        //And get partyRoleId.
        Entity partyRole = EntityType.PartyRole.getEntity();
        // partyRoleId is only checked for null here, and its value is not used further.
        Integer partyRoleId = (Integer)staticData.getEntityValueFromDataCollection("Id", partyRole);
        
        //Ensure that partyRole id is not null.
        if(partyRoleId == null)
        {
            return;
        }
        
        Entity offerPresentationDefinitionEntity = EntityType.OfferPresentationDefinition.getEntity();
        OfferPresentationDefinition offerPresentationDefinition = 
                (OfferPresentationDefinition)staticData.getFirstElement(offerPresentationDefinitionEntity);
        
        if(offerPresentationDefinition == null)
        {
            return;
        }
        
        // The scope type is read through the definition's offer presentation type.
        Integer productScopeTypeId = offerPresentationDefinition.getOfferPresentationType().getProductScopeTypeId();
        
        if(productScopeTypeId == null)
        {
            return;
        }
        
        // The repository is created per call with a null argument.
        ProductScopeTypeRepository productScopeTypeRepository = new ProductScopeTypeRepository(null);
        boolean isTypeScheduled = productScopeTypeRepository.isTypeScheduled(productScopeTypeId);
        
        // Exactly one of the two settings is applied: unscheduled types cannot be cleared, and
        // scheduled types get value 1 selected.
        if(isTypeScheduled == false)
        {
            comboBox.setEnableClear(false);
        }
        else
        {
            comboBox.setSelectedValue(1);
        }
        
        
    }

}
