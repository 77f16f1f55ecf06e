/*
 * Contract for filling a data source with the selectable items of one activity kind, given entity
 * data and integer parameters.
 */
package mobile.touch.repository.lackactivity;

import zallatia.common.entity.EntityData;
import zallatia.datasource.IDataSource;

public interface ILackActivityTypeRepository
{
    public void fillDataSource(IDataSource dataSource, EntityData entityData, Integer[] parameter) throws Exception;

}
