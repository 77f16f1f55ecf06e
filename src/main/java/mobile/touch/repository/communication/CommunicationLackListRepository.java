/*
 * Supplies the list of communication lack reasons and checks whether a chosen reason is allowed.
 * Narrowing uses a union query that tags each reason with a Sequence tier. Tier 0 holds reasons
 * assigned to the given entity and element, tier 1 those assigned to the entity with no element,
 * and tier 2 every reason; the result is ordered by Sequence. getData and canSetLackReason narrow
 * in the same way: rows whose availability rule set fails are dropped, then only the lowest
 * Sequence tier left over is kept. The database connector is fetched once in the constructor and
 * shared by both methods.
 */
package mobile.touch.repository.communication;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

import neon.core.repository.GenericDataDbRepository;
import neon.core.rules.RulesChecker;

public class CommunicationLackListRepository extends GenericDataDbRepository
{
    /**
     * Returns every reason with a constant Sequence of 2, so its columns have the same shape as
     * the assignment query.
     */
    private static final String SelectAllLackReasonsQuery =
             "select \n" +
             "clr.CommunicationLackReasonId, clr.Name, clr.AvailabilityRuleSetId, 2 as Sequence \n" +
             "from \n" +
             "dbo_CommunicationLackReason clr";

    /**
     * The same reason can appear in several tiers, because union removes only identical rows and
     * rows with a different Sequence differ. "order by 4" sorts by the Sequence column, which the
     * tier logic in both methods relies on.
     */
    private static final String SelectLackReasonsFromAssignmentQuery =
      "select \n" +
      "clr.CommunicationLackReasonId as CommunicationLackReasonId, clr.Name as Name, clr.AvailabilityRuleSetId as AvailabilityRuleSetId, 0 as Sequence \n" +
      "from \n" +
      "dbo_CommunicationLackReason clr \n" +
      "left join dbo_CommunicationLackReasonAssignment clra on clr.CommunicationLackReasonId=clra.CommunicationLackReasonId \n" +
      "where \n" +
      "clra.EntityId = @EntityId and clra.EntityElementId = @EntityElementId \n" +
      "union \n" +
      "select \n" +
      "clr.CommunicationLackReasonId, clr.Name, clr.AvailabilityRuleSetId, 1 as Sequence \n" +
      "from \n" +
      "dbo_CommunicationLackReason clr \n" +
      "left join dbo_CommunicationLackReasonAssignment clra on clr.CommunicationLackReasonId=clra.CommunicationLackReasonId \n" +
      "where \n" +
      "clra.EntityId = @EntityId and clra.EntityElementId is null \n" +
      "union \n" +
      "select \n" +
      "clr.CommunicationLackReasonId, clr.Name, clr.AvailabilityRuleSetId, 2 as Sequence \n" +
      "from \n" +
      "dbo_CommunicationLackReason clr \n" +
      "order by 4";

    private static final Entity CommunicationEntity = EntityType.Communication.getEntity();
    private static final Entity EntityEntity = EntityType.Entity.getEntity();

    //Columns definitions
    private static final int CommunicationLackReasonIdColumnIndex = 0;
    /**
     * The column indexes follow the select order: id, name, rule set id, Sequence.
     */
    private static final int AvailabilityRuleSetIdColumnIndex = 2;
    private static final int SequenceColumnIndex = 3;

    private IDbConnector _connector = null;

    public CommunicationLackListRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
        // Any failure to get the connector makes construction itself throw.
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    /**
     * A null id or -1 means no reason is chosen, which is always accepted. Otherwise the reason
     * must be among the rule-passing rows of the lowest surviving tier for the given entity and
     * element. Rule sets are evaluated against contextEntity.
     */
    public boolean canSetLackReason(Integer lackReasonId, Integer entityId, Integer entityElementId, IEntityElement contextEntity) throws Exception
    {
        boolean isValid = false;

        if (lackReasonId == null || lackReasonId == -1)
        {
            isValid = true;
        }
        else
        {
            isValid = false;

            List<DbParameter> parametersList = new ArrayList<DbParameter>();

            DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
            parametersList.add(entityIdParam);

            DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
            parametersList.add(entityElementIdParam);

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(SelectLackReasonsFromAssignmentQuery);
            query.setParameterList(parametersList);

            IDataReader reader = _connector.executeReader(query);

            // Reads the rows one at a time and stops at the first match, so it never loads the
            // whole result.
            RulesChecker rulesChecker = new RulesChecker(contextEntity);

            int minSequence = -1;

            //sprawdzamy czy w danej liscie wystepuje wybrany ID oraz czy spelnione sa reguly
            while (isValid == false && reader.read() == true)
            {
                // Comparing this int with the Integer lackReasonId below unboxes it, which is safe
                // because null was excluded above.
                int idColValue = reader.getInt32(CommunicationLackReasonIdColumnIndex);
                Integer availabilityRuleSetIdColValue = reader.getNInt32(AvailabilityRuleSetIdColumnIndex);
                int sequenceCol = reader.getInt32(SequenceColumnIndex);

                if (availabilityRuleSetIdColValue != null)
                {
                    // A row whose rule set fails is skipped before it can set the tier, so the
                    // tier is taken from the first row that passes.
                    if (rulesChecker.getRulesResult(availabilityRuleSetIdColValue) == false)
                    {
                        continue;
                    }
                }

                // -1 works as "not yet set" because Sequence values are only 0, 1 or 2.
                if (minSequence == -1) //w pierwszym kroku ustalamy kontekst wyszukiwania (EntityElementId lub EntityId lub brak kontekstu)
                {
                    minSequence = sequenceCol;
                    if (idColValue == lackReasonId)
                    {
                        isValid = true;
                    }
                    else
                    {
                        isValid = false;
                    }
                }
                else //w kolejnych krokach sprawdzamy tylko przyczyny z tej samej grupy
                {
                    // Rows arrive sorted by Sequence, so this only admits rows of the first tier.
                    // For example, with reason 5 in tier 0 and reason 7 only in tier 2, choosing 7
                    // returns false.
                    if (sequenceCol <= minSequence)
                    {
                        if (idColValue == lackReasonId)
                        {
                            isValid = true;
                        }
                        else
                        {
                            isValid = false;
                        }
                    }
                }
            }

            reader.close();
        }

        return(isValid);
    }

