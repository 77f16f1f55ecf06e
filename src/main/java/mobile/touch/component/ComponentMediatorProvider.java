/*
 * Turns a numeric component object type id into a presentation type and builds the matching
 * mediator object for it, so callers that work through the provider interface get a concrete
 * mediator without knowing its class. The single method resolves the id with
 * ComponentPresentationType.getType, switches over the resulting constant, and either returns a
 * newly constructed mediator or throws when no case matches. No state is kept between calls, and
 * there is no required call order.
 */
package mobile.touch.component;

import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.IComponentObjectMediatorProvider;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import mobile.touch.component.componentmediator.ComponentActionSchemaFilterMediator;
import mobile.touch.component.componentmediator.ComponentAddressCollectionBagListViewMediator;
import mobile.touch.component.componentmediator.ComponentAttributeBagListViewMediator;
import mobile.touch.component.componentmediator.ComponentAttributeFilterListBagMediator;
import mobile.touch.component.componentmediator.ComponentBinaryAttributeBagListViewMediator;
import mobile.touch.component.componentmediator.ComponentBinaryFileViewMediator;
import mobile.touch.component.componentmediator.ComponentCommunicationGoalViewMediator;
import mobile.touch.component.componentmediator.ComponentContractRoleBagListViewMediator;
import mobile.touch.component.componentmediator.ComponentDocumentPartySummaryListViewMediator;
import mobile.touch.component.componentmediator.ComponentEmailAddressesViewMediator;
import mobile.touch.component.componentmediator.ComponentGeoAddressesViewMediator;
import mobile.touch.component.componentmediator.ComponentInventoryDocumentChoiceViewMediator;
import mobile.touch.component.componentmediator.ComponentLackActivityFilterMediator;
import mobile.touch.component.componentmediator.ComponentPartyRoleOwnerBagListViewMediator;
import mobile.touch.component.componentmediator.ComponentPresentationBinaryBagMediator;
import mobile.touch.component.componentmediator.ComponentProductUnitListViewMediator;
import mobile.touch.component.componentmediator.ComponentRAOFilterMediator;
import mobile.touch.component.componentmediator.ComponentSignatureBagListViewMediator;
import mobile.touch.component.componentmediator.ComponentTargetBagListViewMediator;
import mobile.touch.component.componentmediator.ComponentTaskTypeSelectViewMediator;
import mobile.touch.component.componentmediator.ComponentTelecomAddressesViewMediator;
import mobile.touch.component.componentmediator.ComponentTileMediator;
import mobile.touch.component.componentmediator.ComponentTouchLastReplicationDateMediator;
import mobile.touch.component.componentmediator.ComponentTouchManyOfManyMediator;
import mobile.touch.component.componentmediator.ComponentTouchPartyIdMediator;
import mobile.touch.component.componentmediator.ComponentTouchTodayMediator;
import mobile.touch.component.componentmediator.ComponentWebAddressesViewMediator;

import neon.core.component.componentmediator.ComponentInformationBarMediator;
import neon.core.component.componentmediator.ComponentListButtonRowMediator;

/**
 * Has no fields, so one instance can be reused for any number of calls without anything carrying
 * over from one call to the next.
 */
