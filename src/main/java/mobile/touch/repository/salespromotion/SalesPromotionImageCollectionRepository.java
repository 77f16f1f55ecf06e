/*
 * Loads the image thumbnails stored as binary attribute values of sales promotion definitions and
 * returns them as a data table. getData reads the requested definition ids from the SelectedItems
 * element of the request and gives each id its own bound parameter inside the IN clause of
 * SelectQuery. It runs the query, and for each row it looks in the directory held in _directory
 * for a file named after the binary value id. createColumns and createRow must list the same nine
 * columns in the same order, because rows are loaded by position. Three of those columns,
 * __HasValue, __ValuePath and __TypeId, are computed here and are not read from the query.
 */
package mobile.touch.repository.salespromotion;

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

public class SalesPromotionImageCollectionRepository
  extends GenericDataDbRepository
{
  private static final String SelectQuery =
    "select " +
      "\tatrvbb.AttributeValueBinaryId as __ValueElementId, " +
      "\tatrvbb.Thumbnail as __Value, " +
      "\tatrvbiz.AttributeValueId as __ValueId, " +
      "\tspd.Name as __ValueName, " +
      "\tatrvbiz.EntityElementId as SalesPromotionDefinitionId, " +
      "\tatrvbb.FileType " +
    "from " +
    "\tdbo_AttributeValueBinary atrvbb " +
      "\tinner join dbo_AttributeValue atrvbiz on atrvbiz.AttributeValueId = atrvbb.AttributeValueId " +
      "\tinner join dbo_SalesPromotionDefinition spd on spd.SalesPromotionDefinitionId = atrvbiz.EntityElementId " +
      "where " +
      "\tatrvbiz.AttributeId = @AttributeId " +
      "\tand atrvbiz.EntityId = @EntityId " +
      "\tand atrvbiz.EntityElementId in ( @EntityElementId ) " +
      "order by " +
      "\tatrvbb.Sequence";
  
  private static final Integer AttributeId = 116;
  
  /**
   * Written unchanged into the __TypeId column of every row.
   */
  private static final Integer TypeId = EntityType.AttributeValueBinary.getValue();

  /**
   * Resolved once per repository instance, at construction; getFile searches only this directory.
   */
  private final File _directory = 
    ExternalFileManager.getInstance().getDirectory("dbo_AttributeValueBinary");

  public SalesPromotionImageCollectionRepository(RepositoryIdentity identity)
  {
    super(identity);
  }

  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData) 
    throws Exception
  {
    // Delegates with null sort and filter managers.
    return this.getData(clientInformation, entityData, null, null);
  }

  @Override
  public IData getData(
    ClientRequestInfo clientInformation, 
    EntityData entityData, 
    SortManager orders, 
    FilterManager filterManager)
    throws Exception
  {

    DataTable dataTable = new DataTable();
    
    DataColumnCollection columns = this.createColumns();
    
    dataTable.loadColumns(columns);
    
    // The request must carry a SelectedItems element, because it names the definitions to load.
    Entity entity = neon.core.entity.EntityType.SelectedItems.getEntity();
    
    SelectedItems selectedItems =
      (SelectedItems)entityData.getFirstElement(entity);
    
    // Without a selection, no query runs and a LibraryException carrying the translated message is
    // thrown.
    if (selectedItems == null) {

      final String message =
        Dictionary.getInstance().translate(
          "a1b0bf92-d0b0-4b71-aa51-c38952905b29", 
          "Nie odnaleziono encji SelectedItems w żądanych danych", 
          ContextType.Error);
      
      throw new LibraryException(message);
    }
    
    Map<String, List<String>> items = selectedItems.getItems();

    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    
    DbParameterSingleValue attributeIdParam =
      new DbParameterSingleValue("@AttributeId", DbType.Integer, AttributeId);
    parameterList.add(attributeIdParam);
    
    DbParameterSingleValue entityIdParam =
      new DbParameterSingleValue(
        "@EntityId", 
        DbType.Integer, 
        EntityType.SalesPromotionDefinition.getValue());
    parameterList.add(entityIdParam);


    // Ids arrive as strings under this key; if the key is absent, no element parameters are added
    // and valueList stays empty.
    final List<String> entityElementIds = items.get("SalesPromotionDefinitionId");

    StringBuilder valueList = new StringBuilder();

    if (entityElementIds != null)
    {
      for (int i = 0; i < entityElementIds.size(); i++)
      {
        // For ids "5" and " 7" the loop binds @EntityElementId0_ = 5 and @EntityElementId1_ = 7
        // and builds the text "@EntityElementId0_, @EntityElementId1_". Each value is trimmed and
        // parsed, so a non-numeric id throws NumberFormatException before any query runs. The
        // trailing underscore keeps names such as @EntityElementId1_ and @EntityElementId10_
        // distinct as text.
        final String parameterName = "@EntityElementId" + i + "_";

        if (i > 0)
        {
          valueList.append(", ");
        }

        valueList.append(parameterName);

        parameterList.add(
          new DbParameterSingleValue(
            parameterName,
            DbType.Integer,
            Integer.valueOf(entityElementIds.get(i).trim())));
      }
    }

    // Each element of the IN list is bound as a separate parameter
    final String queryString = 
      SelectQuery.replace("@EntityElementId", valueList.toString());
    
    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDbConnector connector = DataBaseManager
      .getInstance().getDbManager().getDbConnector();
    IDataReader reader = connector.executeReader(query);


    // Column positions are looked up once by alias before the loop and are reused for every row.
    final int attributeValueBinaryIdOrdinal = reader.getOrdinal("__ValueElementId");
    final int thumbnailOrdinal = reader.getOrdinal("__Value");
    final int attributeValueIdOrdinal = reader.getOrdinal("__ValueId");
    final int nameOrdinal = reader.getOrdinal("__ValueName");
    final int entityElementIdOrdinal = reader.getOrdinal("SalesPromotionDefinitionId");
    final int extensionOrdinal = reader.getOrdinal("FileType");

    
    // Each call moves to the next row; the loop ends when no rows remain.
    while (reader.nextResult() == true)
    {
      final Integer attributeValueBinaryId = reader.getInt32(attributeValueBinaryIdOrdinal);

      final byte[] thumbnail = reader.getBytes(thumbnailOrdinal);

      final Integer attributeValueId = reader.getInt32(attributeValueIdOrdinal);

      final String name = reader.getString(nameOrdinal);

      final Integer entityElementId = reader.getInt32(entityElementIdOrdinal);


      // The file is found by name in _directory; the thumbnail bytes themselves come from the
      // query.
      final File file = this.getFile(attributeValueBinaryId);
      

      // A file found gives 1 and its path; no file gives 0 and a null path.
      final Integer hasValue = (file != null) ? 1 : 0;

      final String path = (file != null) ? file.getPath() : null;
      
      final String extension = reader.getString(extensionOrdinal);
      
      this.createRow(dataTable, 
                attributeValueBinaryId, 
                thumbnail, 
                attributeValueId, 
                name, 
                entityElementId, 
                hasValue, 
                path, 
                extension);
      
    }


    reader.close();

    IData result = new Data(dataTable);

    return result;
  }
  
  /**
   * Defines the nine result columns. createRow fills them by position, so any column added,
   * removed or moved here must be mirrored there.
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

    DataColumn salesPromotionDefinitionIdColumn = new DataColumn("SalesPromotionDefinitionId");
    columns.add(salesPromotionDefinitionIdColumn);
    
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
   * Appends the values in the column order set by createColumns. TypeId goes between path and
   * extension so that it lands in __TypeId.
   */
  private void createRow(DataTable dataTable, 
    Integer attributeValueBinaryId, 
    byte[] thumbnail, 
    Integer attributeValueId, 
    String name, 
    Integer entityElementId, 
    Integer hasValue,
    String path,
    String extension)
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
   * Looks up a file whose name is the decimal form of the id, so id 42 looks for "42". A null
   * result is read by getData as no file.
   */
  private File getFile(Integer id)
  {
    ExternalFileManager manager = ExternalFileManager.getInstance();
    File file = manager.getFileByFileName(_directory, id.toString());
    
    return file;
  }  
}
