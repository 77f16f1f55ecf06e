/*
 * Returns one table row for each stored image of attribute 116 that belongs to the consumer
 * promotion definitions chosen in the request. getData reads their ids from the SelectedItems
 * entity and binds each one as its own SQL parameter inside the IN list. It then runs the query
 * and reads each result row, and it checks the external file directory for a file named after the
 * binary value id. createRow writes one row into the columns built by createColumns, in the same
 * order, so the two must be kept in step. The result is marked as having a value only when such a
 * file exists.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;

import neon.core.entity.SelectedItems;
import neon.core.repository.GenericDataDbRepository;

public class ConsumerPromotionImageCollectionRepository extends GenericDataDbRepository
{
  private static final String SelectQuery =
    "select atrvbb.AttributeValueBinaryId " +
        "as __ValueElementId, atrvbb.Thumbnail as __Value, atrvbiz.AttributeValueId as __ValueId, " +
        "cpd.Name as __ValueName, atrvbiz.EntityElementId as ConsumerPromotionDefinitionId, " +
        "case " +
        "\twhen atrvbb.Value is null " +
        "then 0 " +
        "\telse 1 " +
        "end as __HasValue, " +
    "atrvbb.FileType " +
        "from dbo_AttributeValueBinary atrvbb " +
        "inner join dbo_AttributeValue atrvbiz " +
        "on atrvbiz.AttributeValueId = atrvbb.AttributeValueId " +
        "inner " +
        "join dbo_ConsumerPromotionDefinition cpd " +
        "on cpd.ConsumerPromotionDefinitionId = atrvbiz.EntityElementId " +
        "where atrvbiz.AttributeId = @AttributeId and atrvbiz.EntityId = @EntityId " +
        "" +
        "and atrvbiz.EntityElementId in ( @EntityElementId )";

    private static final Integer AttributeId = 116;
    private static final Integer TypeId = EntityType.AttributeValueBinary.getValue();
    /**
     * The directory is looked up once when the repository is created and then reused for every
     * file check.
     */
    private final File _directory;
    
  public ConsumerPromotionImageCollectionRepository(RepositoryIdentity identity)
  {
     super(identity); 
     this._directory = ExternalFileManager.getInstance().getDirectory("dbo_AttributeValueBinary");
  }
  
  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
  {
    // Passes null sort and filter managers to the full overload.
    return this.getData(clientInformation, entityData, null, null);
  }
  
  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
  {
    DataTable dataTable = new DataTable();
    DataColumnCollection columns = this.createColumns();
    dataTable.loadColumns(columns);
            
    // The selected promotion definition ids arrive in a SelectedItems element; without one there
    // is nothing to filter on, so a LibraryException with a translated message is thrown.
    Entity entity = neon.core.entity.EntityType.SelectedItems.getEntity();
    SelectedItems selectedItems = (SelectedItems)entityData.getFirstElement(entity);
            
    if (selectedItems == null)
      throw new LibraryException(Dictionary.getInstance().translate("9349b0a7-06ec-443d-85f2-ecb266c34ec6", "Nie odnaleziono encji SelectedItems w żądanych danych", ContextType.Error));

    Map<String, List<String>> items = selectedItems.getItems();
    
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
    DbParameterSingleValue attributeIdParam = new DbParameterSingleValue("@AttributeId", DbType.Integer, AttributeId);
    parameterList.add(attributeIdParam);
    
    DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, EntityType.ConsumerPromotionDefinition.getValue());
    parameterList.add(entityIdParam);
    
    // Each id is trimmed and parsed, so " 15" binds 15, while a non-numeric entry throws
    // NumberFormatException. For ["12", "15"] the IN list becomes "@EntityElementId_0_,
    // @EntityElementId_1_" with values 12 and 15. A missing key or an empty list leaves the IN
    // list empty.
    List<String> elementIds = items.get("ConsumerPromotionDefinitionId");
    StringBuilder elementIdPlaceholders = new StringBuilder();
    if (elementIds != null)
    {
      for (int i = 0; i < elementIds.size(); i++)
      {
        // The trailing underscore keeps one parameter name from being a prefix of another, so
        // @EntityElementId_1_ does not match the start of @EntityElementId_10_.
        String parameterName = "@EntityElementId_" + i + "_";
        if (i > 0)
          elementIdPlaceholders.append(", ");
        elementIdPlaceholders.append(parameterName);
        parameterList.add(new DbParameterSingleValue(parameterName, DbType.Integer, Integer.valueOf(elementIds.get(i).trim())));
      }
    }
    
    String queryString = SelectQuery.replace("@EntityElementId", elementIdPlaceholders.toString());

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);
    
    IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    IDataReader reader = connector.executeReader(query);
    
    // The column positions are looked up once from the column aliases before the loop and then
    // reused for every row.
    int attributeValueBinaryIdOrdinal = reader.getOrdinal("__ValueElementId");
    int thumbnailOrdinal = reader.getOrdinal("__Value");
    int attributeValueIdOrdinal = reader.getOrdinal("__ValueId");
    int nameOrdinal = reader.getOrdinal("__ValueName");
    int entityElementIdOrdinal = reader.getOrdinal("ConsumerPromotionDefinitionId");
    int extensionOrdinal = reader.getOrdinal("FileType");

    while (reader.nextResult())
    {
      Integer attributeValueBinaryId = reader.getInt32(attributeValueBinaryIdOrdinal);
      byte[] thumbnail = reader.getBytes(thumbnailOrdinal);
      Integer attributeValueId = reader.getInt32(attributeValueIdOrdinal);
      String name = reader.getString(nameOrdinal);
      Integer entityElementId = reader.getInt32(entityElementIdOrdinal);
      // __HasValue and __ValuePath depend on the file on disk, not on the database: with no file,
      // the row gets 0 and a null path even when a thumbnail was read.
      File file = this.getFile(attributeValueBinaryId);
      Integer hasValue = file != null ? 1 : 0;
      String filePath = file != null ? file.getPath() : null;
      String extension = reader.getString(extensionOrdinal);

      this.createRow(dataTable, attributeValueBinaryId, thumbnail, attributeValueId, name, entityElementId, hasValue, filePath, extension);
    }
                 
    reader.close();
    
    Data data = new Data(dataTable);
    
    return data;
  }

  /**
   * Nine columns, whose order must match the order in which createRow adds its values, because
   * rows are loaded by position.
   */
  private DataColumnCollection createColumns()
  {
    DataColumnCollection columns = new DataColumnCollection();

    DataColumn valueElementIdColumn = new DataColumn("__ValueElementId");
    columns.add(valueElementIdColumn);

    DataColumn valueColumn = new DataColumn("__Value");
    columns.add(valueColumn);

    DataColumn valueIdColumn = new DataColumn("__ValueId");
    columns.add(valueIdColumn);

    DataColumn valueNameColumn = new DataColumn("__ValueName");
    columns.add(valueNameColumn);

    DataColumn entityElementIdColumn = new DataColumn("ConsumerPromotionDefinitionId");
    columns.add(entityElementIdColumn);

    DataColumn hasValueColumn = new DataColumn("__HasValue");
    columns.add(hasValueColumn);
    
    DataColumn valuePathColumn = new DataColumn("__ValuePath");
    columns.add(valuePathColumn);
    
    DataColumn typeIdColumn = new DataColumn("__TypeId");
    columns.add(typeIdColumn);

    DataColumn valueExtensionColumn = new DataColumn("__ValueExtension");
    columns.add(valueExtensionColumn);

    return columns;
  }

  /**
   * Values are added in the same order as the columns from createColumns, with TypeId placed
   * between path and extension to fill __TypeId.
   */
  private void createRow(DataTable dataTable, Integer attributeValueBinaryId, byte[] thumbnail, 
      Integer attributeValueId, String name, Integer entityElementId, Integer hasValue, String path, final String extension)
  {
    List<Object> entityValues = new ArrayList<Object>();
    
    entityValues.add(attributeValueBinaryId);
    entityValues.add(thumbnail);
    entityValues.add(attributeValueId);
    entityValues.add(name);
    entityValues.add(entityElementId);
    entityValues.add(hasValue);
    entityValues.add(path);
    entityValues.add(TypeId);
    entityValues.add(extension);
    
    dataTable.loadDataRow(entityValues.toArray());
  }
  
  /**
   * Looks for a file whose name is the decimal binary value id, for example "42", in the directory
   * chosen in the constructor; getData treats a null result as no file.
   */
  private File getFile(Integer id)
  {
    ExternalFileManager manager = ExternalFileManager.getInstance();
    File file = manager.getFileByFileName(this._directory, id.toString());
    return file;
  }
}
