/*
 * Links one party role to a role definition within a consumer promotion, and stores attribute
 * values for that link. The role definition and the party role are loaded lazily from their ids
 * and cached. The party role cache and its short name are cleared when the party role id changes.
 * Edit and remove rights come from the owning promotion's edit mode and the definition's
 * availability rules, and are cached on first use. Whether PartyRoleId is required comes from the
 * definition's mandatory rule set, evaluated against the owner promotion, and drives both the
 * required behavior and its validation. Refreshing yields one element for this entity type and
 * also registers a second element directly with the RefreshManager.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.imagereview.PhotoHistoryContextType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;

import neon.core.entity.PhotoHistoryContext;

/**
 * Encja reprezentująca role w promocji.
 */
public class ConsumerPromotionRole extends AttributeSupportBaseEntityElement
{
	/**
	 * Translated once when the class loads, and shown by getValidateInfo when the required
	 * PartyRoleId check fails.
	 */
	private static final String RequiredErrorMessage = Dictionary.getInstance().translate("0112849c-3f31-486b-964c-cbb308b86dab",
			"Pole jest wymagane", ContextType.Error);
	
    /**
     * Definicja encji biznesowej.
     */
    private static final Entity _entity;
    
	/**
	 * Resolves the entity definition once. The constructor, find, getAttributeValueEntityId and
	 * getLimitPhotoHour all share it.
	 */
	static
	{
    	_entity = EntityType.ConsumerPromotionRole.getEntity();
	}
    
    /**
     * Set only through setConsumerPromotion and read by getCanEdit. When it is null, editing is
     * allowed before the definition rules are checked.
     */
    private ConsumerPromotion _consumerPromotion;    
	/**
	 * Cache for getCanEdit: null means not yet computed, 1 means editable and 0 means locked. No
	 * code in this class sets it back to null, so the first result stays for the life of the
	 * object.
	 */
	private Integer _canBeEdited;
	/**
	 * Filled by getConsumerPromotionRoleDefinition. setConsumerPromotionRoleDefinitionId does not
	 * clear it, so a definition that is already loaded stays in place after the id changes.
	 */
	private ConsumerPromotionRoleDefinition _consumerPromotionRoleDefinition;
	private Integer _consumerPromotionRoleDefinitionId;
	private Integer _consumerPromotionRoleId;
	private Integer _consumerPromotionRoleTypeId;
	private String _consumerPromotionRoleTypeName;
	private Integer _entityElementId;
	private Integer _entityId;
	/**
	 * Cached by getPartyRole and cleared by setPartyRoleId.
	 */
	private PartyRole _partyRole;
	private Integer _partyRoleId;
	/**
	 * Cached by getPartyRoleShortName and cleared by setPartyRoleId.
	 */
	private String _partyRoleShortName;

	/**
     * Konstruktor.
     */  
    public ConsumerPromotionRole()
    {
        super(ConsumerPromotionRole._entity, null);
    }   
      
     /**
     * Wyszukaj element encji o zadanych parametrach.
     * 
     * @param id Identyfikator encji.
     * 
     * @return Element encji.
     * 
     * @throws Exception Wyjątek.
     */
    public static ConsumerPromotionRole find(int id)
            throws Exception
    {
    	// The key name passed here identifies which property of the entity the id is matched
    	// against.
    	EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionRoleId", id);
        return (ConsumerPromotionRole)EntityElementFinder.find(entityIdentity, ConsumerPromotionRole._entity);
    }
    
