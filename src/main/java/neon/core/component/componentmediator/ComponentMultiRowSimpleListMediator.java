/*
 * Configures the simpler multi-row list variant on top of the shared base mediator and adds an
 * action button on list sections. The button's icon and enabled state come from attributes, and a
 * tap on it is forwarded to the component as a SectionClick event.
 */
package neon.core.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.layout.LayoutData;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.multirowlist.MultiRowList;

import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentMultiRowSimpleListMediator extends ComponentMultiRowListBaseMediator {

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {

        MultiRowList control = getControl();

        // The section button listener is attached only after the base initialization completes.
        super.initialize(controlContainer, layoutData);

        control.setOnSectionActionButtonClicked(new OnItemClicked() {
            @Override
            public void itemClicked(int param) throws Exception {
                passActionToComponent(ObservableActionType.SectionClick);
            }
        });

    }

    @Override
    public void setObjectProperty(int propertyId, String value) throws Exception {
        Attribute attributeType = Attribute.getType(propertyId);

        MultiRowList control = (MultiRowList) _control;
        switch (attributeType) {
            case MultirowListSectionButtonIcon:

                // The icon is given as an integer binary data id; any other string throws
                // NumberFormatException.
                control.setSectionActionButtonBinaryDataId(Integer.parseInt(value));
                break;
            case ShowActionButtonOnSection:
                control.setSectionActionButtonEnabled(BooleanTools.getBooleanValue(value));
                break;
            default:
                super.setObjectProperty(propertyId, value);
        }
    }
}
