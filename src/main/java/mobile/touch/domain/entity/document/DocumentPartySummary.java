/*
 * Represents one party attached to a document role on a parent Document, kept as a persistent
 * child entity element. Each setter stores its value, raises a property-change notification under
 * the property name and marks the element modified. Changing PartyRoleId also makes the parent
 * document handle the party role for this role type. getBehaviors and getValidateInfo customise
 * only PartyRoleId: its read-only and required flags come from the parent's role configuration,
 * and validation checks the id with a translated message. The parent must be set before
 * PartyRoleId is changed or its behaviors are queried.
 */
package mobile.touch.domain.entity.document;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.repository.document.DocumentRoleTypeRepository;

public class DocumentPartySummary extends TouchPersistanceEntityElement
{
	/**
	 * Translated once, when the class loads, in the user-message context.
	 */
	private static final String PartyRoleIdRequiredErrorMessage = Dictionary.getInstance().translate("8fc03142-d880-4327-8e58-c7ae1e743d29", "Pole jest wymagane.", ContextType.UserMessage);
	
	/// <summary>
	/// Encja (<see cref="EntityElement"/>) dla tego typu.
	/// </summary>
	private static final Entity _entity = EntityType.DocumentPartySummary.getEntity();
	
	/// <summary>
    /// Identyfikator podsumowania partnera dokumentu.
    /// </summary>
    private Integer _documentPartySummaryId;

    /// <summary>
    /// Identyfikator typu roli w dokumencie.
    /// </summary>
    private Integer _documentRoleTypeId;

    /// <summary>
    /// Identyfikator elementu encji.
    /// </summary>
    private Integer _entityElementId;

    /// <summary>
    /// Identyfikator encji.
    /// </summary>
    private Integer _entityId;

    /// <summary>
    /// Dokument nadrzedny.
    /// </summary>
    private Document _parentEntity;

    /// <summary>
    /// Identyfikator roli partnera.
    /// </summary>
    private Integer _partyRoleId;

    /// <summary>
    /// Identyfikator podsumowania relacji partnera.
    /// </summary>
    private Integer _partySummaryId;
	
	/**
	 * Dostępna domyślna metoda konstruująca.
	 */
	public DocumentPartySummary()
	{
		// Delegates with a null parent, so setParentEntity must be called before any method that
		// reads the parent.
		this(null);
	}
	
	/**
	* Konstruktor.
	* @param parentEntityElement Dokument nadrzedny.
	*/
	public DocumentPartySummary(EntityElement parentEntityElement)
	{
		super(_entity, parentEntityElement);
		// The cast throws ClassCastException if the parent element is not a Document; a null
		// parent passes through as null.
		_parentEntity = (Document)parentEntityElement;
	}
	
