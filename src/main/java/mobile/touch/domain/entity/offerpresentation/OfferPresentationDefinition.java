/*
 * Represents one offer presentation definition as an entity element, holding its plain attributes
 * plus data fetched through repositories on first use. Content restrictions come from a map, keyed
 * by entity type value, of id lists loaded through OfferPresentationDefinitionRepository.
 * getContentRestrictionForEntity turns one list into a comma-separated string, which the sales and
 * consumer promotion getters and the two UI hide flags build on. The HTML presentation is resolved
 * through the attached OfferPresentationType: only some content kinds get one, loaded as an
 * attribute value of this definition and cached. All repository lookups pass the definition id, so
 * it should be set before any lazy getter runs.
 */
package mobile.touch.domain.entity.offerpresentation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationDefinitionRepository;

public class OfferPresentationDefinition
    extends TouchEntityElement
{
    
    /**
     * Entity metadata shared by all instances; passed to the base constructor and used by find.
     */
    private static final Entity _entity = EntityType.OfferPresentationDefinition.getEntity();
    
    private Integer _actionDefinitionAvailabilityId;
    private Integer _availabilityRuleSetId;
    /**
     * Comma-separated party role type ids, filled lazily by getPartyRoleTypeIds unless set
     * directly.
     */
    private String _partyRoleTypeIds;
    private Integer _creatorPatyRoleId;
    private String _description;
    /**
     * Cached result of getHTMLPresentationInfo; it stays null for content kinds without an HTML
     * page, so those are evaluated again on every call.
     */
    private Pair<EntityElement, AttributeHTMLValue> _htmlPresentationInfo;
    /**
     * Cached attribute value from getHTMLPresentationForDefinition; a null lookup result is looked
     * up again on the next call.
     */
    private AttributeHTMLValue _htmlPresentation;
    private String _name;
    private Integer _offerPresentationCatalogId;
    private Integer _offerPresentationDefinitionId;
    private OfferPresentationType _offerPresentationType;
    private String _shortName;
    private Integer _statusId;

    /**
     * Restriction ids keyed by entity type value, e.g. the SalesPromotionType value mapped to its
     * list of ids; null until loaded or put.
     */
    private Map<Integer, List<Integer>> _offerPresentationContentDefinitionInfo;
  
    /**
     * Looks up a definition by its id through EntityElementFinder and casts the found element to
     * this type.
     */
    public static OfferPresentationDefinition find(int offerPresentationDefinitionId) throws Exception
    {
    	EntityIdentity entityIdentity = new EntityIdentity("OfferPresentationDefinitionId", offerPresentationDefinitionId);
    	
    	return (OfferPresentationDefinition)EntityElementFinder.find(entityIdentity, _entity);
    }

    public OfferPresentationDefinition()
    {
        super(_entity);
    }
    
    public Integer getActionDefinitionAvailabilityId()
    {
        return _actionDefinitionAvailabilityId;
    }

    public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
    {
        _actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
    }

    public Integer getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }

    public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
    {
        _availabilityRuleSetId = availabilityRuleSetId;
    }
    
    /**
     * Comma-separated consumer promotion type ids from the content definition info, or null when
     * none are listed.
     */
    public String getConsumerPromotionTypeIds() throws Exception
    {
        return this.getContentRestrictionForEntity(EntityType.ConsumerPromotionType.getValue());
    }
    
    public String getPartyRoleTypeIds() throws Exception
    {
        // Loads the content definition info on its own, not through
        // _offerPresentationContentDefinitionInfo, and keeps only the joined string; if no map or
        // no PartyRoleType list comes back, the field stays null and the query repeats on the next
        // call.
        if (_partyRoleTypeIds == null)
        {
            OfferPresentationDefinitionRepository repo = new OfferPresentationDefinitionRepository(null);
            
            Map<Integer, List<Integer>> ids = repo.loadContentDefinitionInfo(_offerPresentationDefinitionId);
            if (ids != null)
            {
                List<Integer> list = ids.get(EntityType.PartyRoleType.getValue());
                if (list != null)
                {
                    StringBuilder strbul = new StringBuilder();
                    
                    Iterator<Integer> iter = list.iterator();
                    // Puts a comma only between items, e.g. [3, 8] gives "3,8"; an empty list
                    // gives an empty string, which is kept because it is not null.
                    while(iter.hasNext())
                    {
                        strbul.append(iter.next());
                        
                        if (iter.hasNext())
                        {
                            strbul.append(",");
                        }
                    }
                    
                    _partyRoleTypeIds = strbul.toString();
                }
            }
        }
        
        return _partyRoleTypeIds;
    }
    
    public void setPartyRoleTypeIds(String partyRoleTypeIds)
    {
        this._partyRoleTypeIds = partyRoleTypeIds;
    }

    public Integer getCreatorPatyRoleId()
    {
        return _creatorPatyRoleId;
    }

    public void setCreatorPatyRoleId(Integer creatorPatyRoleId)
    {
        _creatorPatyRoleId = creatorPatyRoleId;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }
    
    @Nullable
    public AttributeHTMLValue getHTMLPresentation() throws Exception
    {
        Pair<EntityElement, AttributeHTMLValue> htmlPresentationInfo = this.getHTMLPresentationInfo();
        return htmlPresentationInfo == null ? null : htmlPresentationInfo.second;
    }

    public Integer getHTMLPresentationEntityId() throws Exception
    {
        // The info pair is only ever built with this definition as its first element, so when
        // present this returns this definition's own entity id.
        Pair<EntityElement, AttributeHTMLValue> htmlPresentationInfo = this.getHTMLPresentationInfo();

        return (htmlPresentationInfo == null || htmlPresentationInfo.first == null) ? null : htmlPresentationInfo.first.getEntity().getId();
    }

    @Nullable
    public AttributeHTMLValue getHTMLPresentationForDefinition() throws Exception
    {
        // The lookup passes this definition's entity type value and id, with this as the owning
        // element, and casts the result to AttributeHTMLValue.
        if (_htmlPresentation == null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

            // 100279: attribute holding the HTML presentation
            _htmlPresentation = (AttributeHTMLValue) attributeValueRepository.findAttributeValueEntity(
                    100279,
                    EntityType.OfferPresentationDefinition.getValue(),
                    _offerPresentationDefinitionId,
                    this);
        }

        return _htmlPresentation;
    }

    /**
     * @return Informacje o lokalizacji strony html związanej z definicją prezentacji oferty.
     * @throws Exception Błąd podczas pobierania danych.
     */
    public Pair<EntityElement, AttributeHTMLValue> getHTMLPresentationInfo() throws Exception
    {
        if (_htmlPresentationInfo == null)
        {
            // The presentation depends on the type's content kind, so without a type nothing is
            // resolved and null is returned.
            OfferPresentationType offerPresentationType = this.getOfferPresentationType();
            if (offerPresentationType != null)
            {
                Integer offerPresentationContentTypeId = offerPresentationType.getOfferPresentationContentTypeId();
                // The switch unboxes the content type id, so the type must carry a non-null id.
                // Only ProductsInScope, AvailablePromotions and ProductsInCatalog get a pair of
                // this definition and its HTML attribute value, which may itself be null; any
                // other kind leaves the info null.
                switch (offerPresentationContentTypeId)
                {
                    case OfferPresentationContentType.ProductsInScope:
                    case OfferPresentationContentType.AvailablePromotions:
                    case OfferPresentationContentType.ProductsInCatalog:
                    {
                        AttributeHTMLValue presentation = this.getHTMLPresentationForDefinition();
                        _htmlPresentationInfo = new Pair<EntityElement, AttributeHTMLValue>(this, presentation);
                        break;
                    }
                }
            }
        }

        return _htmlPresentationInfo;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Integer getOfferPresentationCatalogId()
    {
        return _offerPresentationCatalogId;
    }

    public void setOfferPresentationCatalogId(Integer offerPresentationCatalogId)
    {
        _offerPresentationCatalogId = offerPresentationCatalogId;
    }
    
    /**
     * Returns the map as stored, without the lazy load that getContentRestrictionForEntity
     * performs.
     */
    public Map<Integer, List<Integer>> getOfferPresentationContentDefinitionInfo()
    {
        return _offerPresentationContentDefinitionInfo;
    }

    public Integer getOfferPresentationDefinitionId()
    {
        return _offerPresentationDefinitionId;
    }

    public void setOfferPresentationDefinitionId(Integer offerPresentationDefinitionId)
    {
        _offerPresentationDefinitionId = offerPresentationDefinitionId;
    }

    public OfferPresentationType getOfferPresentationType()
    {
        return _offerPresentationType;
    }

    public void setOfferPresentationType(OfferPresentationType offerPresentationType)
    {
        _offerPresentationType = offerPresentationType;
    }
    
    public Integer getOfferPresentationTypeId()
    {
        return _offerPresentationType == null ? null : _offerPresentationType.getOfferPresentationTypeId();
    }

    /**
     * Resolves the full type through OfferPresentationType.find, so getOfferPresentationTypeId and
     * getHTMLPresentationInfo can read it; null clears the type.
     */
    public void setOfferPresentationTypeId(Integer offerPresentationTypeId) throws Exception
    {
        _offerPresentationType = offerPresentationTypeId == null ? null : OfferPresentationType.find(offerPresentationTypeId);
    }
    
    public String getSalesPromotionTypeIds() throws Exception
    {
        return this.getContentRestrictionForEntity(EntityType.SalesPromotionType.getValue());
    }

    public String getShortName()
    {
        return _shortName;
    }

    public void setShortName(String shortName)
    {
        _shortName = shortName;
    }

    public Integer getStatusId()
    {
        return _statusId;
    }

    public void setStatusId(Integer statusId)
    {
        _statusId = statusId;
    }

    @NonNull
    public Integer getUIHasAnyHTMLPresentation() throws Exception
    {
        // Returns 0 when this content kind has no HTML presentation, otherwise whatever
        // getUIHasAnyValidValue of that presentation reports.
        AttributeHTMLValue htmlPresentation = this.getHTMLPresentation();
        return htmlPresentation == null ? 0 : htmlPresentation.getUIHasAnyValidValue();
    }
    
    public int getUIHideConsumerPromotion() throws Exception
    {
        // Gives 1 only when sales promotion types are restricted and consumer promotion types are
        // not; both restricted or both unrestricted give 0. E.g. sales "2,5" with consumer null
        // gives 1.
        boolean result = false;
        
        // The first getter may load the content info from the repository; the second then reuses
        // the stored map.
        String salesPromotionTypeIds = this.getSalesPromotionTypeIds();
        String consumerPromotionTypeIds = this.getConsumerPromotionTypeIds();
        
        if (salesPromotionTypeIds == null && consumerPromotionTypeIds == null)
        {
            result = false;
        }
        else if (salesPromotionTypeIds != null && consumerPromotionTypeIds != null)
        {
            result = false;
        }
        else if (salesPromotionTypeIds != null)
        {
            result = true;
        }
        
        return result ? 1 : 0;
    }
    
    public int getUIHideSalesPromotion() throws Exception
    {

        // Mirror of getUIHideConsumerPromotion: 1 only when consumer promotion types are
        // restricted and sales promotion types are not.
        boolean result = false;
        
        String salesPromotionTypeIds = this.getSalesPromotionTypeIds();
        String consumerPromotionTypeIds = this.getConsumerPromotionTypeIds();
        
        if (salesPromotionTypeIds == null && consumerPromotionTypeIds == null)
        {
            result = false;
        }
        else if (salesPromotionTypeIds != null && consumerPromotionTypeIds != null)
        {
            result = false;
        }
        else if (consumerPromotionTypeIds != null)
        {
            result = true;
        }
        
        return result ? 1 : 0;
    }
    
    public void putOfferPresentationContentDefinitionInfo(Map<Integer, List<Integer>> definitionInfo)
    {
        // A null map is ignored, so an empty load leaves any previous map in place, and a
        // still-null map is loaded again on the next lookup.
        if (definitionInfo != null)
        {
            _offerPresentationContentDefinitionInfo = definitionInfo;
        }
    }

    private String getContentRestrictionForEntity(int entityId) throws Exception
    {
        String result = null;
        
        // Loads the map only while it is still null; once loaded, it serves every entity type.
        if (_offerPresentationContentDefinitionInfo == null)
        {
            OfferPresentationDefinitionRepository offerPresentationDefinitionRepository = new OfferPresentationDefinitionRepository(null);
            Map<Integer, List<Integer>> contentDefinitionInfo = offerPresentationDefinitionRepository.loadContentDefinitionInfo(_offerPresentationDefinitionId);
            this.putOfferPresentationContentDefinitionInfo(contentDefinitionInfo);
        }

        if (_offerPresentationContentDefinitionInfo != null)
        {
            List<Integer> list = _offerPresentationContentDefinitionInfo.get(entityId);
            if (list != null)
            {
                StringBuilder sb = new StringBuilder("");
                // Appends a comma after every id and cuts off the last one, e.g. [4, 7] becomes
                // "4,7," and then "4,7"; an empty list leaves the builder empty and returns null.
                for (Integer id : list)
                {
                    sb.append(id).append(",");
                }
                
                if (!sb.toString().isEmpty())
                {
                    result = sb.toString().substring(0, sb.toString().length() - 1);
                }
                else
                {
                    return null;
                }
            }
        }
        
        return result;
    }
}
