/*
 * Reads and writes one party row in dbo_Party together with the party's addresses, names,
 * attribute values and registered identifiers, each handled by its own repository. find creates an
 * empty Party and fillPartyEntity reads the row, then loadAddresses and loadNames attach child
 * records. Attributes and identifiers are loaded only when the public load methods are called, and
 * each attribute loader sets a loaded flag on the entity. modify runs the whole save inside a
 * connector transaction. It allocates an id from the table pool when the party has none, saves
 * child collections under that id, and then inserts, updates or deletes the party row according to
 * the entity state. Attribute groups are written only when the entity reports them as loaded.
 */
package mobile.touch.repository.party;

import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.OrganizationName;
import mobile.touch.domain.entity.party.Party;
import mobile.touch.domain.entity.party.PersonName;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repozytorium stron (ludzie, organizacje itp.).
 */
public class PartyRepository
    extends GenericBaseDbEntityRepository<EntityElement> { 

  /**
   * Used in all four SQL statements and as the key passed to the table pool when a new party id is
   * allocated.
   */
  private static final String TableName = "dbo_Party";

  
  /**
   * The identity goes to the base class. Child repositories created elsewhere in this class
   * receive null instead.
   */
  public PartyRepository(RepositoryIdentity repositoryIdentity)
      throws Exception {
    super(repositoryIdentity);
  }

  /**
   * Returns a new Party filled by fillPartyEntity. If the query yields no row, the entity comes
   * back with no addresses or names and its state untouched, because fillPartyEntity only fills it
   * when a row is present.
   */
  @Override
  public EntityElement find(EntityIdentity entityIdentity)
      throws Exception {

    Party entity = new Party();

    this.fillPartyEntity(entityIdentity, entity);

    return entity;
  }

  /**
   * Wczytuje atrybuty zwykłe, listowe i jednokrotnego wyboru strony.
   *
   * @throws Exception
   */
  public void loadAttributes(int partyId, int partyTypeId, Party entity)
      throws Exception {
    
    // Returns every attribute value defined for the party type, keyed by attribute id.
    // loadPhotoAttributes runs the same query, so each method keeps only the kinds it handles.
    Map<Integer, AttributeValue> attributeValueList = 
        this.findAttributes(partyId, partyTypeId, entity); 
    
    //podział na zwykłe, listowe, one of many
    Map<Integer, AttributeManyOfManyValue> listValueMap =
        new HashMap<Integer, AttributeManyOfManyValue>();
    Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap =
        new HashMap<Integer, AttributeOneOfManyValue>();
    Map<Integer, AttributeValue> simpleValueMap =
        new HashMap<Integer, AttributeValue>();
    
    Set<Map.Entry<Integer, AttributeValue>> entrys =
        attributeValueList.entrySet();
    for (Iterator<Map.Entry<Integer, AttributeValue>> iterator = 
        entrys.iterator(); iterator.hasNext();) {
      Map.Entry<Integer, AttributeValue> entry = iterator.next();
      int attributeId = entry.getKey();
      AttributeValue attributeValue = entry.getValue();
      AttributeValueType type = attributeValue.getAttributeType();
      // Sorts each value by kind: OneOfMany and ManyOfMany get their own maps, the binary, photo
      // and HTML kinds are dropped, and every other kind counts as simple. For example, ids 5
      // (OneOfMany), 7 (Photo) and 9 (any other kind) end with 5 in oneOfManyValueMap, 9 in
      // simpleValueMap, and 7 in neither.
      switch (type) {
        case OneOfMany: {
          oneOfManyValueMap.put(
              attributeId, (AttributeOneOfManyValue)attributeValue
              );
          break;
        }
        case ManyOfMany: {
          listValueMap.put(
              attributeId, (AttributeManyOfManyValue)attributeValue
              );
          break;
        }
        //te sa z PlugInfo, zeby je pomijac  
        case Binary:
        case BinaryCollection:
        case Photo:
        case PhotoCollection:
        case HTMLPresentation: {
          break;
        }
        default: {
          simpleValueMap.put(attributeId, attributeValue);
          break;
        }
      }
    }
    
    // The three maps are merged into the entity's own attribute maps. The local maps are still
    // used below to set ownership.
    entity.putAllPartyListAttributes(listValueMap);
    entity.putAllPartyOneOfManyAttributes(oneOfManyValueMap);
    entity.putAllPartySimpleAttributes(simpleValueMap);

    // modifyAttributes checks a loaded flag before it writes the simple, one-of-many and list
    // groups, so without this call those values would not be saved.
    entity.setDidLoadedPartyAttributes(true);
    
    // Links each loaded value back to this party as its owner entity.
    for (AttributeValue attributeValue : listValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
    
    for (AttributeValue attributeValue : oneOfManyValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
    
    for (AttributeValue attributeValue : simpleValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
    
  }
  
  /**
   * The party type id is taken from the entity, not from a parameter, so it must already be set.
   * fillPartyEntity sets it when it loads the row.
   */
  public void loadIdentifiers(int partyId, Party entity) 
      throws Exception {
    RegisteredIdentifierRepository registeredIdentifierRepository =
        new RegisteredIdentifierRepository(null);
    List<RegisteredIdentifier> registeredIdentifierList = 
        registeredIdentifierRepository.findList(entity, 
        partyId, entity.getPartyTypeId());
    entity.addAllRegisteredIdentifiers(registeredIdentifierList);
    
  }
  
  /**
   * Wczytuje atrybuty binarne, zdjęciowe i HTML strony.
   *
   * @throws Exception
   */
  public void loadPhotoAttributes(int partyId, int partyTypeId,
      Party entity)
      throws Exception {
    
    // Same lookup as loadAttributes. Only binary, binary-collection, photo, photo-collection and
    // HTML values are kept from the result.
    Map<Integer, AttributeValue> attributeValueList = 
        this.findAttributes(partyId, partyTypeId, entity);
    
    Map<Integer, AttributeBinaryValue> binaryValueMap =
        new HashMap<Integer, AttributeBinaryValue>();
    Map<Integer, AttributeBinaryCollectionValue> binaryListValueMap = 
        new HashMap<Integer, AttributeBinaryCollectionValue>();
    Map<Integer, AttributeHTMLValue> htmlValueMap = 
        new HashMap<Integer, AttributeHTMLValue>();
    Map<Integer, AttributePhotoValue> photoValueMap = 
        new HashMap<Integer, AttributePhotoValue>();
    Map<Integer, AttributePhotoCollectionValue> photoListValueMap = 
        new HashMap<Integer, AttributePhotoCollectionValue>();
    
    Set<Map.Entry<Integer, AttributeValue>> entrys =
        attributeValueList.entrySet();
    for (Iterator<Map.Entry<Integer, AttributeValue>> iterator = 
        entrys.iterator(); iterator.hasNext();) {
      Map.Entry<Integer, AttributeValue> entry = iterator.next();
      int attributeId = entry.getKey();
      AttributeValue attributeValue = entry.getValue();
      AttributeValueType type = attributeValue.getAttributeType();
      // Each of the five handled kinds goes into its own typed map. Anything else hits the default
      // branch and is ignored here, because loadAttributes covers it.
      switch (type) {
        case Binary: {
          binaryValueMap.put(
              attributeId, (AttributeBinaryValue)attributeValue
              );
          break;
        }
        case BinaryCollection: {
          binaryListValueMap.put(
              attributeId, (AttributeBinaryCollectionValue)attributeValue
              );
          break;
        }
        case Photo: {
          photoValueMap.put(
              attributeId, (AttributePhotoValue)attributeValue
              );
          break;
        }
        case PhotoCollection: {
          photoListValueMap.put(
              attributeId, (AttributePhotoCollectionValue)attributeValue
              );
          break;
        }
        case HTMLPresentation: {
          htmlValueMap.put(
              attributeId, (AttributeHTMLValue)attributeValue
              );
          break;
        }
        default: {
          break;
        }
      }
    }
    
    entity.putAllPartyBinaryAttributes(binaryValueMap);
    entity.putAllPartyBinaryCollectionAttributes(binaryListValueMap);
    entity.putAllPartyHTMLAttributes(htmlValueMap);
    entity.putAllPartyPhotoAttributes(photoValueMap);
    entity.putAllPartyPhotoCollectionAttributes(photoListValueMap);
    // Sets the flag that lets modifyAttributes write the binary, binary-collection and HTML
    // groups.
    entity.setDidLoadedPartyPhotoAttributes(true);
    
    // Every value kept by this method gets the party as its owner, one map at a time.
    for (AttributeValue attributeValue : binaryValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
    
    for (AttributeValue attributeValue : binaryListValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
    
    for (AttributeValue attributeValue : photoValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
    
    for (AttributeValue attributeValue : photoListValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
    
    for (AttributeValue attributeValue : htmlValueMap.values()) {
      attributeValue.setOwnerEntity(entity);
    }
  }

  /**
   * The party is cast to Party, so other EntityElement types fail with a ClassCastException inside
   * the try. That exception is handled like any other failure: rolled back and rethrown.
   */
  @Override
  /**
   * Zapisuje wszystkie niezapisane zmiany w encji.
   */
  public EntityElement modify(EntityElement item)
      throws Exception {	  

    try {
      
      // Child saves, party row changes and the final commit all happen after this call. On any
      // exception the catch calls rollbackTransaction and rethrows the same exception.
      this._connector.beginTransaction();
      
      Party party = (Party)item;
      int id = party.getPartyId();
      // An id of 0 means the party has not been stored yet, so a fresh unique id is drawn from the
      // table pool for dbo_Party. The entity itself gets this id only inside insertEntity.
      if (id == 0) {
      
        TablePoolRepository tablePoolRepository =
            new TablePoolRepository(null);
        TablePool tablePool =
            tablePoolRepository.getNextUniqueId(TableName);
        id = tablePool.getTableUniqueId();
      }
      
      // Child collections are saved first, in the order addresses, names, attributes, identifiers,
      // all under the id chosen above. For a new party this happens before the party row is
      // inserted.
      this.modifyAddresses(party, id);
      
      this.modifyNames(party, id);
      
      this.modifyAttributes(party, id);
      
      this.modifyIdentifiers(party, id);
      
      // Unchanged leaves the party row alone, although children may already have been written
      // above. New inserts with the chosen id, and Changed updates by the entity's own id. Deleted
      // removes the row and returns null, so modify returns null for a deleted party.
      switch (item.getState()) {

        case Unchanged: {
          break;
        }

        case New: {
          item = this.insertEntity((Party)item, id);
          break;
        }

        case Changed: {
          item = this.updateEntity((Party)item);
          break;
        }

        case Deleted: {
          item = this.deleteEntity((Party)item);
          break;
        }

        default: {

          // The translated "unsupported entity state" error is caught by the catch below, which
          // rolls back and rethrows it.
          throw new LibraryException(
            Dictionary.getInstance().translate(
            "dc955ec5-c701-496c-83c2-6c669dd84658",
            "Nieobsługiwany stan encji.", ContextType.Error));
        }
      }
      
     
      this._connector.commitTransaction();
      
      return item;
    }
    catch (Exception ex) {

      this._connector.rollbackTransaction();
      
      throw ex;
    }

  }


  /**
   * The eight named parameters match, one for one, the list built by createParams. That same list
   * also serves UpdateQuery.
   */
  private static final String InsertQuery =
    "insert into " + TableName + " ("
    + "PartyId"
    + ", PartyTypeId"
    + ", PrimaryGeoAddressId"
    + ", PrimaryTelecomAddressId"
    + ", PrimaryEmailAddressId"
    + ", PrimaryWebAddressId"
    + ", PrimaryNameId"
    + ", PrimaryShortNameId"
    + ") values ("
    + "@PartyId"
    + ", @PartyTypeId"
    + ", @PrimaryGeoAddressId"
    + ", @PrimaryTelecomAddressId"
    + ", @PrimaryEmailAddressId"
    + ", @PrimaryWebAddressId"
    + ", @PrimaryNameId"
    + ", @PrimaryShortNameId"
    + ")";

  /**
   * Writes the party row with the given id and opens and commits its own transaction around the
   * write. On failure it rolls back and rethrows before the entity is changed.
   */
  protected Party insertEntity(Party item, int id)
      throws Exception {
    
    try {
      
      this._connector.beginTransaction();
      
      DbExecuteSingleQuery query = new DbExecuteSingleQuery();
  
      query.setQueryTemplate(InsertQuery);
  
      List<DbParameter> parameterList = this.createParams(item, id);
    
      query.setParameterList(parameterList);
  
      this._connector.executeNonQuery(query);

      // The id is stored on the entity only after the insert has run, so a failed insert leaves
      // the previous id, which is 0 for a new party.
      item.setPartyId(id);

      Logger.logMessage(Logger.LogType.Warning, Integer.toString(id));
      
      // Marking the entity Unchanged means a second modify call skips the party row.
      item.setState(EntityState.Unchanged);
      
      this._connector.commitTransaction();
      
      return item;
      
    }
    catch (Exception ex) {

      this._connector.rollbackTransaction();
      
      throw ex;
    }
  }

  
  /**
   * PartyId appears only in the where clause. ExternalNumber is neither inserted nor updated; only
   * SelectQuery reads it.
   */
  private static final String UpdateQuery =
      "update " + TableName
      + " set"
      + " PartyTypeId = @PartyTypeId"
      + ", PrimaryGeoAddressId = @PrimaryGeoAddressId"
      + ", PrimaryTelecomAddressId = @PrimaryTelecomAddressId"
      + ", PrimaryEmailAddressId = @PrimaryEmailAddressId"
      + ", PrimaryWebAddressId = @PrimaryWebAddressId"
      + ", PrimaryNameId = @PrimaryNameId"
      + ", PrimaryShortNameId = @PrimaryShortNameId"
      + " where PartyId = @PartyId";
  
  /**
   * Uses the id already on the entity and the same parameter list as insertEntity. The row is then
   * marked Unchanged.
   */
  protected Party updateEntity(Party item)
      throws Exception {

    try {
      
      this._connector.beginTransaction();
      
      int id = item.getPartyId();
      
      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      query.setQueryTemplate(UpdateQuery);
  
      List<DbParameter> parameterList = this.createParams(item, id);
    
      query.setParameterList(parameterList);
  
      this._connector.executeNonQuery(query);
      
      item.setState(EntityState.Unchanged);
      
      this._connector.commitTransaction();
      
      return item;

    }
    catch (Exception ex) {

      this._connector.rollbackTransaction();
      
      throw ex;
    }

  }
  
  private List<DbParameter> createParams(Party item, int id) {
    List<DbParameter> parameterList = 
      new ArrayList<DbParameter>();
    
    DbParameterSingleValue identifier = this.createParameter(
        "@PartyId", DbType.Integer, id);

    parameterList.add(identifier);
    
    DbParameterSingleValue partyTypeId = this.createParameter(
        "@PartyTypeId", DbType.Integer, item.getPartyTypeId());

    parameterList.add(partyTypeId);
    
    DbParameterSingleValue primaryGeoAddressId = this.createParameter(
        "@PrimaryGeoAddressId", DbType.Integer,
        item.getDefaultGeographicAddressId());

    parameterList.add(primaryGeoAddressId);
    
    DbParameterSingleValue primaryTelecomAddressId = this.createParameter(
        "@PrimaryTelecomAddressId", DbType.Integer,
        item.getDefaultTelecomAddressId());

    parameterList.add(primaryTelecomAddressId);
    
    DbParameterSingleValue primaryEmailAddressId = this.createParameter(
        "@PrimaryEmailAddressId", DbType.Integer,
        item.getDefaultEmailAddressId());

    parameterList.add(primaryEmailAddressId);
    
    DbParameterSingleValue primaryWebAddressId = this.createParameter(
        "@PrimaryWebAddressId", DbType.Integer,
        item.getDefaultWebAddressId());

    parameterList.add(primaryWebAddressId);
    
    DbParameterSingleValue primaryNameId = this.createParameter(
        "@PrimaryNameId", DbType.Integer, item.getNameId());

    parameterList.add(primaryNameId);
    
    DbParameterSingleValue primaryShortNameId = this.createParameter(
        "@PrimaryShortNameId", DbType.Integer, item.getShortNameId());

    parameterList.add(primaryShortNameId);

    return parameterList;
  }

  
  /**
   * Has no where clause of its own. fillPartyEntity passes it to bindParameters with the entity
   * identity, and the text that comes back, plus the parameters added to parameterList, form the
   * executed query.
   */
  private static final String SelectQuery = 
      "select"
      + " PartyId"
      + ", PartyTypeId"
      + ", PrimaryGeoAddressId"
      + ", PrimaryTelecomAddressId"
      + ", PrimaryEmailAddressId"
      + ", PrimaryWebAddressId"
      + ", PrimaryNameId"
      + ", PrimaryShortNameId"
      + ", ExternalNumber"
      + " from " + TableName;
  
  /**
   * Reads at most one row. If there is none, the entity is left exactly as it was passed in.
   */
  protected void fillPartyEntity(EntityIdentity entityIdentity,
      Party entity)
      throws Exception {
	   
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    String queryString = this.bindParameters(
        PartyRepository.SelectQuery, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    // The finally block below closes the reader unless it was already closed and set to null after
    // the row was read.
    IDataReader reader = this._connector.executeReader(query);
    try {
    
    Integer partyId, primaryGeoAddressId, primaryTelecomAddressId,
    primaryEmailAddressId, primaryWebAddressId, primaryNameId,
    primaryShortNameId;
    
    String externalNumber;
    
    int partyTypeId;

    // Only the first row is read; any further rows are ignored.
    if (reader.nextResult()) {
    
      int partyIdIdx = reader.getOrdinal("PartyId");
      int partyTypeIdIdx = reader.getOrdinal("PartyTypeId");
      int primaryGeoAddressIdIdx = reader.getOrdinal("PrimaryGeoAddressId");
      int primaryTelecomAddressIdIdx = reader.getOrdinal(
          "PrimaryTelecomAddressId");
      int primaryEmailAddressIdIdx = reader.getOrdinal("PrimaryEmailAddressId");
      int primaryWebAddressIdIdx = reader.getOrdinal("PrimaryWebAddressId");
      int primaryNameIdIdx = reader.getOrdinal("PrimaryNameId");
      int primaryShortNameIdIdx = reader.getOrdinal("PrimaryShortNameId");

      int externalNumberIdx = reader.getOrdinal("ExternalNumber");

      // PartyId and PartyTypeId are read without a null check. Each primary id is checked because
      // a NULL there means no default of that kind, and loadAddresses then skips that kind's
      // primary handling.
      partyId = reader.getInt32(partyIdIdx);
      partyTypeId = reader.getInt32(partyTypeIdIdx);
      
      if (reader.isDBNull(primaryGeoAddressIdIdx)) {
        primaryGeoAddressId = null;
      }
      else {
        primaryGeoAddressId = reader.getInt32(primaryGeoAddressIdIdx);
      }
      
      if (reader.isDBNull(primaryTelecomAddressIdIdx)) {
        primaryTelecomAddressId = null;
      }
      else {
        primaryTelecomAddressId = reader.getInt32(primaryTelecomAddressIdIdx);
      }
      
      if (reader.isDBNull(primaryEmailAddressIdIdx)) {
        primaryEmailAddressId = null;
      }
      else {
        primaryEmailAddressId = reader.getInt32(primaryEmailAddressIdIdx);
      }
      
      if (reader.isDBNull(primaryWebAddressIdIdx)) {
        primaryWebAddressId = null;
      }
      else {
        primaryWebAddressId = reader.getInt32(primaryWebAddressIdIdx);
      }
      
      if (reader.isDBNull(primaryNameIdIdx)) {
        primaryNameId = null;
      }
      else {
        primaryNameId = reader.getInt32(primaryNameIdIdx);
      }
      
      if (reader.isDBNull(primaryShortNameIdIdx)) {
        primaryShortNameId = null;
      }
      else {
        primaryShortNameId = reader.getInt32(primaryShortNameIdIdx);
      }
      
      externalNumber = reader.getNString(externalNumberIdx);
      
      // The reader is closed before the child repositories run their own queries. Setting it to
      // null stops the finally block from closing it a second time.
      reader.close();
      reader = null;
      
      // Address and name loading both use the primary ids read from this row. loadNames receives
      // the type id directly because the entity does not have it yet.
      this.loadAddresses(partyId, primaryGeoAddressId, primaryTelecomAddressId,
          primaryEmailAddressId, primaryWebAddressId, entity);
      this.loadNames(partyId, partyTypeId, primaryNameId, primaryShortNameId,
          entity);
      
      entity.setExternalNumber(externalNumber);
      // loadIdentifiers later reads the party type from the entity, so it depends on this setter.
      entity.setPartyTypeId(partyTypeId);
      
      // Marks the freshly loaded party Unchanged, so a following modify leaves the party row alone
      // unless its state is changed.
      entity.setState(EntityState.Unchanged);
    }
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }
  
  private static final String DeleteQuery = 
      "delete from " + TableName + " where @PartyId = PartyId"; 

  
  
  /**
   * Deletes the party row first, then addresses, names, attributes and identifiers. Only the child
   * items the entity currently holds are passed on. It returns null, which modify passes back to
   * its caller.
   */
  protected Party deleteEntity(
      Party item)
      throws Exception {
  
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
  
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
    DbParameterSingleValue identifier = this.createParameter(
        "@PartyId", DbType.Integer, item.getPartyId());

    parameterList.add(identifier);
  
    query.setParameterList(parameterList);
    query.setQueryTemplate(DeleteQuery);
  
    this._connector.executeNonQuery(query);

    this.deleteAddresses(item);
    
    this.deleteNames(item);
    
    this.deleteAttributes(item);
    
    this.deleteIdentifiers(item);
    
    return null;
  }

  
  /**
   * Passes each of the four address lists held by the entity, together with the party id, to its
   * own repository's deleteList.
   */
  private void deleteAddresses(Party entity)
      throws Exception {
    
    List<GeographicAddress> geographicAddresses = 
        entity.getGeographicAddresses();
    List<TelecomAddress> telecomAddresses =
        entity.getTelecomAddresses();
    List<EmailAddress> emailAddresses =
        entity.getEmailAddresses();
    List<WebAddress> webAddresses =
        entity.getWebAddresses();
    
    GeographicAddressRepository geographicRepository = 
        new GeographicAddressRepository(null);
    TelecomAddressRepository telecomRepository = 
        new TelecomAddressRepository(null);
    EmailAddressRepository emailRepository =
        new EmailAddressRepository(null);
    WebAddressRepository webAddressRepository = 
        new WebAddressRepository(null);
    
    geographicRepository.deleteList(geographicAddresses,
        entity.getPartyId());
    telecomRepository.deleteList(telecomAddresses,
        entity.getPartyId());
    emailRepository.deleteList(emailAddresses,
        entity.getPartyId());
    webAddressRepository.deleteList(webAddresses,
        entity.getPartyId());
  }

  /**
   * Passes the simple, one-of-many, list, binary and binary-collection maps held by the entity to
   * the shared attribute value repository.
   */
  private void deleteAttributes(Party entity)
      throws Exception {
    
    Map<Integer, AttributeValue> partySimpleAttributes = 
        entity.getPartySimpleAttributes();
    Map<Integer, AttributeOneOfManyValue> partyOneOfManyAttributes = 
        entity.getPartyOneOfManyAttributes();
    Map<Integer, AttributeManyOfManyValue> partyListAttributes = 
        entity.getPartyListAttributes();
    Map<Integer, AttributeBinaryValue> partyBinaryAttributes = 
        entity.getPartyBinaryAttributes();
    Map<Integer, AttributeBinaryCollectionValue> partyBinaryListAttributes = 
        entity.getPartyBinaryCollectionAttributes();
      
    // The attribute value repository comes from RepositoryFactory by entity type value, while the
    // other child repositories in this class are constructed directly.
    AttributeValueRepository attributeValueRepository = 
        (AttributeValueRepository)RepositoryFactory.getInstance().
        getEntityRepository(EntityType.AttributeValue.getValue());

    attributeValueRepository.deleteSimpleList(partySimpleAttributes);
    attributeValueRepository.deleteOneOfManyList(partyOneOfManyAttributes);
    attributeValueRepository.deleteListList(partyListAttributes);
    attributeValueRepository.deleteBinaryList(partyBinaryAttributes);
    attributeValueRepository.deleteBinaryListList(partyBinaryListAttributes);
    
  }

  /**
   * Deletes the identifiers the entity currently holds. No party id is passed here.
   */
  private void deleteIdentifiers(Party entity)
      throws Exception {
    List<RegisteredIdentifier> registeredIdentifiers =
        entity.getRegisteredIdentifiers();
    
    RegisteredIdentifierRepository registeredIdentifierRepository =
        new RegisteredIdentifierRepository(null);
    
    registeredIdentifierRepository.deleteList(registeredIdentifiers);
  }

  /**
   * Person and organization names held by the entity are deleted through separate repositories,
   * persons first.
   */
  private void deleteNames(Party entity)
      throws Exception {
    
    List<PersonName> personNames =
        entity.getPersonNames();
    List<OrganizationName> organizationNames =
        entity.getOrganizationNames();
    
    PersonNameRepository personNameRepository =
        new PersonNameRepository(null);
    OrganizationNameRepository organizationNameRepository =
        new OrganizationNameRepository(null);
    
    personNameRepository.deleteList(personNames);
    organizationNameRepository.deleteList(organizationNames);
  }
  
  /**
   * Pobiera z bazy wartości atrybutów strony dla jej typu.
   *
   * @param partyId Identyfikator strony
   * @param partyTypeId Typ strony
   * @param entity Encja strony
   * @throws Exception
   */
  private Map<Integer, AttributeValue> findAttributes(int partyId, 
      Integer partyTypeId, Party entity) throws Exception {

    // Looked up from the factory the same way as in modifyAttributes and deleteAttributes.
    AttributeValueRepository attributeValueRepository = 
        (AttributeValueRepository)RepositoryFactory.getInstance().
        getEntityRepository(EntityType.AttributeValue.getValue());
    
    // isNew is true only for an entity in state New, and that flag is passed as the last argument
    // of findList.
    boolean isNew = entity.getState() == EntityState.New ? true : false; 
    
    Map<Integer, AttributeValue> attributeValueList =
        attributeValueRepository.findList(entity, EntityType.PartyType.getValue(),
        partyTypeId, EntityType.Party.getValue(), partyId, false, false, isNew);
    
    return attributeValueList;
  }

  
  /**
   * Loads all four address kinds for the party, keyed by address id. For each primary id that is
   * not null, the matching address is marked default and a party-address link id is stored on the
   * entity. For example, a row with PrimaryGeoAddressId 12 marks geoList entry 12 as default and
   * stores the id findPartyAddressId returns for (party, 12, GeographicAddress) as the entity's
   * primary geo id.
   */
  private void loadAddresses(int partyId, Integer primaryGeoAddressId, 
      Integer primaryTelecomAddressId, Integer primaryEmailAddressId,
      Integer primaryWebAddressId, Party entity)
      throws Exception {

    GeographicAddressRepository geographicRepository = 
        new GeographicAddressRepository(null);
    TelecomAddressRepository telecomRepository = 
        new TelecomAddressRepository(null);
    EmailAddressRepository emailRepository =
        new EmailAddressRepository(null);
    WebAddressRepository webAddressRepository = 
        new WebAddressRepository(null);
    
    PartyAddressRepository partyAddressRepository = 
        new PartyAddressRepository();
    
    Map<Integer, GeographicAddress> geoList =
        geographicRepository.findList(partyId);
    Map<Integer, TelecomAddress> telecomList =
        telecomRepository.findList(partyId);
    Map<Integer, EmailAddress> emailList =
        emailRepository.findList(partyId);
    Map<Integer, WebAddress> webList =
        webAddressRepository.findList(partyId);
    
    GeographicAddress primaryGeoAddress = null;
    if (primaryGeoAddressId != null) {
      primaryGeoAddress = geoList.get(primaryGeoAddressId);
      if (primaryGeoAddress != null) {
        primaryGeoAddress.setDefault(true);
      }
      // Only the primary geographic address has its coordinates loaded in this method.
      geographicRepository.loadCoordinates(primaryGeoAddress);
      
      Integer addressId = partyAddressRepository.findPartyAddressId(
          partyId, primaryGeoAddressId, 
          EntityType.GeographicAddress.getValue());
      entity.setPrimaryGeoAddressId(addressId);
    }
    
    TelecomAddress primaryTelecomAddress = null;
    if (primaryTelecomAddressId != null) {
      primaryTelecomAddress = telecomList.get(primaryTelecomAddressId);
      if (primaryTelecomAddress != null) {
        primaryTelecomAddress.setDefault(true);
      }
      
      Integer addressId = partyAddressRepository.findPartyAddressId(
          partyId, primaryTelecomAddressId, 
          EntityType.TelecomAddress.getValue());
      entity.setPrimaryTelecomAddressId(addressId);
    }

    EmailAddress primaryEmailAddress = null;
    if (primaryEmailAddressId != null) {
      primaryEmailAddress = emailList.get(primaryEmailAddressId);
      if (primaryEmailAddress != null) {
        primaryEmailAddress.setDefault(true);
      }
      
      Integer addressId = partyAddressRepository.findPartyAddressId(
          partyId, primaryEmailAddressId, 
          EntityType.EmailAddress.getValue());
      entity.setPrimaryEmailAddressId(addressId);
    }

    WebAddress primaryWebAddress = null;
    if (primaryWebAddressId != null) {
      primaryWebAddress = webList.get(primaryWebAddressId);
      if (primaryWebAddress != null) {
        primaryWebAddress.setDefault(true);
      }
      
      Integer addressId = partyAddressRepository.findPartyAddressId(
          partyId, primaryWebAddressId, 
          EntityType.WebAddress.getValue());
      entity.setPrimaryWebAddressId(addressId);
    }

    // For a party role, only the address kinds its role type allows are attached, and each kind's
    // list is added only if it is not empty. For example, allowed types Geo and Email set the geo
    // and email primaries and lists, while telecom and web stay unset even though they were
    // fetched.
    if (entity instanceof PartyRole) {
      List<Integer> partyRoleTypes =
          ((PartyRole)entity).getPartyRoleType().getPossibleAddressTypes();
      
      for (Integer addressType : partyRoleTypes) {
        
        if (addressType == AddressType.Geo.getValue()) {
          entity.setPrimaryGeoAddress(primaryGeoAddress);
          if (!geoList.isEmpty()) {
            entity.addAllGeographicAddresses(geoList.values());
          }
        }
        else if (addressType == AddressType.Tele.getValue()) {
          entity.setPrimaryTelecomAddress(primaryTelecomAddress);
          if (!telecomList.isEmpty()) {
            entity.addAllTelecomAddresses(telecomList.values());
          }
        }
        else if (addressType == AddressType.Email.getValue()) {
          entity.setPrimaryEmailAddress(primaryEmailAddress);
          if (!emailList.isEmpty()) {
            entity.addAllEmailAddresses(emailList.values());
          }
        }
        else if (addressType == AddressType.Web.getValue()) {
          entity.setPrimaryWebAddress(primaryWebAddress);
          if (!webList.isEmpty()) {
            entity.addAllWebAddresses(webList.values());
          }
        }
      }
    }
    else {
      // A plain party gets all four primaries, which may be null, and all four lists, even when a
      // list is empty.
      entity.setPrimaryGeoAddress(primaryGeoAddress);
      entity.setPrimaryTelecomAddress(primaryTelecomAddress);
      entity.setPrimaryEmailAddress(primaryEmailAddress);
      entity.setPrimaryWebAddress(primaryWebAddress);

      entity.addAllEmailAddresses(emailList.values());
      entity.addAllGeographicAddresses(geoList.values());
      entity.addAllTelecomAddresses(telecomList.values());
      entity.addAllWebAddresses(webList.values());
    }

  }

  /**
   * Pobiera z bazy wszystkie nazwy (osób i organizacji) strony i przypisuje
   * je do encji.
   *
   * @param partyId Identyfikator strony, której nazwy będą pobierane
   * @param partyTypeId Podtyp strony, jej typ w Neonie
   * @param entity Encja strony, do której przypisywane będą nazwy
   * @throws Exception
   */
  private void loadNames(int partyId, int partyTypeId,
      Integer primaryNameId, Integer primaryShortNameId, Party entity)
      throws Exception {

    // Both name kinds are fetched by party id and keyed by name id. partyTypeId is passed in but
    // not used in this method.
    OrganizationNameRepository organizationNameRepository = 
        new OrganizationNameRepository(null);
    PersonNameRepository personNameRepository =
        new PersonNameRepository(null);
    
    Map<Integer, OrganizationName> orgNameList =
        organizationNameRepository.findList(partyId);
    Map<Integer, PersonName> personNameList =
        personNameRepository.findList(partyId);
    
    // primaryNameId is looked up in both maps, so the primary name can be a person name, an
    // organization name, or both if the same id appears in each. For example, id 4 found only
    // among person names sets the person name and leaves the organization name null.
    PersonName personName = personNameList.get(primaryNameId);
    if (personName != null) {
      personName.setParty(entity);
    }
      
    OrganizationName organizationName = orgNameList.get(primaryNameId);
    if (organizationName != null) {
      organizationName.setParty(entity);
    }
    
    // The short name is looked up only among organization names.
    OrganizationName organizationShortName = 
        orgNameList.get(primaryShortNameId);
    if (organizationShortName != null) {
      organizationShortName.setParty(entity);
    }
        
    // Missing matches are stored as null on the entity.
    entity.setPersonName(personName);
    entity.setOrganizationName(organizationName);
    entity.setOrganizationShortName(organizationShortName);
  
    // Every fetched name is added to the entity, including ones that are not primary.
    entity.addAllOrganizationNames(orgNameList.values());
    entity.addAllPersonNames(personNameList.values());
    
  }
  
  
  /**
   * Hands each of the four address lists held by the entity, with the party id, to its
   * repository's modifyList. For a new party this id comes from the table pool in modify.
   */
  private void modifyAddresses(Party entity, int id)
      throws Exception {
    
    List<GeographicAddress> geographicAddresses = 
        entity.getGeographicAddresses();
    List<TelecomAddress> telecomAddresses =
        entity.getTelecomAddresses();
    List<EmailAddress> emailAddresses =
        entity.getEmailAddresses();
    List<WebAddress> webAddresses =
        entity.getWebAddresses();
    
    GeographicAddressRepository geographicRepository = 
        new GeographicAddressRepository(null);
    TelecomAddressRepository telecomRepository =
        new TelecomAddressRepository(null);
    EmailAddressRepository emailRepository = 
        new EmailAddressRepository(null);
    WebAddressRepository webAddressRepository = 
        new WebAddressRepository(null);
    
    geographicRepository.modifyList(geographicAddresses,
        id);
    telecomRepository.modifyList(telecomAddresses,
        id);
    emailRepository.modifyList(emailAddresses,
        id);
    webAddressRepository.modifyList(webAddresses,
        id);
  }

  /**
   * Each attribute group is written only when its loaded flag is set, so groups never loaded are
   * left untouched in the database. The second group writes the binary, binary-collection and HTML
   * maps.
   */
  private void modifyAttributes(Party entity, int entityId)
      throws Exception {
    
    AttributeValueRepository attributeValueRepository = 
        (AttributeValueRepository)RepositoryFactory.getInstance().
        getEntityRepository(EntityType.AttributeValue.getValue());
    
    if (entity.didLoadedAttributes()) {
      Map<Integer, AttributeValue> partySimpleAttributes = 
          entity.getPartySimpleAttributes();
      Map<Integer, AttributeOneOfManyValue> partyOneOfManyAttributes = 
          entity.getPartyOneOfManyAttributes();
      Map<Integer, AttributeManyOfManyValue> partyListAttributes = 
          entity.getPartyListAttributes();
      
      attributeValueRepository.modifySimpleList(
          partySimpleAttributes, entityId);
      attributeValueRepository.modifyOneOfManyList(
          partyOneOfManyAttributes, entityId);
      attributeValueRepository.modifyListList(
          partyListAttributes, entityId);
    }
    
    if (entity.didLoadedPhotoAttributes()) {
      Map<Integer, AttributeBinaryValue> partyBinaryAttributes = 
          entity.getPartyBinaryAttributes();
      Map<Integer, AttributeBinaryCollectionValue> partyBinaryListAttributes = 
          entity.getPartyBinaryCollectionAttributes();
      Map<Integer, AttributeHTMLValue> partyHTMLAttributes = 
          entity.getPartyHTMLAttributes();
      
      attributeValueRepository.modifyBinaryList(
          partyBinaryAttributes, entityId);
      attributeValueRepository.modifyBinaryListList(
          partyBinaryListAttributes, entityId);
      attributeValueRepository.modifyHTMLList(
          partyHTMLAttributes, entityId);
    }
    
  }

  /**
   * Saves the identifiers the entity holds under the given party id.
   */
  private void modifyIdentifiers(Party entity, int id)
      throws Exception {
    List<RegisteredIdentifier> registeredIdentifiers =
        entity.getRegisteredIdentifiers();
    
    RegisteredIdentifierRepository registeredIdentifierRepository =
        new RegisteredIdentifierRepository(null);
    
    registeredIdentifierRepository.modifyList(registeredIdentifiers,
        id);
  }

  /**
   * Saves person names first, then organization names, both under the given party id.
   */
  private void modifyNames(Party entity, int id)
      throws Exception {
    
    List<PersonName> personNames =
        entity.getPersonNames();
    List<OrganizationName> organizationNames =
        entity.getOrganizationNames();
    
    PersonNameRepository personNameRepository =
        new PersonNameRepository(null);
    OrganizationNameRepository organizationNameRepository =
        new OrganizationNameRepository(null);
    
    personNameRepository.modifyList(personNames,
        id);
    organizationNameRepository.modifyList(organizationNames,
        id);
  }
}
