/*
 * Holds one availability group element built from its AdditionalInformation values and sorts it
 * into an AvailabilityType. The constructor stores the nine values unchanged and the getters
 * return them; getAvailabilityType alone interprets them, matching the entity id against ids read
 * from EntityType when the class is initialized and checking which feature values are present or
 * null. Its branches form an ordered else-if chain in which the first match wins, so where several
 * branches could match, the position of a branch decides the result. No setters exist, so an
 * element's classification cannot change after construction.
 */
package mobile.touch.domain.entity.actiondefinitionavailability;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.task.AvailabilityType;

/**
 * ActionDefinitionAvailability element.
 */
public class AvailabilityGroupElement
{
	/**
	 * Id of AttributeEntity.
	 */
	private final static int AttributeEntityId = EntityType.Attribute.getValue();
	
	/**
	 * Id of CommunicationDefinitionEntity.
	 */
	private final static int CommunicationDefinitionEntityId = EntityType.CommunicationDefinition.getValue();
	
	/**
	 * Id of ConsumerPromotionDefinitionEntity.
	 */
	private final static int ConsumerPromotionDefinitionEntityId = EntityType.ConsumerPromotionDefinition.getValue();
	
	/**
	 * Id of ConsumerPromotionTypeEntity.
	 */
	private final static int ConsumerPromotionTypeEntityId = EntityType.ConsumerPromotionType.getValue();
	
	/**
	 * Id of DocumentDefinitionEntity.
	 */
	private final static int DocumentDefinitionEntityId = EntityType.DocumentDefinition.getValue();
	
	/**
	 * Id of MessageDefinitionEntity.
	 */
	private final static int MessageDefinitionEntityId = EntityType.MessageDefinition.getValue();
	
	/**
	 * Id of PartyRelationshipTypeEntity.
	 */
	private final static int PartyRelationshipTypeEntityId = EntityType.PartyRelationshipType.getValue();
	
	/**
	 * Id of PartyRoleTypeEntity.
	 */
	private final static int PartyRoleTypeEntityId = EntityType.PartyRoleType.getValue();
	
	/**
	 * Id of PartyTypeEntity.
	 */
	private final static int PartyTypeEntityId = EntityType.PartyType.getValue();
	
	/**
	 * Id of ProductCatalogEntity.
	 */
	private final static int ProductCatalogEntityId = EntityType.ProductCatalog.getValue();
	
	/**
	 * Id of ProductCatalogEntryEntity.
	 */
	private final static int ProductCatalogEntryEntityId = EntityType.ProductCatalogEntry.getValue();
	
	/**
	 * Id of ProductEntity.
	 */
	private final static int ProductEntityId = EntityType.Product.getValue();
	
	/**
	 * Id of ProductTypeEntity.
	 */
	private final static int ProductTypeEntityId = EntityType.ProductType.getValue();
	
	/**
	 * Id of ProductScopeTypeEntity.
	 */
	private final static int ProductScopeTypeId = EntityType.ProductScopeType.getValue();
	
	/**
	 * Id of ProvinceEntity.
	 */
	private final static int ProvinceEntityId = EntityType.Province.getValue();
	
	/**
	 * Id of RAOIndicatorDefinitionEntityId.
	 */
	private final static int RAOIndicatorDefinitionEntityId = EntityType.RAOIndicatorDefinition.getValue();
	
	/**
	 * Id of SalesPromotionEntity.
	 */
	private final static int SalesPromotionEntityId = EntityType.SalesPromotion.getValue();
	
	/**
	 * Id of SalesPromotionTypeEntity.
	 */
	private final static int SalesPromotionTypeEntityId = EntityType.SalesPromotionType.getValue();
	
	/**
	 * Id of SubprovinceEntity.
	 */
	private final static int SubprovinceEntityId = EntityType.Subprovince.getValue();
	
	/**
	 * Id of SurveyEntity.
	 */
	private final static int SurveyEntityId = EntityType.Survey.getValue();
	
	/**
	 * Id of SurveyDefinitionEntity.
	 */
	private final static int SurveyDefinitionEntityId = EntityType.SurveyDefinition.getValue();
	
	/**
	 * Id of TaskDefinitionEntity.
	 */
	private final static int TaskDefinitionEntityId = EntityType.TaskDefinition.getValue();

	/**
	 * Id of StatusIdEntityField.
	 */
	private final static int StatusIdEntityFiledId = 372;

