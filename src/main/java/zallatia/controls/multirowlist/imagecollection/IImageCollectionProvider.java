/*
 * Declares a single method that builds an EntityData from a supplied IDataSource.
 */
package zallatia.controls.multirowlist.imagecollection;

import zallatia.common.entity.EntityData;
import zallatia.datasource.IDataSource;

public interface IImageCollectionProvider
{
    EntityData createPrimaryKeyEntityData(IDataSource dataSource);
}
