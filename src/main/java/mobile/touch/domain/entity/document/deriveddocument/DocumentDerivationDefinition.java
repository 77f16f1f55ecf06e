/*
 * Holds the rules for deriving one document from another: the master and derived document
 * definition ids, a display name, how derivation may be started, how document roles map across,
 * and an optional trigger attribute whose value gates derivation. The list and map fields stay
 * null until their addAll method first runs, and their getters return those same live collections,
 * or null. The derived document definition is loaded on first request and then cached.
 * isTriggerAttributeValueValid checks a caller-supplied attribute map against the trigger
 * attribute id and its accepted entry ids.
 */
package mobile.touch.domain.entity.document.deriveddocument;

import zallatia.common.entity.EntityIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.repository.document.DocumentRoleType;

public class DocumentDerivationDefinition extends TouchEntityElement
{
	/**
	 * Cache filled by getDerivedDocumentDefinition; null means it has not been loaded yet.
	 */
	private DocumentDefinition _derivedDocumentDefinition;
	private int _derivedDocumentDefinitionId;
	private int _derivedDocumentPreviewRuleSetId;
	private String _displayName;
	private Integer _documentDerivationContentTypeId;
	private Integer _documentDerivationDefinitionId;

	/**
	 * Null until addAllDocumentDerivationInitiationDefinition is first called.
	 */
	private List<DocumentDerivationInitiationDefinition>
			_documentDerivationInitiationDefinition;

	/**
	 * Null until addAllDocumentDerivationRoleDefinition is first called; each key role maps to
	 * exactly one value role.
	 */
	private Map<DocumentRoleType, DocumentRoleType> _documentDerivationRoleDefinition;
	private Integer _documentDerivationValueTypeId;
	private Integer _masterDocumentDefinitionId;
	private int _masterEntityId;
	private Integer _objectRestrictionEntityElementId;
	private Integer _objectRestrictionEntityId;
	/**
	 * Entry ids accepted as a match for the trigger attribute's value.
	 */
	private List<Integer> _triggerAttributeEntryIdCollection;
	/**
	 * When null, no trigger applies and isTriggerAttributeValueValid returns true whatever the map
	 * holds.
	 */
	private Integer _triggerAttributeId;

	public DocumentDerivationDefinition()
	{
		super(EntityType.DocumentDerivationDefinition.getEntity());
	}
	
	/**
	 * Looks the element up by its DocumentDerivationDefinitionId through EntityElementFinder and
	 * casts the result to this type.
	 */
	public static DocumentDerivationDefinition find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("DocumentDerivationDefinitionId",id);
		
