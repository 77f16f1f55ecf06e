/*
 * Describes what an object must expose so signatures can be attached to it: the identifiers of the
 * object, the signature entity and the party roles involved, whether the signature control is
 * shown and under which title, the object's signature collections, a way to clear them, and a
 * check of whether a given signature origin applies.
 */
package mobile.touch.controls.signaturebag;

import java.util.List;

import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.signature.SignatureOrigin;

public interface ISignatureSupport
{
    Integer getConcernsPartyRoleId();

    Integer getObjectEntityElementId();
    Integer getObjectEntityId();

    Integer getSignatureClientPartyRoleId();
    Integer getSignatureEntityElementId();
    Integer getSignatureEntityId();

    Integer getUIShowSignatureControl();

    String getUISignatureControlTitle();

    List<SignatureCollection> getSignatureCollections();

    List<SignatureCollection> getSignatureCollections(boolean changeRefBindingTable);

    void clearSignatures() throws Exception;

    boolean availableForSignatureOrigin(SignatureOrigin signatureOrigion);
}
