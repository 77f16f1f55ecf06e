/*
 * Loads one consumer promotion activity type from dbo_ConsumerPromotionActivityType by entity
 * identity. find passes the base select and the identity to the inherited bindParameters, runs the
 * result on the inherited connector and maps the first returned row to a
 * ConsumerPromotionActivityType. It returns null when no row comes back. modify writes nothing and
 * hands the item back.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ConsumerPromotionActivityTypeRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * The select has no where clause of its own; bindParameters builds the final query text and
     * the parameter list from the entity identity.
     */
    private static final String SelectQuery =
            "select " +
                    "\tConsumerPromotionActivityTypeId, " +
                    "\tName, " +
                    "\tDescription, " +
                    "\tRequiresQuantity, " +
                    "\tIsSingleDay,  " +
                    "\tPeriodTypeId " +
                    "from " +
                    "\tdbo_ConsumerPromotionActivityType";

    /**
     * Creates an instance of consumer promotion activity type repository.
     *
     * @param repositoryIdentity Repository identity.
     */
    public ConsumerPromotionActivityTypeRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> queryParameters = new ArrayList<DbParameter>();

        // bindParameters fills queryParameters, so the list is attached to the query only after
        // this call.
        String queryString = bindParameters(SelectQuery, entityIdentity, queryParameters);

        dbQuery.setQueryTemplate(queryString);
        dbQuery.setParameterList(queryParameters);

        IDataReader dataReader = _connector.executeReader(dbQuery);

        ConsumerPromotionActivityType activityType = null;

        // Only the first row is read and any further rows are ignored; ordinals are looked up by
        // column name, so column order in the select does not matter.
        if (dataReader.nextResult())
        {
            int consumerPromotionActivityTypeIdIndex = dataReader.getOrdinal("ConsumerPromotionActivityTypeId");
            int nameIndex = dataReader.getOrdinal("Name");
            int descriptionIndex = dataReader.getOrdinal("Description");
            int requiresQuantityIndex = dataReader.getOrdinal("RequiresQuantity");
            int isSingleDayIndex = dataReader.getOrdinal("IsSingleDay");
            int periodTypeIdIndex = dataReader.getOrdinal("PeriodTypeId");

            int consumerPromotionActivityTypeId = dataReader.getInt32(consumerPromotionActivityTypeIdIndex);
            String name = dataReader.getString(nameIndex);
            // Description and PeriodTypeId use the getN readers, and PeriodTypeId goes into an
            // Integer rather than an int.
            String description = dataReader.getNString(descriptionIndex);
            boolean requiresQuantity = dataReader.getBoolean(requiresQuantityIndex);
            boolean isSingleDay = dataReader.getBoolean(isSingleDayIndex);
            Integer periodTypeId = dataReader.getNInt32(periodTypeIdIndex);

            activityType = new ConsumerPromotionActivityType(
                    consumerPromotionActivityTypeId,
                    name,
                    description,
                    requiresQuantity,
                    isSingleDay,
                    periodTypeId);
        }

        // The reader is closed on both the found and the not-found path before returning.
        dataReader.close();

        return activityType;
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        // Nothing is saved; the same instance is returned.
        return item;
    }

}