public class ComponentMediatorProvider
		implements IComponentObjectMediatorProvider {

	@Override
	public ComponentObjectMediator createObjectMediator(int objectTypeId, ComponentObjectProperties properties) throws Exception {
		// Declared without an initializer; the return at the end compiles only because every case
		// assigns it and the default case throws, so a new case that forgets the assignment is
		// rejected by the compiler.
		ComponentObjectMediator mediator;
		
		// The switch compares enum constants, not raw ints. Supporting a new presentation type
		// therefore needs both a constant in ComponentPresentationType and a case here; a constant
		// without a case falls through to the default and throws.
		switch (ComponentPresentationType.getType(objectTypeId)) {
			case TileDedicated:
				mediator = new ComponentTileMediator();
				break;
			case GeoAddressDedicated:
				mediator = new ComponentGeoAddressesViewMediator();
				break;
			case WebAddressDedicated:
				mediator = new ComponentWebAddressesViewMediator();
				break;
			case EmailAddressDedicated:
				mediator = new ComponentEmailAddressesViewMediator();
				break;
			case TelecommAddressDedicated:
				mediator = new ComponentTelecomAddressesViewMediator();
				break;
			case RegisteredIdentifierDedicated:
				mediator = new ComponentTouchPartyIdMediator();
				break;
			case ManyOfManyDedicated:
				mediator = new ComponentTouchManyOfManyMediator();
				break;
			case BinaryFileView:
				mediator = new ComponentBinaryFileViewMediator();
				break;
			// This mediator and the information bar mediator below come from the neon.core package
			// rather than the mobile.touch package that supplies the others.
			case ListButtonRow:
				mediator = new ComponentListButtonRowMediator();
				break;
			case TodayDedicated:
				mediator = new ComponentTouchTodayMediator();
				break;
			case LastReplicationDateDedicated:
				mediator = new ComponentTouchLastReplicationDateMediator();
				break;
			case AttributeBagListView:
				mediator = new ComponentAttributeBagListViewMediator();
				break;
			case CommunicationGoalView:
				mediator = new ComponentCommunicationGoalViewMediator();
				break;
			case TaskTypeSelectView:
				mediator = new ComponentTaskTypeSelectViewMediator();
				break;
			case ActionSchemaFilterView:
				mediator = new ComponentActionSchemaFilterMediator();
				break;
			case BinaryAttributeBagListView:
				mediator = new ComponentBinaryAttributeBagListViewMediator();
				break;
			case DocumentPartySummaryListView:
				mediator = new ComponentDocumentPartySummaryListViewMediator();
				break;
			case InventoryDocumentChoiceView:
				mediator = new ComponentInventoryDocumentChoiceViewMediator();
				break;
			case SignatureBagListView:
				mediator = new ComponentSignatureBagListViewMediator();
				break;
			case AddressCollectionBagListView:
				mediator = new ComponentAddressCollectionBagListViewMediator();
				break;
			// The attendant and payer variants construct the same mediator class with no
			// arguments, so nothing passed here tells the two apart.
			case PartyRoleOwnerBagListViewForAttendant:
				mediator = new ComponentPartyRoleOwnerBagListViewMediator();
				break;
			case PartyRoleOwnerBagListViewForPayer:
				mediator = new ComponentPartyRoleOwnerBagListViewMediator();
				break;
			case AttributeFilterListBag:
				mediator = new ComponentAttributeFilterListBagMediator();
				break;
			case RAOFilterView:
				mediator = new ComponentRAOFilterMediator();
				break;
			case LackActivityFilterView:
				mediator = new ComponentLackActivityFilterMediator();
				break;
			case ProductUnitListView:
				mediator = new ComponentProductUnitListViewMediator();
				break;
			case InformationBar:
				mediator = new ComponentInformationBarMediator();
				break;
			case TargetBagListView:
				mediator = new ComponentTargetBagListViewMediator();
				break;
			case ContractRoleBagListView:
				mediator = new ComponentContractRoleBagListViewMediator();
				break;
			case PresentationBinaryBag:
				mediator = new ComponentPresentationBinaryBagMediator();
				break;
			// Any presentation type without its own case ends here, and creation fails with a
			// checked Exception. Its message comes from the Dictionary singleton's translate call,
			// which is given a key, a Polish text and the Error context.
			default:
				throw new Exception(
					Dictionary.getInstance().translate(
					"c6fd8d6f-6891-4011-ba9c-1df63f8bb712",
					"Nieznany typ prezentacji.", ContextType.Error));
		}

		// This line is reached only after a case has assigned a freshly constructed mediator, so
		// the returned value is never null.
		return mediator;
	}
}
