/*
 * Stores photo attachments of attribute values: metadata and an optional thumbnail go in the
 * dbo_AttributeValueBinary table, while the full file lives in an external folder under a name
 * built from the row id. Reads run the select through prepareDataReader and turn rows into
 * AttributePhotoValue objects, attaching the on-disk path when a matching file is found. Writes go
 * through modify, which dispatches on entity state to insert, update or delete. Insert and update
 * write the row and then move or copy the file inside one transaction, so a failure at either step
 * rolls the row back. The folder resolved in the constructor is shared by every file operation.
 */
package mobile.touch.repository.attribute;

import android.graphics.Bitmap;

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

import mobile.touch.domain.entity.attribute.AttributeBinaryValueComparator;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class AttributePhotoValueRepository extends GenericBaseDbEntityRepository<EntityElement> {

    /**
     * Also used as the key for both the external file folder and the table pool id sequence.
     */
    public static final String TableName = "dbo_AttributeValueBinary";
    /**
     * Selects every column the row mappers read by name, including AvailabilityRuleSetId, which no
     * write query in this class sets.
     */
    private static final String SelectQuery = "select " +
            "\tAttributeValueBinaryId, " +
            "\tAttributeValueId, " +
            "\tSequence, " +
            "\tDescription, " +
            "\tFileType, " +
            "\tSize, " +
            "\tName, " +
            "\tThumbnail,  " +
            " CreateDate,  " +
            "  AvailabilityRuleSetId " +
            "from " +
            "\tdbo_AttributeValueBinary";
    /**
     * CreateDate is written only on insert; both update queries leave it untouched.
     */
    private static final String InsertQuery = "insert into dbo_AttributeValueBinary " +
            "(AttributeValueBinaryId, AttributeValueId, Sequence, Description, FileType, Size, Name, Thumbnail, CreateDate) " +
            "values " +
            "(@AttributeValueBinaryId, @AttributeValueId, @Sequence, @Description, @FileType, @Size, @Name, @Thumbnail, @CreateDate)";
    private static final String UpdateQuery = "update dbo_AttributeValueBinary " +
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
     * Used when the size has not changed, so the stored thumbnail blob is left as it is.
     */
    private static final String UpdateWithoutThumbnailQuery = "update dbo_AttributeValueBinary " +
            "set " +
            "AttributeValueId = @AttributeValueId, " +
            "Sequence = @Sequence, " +
            "Description = @Description, " +
            "FileType = @FileType, " +
            "Size = @Size, " +
            "Name = @Name " +
            "where " +
            "AttributeValueBinaryId = @AttributeValueBinaryId";
    private static final String DeleteQuery = "delete from dbo_AttributeValueBinary " +
            "where " +
            "AttributeValueBinaryId = @AttributeValueBinaryId";

    /**
     * Folder holding the full photo files; each file is named by its AttributeValueBinaryId
     * followed by the file type.
     */
    private File _directory;

    public AttributePhotoValueRepository(RepositoryIdentity repositoryId)
            throws Exception {
        super(repositoryId);

        // Resolved once here, so every later file lookup, move and copy works against the same
        // folder.
        _directory = ExternalFileManager.getInstance().getDirectory(AttributePhotoValueRepository.TableName);
    }

    @Override
    public EntityElement find(EntityIdentity entityId) throws Exception {
        // The reader must be closed whatever happens, hence the finally block below.
        IDataReader dataReader = prepareDataReader(entityId);

        AttributePhotoValue value;
        try {
            // Returns null when the query yields no row; only the first row is read.
            value = getOneValue(dataReader);
        } finally {
            dataReader.close();
        }

        return value;
    }

    /**
     * Loads every photo row matching the identity and stamps each with the caller's parent and
     * document-type context, which the table itself does not hold.
     */
    public List<AttributePhotoValue> findAll(EntityIdentity entityId,
                                             EntityElement parentEntityElement,
                                             int documentTypeElementId,
                                             int documentTypeElementAttributeId,
                                             int attributeId,
                                             Integer attributeCharacterId,
                                             Integer rulesetEnabled,
                                             Integer rulesetRequired,
                                             String attributeName)
            throws Exception {
        IDataReader dataReader = prepareDataReader(entityId);

        List<AttributePhotoValue> value;
        try {
            value = getValueList(dataReader,
                    parentEntityElement,
                    documentTypeElementId,
                    documentTypeElementAttributeId,
                    attributeId,
                    attributeCharacterId,
                    rulesetEnabled,
                    rulesetRequired,
                    attributeName);
        } finally {
            dataReader.close();
        }

        // Sorted after the reader is closed, using AttributeBinaryValueComparator, so callers get
        // that order rather than the order the rows came back in.
        Collections.sort(value, new AttributeBinaryValueComparator());

        return value;
    }

    @Override
    public EntityElement modify(EntityElement entityElement)
            throws Exception {
        EntityState entityState = entityElement.getState();

        // Unchanged elements are returned untouched; a Deleted element yields null, so callers get
        // no object back for a removed photo.
        switch (entityState) {
            case Unchanged:
                break;
            case New:
                entityElement = insertEntity((AttributePhotoValue) entityElement);
                break;
            case Changed:
                entityElement = updateEntity((AttributePhotoValue) entityElement);
                break;
            case Deleted:
                entityElement = deleteEntity((AttributePhotoValue) entityElement);
                break;
            default:
                // Any other state is rejected with a translated LibraryException.
                throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return entityElement;
    }

    /**
     * Puts the file named by the current path into the storage folder; a null path means there is
     * no file to place and nothing happens.
     */
    private void commitFile(AttributePhotoValue photoValue) throws IOException {
        String oldPath = photoValue.getPath();

        if (oldPath == null) {
            return;
        }

        File oldFile = new File(oldPath);
        String name = photoValue.getAttributeValueBinaryId().toString();
        String fileType = photoValue.getFileType();
        // The file type is appended straight after the id with no separator, so for id 42 and file
        // type .jpg the target is 42.jpg in the storage folder.
        File newFile = new File(_directory, name + fileType);

        // Copy mode leaves the source file in place and does not change the stored path; move mode
        // renames it and points the path at the new location.
        if (photoValue.isDoCopy() == true) {
            try (FileInputStream inStream = new FileInputStream(oldFile);
                 FileOutputStream outStream = new FileOutputStream(newFile)) {
                FileChannel src = inStream.getChannel();
                FileChannel dest = outStream.getChannel();

                // Copies from position 0 for the full source size; FileOutputStream has already
                // truncated any existing target file.
                dest.transferFrom(src, 0, src.size());

                src.close();
                dest.close();
            }
        } else {
            // renameTo reports failure by returning false rather than throwing, so it is turned
            // into an IOException here; inside insert or update that makes the transaction roll
            // back.
            if (!oldFile.renameTo(newFile)) {
                throw new IOException("Unable to move file to " + newFile.getPath());
            }
            photoValue.setPath(newFile.getPath());
        }
    }

    /**
     * Builds the parameter list used by insert and update; the id is passed separately because
     * insert may have just drawn a fresh one.
     */
    private List<DbParameter> createParams(AttributePhotoValue photoValue, int id, boolean withThumbnail) {
        List<DbParameter> paramsList = new ArrayList<>();

        DbParameterSingleValue param = createParameter("@AttributeValueBinaryId", DbType.Integer, id);
        paramsList.add(param);

        param = createParameter("@AttributeValueId", DbType.Integer, photoValue.getAttributeValueId());
        paramsList.add(param);

        param = createParameter("@Sequence", DbType.Integer, photoValue.getSequenceForBinary());
        paramsList.add(param);

        param = createParameter("@Description", DbType.Text, photoValue.getDescription());
        paramsList.add(param);

        param = createParameter("@FileType", DbType.Text, photoValue.getFileType());
        paramsList.add(param);

        param = createParameter("@Size", DbType.Integer, photoValue.getSize());
        paramsList.add(param);

        param = createParameter("@Name", DbType.Text, photoValue.getName());
        paramsList.add(param);

        // The thumbnail is encoded only when asked for and both the bitmap and its compress format
        // are set; otherwise no @Thumbnail parameter is added.
        if (withThumbnail == true && photoValue.getThumbnail() != null && photoValue.getCompressFormat() != null) {
            byte[] itemData = BitmapManager.getInstance().getByteArray(photoValue.getThumbnail(), photoValue.getCompressFormat());
            param = createParameter("@Thumbnail", DbType.Blob, itemData);
            paramsList.add(param);
        }

        // Added on every call, although only the insert query references @CreateDate.
        param = createParameter("@CreateDate", DbType.DateTime, photoValue.getCreationDate());
        paramsList.add(param);


        return paramsList;
    }

    /**
     * Removes the row without a transaction and then deletes the stored file; the file is removed
     * only after the delete query returns without throwing.
     */
    private AttributePhotoValue deleteEntity(AttributePhotoValue photoValue)
            throws LibraryException {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(DeleteQuery);

        List<DbParameter> paramsList = new ArrayList<>();

        DbParameterSingleValue param = createParameter("@AttributeValueBinaryId", DbType.Integer, photoValue.getAttributeValueBinaryId());
        paramsList.add(param);

        query.setParameterList(paramsList);

        _connector.executeNonQuery(query);

        String path = photoValue.getPath();
        deleteFile(path);

        // This null is what modify hands back for a deleted element.
        return null;
    }

    private void deleteFile(String oldPath) {
        if (oldPath != null) {
            File toDelete = new File(oldPath);
            // The boolean result of delete is ignored, so a missing or undeletable file raises no
            // error.
            toDelete.delete();
        }
    }

    /**
     * Looks the file up by its id name in the storage folder; callers treat a null result as no
     * stored file.
     */
    private File getFile(Integer id) {
        ExternalFileManager fileManager = ExternalFileManager.getInstance();
        File file = fileManager.getFileByFileName(_directory, id.toString());

        return file;
    }

    /**
     * Resolves column indexes once, then maps at most the first row into a photo value with no
     * parent or document-type context.
     */
    private AttributePhotoValue getOneValue(IDataReader dataReader) {
        int attributeValueBinaryIdIdx = dataReader.getOrdinal("AttributeValueBinaryId");
        int attributeValueIdIdx = dataReader.getOrdinal("AttributeValueId");
        int sequenceIdx = dataReader.getOrdinal("Sequence");
        int descriptionIdx = dataReader.getOrdinal("Description");
        int fileTypeIdx = dataReader.getOrdinal("FileType");
        int sizeIdx = dataReader.getOrdinal("Size");
        int nameIdx = dataReader.getOrdinal("Name");
        int thumbnailIdx = dataReader.getOrdinal("Thumbnail");
        int creationDateIdx = dataReader.getOrdinal("CreateDate");
        int availabilityRuleSetIdIdx = dataReader.getOrdinal("AvailabilityRuleSetId");

        AttributePhotoValue photoValue = null;

        BitmapManager bitmapManager = BitmapManager.getInstance();

        if (dataReader.nextResult() == true) {
            int attributeValueBinaryId = dataReader.getInt32(attributeValueBinaryIdIdx);
            int attributeValueId = dataReader.getInt32(attributeValueIdIdx);
            int sequence = dataReader.getInt32(sequenceIdx);
            String description = dataReader.getNString(descriptionIdx);
            String fileType = dataReader.getString(fileTypeIdx);
            int size = dataReader.getInt32(sizeIdx);
            String name = dataReader.getString(nameIdx);
            byte[] photoData = null;

            // A NULL thumbnail column, like an empty one below, leaves the thumbnail null instead
            // of decoding anything.
            if (dataReader.isDBNull(thumbnailIdx)) {
                photoData = null;
            } else {
                photoData = dataReader.getBytes(thumbnailIdx);
            }

            File file = getFile(attributeValueBinaryId);
            // A value counts as available when its file exists or it has a non-zero id; id 15 with
            // no file found is still available, while id 0 with no file is not.
            boolean isAvailable = file != null || attributeValueBinaryId != 0;
            Date creationDate = readDate(dataReader, creationDateIdx);
            Integer availabilityRuleSetId = dataReader.getNInt32(availabilityRuleSetIdIdx);

            Bitmap thumbnail = null;

            if (photoData != null && photoData.length > 0) {
                thumbnail = bitmapManager.loadThumbnail(photoData, null);
            }

            // Context fields unknown at this level are passed as null or 0.
            photoValue = new AttributePhotoValue(null,
                    attributeValueBinaryId,
                    0,
                    0,
                    0,
                    null,
                    null,
                    null,
                    null,
                    attributeValueId,
                    sequence,
                    description,
                    fileType,
                    size,
                    name,
                    thumbnail,
                    null,
                    isAvailable,
                    null,
                    null,
                    null,
                    null,
                    creationDate,
                    null,
                    availabilityRuleSetId);

            if (file != null) {
                String path = file.getPath();
                photoValue.setPath(path);
            }

            // Marked Unchanged so a following modify call writes nothing until the caller changes
            // the element.
            photoValue.setState(EntityState.Unchanged);
        }

        return photoValue;
    }

    /**
     * Same mapping as getOneValue, repeated for every row, with the caller's context copied into
     * each value.
     */
    private List<AttributePhotoValue> getValueList(IDataReader dataReader,
                                                   EntityElement parentEntityElement,
                                                   int documentTypeElementId,
                                                   int documentTypeElementAttributeId,
                                                   int attributeId,
                                                   Integer attributeCharacterId,
                                                   Integer rulesetEnabled,
                                                   Integer rulesetRequired,
                                                   String attributeName) {
        List<AttributePhotoValue> photoValueList = new ArrayList<>();

        int attributeValueBinaryIdIdx = dataReader.getOrdinal("AttributeValueBinaryId");
        int attributeValueIdIdx = dataReader.getOrdinal("AttributeValueId");
        int sequenceIdx = dataReader.getOrdinal("Sequence");
        int descriptionIdx = dataReader.getOrdinal("Description");
        int fileTypeIdx = dataReader.getOrdinal("FileType");
        int sizeIdx = dataReader.getOrdinal("Size");
        int nameIdx = dataReader.getOrdinal("Name");
        int thumbnailIdx = dataReader.getOrdinal("Thumbnail");
        int creationDateIdx = dataReader.getOrdinal("CreateDate");
        int availabilityRuleSetIdIdx = dataReader.getOrdinal("AvailabilityRuleSetId");

        BitmapManager bitmapManager = BitmapManager.getInstance();

        while (dataReader.nextResult() == true) {
            // Boxed Integers here, which is why the availability check below compares with equals
            // and guards against null.
            Integer attributeValueBinaryId = dataReader.getInt32(attributeValueBinaryIdIdx);
            Integer attributeValueId = dataReader.getInt32(attributeValueIdIdx);
            Integer sequence = dataReader.getInt32(sequenceIdx);
            String description = dataReader.getNString(descriptionIdx);
            String fileType = dataReader.getString(fileTypeIdx);
            Integer size = dataReader.getInt32(sizeIdx);
            String name = dataReader.getString(nameIdx);
            byte[] photoData = null;

            if (dataReader.isDBNull(thumbnailIdx)) {
                photoData = null;
            } else {
                photoData = dataReader.getBytes(thumbnailIdx);
            }

            File file = getFile(attributeValueBinaryId);
            boolean isAvailable = file != null || (attributeValueBinaryId != null && !attributeValueBinaryId.equals(0));

            Date creationDate = readDate(dataReader, creationDateIdx);
            Integer availabilityRuleSetId = dataReader.getNInt32(availabilityRuleSetIdIdx);

            Bitmap thumbnail = null;

            if (photoData != null && photoData.length > 0) {
                thumbnail = bitmapManager.loadThumbnail(photoData, null);
            }

            AttributePhotoValue photoValue = new AttributePhotoValue(parentEntityElement,
                    attributeValueBinaryId,
                    documentTypeElementId,
                    documentTypeElementAttributeId,
                    attributeId,
                    null,
                    attributeCharacterId,
                    rulesetEnabled,
                    rulesetRequired,
                    attributeValueId,
                    sequence,
                    description,
                    fileType,
                    size,
                    name,
                    thumbnail,
                    attributeName,
                    isAvailable,
                    null,
                    null,
                    null,
                    null,
                    creationDate,
                    null,
                    availabilityRuleSetId);

            if (file != null) {
                String path = file.getPath();
                photoValue.setPath(path);
            }

            photoValue.setState(EntityState.Unchanged);
            photoValueList.add(photoValue);
        }

        return photoValueList;
    }

    /**
     * Writes the row only when the value has content; otherwise the element is returned as is,
     * still in state New.
     */
    private AttributePhotoValue insertEntity(AttributePhotoValue photoValue)
            throws Exception {
        if (photoValue.hasValue() == true) {
            try {
                // Drawing the id, inserting the row and moving the file all run inside this
                // transaction.
                _connector.beginTransaction();

                DbExecuteSingleQuery query = new DbExecuteSingleQuery();
                query.setQueryTemplate(InsertQuery);

                int attributeValueBinaryId = photoValue.getAttributeValueBinaryId();

                // Id 0 marks a value without an id, so a fresh one is drawn from the table pool
                // for this table name.
                if (attributeValueBinaryId == 0) {
                    TablePool tablePool = new TablePoolRepository(null).getNextUniqueId(TableName);
                    attributeValueBinaryId = tablePool.getTableUniqueId();
                }

                List<DbParameter> paramsList = createParams(photoValue, attributeValueBinaryId, true);

                // Stored back before commitFile, which names the file after this id.
                photoValue.setAttributeValueBinaryId(attributeValueBinaryId);

                query.setParameterList(paramsList);
                _connector.executeNonQuery(query);

                // The file is placed under its id before the row is committed, so an
                // exception from commitFile rolls the row back in the catch below.
                commitFile(photoValue);

                _connector.commitTransaction();

                // Set only after commit, so a failed save leaves the element New.
                photoValue.setState(EntityState.Unchanged);
            } catch (Exception ex) {
                // Any failure, including a failed file move, undoes the inserted row before the
                // exception is rethrown.
                _connector.rollbackTransaction();
                throw ex;
            }
        }

        return photoValue;
    }

    /**
     * Returns an open reader; the caller owns it and must close it, as find and findAll do.
     */
    private IDataReader prepareDataReader(EntityIdentity entityId)
            throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> paramsList = new ArrayList<>();

        // bindParameters derives the final query text from SelectQuery and the identity, filling
        // paramsList with the values it needs.
        String finalQuery = bindParameters(SelectQuery, entityId, paramsList);

        query.setQueryTemplate(finalQuery);
        query.setParameterList(paramsList);

        IDataReader dataReader = _connector.executeReader(query);
        return dataReader;
    }

    /**
     * Tolerates a bad date: any read error goes to the exception handler and null is returned, so
     * the rest of the row still loads.
     */
    private Date readDate(IDataReader dataReader, int creationDateIdx) {
        Date creationDate = null;

        try {
            creationDate = dataReader.getNDateTime(creationDateIdx);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex); // Tu nie rzucamy. Wyjątek w celu zarejestrowania.
        }

        return creationDate;
    }

    /**
     * Writes only when the value has content; without it nothing is saved and the state stays
     * Changed.
     */
    private AttributePhotoValue updateEntity(AttributePhotoValue photoValue)
            throws Exception {
        boolean hasValue = photoValue.hasValue();

        try {
            if (hasValue) {
                _connector.beginTransaction();

                DbExecuteSingleQuery query = new DbExecuteSingleQuery();
                int attributeValueBinaryId = photoValue.getAttributeValueBinaryId();

                boolean sizeChanged = photoValue.isSizeChanged();

                List<DbParameter> paramsList;

                // When the size has changed the thumbnail is written too; otherwise the query
                // without it leaves the stored blob alone and createParams skips encoding it.
                if (sizeChanged) {
                    paramsList = createParams(photoValue, attributeValueBinaryId, true);
                    query.setQueryTemplate(UpdateQuery);
                } else {
                    paramsList = createParams(photoValue, attributeValueBinaryId, false);
                    query.setQueryTemplate(UpdateWithoutThumbnailQuery);
                }

                query.setParameterList(paramsList);
                _connector.executeNonQuery(query);

                // Runs before commit, as in insert, so a failed move rolls the row update back.
                commitFile(photoValue);

                _connector.commitTransaction();

                photoValue.setState(EntityState.Unchanged);
            }

            return photoValue;
        } catch (Exception ex) {
            // Rolls back and rethrows on any failure raised inside the block.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

}
