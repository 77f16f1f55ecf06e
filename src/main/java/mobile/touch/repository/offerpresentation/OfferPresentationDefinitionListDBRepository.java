/*
 * Loads the offer presentation definition list through the repository query registered under
 * OfferPresentationDefinitionList. When the request's entity data carries a PartyRole Id, it drops
 * every row whose ActionDefinitionAvailabilityId fails TaskPartyList.checkAddressation for that
 * party role. The two-argument getData delegates to the four-argument one with null sort and
 * filter managers, which that method never reads. The four-argument getData stores entityData in
 * _entityData before calling getDataFromDbRepository, which binds the query from that field, so
 * that order must be kept.
 */
package mobile.touch.repository.offerpresentation;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class OfferPresentationDefinitionListDBRepository extends GenericDataDbRepository
{
    /**
     * Entity data of the most recent getData call; getDataFromDbRepository reads it to bind the
     * query, so it has to be assigned before that call.
     */
    private EntityData _entityData;


    public OfferPresentationDefinitionListDBRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        return getData(clientInformation, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        _entityData = entityData;

        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        // Null when the data collection holds no PartyRole Id; in that case every row is kept
        // without any addressation check.
        Integer partyRoleId = (Integer)entityData.getEntityValueFromDataCollection("Id", partyRoleEntity);

        IData tableData = this.getDataFromDbRepository();
        TaskPartyList taskPartyList = new TaskPartyList(null);
        boolean isValid;
        // Rejected rows are gathered here and removed after the loop, so the row collection is not
        // changed while the iterator walks over it.
        List<DataRow> toRemove = new ArrayList<>();

        DataRowCollection dataRowCollection = tableData.getData().getRows();
        Iterator<DataRow> iterator = dataRowCollection.iterator();
        // The column index is resolved once; each row then reads its availability id by position.
        int actionDefinitionAvailabilityIdColumnIndex = dataRowCollection.getColumnIndex("ActionDefinitionAvailabilityId");

        while(iterator.hasNext())
        {
            DataRow item = iterator.next();

            if(partyRoleId != null)
            {
                Integer actionDefinitionAvailabilityId = item.getValueAsInt(actionDefinitionAvailabilityIdColumnIndex);
                // Example: a row with availability id 5 and party role 12 survives only if
                // checkAddressation(5, 12) returns true.
                isValid = taskPartyList.checkAddressation(actionDefinitionAvailabilityId, partyRoleId);
            }
            else
            {
                isValid = true;
            }

            if(!isValid)
            {
                toRemove.add(item);
            }
        }
        tableData.getData().getRows().removeAll(toRemove);

        return tableData;
    }

    /**
     * Builds a parameter holding exactly one value under the given name and database type.
     */
    protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
    {
        DbParameterSingleValue parameter = new DbParameterSingleValue();
        parameter.setName(name);
        parameter.setType(type);
        parameter.addValue(value);

        return parameter;
    }

    private IData getDataFromDbRepository() throws Exception
    {
        // A missing query registration for this repository key is reported as a LibraryException
        // carrying a translated message, not as a null result.
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.OfferPresentationDefinitionList.getValue());
        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("2208f2b5-fb5a-4ad4-a76a-3256750c2146", "Nie odnaleziono zapytania dla podanego repozytorium.",
                    ContextType.Error));
        }

        // Parameters are bound from the entity data that getData stored just before this call.
        DbExecuteSingleQuery dbQuery = query.asSingleQuery(_entityData);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        DataTable dataTable = dbConnector.executeDataTable(dbQuery);
        Data data = new Data(dataTable);

        return data;
    }
}
