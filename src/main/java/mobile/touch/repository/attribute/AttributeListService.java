/*
 * Gathers the attribute values attached to an entity element into one sorted list.
 * collectAttributesFromEntity resolves the entity type from the element's entity id, casts the
 * element to the matching class and hands it to one private collector, which appends simple,
 * many-of-many and one-of-many values to a list owned by the public method. The filled list is
 * then sorted with AttributeValueComparator. Party relationships gain an extra text value built
 * from their record source, and price reduction document lines leave out their main attribute. Any
 * other type must extend AttributeSupportBaseEntityElement, or an exception is raised.
 */
package mobile.touch.repository.attribute;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueComparator;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.domain.entity.party.PartyRelationship;
import mobile.touch.domain.entity.partyrole.PartyRole;

/**
 * Has no fields, so calls never share state and one instance can be reused for any number of
 * elements.
 */
public class AttributeListService
{      
  /**
   * Builds a new list on each call, so callers may change the result freely. The cases cast on the
   * strength of the entity id alone, so an element whose id names one of the three types but whose
   * class differs fails with ClassCastException before any value is collected.
   */
  public List<AttributeValue> collectAttributesFromEntity(TouchEntityElement entityElement)
      throws Exception 
  {
    int entityId = entityElement.getEntity().getId();
    EntityType entityType = EntityType.getType(entityId);
    List<AttributeValue> attributeCollection = new ArrayList<AttributeValue>();
    
    switch (entityType)
    {
      case PartyRole:
        PartyRole partyRole = (PartyRole)entityElement;
        this.collectPartyRoleAttributeValueCollection(partyRole, attributeCollection);
        break;
        
      case PartyRelationship:
        PartyRelationship partyRelationship = (PartyRelationship)entityElement;
        this.collectPartyRelationshipAttributeValueCollection(partyRelationship, attributeCollection);
        break;
      
      case PriceReductionDocumentLine:
        PriceReductionDocumentLine priceReductionDocumentLine = 
          (PriceReductionDocumentLine)entityElement;
        this.collectPriceReductionDocumentLineAttributeValueCollection(priceReductionDocumentLine, 
            attributeCollection);
        break;
        
        // Every entity type without its own case goes through the generic collector, as long as
        // the element extends the attribute-support base class.
        default:          
          if (entityElement instanceof AttributeSupportBaseEntityElement)
          {
            AttributeSupportBaseEntityElement attributeSupportBaseEntityElement =
              (AttributeSupportBaseEntityElement)entityElement;
            this.collectAttributeValueCollection(attributeSupportBaseEntityElement, 
              attributeCollection);
          }
          else
          {
            // The message is looked up in the dictionary by key, with the given text used as the
            // fallback in an error context.
            throw new LibraryException(
                Dictionary.getInstance().translate("841ad2c7-633a-4156-948e-b94c114adc42", 
                    "Nieobsługiwany typ encji", ContextType.Error));
          }          
          
          break; 
    }
    
    // Sorting happens once, after the collector is done, so the result does not depend on map
    // iteration order. Collections.sort is stable, so values the comparator ties keep their
    // insertion order: simple, then many-of-many, then one-of-many.
    Collections.sort(attributeCollection, new AttributeValueComparator()); 
    
    return attributeCollection;
  }
 
  /**
   * Metoda pobiera atrybuty z elementu encji.
   * @param entityElement Element encji.
   * @param attributeCollection Kolekcja.
   * @throws Exception
   */
  private void collectAttributeValueCollection(
      AttributeSupportBaseEntityElement entityElement, 
      List<AttributeValue> attributeCollection)
      throws Exception
  {
    // Only the map values are used. The Integer keys are dropped, so an attribute reachable under
    // two keys would appear twice.
    Map<Integer, AttributeValue> simpleAttributes = entityElement.getSimpleAttributes(); 
    Collection<AttributeValue> simpleAttributeCollection = simpleAttributes.values();    
    attributeCollection.addAll(simpleAttributeCollection);
    
    Map<Integer, AttributeManyOfManyValue> listAttributes = entityElement.getManyOfManyAttributes();
    Collection<AttributeManyOfManyValue> listAttributeCollection = listAttributes.values();
    attributeCollection.addAll(listAttributeCollection);
    
    Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = entityElement.getOneOfManyAttributes();
    Collection<AttributeOneOfManyValue> oneOfManyAttributeCollection = oneOfManyAttributes.values();
    attributeCollection.addAll(oneOfManyAttributeCollection);
  }
  
