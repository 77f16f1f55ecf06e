/*
 * Connects an AttributeBagListView control to the component framework, turning actions from
 * doAction and attributes from setObjectProperty into calls on the control or on
 * AttributeBagService. Binding an entity stores it in _entity, hooks a reload callback onto it
 * when it supports attributes, and fills the control with attribute values built by the service.
 * The stored entity is shared by binding, reloading and the default-value action. setObject must
 * have supplied the control before any population runs.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import java.util.List;

import mobile.touch.controls.attributebag.AttributeBagListView;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.OnReloadAttributes;
import mobile.touch.service.AttributeBagService;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentAttributeBagListViewMediator extends NeoNComponentObjectMediator
{

	private TouchPersistanceEntityElement _entity;

    private final AttributeBagService _service = new AttributeBagService();

    /**
     * Registered on bound entities, this callback re-runs population against whatever _entity
     * holds at that moment. Failures go to ExceptionHandler rather than propagating, because this
     * override declares no checked exceptions.
     */
    private OnReloadAttributes _onReloadAttributes = new OnReloadAttributes()
    {
        @Override
        public void onReload()
        {
            try
            {
                ComponentAttributeBagListViewMediator
                        .this.populateControlWithData();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    @Override
	public void doAction(Action action, EntityData data) throws Exception
	{
		// Common actions are tried first. Only when doCommonAction returns false is the action
		// type matched here, and any unmatched type throws a dictionary-translated error.
		if (doCommonAction(action, data) == false)
		{
			switch (ActionType.getType(action.getActionTypeId()))
			{
                case SetBindEntity:
                {
                    this.handleBindEntity(data);
                    break;
                }
                case ActionTypeSetAlgorithmDefaultValue:
                {
                    // The inherited default calculation runs first, followed by the per-attribute
                    // calculation done through the service.
                    this.calculateDefaultValue();
                    this.calculateDefaultValueAlgorithmForAllAttributes(data);
                    break;
                }

				default:
					throw new Exception(Dictionary.getInstance().translate("436f5c36-df3f-4840-8346-e2692b9214a5",
						"Podana akcja nie jest obsługiwana.", ContextType.Error));
			}
		}
	}

	@Override
	public Object getObject()
	{
		return this._control;
	}

	@Override
	public void setObject(Object value)
	{
		this._control = (AttributeBagListView)value;
	}

	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		this.initialize();

		this.setLayoutProperties(controlContainer, layoutData);
	}
	
	@Override
	public void setObjectProperty(int attributeId, String value) throws LibraryException
	{
		Attribute attribute = Attribute.getType(attributeId);
		
		// Shared control properties are tried first. Only when setControlProperty returns false
		// are the two attributes specific to this control handled.
		if (this.setControlProperty(attribute, value) == false)
		{
			boolean handled = true;

			AttributeBagListView control = this.getControl();

			// For a null value, handled stays true, so the attribute is silently ignored rather
			// than rejected.
			if (value != null)
			{
				switch (attribute)
				{
					case DefaultSortEnabled:
					{
						control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
						break;
					}
					case ClassificationDefinitionIdentifier:
					{
						// Integer.valueOf turns "12" into identifier 12 but throws
						// NumberFormatException for text such as "abc".
						control.setClassificationDefinitionIdentifier(Integer.valueOf(value));
						break;
					}
					default:
					{
						handled = false;
					}
				}
			}
			
			if (handled == false)
			{
				throw new LibraryException(Dictionary.getInstance().translate("cfc8d74f-93c5-49ab-b62a-7bb9ebe5bb0e",
					"Nieobsługiwany atrybut kontrolki.", ContextType.Error));
			}
		}
	}

	private void calculateDefaultValueAlgorithmForAllAttributes(EntityData data) throws Exception 
	{
		// The entity from the action data wins and the bound _entity is the fallback. When both
		// are null, no calculation happens.
		TouchPersistanceEntityElement entity = this.getEntity(data);
		
		if (entity == null)
		{
			entity = _entity;
		}
		
		if (entity != null)
		{
			IContainer container = this.getComponent().getContainer();
	
			_service.calculateDefaultValueAlgorithmForAllAttributes(container, entity);
		}
	}
	
	private AttributeBagListView getControl()
	{
		return (AttributeBagListView)this._control;
	}

	private TouchPersistanceEntityElement getEntity(EntityData data)
	{
		TouchPersistanceEntityElement result = null;
		
		if (data != null)
		{
			// Only the first entity counts. A first entity that is not a
			// TouchPersistanceEntityElement raises ClassCastException.
			result = (TouchPersistanceEntityElement)data.getFirstEntity();
		}
		
		return result;
	}

	private void handleBindEntity(EntityData data) throws Exception
    {
        _entity = this.getEntity(data);

        // instanceof is false for null, so binding without data sets _entity to null and registers
        // no callback, yet still repopulates the control.
        if (_entity instanceof AttributeSupportBaseEntityElement)
        {
            ((AttributeSupportBaseEntityElement)_entity).setOnReloadAttributes(_onReloadAttributes);
        }

        this.populateControlWithData();
    }

	private void populateControlWithData() throws Exception
	{
		AttributeBagListView control = this.getControl();
		IContainer container = this.getComponent().getContainer();
		
		// The rules context is set before the data source, and either call may receive a null
		// _entity.
		control.setRulesContext(_entity);
		
		List<AttributeValue> collection = _service.createAttributeDataSource(container, _entity);
		control.setDataSource(collection, _entity);
	}
}
