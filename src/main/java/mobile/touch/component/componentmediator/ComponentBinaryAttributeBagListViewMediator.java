/*
 * Connects a BinaryAttributeBagListView control to the component framework. The control comes in
 * through setObject, attributes set by id arrive through setObjectProperty, and actions arrive
 * through doAction. Binding an entity stores it in a field and, when the entity supports
 * attributes, registers a reload callback on it. The control is then filled with a list that
 * BinaryAttributeBagService builds from that entity. The stored entity is shared by the bind
 * handler and the callback, so each reload rebuilds the list from the entity bound last.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.BackgroundStyle;

import java.util.List;

import mobile.touch.controls.attributebag.BinaryAttributeBagListView;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.OnReloadBinaryAttributes;
import mobile.touch.service.BinaryAttributeBagService;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentBinaryAttributeBagListViewMediator
        extends NeoNComponentObjectMediator
{
    private TouchPersistanceEntityElement _entity;
    /**
     * One service instance is created per mediator and reused for every rebuild of the data
     * source.
     */
    private final BinaryAttributeBagService _service;

    private OnReloadBinaryAttributes _onReloadBinaryAttributes;

    //region Constructor

    public ComponentBinaryAttributeBagListViewMediator()
    {
        super();
        this._service = new BinaryAttributeBagService();
        // When the entity asks for a reload, this rebuilds the list and hands any failure to
        // ExceptionHandler, so nothing is thrown back to the entity.
        this._onReloadBinaryAttributes = new OnReloadBinaryAttributes()
        {
            @Override
            public void onReload()
            {
                try
                {
                    populateControlWithData();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        };
    }

    //endregion

    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        // The base class gets the first chance at the action; the type switch runs only when
        // doCommonAction returns false.
        boolean commonAction = this.doCommonAction(action, entityData);

        if (!commonAction)
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case SetBindEntity:
                {
                    this.handleBindEntity(entityData);
                    break;
                }
                case ActionTypeSetAlgorithmDefaultValue:
                {
                    calculateDefaultValue();
                    break;
                }
                default:
                {
                    // Any other action type fails with a translated error message.
                    throw new Exception(Dictionary.getInstance().translate("bbfe4f01-b497-4751-8732-af399eef42a9", "Podana akcja nie jest obsługiwana.", ContextType.Error));
                }
            }
        }
    }

    @Override
    public Object getObject()
    {
        return this._control;
    }

    @Override
    public void setObject(Object neoNObject)
    {
        // Casting here means an object of any other type fails with ClassCastException when it is
        // set, not on later use.
        this._control = (BinaryAttributeBagListView)neoNObject;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        // Base initialization runs before the layout properties are applied.
        this.initialize();
        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int attribute, String value) throws LibraryException
    {
        Attribute attributeType = Attribute.getType(attribute);

        // The base class handles shared attributes first and returns true when it has consumed
        // one; only the remaining attributes reach the switch below.
        if (!this.setControlProperty(attributeType, value))
        {
            boolean isKnownAttribute = true;

            BinaryAttributeBagListView control = this.getControl();

            // A null value skips the switch and leaves isKnownAttribute true, so a null is
            // accepted for any attribute without changing the control.
            if (value != null)
            {
                switch (attributeType)
                {
                    case BackgroundStyle:
                    {
                        // The value is parsed as an integer id, so non-numeric text throws
                        // NumberFormatException.
                        BackgroundStyle style = BackgroundStyle.getType(Integer.valueOf(value));
                        control.setBackgroundStyle(style);
                        break;
                    }
                    case DefaultSortEnabled:
                    {
                        control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
                        break;
                    }
                    default:
                    {
                        isKnownAttribute = false;
                        break;
                    }
                }
            }

            // Reached only for a non-null value of an attribute that neither the base class nor
            // the switch handles.
            if (!isKnownAttribute)
            {
                throw new LibraryException(Dictionary.getInstance().translate("8debe471-4c02-4f71-92aa-c80bfb33b9d6", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private BinaryAttributeBagListView getControl()
    {
        return (BinaryAttributeBagListView)this._control;
    }

    private TouchPersistanceEntityElement getEntity(EntityData entityData)
    {
        // A null entityData gives a null entity, and only the first entity is used.
        TouchPersistanceEntityElement result = null;

        if (entityData != null)
        {
            result = (TouchPersistanceEntityElement) entityData.getFirstEntity();
        }

        return result;
    }

    //region On Action Handlers

    private void handleBindEntity(EntityData entityData) throws Exception
    {
        _entity = getEntity(entityData);

        // instanceof is false for null, so a null entity skips registration, yet the control is
        // still populated with a null entity.
        if (this._entity instanceof AttributeSupportBaseEntityElement)
        {
            ((AttributeSupportBaseEntityElement)_entity).setOnReloadBinaryAttributes(this._onReloadBinaryAttributes);
        }

        //bind data src
        this.populateControlWithData();
    }

    /**
     * Sets the rules context to the current entity, then replaces the data source with a list the
     * service builds from it. Called on binding and on every reload.
     */
    private void populateControlWithData() throws Exception
    {
        BinaryAttributeBagListView control = this.getControl();
        control.setRulesContext(_entity);
        List<AttributeValue> collection = this._service.createAttributeDataSource(this._entity);
        control.setDataSource(collection);
    }

    //endregion
}