	/**
	 * Odnajduje element encji.
	 * 
	 * @param id
	 *            identyfikator obiektu
	 * @return Element encji dokumentu.
	 */
	public static DocumentPartySummary find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("DocumentPartySummaryId", id);
		return (DocumentPartySummary) EntityElementFinder.find(entityIdentity, _entity);
	}
	
	/**
	 * Sprawdza ograniczenia dla modyfikowania wartosci na dokumencie.
	 * 
	 * @param propertyName
	 *            Nazwa atrybutu.
	 * @return Obiekt reprezentujacy ograniczenia dla wartości.
	 */
	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		PropertyBehavior result;
		
		// Only PartyRoleId gets custom behaviors; any other name falls through to the base class.
		if(propertyName.equals("PartyRoleId") == true)
		{
			boolean readonly = true;
			
			List<Behavior> behaviorsList = new ArrayList<Behavior>(1);
			
            // Editable only if isDocumentRoleMovedFromContractRole is false and, in addition,
            // either concernsInDocumentConfiguration is false or the document is new with
            // getUiMovedToHeader false. For example, a new document with a configured role and
            // getUiMovedToHeader false is editable.
            if (!_parentEntity.isDocumentRoleMovedFromContractRole(_documentRoleTypeId) &&
                    (!_parentEntity.concernsInDocumentConfiguration(_documentRoleTypeId) || 
                     (!_parentEntity.getUiMovedToHeader() && _parentEntity.isNew())))
            {
                readonly = false;
            }
			
			Behavior readonlyBehavior = new Behavior(BehaviorType.ReadOnly, readonly);
			behaviorsList.add(readonlyBehavior);
			
			// Required is the inverse of read-only, so an editable party role must be filled and a
			// locked one is not marked required.
			boolean required = true;
			if(readonly)
			{
				required = false;
			}
			
			Behavior requiredBehavior = new Behavior(BehaviorType.Required, required);
			behaviorsList.add(requiredBehavior);
			
			// Both behaviors are returned together under the property name, read-only first.
			result = new PropertyBehavior("PartyRoleId", behaviorsList);
		}
		else
		{
			result = super.getBehaviors(propertyName);
		}
		
		return result;
	}
	
	public Integer getDocumentPartySummaryId()
	{
		return _documentPartySummaryId;
	}

	public void setDocumentPartySummaryId(Integer documentPartySummaryId) throws Exception
	{
		this._documentPartySummaryId = documentPartySummaryId;
		this.onPropertyChange("DocumentPartySummaryId", this._documentPartySummaryId);
		modified();
	}

	public Integer getDocumentRoleTypeId()
	{
		return _documentRoleTypeId;
	}

	public void setDocumentRoleTypeId(Integer documentRoleTypeId) throws Exception
	{
		this._documentRoleTypeId = documentRoleTypeId;
		this.onPropertyChange("DocumentRoleTypeId", this._documentRoleTypeId);
		modified();
	}
	
	public String getDocumentRoleTypeName() throws Exception
	{
		String result = null;
		if(_documentRoleTypeId != null)
		{
			// The name is fetched from the repository on every call; a null role type id returns
			// null without a lookup.
			result = DocumentRoleTypeRepository.getDocumentRoleTypeName(_documentRoleTypeId);
		}
		return result;
	}

	public Integer getEntityElementId()
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId) throws Exception
	{
		this._entityElementId = entityElementId;
		this.onPropertyChange("EntityElementId", this._entityElementId);
		modified();
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(Integer entityId) throws Exception
	{
		this._entityId = entityId;
		this.onPropertyChange("EntityId", this._entityId);
		modified();
	}
	
	public Document getParentEntity()
	{
		return this._parentEntity;
	}
	
	/**
	 * Only replaces the reference: unlike the other setters, it raises no change notification and
	 * does not mark the element modified.
	 */
	public void setParentEntity(Document parentEntity)
	{
		this._parentEntity = parentEntity;
	}

	public Integer getPartyRoleId()
	{
		return _partyRoleId;
	}

	public void setPartyRoleId(Integer partyRoleId) throws Exception
	{
        // Compared before assignment so the parent is told only about a real change; setting an
        // equal value, including null over null, skips that call but still notifies and marks
        // modified.
        boolean modify = !Binding.objectsEqual(_partyRoleId, partyRoleId);
        _partyRoleId = partyRoleId;
        if (modify)
        {
        	_parentEntity.handlePartyRoleInNonStereotypeDocumentRole(_documentRoleTypeId);
        }
        this.onPropertyChange("PartyRoleId", this._partyRoleId);
		modified();
	}

	public Integer getPartySummaryId()
	{
		return _partySummaryId;
	}

	public void setPartySummaryId(Integer partySummaryId) throws Exception 
	{
		this._partySummaryId = partySummaryId;
		this.onPropertyChange("PartySummaryId", this._partySummaryId);
		modified();
	}
	
	@Override
	public PropertyValidation getValidateInfo(String propertyName) throws Exception
	{
		PropertyValidation result;
	
		if (propertyName.equals("PartyRoleId"))
		{
			// The check of the current party role id is delegated to the shared id validator,
			// together with the translated required message.
			result = EntityValidationHelper.validateId(this, propertyName, this._partyRoleId, PartyRoleIdRequiredErrorMessage, true);
		}
		else
		{
			result = super.getValidateInfo(propertyName);
		}
		
		return result;
	}
}