     /**
     * Porównaj dwie instancje encji.
     * 
     * @param obj Instancja encji, który mają być porównane.
     * 
     * @return Wartość true jeżeli instancje obiektu są sobie równe w p.p wartość false.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Saved roles compare by their own id alone. Unsaved roles compare by definition id and
        // party role id, and the base class equality must then also agree.
        boolean result = false;
        
        if (this == obj)
        {
            result = true;
        }
        else if ((obj == null) || (this.getClass() != obj.getClass()))
        {
            result = false;
        }
        else
        {
        	ConsumerPromotionRole consumerPromotionRole = (ConsumerPromotionRole)obj;
        	
            // Both ids must be set for the id rule to apply. With ids 5 and 5 the result is true,
            // and with 5 and 6 it is false, whatever the other fields hold.
            if ((this._consumerPromotionRoleId != null) && (consumerPromotionRole._consumerPromotionRoleId != null))
            {
            	if(Binding.objectsEqual(this._consumerPromotionRoleId, consumerPromotionRole._consumerPromotionRoleId))
            	{
                    result = true;
            	}
            }
            else
            {
            	// Reached when either side has no id yet. For example, two new roles with
            	// definition 3 and party role 7 match here, and the base class then decides.
            	if (Binding.objectsEqual(this._consumerPromotionRoleDefinitionId, consumerPromotionRole._consumerPromotionRoleDefinitionId) &&
            		Binding.objectsEqual(this._partyRoleId, consumerPromotionRole._partyRoleId))
            	{
            		result = super.equals(obj);
            	}
            }            
        }
        
        return result;
    }      
    
	/**
	 * Attribute definitions belong to the role definition, so the element id is the definition id
	 * and the entity is ConsumerPromotionRoleDefinition.
	 */
	@Override
	public Integer getAttributeEntityElementId()
		throws Exception 
	{
		return this._consumerPromotionRoleDefinitionId;
	}

	@Override
	public Integer getAttributeEntityId() 
		throws Exception
	{
		return EntityType.ConsumerPromotionRoleDefinition.getValue();
	}
	
	/**
	 * Attribute values are stored against this role's own id and entity, while their definitions
	 * come from the role definition.
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return this._consumerPromotionRoleId;
	}
	
	@Override
	public Integer getAttributeValueEntityId() 
	{
		return ConsumerPromotionRole._entity.getId();
	}
	
	@Override
	public PropertyBehavior getBehaviors(String propertyName) 
		throws Exception
	{
		// Behaviors from the base class take precedence. A Required behavior is built only when
		// the base returns nothing for PartyRoleId.
		PropertyBehavior result = super.getBehaviors(propertyName);
		
		if ((result == null) && propertyName.equals("PartyRoleId"))
		{
			Behavior requiredBehavior = new Behavior(BehaviorType.Required, this.isMandatory());
			result = new PropertyBehavior("PartyRoleId", requiredBehavior);
		}
		
		return result;
	}
	
	public int getCanEdit()
		throws Exception
	{
		// Starts from the promotion's edit mode, then narrows with the definition's availability
		// rules. For example, edit mode 1 with rules that evaluate to false gives 0, and edit mode
		// 0 gives 0 without evaluating the rules.
		if (this._canBeEdited == null)
		{
			this._canBeEdited = (this._consumerPromotion == null || this._consumerPromotion.getIsEditMode() == 1) ? 1 : 0;

			ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = this.getConsumerPromotionRoleDefinition();

			if (this._canBeEdited == 1 && consumerPromotionRoleDefinition != null)
			{
				// The owning promotion, possibly null, is the rule context. When the definition
				// has no availability rule set, isAvailable returns true.
				this._canBeEdited = consumerPromotionRoleDefinition.isAvailable(this._consumerPromotion) ? 1 : 0;
			}
		}

		return this._canBeEdited;
	}

	public int getCanRemove()
			throws Exception
	{
		// Removal follows exactly the same rule as editing, including its cached value.
		return this.getCanEdit();
	}

	/**
	 * Pobiera element encji - definicję roli w promocji.
	 * 
	 * @return Definicja roli w promocji.
	 * 
	 * @throws Exception Wyjątek.
	 */
	public ConsumerPromotionRoleDefinition getConsumerPromotionRoleDefinition()
			throws Exception
	{
		// A null definition id leaves the result null. Otherwise the definition is loaded once and
		// reused.
		if (this._consumerPromotionRoleDefinition == null && this._consumerPromotionRoleDefinitionId != null)
		{
			this._consumerPromotionRoleDefinition = ConsumerPromotionRoleDefinition.find(this._consumerPromotionRoleDefinitionId);
		}

		return this._consumerPromotionRoleDefinition;
	}

	/**
	 * Pobierz id definicji roli promocji.
	 * 
	 * @return Id definicji roli promocji.
	 */
	public Integer getConsumerPromotionRoleDefinitionId()
	{
		return this._consumerPromotionRoleDefinitionId;
	}


	/**
	 * Ustaw id definicji roli promocji.
	 * 
	 * @param consumerPromotionRoleDefinitionId Id definicji roli promocji.
	 */
	public void setConsumerPromotionRoleDefinitionId(Integer consumerPromotionRoleDefinitionId)
	{
		this._consumerPromotionRoleDefinitionId = consumerPromotionRoleDefinitionId;
	}

