/*
 * Names one reason a signature may be missing, under an id that Signature keeps in
 * _signatureLackReasonId. Instances are fetched with find and carry only that id and a name.
 */
package mobile.touch.domain.entity.signature;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SignatureLackReason
        extends TouchEntityElement
{

    private static final Entity _entity = EntityType.SignatureLackReason.getEntity();

    private String _name;

    private Integer _signatureLackReasonId;


    public SignatureLackReason()
    {
        super(_entity);
    }

    /**
     * Looks up by the "SignatureLackReasonId" key. It takes a primitive int, so a caller passing
     * Signature.getSignatureLackReasonId unboxes it, and a null would throw NullPointerException.
     */
    public static SignatureLackReason find(final int id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("SignatureLackReasonId", id);
        return (SignatureLackReason) EntityElementFinder.find(entityIdentity, _entity);
    }

    public String getName()
    {
        return _name;
    }

    public void setName(final String name)
    {
        _name = name;
    }

    public Integer getSignatureLackReasonId()
    {
        return _signatureLackReasonId;
    }

    public void setSignatureLackReasonId(final Integer signatureLackReasonId)
    {
        _signatureLackReasonId = signatureLackReasonId;
    }


}
