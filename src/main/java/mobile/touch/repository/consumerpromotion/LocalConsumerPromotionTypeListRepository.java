/*
 * Builds the list of approved consumer promotion types that can be offered for one communication
 * step and party role. getData reads the step definition id and the party role id from the entity
 * data and creates a five-column table. It then fills that table from getTypes, which runs one
 * parameterised SQL query and keeps a row only when checkType finds the party role addressed by
 * that row's availability id. Addressation answers are cached per availability id only for the
 * length of one getTypes call.
 */
package mobile.touch.repository.consumerpromotion;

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
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;

/**
 * Only the four-argument getData produces rows; the two-argument overload returns null.
 */
public class LocalConsumerPromotionTypeListRepository
    extends GenericDataDbRepository
{

        /* Static fields */

        private static final String SelectQuery =
        "select " +
            "\tcpt.ConsumerPromotionTypeId, " +
            "\tifnull(cpt.LocalPromotionName, cpt.Name) as Name, " +
            "\tcomsed.AvailabilityRuleSetId, " +
            "\tcpt.LocalPromotionActionDefinitionAvailabilityId, " +
            "\t221 as __ParamEntityId, " +
			"\tcpt. ConsumerPromotionTypeId as  __ParamEntityElementId " +
        "from " +
            "\tdbo_ConsumerPromotionType cpt " +
            "\tleft outer join dbo_CommunicationStepElementDefinition comsed on " +
            "\t\tcomsed.CommunicationStepDefinitionId = @CommunicationStepDefinitionId " +
            "\t\tand comsed.CommunicationContentTypeId = 4 " +
            "\t\tand (comsed.EntityElementId is null or comsed.EntityElementId = cpt.ConsumerPromotionTypeId) " +
        "where " +
            "\tcpt.IsApproved = 1 " +
            "\tand cpt.InitializationMethod in ( 2, 3 )";

        /**
         * Attribute name read from the CommunicationStepDefinition entity; the SQL parameter uses
         * the same name with an @ prefix.
         */
        private static final String StepDefinitionIdMapping = "CommunicationStepDefinitionId";

        /* Fields */

        private Map<Integer, Boolean> _addressationCache = new HashMap<Integer, Boolean>();
        /**
         * Built with a null argument and kept for the repository's lifetime; it only answers
         * addressation checks.
         */
        private TaskPartyList _taskPartyList = new TaskPartyList(null);

        /* Constructor */

        public LocalConsumerPromotionTypeListRepository(RepositoryIdentity repositoryIdentity)
                throws Exception
        {
            super(repositoryIdentity);
        }

        @Override
        public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
                FilterManager filterManager)
                throws Exception
        {
            IData result;

            // Get data from parameters.
            Entity stepDefinitionEntity =
                    EntityType.CommunicationStepDefinition.getEntity();
            Entity partyRoleEntity =
                EntityType.PartyRole.getEntity();

            // The step definition id is not checked for null, unlike partyRoleId, and goes
            // straight into the query parameter.
            Integer communicationStepDefinitionId = (Integer) entityData.getValue(stepDefinitionEntity,
                    StepDefinitionIdMapping);
            Integer partyRoleId = (Integer) entityData.getValue(partyRoleEntity, "Id");

            // A party role id is required because every addressation check in checkType is made
            // against it.
            if(partyRoleId == null)
            {
                throw new LibraryException(
                    Dictionary.getInstance().translate("1b5809f3-f732-4a8e-a2d4-b1481f85b5ca",
                        "Nie odnaleziono wymaganych danych dla repozytorium", ContextType.Error));
            }
            
            // Create data table and columns.
            DataTable dataTable = new DataTable();
            // Rows are Object arrays whose positions follow the column order created here, so
            // columns must exist before any row is loaded.
            createColumns(dataTable);

            // Fill data table with types.
            List<Object[]> typesList = getTypes(communicationStepDefinitionId, partyRoleId);

            for(Object[] data : typesList)
            {
                // Each array from getTypes already has exactly the five values in column order.
                dataTable.loadDataRow(data);
            }

            // Create data result.
            Data data = new Data(dataTable);
            result = data;
            
            return result;
        }

        @Override
        public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
                throws Exception
        {
            // Always null; callers needing data must use the overload that takes sort and filter
            // managers.
            return null;
        }

        /* Private methods */

        private boolean checkType(Integer partyRoleId, Integer localPromotionActionDefinitionAvailabilityId)
            throws Exception
        {
            // Starts as true, so a type with no availability id is always kept. For a given id,
            // only the first lookup calls checkAddressation and stores the answer, and later rows
            // reuse it. Example: three rows sharing availability id 7 cause one check and two
            // cache hits.
            boolean result = true;

            if(localPromotionActionDefinitionAvailabilityId != null)
            {
                if(_addressationCache.containsKey(localPromotionActionDefinitionAvailabilityId) == false)
                {
                    Boolean addressationResult = _taskPartyList.checkAddressation(
                        localPromotionActionDefinitionAvailabilityId, partyRoleId);

                    _addressationCache.put(localPromotionActionDefinitionAvailabilityId,
                        addressationResult);

                    result = addressationResult;
                }
                else
                {
                    result = _addressationCache.get(localPromotionActionDefinitionAvailabilityId);
                }
            }

            return result;
        }

        private void createColumns(DataTable dataTable)
        {
            DataColumnCollection columns = new DataColumnCollection();

            // The order here must match the arrays built in getTypes; the availability id used for
            // filtering gets no column.
            DataColumn column = new DataColumn("ConsumerPromotionTypeId");
            columns.add(column);

            column = new DataColumn("Name");
            columns.add(column);

            column = new DataColumn("AvailabilityRuleSetId");
            columns.add(column);
            
            column = new DataColumn("__ParamEntityId");
            columns.add(column);

            column = new DataColumn("__ParamEntityElementId");
            columns.add(column);

            // Load columns to data table.
            dataTable.loadColumns(columns);
        }

        private List<Object[]> getTypes(Integer communicationStepDefinitionId, Integer partyRoleId)
            throws Exception
        {
            List<Object[]> result = new ArrayList<Object[]>();

            // Create query.
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            // Create parameter list.
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            // The name must equal the @CommunicationStepDefinitionId placeholder used in
            // SelectQuery's join condition.
            DbParameterSingleValue stepDefinitionIdParam =
                    new DbParameterSingleValue("@CommunicationStepDefinitionId",
                    DbType.Integer, communicationStepDefinitionId);

            parameterList.add(stepDefinitionIdParam);
            
            // Get connector.
            IDbConnector connector = DataBaseManager.getInstance()
                    .getDbManager().getDbConnector();

            // Set query template.
            query.setQueryTemplate(SelectQuery);
            query.setParameterList(parameterList);

            // Execute query.
            IDataReader reader = connector.executeReader(query);

            // Ordinals are resolved once before the loop, so each row is read by index and not by
            // name.
            Integer consumerPromotionTypeIdIdx = reader.getOrdinal("ConsumerPromotionTypeId");
            Integer nameIdx = reader.getOrdinal("Name");
            Integer availabilityRuleSetIdIdx = reader.getOrdinal("AvailabilityRuleSetId");
            Integer localPromotionActionDefinitionAvailabilityIdIdx = reader.getOrdinal("LocalPromotionActionDefinitionAvailabilityId");
            Integer paramEntityIdIdx = reader.getOrdinal("__ParamEntityId");
            Integer paramEntityElementIdIdx = reader.getOrdinal("__ParamEntityElementId");           

            // nextResult moves the reader forward one row per pass, and the loop stops when it
            // returns false.
            while(reader.nextResult())
            {
                Integer consumerPromotionTypeId = reader.getInt32(consumerPromotionTypeIdIdx);
                String name = reader.getString(nameIdx);
                // Nullable getters are used here because the left join and the nullable
                // availability column can yield null.
                Integer availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdIdx);
                Integer localPromotionActionDefinitionAvailabilityId =
                    reader.getNInt32(localPromotionActionDefinitionAvailabilityIdIdx);
                
                Integer paramEntityId = reader.getNInt32(paramEntityIdIdx);
                Integer paramEntityElementId = reader.getNInt32(paramEntityElementIdIdx);

                if(checkType(partyRoleId, localPromotionActionDefinitionAvailabilityId) == true)
                {
                    // The availability id is left out, and the remaining values follow the order
                    // set in createColumns.
                    Object[] data = new Object[] {consumerPromotionTypeId, name, availabilityRuleSetId, paramEntityId, paramEntityElementId};

                    result.add(data);
                }
            }

            reader.close();

            // Clear address cache.
            _addressationCache.clear();

            // The cache is cleared just before returning, so each request checks addressation
            // again, and answers are shared only between rows of one query.
            return result;
        }
}
