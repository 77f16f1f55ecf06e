/*
 * Connects a PanelButton control to the component framework. initialize wires a single-click
 * listener that forwards Click to the component, then applies layout. setObjectProperty offers
 * each attribute to the shared control handler first, then handles orientation, gravity, style,
 * weight, read-only state and an action bar icon. doAction handles shared actions and
 * default-value calculation; any other action type throws.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.buttons.PanelButton;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentPanelButtonMediator extends ComponentControlContainerObjectMediator
{
    @Override
    public void doAction(Action action, EntityData actionEntityData) throws Exception
    {
        // Only when doCommonAction returns false is the type checked here; anything except
        // default-value calculation throws.
        if (!doCommonAction(action, actionEntityData))
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("90affc6c-294b-4dff-bf03-f7e504798f9a", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object control)
    {
        // Any object other than a PanelButton fails with a ClassCastException.
        _control = (PanelButton)control;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        PanelButton control = getControl();

        initialize();

        // onSingleClick cannot throw checked exceptions, so failures while passing Click to the
        // component are caught and handed to ExceptionHandler instead of being propagated.
        control.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    passActionToComponent(ObservableActionType.Click);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int attributeId, String attributeValue) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        if (!setControlProperty(attribute, attributeValue))
        {
            boolean isAttributeValid = true;
            PanelButton control = getControl();

            // A null value leaves isAttributeValid true, so it is accepted for any attribute and
            // changes nothing.
            if (attributeValue != null)
            {
                switch (attribute)
                {
                    case Orientation:
                        // Integer.decode also accepts hex and octal forms, so "0x10" gives 16 and
                        // "010" gives 8, unlike the parseInt calls used for the other attributes.
                        int val = Integer.decode(attributeValue);
                        control.setOrientation(val);
                        break;
                    case HorizontalGravity:
                        control.setHorizontalGravity(Integer.parseInt(attributeValue));
                        break;
                    case VerticalGravity:
                        control.setVerticalGravity(Integer.parseInt(attributeValue));
                        break;
                    case ButtonStyle:
                        int styleId = Integer.parseInt(attributeValue);
                        ButtonStyle style = ButtonStyle.getType(styleId);
                        control.setButtonStyle(style);
                        break;
                    case Weight:
                        int weight = Integer.parseInt(attributeValue);
                        control.setWeight(weight);
                        break;
                    case IsReadOnly:
                        boolean isReadOnly;
                        // Read-only is parsed as an integer, not a boolean: "0" enables the
                        // button, "2" disables it, and "true" throws NumberFormatException.
                        if (Integer.parseInt(attributeValue) != 0)
                            isReadOnly = true;
                        else
                            isReadOnly = false;
                        control.setEnabled(!isReadOnly);
                        break;

                    case IconInActionBar:
                    {
                        // This sets the icon of the activity's action bar custom view rather than
                        // the button itself, so that custom view must implement
                        // IActionBarCustomView.
                        ActionBar actionBar = getActivity().getActionBar();
                        IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();

                        int imageId = Integer.parseInt(attributeValue);

                        Drawable actionBarIco;
                        actionBarIco = getDrawable(imageId);
                        actionBarCustomView.setIcoImage(actionBarIco);
                        break;
                    }

                    default:
                        isAttributeValid = false;
                }
            }

            // Attributes not handled by the shared handler or by this switch end in this
            // exception.
            if (!isAttributeValid)
                throw new LibraryException(Dictionary.getInstance().translate("b66ba36d-158d-4fb7-915d-a3d5e394419c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    private PanelButton getControl()
    {
        return (PanelButton)_control;
    }
}
