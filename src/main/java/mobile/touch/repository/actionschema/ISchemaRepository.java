/*
 * Contract for filter lists that load their choices into an IDataSource from their dependency
 * entity data.
 */
package mobile.touch.repository.actionschema;

import zallatia.common.entity.EntityData;
import zallatia.datasource.IDataSource;

public interface ISchemaRepository
{
    void fillDataSource(IDataSource dataSource, EntityData dependencyEntityData)
            throws Exception;
}
