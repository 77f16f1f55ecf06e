/*
 * Saves a chosen list of party role ids as consumer promotion roles for one consumer promotion
 * element, and describes what to refresh afterwards. The target entity and element come from the
 * inherited entity element selection, the items hold the party role ids, and the definition set
 * through its id supplies the role type. persist first updates refresh state, then, for a consumer
 * promotion target, creates roles only where the repository finds none; getRefreshElement builds
 * the matching refresh description. Any other target type is skipped by both methods.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.RefreshElement;
import zallatia.common.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AssignmentProxy;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;

import neon.core.entity.EntityElementSelection;

public class ConsumerPromotionRoleAssignment extends AssignmentProxy {

	private static final Integer ProductEntityId = EntityType.ConsumerPromotionRole.getValue();

	/**
	 * Passed to the base constructor; it is the consumer promotion entity, not the role entity.
	 */
	private static final Entity _entity = EntityType.ConsumerPromotion.getEntity();
 
	/**
	 * Cached definition for the current id, null until setConsumerPromotionRoleDefinitionId
	 * assigns it or when the lookup finds nothing.
	 */
	private ConsumerPromotionRoleDefinition _consumerPromotionRoleDefinition;
	private Integer _consumerPromotionRoleDefinitionId;

	public Integer getConsumerPromotionRoleDefinitionId()
	{
		return _consumerPromotionRoleDefinitionId;
	}

	public void setConsumerPromotionRoleDefinitionId(Integer consumerPromotionRoleDefinitionId) throws Exception
	{
		_consumerPromotionRoleDefinitionId = consumerPromotionRoleDefinitionId;
		
		// The definition is looked up again whenever the id changes, so the role type always
		// belongs to the definition saved with the roles.
		if (_consumerPromotionRoleDefinition == null || !_consumerPromotionRoleDefinition.getConsumerPromotionRoleDefinitionId().equals(_consumerPromotionRoleDefinitionId))
			_consumerPromotionRoleDefinition = ConsumerPromotionRoleDefinition.find(_consumerPromotionRoleDefinitionId);
	}

	/**
	 * These accessors read and write the inherited entity element selection, so persist and
	 * getRefreshElement see the same target and element.
	 */
	public Integer getEntityElementId()
	{
		return getEntityElementSelection().getEntityElementId();
	}

	public void setEntityElementId(Integer entityElementId) throws Exception
	{
		getEntityElementSelection().setEntityElementId(entityElementId);
	}

	public Integer getTargetEntityId()
	{
		return getEntityElementSelection().getTargetEntityId();
	}

	public void setTargetEntityId(Integer targetEntityId)
	{
		getEntityElementSelection().setTargetEntityId(targetEntityId);
	}

	public ConsumerPromotionRoleAssignment() {
		
		super(_entity);
	}
	
	@Override
	public void persist() throws Exception
	{
		updateRefreshState();
		
		EntityElementSelection entityElementSelection = getEntityElementSelection();	
		Integer targetEntityId = entityElementSelection.getTargetEntityId();
		Integer entityElementId = entityElementSelection.getEntityElementId();	
		
		EntityType entityType = EntityType.getType(targetEntityId);		
								
		switch (entityType)
		{
			case ConsumerPromotion:
			{
				
				ConsumerPromotionRoleRepository consumerPromotionRoleRepository = new ConsumerPromotionRoleRepository(null);
				// Items are treated as party role ids; a null list creates no roles.
				List<Integer> partyRoleIds = (List)getItems();
					
				if (partyRoleIds != null) {
					
					// Without a definition the role type stays null and is passed as null to the
					// existence lookup.
					Integer consumerPromotionRoleTypeId = null;	
					
					if (_consumerPromotionRoleDefinition != null)				
						consumerPromotionRoleTypeId = _consumerPromotionRoleDefinition.getConsumerPromotionRoleTypeId();						
			
					// Create a role only for party roles that are not assigned yet
					for (Integer partyRoleId : partyRoleIds) {
					
						// With items [5, 7] where party role 5 already has a role for this element
						// and type, the lookup returns an id for 5 and null for 7, so only a role
						// for 7 is created.
						Integer consumerPromotionRoleId = consumerPromotionRoleRepository.getConsumerPromotionRoleId(EntityType.ConsumerPromotion.getValue(), entityElementId, consumerPromotionRoleTypeId, partyRoleId);
						
						if (consumerPromotionRoleId == null) {
							
							ConsumerPromotionRole consumerPromotionRole = new ConsumerPromotionRole();
							
							consumerPromotionRole.setConsumerPromotionRoleId(0);
							consumerPromotionRole.setEntityId(EntityType.ConsumerPromotion.getValue());
							consumerPromotionRole.setEntityElementId(entityElementId);
							consumerPromotionRole.setConsumerPromotionRoleDefinitionId(_consumerPromotionRoleDefinitionId);
							consumerPromotionRole.setPartyRoleId(partyRoleId);
							
							// Each missing role is stored by its own persist call, one per party
							// role id.
							consumerPromotionRole.persist();												
						}
					}					
				}
				
				break;
			}
			
		}
	}
	
	/**
	 * Both overloads only forward to the base class; the List overload serves callers that hold a
	 * plain List rather than an ArrayList.
	 */
	@SuppressWarnings("unchecked")
	public void setItems(ArrayList<Object> items)
	{
		super.setItems(items);
	}
	
	@SuppressWarnings("unchecked")
	public void setItems(List<Object> items)
	{
		super.setItems(items);
	}	
	
	@Override
	protected RefreshElement getRefreshElement()
	{
		RefreshElement refreshElement = null;
		
		EntityElementSelection entityElementSelection = getEntityElementSelection();
		Integer targetEntityId = entityElementSelection.getTargetEntityId();
		EntityType entityType = EntityType.getType(targetEntityId);
		
		// Only a consumer promotion target gets a refresh element; any other target leaves it
		// null.
		switch (entityType)
		{
			case ConsumerPromotion:
			{
				refreshElement = new RefreshElement();
				refreshElement.setEntityId(EntityType.ConsumerPromotionRole.getValue());				
				// The entity key is left null and the change map holds "Id" with a null value, so
				// the refresh names the role entity without naming a particular role.
				refreshElement.setEntityKey(null);				
				refreshElement.setEntityKeyMapping("Id");
				
				Map<String, Integer> changes = new HashMap<String, Integer>();
				changes.put("Id", null);
				
				refreshElement.setChanges(changes);
				
				break;
			}

		}
		
		return refreshElement;
	}
	
}
