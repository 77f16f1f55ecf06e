/*
 * Read-only repository for thresholds and threshold set names. find builds a select over
 * dbo_Threshold from the given identity, maps the first row into a Threshold through a name-based
 * column index, and marks it Unchanged. modify accepts only entities in that Unchanged state and
 * rejects all others, so entities from find can pass through it but nothing is ever written.
 * getThresholdSetName runs a separate scalar query for one set's name.
 */
package mobile.touch.repository.attribute;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.attribute.Threshold;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ThresholdRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    //#region Constants

    private static final String SelectQuery = "select ColorRGB, Name, ThresholdId, ThresholdSetId from dbo_Threshold";
    /**
     * Looks up one set's name by its id; used only by getThresholdSetName.
     */
    private static final String SelectThresholdSetNameQuery = "select Name from dbo_ThresholdSet where ThresholdSetId = @ThresholdSetId";

    //#endregion
    //#region Constructors

    public ThresholdRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    //#endregion

    //#region Functions

    @Override
    public EntityElement find(EntityIdentity entityDefinition) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The inherited bindParameters produces the final query text from SelectQuery and
        // entityDefinition, with parameterList passed in to be filled; both are then set on the
        // query.
        String queryString = bindParameters(SelectQuery, entityDefinition, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        Threshold entity = null;

        // The labelled break stops after the first row, so at most one Threshold is built, and
        // null is returned when the reader has no rows.
        reader: while (reader.nextResult())
        {
            // Ordinals are looked up by column name, so the order of columns in SelectQuery does
            // not matter.
            int[] indexTable = createIndexTable(reader);
            entity = createEntity(reader, indexTable);
            // Marking the entity Unchanged lets it pass through modify, which rejects every other
            // state.
            entity.setState(EntityState.Unchanged);

            break reader;
        }

        reader.close();

        return entity;
    }

    /**
     * Returns the set name read by executeScalar and cast to String.
     */
    public String getThresholdSetName(Integer thresholdSetId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectThresholdSetNameQuery);

        query.addSingleParameter("@ThresholdSetId", DbType.Integer, thresholdSetId);

        String result = (String)_connector.executeScalar(query);

        return result;
    }

    @Override
    public EntityElement modify(EntityElement entity) throws Exception
    {
        // Deleted, Changed and New states all throw the same "cannot be modified" error.
        switch (entity.getState())
        {
            case Deleted:
                throw new LibraryException(
                        Dictionary.getInstance().translate("ED876AAC-75E3-4989-8479-12F77478AD68", "Encja nie może zostać zmodyfikowana.",
                                ContextType.Error));
            case Changed:
                throw new LibraryException(
                        Dictionary.getInstance().translate("ED876AAC-75E3-4989-8479-12F77478AD68", "Encja nie może zostać zmodyfikowana.",
                                ContextType.Error));
            case New:
                throw new LibraryException(
                        Dictionary.getInstance().translate("ED876AAC-75E3-4989-8479-12F77478AD68", "Encja nie może zostać zmodyfikowana.",
                                ContextType.Error));
            // Unchanged entities are returned as they are, with no database write.
            case Unchanged:
            {
                return entity;
            }
            // Any state not listed above gets the separate "unsupported state" error.
            default:
            {
                throw new LibraryException(Dictionary.getInstance().translate("6362D3AE-889F-42FB-B7EB-992F1956770A", "Nieobsługiwany stan encji.",
                        ContextType.Error));
            }
        }
    }

    /**
     * Colour and name use the nullable readers, so either may be null; the two ids use the
     * non-null Int32 reader.
     */
    private Threshold createEntity(IDataReader reader, int[] indexTable)
    {
        Integer colorRGB = reader.getNInt32(indexTable[0]);
        String name = reader.getNString(indexTable[1]);
        Integer thresholdId = reader.getInt32(indexTable[2]);
        Integer thresholdSetId = reader.getInt32(indexTable[3]);

        Threshold result = new Threshold(thresholdId, thresholdSetId, name, colorRGB);

        return result;
    }

    /**
     * The index positions 0 to 3 must stay in step with the indexes read in createEntity: colour,
     * name, threshold id, then set id.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = { reader.getOrdinal("ColorRGB"), reader.getOrdinal("Name"), reader.getOrdinal("ThresholdId"),
                reader.getOrdinal("ThresholdSetId") };

        return result;
    }

    //#endregion
}
