/*
 * Represents one signature slot inside a signature collection, holding its ids, the captured
 * SignatureFile or a lack reason, and a lazily loaded SignatureDefinition. Setters for persisted
 * columns store the value, call onPropertyChange with the column name, and then call modified().
 * The party-role setters and setSignatureDefinition only store the value. The definition-based
 * getters first call loadSignatureCollectionDefinition, which fetches the definition by
 * _signatureDefinitionId when nothing is cached and keeps it. They then read from that definition,
 * or return a default when none is available. Records are fetched by id through the static find.
 */
package mobile.touch.domain.entity.signature;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import mobile.touch.controls.signaturebag.SignatureFile;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class Signature
        extends TouchPersistanceEntityElement
{

    /**
     * Shared entity descriptor for every instance, passed both to the base class and to
     * EntityElementFinder lookups.
     */
    private static final Entity _entity = EntityType.Signature.getEntity();

    /**
     * Party-role fields are plain state: their setters raise no property change and do not call
     * modified().
     */
    private Integer _partyRoleId;

    private Integer _partyRoleTypeId;

    /**
     * Cached definition that stays null until it is loaded from _signatureDefinitionId or set
     * directly; once non-null it is not reloaded, even if the id changes later.
     */
    private SignatureDefinition _signatureDefinition;

    private SignatureFile _signatureFile;

    private Integer _signatureId;

    private Integer _signatureCollectionId;

    private Integer _signatureDefinitionId;

    /**
     * Held as an Integer, so null, 0 and any other number are all possible; the getter exposes the
     * raw value without interpreting it.
     */
    private Integer _isRequired;

    private Integer _signedByPartyRoleId;

    private Integer _signatureLackReasonId;

    /**
     * Free-text reason; together with _signatureLackReasonId and _signatureFile it decides what
     * hasValue returns.
     */
    private String _lackReason;


    public Signature()
    {
        super(_entity, null);
    }

    /**
     * Assigns the fields directly rather than through the setters, so building an instance this
     * way triggers no onPropertyChange or modified() calls and leaves the definition unloaded.
     */
    public Signature(final Integer signatureId, final Integer signatureCollectionId, final Integer signatureDefinitionId,
            final Integer isRequired, final Integer signedByPartyRoleId, final Integer signatureLackReasonId, final String lackReason)
    {
        super(_entity, null);

        _signatureId = signatureId;
        _signatureCollectionId = signatureCollectionId;
        _signatureDefinitionId = signatureDefinitionId;
        _isRequired = isRequired;
        _signedByPartyRoleId = signedByPartyRoleId;
        _signatureLackReasonId = signatureLackReasonId;
        _lackReason = lackReason;
    }

    /**
     * Builds an identity on the "SignatureId" key with the given id, asks EntityElementFinder for
     * the matching element and casts it to Signature.
     */
    public static Signature find(final int id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("SignatureId", id);
        return (Signature) EntityElementFinder.find(entityIdentity, _entity);
    }

    /**
     * Returns null when there is no _signatureDefinitionId or the definition cannot be loaded; the
     * other definition-based getters follow the same load-then-read pattern.
     */
    public Integer getActivityContextFilterDefinitionId()
    {
        Integer result = null;

        loadSignatureCollectionDefinition();

        if (_signatureDefinition != null)
        {
            result = _signatureDefinition.getActivityContextFilterDefinitionId();
        }

        return result;
    }

    public Integer getAvailabilityRuleSetId()
    {
        Integer result = null;

        loadSignatureCollectionDefinition();

        if (_signatureDefinition != null)
        {
            result = _signatureDefinition.getAvailabilityRuleSetId();
        }

        return result;
    }

    /**
     * Defaults to false when no definition is available, so a missing definition never forces a
     * signature.
     */
    public boolean getForceSignature()
    {
        boolean result = false;

        loadSignatureCollectionDefinition();

        if (_signatureDefinition != null)
        {
            result = _signatureDefinition.getForceSignature();
        }

        return result;
    }

    public Integer getIsRequired()
    {
        return _isRequired;
    }

    public void setIsRequired(final Integer isRequired)
            throws Exception
    {
        _isRequired = isRequired;

        // Notification comes before modified(), and every notifying setter in this class keeps
        // that same order.
        onPropertyChange("IsRequired", _isRequired);
        modified();
    }

    public String getLackReason()
    {
        return _lackReason;
    }

    public void setLackReason(final String lackReason)
            throws Exception
    {
        _lackReason = lackReason;

        onPropertyChange("LackReason", _lackReason);
        modified();
    }

    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    public void setPartyRoleId(final Integer partyRoleId)
    {
        _partyRoleId = partyRoleId;
    }

    public Integer getPartyRoleTypeId()
    {
        return _partyRoleTypeId;
    }

    public void setPartyRoleTypeId(final Integer partyRoleTypeId)
    {
        _partyRoleTypeId = partyRoleTypeId;
    }

    public Integer getRequiredRuleSetId()
    {
        Integer result = null;

        loadSignatureCollectionDefinition();

        if (_signatureDefinition != null)
        {
            result = _signatureDefinition.getRequiredRuleSetId();
        }

        return result;
    }

    /**
     * Unlike the neighbouring getters, this reads only the cached definition and does not load it.
     * It therefore returns null until another getter has loaded the definition or
     * setSignatureDefinition was called.
     */
    public String getSignatoryStatement()
    {
        return (_signatureDefinition != null)
                ? _signatureDefinition.getSignatoryStatement()
                : null;
    }

    public Integer getSignatureCollectionId()
    {
        return _signatureCollectionId;
    }

    public void setSignatureCollectionId(final Integer signatureCollectionId)
            throws Exception
    {
        _signatureCollectionId = signatureCollectionId;

        onPropertyChange("SignatureCollectionId", _signatureCollectionId);
        modified();
    }

    public Integer getSignatureDefinitionId()
    {
        return _signatureDefinitionId;
    }

    public void setSignatureDefinitionId(final Integer signatureDefinitionId)
            throws Exception
    {
        _signatureDefinitionId = signatureDefinitionId;

        onPropertyChange("SignatureDefinitionId", _signatureDefinitionId);
        modified();
    }

    public SignatureFile getSignatureFile()
    {
        return _signatureFile;
    }

    /**
     * This setter only swaps the reference; file deletion happens in
     * SignatureCollection.clearSignatures.
     */
    public void setSignatureFile(final SignatureFile signatureFile)
            throws Exception
    {
        _signatureFile = signatureFile;

        onPropertyChange("SignatureFile", _signatureFile);
        modified();
    }

    public Integer getSignatureId()
    {
        return _signatureId;
    }

    public void setSignatureId(final Integer signatureId)
            throws Exception
    {
        _signatureId = signatureId;

        onPropertyChange("SignatureId", _signatureId);
        modified();
    }

    public Integer getSignatureLackReasonId()
    {
        return _signatureLackReasonId;
    }

    public void setSignatureLackReasonId(final Integer signatureLackReasonId)
            throws Exception
    {
        _signatureLackReasonId = signatureLackReasonId;

        onPropertyChange("SignatureLackReasonId", _signatureLackReasonId);
        modified();
    }

    public String getSignatureName()
    {
        String result = null;

        loadSignatureCollectionDefinition();

        if (_signatureDefinition != null)
        {
            result = _signatureDefinition.getName();
        }

        return result;
    }

    /**
     * Maps the definition's numeric origin through SignatureOrigin.getType. For example, origin id
     * 2 gives SignatureOriginClient, while a null id, a missing definition or a code with no
     * matching constant (such as 7) gives null.
     */
    public SignatureOrigin getSignatureOrigin()
    {
        SignatureOrigin result = null;

        loadSignatureCollectionDefinition();

        if (_signatureDefinition != null)
        {
            // Kept as an Integer and null-checked because passing null to getType(int) would throw
            // NullPointerException on unboxing.
            final Integer signatureOriginId = _signatureDefinition.getSignatureOriginId();

            if (signatureOriginId != null)
            {
                result = SignatureOrigin.getType(signatureOriginId);
            }
        }

        return result;
    }

    public Integer getSignedByPartyRoleId()
    {
        return _signedByPartyRoleId;
    }

    public void setSignedByPartyRoleId(final Integer signedByPartyRoleId)
            throws Exception
    {
        _signedByPartyRoleId = signedByPartyRoleId;

        onPropertyChange("SignedByPartyRoleId", _signedByPartyRoleId);
        modified();
    }

    /**
     * True once the slot is resolved either way: a captured file, a chosen lack-reason id, or
     * lack-reason text. Any one of them suffices, and only null counts as absent.
     */
    public boolean hasValue()
    {
        return (_signatureFile != null) || (_signatureLackReasonId != null) || (_lackReason != null);
    }

    /**
     * Injects the definition directly, which stops loadSignatureCollectionDefinition from
     * querying. It does not update _signatureDefinitionId and raises no property change.
     */
    public void setSignatureDefinition(final SignatureDefinition signatureDefinition)
    {
        _signatureDefinition = signatureDefinition;
    }

    /**
     * Loads only when nothing is cached and an id exists, so a lookup that yields null is retried
     * on the next getter call. If find throws, the field stays null and the exception is passed to
     * ExceptionHandler.handleException; if that returns, the calling getter falls back to its
     * default.
     */
    private void loadSignatureCollectionDefinition()
    {
        if ((_signatureDefinition == null) && (_signatureDefinitionId != null))
        {
            try
            {
                _signatureDefinition = SignatureDefinition.find(_signatureDefinitionId);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }
}
