package mobile.touch.domain.entity.survey;

import android.graphics.Bitmap;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.files.IBinaryFile;
import zallatia.common.validation.Binding;

import java.io.File;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.repository.survey.SurveySectionEntryBinaryValueRepository;

/**
* This is SurveySectionEntryBinaryValue entity class.
*/
public class SurveySectionEntryBinaryValue extends TouchPersistanceEntityElement
    implements IBinaryFile
{
    /**
     * Nothing is derived from the path here, so the name stays whatever setName or loaded data
     * gave it.
     */
    @Override
    public void createNameFromPath()
        throws Exception
    {
        //do nothing
    }

    /**
     * Entity.
     */
    private static final Entity Entity = EntityType.SurveySectionEntryBinaryValue.getEntity();

    /**
     * Entity element counter. 
     */
    private Integer _counter;

    /**
     * Date create.
     */
    private Date _createDate;

    /**
     * Value id attribute.
     */
    private Integer _id = 0;

    /**
     * Value name attribute.
     */
    private String _name;

    /**
     * Photo from a templete default.
     */
    private boolean _photoFromDefault;  
    
    /**
     * Survey section entry id attribute.
     */
    private Integer _surveySectionEntryId;
    
    /**
     * Survey section entry definition id attribute.
     */
    private int _surveySectionEntryDefinitionId;
    
    /**
     * Tells about survey definition id.
     */
    private int _surveyDefinitionId;
    
    private String _fileName;

    private String _path;

    private Integer _sequence;

    private Integer _size;

    private String _fileType;

    private Bitmap _thumbnail;
    
    
    
    
    /*************************************************************************************************
     * Constructors
     ************************************************************************************************/

    /**
     * Constructor.
     */
    public SurveySectionEntryBinaryValue(SurveySectionEntry survey)
    {
        super(Entity, survey);
    }


    /*************************************************************************************************
     * Methods.
     ************************************************************************************************/
    
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        
        if (this == o)
        {
            result = true;
        }
        else if (o == null || getClass() != o.getClass())
        {
            result = false;
        }
        else
        {
            SurveySectionEntryBinaryValue surveySectionEntryBinaryValue = (SurveySectionEntryBinaryValue)o;
            
            // Ids win when both sides have one. An id of 0 (never saved) or null counts as none,
            // so such values are compared by path.
            if(this.getBinaryFileId() != null && this.getBinaryFileId() != 0 && surveySectionEntryBinaryValue.getBinaryFileId() != null && surveySectionEntryBinaryValue.getBinaryFileId() != 0 )
            {
                result = Binding.objectsEqual(this.getBinaryFileId(), surveySectionEntryBinaryValue.getBinaryFileId());
            }
            else
            {
                result = Binding.objectsEqual(this.getPath(), surveySectionEntryBinaryValue.getPath());
            }
        }
        
        return result;
    }

    @Override
    public Integer getAttributeValueTypeId()
    {
        return 0;
    }

    @Override
    public String getBinaryFileExtraInfo()
    {
        return null;
    }

    @Override
    public Integer getBinaryFileId()
    {
        return getId();
    }

    @Override
    public BinaryFileType getBinaryFileType()
    {
        // Derived from the stored file type string, so it follows whatever setFileType last
        // stored.
        return BinaryFileTools.getBinaryFileType(getFileType());
    }
    
    /**
     * Gets value of entity element counter.
     * 
     * @return Value of entity element counter.
     */
    public Integer getCounter()
    {
        return _counter;
    }

    /**
     * Sets value of entity element counter.
     * 
     * @param counter
     *            Value of entity element counter.
     */
    public void setCounter(Integer counter)
    {
        this._counter = counter;
    }

    /**
     * Gets value of date create attribute.
     * 
     * @return Value of date create attribute.
     */
    public Date getCreateDate()
    {
        return _createDate;
    }

    /**
     * Sets value of date create attribute.
     * 
     * @param createDate
     *            Value of date create attribute.
     */
    public void setCreateDate(Date createDate)
    {
        this._createDate = createDate;
    }

    @Override
    public Date getCreationDate()
    {
        // Same field as getCreateDate, exposed under the interface's name.
        return _createDate;
    }

    @Override
    public String getDescription()
    {
        return null;
    }
    
    @Override
    public String getFileName()
    {
        return _fileName;
    }
    
    @Override
    public void setFileName(String fileName)
    {
        // Like setPath, this does not call modified(), so a changed file name alone does not mark
        // the entity as changed.
        _fileName = fileName;
    }
    
    @Override
    public String getFileType()
    {
        return _fileType;
    }
    
    /**
     * Sets value of file type attribute.
     * 
     * @param fileType
     *          Value of file type attribute.
     *          
     * @throws Exception
     *           Modify exception.
     */
    public void setFileType(String fileType)
        throws Exception
    {
        this._fileType = fileType;
        // The field is assigned before modified(), so the entity is flagged only after it holds
        // the new type.
        this.modified();
    }
    
    /**
     * Gets value of value id attribute.
     * 
     * @return Value of value id attribute.
     */
    public Integer getId()
    {
        return _id;
    }

    /**
     * Sets value of value id attribute.
     * 
     * @param id
     *            Value of value id attribute.
     * @throws Exception
     *             Modify exception.
     */
    public void setId(Integer id)
        throws Exception
    {
        this._id = id;
        this.modified();
    }

    @Override
    public String getName()
    {
        return _name;
    }

    /**
     * Sets value of value name attribute.
     * 
     * @param name
     *            Value of value name attribute.
     * @throws Exception
     *             Modify exception.
     */
    public void setName(String name)
        throws Exception
    {
        this._name = name;
        this.modified();
    }

    @Override
    public String getPath()
    {
        // Lazily resolved when no path was set. The file is looked up in the entity's directory
        // under a name formed from the id, e.g. id 15 gives file name "15". The path is cached
        // only when a file is found, so a missing file is searched for again on every call.
        if (_path == null)
        {
            File directory = ExternalFileManager.getInstance().getDirectory("dbo_SurveySectionEntryBinaryValue");
            // _id must not be null here, since toString on a null Integer throws
            // NullPointerException.
            File file = ExternalFileManager.getInstance().getFileByFileName(directory, _id.toString());
            
            if (file != null)
            {
                _path = file.getAbsolutePath();
            }
        }
        
        return _path;
    }
    
    @Override
    public void setPath(String path)
    {
        // Neither calls modified() nor involves the id. A path set here replaces the lazy lookup
        // in getPath without marking the entity changed.
        _path = path;
    }
    
    @Override
    public Integer getSequence()
    {
        return _sequence;
    }
    
    @Override
    public void setSequence(Integer sequence)
        throws Exception
    {
        _sequence = sequence;
        // Unlike setPath and setFileName, a sequence change does mark the entity as modified.
        this.modified();
        
    }

    @Override
    public Integer getSize()
    {
        return _size;
    }
    
    /**
     * Sets value of size attribute.
     * 
     * @param size
     *          Value of size attribute.
     * @throws Exception
     *          Modify exception.
     */
    public void setSize(Integer size)
        throws Exception
    {
        this._size = size;
        this.modified();
    }

    /**
     * Gets value of survey section entry id attribute.
     * 
     * @return Value of survey section entry id attribute.
     */
    public Integer getSurveySectionEntryId()
    {
        return _surveySectionEntryId;
    }

    /**
     * Sets value of survey section entry id attribute.
     * 
     * @param surveySectionEntryId
     *            Value of survey section entry id attribute.
     * @throws Exception
     *             Modify exception.
     */
    public void setSurveySectionEntryId(Integer surveySectionEntryId)
        throws Exception
    {
        this._surveySectionEntryId = surveySectionEntryId;
        this.modified();
    }
    
    @Override
    public Bitmap getThumbnail()
    {
        return _thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail)
        throws Exception
    {
        this._thumbnail = thumbnail;
        // Even a thumbnail change marks the entity as modified, although the bitmap is only held
        // in memory here.
        this.modified();
    }

    @Override
    public Integer getTypeId()
    {
        return EntityType.SurveySectionEntryBinaryValue.getValue();
    }

    public byte[] getValue()
        throws Exception
    {
        // Reads the bytes from the repository by id on every call. Nothing is cached, so each call
        // costs a repository read.
        SurveySectionEntryBinaryValueRepository repository = new SurveySectionEntryBinaryValueRepository(null);
        return repository.getValue(_id);
    }

    @Override
    public boolean isDeleted()
    {
        return this.getState() == EntityState.Deleted;
    }

    @Override
    public boolean isExternalFile()
    {
        return false;
    }
    
    /**
     * Photo from default property.
     * 
     * @return True if this photo come from templete, false otherwise.
     */
    public boolean isPhotoFromDefault()
    {
        return _photoFromDefault;
    }

    public void setPhotoFromDefault(boolean photoFromDefault)
    {
        // Held in memory only; no modified() call follows.
        this._photoFromDefault = photoFromDefault;
    }
    
    /**
     * Marks the value as deleted; the argument is ignored.
     * 
     * @param value
     *          Value determining if is deleted.
     */
    @Override
    public void setIsDeleted(boolean value)
    {
        this.setState(EntityState.Deleted);
    }
    
    /**
     * Sets survey definition id.
     * 
     * @param surveyDefinitionId
     *          New value.
     */
    public void setSurveyDefinitionId(int surveyDefinitionId)
    {
        _surveyDefinitionId = surveyDefinitionId;
    }
    
    /**
     * Sets SurveySectionEntryDefinition value.
     * 
     * @param surveySectionEntryDefinitionId
     *          New value.
     */
    public void setSurveySectionEntryDefinitionId(Integer surveySectionEntryDefinitionId)
    {
        // The int field unboxes the argument, so passing null throws NullPointerException.
        _surveySectionEntryDefinitionId = surveySectionEntryDefinitionId;
    }

}
