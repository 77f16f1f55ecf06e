package mobile.touch.domain.entity.communication;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;

/**
 * Empty body: interface methods must come from the base class or interface defaults.
 */
public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport,
        IAddressCollectionSupport {

}