  /**
   * Metoda pobiera z powiązania listę atrybutów.
   * @param partyRelationship Powiązanie.
   * @param attributeCollection Lista atrybutów.
   */
  private void collectPartyRelationshipAttributeValueCollection(
      PartyRelationship partyRelationship, List<AttributeValue> attributeCollection)
      throws Exception
  {
    // Builds a text attribute value from the relationship's record source value name and record
    // source name, with every other numeric argument zero, an empty string, false and null. It is
    // added first, but the later sort decides where it ends up.
    AttributeTextValue attributeTextValue = new AttributeTextValue(
        partyRelationship, 0, 0, 0, 0, 0, 0, 0, 0,  
        partyRelationship.getRecordSourceValueName(), 
        partyRelationship.getRecordSourceName(),
        0, 0, 0, 0, 0, false, "", null);
    
    attributeCollection.add(attributeTextValue);
    
    // The relationship-specific getters are used here instead of the generic ones that the
    // base-class path reads.
    Map<Integer, AttributeValue> simpleAttributes =
        partyRelationship.getPartyRelationshipSimpleAttributes();
    Collection<AttributeValue> simpleAttributeCollection = simpleAttributes.values();
    attributeCollection.addAll(simpleAttributeCollection);
    
    Map<Integer, AttributeManyOfManyValue> listAttributes =
        partyRelationship.getPartyRelationshipListAttributes();
    Collection<AttributeManyOfManyValue> listAttributeCollection = 
        listAttributes.values();
    attributeCollection.addAll(listAttributeCollection);  
    
    Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = 
      partyRelationship.getPartyRelationshipOneOfManyAttributes();
    Collection<AttributeOneOfManyValue> oneOfManyAttributeCollection = 
      oneOfManyAttributes.values();
    attributeCollection.addAll(oneOfManyAttributeCollection);
  }
  
  /**
   * Metoda pobiera z podmiotu listę atrybutów.
   * @param partyRole Podmiot encji.
   * @param attributeCollection Lista atrybutów
   */
  private void collectPartyRoleAttributeValueCollection(PartyRole partyRole, 
      List<AttributeValue> attributeCollection)
      throws Exception
  {
    // Reads the role's own simple, list and one-of-many maps in the same group order as the
    // generic collector.
    Map<Integer, AttributeValue> simpleAttributes = partyRole.getPartyRoleSimpleAttributes();
    Collection<AttributeValue> simpleAttributeCollection = simpleAttributes.values();
    attributeCollection.addAll(simpleAttributeCollection);
    
    Map<Integer, AttributeManyOfManyValue> listAttributes = partyRole.getPartyRoleListAttributes();
    Collection<AttributeManyOfManyValue> listAttributeCollection = listAttributes.values();
    attributeCollection.addAll(listAttributeCollection);
    
    Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = 
      partyRole.getPartyRoleOneOfManyAttributes();
    Collection<AttributeOneOfManyValue> oneOfManyAttributeCollection = 
      oneOfManyAttributes.values();
    attributeCollection.addAll(oneOfManyAttributeCollection);
  }
  
  /**
   * Metoda pobiera atrybuty z pozycji dokumentu obniżki ceny.
   * @param priceReductionDocumentLine Pozycja dokumentu obniżki ceny.
   * @param attributeCollection Lista atrubutów.
   */
  private void collectPriceReductionDocumentLineAttributeValueCollection(
    PriceReductionDocumentLine priceReductionDocumentLine, 
    List<AttributeValue> attributeCollection)
    throws Exception
  {
    Map<Integer, AttributeValue> simpleAttributes = priceReductionDocumentLine.getSimpleAttributes();
    Collection<AttributeValue> simpleAttributeCollection = simpleAttributes.values();
    // The main attribute is left out of all three groups below, so it never appears among the
    // line's listed attributes.
    int mainAttributeId = priceReductionDocumentLine.getMainAttributeId();
    
    for (AttributeValue item : simpleAttributeCollection)
    {
      Integer attributeId = item.getAttributeId();
      
      // attributeId is unboxed before comparing, so this compares values, not references. For
      // example, with a main id of 7 and simple values with ids 3, 7 and 9, only 3 and 9 are
      // added. A null id would throw NullPointerException here.
      if (attributeId != mainAttributeId)
        attributeCollection.add(item);
    }
    
    Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes = 
      priceReductionDocumentLine.getManyOfManyAttributes();
    Collection<AttributeManyOfManyValue> manyOfManyAttributeCollection = 
      manyOfManyAttributes.values();
    
    // Same main-attribute filter as for the simple values, applied to the many-of-many values
    // through their AttributeValue type.
    for (AttributeValue item : manyOfManyAttributeCollection)
    {
      Integer attributeId = item.getAttributeId();
      
      if (attributeId != mainAttributeId)
        attributeCollection.add(item);
    }
    
    Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = 
      priceReductionDocumentLine.getOneOfManyAttributes();
    Collection<AttributeOneOfManyValue> oneOfManyAttributeCollection = 
      oneOfManyAttributes.values();
    
    // Same filter again for the one-of-many values, so the main attribute is excluded whichever
    // group holds it.
    for (AttributeValue item : oneOfManyAttributeCollection)
    {
      Integer attributeId = item.getAttributeId();
      
      if (attributeId != mainAttributeId)
        attributeCollection.add(item);
    }
  }
}
