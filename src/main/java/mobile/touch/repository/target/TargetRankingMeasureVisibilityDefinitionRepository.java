/*
 * Reads which ranking measures are visible for one ranking definition. findMeasureVisibility runs
 * a parameterised select on the visibility definition table and maps each returned measure id to a
 * TargetRankingMeasure through its getType lookup.
 */
package mobile.touch.repository.target;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.target.TargetRankingMeasure;

import neon.core.repository.GenericBaseDbEntityRepository;

public class TargetRankingMeasureVisibilityDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String SelectForDefinitionIdQuery =
            "select TargetRankingMeasureId " +
            "from dbo_TargetRankingMeasureVisibilityDefinition " +
            "where TargetRankingDefinitionId=@TargetRankingDefinitionId";

    public TargetRankingMeasureVisibilityDefinitionRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }

    /**
     * Returns the measures in reader order, one per row, with no de-duplication. A definition with
     * no rows gives an empty list, never null.
     */
    public List<TargetRankingMeasure> findMeasureVisibility(Integer targetRankingDefinitionId)
            throws LibraryException
    {
        ArrayList<TargetRankingMeasure> result = new ArrayList<>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        query.setQueryTemplate(SelectForDefinitionIdQuery);

        parameterList.add(new DbParameterSingleValue("@TargetRankingDefinitionId", DbType.Integer, targetRankingDefinitionId));

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        try
        {
            // Resolved once before the loop because the column position is the same for every row.
            int targetRankingMeasureIdOrdinal = reader.getOrdinal("TargetRankingMeasureId");

            Integer targetRankingMeasureId;
            // nextResult advances to the next row here and returns false when the rows run out.
            while (reader.nextResult())
            {
                targetRankingMeasureId = reader.getInt32(targetRankingMeasureIdOrdinal);

                result.add(TargetRankingMeasure.getType(targetRankingMeasureId));
            }
        }
        finally
        {
            // Placed in finally so the reader is closed even when getType or a column read throws.
            reader.close();
        }

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }
}