	/**
	 * Id of IntraDocumentStatusEntityField.
	 */
	private final static int DocumentStatusIdEntityFiledId = 593;

	/**
	 * Id of IntraConsumerPromotionStatusEntityField.
	 */
	private final static int ConsumerPromotionStatusIdEntityFiledId = 1320;

	/**
	 * Id of IntraCommunicationStatusEntityField.
	 */
	private final static int CommunicationStatusIdEntityFiledId = 751;

	/**
	 * Id of TaskStatusIdEntityField.
	 */
	private final static int TaskStatusIdEntityFiledId = 288;

	/**
	 * Id of CommunicationIsAdditionalActivityField.
	 */
	private final static int CommunicationIsAdditionalActivityEntityFiledId = 2870;

	/**
	 * Id of DocumentVarianceStatusIdEntityField.
	 */
	private final static int DocumentVarianceStatusIdEntityFiledId = 2750;

	/**
	 * Id of group's element in ActionDefinitionAvailabilityGroup entity.
	 */
	private final Integer _actionDefinitionAvailabilityGroupId;
	
	/**
	 * Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.EntityId.
	 */
	private final Integer _entityId;
	
	/**
	 * Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.EntityElementId.
	 */
	private final Integer _entityElementId;
	
	/**
	 * Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureEntityId.
	 */
	private final Integer _featureEntityId;
	
	/**
	 * Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureEntityElementId.
	 */
	private final Integer _featureEntityElementId;
	
	/**
	 * Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureValueId.
	 */
	private final Integer _featureValueId;
	
	/**
	 * Used condition.
	 */
	private final Integer _satisfyConditions;
	
	/**
	 * Concerns user?
	 */
	private final Integer _concernsUser;
	
	/**
	 * Importance of availability element.
	 */
	private final Integer _type;
	
	/**
	 * Constructor.
	 * @param actionDefinitionAvailabilityGroupId Id of group's element in ActionDefinitionAvailabilityGroup entity.
	 * @param entityId Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.EntityId.
	 * @param entityElementId Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.EntityElementId.
	 * @param featureEntityId Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureEntityId.
	 * @param featureEntityElementId Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureEntityElementId.
	 * @param featureValueId Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureValueId.
	 * @param satisfyConditions Used condition.
	 * @param concernsUser Concerns user?
	 * @param type Importance of availability element
	 */
	public AvailabilityGroupElement(
		final Integer actionDefinitionAvailabilityGroupId,
		final Integer entityId,
		final Integer entityElementId,
		final Integer featureEntityId,
		final Integer featureEntityElementId,
		final Integer featureValueId,
		final Integer satisfyConditions,
		final Integer concernsUser,
		final Integer type)
	{
		// Every value is stored as given, nulls included. getAvailabilityType chooses a category
		// mostly from which feature values are null, so an absent part must arrive as null: a zero
		// would count as present and change the result.
		_actionDefinitionAvailabilityGroupId = actionDefinitionAvailabilityGroupId;
		_entityId = entityId;
		_entityElementId = entityElementId;
		_featureEntityId = featureEntityId;
		_featureEntityElementId = featureEntityElementId;
		_featureValueId = featureValueId;
		_satisfyConditions = satisfyConditions;
		_concernsUser = concernsUser;
		_type = type;
	}
	
	/**
	 * Get Id of group's element in ActionDefinitionAvailabilityGroup entity.
	 * @return Id of group's element in ActionDefinitionAvailabilityGroup entity.
	 */
	public Integer getActionDefinitionAvailabilityGroupId()
	{
		return _actionDefinitionAvailabilityGroupId;
	}
	
