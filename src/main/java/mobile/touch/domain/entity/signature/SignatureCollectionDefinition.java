/*
 * Describes a kind of signature collection by id, internal name and display name.
 * SignatureCollection loads it by id and exposes its display name. It is a plain value holder,
 * loaded through find and filled by simple setters.
 */
package mobile.touch.domain.entity.signature;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SignatureCollectionDefinition
        extends TouchEntityElement
{

    private static final Entity _entity = EntityType.SignatureCollectionDefinition.getEntity();

    /**
     * The text that SignatureCollection.getDisplayName returns; _name is a separate value that
     * getter does not use.
     */
    private String _displayName;

    private String _name;

    private Integer _signatureCollectionDefinitionId;


    public SignatureCollectionDefinition()
    {
        super(_entity);
    }

    /**
     * Takes an Integer, matching the field SignatureCollection passes in without unboxing. It
     * builds an identity on "SignatureCollectionDefinitionId" and casts EntityElementFinder's
     * result.
     */
    public static SignatureCollectionDefinition find(final Integer id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("SignatureCollectionDefinitionId",id);
        return (SignatureCollectionDefinition) EntityElementFinder.find(entityIdentity, _entity);
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public void setDisplayName(final String displayName)
    {
        _displayName = displayName;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(final String name)
    {
        _name = name;
    }

    public Integer getSignatureCollectionDefinitionId()
    {
        return _signatureCollectionDefinitionId;
    }

    public void setSignatureCollectionDefinitionId(final Integer signatureCollectionDefinitionId)
    {
        _signatureCollectionDefinitionId = signatureCollectionDefinitionId;
    }


}
