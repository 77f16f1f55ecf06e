/*
 * Mediates one item of a context menu. Attributes set its image, text and presentation. initialize
 * wires the item's click callback to report a Click action to the owning component, and applies
 * auto-binding when the component has an entity for it. A Click action arriving from outside
 * selects the item programmatically.
 */
package neon.core.component.componentmediator;

import android.graphics.drawable.Drawable;

import zallatia.common.FontManager;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentContextMenuItemMediator extends NeoNComponentObjectMediator
{
    @Override
    public void doAction(Action action, EntityData dataBuffor)throws Exception
    {
        ContextMenuItem contextMenuItem = getControl();
        if(!doCommonAction(action, dataBuffor))
        {
            // Only Click is handled beyond the common actions; it calls selected() as if the item
            // had been picked, and any other type fails with a translated error.
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Click:
                    contextMenuItem.selected();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("c9d3c071-68d2-47ac-bdc0-bea3943e2bc0", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value)
    {
        _control = (ContextMenuItem)value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception{
        ContextMenuItem ctMI = getControl();
        initialize();
        ctMI.setOnItemClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int position) throws Exception
            {
                // User clicks are not handled here: each is forwarded to the component as an
                // observable Click action, whatever the position.
                passActionToComponent(ObservableActionType.Click);
            }
        });
        setLayoutProperties(controlContainer, layoutData);
        IComponent component = getComponent();
        IEntityElement entityToAutoBind = component.getEntityToAutoBind();
        // Auto-binding runs only when the component supplies an entity; without one, the item
        // keeps its attribute values.
        if(entityToAutoBind != null)
            ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
    }

    @Override
    public void setObjectProperty(int attributeType, String value) throws Exception{
        Attribute attr = Attribute.getType(attributeType);
        // Common control attributes are taken first; only unhandled ones fall through to the
        // item-specific switch, whose default throws.
        if(setControlProperty(attr, value)) return;

        ContextMenuItem ctMI = getControl();

        switch (attr){
            case Image:
                // One image id yields two drawables: the normal one for the menu and a
                // density-scaled one for the swipe menu.
                int imageId = Integer.parseInt(value);
                Drawable drawableImage = getDrawable(imageId);
                ctMI.setImage(drawableImage);
                drawableImage = getDrawableUsingDeviceDensity(imageId);
                ctMI.setSwipeMenuImage(drawableImage);
                break;
            case TextValue:
                ctMI.setText(value);
                break;
            case TextSize:
                // The stored size is scaled by DisplayMeasure for the current display before it is
                // applied.
                float fontSize = DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value));
                ctMI.setTextSize(fontSize);
                break;
            case TextColor:
                ctMI.setTextColor(Integer.parseInt(value));
                break;
            case TextStyle:
                int fontId = Integer.parseInt(value);
                // The number is a font id resolved through FontManager, not a style flag.
                ctMI.setTextStyle(FontManager.getInstance().getFont(fontId));
                break;
            case ContextActionPresentationType:
                int contextActionPresentationTypeId = Integer.valueOf(value);
                ctMI.setContextActionPresentationType(ContextActionPresentationType.getType(contextActionPresentationTypeId));
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b9e040f-9869-41ff-8882-4dbadd9527b8", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    private ContextMenuItem getControl(){
        return (ContextMenuItem)_control;
    }
}