	/**
	 * Get type of availability.
	 * @return type of availability.
	 */
	public AvailabilityType getAvailabilityType()
	{
		// The final else assigns Unknown, so every path sets this variable before the single
		// return and no initializer is needed.
		AvailabilityType availabilityType;
		
		// The entity id is unboxed here without a null check, so an element whose entity id is
		// null throws NullPointerException before any branch is chosen. The EntityField type is
		// written fully qualified because the imported EntityType is a different type. This branch
		// comes before the later consumer promotion type branches, so a consumer promotion type
		// with an EntityField feature is settled here even when its field id is unmatched.
		if (_entityId.intValue() == ConsumerPromotionTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null &&
			_featureEntityId.equals(neon.core.entity.EntityType.EntityField.getValue()))
		{
			// The switch unboxes the field id, which the condition above already requires to be
			// non-null. Java accepts only compile-time constants as case labels, so the literal
			// field-id constants can appear here but the entity ids read from EntityType could
			// not.
			switch (_featureEntityElementId)
			{
			    case ConsumerPromotionStatusIdEntityFiledId:
			    {
			    	availabilityType = AvailabilityType.AvailabilityConsumerPromotionStatus;
			    	break;
			    }
			    
			    // An unrecognised field on a consumer promotion type yields Unknown; the chain has
			    // already committed to this branch, so no later branch is tried.
			    default:
			    {
			    	availabilityType = AvailabilityType.AvailabilityUnknown;
			    	break;
			    }
			}
		}
		else if (_entityId.intValue() == CommunicationDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityId.intValue() == EntityType.CommunicationGoal.getValue())
		{
			// Only the feature entity id has to be CommunicationGoal; the feature element and
			// value may be null or set. This branch precedes the communication EntityField branch
			// below, so it is tested first.
			availabilityType = AvailabilityType.AvailabilityCommunicationGoal;
		}
		else if (_entityId.intValue() == CommunicationDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null &&
			_featureEntityId.equals(neon.core.entity.EntityType.EntityField.getValue()))
		{
			// Two communication fields are recognised. The status field yields the same
			// AvailabilityActivityStatus as the task status field further down, so the returned
			// type alone does not show whether the status belongs to a communication or a task.
			switch (_featureEntityElementId)
			{
			    case CommunicationStatusIdEntityFiledId:
			    {
			    	availabilityType = AvailabilityType.AvailabilityActivityStatus;
			    	break;
			    }
			    case CommunicationIsAdditionalActivityEntityFiledId:
			    {
			    	availabilityType = AvailabilityType.AvailabilityCommunicationAdditionalActivity;
			    	break;
			    }
			    
			    // Any other communication field gives Unknown and does not go on to the
			    // communication definition branches below.
			    default:
			    {
			    	availabilityType = AvailabilityType.AvailabilityUnknown;
			    	break;
			    }
			}
		}
		else if (_entityId.intValue() == TaskDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null &&
			_featureEntityId.equals(neon.core.entity.EntityType.EntityField.getValue()))
		{
			switch (_featureEntityElementId)
			{
			    // Only the task status field is recognised for a task definition with an
			    // EntityField feature; every other field gives Unknown.
			    case TaskStatusIdEntityFiledId:
			    {
			    	availabilityType = AvailabilityType.AvailabilityActivityStatus;
			    	break;
			    }
			    
			    default:
			    {
			    	availabilityType = AvailabilityType.AvailabilityUnknown;
			    	break;
			    }
			}
		}
		else if (_entityId.intValue() == TaskDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			// Example: entity element 12 with all three feature values null returns
			// AvailabilityTaskDefinition. If only the feature value is set to 3, no task branch
			// matches because each needs either all three null or a non-null feature entity; no
			// later branch matches either, and the result is Unknown.
			availabilityType = AvailabilityType.AvailabilityTaskDefinition;
		}
		else if (_entityId.intValue() == TaskDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityId.intValue() == AttributeEntityId &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			// The attribute variant needs the attribute entity as feature together with both a
			// feature element and a feature value; a missing value means this branch does not
			// match.
			availabilityType = AvailabilityType.AvailabilityTaskDefinitionAttribute;
		}
		else if (_entityId.intValue() == CommunicationDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			// The same definition and attribute pair recurs for message definitions, consumer
			// promotion types, document definitions and product catalogs: all three feature values
			// null selects the definition type, while the attribute entity with element and value
			// selects the attribute type.
			availabilityType = AvailabilityType.AvailabilityCommunicationDefinition;
		}
		else if (_entityId.intValue() == CommunicationDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityId.intValue() == AttributeEntityId &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			availabilityType = AvailabilityType.AvailabilityCommunicationDefinitionAttribute;
		}
		else if (_entityId.intValue() == MessageDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			availabilityType = AvailabilityType.AvailabilityMessageDefinition;
		}
		else if (_entityId.intValue() == MessageDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityId.intValue() == AttributeEntityId &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			availabilityType = AvailabilityType.AvailabilityMessageDefinitionAttribute;
		}
		else if (_entityId.intValue() == ConsumerPromotionTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			// A consumer promotion type has four shapes below this point: no feature values gives
			// this type; a ConsumerPromotionDefinition feature with an element but no value gives
			// the Selected type; only a value with no feature entity or element gives the
			// ForCentral type; the attribute shape gives the attribute type.
			availabilityType = AvailabilityType.AvailabilityConsumerPromotionDefinition;
		}
		else if (_entityId.intValue() == ConsumerPromotionTypeEntityId &&
	        _entityElementId != null &&
	        _featureEntityId != null &&
	        _featureEntityId.intValue() == ConsumerPromotionDefinitionEntityId &&
	        _featureEntityElementId != null &&
	        _featureValueId == null)
		{
	        availabilityType = AvailabilityType.AvailabilitySelectedConsumerPromotionDefinition;
		}
		else if (_entityId.intValue() == ConsumerPromotionTypeEntityId &&
	        _entityElementId != null &&
	        _featureEntityId == null &&
	        _featureEntityElementId == null &&
	        _featureValueId != null)
		{
		    availabilityType = AvailabilityType.AvailabilitySelectedConsumerPromotionDefinitionForCentral;
		}
		else if (_entityId.intValue() == ConsumerPromotionTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityId.intValue() == AttributeEntityId &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			availabilityType = AvailabilityType.AvailabilityConsumerPromotionDefinitionAttribute;
		}
		else if (_entityId.intValue() == DocumentDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null &&
			_featureEntityId.equals(neon.core.entity.EntityType.EntityField.getValue()))
		{
			// Two document fields are recognised, the document status and the document variance
			// status; any other field gives Unknown.
			switch (_featureEntityElementId)
			{
			    case DocumentStatusIdEntityFiledId:
			    {
			    	availabilityType = AvailabilityType.AvailabilityDocumentStatus;
			    	break;
			    }
			    
			    case DocumentVarianceStatusIdEntityFiledId:
			    {
			    	availabilityType = AvailabilityType.AvailabilityDocumentVarianceStatus;
			    	break;
			    }
			    
			    default:
			    {
			    	availabilityType = AvailabilityType.AvailabilityUnknown;
			    	break;
			    }
			}
		}
		else if (_entityId.intValue() == DocumentDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityId.intValue() == AttributeEntityId &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			// This and the next branch differ in whether the feature values are present, so their
			// order does not change the result.
			availabilityType = AvailabilityType.AvailabilityDocumentDefinitionAttribute;
		}
		else if (_entityId.intValue() == DocumentDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			availabilityType = AvailabilityType.AvailabilityDocumentDefinition;
		}
		else if (_entityId.intValue() == PartyRoleTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null &&
			_featureEntityId.equals(neon.core.entity.EntityType.EntityField.getValue()))
		{
			switch (_featureEntityElementId)
			{
			    // Party role status is matched by StatusIdEntityFiledId; any other field gives
			    // Unknown rather than reaching the party role attribute branch below.
			    case StatusIdEntityFiledId:
			    {
			    	availabilityType = AvailabilityType.AvailabilityPartyRoleStatus;
			    	break;
			    }
			    
			    default:
			    {
			    	availabilityType = AvailabilityType.AvailabilityUnknown;
			    	break;
			    }
			}
		}
        
		else if (_featureEntityId != null &&
		    _featureEntityId.intValue() == EntityType.OrgStructureEntry.getValue() &&
		    _concernsUser == 1 &&
		    _featureValueId != null)
		{
		    // The entity id is not tested, so any element whose feature entity is the
		    // org-structure entry, with concernsUser equal to 1 and a feature value, lands here
		    // unless an earlier branch took it. Comparing concernsUser with 1 unboxes it, so a
		    // null there throws NullPointerException once the feature entity test has passed.
		    // Placed ahead of the party role attribute and geo branches, it wins over them when
		    // both match.
		    availabilityType = AvailabilityType.AvailabilityUserOrgStructure;
		}
		else if (_entityId.intValue() == PartyRoleTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId != null)
		{
			// Example: a party role type with element 5 and no feature entity or element returns
			// AvailabilityPartyRole when the feature value is 9, and AvailabilityPartyRoleAll from
			// the next branch when the value is null.
			availabilityType = AvailabilityType.AvailabilityPartyRole;
		}
		else if (_entityId.intValue() == PartyRoleTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			availabilityType = AvailabilityType.AvailabilityPartyRoleAll;
		}
		else if (_entityId.intValue() == PartyTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			availabilityType = AvailabilityType.AvailabilityPartyType;
		}
		else if (_entityId.intValue() == PartyRoleTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			// The feature entity is not compared with the attribute entity here, unlike in the
			// definition branches. Any non-null feature entity is accepted: with a feature element
			// the result is the attribute type, without one it is the geo type from the next
			// branch.
			availabilityType = AvailabilityType.AvailabilityPartyRoleAttribute;
		}
		else if (_entityId.intValue() == PartyRoleTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId == null &&
			_featureValueId != null)
		{
			availabilityType = AvailabilityType.AvailabilityPartyRoleGeo;
		}
		else if (_entityId.intValue() == PartyTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			// Party types follow the same attribute and geo split as party roles, again without
			// checking which entity the feature is.
			availabilityType = AvailabilityType.AvailabilityPartyTypeAttribute;
		}
		else if (_entityId.intValue() == PartyTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId == null &&
			_featureValueId != null)
		{
			availabilityType = AvailabilityType.AvailabilityPartyTypeGeo;
		}
		else if (_entityId.intValue() == PartyRelationshipTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			// A relationship type with no feature values gives RelationTypeAll; with all three
			// present it gives the attribute type, and any other mix gives Unknown.
			availabilityType = AvailabilityType.AvailabilityRelationTypeAll;
		}
		else if (_entityId.intValue() == PartyRelationshipTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId != null &&
			_featureEntityElementId != null &&
			_featureValueId != null)
		{
			availabilityType = AvailabilityType.AvailabilityRelationTypeAttribute;
		}
		else if ((_entityId.intValue() == SubprovinceEntityId ||
			_entityId.intValue() == ProvinceEntityId) &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			// Province and subprovince share one geographic type; the element id picks the region
			// and no feature value may be set.
			availabilityType = AvailabilityType.AvailabilityGeographic;
		}
		else if (_featureEntityId != null &&
			_featureEntityId.intValue() == RAOIndicatorDefinitionEntityId &&
			_entityElementId != null &&
			_featureEntityElementId != null)
		{
            // The RAO type is chosen from the feature entity and element alone; neither the entity
            // id nor the feature value is tested.
            availabilityType = AvailabilityType.AvailabilityPartyRoleRAO;
		}
		else if (_entityId != null &&
		        _entityId.intValue() == ProductEntityId &&
		        _featureEntityId == null &&
		        _featureEntityElementId == null)
		{
            // The element id and feature value are not checked, so a product whose feature entity
            // and feature element are both null is classed as AvailabilityProduct here.
            availabilityType = AvailabilityType.AvailabilityProduct;
		}
		else if (_entityId != null &&
            _entityId.intValue() == ProductCatalogEntityId &&
            _entityElementId != null &&
            _featureEntityId == null &&
            _featureEntityElementId == null &&
            _featureValueId == null)
        {
            availabilityType = AvailabilityType.AvailabilityProductCatalog;
        }
		else if (_entityId != null &&
            _entityId.intValue() == ProductCatalogEntityId &&
            _entityElementId != null &&
            _featureEntityId != null &&
            _featureEntityId.intValue() == AttributeEntityId &&
            _featureEntityElementId != null &&
            _featureValueId != null)
        {
            // The catalog attribute needs the attribute entity, element and value; a catalog with
            // only some of them set gives Unknown.
            availabilityType = AvailabilityType.AvailabilityProductCatalogAttribute;
        }
        else if (_entityId != null &&
            _entityId.intValue() == ProductEntityId &&
            _featureEntityId != null &&
            _featureEntityId.intValue() == AttributeEntityId &&
            _featureEntityElementId != null &&
            _featureValueId != null)
        {
			// Unlike the product type attribute branch below, this branch does not require an
			// element id.
			availabilityType = AvailabilityType.AvailabilityProductAttribute;
		}
		else if (_entityId != null &&
		    _entityId.intValue() == ProductTypeEntityId &&
		    _entityElementId != null &&
		    _featureEntityId != null &&
		    _featureEntityId.intValue() == AttributeEntityId &&
		    _featureEntityElementId != null &&
		    _featureValueId != null)
		{
            availabilityType = AvailabilityType.AvailabilityProductTypeAttribute;
        }
        else if (_entityId != null &&
            _entityId.intValue() == ProductScopeTypeId &&
            _entityElementId != null &&
            _featureEntityId != null &&
            _featureEntityId.intValue() == ProductEntityId &&
            _featureEntityElementId != null)
        {
            // A product scope type whose feature entity is the product entity maps to
            // AvailabilityPartyRoleKPI; the feature value is not checked.
            availabilityType = AvailabilityType.AvailabilityPartyRoleKPI;
        }
        else if (_entityId != null &&
            _entityId.intValue() == SurveyEntityId &&
            _featureEntityId == null &&
            _featureEntityElementId == null)
        {
            // As with products, the element id and feature value are not tested for surveys.
            availabilityType = AvailabilityType.AvailabilitySurvey;
        }
        else if (_entityId != null &&
            _entityId.intValue() == SurveyDefinitionEntityId &&
            _entityElementId != null &&
            _featureEntityId == null &&
            _featureEntityElementId == null &&
            _featureValueId == null)
        {
            availabilityType = AvailabilityType.AvailabilitySurveyDefinition;
		}
		else if (_entityId != null &&
			_entityId.intValue() == SalesPromotionEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId == null)
		{
			// A sales promotion entity with no feature values maps to
			// AvailabilitySalesPromotionType; a sales promotion type with only a feature value
			// maps to the definitions type in the next branch.
			availabilityType = AvailabilityType.AvailabilitySalesPromotionType;
		}
		else if (_entityId != null &&
			_entityId.intValue() == SalesPromotionTypeEntityId &&
			_entityElementId != null &&
			_featureEntityId == null &&
			_featureEntityElementId == null &&
			_featureValueId != null)
		{
			availabilityType = AvailabilityType.AvailabilitySalesPromotionDefinitions;
		}
		else if (_entityId != null &&
	        _entityId.equals(ProductCatalogEntryEntityId) &&
	        _entityElementId != null)
		{
			// Any product catalog entry with an element id matches whatever its feature values
			// are. equals boxes the constant and compares by value, so this test gives the same
			// result as the intValue comparisons above.
			availabilityType = AvailabilityType.AvailabilityProductCatalogEntry;
		}
		else if (_featureEntityId != null &&
			_featureEntityId.intValue() == EntityType.SalesChannel.getValue() &&
			_featureEntityElementId != null &&
			_concernsUser == 1 &&
			_featureValueId == null)
		{
			// The entity id is not tested here, and the feature value must be null. As in the
			// org-structure branch, comparing concernsUser with 1 unboxes it, so a null throws
			// once the feature entity and element tests have passed.
			availabilityType = AvailabilityType.UserSalesChannel;
		}
		else
		{
			// Any shape not listed above, including a known entity with an unexpected mix of null
			// feature values, ends as AvailabilityUnknown instead of raising an error.
			availabilityType = AvailabilityType.AvailabilityUnknown;
		}
		
		return availabilityType;
	}
	
