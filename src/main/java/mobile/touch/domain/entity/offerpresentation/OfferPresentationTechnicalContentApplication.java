/*
 * Holds the settings of an action tied to a technical content of an offer presentation, as an
 * entity element made of getters and setters. The settings come in pairs: an action value, action
 * type, property, container base and original component id, each with an internal counterpart,
 * plus a flag for closing the container. getAsDefaultContainerAction copies these settings into a
 * new DefaultContainerAction; the record's own id and its technical content id are not copied.
 * Instances are bound to the OfferPresentationTechnicalContentApplication entity through the base
 * constructor.
 */
package mobile.touch.domain.entity.offerpresentation;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

import neon.core.entity.DefaultContainerAction;

public class OfferPresentationTechnicalContentApplication
    extends TouchEntityElement
{
    
    /**
     * Entity metadata shared by all instances and passed to the base constructor.
     */
    private static final Entity _entity = EntityType.OfferPresentationTechnicalContentApplication.getEntity();

    private String _actionValue;
    /**
     * Boxed, so it may be null; it is passed to the container action as it stands.
     */
    private Boolean _closeContainer;
    private Integer _componentActionTypeId;
    private Integer _componentPropertyId;
    private Integer _containerBaseId;
    /**
     * Internal counterparts of the action settings above, each passed to the matching internal
     * setter of the container action.
     */
    private String _internalActionValue;
    private Integer _internalComponentActionTypeId;
    private Integer _internalComponentPropertyId;
    private Integer _internalContainerBaseId;
    private Integer _internalOriginalComponentId;
    /**
     * Identity of this record and of the technical content it belongs to; neither is passed into
     * the container action.
     */
    private Integer _offerPresentationTechnicalContentApplicationId;
    private Integer _offerPresentationTechnicalContentId;
    private Integer _originalComponentId;
  
    public OfferPresentationTechnicalContentApplication()
    {
        super(_entity);
    }
    
    public String getActionValue()
    {
        return _actionValue;
    }

    public void setActionValue(String actionValue)
    {
        _actionValue = actionValue;
    }
    
    /**
     * Builds a new action on each call and passes all eleven action fields as they stand, nulls
     * included.
     */
    public DefaultContainerAction getAsDefaultContainerAction()
    {
        DefaultContainerAction result = new DefaultContainerAction();
        
        result.setActionValue(_actionValue);
        result.setCloseContainer(_closeContainer);
        result.setComponentActionTypeId(_componentActionTypeId);
        result.setComponentPropertyId(_componentPropertyId);
        result.setContainerBaseId(_containerBaseId);
        result.setInternalActionValue(_internalActionValue);
        result.setInternalComponentActionTypeId(_internalComponentActionTypeId);
        result.setInternalComponentPropertyId(_internalComponentPropertyId);
        result.setInternalContainerBaseId(_internalContainerBaseId);
        result.setInternalOriginalComponentId(_internalOriginalComponentId);
        result.setOriginalComponentId(_originalComponentId);
                
        return result;
    }
    
    public Boolean getCloseContainer()
    {
        return _closeContainer;
    }

    public void setCloseContainer(Boolean closeContainer)
    {
        _closeContainer = closeContainer;
    }

    public Integer getComponentActionTypeId()
    {
        return _componentActionTypeId;
    }

    public void setComponentActionTypeId(Integer componentActionTypeId)
    {
        _componentActionTypeId = componentActionTypeId;
    }

    public Integer getComponentPropertyId()
    {
        return _componentPropertyId;
    }

    public void setComponentPropertyId(Integer componentPropertyId)
    {
        _componentPropertyId = componentPropertyId;
    }

    public Integer getContainerBaseId()
    {
        return _containerBaseId;
    }

    public void setContainerBaseId(Integer containerBaseId)
    {
        _containerBaseId = containerBaseId;
    }

    public String getInternalActionValue()
    {
        return _internalActionValue;
    }

    public void setInternalActionValue(String internalActionValue)
    {
        _internalActionValue = internalActionValue;
    }

    public Integer getInternalComponentActionTypeId()
    {
        return _internalComponentActionTypeId;
    }

    public void setInternalComponentActionTypeId(Integer internalComponentActionTypeId)
    {
        _internalComponentActionTypeId = internalComponentActionTypeId;
    }

    public Integer getInternalComponentPropertyId()
    {
        return _internalComponentPropertyId;
    }

    public void setInternalComponentPropertyId(Integer internalComponentPropertyId)
    {
        _internalComponentPropertyId = internalComponentPropertyId;
    }

    public Integer getInternalContainerBaseId()
    {
        return _internalContainerBaseId;
    }

    public void setInternalContainerBaseId(Integer internalContainerBaseId)
    {
        _internalContainerBaseId = internalContainerBaseId;
    }

    public Integer getInternalOriginalComponentId()
    {
        return _internalOriginalComponentId;
    }

    public void setInternalOriginalComponentId(Integer internalOriginalComponentId)
    {
        _internalOriginalComponentId = internalOriginalComponentId;
    }

    public Integer getOfferPresentationTechnicalContentApplicationId()
    {
        return _offerPresentationTechnicalContentApplicationId;
    }

    public void setOfferPresentationTechnicalContentApplicationId(Integer offerPresentationTechnicalContentApplicationId)
    {
        _offerPresentationTechnicalContentApplicationId = offerPresentationTechnicalContentApplicationId;
    }

    public Integer getOfferPresentationTechnicalContentId()
    {
        return _offerPresentationTechnicalContentId;
    }

    public void setOfferPresentationTechnicalContentId(Integer offerPresentationTechnicalContentId)
    {
        _offerPresentationTechnicalContentId = offerPresentationTechnicalContentId;
    }

    public Integer getOriginalComponentId()
    {
        return _originalComponentId;
    }

    public void setOriginalComponentId(Integer originalComponentId)
    {
        _originalComponentId = originalComponentId;
    }

}
