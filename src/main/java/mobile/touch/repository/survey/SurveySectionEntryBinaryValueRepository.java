/*
 * Persists survey section entry attachments. Each row of dbo_SurveySectionEntryBinaryValue holds
 * metadata and a thumbnail, while the attached file lives in a directory named after the table,
 * under the row id followed by its file type. Reads go through find and findAll, which share
 * createIndexTable and fillEntityWithData to map columns and to attach the path of any file found
 * on disk for that id; the stored blob is fetched separately by getValue. Writes arrive through
 * modify, or through modifyList, which first stamps the owning entry's ids onto each item, and are
 * dispatched by entity state to insert, update or delete. Insert and update run the SQL and then
 * move or copy the file inside one transaction, rolling back when either step throws.
 */
package mobile.touch.repository.survey;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import zallatia.common.Date;
import zallatia.common.Logger;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileFilter;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.service.file.FileService;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryBinaryValue;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * The repository is generic over EntityElement, so modify casts each New, Changed or Deleted item
 * to SurveySectionEntryBinaryValue; an item of another type fails there with ClassCastException.
 */
public class SurveySectionEntryBinaryValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Serves both as the table name in every SQL text and as the name of the file directory
     * requested in the constructor, so changing it also changes where files are stored and looked
     * up.
     */
    public static final String TableName = "dbo_SurveySectionEntryBinaryValue";

    /**
     * Resolved once at construction; commitFile writes into it, while getFile and
     * removeFilesWithDifferentExtension search it.
     */
    private File _directory;

    public SurveySectionEntryBinaryValueRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
        this._directory = ExternalFileManager.getInstance().getDirectory(TableName);
    }
    /**
     * The placeholder is not a bound parameter but text replaced before execution, either by a
     * parameter name or by a literal list of ids.
     */
    private static final String DeleteCollectionQuery =
            "delete from dbo_SurveySectionEntryBinaryValue where SurveySectionEntryId in ("
            + "@SurveySectionEntryIdCollection"
            + ")";

    public void deleteCollection(Integer surveySectionEntryId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue surveySectionEntryIdParam = this.createParameter(
                "@SurveySectionEntryId",
                DbType.Integer,
                surveySectionEntryId);
        parameterList.add(surveySectionEntryIdParam);

        query.setQueryTemplate(DeleteCollectionQuery.replace("@SurveySectionEntryIdCollection", "@SurveySectionEntryId"));
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    /**
     * The string is spliced verbatim between the parentheses and no parameter is bound, so it must
     * already be a comma-separated id list; for example "3,7" yields "where SurveySectionEntryId
     * in (3,7)". Files are not touched.
     */
    public void deleteCollection(String idsCollection)
            throws LibraryException
    {
        DbExecuteSingleQuery deleteQuery = new DbExecuteSingleQuery();
        String queryTemplate = DeleteCollectionQuery.replace("@SurveySectionEntryIdCollection", idsCollection);
        deleteQuery.setQueryTemplate(queryTemplate);
        this._connector.executeNonQuery(deleteQuery);
    }

    /**
     * Reads at most one row, by the value's own id, and returns null when the reader yields none.
     * The reader is closed before returning.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        IDataReader reader = prepareDataReader(entityIdentity);
        int[] idx = createIndexTable(reader);
        SurveySectionEntryBinaryValue entity = null;
        if (reader.nextResult())
        {
            // Built with a null parent, since only the value's id is known here; findAll links
            // each value to its entry instead.
            entity = new SurveySectionEntryBinaryValue(null);
            fillEntityWithData(entity, reader, idx);
            // An id of 0 marks the entity New; any other id marks it Unchanged.
            if (entity.getId() == 0)
            {
                entity.setState(EntityState.New);
            }
            else
            {
                entity.setState(EntityState.Unchanged);
            }
        }

        reader.close();

        return entity;
    }

    /**
     * Returns metadata only: the Value blob is reduced to a HasValue flag of 1 or 0, so listing
     * does not load file contents, and getValue reads the blob on demand. Rows are filtered by
     * owning entry id.
     */
    private static final String SelectAllQuery = "select "
            + "    SurveySectionEntryBinaryValueId, "
            + "    SurveySectionEntryId, "
            + "    Sequence, "
            + "    Description, "
            + "    FileType, "
            + "    Size, "
            + "    Name, "
            + "    Thumbnail,"
            + "\t case "
            + "    \twhen Value is null then 0 "
            + "    \telse 1 "
            + "    end as HasValue, "
            + "    CreateDate from "
            + "    " + TableName + " where "
            + "    " + "@SurveySectionEntryId" + " = SurveySectionEntryId";


    /**
     * Returns every value of one entry, each linked to the given entry object; the id is bound
     * separately, so both arguments should describe the same entry. With no matching rows the list
     * is empty.
     */
    public List<SurveySectionEntryBinaryValue> findAll(SurveySectionEntry surveySectionEntry, Integer surveySectionEntryId)
            throws Exception
    {
        List<SurveySectionEntryBinaryValue> result = new ArrayList<SurveySectionEntryBinaryValue>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue surveySectionEntryIdParam = this.createParameter(
                "@SurveySectionEntryId",
                DbType.Integer,
                surveySectionEntryId);
        parameterList.add(surveySectionEntryIdParam);

        query.setQueryTemplate(SelectAllQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        int[] idx = createIndexTable(reader);

        while (reader.nextResult())
        {
            SurveySectionEntryBinaryValue entity = new SurveySectionEntryBinaryValue(surveySectionEntry);

            fillEntityWithData(entity, reader, idx);

            // Here a null id selects New, whereas find tests for 0.
            if (entity.getId() == null)
            {
                entity.setState(EntityState.New);
            }
            else
            {
                entity.setState(EntityState.Unchanged);
            }

            result.add(entity);
        }

        reader.close();

        return result;
    }

    /**
     * Reads only the blob column, for a single value id.
     */
    private static final String SelectValueQuery =
            "select "
            + "    Value "
            + "from "
            + "    " + TableName + " where "
            + "    " + "@SurveySectionEntryBinaryValueId" + " = SurveySectionEntryBinaryValueId";

    /**
     * The scalar returned for the Value column is cast to byte[] and returned as it is.
     */
    public byte[] getValue(Integer surveySectionEntryBinaryValueId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue surveySectionEntryIdParam = this.createParameter(
                "@SurveySectionEntryBinaryValueId",
                DbType.Integer,
                surveySectionEntryBinaryValueId);
        parameterList.add(surveySectionEntryIdParam);

        query.setQueryTemplate(SelectValueQuery);
        query.setParameterList(parameterList);

        byte[] result = (byte[]) this._connector.executeScalar(query);

        return result;
    }
    
    /**
     * Dispatches on entity state. Unchanged items return untouched, New and Changed items return
     * as the same object now marked Unchanged, Deleted items return null because deleteEntity
     * does, and any other state raises a translated LibraryException.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        switch (item.getState())
        {
            case Changed:
                item = updateEntity((SurveySectionEntryBinaryValue)item);
                break;
            case Deleted:
                item = deleteEntity((SurveySectionEntryBinaryValue)item);
                break;
            case New:
                item = insertEntity((SurveySectionEntryBinaryValue)item);
                break;
            case Unchanged:
                break;
            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate(
                                "0560e266-1aa8-4a75-a801-0d82bc76a26f",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error));
        }

        return item;
    }

    /**
     * Before saving each value, copies ids from its owner: the entry id passed in, the survey
     * definition id reached through section and survey, and the entry definition id; the entry
     * must therefore have a section with a survey. The results of modify are discarded, so deleted
     * items stay in the entry's collection.
     */
    public void modifyList(SurveySectionEntry surveySectionEntry,
            Integer surveySectionEntryId)
            throws Exception
    {
        List<SurveySectionEntryBinaryValue> collection = surveySectionEntry.getSurveySectionEntryBinaryValue();

        for (SurveySectionEntryBinaryValue item : collection)
        {
            item.setSurveySectionEntryId(surveySectionEntryId);
            item.setSurveyDefinitionId(surveySectionEntry.getSurveySection().getSurvey().getDefinitionId());
            item.setSurveySectionEntryDefinitionId(surveySectionEntry.getSurveySectionEntryDefinitionId());
            this.modify(item);
        }
    }

    /**
     * Same columns and HasValue flag as SelectAllQuery, but filtered by the value's own id; find
     * uses it through prepareDataReader.
     */
    private static final String SelectQuery =
            "select     SurveySectionEntryBinaryValueId,     SurveySectionEntryId,     Sequence,     Description,     FileType,     Size,     Name,     Thumbnail,\t case     \twhen Value is null then 0     \telse 1     end as HasValue,     CreateDate from     dbo_SurveySectionEntryBinaryValue where     @SurveySectionEntryBinaryValueId = SurveySectionEntryBinaryValueId";

    /**
     * Does nothing when the item has no source path. Otherwise it first deletes files for the same
     * id with another extension, so each id keeps one file, then places the source at the id
     * followed by the file type, e.g. id 42 and ".jpg" give "42.jpg".
     */
    private void commitFile(SurveySectionEntryBinaryValue item)
            throws IOException
    {
        String path = item.getPath();
        if (path != null) {
            removeFilesWithDifferentExtension(item.getId().toString(), item.getFileType());
            File srcFile = new File(path);
            String s = item.getId().toString();
            String fileType = item.getFileType();
            File destFile = new File(_directory, s + fileType);

            // Default photos are shared, so they are copied instead of moved
            if (item.isPhotoFromDefault()) {
                FileService.getInstance().copy(srcFile, destFile);
            } else {
                // renameTo moves the file; a failed rename is accepted only if the target already
                // exists, otherwise the IOException makes the calling insert or update roll back.
                if (!srcFile.renameTo(destFile) && !destFile.exists()) {
                    throw new IOException("Unable to move file to " + destFile.getPath());
                }
            }

        }
    }

    /**
     * Ordinals are stored in a fixed order that fillEntityWithData reads by position: 0 id, 1
     * entry id, 2 sequence, 3 file type, 4 size, 5 name, 6 thumbnail, 7 HasValue, 8 create date.
     * Reordering here requires the same change there; Description is not mapped.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[]{
                reader.getOrdinal("SurveySectionEntryBinaryValueId"),
                reader.getOrdinal("SurveySectionEntryId"),
                reader.getOrdinal("Sequence"),
                reader.getOrdinal("FileType"),
                reader.getOrdinal("Size"),
                reader.getOrdinal("Name"),
                reader.getOrdinal("Thumbnail"),
                reader.getOrdinal("HasValue"),
                reader.getOrdinal("CreateDate")
        };

        return result;
    }

    private List<DbParameter> createParams(
            SurveySectionEntryBinaryValue item,
            Integer id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = this.createParameter(
                "@SurveySectionEntryBinaryValueId",
                DbType.Integer, id);
        parameterList.add(identifier);

        DbParameterSingleValue surveySectionEntryIdParam = this.createParameter(
                "@SurveySectionEntryId",
                DbType.Integer,
                item.getSurveySectionEntryId());
        parameterList.add(surveySectionEntryIdParam);

        DbParameterSingleValue sequenceParam = this.createParameter(
                "@Sequence",
                DbType.Integer,
                item.getSequence());
        parameterList.add(sequenceParam);

        DbParameterSingleValue fileTypeParam = this.createParameter(
                "@FileType",
                DbType.Text,
                item.getFileType());
        parameterList.add(fileTypeParam);

        DbParameterSingleValue sizeParam = this.createParameter(
                "@Size",
                DbType.Integer,
                item.getSize());
        parameterList.add(sizeParam);

        DbParameterSingleValue nameParam = this.createParameter(
                "@Name",
                DbType.Text,
                item.getName());
        parameterList.add(nameParam);

        // The bitmap is converted to bytes through BitmapManager; a missing bitmap is bound as a
        // null blob.
        Bitmap thumbnailBmp = item.getThumbnail();
        DbParameterSingleValue thumbnailParam;
        if (thumbnailBmp != null)
        {
            byte[] thumbnail = BitmapManager.getInstance().getByteArray(thumbnailBmp);
            thumbnailParam = this.createParameter(
                    "@Thumbnail",
                    DbType.Blob,
                    thumbnail);
        }
        else
        {
            thumbnailParam = this.createParameter(
                    "@Thumbnail",
                    DbType.Blob,
                    null);
        }
        parameterList.add(thumbnailParam);

        DbParameterSingleValue createDateParameter = this.createParameter(
                "@CreateDate", DbType.DateTime, item.getCreateDate());
        parameterList.add(createDateParameter);

        return parameterList;
    }


    private static final String DeleteQuery =
            "delete from "
            + "\tdbo_SurveySectionEntryBinaryValue where "
            + "\tSurveySectionEntryBinaryValueId = @SurveySectionEntryBinaryValueId";

    /**
     * Deletes the row by id, then the file at the item's path unless it is a shared default photo.
     * Returns null, which modify passes on to its caller.
     */
    private SurveySectionEntryBinaryValue deleteEntity(SurveySectionEntryBinaryValue item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer id = item.getId();

        DbParameterSingleValue identifier = this.createParameter(
                "@SurveySectionEntryBinaryValueId",
                DbType.Integer,
                id);
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);

        if (!item.isPhotoFromDefault()) {
            String path = item.getPath();
            deleteFile(path);
        }
        return null;
    }

    /**
     * A null path means there is nothing to delete; the boolean result of delete is ignored.
     */
    private void deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            file.delete();
        }
    }

    /**
     * Fills the entity from the current row using the positions from createIndexTable. The
     * thumbnail is decoded to a Bitmap only when it is neither null nor empty, and the name is
     * stored as both name and file name.
     */
    private void fillEntityWithData(SurveySectionEntryBinaryValue entity,
            IDataReader reader,
            int[] idx)
            throws Exception
    {
        Integer id = reader.getInt32(idx[0]);
        Integer surveySectionEntryId = reader.getInt32(idx[1]);
        Integer sequence = reader.getInt32(idx[2]);
        String fileType = reader.getString(idx[3]);
        Integer size = reader.getInt32(idx[4]);
        String name = reader.getNString(idx[5]);
        byte[] thumbnail;
        if (reader.isDBNull(idx[6]))
        {
            thumbnail = null;
        }
        else
        {
            thumbnail = reader.getBytes(idx[6]);
        }
        // The file is looked up in the directory by the id as file name; when none is found the
        // entity's path is left unset.
        File file = getFile(id);
        boolean hasFile = file != null;
        Date createDate = reader.getNDateTime(idx[8]);

        Bitmap bitmap = null;
        if (thumbnail != null && thumbnail.length > 0)
        {
            bitmap = BitmapManager.getInstance().loadThumbnail(thumbnail, null);
        }

        entity.setId(id);
        entity.setSurveySectionEntryId(surveySectionEntryId);
        entity.setSequence(sequence);
        entity.setFileType(fileType);
        entity.setSize(size);
        entity.setName(name);
        entity.setFileName(name);
        entity.setThumbnail(bitmap);
        entity.setCreateDate(createDate);
        if (hasFile) {
            String path = file.getPath();
            entity.setPath(path);
        }
    }

    private File getFile(Integer id) {
        File file = ExternalFileManager.getInstance().getFileByFileName(this._directory, id.toString());
        return file;
    }

    /**
     * Takes the next unique id for this table from the table pool; insertEntity calls it only when
     * the item has no id yet.
     */
    private int getNextEntityElementId()
            throws Exception
    {
        TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);

        int result = pool.getTableUniqueId();

        return result;
    }

    private static final String InsertQuery =
        "insert into " 
            + TableName + " "
            + "    (SurveySectionEntryBinaryValueId, SurveySectionEntryId, Sequence, Description, FileType, Size, Name, Thumbnail, CreateDate) values "
            + "     (@SurveySectionEntryBinaryValueId, @SurveySectionEntryId, @Sequence, NULL, @FileType, @Size, @Name, @Thumbnail, @CreateDate)";
      
    /**
     * On success the item holds the id and state Unchanged. The annotation silences Android lint's
     * warning about String.format without an explicit Locale in the debug log line.
     */
    @SuppressLint("DefaultLocale")
    private SurveySectionEntryBinaryValue insertEntity(SurveySectionEntryBinaryValue item)
            throws Exception
    {     
        // An id of null or 0 means none has been assigned yet. The row is written in a transaction
        // and the file is placed before commit, so a failing file step rolls the row back.
        try
        {
            this._connector.beginTransaction();

            Integer id = item.getId();

            if (id == null || id == 0)
            {            
                id = this.getNextEntityElementId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = this.createParams(item, id);
            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            // Id and state are set before the file step because commitFile names the target file
            // after item.getId().
            item.setId(id);
            item.setState(EntityState.Unchanged);

            Logger.logMessage(Logger.LogType.Debug,
                    String.format("Encja SurveySectionEntryBinaryValue zapisana: id=%d",
                    item.getId()));

            this.commitFile(item);

            this._connector.commitTransaction();
 
            return item;
        }
        catch(Exception ex)
        {
            // Undoes the inserted row before the exception propagates to the caller.
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Takes the key "Id" from the identity's key map, casts it to Integer and binds it to
     * SelectQuery; the caller owns the returned reader and must close it.
     */
    private IDataReader prepareDataReader(EntityIdentity entityIdentity)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer surveySectionEntryId = (Integer)entityIdentity.getKeys().get("Id");

        DbParameterSingleValue surveySectionEntryIdParam = this.createParameter(
                "@SurveySectionEntryBinaryValueId",
                DbType.Integer,
                surveySectionEntryId);
        parameterList.add(surveySectionEntryIdParam);

        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

    /**
     * The extension gains a leading dot when it has none. For name "42" and ext "jpg", every file
     * the ExternalFileFilter selects for "42" whose name does not end in ".jpg", such as "42.png",
     * is deleted, while "42.jpg" is kept.
     */
    private void removeFilesWithDifferentExtension(@NonNull String fileName, @NonNull String ext) {

        if (!ext.contains(".")) {
            ext = "." + ext;
        }

        File[] fileList = this._directory.listFiles(new ExternalFileFilter(fileName));

        for (int i = 0; i < fileList.length; i++){

            File file = fileList[i];

            if (!file.getName().endsWith(ext)) {
                file.delete();
            }
        }

    }

    /**
     * Rewrites every metadata column except Thumbnail; Description is set to NULL, as insert also
     * does.
     */
    private static final String UpdateQuery =
        "update "
            + "    " + TableName + " set "
            + "    SurveySectionEntryId = @SurveySectionEntryId, "
            + "    Sequence = @Sequence, "
            + "    Description = NULL, "
            + "    FileType = @FileType, "
            + "    Size = @Size, "
            + "    Name = @Name, "
            + "    CreateDate = @CreateDate "
            + "where "
            + "    SurveySectionEntryBinaryValueId = @SurveySectionEntryBinaryValueId";

    /**
     * The item must have a non-null id, because it is unboxed to int. As with insert, the file is
     * placed before commit.
     */
    private SurveySectionEntryBinaryValue updateEntity(
            SurveySectionEntryBinaryValue item)
            throws Exception
    {   
        try
        {
            this._connector.beginTransaction();

            int id = item.getId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = this.createParams(item, id);
            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            this.commitFile(item);

            this._connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Undoes the row update before the exception propagates to the caller.
            this._connector.rollbackTransaction();

            throw ex;
        }
        
        return item;
    }
}
