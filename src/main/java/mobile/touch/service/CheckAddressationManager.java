/*
 * Filters DataTable rows in place using addressation data from TaskPartyList. The two static
 * methods read each row's ActionDefinitionAvailabilityId and ask the repository once per distinct
 * id whether that availability applies to the given customer party role. They then remove the rows
 * that fail, all in one step after the loop. The singleton instance works differently: it caches
 * party role ids per availability id, filling the cache on first request and emptying it on clear,
 * and drops rows whose PartyRoleId is not listed. The static methods use only locals and
 * constants, so they share no state with the instance.
 */
package mobile.touch.service;

import zallatia.common.ApplicationContext;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.repository.task.TaskPartyList;

public class CheckAddressationManager
{
    /**
     * Both column names are looked up by name. If the table lacks the column, the matching filter
     * removes nothing.
     */
    private final static String ActionDefinitionAvailabilityIdColumnMapping = "ActionDefinitionAvailabilityId";
    private final static String PartyRoleIdColumnMapping = "PartyRoleId";

    private static volatile CheckAddressationManager _instance;
    /**
     * Maps an availability id to its party role ids. Every entry, including an empty list, stays
     * until clear runs, and callers get back the stored list itself.
     */
    private final Map<Integer, List<Integer>> _lackFilterPartyRoleIdCollection = new HashMap<Integer, List<Integer>>();

