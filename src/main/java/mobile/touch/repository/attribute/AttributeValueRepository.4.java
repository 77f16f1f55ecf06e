package mobile.touch.repository.attribute;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.CSVUtil;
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
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repository for rows of dbo_AttributeValue. Entities are handled as EntityElement, and the
 * finders build AttributeValue objects through readRow.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
  private AttributeValueRepository(RepositoryIdentity identity)
      throws Exception
  {
    super(identity);
  }
  
  /**
   * Dodanie wartości atrybutu.
   * @return Identyfikator dodanej wartości atrybutu.
   * @throws Exception
   */
  public Integer addAttributeValue(Integer entityId, Integer entityElementId,Integer attributeId, String value, Integer attributeEntryId, Integer thresholdId) throws Exception
  {
    try
    {
      // The new id is taken after the transaction begins, and the insert runs inside it. Any
      // exception rolls back and is rethrown unchanged, so callers see the original failure.
      _connector.beginTransaction();
      
      TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
      // The key comes from the table pool for "dbo_AttributeValue", not from the database. This
      // lets the id be returned without reading it back after the insert.
      TablePool pool = tablePoolRepository.getNextUniqueId("dbo_AttributeValue");
      
      int id = pool.getTableUniqueId();
      // This is the same value that is bound as @AttributeValueId, so the returned id always
      // matches the inserted row.
      Integer attributeValueId = id;
      
      DbExecuteSingleQuery querySingle = new DbExecuteSingleQuery();
      // The id goes first, and the remaining arguments keep this method's order.
      List<DbParameter> parameterList = createParams(id,entityId,entityElementId,attributeId,value,attributeEntryId,thresholdId);
      
      String sql = "insert into"
          + " \tdbo_AttributeValue" 
          + " \t(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId) values"
          + " \t(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)";
      
      querySingle.setQueryTemplate(sql);
      querySingle.setParameterList(parameterList);
      _connector.executeNonQuery(querySingle);
      _connector.commitTransaction();
      
      return attributeValueId;
    }
    catch (Exception ex)
    {
      _connector.rollbackTransaction();
      throw ex;
    }
  }
  /**
   * Kopiowanie wartości atrybutów z listy jako nowe wpisy dla podanego elementu encji.
   * @param attributeValueList
   * @param newAttributeValueEntityElementId - nowy identyfikator elementu encji.
   * @throws Exception
   */
  public void copyAttributeValue(Map<Integer, AttributeValue> attributeValueList, Integer newAttributeValueEntityElementId) throws Exception
  {
    // The caller's objects are changed in place. Each gets id 0, the new entity element id and
    // state New before insertEntity, so afterwards they no longer describe their source rows. An
    // empty map inserts nothing.
    Set<Map.Entry<Integer, AttributeValue>> set = attributeValueList.entrySet();
    Iterator<Map.Entry<Integer, AttributeValue>> iterator = set.iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Integer, AttributeValue> attributeValue = (Map.Entry<Integer, AttributeValue>)iterator.next();
      AttributeValue item = attributeValue.getValue();
      
      item.setId(0);
      item.setEntityElementId(newAttributeValueEntityElementId);
      item.setState(EntityState.New);
      
      this.insertEntity(item);
    }    
  }
  
  /**
   * Tworzenie kopii atrybutów dla danego elementu encji.
   * @param attributes - oryginalne atrybuty.
   * @param entityId - id encji.
   * @param entityElementId - id elementu encji dla nowych wartości.
   * @return Lista kopii atrybutow.
   * @throws Exception 
   */
  @SuppressWarnings("unchecked")
  public <T extends AttributeValue> Map<Integer, T> createCopy(Map<Integer, T> attributes, int entityId, int entityElementId)
      throws Exception
  {
    // Entries are added by createCopyRow, which picks the result keys. The keys of the input map
    // are not passed on.
    Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();
    Iterator<Map.Entry<Integer, T>> iterator = attributes.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Integer, T> entry = iterator.next();
      AttributeValue element = entry.getValue();
      this.createCopyRow(entityId, entityElementId, result, element);
    }
    // This cast is unchecked at runtime. If createCopyRow ever put a value that is not a T, the
    // error would appear only where the caller reads it, as a ClassCastException.
    return (Map<Integer, T>)(Map)result;
  }
  
  /**
   * Tworzenie kopii atrybutów z zachowaniem encji i elementu encji każdej wartości.
   * @param attributes - oryginalne atrybuty.
   * @return Lista kopii atrybutow.
   * @throws Exception 
   */
  @SuppressWarnings("unchecked")
  public <T extends AttributeValue> Map<Integer, T> createCopy(Map<Integer, T> attributes)
      throws Exception
  {
    Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();
    Iterator<Map.Entry<Integer, T>> iterator = attributes.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Integer, T> entry = iterator.next();
      AttributeValue element = entry.getValue();
      // Unlike the other overload, each copy keeps its source's entity id and entity element id.
      int entityId = element.getEntityId();
      int entityElementId = element.getEntityElementId();
      this.createCopyRow(entityId, entityElementId, result, element);
    }
    return (Map<Integer, T>)(Map)result;
  }  

  /**
   * Tworzy głęboką kopię listy atrybutów.
   * @param source - oryginalne atrybuty (null daje pustą listę).
   * @return Lista kopii atrybutów.
   */
  @SuppressWarnings("unchecked")
  public <T extends AttributeValue> Map<Integer, T> createDeepCopy(Map<Integer, T> source) throws CloneNotSupportedException
  {
    // A null source gives an empty map, never null. Keys are kept one to one.
    Map<Integer, T> result = new HashMap<Integer, T>();
    
    if (source != null)
    {
      Set<Map.Entry<Integer, T>> sourceSet = source.entrySet();
      Iterator<Map.Entry<Integer, T>> iterator = sourceSet.iterator();
      
      while (iterator.hasNext())
      {
        Map.Entry<Integer, T> element = iterator.next();
        
        Integer key = element.getKey();
        T value = element.getValue();

        // A null value in the map throws NullPointerException here. The cast to T is unchecked.
        T targetValue = (T)value.createCopy();
        
        result.put(key, targetValue);
      }
      return result;
    }
    else
      return result;    
  }

  /**
   * Items are only marked Deleted and passed to modify, and the caller's objects keep that state.
   * The same pattern holds for every delete*List method below. An empty map does nothing.
   */
  public void deleteBinaryList(Map<Integer, AttributeBinaryValue> attributes) throws Exception
  {
    Iterator<AttributeBinaryValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeBinaryValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  public void deleteBinaryListList(Map<Integer, AttributeBinaryCollectionValue> attributes) throws Exception
  {
    Iterator<AttributeBinaryCollectionValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeBinaryCollectionValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Usuwa kolekcję wartości.
   * <p><i>Ciąg wykonywanych operacji:</i></p>
   * <li> 1. utworzenie parametru dla instrukcji sql (@EntityId),
   * <li> 2. zastąpienia przez kolekcję id elementów parametru @EntityElementIdCollection,
   * <li> 3. usunięcie wskazanych kolekcji,
   * <li> 4. usunięcie historii atrybutów.
   * @param entityId - identyfikator encji usuwanych elementów.
   * @param entityElementIdCollection - identyfikatory usuwanych elementów encji.
   * @throws Exception
   */
  public void deleteCollection(Integer entityId, List<Integer> entityElementIdCollection) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    // Only EntityId is bound as a parameter.
    DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
    parameterList.add(entityIdParam);

    // A single parameter cannot stand for a list inside IN, so the ids are joined into text and
    // spliced into the template in place of @EntityElementIdCollection.
    String elementCollectionText = CSVUtil.arrayListToString(entityElementIdCollection);

    query.setParameterList(parameterList);
    String queryTemplate = "delete from dbo_AttributeValue where EntityId = @EntityId AND EntityElementId IN (@EntityElementIdCollection)".replace("@EntityElementIdCollection", elementCollectionText);
    query.setQueryTemplate(queryTemplate);
    _connector.executeNonQuery(query);

    // Values are deleted first and history second. A failure in the first step skips the history
    // delete.
    deleteAttributeValueHistory(entityId, entityElementIdCollection);
  }

  public void deleteHTMLList(Map<Integer, AttributeHTMLValue> attributes) throws Exception
  {
    Iterator<AttributeHTMLValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeHTMLValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  public void deleteListList(Map<Integer, AttributeManyOfManyValue> attributes) throws Exception
  {
    Iterator<AttributeManyOfManyValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeManyOfManyValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  public void deleteOneOfManyList(Map<Integer, AttributeOneOfManyValue> attributes) throws Exception
  {
    Iterator<AttributeOneOfManyValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeOneOfManyValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  public void deletePhotoCollectionList(Map<Integer, AttributePhotoCollectionValue> attributes) throws Exception
  {
    Iterator<AttributePhotoCollectionValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributePhotoCollectionValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  public void deletePhotoList(Map<Integer, AttributePhotoValue> attributes) throws Exception
  {
    Iterator<AttributePhotoValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributePhotoValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  public void deleteSimpleList(Map<Integer, AttributeValue> attributes) throws Exception
  {
    Iterator<AttributeValue> iterator = attributes.values().iterator();
    while (iterator.hasNext())
    {
      AttributeValue item = iterator.next();
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }

  /**
   * Pobranie pierwszej wartości atrybutu pasującej do podanej tożsamości encji.
   * @param entityIdentity
   * @return Wartość atrybutu lub null.
   * @throws Exception
   */
  @Override
  public EntityElement find(EntityIdentity entityIdentity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // The query has no filter of its own. Any restriction comes only from what bindParameters adds
    // for the given identity.
    String queryString =
        "select" +
        " \tatrvbiz.AttributeValueId," +
        " \tatrvbiz.EntityId," +
        " \tatrvbiz.EntityElementId," +
        " \tatrvbiz.AttributeId," +
        " \tatrvbiz.Value," +
        " \tatrvbiz.AttributeEntryId," +
        " \tatrb.AttributeValueTypeId," +
        " \tatrb.Name" +
        " from" +
        " \tdbo_AttributeValue atrvbiz" +
        " \tinner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId";
    queryString = bindParameters(queryString, entityIdentity, parameterList);
    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);
    AttributeValue entity = null;

    // readRow is called once, so at most the first returned row is read. If no row comes back, the
    // result is null.
    if (reader.nextResult())
    {
      int[] indexTable = createIndexTable(reader);
      Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

      readRow(reader, indexTable, result, null);
      Iterator<AttributeValue> item = result.values().iterator();

      // The value is taken from a HashMap, so if readRow put more than one entry, which one is
      // returned is not defined.
      if (item.hasNext())
      {
        entity = item.next();
      }
    }
    reader.close();

    return entity;
  }

  /**
   * Pobranie wartości atrybutów dla elementu encji.
   * @param attributeId
   * @param entityElementId
   * @return Lista par (wartość, AttributeEntryId).
   * @throws LibraryException
   */
  public List<Pair<String, Integer>> findAttribute(Integer attributeId, Integer entityElementId)  throws LibraryException
  {
    // There is no EntityId filter, so rows with this attribute and element id from any entity are
    // returned. The result is an empty list when nothing matches, and the Integer in a pair may be
    // null.
    List<Pair<String, Integer>> result = new ArrayList<Pair<String, Integer>>();
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue attributeIdParam = this.createParameter("@AttributeId", DbType.Integer, attributeId);
    parameterList.add(attributeIdParam);
    DbParameterSingleValue entityElementIdParm = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
    parameterList.add(entityElementIdParm);

    query.setQueryTemplate("select Value,AttributeEntryId from dbo_AttributeValue where AttributeId = @AttributeId and EntityElementId = @EntityElementId");
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);
    while (reader.nextResult())
    {
      String value = reader.getString(0);
      Integer attributeEntryId = reader.getNInt32(1);
      result.add(new Pair<String, Integer>(value, attributeEntryId));
    }
    reader.close();
    return result;
  }

  /**
   * Pobranie AttributeEntryId dla atrybutu oneOfMany
   * @param attributeId
   * @param entityId
   * @param entityElementId
   * @throws LibraryException
   */
  public Integer findAttributeOneOfManyValue(Integer attributeId, Integer entityId, Integer entityElementId)  throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery(
        "select AttributeEntryId from dbo_AttributeValue " +
        "where EntityId = @EntityId and AttributeId = @AttributeId and EntityElementId = @EntityElementId ");

    loadParameter(query, entityId, entityElementId, attributeId, null);

    Integer result = null;
    // This is null when no row matches or the column is null. The cast expects the driver to
    // return an Integer for AttributeEntryId.
    Object scalar = _connector.executeScalar(query);
    if (scalar != null)
    {
      result = (Integer)scalar;
    }      
    return result;
  }

  /**
   * Pobranie wartości atrybutu dla elementu encji.
   * @param attributeId
   * @param entityId
   * @param entityElementId
   * @throws LibraryException
   */
  public Object findAttributeValue(Integer attributeId, Integer entityId, Integer entityElementId)  throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery(
        "select Value from dbo_AttributeValue "
            + "where EntityId = @EntityId and AttributeId = @AttributeId and EntityElementId = @EntityElementId ");

    loadParameter(query, entityId, entityElementId, attributeId, null);

    // The stored Value is returned as the driver gives it, or null when nothing matches.
    return _connector.executeScalar(query);      
  }  

  /**
   * Pobranie encji wartości atrybutu dla elementu encji.
   * @param attributeId
   * @param entityId
   * @param entityElementId
   * @param parentEntity
   * @return Wartość atrybutu lub null.
   * @throws Exception
   */
  @Nullable
  public AttributeValue findAttributeValueEntity(@NonNull Integer attributeId, @NonNull Integer entityId,
      @NonNull Integer entityElementId, EntityElement parentEntity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    query.addSingleParameter("@AttributeId", DbType.Integer, attributeId);
    query.addSingleParameter("@EntityId", DbType.Integer, entityId);
    query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

    // DisplayValue is the first non-null name in this order: org structure entry, status, party
    // role, territory, unit, product, price list, sales promotion definition, then the attribute
    // entry. Each of these joins is gated on atrb.ValuesFromEntityId, so the order matters only
    // when more than one of them matches. The columns selected as null are always null in this
    // query.
    String queryTemplate =  
        "select  \n" +
        "atrvbiz.AttributeValueId as AttributeValueId,  \n" +
        "atrvbiz.EntityId as EntityId,  \n" +
        "atrvbiz.EntityElementId as EntityElementId,  \n" +
        "atrb.AttributeId as AttributeId,    \n" +
        "atrvbiz.Value as Value,  \n" +
        "atrvbiz.AttributeEntryId as AttributeEntryId,  \n" +
        "atrb.AttributeValueTypeId as AttributeValueTypeId,  \n" +
        "ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, ifnull(prd.Name, ifnull(pricel.Name, ifnull(spd.name, atreb.Name)))))))) as DisplayValue,  \n" +
        "null as EnabledRuleId,  \n" +
        "null as RequiredRuleId,  \n" +
        "atrb.MimiumValue as MinimumValue,  \n" +
        "atrb.MaximumValue as MaximumValue,  \n" +
        "atrb.Name as Name,  \n" +
        "null as Sequence,  \n" +
        "null as DefaultValueAlgorithmId,  \n" +
        "null as ValidationAlgorithmId, \n" +
        "null as VisibileRuleSetId,  \n" +
        "null as ValidationRuleSetId,  \n" +
        "null as LogHistory,  \n" +
        "null as AttributeAssignmentId,  \n" +
        "null as ThresholdSetId,  \n" +
        "atrvbiz.ThresholdId,  \n" +
        "atreb.ColorRGB,  \n" +
        "atrb.SortModeId as SortModeId,  \n" +
        "atrb.Format as Format  \n" +
        "from  \n" +
        "dbo_AttributeValue atrvbiz  \n" +
        "inner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId  \n" +
        "left outer join dbo_AttributeEntry atreb on  atreb.AttributeEntryId = atrvbiz.AttributeEntryId \n" +         
        "left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId = atrvbiz.AttributeEntryId and not (atrvbiz.Value is not null AND atrvbiz.Value = '0' and atrb.AttributeValueTypeId = 6) \n" +
        "left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = ifnull(atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId)  \n" +
        "left outer join dbo_Product prd on atrb.ValuesFromEntityId = 82 and prd.ProductId = atrvbiz.AttributeEntryId and prd.ProductTypeId = atrb.ValuesFromEntityElementId  \n" +
        "left outer join dbo_PriceList pricel on atrb.ValuesFromEntityId = 91 and pricel.PriceListId = atrvbiz.AttributeEntryId  \n" +
        "left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and atrb.ValuesFromEntityElementId = spd.SalesPromotionTypeId and spd.SalesPromotionDefinitionId = atrvbiz.AttributeEntryId  \n" +
        "\n" +
        "where  \n" +
        "atrb.AttributeId = @AttributeId\n" + 
        "and atrvbiz.EntityId = @EntityId\n" +
        "and atrvbiz.EntityElementId = @EntityElementId";

    query.setQueryTemplate(queryTemplate);

    IDataReader reader = _connector.executeReader(query);
    AttributeValue result = null;
    // The index table is built from the reader's columns before any row is read. Here it is built
    // even when no row comes back.
    int[] indexTable = createIndexTable(reader);

    if (reader.nextResult())
    {
      Map<Integer, AttributeValue> attributeValueMap = new HashMap<Integer, AttributeValue>();

      readRow(reader, indexTable, attributeValueMap, parentEntity);

      if (!attributeValueMap.isEmpty())
      {
        // The value is taken from a HashMap, so if more than one entry was put, which one is
        // returned is not defined. A row that readRow does not add leaves the result null.
        result = attributeValueMap.values().iterator().next();
      }
    }
    reader.close();
    return result;
  }

  /**
   * Pobranie listy atrybutów (ze wszystkimi wartościami).
   * @param parentEntity
   * @param attributeValueEntityId
   * @param attributeValueEntityElementId
   * @return Lista atrybutów.
   * @throws Exception
   */
  public Map<Integer, AttributeValue> findList(EntityElement parentEntity, int attributeEntityId, Integer attributeEntityElementId,
      Integer attributeValueEntityId, Integer attributeValueEntityElementId, boolean isNewEntity) throws Exception
  {
    // Both loadAll and onlyPhotosAndBinary default to true, and the last argument is null.
    return findList(parentEntity, attributeEntityId, attributeEntityElementId, attributeValueEntityId, attributeValueEntityElementId, true, true, isNewEntity, null);
  }  

  public Map<Integer, AttributeValue> findList(EntityElement parentEntity, int attributeEntityId, Integer attributeEntityElementId,
      Integer attributeValueEntityId, Integer attributeValueEntityElementId, boolean loadAll, boolean onlyPhotosAndBinary,boolean isNewEntity) throws Exception
  {
    // This passes the flags through and uses null for the last argument.
    return findList(parentEntity, attributeEntityId, attributeEntityElementId, attributeValueEntityId, attributeValueEntityElementId, loadAll, onlyPhotosAndBinary, isNewEntity, null);
  }
}
