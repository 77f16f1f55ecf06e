/*
 * Reads and writes rows of dbo_SalesPromotionPartyRoleValuation and maps each row to a
 * SalesPromotionPartyRoleValuation entity. find and findList run select queries and build entities
 * through createIndexTable and createEntity, which share one fixed column order. findList groups
 * its results by party role id and then by valuation definition id. modify dispatches on the
 * entity state to insertEntity, updateEntity or deleteEntity. Insert and update run inside a
 * transaction on the inherited _connector and take their parameters from createParams, and
 * entities they save, like those loaded, end up in the Unchanged state.
 */
package mobile.touch.repository.salespromotion;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.salespromotion.SalesPromotionPartyRoleValuation;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SalesPromotionPartyRoleValuationRepository
  extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * Used as the target of every query and as the table pool key when a new id is drawn.
   */
  private static final String TableName = "dbo_SalesPromotionPartyRoleValuation";

  /**
   * Has no where clause of its own; find passes it to bindParameters together with the entity
   * identity, and the returned text is what runs.
   */
  private static final String SelectQuery =
    "select \n" +
      "CorrectedValue, \n" +
      "PartyRoleId, \n" +
      "SalesPromotionDefinitionId, \n" +
      "SalesPromotionPartyRoleValuationDefinitionId, \n" +
      "SalesPromotionPartyRoleValuationId, \n" +
      "Value \n" +
    "from \n" + TableName + "\n";

  /**
   * Removes exactly one row, the one matched by the valuation id.
   */
  private static final String DeleteQuery =
    "delete from " + TableName + " \n" +
      "where \n" +
      "SalesPromotionPartyRoleValuationId = @SalesPromotionPartyRoleValuationId \n";

  /**
   * Overwrites every column except the id, which selects the row.
   */
  private static final String UpdateQuery =
    "update \n" + TableName + " \n" +
      "set \n" +
      "CorrectedValue = @CorrectedValue, \n" +
      "PartyRoleId = @PartyRoleId, \n" +
      "SalesPromotionDefinitionId = @SalesPromotionDefinitionId, \n" +
      "SalesPromotionPartyRoleValuationDefinitionId = @SalesPromotionPartyRoleValuationDefinitionId, \n" +
      "Value = @Value \n" +
    "where \n" +
      "SalesPromotionPartyRoleValuationId = @SalesPromotionPartyRoleValuationId";

  /**
   * The id column is inserted explicitly because insertEntity supplies the identifier itself, from
   * the item or from the table pool.
   */
  private static final String InsertQuery =
    "insert into " + TableName + " ( \n" +
      "CorrectedValue, \n" +
      "PartyRoleId, \n" +
      "SalesPromotionDefinitionId, \n" +
      "SalesPromotionPartyRoleValuationDefinitionId, \n" +
      "SalesPromotionPartyRoleValuationId, \n" +
      "Value \n" +
    ") values ( \n" +
      "@CorrectedValue, \n" +
      "@PartyRoleId, \n" +
      "@SalesPromotionDefinitionId, \n" +
      "@SalesPromotionPartyRoleValuationDefinitionId, \n" +
      "@SalesPromotionPartyRoleValuationId, \n" +
      "@Value)";

  /**
   * Returns every valuation of one promotion definition, in no stated order.
   */
  private static final String SelectListQuery =
    "select \n" +
      "CorrectedValue, \n" +
      "PartyRoleId, \n" +
      "SalesPromotionDefinitionId, \n" +
      "SalesPromotionPartyRoleValuationDefinitionId, \n" +
      "SalesPromotionPartyRoleValuationId, \n" +
      "Value \n" +
    "from \n" +
      TableName +
    " \nwhere SalesPromotionDefinitionId = @SalesPromotionDefinitionId";


  public SalesPromotionPartyRoleValuationRepository(RepositoryIdentity identity)
    throws Exception
  {
    super(identity);
  }

  @Override
  public EntityElement find(EntityIdentity entityIdentity)
    throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    String queryString =
      this.bindParameters(SelectQuery, entityIdentity, parameterList);
    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);
    SalesPromotionPartyRoleValuation entity = null;

    // Only the first returned row becomes the entity; with no row, find returns null.
    if (reader.nextResult() == true)
    {
      // Column positions are taken only after a row is known to exist.
      int[] indexTable = this.createIndexTable(reader);

      entity = createEntity(reader, indexTable);
      entity.setState(EntityState.Unchanged);
    }

    reader.close();

    return entity;
  }

  /**
   * Rows (party role 3, definition 10), (3, 11) and (4, 10) give {3: {10, 11}, 4: {10}}. If two
   * rows share both keys, the later row replaces the earlier one.
   */
  public Map<Integer, HashMap<Integer,SalesPromotionPartyRoleValuation>> findList(Integer salesPromotionDefinitionId)
    throws Exception
  {
    Map<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>> result =
      new HashMap<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>>();

    DbExecuteSingleQuery query =
      new DbExecuteSingleQuery(SelectListQuery);

    query.addSingleParameter(
      "@SalesPromotionDefinitionId",
      DbType.Integer,
      salesPromotionDefinitionId);

    IDataReader reader = _connector.executeReader(query);

    // Positions are taken once, before the loop, and are reused for every row.
    int[] indexTable = this.createIndexTable(reader);

    while(reader.nextResult())
    {
      SalesPromotionPartyRoleValuation entity = createEntity(reader, indexTable);
      entity.setState(EntityState.Unchanged);

      HashMap<Integer, SalesPromotionPartyRoleValuation> map = result.get(entity.getPartyRoleId());
      if(map == null)
      {
        map = new HashMap<Integer, SalesPromotionPartyRoleValuation>();
        result.put(entity.getPartyRoleId(), map);
      }

      map.put(
        entity.getSalesPromotionPartyRoleValuationDefinitionId(),
        entity);
    }

    reader.close();

    return result;
  }

  @Override
  public EntityElement modify(EntityElement item)
    throws Exception
  {
    // Unchanged returns the item as it is, Deleted returns null because deleteEntity returns null,
    // and an unknown state throws. The casts require the item to be a
    // SalesPromotionPartyRoleValuation.
    switch (item.getState())
    {
      case Unchanged:
        break;

      case New:
        item = insertEntity((SalesPromotionPartyRoleValuation) item);
        break;

      case Changed:
        item = updateEntity((SalesPromotionPartyRoleValuation) item);
        break;

      case Deleted:
        item = deleteEntity((SalesPromotionPartyRoleValuation) item);
        break;

      default:
        throw new LibraryException(
          Dictionary.getInstance().translate(
            "F10A32BE-0895-43B2-8DB4-6CB5DAAFBAEC",
            "Nieobsługiwany stan encji.",
            ContextType.Error));
    }

    return item;
  }


  /**
   * Reads values by the positions in indexTable, whose slots follow createIndexTable: 0
   * CorrectedValue, 1 PartyRoleId, 2 SalesPromotionDefinitionId, 3 definition id, 4 valuation id,
   * 5 Value.
   */
  private SalesPromotionPartyRoleValuation createEntity(
    IDataReader reader, int[] indexTable)
  {
    final BigDecimal correctedValue = reader.getNReal(indexTable[0]);
    final Integer partyRoleId = reader.getInt32(indexTable[1]);
    final Integer salesPromotionDefinitionId = reader.getInt32(indexTable[2]);
    final Integer salesPromotionPartyRoleValuationDefinitionId = reader.getInt32(indexTable[3]);
    final Integer salesPromotionPartyRoleValuationId = reader.getInt32(indexTable[4]);
    final BigDecimal value = reader.getNReal(indexTable[5]);

    SalesPromotionPartyRoleValuation result =
      new SalesPromotionPartyRoleValuation();

    result.setCorrectedValue(correctedValue);

    result.setPartyRoleId(partyRoleId);

    result.setSalesPromotionDefinitionId(salesPromotionDefinitionId);

    result.setSalesPromotionPartyRoleValuationDefinitionId(
      salesPromotionPartyRoleValuationDefinitionId);

    result.setSalesPromotionPartyRoleValuationId(salesPromotionPartyRoleValuationId);

    result.setValue(value);

    return result;
  }

  /**
   * The order of this array is the contract with createEntity; reordering it swaps the values
   * assigned to the entity.
   */
  private int[] createIndexTable(IDataReader reader)
  {
    int[] result =
      {
        reader.getOrdinal("CorrectedValue"),
        reader.getOrdinal("PartyRoleId"),
        reader.getOrdinal("SalesPromotionDefinitionId"),
        reader.getOrdinal("SalesPromotionPartyRoleValuationDefinitionId"),
        reader.getOrdinal("SalesPromotionPartyRoleValuationId"),
        reader.getOrdinal("Value")
      };

    return result;
  }

  /**
   * The id is passed separately so that insertEntity can bind a pool id before storing it on the
   * item. Both amounts are bound as Real and all ids as Integer.
   */
  private List<DbParameter> createParams(SalesPromotionPartyRoleValuation item, Integer id)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue correctedValueParam =
      createParameter("@CorrectedValue", DbType.Real, item.getCorrectedValue());
    parameterList.add(correctedValueParam);

    DbParameterSingleValue partyRoleIdParam =
      createParameter("@PartyRoleId", DbType.Integer, item.getPartyRoleId());
    parameterList.add(partyRoleIdParam);

    DbParameterSingleValue salesPromotionDefinitionIdParam =
      createParameter("@SalesPromotionDefinitionId",
        DbType.Integer,
        item.getSalesPromotionDefinitionId());
    parameterList.add(salesPromotionDefinitionIdParam);

    DbParameterSingleValue salesPromotionPartyRoleValuationDefinitionIdParam =
      createParameter("@SalesPromotionPartyRoleValuationDefinitionId",
        DbType.Integer,
        item.getSalesPromotionPartyRoleValuationDefinitionId());
    parameterList.add(salesPromotionPartyRoleValuationDefinitionIdParam);

    DbParameterSingleValue identifierParam =
      createParameter("@SalesPromotionPartyRoleValuationId", DbType.Integer, id);
    parameterList.add(identifierParam);

    DbParameterSingleValue valueParam =
      createParameter("@Value", DbType.Real, item.getValue());
    parameterList.add(valueParam);

    return parameterList;
  }

  /**
   * Runs as a single statement with no explicit transaction, and returns null so that modify gives
   * null for a deleted item.
   */
  private SalesPromotionPartyRoleValuation deleteEntity(SalesPromotionPartyRoleValuation item)
    throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    DbParameterSingleValue identifier =
      createParameter("@SalesPromotionPartyRoleValuationId", DbType.Integer, item.getSalesPromotionPartyRoleValuationId());
    parameterList.add(identifier);

    query.setQueryTemplate(DeleteQuery);
    query.setParameterList(parameterList);

    _connector.executeNonQuery(query);

    return null;
  }

  private SalesPromotionPartyRoleValuation insertEntity(SalesPromotionPartyRoleValuation item)
    throws Exception
  {
    try
    {
      // The pool id request and the insert share one transaction; any exception rolls it back and
      // is rethrown to the caller.
      _connector.beginTransaction();

      Integer id = item.getSalesPromotionPartyRoleValuationId();

      // No identifier assigned yet: take the next one from the table pool
      if (id.intValue() == 0)
      {
        TablePool pool = new TablePoolRepository(null).getNextUniqueId(SalesPromotionPartyRoleValuationRepository.TableName);
        id = pool.getTableUniqueId();
      }

      DbExecuteSingleQuery query = new DbExecuteSingleQuery();
      query.setQueryTemplate(SalesPromotionPartyRoleValuationRepository.InsertQuery);

      List<DbParameter> parameterList = createParams(item, id);
      query.setParameterList(parameterList);

      _connector.executeNonQuery(query);

      // The id and Unchanged state are stored on the item only after the insert succeeds. On
      // failure the item keeps its earlier id and state.
      item.setSalesPromotionPartyRoleValuationId(id);
      item.setState(EntityState.Unchanged);

      _connector.commitTransaction();
    }
    catch (Exception ex)
    {
      _connector.rollbackTransaction();

      throw ex;
    }

    return item;
  }

  private SalesPromotionPartyRoleValuation updateEntity(SalesPromotionPartyRoleValuation item)
    throws Exception
  {
    try
    {
      _connector.beginTransaction();

      // The item's existing id is used both as the where key and as the bound id value.
      int id = item.getSalesPromotionPartyRoleValuationId();

      DbExecuteSingleQuery query = new DbExecuteSingleQuery();
      query.setQueryTemplate(SalesPromotionPartyRoleValuationRepository.UpdateQuery);

      List<DbParameter> parameterList = createParams(item, id);
      query.setParameterList(parameterList);

      _connector.executeNonQuery(query);

      item.setSalesPromotionPartyRoleValuationId(id);
      // The state is reset before commit, so a failed commit leaves the item marked Unchanged even
      // though the transaction is rolled back.
      item.setState(EntityState.Unchanged);

      _connector.commitTransaction();

    }
    catch (Exception ex)
    {
      _connector.rollbackTransaction();

      throw ex;
    }

    return item;
  }
}
