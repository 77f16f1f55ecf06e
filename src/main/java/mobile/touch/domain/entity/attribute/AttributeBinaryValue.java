/*
 * Models an attribute value that holds a single binary file, such as a photo, and lets a binary
 * editor treat it both as that file and as a collection of at most one file. The editor's calls go
 * through createNewBinaryFile, deleteBinaryFile and setSequence, which store file details on this
 * same object and change its entity state instead of creating or removing objects. Whether the
 * collection holds this object depends on the value flag and the binary id, so changes to either
 * affect what getCollection and getValue return. The descriptive setters publish a property change
 * and call modified, while the path, file name, compress format, size and flag setters only store
 * the value.
 */
package mobile.touch.domain.entity.attribute;

import android.graphics.Bitmap;

import zallatia.common.Date;
import zallatia.common.IPhotoHistoryContext;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.common.validation.Binding;
import zallatia.controls.binaryedit.IBinaryFileCollection;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;

public class AttributeBinaryValue extends AttributeValue implements IBinaryFile, IBinaryFileCollection
{
    /**
     * Entity descriptor shared by every instance and handed to the base constructor.
     */
    private static   final Entity                          _entity                     = EntityType.BinaryAttributeValue.getEntity();
                     /**
                      * Binary file id, kept apart from the base class id; getId, getBinaryFileId
                      * and equals all use it, and a value of 0 is what the state choices in
                      * createNewBinaryFile and setIsDeleted test for.
                      */
                     private Integer                       _attributeBinaryValueId;
                     private String                        _description;
                     private String                        _fileType;
                     private Integer                       _size;
                     private String                        _name;
                     private String                        _fileName;
                     private Bitmap                        _thumbnail;
                     private Integer                       _sequenceForBinary;
                     private IPhotoHistoryContext          _photoHistoryContext;
                     private Bitmap.CompressFormat         _compressFormat;
                     private Date                          _createDate;
                     /**
                      * Set only by setSize: true when the previous size was null or differs from
                      * the new one.
                      */
                     private boolean                       _sizeChanged;
                     /**
                      * Together with a nonzero binary id, decides whether getCollection and
                      * getValue include this object.
                      */
                     private boolean                       _hasValue;
                     private Integer                       _availabilityRuleSetId;
                     /**
                      * Raised by createNewBinaryFile once new file details have been stored;
                      * isDoCopy exposes it.
                      */
                     private boolean                       _doCopy;
    protected String _path;

    public AttributeBinaryValue(EntityElement parent, Integer attributeValueBinaryId, int entityId, int entityElementId,
            int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, 
            Integer enabledRuleSetId, Integer requiredRuleSetId, int attributeValueBinaryType, int sequenceForBinary, String description,
            String fileType, Integer size, String name, String attributeName, 
            Bitmap thumbnail, Integer sequenceForMainEntity, boolean hasValue, Integer defaultValueAlgorithmId, 
            Integer getValueAlgorigthmId, Integer visibilityRuleSetId, Integer validationRuleSetId, 
            Date createDate, Integer sortModeId, Integer availabilityRuleSetId, AttributeValueType attributeBinaryType)
    {
        // The int attributeValueBinaryType argument is passed in the base constructor's
        // attributeValueId position, and history logging is always passed as false.
        super(_entity, parent, attributeBinaryType, attributeValueBinaryType /* attributeValueId */,
                entityId, entityElementId, attributeId, attributeAssignmentId, attributeEntryId, enabledRuleSetId, 
                requiredRuleSetId, attributeName, sequenceForMainEntity, defaultValueAlgorithmId, getValueAlgorigthmId, 
                visibilityRuleSetId, validationRuleSetId, false, sortModeId);
        
        this._attributeBinaryValueId = attributeValueBinaryId;
        this._sequenceForBinary = sequenceForBinary;
        this._description = description;
        this._fileType = fileType;
        this._size = size;
        this._name = name;
        this._thumbnail = thumbnail;
        this._hasValue = hasValue;
        this._createDate = createDate;
        this._availabilityRuleSetId = availabilityRuleSetId;

        this._attributeType = attributeBinaryType;
    }
    
    /**
     * Same as the full constructor, except that the sequence for the main entity is fixed at 1.
     */
    public AttributeBinaryValue(EntityElement parent, Integer attributeValueBinaryId, int entityId, int entityElementId,
            int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, 
            Integer enabledRuleSetId, Integer requiredRuleSetId, int attributeValueBinaryType, int sequenceForBinary, String description,
            String fileType, Integer size, String name, String attributeName, 
            Bitmap thumbnail, boolean hasValue, Integer defaultValueAlgorithmId,
            Integer getValueAlgorigthmId, Integer visibilityRuleSetId, Integer validationRuleSetId, 
            Date createDate, Integer sortModeId, Integer availabilityRuleSetId, AttributeValueType attributeBinaryType)
    {
        this(parent, attributeValueBinaryId, entityId, entityElementId, attributeId,
                attributeAssignmentId, attributeEntryId, enabledRuleSetId, 
                requiredRuleSetId, attributeValueBinaryType, sequenceForBinary, description, fileType, size, name,
                attributeName, thumbnail, 1, hasValue, 
                defaultValueAlgorithmId, getValueAlgorigthmId, visibilityRuleSetId, validationRuleSetId,
                createDate, sortModeId, availabilityRuleSetId, attributeBinaryType);
    }

