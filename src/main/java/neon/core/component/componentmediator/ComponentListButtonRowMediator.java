/*
 * Connects a ListButtonRow control to its component. It runs actions sent from the component on
 * the control, applies attribute values to it, and forwards user clicks back to the component as
 * Click events. Shared actions and attributes are first offered to the base mediator's
 * doCommonAction and setControlProperty, and only the ones they decline are handled here. Anything
 * still unknown raises an error whose message is looked up in the Dictionary. The control lives in
 * the inherited _control field, set through setObject, which has to happen before initialize or
 * doAction cast and use it.
 */
package neon.core.component.componentmediator;

import android.graphics.Bitmap;
import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.multirowlist.ListButtonRow;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentListButtonRowMediator extends NeoNComponentObjectMediator {

    /**
     * Action ids the base mediator declines are mapped through ActionType. Click calls
     * performClick on the control, and ActionTypeSetAlgorithmDefaultValue recomputes the default
     * value; any other type throws.
     */
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception {
        ListButtonRow control = getControl();

        if (!doCommonAction(action, entityData)) {

            switch (ActionType.getType(action.getActionTypeId())) {
                case Click:
                    control.performClick();
                    break;
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }

        }
    }

    @Override
    public Object getObject() {
        return _control;
    }

    @Override
    public void setObject(Object object) {
        _control = (ListButtonRow) object;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        ListButtonRow control = getControl();

        initialize();

        control.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // onSingleClick cannot throw checked exceptions, so a failure while forwarding
                // Click is reported through ExceptionHandler instead of escaping the UI callback.
                try {
                    ComponentListButtonRowMediator.this.passActionToComponent(ObservableActionType.Click);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        });

        // Layout from the container and layout data is applied last, after base initialization and
        // the click listener.
        setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int propertyId, String value) throws Exception {
        Attribute attributeType = Attribute.getType(propertyId);

        if (!setControlProperty(attributeType, value)) {
            ListButtonRow control = (ListButtonRow) _control;

            switch (attributeType) {
                case TextValue:
                    control.setText(value);
                    break;
                case Image:
                    // Image values are integer bitmap ids handed to the base mediator's getBitmap;
                    // a non-numeric string such as "logo" makes parseInt throw
                    // NumberFormatException.
                    Bitmap bitmap = getBitmap(Integer.parseInt(value));
                    control.setBitmap(bitmap);
                    break;
                case GroupByMapping:
                    control.setMapping(value);
                    break;
                case Value:
                    // Value is parsed as a float and truncated toward zero by the cast, so "3.9"
                    // becomes 3 and "-2.5" becomes -2.
                    control.setMappingValue((int) Float.parseFloat(value));
                    break;
                case TextColor:
                    // Parsed with Integer.parseInt, so the colour must be a signed decimal within
                    // int range; "4278190080" would throw NumberFormatException.
                    control.setTextColor(Integer.parseInt(value));
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * Typed view of _control, which setObject has already restricted to ListButtonRow.
     */
    private ListButtonRow getControl() {
        return (ListButtonRow) _control;
    }
}
