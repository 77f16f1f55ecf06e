/*
 * Contract for loading a file collection for an object and a bitmap by id, plus a call to clear
 * cached data.
 */
package zallatia.common.service.binary;

import android.graphics.Bitmap;

public interface IBinaryService
{
    BinaryFileCollection getCollection(Integer objectId, Integer collectionId, Integer size, Integer flags, Integer typeFlags) throws Exception;

    Bitmap getBitmap(Integer id) throws Exception;

    void clearCache();
}