    /**
     * Builds the single instance lazily under a class lock, with a second null check so that
     * racing callers create only one. It then runs initialize, which empties the cache.
     */
    public static CheckAddressationManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (CheckAddressationManager.class)
            {
                if (_instance == null)
                {
                    _instance = new CheckAddressationManager();
                    _instance.initialize();
                }
            }
        }
        return _instance;
    }

    /**
     * Removes each row whose availability id TaskPartyList.checkAddressation rejects for this
     * customer party role, the current application user id and the checkOnlyLeftSide flag. A
     * missing column or an empty table changes nothing, and rows with a null id are kept.
     */
    public static void narrowDataTableToAddressation(Integer customerPartyRoleId, DataTable data, RepositoryIdentity identity, boolean checkOnlyLeftSide) throws Exception
    {
        DataRowCollection rows = data.getRows();

        DataColumnCollection columns = data.getColumns();
        DataColumn dataColumn = columns.get(ActionDefinitionAvailabilityIdColumnMapping);
        int actionDefinitionAvailabilityIdColumnIndex = dataColumn == null ? -1 : dataColumn.getIndex();

        // Read once per call and passed to every check, so all rows are judged for the same user.
        int appUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        if (actionDefinitionAvailabilityIdColumnIndex != -1 && !rows.isEmpty())
        {
            List<DataRow> toDeleteCollection = new ArrayList<DataRow>();
            // Rows to drop are gathered here and removed only after the loop, so the collection is
            // never changed while it is being iterated.
            Iterator<DataRow> iterator = rows.fullIterator();

            // This memo lives only for this call, so each distinct availability id reaches the
            // repository once. For ids 5, 5, 8 the check runs twice, and both rows with id 5 share
            // one answer.
            HashMap<Integer, Boolean> actionDefinitionAdresation = new HashMap<Integer, Boolean>();

            TaskPartyList partyListRepository = new TaskPartyList(identity);

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                Integer actionDefinitionAvailabilityId = dataRow.getValueAsInt(actionDefinitionAvailabilityIdColumnIndex);

                if (actionDefinitionAvailabilityId == null)
                {
                    continue;
                }

                if (!actionDefinitionAdresation.containsKey(actionDefinitionAvailabilityId))
                {
                    boolean isValid = partyListRepository.checkAddressation(actionDefinitionAvailabilityId, customerPartyRoleId, appUserId, checkOnlyLeftSide);
                    actionDefinitionAdresation.put(actionDefinitionAvailabilityId, isValid);
                }

                // The id is always in the memo by now, so get returns a stored Boolean and the
                // unboxing never meets null.
                boolean isActionSatisfied = actionDefinitionAdresation.get(actionDefinitionAvailabilityId);
                if (!isActionSatisfied)
                {
                    toDeleteCollection.add(dataRow);
                }
            }

            if (!toDeleteCollection.isEmpty())
            {
                rows.removeAll(toDeleteCollection);
            }
        }
    }

    /**
     * Works like narrowDataTableToAddressation, but calls the two-argument checkAddressation,
     * which takes no user id and no left-side flag. A missing column, an empty table and null ids
     * are handled the same way.
     */
    public static void narrowDataTableToProductInAddressation(Integer customerPartyRoleId, DataTable data, RepositoryIdentity identity) throws Exception
    {
        DataRowCollection rows = data.getRows();

        DataColumnCollection columns = data.getColumns();
        DataColumn dataColumn = columns.get(ActionDefinitionAvailabilityIdColumnMapping);
        int actionDefinitionAvailabilityIdColumnIndex = dataColumn == null ? -1 : dataColumn.getIndex();

        if (actionDefinitionAvailabilityIdColumnIndex != -1 && !rows.isEmpty())
        {
            List<DataRow> toDeleteCollection = new ArrayList<DataRow>();
            Iterator<DataRow> iterator = rows.fullIterator();

            HashMap<Integer, Boolean> actionDefinitionAdresation = new HashMap<Integer, Boolean>();

            TaskPartyList partyListRepository = new TaskPartyList(identity);

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                Integer actionDefinitionAvailabilityId = dataRow.getValueAsInt(actionDefinitionAvailabilityIdColumnIndex);

                if (actionDefinitionAvailabilityId == null)
                {
                    continue;
                }

                if (!actionDefinitionAdresation.containsKey(actionDefinitionAvailabilityId))
                {
                    boolean isValid = partyListRepository.checkAddressation(actionDefinitionAvailabilityId, customerPartyRoleId);
                    actionDefinitionAdresation.put(actionDefinitionAvailabilityId, isValid);
                }

                boolean isActionSatisfied = actionDefinitionAdresation.get(actionDefinitionAvailabilityId);
                if (!isActionSatisfied)
                {
                    toDeleteCollection.add(dataRow);
                }
            }

            if (!toDeleteCollection.isEmpty())
            {
                rows.removeAll(toDeleteCollection);
            }
        }
    }

    public void initialize()
    {
        clear();
    }

    /**
     * Drops every cached availability id, so the next lookup for any id queries the repository
     * again.
     */
    public void clear()
    {
        _lackFilterPartyRoleIdCollection.clear();
    }

    /**
     * Keeps only rows whose PartyRoleId is in the cached list for the given availability id, and
     * removes all others. A null filter id, an empty table or a table without a PartyRoleId
     * column leaves the data unchanged.
     */
    public void narrowDataTableToAddressation(Integer filterActionDefinitionAvailabilityId, DataTable data, RepositoryIdentity identity) throws Exception
    {
        DataRowCollection rows = data.getRows();

        if (filterActionDefinitionAvailabilityId != null && !rows.isEmpty())
        {
            // The list is fetched before the column check. The repository may therefore be queried
            // and the cache filled even when the table has no PartyRoleId column, in which case
            // the loop below never runs.
            List<Integer> excludedPartyRoleIdCollection = getPartyRoleIdInCustomerProfile(filterActionDefinitionAvailabilityId, identity);

            DataColumnCollection columns = data.getColumns();
            DataColumn dataColumn = columns.get(PartyRoleIdColumnMapping);
            int partyRoleIdColumnIndex = dataColumn == null ? -1 : dataColumn.getIndex();

            Integer partyRoleId;
            List<DataRow> toDeleteCollection = new ArrayList<DataRow>();
            Iterator<DataRow> iterator = rows.fullIterator();

            while (partyRoleIdColumnIndex != -1 && iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                partyRoleId = dataRow.getValueAsInt(partyRoleIdColumnIndex);

                // A row whose PartyRoleId is null is dropped unless the list contains null. The
                // list is null only for a null filter id, which the outer check already excludes.
                if ((excludedPartyRoleIdCollection != null) && (excludedPartyRoleIdCollection.contains(partyRoleId)==false))
                {
                    toDeleteCollection.add(dataRow);
                }
            }

            if (!toDeleteCollection.isEmpty())
            {
                rows.removeAll(toDeleteCollection);
            }
        }
    }

    /**
     * Returns null for a null id. Otherwise it returns the cached list for that id, calling
     * findAvailabilityList on the first request and caching the result even when it is empty.
     */
    public List<Integer> getPartyRoleIdInCustomerProfile(Integer filterActionDefinitionAvailabilityId, RepositoryIdentity identity) throws Exception
    {
        List<Integer>  result = null;

        if (filterActionDefinitionAvailabilityId != null){
            TaskPartyList partyListRepository = new TaskPartyList(identity);
            // Party role ids are cached per availability id
            if (!_lackFilterPartyRoleIdCollection.containsKey(filterActionDefinitionAvailabilityId))
            {
                List<Object[]> partyRoleInCustomerProfile = partyListRepository
                        .findAvailabilityList(filterActionDefinitionAvailabilityId,
                                null,
                                false,
                                false,
                                null);

                List<Integer> partyRoleIdCollection = new ArrayList<Integer>();
                Integer partyRoleId;

                for (Object[] values : partyRoleInCustomerProfile)
                {
                    // Index 1 of each result row is cast to Integer and every other column is
                    // ignored. Duplicate ids are kept as they come.
                    partyRoleId = (Integer) values[1];
                    partyRoleIdCollection.add(partyRoleId);
                }

                _lackFilterPartyRoleIdCollection.put(filterActionDefinitionAvailabilityId, partyRoleIdCollection);
            }

            result = _lackFilterPartyRoleIdCollection.get(filterActionDefinitionAvailabilityId);
        }

        return result;
    }
}