	public Integer getConsumerPromotionRoleId()
	{
		return _consumerPromotionRoleId;
	}

	public void setConsumerPromotionRoleId(Integer _consumerPromotionRoleId)
	{
		this._consumerPromotionRoleId = _consumerPromotionRoleId;
	}

	public Integer getConsumerPromotionRoleTypeId()
	{
		return this._consumerPromotionRoleTypeId;
	}

	/**
	 * Ustaw wartość identyfikatora typu roli w promocji konsumenckiej.
	 * 
	 * @param consumerPromotionRoleTypeId Identyfikator typu roli w promocji konsumenckiej.
	 */
	public void setConsumerPromotionRoleTypeId(Integer consumerPromotionRoleTypeId)
	{
		this._consumerPromotionRoleTypeId = consumerPromotionRoleTypeId;
	}

	public String getConsumerPromotionRoleTypeName()
	{
		return this._consumerPromotionRoleTypeName;
	}

	/**
	 * Ustaw nazwę typu roli.
	 * 
	 * @param consumerPromotionRoleTypeName Nazwa typu roli.
	 */
	public void setConsumerPromotionRoleTypeName(String consumerPromotionRoleTypeName)
	{
		this._consumerPromotionRoleTypeName = consumerPromotionRoleTypeName;
	}

	public Integer getEntityElementId()
	{
		return this._entityElementId;
	}

	public void setEntityElementId(Integer entityElementId)
	{
		this._entityElementId = entityElementId;
	}

	public Integer getEntityId()
	{
		return this._entityId;
	}

	public void setEntityId(Integer entityId)
	{
		this._entityId = entityId;
	}

	@Override
	public Integer getLimitPhotoHour()
			throws Exception
	{
		Integer hour = null;

		// 120 - identyfikator parametru aplikacji z limitem czasu dodawania zdjęć.
		IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(
				Integer.valueOf(120),
				Integer.valueOf(ConsumerPromotionRole._entity.getId()),
				this._partyRoleId);

		// With no configured value the method returns null.
		if (appParamValue.hasValue())
		{
			hour = Integer.valueOf(appParamValue.getValue());
		}

		return hour;
	}

	public PartyRole getPartyRole()
		throws Exception
	{
		if ((this._partyRole == null) && (this._partyRoleId != null))
		{
			this._partyRole = PartyRole.find(this._partyRoleId);
		}
		
		return this._partyRole;
	}
	
	public Integer getPartyRoleId()
	{
		return this._partyRoleId;
	}
	
	public void setPartyRoleId(Integer partyRoleId) 
		throws Exception
	{
		// Clearing the cached party role and short name makes the next getters reload them from
		// the new id. Change listeners are then notified, and the element is marked modified.
		this._partyRoleId = partyRoleId;
		this._partyRole = null;
		this._partyRoleShortName = null;
		this.onPropertyChange("PartyRoleId", this._partyRoleId);
		this.modified();
	}
	
	public String getPartyRoleShortName()
		throws Exception
	{
		// A null short name, whether not yet loaded or null on the party role itself, triggers
		// another lookup on each call.
		if (this._partyRoleShortName == null)
		{
			PartyRole partyRole = this.getPartyRole();
			this._partyRoleShortName = (partyRole != null) ? partyRole.getShortName() : null;
		}
		
		return this._partyRoleShortName;
	}

	@Override
	public PhotoHistoryContext getPhotoHistoryContext(AttributeValue attributeValue)
			throws Exception
	{
		// Ties the photo history to the attribute's entity and the ConsumerPromotion context type.
		// It is keyed by this role's definition id and party role id, and labelled with the party
		// role's short name.
		return new PhotoHistoryContext(
				Integer.valueOf(attributeValue.getEntityId()),
				null,
				attributeValue.getAttributeId(),
				Integer.valueOf(PhotoHistoryContextType.ConsumerPromotion.getValue()),
				this.getConsumerPromotionRoleDefinitionId(),
				this.getPartyRoleId(),
				Boolean.valueOf(true),
				this.getEntity().getId(),
				this.getPartyRoleShortName());
	}

