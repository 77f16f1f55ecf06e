/*
 * Describes one kind of communication content, and the int constants Document through
 * OfferPresentationCatalog name the known type ids. Instances either get all their values through
 * the constructor and expose them through read-only getters, or are loaded by
 * CommunicationContentTypeId via EntityElementFinder against the CommunicationContentType entity
 * definition.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class CommunicationContentType extends TouchEntityElement 
{	
	/**
	 * Known content type identifiers run from 1 to 10, and each constant holds a distinct value.
	 */
	public static final int Document = 1;
	public static final int CRMTask = 2;
	public static final int Survey = 3;
	public static final int ConsumerPromotion = 4;
	
	public static final int CommunicationGoal = 5;
	
	public static final int PromotionPresentation = 6;
	public static final int OfferPresentation = 7;
	public static final int SurveyCatalog = 8;
	public static final int DocumentWorkflow = 9;
	public static final int OfferPresentationCatalog = 10;
	
	/*
	 * Entity definition
	 */
	private static final Entity _entity = EntityType.CommunicationContentType.getEntity();
	
	private int _communicationContentTypeId;
	private String _name;
	private String _description;
	private int _entityId;
	
	public CommunicationContentType(int communicationContentTypeId, String name, String description, int entityId)
	{
		// The entity definition is bound before any field is assigned.
		super(_entity);
		
		_communicationContentTypeId = communicationContentTypeId;
		_name = name;
		_description = description;
		_entityId = entityId;
		// Runs only after all four fields are set; its return value is discarded, so only its
		// effect on the inherited element matters here.
		getState();
	}
	
	public static CommunicationContentType find(int communicationContentTypeId)
			throws Exception
	{
		EntityIdentity entityIdentity 
			= new EntityIdentity("CommunicationContentTypeId", Integer.valueOf(communicationContentTypeId));  
		
		return (CommunicationContentType) EntityElementFinder.find(entityIdentity, _entity);
	}	
	
	public int getCommunicationContentTypeId()
	{
		return _communicationContentTypeId;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public int getEntityId()
	{
		return _entityId;
	}
	
	public String getName()
	{
		return _name;
	}
}
