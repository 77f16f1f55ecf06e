/*
 * Base for entity repositories that compose their own SQL: bindParameters turns the keys of an
 * EntityIdentity into a where clause plus matching text parameters, the createParameter overloads
 * wrap single- and multi-value parameter construction, and getUniqueId takes the next id for a
 * table from TablePoolRepository.
 */
package neon.core.repository;

import android.support.annotation.Nullable;

import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterMultiValue;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.repository.DbEntityRepository;

import java.util.List;
import java.util.Map;

import neon.core.entity.TablePool;

public abstract class GenericBaseDbEntityRepository<TEntity> extends DbEntityRepository<TEntity> {

    //region Constructor

    public GenericBaseDbEntityRepository(RepositoryIdentity identity) throws Exception {
        super(identity);
    }

    //endregion Constructor

    //region Protected Methods

    protected String bindParameters(String queryString, EntityIdentity entityIdentity, List<DbParameter> parameterList) {
        return bindParameters(queryString, entityIdentity, parameterList, null);
    }

    protected String bindParameters(String queryString, EntityIdentity entityIdentity, List<DbParameter> parameterList, @Nullable String tableAlias) {

        StringBuilder query = new StringBuilder(queryString);
        Map<String, Object> keyMap;
        int addAdditionalAnd;
        String name;

        keyMap = entityIdentity.getKeys();

        if (!keyMap.isEmpty()) {
            query.append(" where ");
            addAdditionalAnd = 0;
            StringBuilder paramBuilder = new StringBuilder();

            for (Map.Entry<String, Object> item : keyMap.entrySet()) {
                name = item.getKey();

                // Post-increment: the first key gets no " and ", each later key does.
                if (addAdditionalAnd++ > 0)
                    query.append(" and ");

                if(tableAlias != null && !tableAlias.isEmpty())
                    query.append(tableAlias).append(".");

                query.append(name).append(" = @").append(name);

                Object value = item.getValue();
                paramBuilder.setLength(0);
                paramBuilder.append("@").append(name);
                // Every key value is bound as DbType.Text through toString; a null value stays
                // null.
                DbParameterSingleValue identifier = createParameter(paramBuilder.toString(), DbType.Text, value == null ? null : value.toString());
                parameterList.add(identifier);
            }
        }

        return query.toString();
    }

    protected final DbParameterSingleValue createParameter(String name, DbType type, Object value) {
        DbParameterSingleValue parameter = new DbParameterSingleValue(name, type, value);
        return parameter;
    }

    protected final DbParameterMultiValue createParameter(String name, DbType type) {
        DbParameterMultiValue parameter = new DbParameterMultiValue(name, type);
        return parameter;
    }

    protected int getUniqueId(String tableName) throws Exception {
        // A new TablePoolRepository with a null identity is made on every call.
        TablePoolRepository repository = new TablePoolRepository(null);
        TablePool pool = repository.getNextUniqueId(tableName);

        int id = pool.getTableUniqueId();

        return id;
    }

    //endregion Protected Methods

}
