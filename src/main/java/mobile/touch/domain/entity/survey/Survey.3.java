package mobile.touch.domain.entity.survey;
import zallatia.common.entity.Entity;
import zallatia.common.print.IPrintSupport;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.task.Task;

/**
 * Declares no members of its own, so every method required by IActivityExecution,
 * ISignatureSupport, IAddressCollectionSupport and IPrintSupport must come from
 * AttributeSupportBaseEntityElement or an interface default; adding an abstract method to any of
 * them breaks this class unless the base class implements it.
 */
public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution, ISignatureSupport,
        IAddressCollectionSupport, IPrintSupport {
}