		return (DocumentDerivationDefinition)EntityElementFinder.find(entityIdentity,EntityType.DocumentDerivationDefinition.getEntity());
	}

	/**
	 * Appends to any existing list rather than replacing it, so repeated calls accumulate entries,
	 * duplicates included; a null argument makes addAll throw NullPointerException.
	 */
	public void addAllDocumentDerivationInitiationDefinition(
		List<DocumentDerivationInitiationDefinition>
			documentDerivationInitiationDefinition)
	{
		if (_documentDerivationInitiationDefinition == null)
		{
			_documentDerivationInitiationDefinition =
				new ArrayList<DocumentDerivationInitiationDefinition>();
		}
		_documentDerivationInitiationDefinition.
				addAll(documentDerivationInitiationDefinition);
	}

	/**
	 * Merges into the existing map, so a role already present is overwritten by the value from the
	 * argument.
	 */
	public void addAllDocumentDerivationRoleDefinition(
			HashMap<DocumentRoleType,DocumentRoleType> documentDerivationRoleDefinition)
	{
		if (_documentDerivationRoleDefinition == null)
		{
			_documentDerivationRoleDefinition = new HashMap<DocumentRoleType,DocumentRoleType>();
		}
		
		_documentDerivationRoleDefinition.putAll(documentDerivationRoleDefinition);
	}

	/**
	 * Appends ids and keeps duplicates, which does not change the contains checks in
	 * isTriggerAttributeValueValid.
	 */
	public void addAllTriggerAttributeEntryIdCollection(List<Integer> triggerAttributeEntryIdCollection)
	{
		if (_triggerAttributeEntryIdCollection == null)
		{
			_triggerAttributeEntryIdCollection = new ArrayList<Integer>();
		}
		
		_triggerAttributeEntryIdCollection.addAll(triggerAttributeEntryIdCollection);	
	}

	/**
	 * Loads the definition by _derivedDocumentDefinitionId on the first call and returns the
	 * cached instance afterwards, so a later setDerivedDocumentDefinitionId does not change what
	 * this returns once it has loaded.
	 */
	public DocumentDefinition getDerivedDocumentDefinition() throws Exception
	{
		if (_derivedDocumentDefinition == null)
		{
			_derivedDocumentDefinition =
					DocumentDefinition.find(_derivedDocumentDefinitionId);
		}
		
		return _derivedDocumentDefinition;
	}
	
	public int getDerivedDocumentDefinitionId()
	{
		return _derivedDocumentDefinitionId;
	}
	
	/**
	 * The Integer is unboxed into an int field, so passing null throws NullPointerException.
	 */
	public void setDerivedDocumentDefinitionId(Integer derivedDocumentDefinitionId)
	{
		_derivedDocumentDefinitionId = derivedDocumentDefinitionId;
	}	
	
	public int getDerivedDocumentPreviewRuleSetId()
	{
		return _derivedDocumentPreviewRuleSetId;
	}

	public void setDerivedDocumentPreviewRuleSetId(
			int derivedDocumentPreviewRuleSetId)
	{
		this._derivedDocumentPreviewRuleSetId = derivedDocumentPreviewRuleSetId;
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	public void setDisplayName(String displayName)
	{
		_displayName = displayName;
	}

	public Integer getDocumentDerivationContentTypeId()
	{
		return _documentDerivationContentTypeId;
	}

	public void setDocumentDerivationContentTypeId(
			Integer documentDerivationContentTypeId)
	{
		_documentDerivationContentTypeId = documentDerivationContentTypeId;
	}

	public Integer getDocumentDerivationDefinitionId()
	{
		return _documentDerivationDefinitionId;
	}

	public void setDocumentDerivationDefinitionId(
			Integer documentDerivationDefinitionId)
	{
		_documentDerivationDefinitionId = documentDerivationDefinitionId;
	}

	public List<DocumentDerivationInitiationDefinition>
			getDocumentDerivationInitiationDefinition()
	{
		return _documentDerivationInitiationDefinition;
	}

	public Map<DocumentRoleType, DocumentRoleType>
			getDocumentDerivationRoleDefinition()
	{
		return _documentDerivationRoleDefinition;
	}

	public Integer getDocumentDerivationValueTypeId()
	{
		return _documentDerivationValueTypeId;
	}

	public void setDocumentDerivationValueTypeId(
			Integer documentDerivationValueTypeId)
	{
		_documentDerivationValueTypeId = documentDerivationValueTypeId;
	}

	public Integer getMasterDocumentDefinitionId()
	{
		return _masterDocumentDefinitionId;
	}

	public void setMasterDocumentDefinitionId(Integer masterDocumentDefinitionId)
	{
		_masterDocumentDefinitionId = masterDocumentDefinitionId;
	}

	public int getMasterEntityId()
	{
		return _masterEntityId;
	}

	public void setMasterEntityId(int masterEntityId)
	{
		_masterEntityId = masterEntityId;
	}

	public Integer getObjectRestrictionEntityElementId()
	{
		return _objectRestrictionEntityElementId;
	}

	public void setObjectRestrictionEntityElementId(
			Integer objectRestrictionEntityElementId)
	{
		_objectRestrictionEntityElementId = objectRestrictionEntityElementId;
	}

	public Integer getObjectRestrictionEntityId()
	{
		return _objectRestrictionEntityId;
	}

	public void setObjectRestrictionEntityId(Integer objectRestrictionEntityId)
	{
		_objectRestrictionEntityId = objectRestrictionEntityId;
	}

	public List<Integer> getTriggerAttributeEntryIdCollection()
	{
		return _triggerAttributeEntryIdCollection;
	}

	public Integer getTriggerAttributeId()
	{
		return _triggerAttributeId;
	}

	public void setTriggerAttributeId(Integer triggerAttributeId)
	{
		_triggerAttributeId = triggerAttributeId;
	}

	/**
	 * True when no trigger attribute is set; otherwise true only if the map holds a Boolean or
	 * OneOfMany value for the trigger attribute whose entry id is in
	 * _triggerAttributeEntryIdCollection. For example, with trigger attribute 7 and entry ids [1],
	 * a Boolean true under key 7 checks contains(1) and returns true, while false checks
	 * contains(0) and returns false.
	 */
	public boolean isTriggerAttributeValueValid(
			Map<Integer, AttributeValue> attributes)
	{
		boolean result = false;

		result = (_triggerAttributeId == null);

		// When a non-null value is found, the entry-id list is read without a null check, so it
		// must already have been filled by addAllTriggerAttributeEntryIdCollection.
		if (result == false)
		{
			AttributeValue attributeValue =
					attributes.get(_triggerAttributeId);

			// A missing key or null attribute value leaves result false.
			if (attributeValue != null)
			{
				AttributeValueType attributeType =
						attributeValue.getAttributeType();

				// Attribute types other than Boolean and OneOfMany match no case and leave result
				// false.
				switch (attributeType)
				{
					case Boolean:
						Boolean booleanValue =
								((AttributeBooleanValue) attributeValue).
										getValue();

						if (booleanValue != null)
						{
							// false and true are matched as entry ids 0 and 1
							result = _triggerAttributeEntryIdCollection.
									contains(booleanValue == false ? 0 : 1);
						}
						break;
					// The raw value is cast to Integer and taken as the selected entry id.
					case OneOfMany:
						Integer attributeEntryId =
								(Integer) attributeValue.getValue();

						if (attributeEntryId != null)
						{
							result = _triggerAttributeEntryIdCollection.
									contains(attributeEntryId);
						}
						break;
				}
			}
		}

		return result;
	}
}
