/*
 * Connects an InventoryDocumentChoiceView control to the component framework by storing it,
 * routing actions and attribute values to it, and applying layout on initialize. Actions and
 * attributes go first to the base class's common handlers. Only when those return false does this
 * mediator handle Refresh or DefaultSortEnabled itself, and any other case throws a translated
 * exception.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.controls.document.InventoryDocumentChoiceView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentInventoryDocumentChoiceViewMediator extends NeoNComponentObjectMediator
{

    @Override
    public void doAction(Action action, EntityData data) throws Exception
    {
        InventoryDocumentChoiceView control = this.getControl();

        // A false result means the base class did not handle the action, so only then is the type
        // checked here; Refresh passes the entity data straight to the control.
        if (this.doCommonAction(action, data) == false)
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Refresh:
                    control.refresh(data);
                    break;

                default:
                    throw new Exception(Dictionary.getInstance().translate("5699fed6-f854-4a82-b114-fa59d51b07a2", "Podana akcja nie jest obsługiwana.",
                            ContextType.Error));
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
        // The cast throws ClassCastException for any other object type, which lets getControl cast
        // without a check.
        this._control = (InventoryDocumentChoiceView)value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        // Base initialization runs before the layout properties from the container and layout data
        // are applied.
        this.initialize();

        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws LibraryException
    {
        Attribute attribute = Attribute.getType(attributeId);

        if (this.setControlProperty(attribute, value) == false)
        {
            // Because handled starts as true, a null value for an attribute the base did not take
            // causes no exception and no change. For example, DefaultSortEnabled with null is
            // accepted, while an unknown attribute with a non-null value throws.
            boolean handled = true;
            InventoryDocumentChoiceView control = this.getControl();

            if (value != null)
            {
                switch (attribute)
                {
                    case DefaultSortEnabled:
                        control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
                        break;

                    default:
                        handled = false;
                        break;
                }
            }

            if (handled == false)
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                        "2c0f6c58-206b-4394-93ed-3091eca518ab", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private InventoryDocumentChoiceView getControl()
    {
        return (InventoryDocumentChoiceView)this._control;
    }
}
