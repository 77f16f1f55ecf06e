/*
 * Holds one assignment record, keyed by SignatureCollectionAssignmentId, that pairs a signature
 * collection definition id with an entity id and an entity element id. It is loaded through find
 * and otherwise only stores values. Its setters do not call onPropertyChange or modified(), and
 * nothing here checks that the ids refer to existing records.
 */
package mobile.touch.domain.entity.signature;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SignatureCollectionAssignment
        extends TouchEntityElement
{

    /**
     * Entity descriptor shared by all instances and used for the find lookup.
     */
    private static final Entity _entity = EntityType.SignatureCollectionAssignment.getEntity();

    private Integer _entityElementId;

    private Integer _entityId;

    private Integer _signatureCollectionAssignmentId;

    /**
     * Refers to a SignatureCollectionDefinition by id only; unlike SignatureCollection, no
     * definition object is loaded or cached here.
     */
    private Integer _signatureCollectionDefinitionId;


    public SignatureCollectionAssignment()
    {
        super(_entity);
    }

    /**
     * Builds an identity from the "SignatureCollectionAssignmentId" key and the given id, asks
     * EntityElementFinder for the matching element and casts it.
     */
    public static SignatureCollectionAssignment find(final int id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("SignatureCollectionAssignmentId", id);
        final SignatureCollectionAssignment result = (SignatureCollectionAssignment) EntityElementFinder.find(entityIdentity,
                _entity);

        return result;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
    {
        _entityId = entityId;
    }

    public Integer getSignatureCollectionAssignmentId()
    {
        return _signatureCollectionAssignmentId;
    }

    public void setSignatureCollectionAssignmentId(Integer signatureCollectionAssignmentId)
    {
        _signatureCollectionAssignmentId = signatureCollectionAssignmentId;
    }

    public Integer getSignatureCollectionDefinitionId()
    {
        return _signatureCollectionDefinitionId;
    }

    public void setSignatureCollectionDefinitionId(Integer signatureCollectionDefinitionId)
    {
        _signatureCollectionDefinitionId = signatureCollectionDefinitionId;
    }


}
