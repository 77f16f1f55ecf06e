/*
 * A photo file that represents a signature image: it is stored in PNG format and can delete its
 * own file from disk.
 */
package mobile.touch.controls.signaturebag;

import android.graphics.Bitmap;

import zallatia.common.Date;
import zallatia.common.controller.photo.PhotoFile;

import java.io.File;

public class SignatureFile
        extends PhotoFile
{
    //region Constructor

    public SignatureFile(String        path,
                       Bitmap        thumbnail,
                       String        fileName,
                       long          fileSize,
                       String        fileType,
                       Date lastModifiedDate)
    {
        super(path, thumbnail, fileName, fileSize, fileType, lastModifiedDate, null);

        // Overrides the compression format set by PhotoFile, so signature bitmaps are written as
        // PNG.
        _compressFormat = Bitmap.CompressFormat.PNG;
    }

    //endregion

    //region Public Methods

    public void deleteFile()
    {
        // The file name is _fileName followed directly by _fileType; for example, "sig" and ".png"
        // give "sig.png" inside the _path directory.
        File file = new File(_path, _fileName+_fileType);
        file.delete();
    }

    //endregion
}
