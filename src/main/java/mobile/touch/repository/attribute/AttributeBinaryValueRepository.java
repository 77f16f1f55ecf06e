/*
 * Keeps attribute binary values in two places: metadata rows in dbo_AttributeValueBinary and the
 * files themselves in an external directory resolved from the table name, each file named by its
 * row id. Reads run SelectQuery through prepareDataReader, then getOneValue or getValueList turn
 * rows into AttributeBinaryValue items, decode any stored thumbnail into a Bitmap and attach the
 * path of a file found on disk by id. Writes go through modify, which picks insert, update or
 * delete from the item's EntityState. Insert and update run in a transaction and place the source
 * file into the directory before committing. Delete removes the row and then the file. The static
 * directory and path builder are shared by every instance and by the static path helpers.
 */
package mobile.touch.repository.attribute;

import android.graphics.Bitmap;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValueComparator;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class AttributeBinaryValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Has no filter of its own; prepareDataReader passes it with the entity identity to
	 * bindParameters to get the statement that actually runs. Its column names must match the
	 * getOrdinal lookups in getOneValue and getValueList.
	 */
	private final static String SelectQuery = "select " +
		"	AttributeValueBinaryId, " +
		"	AttributeValueId, " +
		"	Sequence, " +
		"	Description, " +
		"	FileType, " +
		"	Size, " +
		"	Name, " +
		"	Thumbnail,  " +
		" CreateDate,  " +
		"  AvailabilityRuleSetId from " +
		"	dbo_AttributeValueBinary";
	/**
	 * Also names the external file directory in the static initializer and is the key insertEntity
	 * uses to draw new ids from the table pool.
	 */
	public final static String TableName = "dbo_AttributeValueBinary";

	/**
	 * Selects only the Thumbnail column, so getThumbnail reads it at ordinal 0.
	 */
	private final static String SelectThumbnailQuery =
		"select " +
		"	Thumbnail from " +
		"	dbo_AttributeValueBinary where" +
		"	AttributeValueBinaryId = @AttributeValueBinaryId";
	private final static String DeleteCollectionQuery =
		"delete from " +
		"dbo_AttributeValueBinary " +
		"where AttributeValueId in " +
		"(select AttributeValueId from dbo_AttributeValue where EntityId = @EntityId and EntityElementId in (@EntityElementIdCollection))";
				
	private final static String UpdateQuery = 
		"update " +
		"dbo_AttributeValueBinary " +
		"set " +
		"AttributeValueId = @AttributeValueId, " +
		"Sequence = @Sequence, " +
		"Description = @Description, " +
		"FileType = @FileType, " +
		"Size = @Size, " +
		"Name = @Name, " +
		"Thumbnail = @Thumbnail " +
		"where " +
		"AttributeValueBinaryId = @AttributeValueBinaryId";

	/**
	 * Leaves the Thumbnail column as stored; updateEntity uses it when the item reports no size
	 * change, paired with createParams called without the thumbnail parameter.
	 */
	private final static String UpdateWithoutThumbnailQuery =
		"update " +
		"dbo_AttributeValueBinary " +
		"set " +
		"AttributeValueId = @AttributeValueId, " +
		"Sequence = @Sequence, " +
		"Description = @Description, " +
		"FileType = @FileType, " +
		"Size = @Size, " +
		"Name = @Name " +
		"where " +
		"AttributeValueBinaryId = @AttributeValueBinaryId";
	
	/**
	 * CreateDate is written only here, so later updates keep the first value.
	 */
	private final static String InsertQuery =
		"insert into " +
		"dbo_AttributeValueBinary " +
		"(AttributeValueBinaryId, AttributeValueId, Sequence, Description, FileType, Size, Name, " +
		"Thumbnail, CreateDate) " +
		"values " +
		"(@AttributeValueBinaryId, @AttributeValueId, @Sequence, @Description, " +
		"@FileType, @Size, @Name, @Thumbnail, @CreateDate)";

	private final static String DeleteQuery = 
		"delete from " +
		"dbo_AttributeValueBinary " +
		"where " +
		"AttributeValueBinaryId = @AttributeValueBinaryId";

	/**
	 * Resolved once when the class loads; every path built or looked up in this class is relative
	 * to it.
	 */
	private static final File Directory;
	/**
	 * A single builder shared by both getBinaryValuePath overloads, emptied with setLength(0)
	 * before each use so earlier text does not remain.
	 */
	private static final StringBuilder BinaryValuePathBuilder;
	
	static
	{
		BinaryValuePathBuilder = new StringBuilder();
		Directory = ExternalFileManager.getInstance().getDirectory(TableName);
		
  }	
  
	
	public AttributeBinaryValueRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}

	/**
	 * Returns null for a null or empty name; otherwise joins the absolute directory path, the
	 * platform separator and the name. Whether the file exists is not checked.
	 */
	public static String getBinaryValuePath(String fileName)
  {
  	String path = null;
  	
  	if (fileName != null && fileName.isEmpty() == false)
  	{
  		BinaryValuePathBuilder.setLength(0);
        	
    	BinaryValuePathBuilder.append(Directory.getAbsolutePath());
    	BinaryValuePathBuilder.append(File.separatorChar);
    	BinaryValuePathBuilder.append(fileName);
    		
    	path = BinaryValuePathBuilder.toString();
  	}
  	
  	return path;
  }
	
	/**
	 * Unlike the other overload, the name comes from the file found on disk by id, so its
	 * extension is whatever was stored; with no match the result is null. A null id throws
	 * NullPointerException at toString.
	 */
	public static String getBinaryValuePath(Integer attributeBinaryValueId)
  {
		String path = null;
		ExternalFileManager fileManager = ExternalFileManager.getInstance();
		File file = fileManager.getFileByFileName(Directory, attributeBinaryValueId.toString());
		
		if (file != null && file.getName() != null && (file.getName().isEmpty() == false))
		{
	    BinaryValuePathBuilder.setLength(0);
	        	
    	BinaryValuePathBuilder.append(Directory.getAbsolutePath());
    	BinaryValuePathBuilder.append(File.separatorChar);
    	BinaryValuePathBuilder.append(file.getName());
    		
    	path = BinaryValuePathBuilder.toString();
		} 
		
		return path;
  }
	
	public void deleteCollection(int entityId, List<Integer> entityElementIdCollection) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue parameter = this.createParameter("@EntityId", DbType.Integer, entityId);
		parameterList.add(parameter);
		
		String elementCollectionText = CSVUtil.arrayListToString(entityElementIdCollection);
		
		query.setParameterList(parameterList);
		String queryTemplate = AttributeBinaryValueRepository.DeleteCollectionQuery.replace("@EntityElementIdCollection", elementCollectionText);
		query.setQueryTemplate(queryTemplate);
		
		_connector.executeNonQuery(query);
	}
	
	/**
	 * Maps at most the first row and returns null when there is none; the reader is closed in
	 * finally even when mapping throws.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		AttributeBinaryValue item;
		IDataReader dataReader;
		
		dataReader = this.prepareDataReader(entityIdentity);
		try
		{
			item = this.getOneValue(dataReader);
		}
		finally
		{
			dataReader.close();
		}
		
		return item;
	}
	
	/**
	 * The context arguments are copied into every item built from the rows. Sorting with
	 * AttributeBinaryValueComparator happens after the reader is closed.
	 */
	public List<AttributeBinaryValue> findAll(EntityIdentity entityIdentity, EntityElement parentEntity, int entityId,
			int entityElementId, int attributeId, Integer attributeEntryId, Integer enabledRuleId, Integer requiredRuleId, String attributeName,
			AttributeValueType attributeValueType) throws Exception
	{
		List<AttributeBinaryValue> items = null;
		IDataReader dataReader;
		
		dataReader = this.prepareDataReader(entityIdentity);
		try
		{
			items = this.getValueList(dataReader, parentEntity, entityId, entityElementId, attributeId, attributeEntryId, enabledRuleId, requiredRuleId, attributeName, attributeValueType); 
		}
		finally
		{
			dataReader.close();
		}
		
		Collections.sort(items, new AttributeBinaryValueComparator());
		
		return items;
	}

	/**
	 * Returns the raw stored bytes without decoding them, or null when no row has that id.
	 */
	public byte[] getThumbnail(int attributeValueBinaryId) throws Exception
  {
    byte[] thumbnailByteArray = null;

    DbExecuteSingleQuery query = 
      new DbExecuteSingleQuery(SelectThumbnailQuery);

    query.addSingleParameter("@AttributeValueBinaryId", DbType.Integer, attributeValueBinaryId);

    IDataReader dataReader =
      _connector.executeReader(query);

    if (dataReader.nextResult())
    {
      thumbnailByteArray =
        dataReader.getBytes(0);
    }

    dataReader.close();
    
    return thumbnailByteArray;
  }
    
	/**
	 * Unchanged returns the item untouched. Deleted returns null because deleteEntity does. Any
	 * other state throws a LibraryException with a translated message.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		EntityState state;

		state = item.getState();
		
		switch(state)
		{
			case Unchanged:
				break;
				
			case New:
				item = this.insertEntity((AttributeBinaryValue)item);
				break;
				
			case Changed:
				item = this.updateEntity((AttributeBinaryValue)item);
				break;
				
			case Deleted:
				item = this.deleteEntity((AttributeBinaryValue)item);
				break;
				
			default:
				throw new LibraryException(Dictionary.getInstance().translate(
					"dc955ec5-c701-496c-83c2-6c669dd84658", 
					"Nieobsługiwany stan encji.", 
					ContextType.Error));
		}
		
		return item;
	}

	/**
	 * Does nothing when the item has no path. The target in the shared directory is the id
	 * followed by the file type: id 42 with type ".pdf" gives 42.pdf, the name getFile later
	 * matches by id. With isDoCopy the source stays in place; otherwise it is moved by rename, and
	 * a failed rename throws IOException so the caller rolls back.
	 */
	private void commitFile(AttributeBinaryValue item) throws IOException
	{
		String path = item.getPath();

    if (path != null)
    {
    	File file = new File(path);
    	
      File newFile = new File(AttributeBinaryValueRepository.Directory, item.getAttributeValueBinaryId().toString() + item.getFileType());
          	
      if (item.isDoCopy() == true)
    	{
          try (FileInputStream fileInputStream = new FileInputStream(file);
               FileOutputStream fileOutputStream = new FileOutputStream(newFile))
          {
      		FileChannel src = fileInputStream.getChannel();
      		FileChannel dst = fileOutputStream.getChannel();
          
          // Copies src.size() bytes into the target starting at position 0; FileOutputStream has
          // already truncated any existing target.
          dst.transferFrom(src, 0, src.size());
          
          src.close();
          dst.close();
          }
    	}
      else
      {
          if (file.renameTo(newFile) == false)
          {
            throw new IOException("Unable to move file to " + newFile.getPath());
          }
      } 
    }
	}
	private List<DbParameter> createParams(AttributeBinaryValue item, int id, boolean isUpdate)
	{
		byte[] compressedBitmap;
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue parameter = this.createParameter("@AttributeValueBinaryId", DbType.Integer, id);
		parameterList.add(parameter);
		
		parameter = this.createParameter("@AttributeValueId", DbType.Integer, item.getAttributeValueId());
		parameterList.add(parameter);
		
		parameter = this.createParameter("@Sequence", DbType.Integer, item.getSequence());
		parameterList.add(parameter);
		
		parameter = this.createParameter("@Description", DbType.Text, item.getDescription());
		parameterList.add(parameter);
		
		parameter = this.createParameter("@FileType", DbType.Text, item.getFileType());
		parameterList.add(parameter);
		
		parameter = this.createParameter("@Size", DbType.Integer, item.getSize());
		parameterList.add(parameter);
		
		parameter = this.createParameter("@Name", DbType.Text, item.getName());
		parameterList.add(parameter);
		
		if (isUpdate)
		{
			if (item.getThumbnail() != null)
			{
				if (item.getCompressFormat() != null)
				{
					compressedBitmap = BitmapManager.getInstance().getByteArray(item.getThumbnail(), item.getCompressFormat());
				}
				else
				{
					compressedBitmap = BitmapManager.getInstance().getByteArray(item.getThumbnail());
				}
			}
			else
			{
				compressedBitmap = null;
			}
			
			parameter = this.createParameter("@Thumbnail", DbType.Blob, compressedBitmap);
			parameterList.add(parameter);
		}
		
		parameter = this.createParameter("@CreateDate", DbType.DateTime, item.getCreationDate());
		parameterList.add(parameter);
		
		return parameterList;
	}
	
	/**
	 * Runs without a transaction: the row is deleted first and then the file at the item's path.
	 * The result of the file delete is not checked.
	 */
	private AttributeBinaryValue deleteEntity(AttributeBinaryValue item) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		query.setQueryTemplate(AttributeBinaryValueRepository.DeleteQuery);
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue parameter = this.createParameter("@AttributeValueBinaryId", DbType.Integer, item.getAttributeValueBinaryId());
		parameterList.add(parameter);
		query.setParameterList(parameterList);
		
		_connector.executeNonQuery(query);
		
		String path = item.getPath();
		deleteFile(path);
		
		return null;
	}
	
	/**
	 * A null path, such as for an item with no file, is a no-op.
	 */
	private void deleteFile(String path)
	{
		if (path != null)
		{
			File file = new File(path);
			file.delete();
		}
	}

	/**
	 * Finds the stored file by id alone, whatever its extension; null when none matches, which the
	 * readers turn into hasFile false.
	 */
	private File getFile(Integer id)
	{
		File file;
		ExternalFileManager fileManager;
		
		fileManager = ExternalFileManager.getInstance();
		file = fileManager.getFileByFileName(AttributeBinaryValueRepository.Directory, id.toString());
		
		return file;
	}

	/**
	 * Ordinals are looked up once before reading. Entity context fields are passed as null or 0
	 * because find has none, and the type is fixed to Binary.
	 */
	private AttributeBinaryValue getOneValue(IDataReader dataReader)
	{
		AttributeBinaryValue item;

		int idOrdinal;
		int attributeValueIdOrdinal;
		int sequenceForBinaryOrdinal;
		int descriptionOrdinal;
		int fileTypeOrdinal;
		int sizeOrdinal;
		int nameOrdinal;
		int thumbanilOrdinal;
		int createDateOrdinal;
		int availabilityRuleSetIdOrdinal;

		Integer id;
		Integer attributeValueId;
		Integer sequence;
		Integer size;
		Integer availabilityRuleSetId;

		String description;
		String fileType;
		String name;
		
		byte[] thumbnail;
		
		Bitmap bitmap;    	
		Date createDate;
		File file;
		
		boolean hasFile;

		bitmap = null;
		item = null;
		
		idOrdinal = dataReader.getOrdinal("AttributeValueBinaryId");
    attributeValueIdOrdinal = dataReader.getOrdinal("AttributeValueId");
    sequenceForBinaryOrdinal = dataReader.getOrdinal("Sequence");
    descriptionOrdinal = dataReader.getOrdinal("Description");
    fileTypeOrdinal = dataReader.getOrdinal("FileType");
    sizeOrdinal = dataReader.getOrdinal("Size");
    nameOrdinal = dataReader.getOrdinal("Name");
    thumbanilOrdinal = dataReader.getOrdinal("Thumbnail");
    createDateOrdinal = dataReader.getOrdinal("CreateDate");
    availabilityRuleSetIdOrdinal = dataReader.getOrdinal("AvailabilityRuleSetId");

    BitmapManager bitmapManager = BitmapManager.getInstance();
		
    if (dataReader.nextResult())
    {
    	id = dataReader.getInt32(idOrdinal);
    	attributeValueId = dataReader.getInt32(attributeValueIdOrdinal);
    	sequence = dataReader.getInt32(sequenceForBinaryOrdinal);
    	description = dataReader.getNString(descriptionOrdinal);
    	fileType = dataReader.getString(fileTypeOrdinal);
    	size = dataReader.getInt32(sizeOrdinal);
    	name = dataReader.getString(nameOrdinal);
    	
    	// Checked first so a null column yields a null array and no bitmap is decoded below.
    	if (dataReader.isDBNull(thumbanilOrdinal) == true)
    	{
    		thumbnail = null;
    	}
    	else
    	{
    		thumbnail = dataReader.getBytes(thumbanilOrdinal);
    	}
    	
    	// File presence comes from the directory, not from any column, so a row whose file is
    	// missing still loads with hasFile false and no path.
    	file = this.getFile(id);
    	hasFile = (file != null) ? true : false; 
    	
    	// readDate turns a read failure into a null date instead of aborting the row.
    	createDate = this.readDate(dataReader, createDateOrdinal);
    	
    	availabilityRuleSetId = dataReader.getNInt32(availabilityRuleSetIdOrdinal);
    	bitmap = null;
    	
    	if (thumbnail != null)
    	{
    		bitmap = bitmapManager.loadThumbnail(thumbnail, null);
    	}
    	
    	item = new AttributeBinaryValue(null, id, 0, 0, 0, null, null, null, null, attributeValueId, sequence, description, fileType, 
    			size, name, null, bitmap, hasFile, null, null, null, null, createDate, null, availabilityRuleSetId, AttributeValueType.Binary);
    	
    	if (file != null)
    	{
    		String path = file.getPath();
    		
    		item.setPath(path);
    	}
    	
    	// Marking the item Unchanged makes a later modify do nothing until a caller changes its
    	// state.
    	item.setState(EntityState.Unchanged);
    }
		
		return item;
	}
	
	/**
	 * Same mapping as getOneValue but for every row, each item taking the caller's parent entity,
	 * ids, rules, name and value type. An empty result gives an empty list, never null.
	 */
	private List<AttributeBinaryValue> getValueList(IDataReader dataReader, EntityElement parentEntity, int entityId, int entityElementId, int attributeId, 
			Integer attributeEntryId, Integer enabledRuleId, Integer requiredRuleId, String attributeName, AttributeValueType attributeValueType)
	{
		List<AttributeBinaryValue> items = new ArrayList<AttributeBinaryValue>();
		AttributeBinaryValue item;

		int idOrdinal;
		int attributeValueIdOrdinal;
		int sequenceOrdinal;
		int descriptionOrdinal;
		int fileTypeOrdinal;
		int sizeOrdinal;
		int nameOrdinal;
		int thumbanilOrdinal;
		int createDateOrdinal;
		int availabilityRuleSetIdOrdinal;

		Integer id;
		Integer attributeValueId;
		Integer sequence;
		Integer size;
		Integer availabilityRuleSetId;

		String description;
		String fileType;
		String name;
		
		byte[] thumbnail;

		Bitmap bitmap;    	
		File file;
		
		Date createDate;
		
		boolean hasFile;
		
		idOrdinal = dataReader.getOrdinal("AttributeValueBinaryId");
    attributeValueIdOrdinal = dataReader.getOrdinal("AttributeValueId");
    sequenceOrdinal = dataReader.getOrdinal("Sequence");
    descriptionOrdinal = dataReader.getOrdinal("Description");
    fileTypeOrdinal = dataReader.getOrdinal("FileType");
    sizeOrdinal = dataReader.getOrdinal("Size");
    nameOrdinal = dataReader.getOrdinal("Name");
    thumbanilOrdinal = dataReader.getOrdinal("Thumbnail");
    createDateOrdinal = dataReader.getOrdinal("CreateDate");
    availabilityRuleSetIdOrdinal = dataReader.getOrdinal("AvailabilityRuleSetId");

    BitmapManager bitmapManager = BitmapManager.getInstance();
		
    while (dataReader.nextResult())
    {
    	// getInt32 is used for the required columns, while AvailabilityRuleSetId uses getNInt32
    	// and may be null.
    	id = dataReader.getInt32(idOrdinal);
    	attributeValueId = dataReader.getInt32(attributeValueIdOrdinal);
    	sequence = dataReader.getInt32(sequenceOrdinal);
    	description = dataReader.getNString(descriptionOrdinal);
    	fileType = dataReader.getString(fileTypeOrdinal);
    	size = dataReader.getInt32(sizeOrdinal);
    	name = dataReader.getString(nameOrdinal);
    	
    	if (dataReader.isDBNull(thumbanilOrdinal) == true)
    	{
    		thumbnail = null;
    	}
    	else
    	{
    		thumbnail = dataReader.getBytes(thumbanilOrdinal);
    	}
    	
    	file = this.getFile(id);
    	hasFile = (file != null) ? true : false; 
    	
    	createDate = this.readDate(dataReader, createDateOrdinal);
    	
    	availabilityRuleSetId = dataReader.getNInt32(availabilityRuleSetIdOrdinal);
    	bitmap = null;
    	
    	if (thumbnail != null)
    	{
    		bitmap = bitmapManager.loadThumbnail(thumbnail, null);
    	}
    	
    	item = new AttributeBinaryValue(parentEntity, id, entityId, entityElementId, attributeId, null, attributeEntryId, enabledRuleId, requiredRuleId,  
    			attributeValueId, sequence, description, fileType, size, name, attributeName, bitmap, hasFile, null, null, null, null, createDate, null, 
    			availabilityRuleSetId, attributeValueType);
    	
    	if (file != null)
    	{
    		String path = file.getPath();
    		
    		item.setPath(path);
    	}
    	
    	item.setState(EntityState.Unchanged);
    	
    	items.add(item);
    }

		return items;
	}
	
	/**
	 * The whole insert and file placement run in one transaction. Any exception rolls it back and
	 * is rethrown to the caller.
	 */
	private AttributeBinaryValue insertEntity(AttributeBinaryValue item) throws Exception
	{
		try
		{
			List<DbParameter> parameterList;
			DbExecuteSingleQuery query;
			
			_connector.beginTransaction();
			
			query = new DbExecuteSingleQuery();
			query.setQueryTemplate(AttributeBinaryValueRepository.InsertQuery);
			
	    int id = item.getAttributeValueBinaryId();
	    
	    // An id of 0 means none is assigned yet, so the next unique id for the table comes from
	    // the table pool; a nonzero id is inserted as given.
	    if (id == 0)
	    {
	    	TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
		    TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);
	    	id = tablePool.getTableUniqueId();
	    }
			
			// Passing true adds @Thumbnail, which InsertQuery needs.
			parameterList = createParams(item, id, true);
			item.setAttributeValueBinaryId(id);
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);				
			
			// The file is moved or copied before the commit, so that a failure rolls back the row;
			// its target name needs the final AttributeValueBinaryId set on the item above.
			this.commitFile(item);
			// Set before commitTransaction; if the commit throws, the item is already marked
			// Unchanged while the transaction is rolled back.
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
	
	/**
	 * Returns an open reader; the caller must close it, as find and findAll do in finally.
	 */
	private IDataReader prepareDataReader(EntityIdentity entityIdentity) throws Exception
	{
		IDataReader dataReader;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString = this.bindParameters(AttributeBinaryValueRepository.SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		dataReader = _connector.executeReader(query);
		
		return dataReader;
	}
	
	/**
	 * Errors go to ExceptionHandler and the date stays null, so a bad CreateDate never fails the
	 * whole read.
	 */
	private Date readDate(IDataReader dataReader, int createDateOrdinal)
	{
		Date createDate = null;
		
		try
		{
			createDate = dataReader.getNDateTime(createDateOrdinal);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		return createDate;
	}
	
	/**
	 * The id is taken from the item as is; no new id is drawn here.
	 */
	private AttributeBinaryValue updateEntity(AttributeBinaryValue item) throws Exception
	{
		try
		{
			DbExecuteSingleQuery query;
			List<DbParameter> parameterList;
			
			_connector.beginTransaction();
			
			query = new DbExecuteSingleQuery();
			query.setQueryTemplate(AttributeBinaryValueRepository.UpdateQuery);

	    int id = item.getAttributeValueBinaryId();
	    
			boolean sizeChanged = item.isSizeChanged();
			
			// Only a size change rewrites the stored thumbnail; otherwise the thumbnail column
			// keeps its old value and no compression is done.
			if (sizeChanged == true)
			{
				parameterList = createParams(item, id, true);
				query.setQueryTemplate(AttributeBinaryValueRepository.UpdateQuery);
			}
			else
			{
				parameterList = createParams(item, id, false);
				query.setQueryTemplate(AttributeBinaryValueRepository.UpdateWithoutThumbnailQuery);
			}
			
			query.setParameterList(parameterList);
			_connector.executeNonQuery(query);
			
			// As in insertEntity, the file is placed before the commit so a failed copy or rename
			// rolls back the row update.
			this.commitFile(item);
			item.setState(EntityState.Unchanged);		
			// Commits only after the row update and file placement have both succeeded.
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
