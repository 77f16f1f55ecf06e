/*
 * Permission contract: clears a cache, checks a field value against a record permission id and
 * validates a data source.
 */
package neon.core.entity;

import zallatia.datasource.IDataSource;

public interface IEntityElementPermission
{
	void clearCache();
	
    boolean isValidParameterPermission(Integer dataSourceRecordPermissionId, Integer fieldValue) throws Exception;
    
    void validateDataSource(IDataSource dataSource) throws Exception;
}
