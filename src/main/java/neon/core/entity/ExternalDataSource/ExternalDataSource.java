/*
 * Holds the settings of an external data source as an entity element: absolute path, numeric id,
 * file type, mapping text, raw source bytes and source type. Each has a plain getter and setter
 * with no checks, and every instance starts in the New state and shares one Entity descriptor.
 */
package neon.core.entity.ExternalDataSource;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import neon.core.entity.EntityType;

public class ExternalDataSource extends EntityElement
{
    private static final Entity _entity;
    static
    {
        // Built once at class load from the numeric value of the ExternalDataSource entity type,
        // then passed to every instance by the constructor.
        _entity = new Entity(EntityType.ExternalDataSource.getValue());
    }


    private String _absolutePath;
    private Integer _externalDataSourceId;
    private String _fileType;
    private String _mapping;
    private byte[] _source;
    private String _sourceType;

    public ExternalDataSource()
    {
        super(EntityState.New, _entity);
    }

    public String getAbsolutePath()
    {
        return _absolutePath;
    }

    public void setAbsolutePath(String value)
    {
        _absolutePath = value;
    }

    public Integer getExternalDataSourceId()
    {
        return _externalDataSourceId;
    }

    public void setExternalDataSourceId(Integer value)
    {
        _externalDataSourceId = value;
    }

    public String getFileType()
    {
        return _fileType;
    }

    public void setFileType(String value)
    {
        _fileType = value;
    }

    public String getMapping()
    {
        return _mapping;
    }

    public void setMapping(String value)
    {
        _mapping = value;
    }

    public byte[] getSource()
    {
        return _source;
    }

    public void setSource(byte[] value)
    {
        // The array is stored as given, so later changes made by the caller show through
        // getSource.
        _source = value;
    }

    public String getSourceType()
    {
        return _sourceType;
    }

    public void setSourceType(String value)
    {
        _sourceType = value;
    }
}
