/*
 * Groups the Signature objects collected for one entity element and links them to a
 * SignatureCollectionDefinition that supplies the display name. The definition is fetched lazily
 * from _signatureCollectionDefinitionId on first use and then cached, the same way Signature
 * handles its own definition. addAllSignatures replaces the whole signature list, and
 * clearSignatures empties it after deleting each signature's file. Unlike Signature, none of these
 * setters raise property changes.
 */
package mobile.touch.domain.entity.signature;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.controls.signaturebag.SignatureFile;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SignatureCollection
        extends TouchEntityElement
{

    private static final Entity _entity = EntityType.SignatureCollection.getEntity();

    private Integer _entityElementId;

    private Integer _entityId;

    /**
     * Cache filled either by setSignatureCollectionDefinition or by the first getDisplayName call;
     * it is never refreshed once non-null.
     */
    private SignatureCollectionDefinition _signatureCollectionDefinition;

    private Integer _signatureCollectionDefinitionId;

    private Integer _signatureCollectionId;

    /**
     * Final list owned by this object; callers of getSignatures receive this same instance, so any
     * changes they make show up here.
     */
    private final List<Signature> _singatures = new ArrayList<Signature>();


    public SignatureCollection()
    {
        super(_entity);
    }

    public static SignatureCollection find(final int id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("SignatureCollectionId", id);
        return (SignatureCollection) EntityElementFinder.find(entityIdentity, _entity);
    }

    /**
     * Clears first and then copies, so the collection holds exactly the given signatures. A null
     * argument throws NullPointerException after the clear, leaving the list empty.
     */
    public void addAllSignatures(final List<Signature> signatures)
    {
        _singatures.clear();
        _singatures.addAll(signatures);
    }

    /**
     * Deletes the file behind every signature that has one before dropping the references. If a
     * deleteFile call throws, the loop stops and the list is left uncleared, so the remaining
     * signatures keep their files.
     */
    public void clearSignatures()
            throws Exception
    {
        for (final Signature signature : _singatures)
        {
            final SignatureFile signatureFile = signature.getSignatureFile();

            if (signatureFile != null)
            {
                signatureFile.deleteFile();
            }
        }

        _singatures.clear();
    }

    /**
     * Returns null when no definition id is set or the lookup does not produce a definition.
     */
    public String getDisplayName()
    {
        String result = null;

        loadSignatureCollectionDefinition();

        if (_signatureCollectionDefinition != null)
        {
            result = _signatureCollectionDefinition.getDisplayName();
        }

        return result;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(final Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(final Integer entityId)
    {
        _entityId = entityId;
    }

    public Integer getSignatureCollectionDefinitionId()
    {
        return _signatureCollectionDefinitionId;
    }

    public void setSignatureCollectionDefinitionId(final Integer signatureCollectionDefinitionId)
    {
        _signatureCollectionDefinitionId = signatureCollectionDefinitionId;
    }

    public Integer getSignatureCollectionId()
    {
        return _signatureCollectionId;
    }

    public void setSignatureCollectionId(final Integer signatureCollectionId)
    {
        _signatureCollectionId = signatureCollectionId;
    }

    public List<Signature> getSignatures()
    {
        return _singatures;
    }

    public void setSignatureCollectionDefinition(final SignatureCollectionDefinition signatureCollectionDefinition)
    {
        _signatureCollectionDefinition = signatureCollectionDefinition;
    }

    /**
     * Follows the same load-once rule as Signature: it queries only while nothing is cached and an
     * id exists. Failures go to ExceptionHandler, and the cache is left null.
     */
    private void loadSignatureCollectionDefinition()
    {
        if ((_signatureCollectionDefinition == null) && (_signatureCollectionDefinitionId != null))
        {
            try
            {
                _signatureCollectionDefinition = SignatureCollectionDefinition.find(_signatureCollectionDefinitionId);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }
}