	@Override
	public PropertyValidation getValidateInfo(String propertyName)
			throws Exception
	{
		PropertyValidation result;
		
		// PartyRoleId uses the mandatory rule of the definition. All other properties fall through
		// to the base validation.
		if (propertyName.equals("PartyRoleId"))
		{
			result = EntityValidationHelper.validateId(this, propertyName, this._partyRoleId, ConsumerPromotionRole.RequiredErrorMessage, 
				this.isMandatory());
		}
		else
		{
			result = super.getValidateInfo(propertyName);
		}
		
		return result;
	}

	/**
	 * Zapisz encję. Wykonanie jest przechwytywane przez TouchEntityElementAspect.
	 */
	@Override
	public void persist()
			throws Exception
	{
		super.persist();
	}

	/**
	 * Usuń encję. Wykonanie jest przechwytywane przez TouchEntityElementAspect.
	 */
	public void remove()
			throws Exception
	{
		// The state must be set to Deleted before persist, so that persist stores a deletion
		// rather than an update.
		this.setState(EntityState.Deleted);
		this.persist();
	}

	public void setConsumerPromotion(ConsumerPromotion consumerPromotion)
	{
		this._consumerPromotion = consumerPromotion;
	}

	@Override
	public List<PropertyValidation> validate()
			throws Exception
	{
		List<PropertyValidation> result = super.validate();
		
		// The PartyRoleId check is appended after the base results, because the base validation
		// has no rule for this property.
		PropertyValidation partyRoleValidation = this.getValidateInfo("PartyRoleId");
		
		result.add(partyRoleValidation);

		return result;
	}

	public List<PropertyValidation> validateAttributes()
			throws Exception
	{
		Map<Integer, AttributeValue> allAttributes = this.getAllAttributes();
		return EntityValidationHelper.validateAttributesWithNames(allAttributes, this);
	}

	public List<PropertyValidation> validateWithAttributes()
			throws Exception
	{
		// Merges entity validation and attribute validation into a new list, skipping either
		// source when it returns null.
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();
		
		List<PropertyValidation> validationInfo = this.validate();
		if (validationInfo != null)
		{
			result.addAll(validationInfo);
		}
		
		validationInfo = this.validateAttributes();
		if (validationInfo != null)
		{
			result.addAll(validationInfo);
		}

		return result;
	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
			throws Exception
	{
		// The factory looks up the repository by the ConsumerPromotionRole entity value, and the
		// result is cast to its concrete type.
		return (ConsumerPromotionRoleRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
	}

	@Override
	protected RefreshElement getRefreshElement()
	{
		RefreshElement element = new RefreshElement();
		element.setEntityId(EntityType.ConsumerPromotionRole.getValue());
		// The element is keyed by this role's id under the "Id" mapping. The same id is also
		// recorded as the only change.
		element.setEntityKey(this._consumerPromotionRoleId);
		element.setEntityKeyMapping("Id");

		Map<String, Integer> changes = new HashMap<String, Integer>();
		changes.put("Id", this._consumerPromotionRoleId);
		element.setChanges(changes);

		// Each call to getRefreshElement registers one more element with the RefreshManager.
		appendSecondRefreshElement();

		return element;
	}

	/**
	 * Dodaj do RefreshManagera element odświeżenia dla encji Entity.
	 */
	private void appendSecondRefreshElement()
	{
		RefreshElement element = new RefreshElement();
		Map<String, Integer> changes = new HashMap<String, Integer>();

		// This element targets the generic Entity type, keyed by the same role id under
		// "ConsumerPromotionRoleId". Its change type comes from the current entity state.
		element.setEntityId(EntityType.Entity.getValue());
		element.setEntityKey(this._consumerPromotionRoleId);
		element.setEntityKeyMapping("ConsumerPromotionRoleId");

		changes.put("ConsumerPromotionRoleId", this._consumerPromotionRoleId);
		element.setChanges(changes);

		RefreshElement.ChangeType changeType = this.entityStateToChangeType();
		element.setChangeType(changeType);

		RefreshManager.getInstance().addRefreshElement(element);
	}

	private boolean isMandatory()
		throws Exception
	{
		// The owner entity must be a ConsumerPromotion, because of the cast. The definition id
		// must also resolve, since the loaded definition is used without a null check.
		ConsumerPromotion promotion = (ConsumerPromotion)this.getOwnerEntity();
		return this.getConsumerPromotionRoleDefinition().isMandatory(promotion);
	}
}