    /**
     * Filters by assignment and rules only when the AlwaysCheck value is true or the communication
     * is in progress. Otherwise every reason is returned without any rule filtering. The sort and
     * filter arguments are not used by this method.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filters) throws Exception
    {
        IData data = null;

        Communication communication = (Communication)entityData.getFirstElement(CommunicationEntity);
        Boolean alwaysCheckEntityElement = (Boolean)entityData.getValue(EntityEntity, "AlwaysCheck");

        boolean getLackReasonFromList = false;

        if ((alwaysCheckEntityElement != null && alwaysCheckEntityElement == true) || (communication != null && communication.isInProgress() == true))
        {
            getLackReasonFromList = true;
        }
        
        List<DbParameter> parametersList = new ArrayList<DbParameter>();
        
        String queryTemplate = null;

        if (getLackReasonFromList == true)
        {
            queryTemplate = SelectLackReasonsFromAssignmentQuery;

            Integer entityId = (Integer)entityData.getValue(EntityEntity, "EntityId");
            // Either id may be null; a null element id makes the first union branch match nothing,
            // so narrowing starts from tier 1.
            Integer entityElementId = (Integer)entityData.getValue(EntityEntity, "EntityElementId");
            
            DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
            parametersList.add(entityIdParam);
            
            DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
            parametersList.add(entityElementIdParam);
        }
        else //pobieram wszystkie rekordy
        {
            queryTemplate = SelectAllLackReasonsQuery;
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parametersList);

        // If the connector returns no table, the method returns null.
        DataTable resultTable = _connector.executeDataTable(query);
        
        if (resultTable != null)
        {
            if (getLackReasonFromList == true)
            {
                //Przetwarzanie listy dostępności
                RulesChecker rulesChecker = new RulesChecker(communication);

                DataRowCollection dataRowCollection = resultTable.getRows();

                DataRow dataRow;

                int rowsCount = dataRowCollection.size();
                int index = 0;

                //Przetwarzanie listy dostępności
                while (index < rowsCount)
                {
                    dataRow = dataRowCollection.get(index);

                    Integer availabilityRuleSetIdValue = dataRow.getValueAsInt(AvailabilityRuleSetIdColumnIndex);

                    if (availabilityRuleSetIdValue != null)
                    {
                        if (rulesChecker.getRulesResult(availabilityRuleSetIdValue) == false)
                        {
                            // After a removal the index is not advanced, so the row that moves
                            // into this position is checked next.
                            dataRowCollection.remove(index);
                            rowsCount--;
                        }
                        else
                        {
                            index++;
                        }
                    }
                    else
                    {
                        index++;
                    }
                }


                //Przetwarzanie na podstawie sekwencji
                rowsCount = dataRowCollection.size();

                index = 0;
                int minSequence = -1;

                while (index < rowsCount)
                {
                    dataRow = dataRowCollection.get(index);

                    int sequenceValue = dataRow.getValueAsInt(SequenceColumnIndex);

                    // The first surviving row fixes the tier, and every later row with a higher
                    // Sequence is removed. For example, sequences 1, 1, 2, 2 leave only the two
                    // rows with Sequence 1.
                    if (minSequence == -1)
                    {
                        minSequence = sequenceValue;
                        index++;
                    }
                    else if (sequenceValue > minSequence)
                    {
                        dataRowCollection.remove(index);
                        rowsCount--;
                    }
                    else
                    {
                        index++;
                    }
                }
            }

            data = new Data(resultTable);
        }

        return(data);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        // Delegates with no sort or filter, so both overloads return the same list.
        return(this.getData(clientInformation, entityData, null, null));
    }
}
