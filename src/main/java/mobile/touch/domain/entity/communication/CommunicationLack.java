/*
 * Stores one communication lack entry: the communication id, an optional related entity and
 * element, free-text reason, an optional reason id chosen from a list, and a lack type id. Each
 * value setter stores the value, raises a property-change notification and then calls modified().
 * The reason id drives a repository lookup of the reason's name, which getDisplayValue returns
 * whenever no free text is set. Validation reads a Required flag from a behavior list that callers
 * supply through setCommunicationLackReasonIdBehavior. remove and restorePrevState together give a
 * one-step undo of deletion.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.TouchEntityElementAnnotation;
import mobile.touch.repository.communication.CommunicationLackRepository;

public class CommunicationLack extends TouchPersistanceEntityElement
{
	/**
	 * One message shared by both validated properties in getValidateInfo, the reason id and
	 * LackReason; it is resolved once, when the class loads.
	 */
	private static final String CommunicationLackReasonIdRequiredErrorMessage = Dictionary.getInstance().translate("2607dc4d-4d35-4fb5-b144-27656a6fecfc"
		, "Powód niewykonania komunikacji jest wymagany.", ContextType.UserMessage);
	/**
	 * Entity definition shared by all instances and handed to the base class by the full
	 * constructor.
	 */
	private static final Entity _entity = EntityType.CommunicationLack.getEntity();
	
	private int _communicationId;
	private int _communicationLackId;
	private Integer _entityId;
	private Integer _entityElementId;
	private String _lackReason;
	/**
	 * Null means no reason was picked; loadCommunicationLackReason then clears the looked-up name
	 * instead of querying the repository.
	 */
	private Integer _communicationLackReasonId;
	private int _communicationLackTypeId;
	
	/* Lista z dostępnymi zachowaniami na właściwości [CommunicationLackReasonId]. */
	private List<Behavior> _communicationLackReasonIdBehavior;
	
	/* Repozytorium bazodanowe. */
	private CommunicationLackRepository _lackRepository;
	
	/**
	 * Reason name loaded for the current reason id. Only the full constructor and
	 * setCommunicationLackReasonId refresh it, and getDisplayValue uses it only when _lackReason
	 * is null.
	 */
	private String _lackReasonDisplayValue;
	
	/* Zmienna pomocnicza, przechowująca ostatni stan obiektu - z niej odtwarzany jest stan po odwołaniu. */
	private EntityState _prevState;
	
	/**
	 * Konstruktor tworzący nową encję {@link CommunicationLack}.
	 * @throws Exception 
	 */
	public CommunicationLack(int communicationLackId, int communicationId, Integer entityId, Integer entityElementId, String lackReason, Integer communicationLackReasonId, int communicationLackTypeId) throws Exception
	{
		super(CommunicationLack._entity, null);
		
		this._communicationLackId = communicationLackId;
		this._communicationId = communicationId;
		this._entityId = entityId;
		this._entityElementId = entityElementId;
		this._lackReason = lackReason;
		this._communicationLackReasonId = communicationLackReasonId;
		this._communicationLackTypeId = communicationLackTypeId;
		// Loading the reason name here clears only the looked-up name when communicationLackReasonId
		// is null, so free text passed with a null reason id is kept.
		this.loadCommunicationLackReason();
	}
	
	/**
	 * Konstruktor domyślny.
	 * @param entity Definicja encji.
	 */
	public CommunicationLack(Entity entity)
	{
		// Leaves every field at its default and loads no reason name, so the display value stays
		// null until setCommunicationLackReasonId is called.
		super(entity, null);
	}
	
	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		/* Domyślne zachowanie. */
		PropertyBehavior propertyBehavior = null;
		
		List<Behavior> behaviors = null;
		
		// Only CommunicationLackReasonId has its own behavior list. Reading it also runs
		// validate() first.
		if(propertyName.equals("CommunicationLackReasonId")) 
		{
			behaviors = this.getCommunicationLackReasonIdBehavior();
		} 
		
		// A null list means no override was set, so the base class supplies the behaviors.
		if (behaviors == null)
		{
			propertyBehavior = super.getBehaviors(propertyName);
		}
		else
		{
			propertyBehavior = new PropertyBehavior(propertyName, behaviors);
		}
		
		return propertyBehavior;
	}
	
	public int getCommunicationId()
	{
		return this._communicationId;
	}
	
	public void setCommunicationId(Integer commnicationId) throws Exception
	{
		this._communicationId = commnicationId;
		
		this.onPropertyChange("CommunicationId", this._communicationId);
		this.modified();
	}
	
	public int getCommunicationLackId()
	{
		return this._communicationLackId;
	}
	
	public void setCommunicationLackId(int communicationLackId) throws Exception
	{
		this._communicationLackId = communicationLackId;
		
		this.onPropertyChange("CommunicationLackId", this._communicationLackId);
		this.modified();
	}
	
	public Integer getCommunicationLackReasonId()
	{
		return this._communicationLackReasonId;
	}
	
	public void setCommunicationLackReasonId(Integer communicationLackReasonId) throws Exception
	{
		this._communicationLackReasonId = communicationLackReasonId;
		
		// The name is reloaded before listeners are notified, so they read the new display value.
		// Setting null clears the looked-up name and keeps LackReason.
		this.loadCommunicationLackReason();
		
		this.onPropertyChange("CommunicationLackReasonId", this._communicationLackReasonId);
		this.modified();
	}
	
	public List<Behavior> getCommunicationLackReasonIdBehavior() throws Exception 
	{
		// Validation is recomputed on every read of the list. There is no recursion, because
		// getValidateInfo reads the behavior field directly rather than through this getter.
		this.validate();
		return _communicationLackReasonIdBehavior;
	}
	
	public void setCommunicationLackReasonIdBehavior (List<Behavior> behavior)
	{
		this._communicationLackReasonIdBehavior = behavior;
		// Listeners are told about the new behaviors, but this method itself does not call
		// modified(), so changing behaviors alone does not mark the entity changed.
		PropertyBehavior propertyBehavior = new PropertyBehavior("CommunicationLackReasonId", this._communicationLackReasonIdBehavior);
		this.onPropertyBehaviorChange(propertyBehavior);
	}
	
	public int getCommunicationLackTypeId()
	{
		return this._communicationLackTypeId;
	}
	
	public void setCommunicationLackTypeId(int communicationLackTypeId) throws Exception
	{
		this._communicationLackTypeId = communicationLackTypeId;
		
		this.onPropertyChange("CommunicationLackTypeId", this._communicationLackTypeId);
		this.modified();
	}
	
	public String getDisplayValue()
	{
		String value;
		// Free text takes priority over the looked-up name. With _lackReason "x" and a reason id
		// set, the result is "x"; the name is returned only when _lackReason is null.
		if (this._lackReason != null)
		{
			value = this._lackReason;
		}
		else
		{
			value = this._lackReasonDisplayValue;
		}
		
		return value;
	}
	
	public Integer getEntityElementId()
	{
		return this._entityElementId;
	}
	
	public void setEntityElementId(Integer entityElementId) throws Exception
	{
		this._entityElementId = entityElementId;
		
		this.onPropertyChange("EntityElementId", this._entityElementId);
		this.modified();
	}
	
	public Integer getEntityId()
	{
		return this._entityId;
	}
	
	public void setEntityId(Integer entityId) throws Exception
	{
		this._entityId = entityId;
		
		this.onPropertyChange("EntityId", this._entityId);
		this.modified();
	}
	
	public String getLackReason()
	{
		return this._lackReason;
	}
	
	public void setLackReason(String lackReason) throws Exception
	{
		this._lackReason = lackReason;
		
		this.onPropertyChange("LackReason", this._lackReason);
		this.modified();
	}
	
	@Override
	public PropertyValidation getValidateInfo(String propertyName) throws Exception
	{
		/* Domyślna walidacja. */
		PropertyValidation propertyValidation = null;
		
		// When this check fails the method returns null, and validate() then adds nothing for the
		// property.
		if (this.isConnectionAvailable(propertyName))
		{
			// Both properties use the Required value from the same reason-id behavior list, with
			// false passed as the default.
			boolean isValidationRequired = Behavior.getBehaviorValue(
				BehaviorType.Required, this._communicationLackReasonIdBehavior, false);
			
			if (propertyName.equals("CommunicationLackReasonId"))
			{
				propertyValidation = EntityValidationHelper.validateId(this,
					propertyName, this._communicationLackReasonId, 
					CommunicationLack.CommunicationLackReasonIdRequiredErrorMessage, isValidationRequired);
			}
			else if (propertyName.equals("LackReason"))
			{
				// Checked through getDisplayValue, so either free text or a looked-up reason name
				// can satisfy it.
				propertyValidation = EntityValidationHelper.validateText(this,
					propertyName, this.getDisplayValue(), 
					CommunicationLack.CommunicationLackReasonIdRequiredErrorMessage, isValidationRequired);
			}
			else
			{
				propertyValidation = super.getValidateInfo(propertyName);
			}
		}
		
		return propertyValidation;
	}
	
	@TouchEntityElementAnnotation
	public void remove() throws Exception
	{
		// The state before deletion is kept for restorePrevState. Calling remove twice overwrites
		// it with Deleted, so a later restore leaves the entity Deleted.
		this._prevState = this.getState();
		
		this.setState(EntityState.Deleted);
	}
	
	@TouchEntityElementAnnotation
	public void restorePrevState() throws Exception
	{
		// This does nothing without a prior remove. Clearing _prevState afterwards makes a second
		// restore a no-op.
		if (this._prevState != null)
		{
			this.setState(this._prevState);
			this._prevState = null;
		}
	}
	
	@Override
	public List<PropertyValidation> validate() throws Exception
	{
		List<PropertyValidation> messages = new ArrayList<PropertyValidation>();
		List<PropertyValidation> parentList = super.validate();
		
		messages.addAll(parentList);

		// Only the reason id is checked here; LackReason is validated only when getValidateInfo is
		// asked for it directly.
		PropertyValidation propertyValidation = this.getValidateInfo("CommunicationLackReasonId");
	    if (propertyValidation != null)
	    {
	       messages.add(propertyValidation);
	    }
	    
		return messages;
	}
	
	/**
	 * Wczytuje nazwę powodu niewykonania komunikacji. 
	 * @throws Exception 
	 */
	private void loadCommunicationLackReason() throws Exception
	{
		if (this._communicationLackReasonId != null)
		{
			// The repository is created lazily on the first lookup and reused for later reloads.
			if (this._lackRepository  == null)
			{
				this._lackRepository  = new CommunicationLackRepository(null);
			}
			
			// The display value is replaced with whatever the repository returns for this id.
			this._lackReasonDisplayValue = this._lackRepository.loadCommunicationLack(this._communicationLackReasonId);
		}
		else
		{
			// With no reason chosen, only the looked-up name is reset, so getDisplayValue returns
			// the free text.
			this._lackReasonDisplayValue = null;
		}
	}
}
