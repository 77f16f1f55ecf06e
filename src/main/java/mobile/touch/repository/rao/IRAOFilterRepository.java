/*
 * Contract for repositories that fill a data source from parameter context values.
 */
package mobile.touch.repository.rao;

import zallatia.common.entity.EntityData;
import zallatia.datasource.IDataSource;

public interface IRAOFilterRepository
{
    void fillDataSource(IDataSource dataSource, EntityData parametersContext)
        throws Exception;
}
