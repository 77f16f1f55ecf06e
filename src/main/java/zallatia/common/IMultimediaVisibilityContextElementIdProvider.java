/*
 * Maps an EntityData record to an Integer id, failing with LibraryException.
 */
package zallatia.common;

import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

public interface IMultimediaVisibilityContextElementIdProvider {
    Integer getMultimediaVisibilityContextElementId(EntityData entityData) throws LibraryException;
}
