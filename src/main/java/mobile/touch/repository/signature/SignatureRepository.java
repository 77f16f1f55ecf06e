/*
 * Reads and writes rows of dbo_Signature for Signature entities. Reads pass SelectQuery through
 * bindParameters, resolve columns by name with createIndexTable and turn each row into an entity
 * in createEntity. Writes go through modify, which first ensures an id, drawing one from
 * TablePoolRepository for the table when the entity's id is null or zero. It then dispatches on
 * state to insertEntity, updateEntity or deleteEntity. createParams builds the named-parameter
 * list shared by insert and update, and those two run inside a transaction on the inherited
 * _connector, rolling back on any exception.
 */
package mobile.touch.repository.signature;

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
import java.util.List;

import mobile.touch.domain.entity.signature.Signature;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SignatureRepository
  extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * Deletion matches on SignatureId alone.
   */
  private static final String DeleteQuery =
      "delete from dbo_Signature where SignatureId = @SignatureId";

  /**
   * Parameter names must match those created in createParams; SignatureId is supplied as a value,
   * so the key comes from modify.
   */
  private static final String InsertQuery =
      "insert into dbo_Signature ( IsRequired, LackReason, SignatureCollectionId, SignatureDefinitionId, SignatureId, SignatureLackReasonId, SignedByPartyRoleId ) values ( @IsRequired, @LackReason, @SignatureCollectionId, @SignatureDefinitionId, @SignatureId, @SignatureLackReasonId, @SignedByPartyRoleId)";

  private static final String SelectQuery =
      "select IsRequired, LackReason, SignatureCollectionId, SignatureDefinitionId, SignatureId, SignatureLackReasonId, SignedByPartyRoleId from dbo_Signature";

  /**
   * Key passed to getNextUniqueId to draw new SignatureId values for this table.
   */
  private static final String TableName =
      "dbo_Signature";

  /**
   * SignatureId appears only in the where clause, so an update never changes a row's key.
   */
  private static final String UpdateQuery =
      "update dbo_Signature set IsRequired = @IsRequired, LackReason = @LackReason, SignatureCollectionId = @SignatureCollectionId, SignatureDefinitionId = @SignatureDefinitionId, SignatureLackReasonId = @SignatureLackReasonId, SignedByPartyRoleId = @SignedByPartyRoleId where SignatureId = @SignatureId";


  public SignatureRepository(RepositoryIdentity identity)
    throws Exception
  {
    super(identity);
  }

  /**
   * Returns only the first matching row, or null when the reader yields none.
   */
  public EntityElement find(EntityIdentity entityIdentity) throws Exception
  {
    EntityElement returnList = null;

    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = this._connector.executeReader(query);

    int[] indexTable = null;

    // The index table is built only after a row exists, so an empty result returns null without
    // mapping.
    if (reader.nextResult())
    {
      indexTable = createIndexTable(reader);
      returnList = createEntity(reader, indexTable);
      returnList.setState(EntityState.Unchanged);
    }

    reader.close();

    return returnList;
  }

  /**
   * Returns a list in every case, empty when nothing matches.
   */
  public List<Signature> findCollection(EntityIdentity entityIdentity)
      throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = this._connector.executeReader(query);
    List<Signature> collection = new ArrayList<Signature>();

    int[] indexTable = createIndexTable(reader);

    while (reader.nextResult())
    {
      Signature entity = createEntity(reader, indexTable);
      // Loaded rows are marked Unchanged so that modify's switch makes no write for them.
      entity.setState(EntityState.Unchanged);

      collection.add(entity);
    }

    reader.close();

    return collection;
  }

  /**
   * Returns the saved item for New and Changed, null for Deleted and the same item for Unchanged.
   * The cast requires a Signature; any other EntityElement fails with ClassCastException before
   * any work.
   */
  public EntityElement modify(EntityElement item) throws Exception
  {
    Signature signature = (Signature)item;

    Integer id = signature.getSignatureId();

    // Zero counts as unset: a New Signature with id 0 gets the next TablePool value for
    // dbo_Signature, which insertEntity writes to both the row and the entity. The id is drawn
    // before the state is checked, so this happens for every state.
    if ((id == null) || (id == 0))
    {
      TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

      TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);
      id = tablePool.getTableUniqueId();
    }

    // Each helper's result replaces item, so for Deleted the caller receives null.
    switch (item.getState())
    {
      case Unchanged:
        break;
      case New:
        item = insertEntity(signature, id);
        break;
      case Changed:
        item = updateEntity(signature, id);
        break;
      case Deleted:
        item = deleteEntity(signature, id);
        break;
      default:
        throw new LibraryException(Dictionary.getInstance().
            translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
    }

    return item;
  }


  /**
   * IsRequired is read as an Integer, not a boolean. LackReason, SignatureLackReasonId and
   * SignedByPartyRoleId use the nullable getters. The constructor's argument order differs from
   * the column order, so values are matched to parameters by name, not slot.
   */
  private Signature createEntity(IDataReader reader, int[] indexTable)
  {
    Integer isRequired = reader.getInt32(indexTable[0]);
    String lackReason = reader.getNString(indexTable[1]);
    Integer signatureCollectionId = reader.getInt32(indexTable[2]);
    Integer signatureDefinitionId = reader.getInt32(indexTable[3]);
    Integer signatureId = reader.getInt32(indexTable[4]);
    Integer signatureLackReasonId = reader.getNInt32(indexTable[5]);
    Integer signedByPartyRoleId = reader.getNInt32(indexTable[6]);

    Signature result = new Signature(signatureId, signatureCollectionId, signatureDefinitionId, isRequired, 
        signedByPartyRoleId, signatureLackReasonId, lackReason);

    return result;
  }

  /**
   * Slot i must line up with indexTable[i] in createEntity; lookups are by name, so SelectQuery's
   * column order does not matter.
   */
  private int[] createIndexTable(IDataReader reader)
  {
    int[] result = new int[7];

    result[0] = reader.getOrdinal("IsRequired");
    result[1] = reader.getOrdinal("LackReason");
    result[2] = reader.getOrdinal("SignatureCollectionId");
    result[3] = reader.getOrdinal("SignatureDefinitionId");
    result[4] = reader.getOrdinal("SignatureId");
    result[5] = reader.getOrdinal("SignatureLackReasonId");
    result[6] = reader.getOrdinal("SignedByPartyRoleId");

    return result;
  }

  /**
   * Builds all seven named parameters used by both InsertQuery and UpdateQuery. DeleteQuery builds
   * its own single parameter instead.
   */
  private List<DbParameter> createParams(Signature item, Integer id)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue isRequiredParam = createParameter("@IsRequired", DbType.Integer, item.getIsRequired());
    parameterList.add(isRequiredParam);

    DbParameterSingleValue lackReasonParam = createParameter("@LackReason", DbType.Text, item.getLackReason());
    parameterList.add(lackReasonParam);

    DbParameterSingleValue signatureCollectionIdParam = createParameter("@SignatureCollectionId", DbType.Integer, item.getSignatureCollectionId());
    parameterList.add(signatureCollectionIdParam);

    DbParameterSingleValue signatureDefinitionIdParam = createParameter("@SignatureDefinitionId", DbType.Integer, item.getSignatureDefinitionId());
    parameterList.add(signatureDefinitionIdParam);

    // Uses the id argument rather than item.getSignatureId(), which may still be null or zero for
    // a new entity, so a freshly drawn key reaches the row.
    DbParameterSingleValue identifierParam = createParameter("@SignatureId", DbType.Integer, id);
    parameterList.add(identifierParam);

    DbParameterSingleValue signatureLackReasonIdParam = createParameter("@SignatureLackReasonId", DbType.Integer, item.getSignatureLackReasonId());
    parameterList.add(signatureLackReasonIdParam);

    DbParameterSingleValue signedByPartyRoleIdParam = createParameter("@SignedByPartyRoleId", DbType.Integer, item.getSignedByPartyRoleId());
    parameterList.add(signedByPartyRoleIdParam);

    return parameterList;
  }

  /**
   * Runs without beginning a transaction, unlike insert and update, and returns null so modify
   * hands null back for deleted items; item itself is not read.
   */
  private Signature deleteEntity(Signature item, Integer id) throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue identifier = createParameter("@SignatureId", DbType.Integer, id);
    parameterList.add(identifier);

    query.setQueryTemplate(DeleteQuery);
    query.setParameterList(parameterList);

    this._connector.executeNonQuery(query);

    return null;
  }

  private Signature insertEntity(Signature item, Integer id) throws Exception
  {
    try
    {
      // Begun before the statement so the rollback in the catch block covers the write.
      this._connector.beginTransaction();

      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      query.setQueryTemplate(InsertQuery);

      List<DbParameter> parameterList = createParams(item, id);

      query.setParameterList(parameterList);

      this._connector.executeNonQuery(query);


      // The drawn id is written back so later updates or deletes of the same object target this
      // row, and the Unchanged state stops a repeated modify from inserting again.
      item.setSignatureId(id);
      item.setState(EntityState.Unchanged);

      this._connector.commitTransaction();

      return item;
    }
    catch (Exception ex)
    {
      this._connector.rollbackTransaction();

      // The caught exception is rethrown after rollback, so the caller sees the original failure.
      throw ex;
    }
  }

  private Signature updateEntity(Signature item, Integer id) throws Exception
  {
    try
    {
      this._connector.beginTransaction();

      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      query.setQueryTemplate(UpdateQuery);

      List<DbParameter> parameterList = createParams(item, id);

      query.setParameterList(parameterList);

      this._connector.executeNonQuery(query);

      // Setting the id matters only when modify had to draw a new one; the state reset marks the
      // item as saved.
      item.setSignatureId(id);
      item.setState(EntityState.Unchanged);

      this._connector.commitTransaction();

      return item;
    }
    catch (Exception ex)
    {
      this._connector.rollbackTransaction();

      throw ex;
    }
  }
}
