/*
 * Builds a new control for the hosting Activity from a numeric presentation type id. createObject
 * converts the id with ComponentPresentationType.getType and switches on the resulting constant.
 * Each matched case constructs one control, passing the Activity as its first constructor
 * argument. No state is kept between calls, so every call returns a newly constructed object. An
 * id whose type has no case ends in an exception, whose message comes from a Dictionary
 * translation lookup.
 */
package mobile.touch.component;

import android.app.Activity;

import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.IComponentObjectProvider;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.InformationBar;
import zallatia.controls.textbox.ActionTextBox;
import zallatia.controls.textbox.CheckableTextBox;
import zallatia.controls.tile.Tile;

import mobile.touch.component.promotions.ContractRoleBagListView;
import mobile.touch.controls.AttributeFilterListBag;
import mobile.touch.controls.PresentationBinaryBag;
import mobile.touch.controls.TargetBagListView;
import mobile.touch.controls.TouchLastReplicationDate;
import mobile.touch.controls.TouchManyOfMany;
import mobile.touch.controls.TouchPartyId;
import mobile.touch.controls.TouchToday;
import mobile.touch.controls.actionschema.ActionSchemaFilterView;
import mobile.touch.controls.address.email.EmailAddressesView;
import mobile.touch.controls.address.geo.GeoAddressesView;
import mobile.touch.controls.address.telecom.TelecomAddressesView;
import mobile.touch.controls.address.web.WebAddressesView;
import mobile.touch.controls.addresscollectionbag.AddressCollectionBagListView;
import mobile.touch.controls.attributebag.AttributeBagListView;
import mobile.touch.controls.attributebag.BinaryAttributeBagListView;
import mobile.touch.controls.communicationgoal.CommunicationGoalView;
import mobile.touch.controls.communicationgoal.TaskTypeSelectView;
import mobile.touch.controls.document.DocumentPartySummaryListView;
import mobile.touch.controls.document.InventoryDocumentChoiceView;
import mobile.touch.controls.lackactivity.LackActivityFilterView;
import mobile.touch.controls.partyroleownerbag.PartyRoleOwnerBagListView;
import mobile.touch.controls.product.ProductUnitListView;
import mobile.touch.controls.rao.RAOFilterView;
import mobile.touch.controls.signaturebag.SignatureBagListView;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;

/**
 * Holds no fields, so a single instance can serve any number of createObject calls from any
 * component.
 */
public class ComponentObjectProvider implements IComponentObjectProvider
{	
	@Override
	public Object createObject(int objectTypeId, Activity application, ComponentObjectProperties parameters) throws Exception
	{
		// Left without an initializer on purpose: every case below either assigns it or throws,
		// which satisfies Java's definite-assignment check at the return.
		Object object;
		
		// The switch uses the unqualified enum constant names, so the case labels must match
		// ComponentPresentationType constants exactly.
		switch (ComponentPresentationType.getType(objectTypeId))
		{
			case TileDedicated:
				// Tile, ActionTextBox, CheckableTextBox and InformationBar come from the shared
				// controls library; the other cases build controls from this application's own
				// packages.
				object = new Tile(application);
				break;
			case GeoAddressDedicated:
				object = new GeoAddressesView(application);
				break;
			case WebAddressDedicated:
				object = new WebAddressesView(application);
				break;
			case EmailAddressDedicated:
				object = new EmailAddressesView(application);
				break;
			case TelecommAddressDedicated:
				object = new TelecomAddressesView(application);
				break;
			case RegisteredIdentifierDedicated:
				object = new TouchPartyId(application);
				break;
			case AttributeBagListView:
				object = new AttributeBagListView(application);
				break;
			case ActionTextBox:
				object = new ActionTextBox(application);
				break;
			case ManyOfManyDedicated:
				object = new TouchManyOfMany(application);
				break;
			case TodayDedicated:
				object = new TouchToday(application);
				break;
			case LastReplicationDateDedicated:
				object = new TouchLastReplicationDate(application);
				break;
			case AddressCollectionBagListView:
				object = new AddressCollectionBagListView(application);
				break;
			case CommunicationGoalView:
				object = new CommunicationGoalView(application);
				break;
			case TaskTypeSelectView:
				object = new TaskTypeSelectView(application);
				break;
			case ActionSchemaFilterView:
				object = new ActionSchemaFilterView(application);
				break;
			case DocumentPartySummaryListView:
				object = new DocumentPartySummaryListView(application);
				break;
			case InventoryDocumentChoiceView:
				object = new InventoryDocumentChoiceView(application);
				break;
			case SignatureBagListView:
				object = new SignatureBagListView(application);
				break;
			case CheckableTextBox:
			    object = new CheckableTextBox(application);
			    break;
			case PartyRoleOwnerBagListViewForAttendant:
				// Two presentation types share PartyRoleOwnerBagListView and differ only in the
				// stereotype passed. This one gets ATTENDANT; the
				// PartyRoleOwnerBagListViewForPayer case below passes PAYER.
				object = new PartyRoleOwnerBagListView(application, PartyRoleOwnerStereotype.ATTENDANT);
				break;
			case AttributeFilterListBag:
				object = new AttributeFilterListBag(application);
				break;
			case BinaryAttributeBagListView:
				object = new BinaryAttributeBagListView(application);
				break;
			case RAOFilterView:
				object = new RAOFilterView(application);
				break;
			case LackActivityFilterView:
				object = new LackActivityFilterView(application);
				break;
			case ProductUnitListView:
				object = new ProductUnitListView(application);
				break;
            case InformationBar:
                object = new InformationBar(application);
                break;			
			case TargetBagListView:
				object = new TargetBagListView(application);
				break;
			case ContractRoleBagListView:
				object = new ContractRoleBagListView(application);
				break;
			case PartyRoleOwnerBagListViewForPayer:
				object = new PartyRoleOwnerBagListView(application, PartyRoleOwnerStereotype.PAYER);
				break;
			case PresentationBinaryBag:
				object = new PresentationBinaryBag(application);
				break;
			
			// Any constant not listed above ends here, including a constant newly added to
			// ComponentPresentationType without a matching case. The message is looked up through
			// Dictionary with a key, a text and the Error context.
			default:
				throw new Exception(Dictionary.getInstance().translate("c6fd8d6f-6891-4011-ba9c-1df63f8bb712", "Nieznany typ prezentacji.", ContextType.Error));
		}
		
		return object;
	}
}
