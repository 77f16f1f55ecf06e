/*
 * Describes one kind of signature: its name, signatory statement, force flag, origin code, parent
 * collection definition, and ids of rule sets and an activity context filter definition. Signature
 * loads it lazily by _signatureDefinitionId and forwards most of these values through its own
 * getters, returning defaults when no definition is found. This class only stores the values; no
 * rule set or filter is evaluated here.
 */
package mobile.touch.domain.entity.signature;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SignatureDefinition
        extends TouchEntityElement
{
    
    private static final Entity _entity = EntityType.SignatureDefinition.getEntity();
    
    private Integer _activityContextFilterDefinitionId;
    
    private Integer _availabilityRuleSetId;
    
    /**
     * Primitive, so it is false when never set; Signature.getForceSignature also returns false
     * when there is no definition.
     */
    private boolean _forceSignature;
    
    private String _name;
    
    /**
     * Id of a rule set, exposed through Signature.getRequiredRuleSetId; it is separate from the
     * IsRequired value stored on the Signature itself.
     */
    private Integer _requiredRuleSetId;
    
    private String _signatoryStatement;
    
    /**
     * Parent collection definition id; nothing here checks it against the collection that a
     * Signature belongs to.
     */
    private Integer _signatureCollectionDefinitionId;
    
    private Integer _signatureDefinitionId;
    
    /**
     * Numeric code that Signature.getSignatureOrigin turns into a SignatureOrigin. A null code
     * means no origin, and any value outside 1 to 5 yields null there.
     */
    private Integer _signatureOriginId;
    
    
    
    public SignatureDefinition()
    {
        super(_entity);
    }
    
    /**
     * Accepts an Integer so Signature can pass its nullable id field directly; the lookup uses the
     * "SignatureDefinitionId" key.
     */
    public static SignatureDefinition find(final Integer id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("SignatureDefinitionId", id);
        final SignatureDefinition result = (SignatureDefinition) EntityElementFinder.find(entityIdentity,
                _entity);
        
        return result;
    }
    
    public Integer getActivityContextFilterDefinitionId()
    {
        return _activityContextFilterDefinitionId;
    }
    
    public void setActivityContextFilterDefinitionId(final Integer activityContextFilterDefinitionId)
    {
        _activityContextFilterDefinitionId = activityContextFilterDefinitionId;
    }
    
    public Integer getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }
    
    public void setAvailabilityRuleSetId(final Integer availabilityRuleSetId)
    {
        _availabilityRuleSetId = availabilityRuleSetId;
    }
    
    public boolean getForceSignature()
    {
        return _forceSignature;
    }

    public void setForceSignature(final boolean forceSignature)
    {
        _forceSignature = forceSignature;
    }

    public String getName()
    {
        return _name;
    }
    
    public void setName(final String name)
    {
        _name = name;
    }
    
    public Integer getRequiredRuleSetId()
    {
        return _requiredRuleSetId;
    }
    
    public void setRequiredRuleSetId(final Integer requiredRuleSetId)
    {
        _requiredRuleSetId = requiredRuleSetId;
    }
    
    public String getSignatoryStatement()
    {
        return _signatoryStatement;
    }
    
    public void setSignatoryStatement(final String signatoryStatement)
    {
        _signatoryStatement = signatoryStatement;
    }
    
    public Integer getSignatureCollectionDefinitionId()
    {
        return _signatureCollectionDefinitionId;
    }
    
    public void setSignatureCollectionDefinitionId(final Integer signatureCollectionDefinitionId)
    {
        _signatureCollectionDefinitionId = signatureCollectionDefinitionId;
    }
    
    public Integer getSignatureDefinitionId()
    {
        return _signatureDefinitionId;
    }
    
    public void setSignatureDefinitionId(final Integer signatureDefinitionId)
    {
        _signatureDefinitionId = signatureDefinitionId;
    }
    
    public Integer getSignatureOriginId()
    {
        return _signatureOriginId;
    }
    
    public void setSignatureOriginId(final Integer signatureOriginId)
    {
        _signatureOriginId = signatureOriginId;
    }
}