	//***************GETTERS FOR LOCALS***************
	
	/**
	 * Get value of AdditionalInformation.ConcernsUser.
	 * @return Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.ConcernsUser.
	 */
	public Integer getConcernsUser()
	{
		// Returned as stored; getAvailabilityType compares this value with 1 in the org-structure
		// and sales-channel branches.
		return _concernsUser;
	}
	
	/**
	 * Get value of AdditionalInformation.EntityElementId.
	 * @return Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.EntityElementId.
	 */
	public Integer getEntityElementId()
	{
		return _entityElementId;
	}
	
	/**
	 * Get value of AdditionalInformation.EntityId.
	 * @return Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.EntityId.
	 */
	public Integer getEntityId()
	{
		return _entityId;
	}
	
	/**
	 * Get value of AdditionalInformation.FeatureEntityElementId.
	 * @return Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureEntityElementId.
	 */
	public Integer getFeatureEntityElementId()
	{
		return _featureEntityElementId;
	}
	
	/**
	 * Get value of AdditionalInformation.FeatureEntityId.
	 * @return Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureEntityId.
	 */
	public Integer getFeatureEntityId()
	{
		return _featureEntityId;
	}
	
	/**
	 * Get value of AdditionalInformation.FeatureValueId.
	 * @return Value of ActionDefinitionAvailabilityGroupElement.AdditionalInformation.FeatureValueId.
	 */
	public Integer getFeatureValueId()
	{
		return _featureValueId;
	}
	
	/**
	 * Get used condition.
	 * @return Used condition.
	 */
	public Integer getSatisfyConditions()
	{
		// Stored and returned only; getAvailabilityType does not read it.
		return _satisfyConditions;
	}
	
	/**
	 * Get importance of availability element.
	 * @return Importance of availability element.
	 */
	public Integer getType()
	{
		// Like the satisfy conditions value, this is passed through unchanged and plays no part in
		// the classification.
		return _type;
	}
}
