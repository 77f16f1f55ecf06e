/*
 * Creates, from a data source, the EntityData that holds the primary key for an image column.
 */
package zallatia.controls.multirowlist;

import zallatia.common.entity.EntityData;
import zallatia.datasource.IDataSource;

/**
 * Interface for column with images.
 */
public interface IImageCollectionProvider {

    EntityData createPrimaryKeyEntityData(IDataSource datasource);
}
