package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Encja reprezentująca definicję roli w promocji.
 */
public class ConsumerPromotionRoleDefinition extends TouchEntityElement
{
    /**
     * Definicja encji biznesowej.
     */
    private static final Entity _entity;
    
	static
	{
    	_entity = EntityType.ConsumerPromotionRoleDefinition.getEntity();
	}
 
    private Integer _actionDefinitionAvailabilityId;
    private Integer _activityContextFilterDefinitionId;
    private Integer _availabilityRuleSetId;
    private ConsumerPromotionDocumentLinkType _consumerPromotionDocumentLinkType;
    private Integer _consumerPromotionRoleDefinitionId;
    private ConsumerPromotionRoleMultiplicity _consumerPromotionRoleMultiplicity;
    private ConsumerPromotionRoleType _consumerPromotionRoleType;
    private Integer _consumerPromotionRoleTypeId;
    private Integer _consumerPromotionTypeId;
    private Integer _mandatoryRuleSetId;

	/**
     * Konstruktor.
     */  
    public ConsumerPromotionRoleDefinition()
    {
        super(ConsumerPromotionRoleDefinition._entity);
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
    public static ConsumerPromotionRoleDefinition find(int id)
            throws Exception
    {
    	EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionRoleDefinitionId", id);
        return (ConsumerPromotionRoleDefinition)EntityElementFinder.find(entityIdentity, ConsumerPromotionRoleDefinition._entity);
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
        	ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = (ConsumerPromotionRoleDefinition)obj;
        	
        	// Definitions are equal when their definition ids match. No other field takes part in
        	// the comparison.
        	result = Binding.objectsEqual(this._consumerPromotionRoleDefinitionId, consumerPromotionRoleDefinition._consumerPromotionRoleDefinitionId);
        }
        
        return result;
    }	
	
  	public Integer getActionDefinitionAvailabilityId()
  	{
      return _actionDefinitionAvailabilityId;
  	}

  	public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
  	{
  		_actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
  	}  	
    
	public Integer getActivityContextFilterDefinitionId()
	{
      return _activityContextFilterDefinitionId;
  	}
	
	public void setActivityContextFilterDefinitionId(Integer activityContextFilterDefinitionId)
	{
		this._activityContextFilterDefinitionId = activityContextFilterDefinitionId;
	}	
	
	public Integer getAvailabilityRuleSetId() 
	{
		return _availabilityRuleSetId;
	}

	public void setAvailabilityRuleSetId(Integer availabilityRuleSetId) 
	{
		this._availabilityRuleSetId = availabilityRuleSetId;
	}

	public ConsumerPromotionDocumentLinkType getConsumerPromotionDocumentLinkType()
	{
		return _consumerPromotionDocumentLinkType;
	}

	public void setConsumerPromotionDocumentLinkType(ConsumerPromotionDocumentLinkType consumerPromotionDocumentLinkType)
	{
		this._consumerPromotionDocumentLinkType = consumerPromotionDocumentLinkType;
	}

	public Integer getConsumerPromotionRoleDefinitionId()
	{
		return _consumerPromotionRoleDefinitionId;
	}

	public void setConsumerPromotionRoleDefinitionId(Integer consumerPromotionRoleDefinitionId)
	{
		this._consumerPromotionRoleDefinitionId = consumerPromotionRoleDefinitionId;
	}

	public ConsumerPromotionRoleMultiplicity getConsumerPromotionRoleMultiplicity()
	{
		return _consumerPromotionRoleMultiplicity;
	}

	public void setConsumerPromotionRoleMultiplicity(ConsumerPromotionRoleMultiplicity consumerPromotionRoleMultiplicity)
	{
		this._consumerPromotionRoleMultiplicity = consumerPromotionRoleMultiplicity;
	}
	
	/**
	 * Pobiera element encji - typu roli w promocji konsumenckiej.
	 * 
	 * @return Typ roli w promocji konsumenckiej.
	 * 
	 * @throws Exception Wyjątek.
	 */  	
	public ConsumerPromotionRoleType getConsumerPromotionRoleType()
  		throws Exception
	{
	    // The role type is loaded lazily on first use and then kept. It is not loaded when the
	    // type id is null.
	    if ((this._consumerPromotionRoleType == null) && (this._consumerPromotionRoleTypeId != null))
	    {
	    	this._consumerPromotionRoleType = ConsumerPromotionRoleType.find(this._consumerPromotionRoleTypeId);
	    }
	    
	    return this._consumerPromotionRoleType;
	}	

	public Integer getConsumerPromotionRoleTypeId()
	{
		return _consumerPromotionRoleTypeId;
	}

	/**
	 * Ustaw identyfikator typu roli w promocji konsumenckiej.
	 * 
	 * @param consumerPromotionRoleTypeId Identyfikator typu roli w promocji konsumenckiej.
	 */
	public void setConsumerPromotionRoleTypeId(Integer consumerPromotionRoleTypeId)
	{
		this._consumerPromotionRoleTypeId = consumerPromotionRoleTypeId;
	}	

	public Integer getConsumerPromotionTypeId()
	{
		return _consumerPromotionTypeId;
	}

	public void setConsumerPromotionTypeId(Integer consumerPromotionTypeId)
	{
		this._consumerPromotionTypeId = consumerPromotionTypeId;
	}

	public Integer getMandatoryRuleSetId() 
	{
		return _mandatoryRuleSetId;
	}

	public void setMandatoryRuleSetId(Integer mandatoryRuleSetId) 
	{
		this._mandatoryRuleSetId = mandatoryRuleSetId;
	}

	/**
	 * Sprawdź, czy rola jest dostępna w danym kontekście reguł.
	 * 
	 * @param rulesContext Kontekst, dla którego wyliczany jest zestaw reguł dostępności.
	 * 
	 * @return Informacja, czy rola jest dostępna.
	 * 
	 * @throws LibraryException Wyjątek.
	 */
	public Boolean isAvailable(Object rulesContext)
			throws LibraryException
	{
		// With no availability rule set, a role counts as available.
		boolean result = true;
		RuleSet ruleSet = RulesManager.getInstance().getRuleSet(this._availabilityRuleSetId);

		if (ruleSet != null)
		{
			// The context is untyped and may be null, for example when a role has no promotion
			// assigned.
			result = ruleSet.evaluate(rulesContext);
		}

		return result;
	}

	/**
	 * Sprawdź, czy rola jest obowiązkowa.
	 * 
	 * @param rulesContext Warunki, na podstawie których sprawdza się, czy rola jest obowiązkowa.
	 * 
	 * @return Informacja, czy rola jest obowiązkowa.
	 * 
	 * @throws Exception Wyjątek.
	 */
	public boolean isMandatory(ConsumerPromotion rulesContext)
		throws Exception
	{
		// With no mandatory rule set, a role counts as optional. This default is the opposite of
		// the availability default.
		boolean result = false;
		RuleSet ruleSet = RulesManager.getInstance().getRuleSet(this._mandatoryRuleSetId);

		if (ruleSet != null)
		{
			result = ruleSet.evaluate(rulesContext);
		}

		return result;
	}
}
