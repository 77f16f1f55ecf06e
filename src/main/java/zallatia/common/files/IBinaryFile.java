/*
 * Defines the read side of a stored binary file attached to an item, plus a few setters for its
 * order, name, path and deleted flag. Its type is given both as a raw type id and as a
 * BinaryFileType.
 */
package zallatia.common.files;

import android.graphics.Bitmap;

import zallatia.common.Date;

public interface IBinaryFile extends IContentItem {

    Integer getBinaryFileId();

    Integer getTypeId();

    String getFileName();

    Integer getAttributeValueTypeId();

    Date getCreationDate();

    Integer getSequence();

    String getDescription();

    public String getBinaryFileExtraInfo();

    boolean isDeleted();

    void setIsDeleted(boolean isDeleted);

    Bitmap getThumbnail();

    public void setSequence(Integer value)
            throws Exception;

    public void setFileName(String value);

    /**
     * Declared to throw, so callers must handle failure when a name is derived from the path.
     */
    void createNameFromPath() throws Exception;

    String getFileType();

    Integer getSize();

    String getName();

    String getPath();

    void setPath(String path);

    public boolean equals(Object obj);

    boolean isExternalFile();

    BinaryFileType getBinaryFileType();
}