    public Integer getAttributeValueBinaryId()
    {
        return _attributeBinaryValueId;
    }

    /**
     * Besides the id change, a Collection change is published, because getCollection includes this
     * object once the id is nonzero, even when the value flag is false.
     */
    public void setAttributeValueBinaryId(Integer attributeValueBinaryId) throws Exception
    {
        _attributeBinaryValueId = attributeValueBinaryId;
        this.onPropertyChange("AttributeValueBinaryId", _attributeBinaryValueId);
        this.onPropertyChange("Collection", this.getCollection());
        this.modified();
    }
    
    public Integer getAttributeValueId()
    {
        return super.getId();
    }
    
    /**
     * Writes the base class id, which getId here does not return; getAttributeValueId reads it
     * back through super.getId.
     */
    public void setAttributeValueId(Integer attributeValueId) throws Exception
    {
        super.setId(attributeValueId);
        this.onPropertyChange("AttributeValueId", attributeValueId);
        this.modified();
    }
    
    public Integer getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }
    
    public boolean isSizeChanged()
    {
        return _sizeChanged;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description) throws Exception
    {
        _description = description;
        this.onPropertyChange("Description", _description);
        this.modified();
    }

    public String getFileType()
    {
        return _fileType;
    }

    public void setFileType(String fileType) throws Exception
    {
        _fileType = fileType;
        this.onPropertyChange("FileType", _fileType);
        this.modified();
    }

    /**
     * Returns the binary id rather than the base class id, so every this.getId() call in this
     * class, including the state checks, sees the binary id.
     */
    public Integer getId()
    {
        return _attributeBinaryValueId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name) throws Exception
    {
        _name = name;
        this.onPropertyChange("Name", _name);
        this.modified();
    }

    public Integer getSize()
    {
        return _size;
    }

    public Bitmap getThumbnail()
    {
        return _thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) throws Exception
    {
        _thumbnail = thumbnail;
        this.onPropertyChange("Thumbnail", _thumbnail);
        this.modified();
    }

    public int getSequenceForBinary()
    {
        return _sequenceForBinary;
    }

    public void setSequenceForBinary(int sequenceForBinary) throws Exception
    {
        _sequenceForBinary = sequenceForBinary;
        // Published under the name Sequence, matching the setSequence entry point used by the
        // binary editor.
        this.onPropertyChange("Sequence", _sequenceForBinary);
        this.modified();
    }

    public IPhotoHistoryContext getPhotoHistoryContext()
    {
        return _photoHistoryContext;
    }

    public void setPhotoHistoryContext(IPhotoHistoryContext photoHistoryContext)
    {
        _photoHistoryContext = photoHistoryContext;
    }

    @Override
    public boolean isDeleted()
    {
        return this.getState() == EntityState.Deleted;
    }

    /**
     * Reports the AttributeValueBinary type value, which is a different EntityType member from the
     * BinaryAttributeValue entity used for _entity.
     */
    public Integer getTypeId()
    {
        return EntityType.AttributeValueBinary.getValue();
    }
    
    /**
     * Two values are equal only when the base comparison succeeds and their binary ids also match
     * through Binding.objectsEqual.
     */
    @Override
    public boolean equals(Object entity)
    {
        boolean result;
        
        if (!super.equals(entity))
        {
            result = false;
        }
        else
        {
            AttributeBinaryValue attributeBinaryValue = (AttributeBinaryValue) entity;
            result = (Binding.objectsEqual(this.getAttributeValueBinaryId(), attributeBinaryValue.getAttributeValueBinaryId()));
        }

        return result;
    }

    @Override
    public List<? extends IBinaryFile> getCollection()
    {
        List<AttributeBinaryValue> collection = new ArrayList<AttributeBinaryValue>(1);
        
        // Example: value flag false with id 0 gives an empty list; value flag false with id 42
        // gives a list holding only this object.
        if (this.hasValue() || _attributeBinaryValueId != 0)
            collection.add(this);
        
        return collection;
    }

    @Override
    public Integer getBinaryFileId()
    {
        return this.getAttributeValueBinaryId();
    }

    @Override
    public String getBinaryFileExtraInfo()
    {
        return null;
    }

    @Override
    public BinaryFileType getBinaryFileType()
    {
        // The stored file type string is mapped to a BinaryFileType by BinaryFileTools.
        return BinaryFileTools.getBinaryFileType(this.getFileType());
    }

    /**
     * Overwrites this object's own file details with those of the photo and returns this object,
     * so the collection never grows beyond one entry.
     */
    @Override
    public IBinaryFile createNewBinaryFile(PhotoFile photoFile, String suggestedName, String additionalInformation, Integer sequence) throws Exception
    {
        this.setName(suggestedName);
        this.setFileType(photoFile.getFileType());
        this.setSequence(sequence);
        this.setThumbnail(photoFile.getThumbnail());
        // The photo's file size is narrowed to int; setSize also records whether it differs from
        // the previous size.
        this.setSize((int)photoFile.getFileSize());
        this.setPath(photoFile.getPath());
        this.setFileName(photoFile.getFileName());
        this.setCompressFormat(photoFile.getCompressFormat());
        this.setHasValue(true);
        this.setDoCopy(true);
        
        // A value deleted earlier is revived: with binary id 0 it becomes New, otherwise Changed,
        // so a stored record is updated rather than inserted again.
        if (this.getState() == EntityState.Deleted)
        {
            if (this.getId() == 0)
            {
                this.setState(EntityState.New);
            }
            else
            {
                this.setState(EntityState.Changed);
            }
        }

        this.modified();
        
        return this;
    }

    @Override
    public boolean isExternalFile()
    {
        return false;
    }
    
    /**
     * The argument is not consulted; this whole value is marked Deleted and flagged as modified.
     */
    @Override
    public void deleteBinaryFile(IBinaryFile binaryFile) throws Exception
    {
        this.setState(EntityState.Deleted);
        this.modified();
    }

    @Override
    public boolean isMulti()
    {
        return false;
    }

    @Override
    public void setSequence(Integer i) throws Exception
    {
        // Routes the editor's sequence through setSequenceForBinary, so the Sequence property
        // change and modified call happen here too.
        this.setSequenceForBinary(i);
    }

    @Override
    public List<AttributeBinaryValue> getValue()
    {
        List<AttributeBinaryValue> collection = new ArrayList<AttributeBinaryValue>(1);
        
        // Same membership rule as getCollection.
        if (this.hasValue() || _attributeBinaryValueId != 0)
            collection.add(this);
        
        return collection;
    }

    public void setValue(List<AttributeBinaryValue> value) throws Exception
    {
        // Only the first element of a non-empty list is read. Null or an empty list resets the
        // binary id to 0, which empties getValue unless the value flag is set.
        if (value != null && !value.isEmpty())
        {
            AttributeBinaryValue attributeBinaryValue = value.get(0);
            // Only the binary id is taken from the first element, read straight from its private
            // field; its name, type and other details are not copied.
            setAttributeValueBinaryId(attributeBinaryValue._attributeBinaryValueId);
        }
        else
        {
            setAttributeValueBinaryId(0);
        }
        
        // Listeners are told about the value only after the id, and with it the result of
        // getValue, has been updated.
        this.notifyValueChanged();
        this.onPropertyChange("Value", this.getValue());
    }

    @Override
    public String getDisplayValue()
    {
        return null;
    }

    @Override
    public void setIsDeleted(boolean isDeleted)
    {
        // Passing true always sets Deleted; passing false only changes state when it is currently
        // Deleted, choosing New for binary id 0 and Changed otherwise, and leaves any other state
        // as it is.
        if (isDeleted)
        {
            this.setState(EntityState.Deleted);
        }
        else if (this.getState() == EntityState.Deleted)
        {
            this.setState(this.getId() == 0 ? EntityState.New : EntityState.Changed);
        }
    }
    
    @Override
    public Date getCreationDate()
    {
        return _createDate;
    }
    
    @Override
    public void createNameFromPath() throws Exception
    {
        // Intentionally empty; the name is not derived from the path here.
    }
    
    public boolean hasValue()
    {
        return _hasValue;
    }
    
    public void setHasValue(boolean hasValue)
    {
        _hasValue = hasValue;
    }
    
    @Override
    public String getPath()
    {
        return this._path;
    }
    
    @Override
    public void setPath(String path)
    {
        this._path = path;
    }

    @Override
    public void updateDeletedMarker() throws Exception
    {
        this.setState(EntityState.Deleted);
        this.modified();
    }
    
    /**
     * Writes the base class identifier fields directly, without property change events or a
     * modified call.
     */
    public void updateIdentifiers(int entityId, int entityElementId, int attributeId, 
            Integer attributeEntryId)
    {
        this._entityId = entityId;
        this._entityElementId = entityElementId;
        this._attributeId = attributeId;
        this._attributeEntryId = attributeEntryId;
    }

    public void setCreateDate(Date createDate)
    {
        this._createDate = createDate;
    }
    
    @Override
    public String getFileName()
    {
        return this._fileName;
    }
    
    @Override
    public void setFileName(String fileName)
    {
        this._fileName = fileName;
    }
    
    public boolean isDoCopy()
    {
        return this._doCopy;
    }
    
    public void setDoCopy(boolean doCopy)
    {
        this._doCopy = doCopy;
    }

    public Bitmap.CompressFormat getCompressFormat()
    {
        return _compressFormat;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat)
    {
        _compressFormat = compressFormat;
    }

    protected void setSize(int size)
    {
        // Example: previous size null gives true; 100 followed by 100 gives false; 100 followed by
        // 200 gives true. No modified call is made here.
        this._sizeChanged = (this._size == null) || (this._size != size);
        this._size = size;
    }
}
