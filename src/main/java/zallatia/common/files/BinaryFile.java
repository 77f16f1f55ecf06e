/*
 * Holds the metadata of one stored binary file as an IBinaryFile: ids, type, name, extension,
 * size, description, extra info, creation date and photo history context. The path is resolved
 * lazily through BinaryFileTools the first time it is read and then cached. hasValue caches
 * whether that resolution produced a path. getBitmap loads the image through the BitmapManager
 * singleton from the stored path, while the thumbnail is a separate bitmap set from outside.
 * Equality uses the id and type id when both ids exist, otherwise the stored path.
 */
package zallatia.common.files;

import android.graphics.Bitmap;

import zallatia.common.Date;
import zallatia.common.IPhotoHistoryContext;
import zallatia.common.bitmap.BitmapManager;

public class BinaryFile implements IBinaryFile{
    public BinaryFile(
            Integer id, 
            Integer typeId,
            String name, 
            BinaryFileType binaryFileType, 
            String path,
            int size, 
            String extension, 
            String description,
            IPhotoHistoryContext photoHistoryContext, 
            boolean isExternalFile,
            String binaryFileExtraInfo, 
            Date creationDate) {
        
        super();
        this._id = id;
        this._typeId = typeId;
        this._name = name;
        this._binaryFileType = binaryFileType;
        this._path = path;
        this._size = size;
        this._extension = extension;
        this._photoHistoryContext = photoHistoryContext;
        this._isExternalFile = isExternalFile;
        this._binaryFileExtraInfo = binaryFileExtraInfo;
        this._creationDate = creationDate;
        this._description = description;
    }
    
    /**
     * Delegates with size 0 and isExternalFile false.
     */
    public BinaryFile(
            Integer id, 
            Integer typeId,
            String name, 
            BinaryFileType binaryFileType, 
            String path,
            String extension,
            String description,
            IPhotoHistoryContext photoHistoryContext,
            String binaryFileExtraInfo, 
            Date creationDate) {
        
        this(id, typeId, name, binaryFileType, path, 0, extension,description, photoHistoryContext, false, binaryFileExtraInfo, creationDate);
    }
    
    private int _size;
    private String _name;
    private String _path;
    private String _extension;
    private Integer _id;
    private Integer _typeId;
    private BinaryFileType _binaryFileType;
    private IPhotoHistoryContext _photoHistoryContext;
    private boolean _isExternalFile;
    private String _binaryFileExtraInfo;
    private Date _creationDate;
    private Bitmap _thumbnail;
    /**
     * Null means not yet computed, and hasValue fills it on first use.
     */
    private Boolean _hasValue;
    private String _description;

    @Override
    public Integer getBinaryFileId() {
        return _id;
    }

    @Override
    public Integer getAttributeValueTypeId() {
        return _typeId;
    }
    
    /**
     * Nazwa pliku bez rozszerzenia
     */
    @Override
    public String getFileName() {
        return null;
    }

    /*
     * Nazwa pliku bez rozszerzenia
     */
    @Override
    public void setFileName(String fileName) {
        
    }
    
    public String getName() {
        return _name;
    }
    
    /**
     * Runs only while the name is null and a path can be obtained, which may trigger the lazy
     * lookup. It takes the text after the last slash, so "/a/b/photo.jpg" gives "photo.jpg", and a
     * path without a slash gives lastIndexOf -1 and keeps the whole path.
     */
    public void createNameFromPath() throws Exception {
        if ( this._name==null ) {
            String path = getPath();
            if ( path != null ) {
                int lastSlashPos = path.lastIndexOf("/");
                
                this._name = path.substring(lastSlashPos+1);
            }
        }
    }
    
    public void setName(String name) {
        this._name = name;
    }
    
    @Override
    public String getPath() {
        // Path kalkulowalny "w locie", dlatego nie trzeba go inicjowac w konstruktorze.
        if (this._path == null) {
        	// A null result is not cached, so the lookup repeats on every call until it returns a
        	// path.
        	this._path = BinaryFileTools.lookupBinaryFilePath(this);
        }
        
        return this._path;
    }
   
    public void setPath(String path) {
        this._path = path;
    }

    public String getExtension() {
        return this._extension;
    }

    public String getFullName() {
        // No separator is inserted, so "scan" and ".pdf" give "scan.pdf" only when the extension
        // carries the dot, and a null part appears as the text null.
        return this._name + this._extension;
    }
    
    @Override
    public String getFileType() {
        return _extension;
    }

    @Override
    public int hashCode() {
        // Files without an id all hash to 0, matching equals, which compares them by path.
        return this._id == null ? 0 : this._id;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        
        if (o != null) {
            if (o == this) {
                result = true;
            } else if (this.getClass() == o.getClass()) {
                BinaryFile src = (BinaryFile) o;
                
                // typeId is compared only when both sides have one. If either id is null, the raw
                // _path fields are compared without a lookup, and a null src._path never matches.
                if(src._id != null && this._id != null)
                {
                	// With ids 5 and 5, typeIds 2 and 3 give false, while a null typeId on either
                	// side leaves the result true.
                	result = src._id.equals(this._id);
                	
                	if(result && src._typeId != null && this._typeId != null) // Dokładniej po typie
                    {
    	               	result = src._typeId.equals(this._typeId);
                    }
                }
                else
                {
                	result = src._path != null && src._path.equals(this._path);
                }
            }
        }
        
        return result;
    }

    @Override
    public BinaryFileType getBinaryFileType() {
        return this._binaryFileType;
    }

    @Override
    public Integer getSequence() {
        return null;
    }
    
    @Override
    public void setSequence(Integer index) throws Exception {
        
    }

    @Override
    public Integer getTypeId() {
        return this._typeId;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public void setIsDeleted(boolean isDeleted) {
        
    }

    @Override
    public Integer getSize() {
        // Autoboxed from the int field, so it is never null, and it is 0 for objects built with
        // the shorter constructor.
        return this._size;
    }

    public IPhotoHistoryContext getPhotoHistoryContext() {
        return _photoHistoryContext;
    }

    @Override
    public boolean isExternalFile() {
        return this._isExternalFile;
    }

    @Override
    public String getBinaryFileExtraInfo() {
        return this._binaryFileExtraInfo;
    }

    @Override
    public Bitmap getThumbnail() {
        return _thumbnail;
    }
    
    public void setThumbnail(Bitmap thumbnail) {
        this._thumbnail = thumbnail;
    }
    
    public Bitmap getBitmap()
    {
    	// Reads the raw field and does no lookup, so it returns null until a path is set or
    	// getPath has resolved one.
    	if(this._path == null)
    	{
    		return null;
    	}
    	
    	return BitmapManager.getInstance().loadBitmap(this._path);
    }   

    public boolean hasValue() {
        // The first call may trigger the path lookup, and its result is kept even if a path
        // appears later. setHasValue(null) makes the next call compute it again.
        if (_hasValue == null) {
            _hasValue = getPath() != null;
        }
        
        return _hasValue;
    }
    
    public void setHasValue(Boolean hasValue) {
        this._hasValue = hasValue;
    }

    @Override
    public Date getCreationDate() {
        return this._creationDate;
    }

    @Override
    public String getDescription() {
        return this._description;
    }
 }
