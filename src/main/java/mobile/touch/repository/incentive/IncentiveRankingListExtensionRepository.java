package mobile.touch.repository.incentive;

import zallatia.common.FilterManager;
import zallatia.common.RoundUtils;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repository used for getting information used in incentive aggregates ranking list
 */
public class IncentiveRankingListExtensionRepository extends GenericDataDbRepository
{

    /**
     * Identifier of "Ranking 1" icon
     */
    private final static int FirstPlaceIconId = 2181;

    /**
     * Identifier of "Ranking 2" icon
     */
    private final static int SecondPlaceIconId = 2182;

    /**
     * Identifier of "Ranking 3" icon
     */
    private final static int ThirdPlaceIconId = 2183;

    /**
     * DbConnector
     */
    private final IDbConnector _dbConnector;

    /**
     * Index of RowId column
     */
    private int _lpIndex;

    /**
     * Index of Value column
     */
    private int _valueIndex;

    /**
     * Index of IconId column
     */
    private int _iconIndex;

    /**
     * Index of PartyRoleId column
     */
    private int _partyRoleIdIndex;

    /**
     * Index of ValueToBest column
     */
    private int _valueToBestIndex;

    /**
     * Index of ValueToNext column
     */
    private int _valueToNextIndex;

    /**
     * Index of LayoutId column
     */
    private int _layoutIdIndex;

    /**
     * Index of SelectedRowBackgroundColor column
     */
    private int _selectedRowBackgroundColorIndex;

    /**
     * Index of RowIdBackgroundColor column
     */
    private int _rowIdBackgroundColorIndex;

    /**
     * Indicates if the value of indexes was calculated
     */
    private boolean _isIndexesCreated;

    /**
     * Default constructor
     *
     * @param identity {@link RepositoryIdentity}
     * @throws Exception
     */
    public IncentiveRankingListExtensionRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        this._dbConnector = manager.getDbConnector();
    }

    /**
     * Creates instance of {@link EntityData} which contains resolved parameters for SSF's repository
     *
     * @param incentiveDefinitionId   Id of incentiveDefinition
     * @param rowCount                Rows count
     * @param selectedPartyRoleId     Selected PartyRole.Id whose row needs to be marked
     * @param timePeriodId            TimePeriod.Id
     * @return {@link EntityData}
     */
    public static EntityData createEntityData(Integer incentiveDefinitionId, Integer rowCount, Integer selectedPartyRoleId, Integer timePeriodId)
    {
        EntityData entityData = new EntityData();
        // These entity and attribute names must match the ones read in getRepositoryData and the
        // repository query.
        entityData.setValue(EntityType.Incentive.getEntity(), "IncentiveDefinitionId", incentiveDefinitionId);
        entityData.setValue(EntityType.Incentive.getEntity(), "UIMaxResultNumber", rowCount);
        entityData.setValue(EntityType.PartyRole.getEntity(), "Id", selectedPartyRoleId);
        entityData.setValue(EntityType.Incentive.getEntity(), "TimePeriodId", timePeriodId);

        return entityData;
    }

    /**
     * Gets data from repository based on identification and set of parameters
     *
     * @param clientInformation {@link ClientRequestInfo}
     * @param entityData        Parameters set
     * @throws Exception
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        return getData(clientInformation, entityData, null, null);
    }

    /**
     * Gets data from repository based on identification and set of parameters; sorting and filters are ignored
     *
     * @param clientInformation {@link ClientRequestInfo}
     * @param entityData        Parameters set
     * @param orders            {@link SortManager}
     * @param filterManager     {@link FilterManager}
     * @throws Exception
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
    {
        // Sorting and filters are ignored, and the result is always limited according to
        // UIMaxResultNumber.
        return this.getRepositoryData(entityData, false);
    }

    /**
     * Gets data from repository based on identification and set of parameters
     *
     * @param entityData        Parameters set
     * @param returnAllData     true if repository should return all rows,
     *                          otherwise false, and data can be limited
     * @throws Exception
     */
    public IData getRepositoryData(EntityData entityData, boolean returnAllData) throws Exception
    {
        Integer rowCount = (Integer) entityData.getValue(EntityType.Incentive.getEntity(), "UIMaxResultNumber");
        Integer selectedPartyRoleId = (Integer) entityData.getValue(EntityType.PartyRole.getEntity(), "Id");
        DbExecuteSingleQuery query = prepareQueryParameters(getIdentity(), entityData);

        // prepareQueryParameters throws on a missing identity or query. This check covers a null
        // result from asSingleQuery.
        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        DataTable dataTable = this._dbConnector.executeDataTable(query);
        // rowCount is unboxed to int here, so a missing UIMaxResultNumber value throws
        // NullPointerException.
        prepareData(dataTable, selectedPartyRoleId, rowCount, returnAllData);

        Data result = new Data(dataTable);
        return result;
    }

    /**
     * Creates empty row as {@link DataRow}, sets its height and layout
     * @param dataTable Source {@link DataTable}
     * @return {@link DataRow}
     * @throws Exception
     */
    private DataRow createEmptyRow(DataTable dataTable) throws Exception
    {
        DataColumnCollection columns = dataTable.getColumns();
        int columnCount = columns.size();
        Object[] rowContent = new Object[columnCount];
        // All cells are null except LayoutId, which is set to 3.
        DataRow dataRow = dataTable.loadDataRow(rowContent, 3);
        dataRow.setIndividualHeight(10);
        dataRow.setValue(this._layoutIdIndex, 3);

        return dataRow;
    }

    /**
     * Initialises indexes for columns which will be modified in DataTable
     *
     * @param dataRowCollection Rows collection which will be used for indexes creation
     */
    private void createIndexes(DataRowCollection dataRowCollection)
    {
        // Indexes are resolved once per instance, so later tables are assumed to have the same
        // column layout.
        if (this._isIndexesCreated || dataRowCollection == null)
        {
            return;
        }

        this._lpIndex = dataRowCollection.getColumnIndex("RowId");
        this._valueIndex = dataRowCollection.getColumnIndex("Value");

        this._iconIndex = dataRowCollection.getColumnIndex("IconId");
        this._partyRoleIdIndex = dataRowCollection.getColumnIndex("PartyRoleId");
        this._valueToBestIndex = dataRowCollection.getColumnIndex("ValueToBest");
        this._valueToNextIndex = dataRowCollection.getColumnIndex("ValueToNext");
        this._layoutIdIndex = dataRowCollection.getColumnIndex("LayoutId");
        this._selectedRowBackgroundColorIndex = dataRowCollection.getColumnIndex("SelectedRowBackgroundColor");
        this._rowIdBackgroundColorIndex = dataRowCollection.getColumnIndex("RowIdBackgroundColor");

        this._isIndexesCreated = true;
    }

    /**
     * Prepares data for ranking list.
     * Fills ValueToBest and ValueToNext columns and modifies LP value, IconId, LayoutId if needed.
     *
     * @param dataTable SourceDataTable
     * @param selectedPartyRoleId Selected PartyRole.Id which row needs to be marked
     * @param rowCount Row count which represents limit of rows that has to be returned. 0 means only the selected row,
     *                                                                                6 means 1 - 3 and the group presenting selected PartyRole
     * @throws Exception
     */
    private void prepareData(DataTable dataTable, Integer selectedPartyRoleId, int rowCount, boolean returnAllData) throws Exception
    {
        final int startingLpValue = 1;

        DataRowCollection collection = dataTable.getRows();
        createIndexes(collection);

        // Position of the current row; equal values share the position of the first of them
        int i = startingLpValue;
        int index = startingLpValue;
        int currentRowId = startingLpValue;
        BigDecimal beforeValue = null;
        BigDecimal bestValue = null;
        BigDecimal lastBiggerValue = null;
        DataRow currentDataRow = null;

        for (DataRow item : collection)
        {
            BigDecimal value = item.getValueAsReal(this._valueIndex);
            final boolean isCurrentDifferent = beforeValue != null && (value == null || beforeValue.compareTo(value) != 0);

            // lastBiggerValue is the value of the rank above the current row. For values 50, 40,
            // 40 with the third row selected, ValueToBest and ValueToNext are both 10.
            if (isCurrentDifferent)
            {
                index = i;
                lastBiggerValue = beforeValue;
            }

            item.setValue(this._lpIndex, index);
            Integer iconId = null;

            if (index == 1)
            {
                iconId = FirstPlaceIconId;
            }
            else if (index == 2)
            {
                iconId = SecondPlaceIconId;
            }
            else if (index == 3)
            {
                iconId = ThirdPlaceIconId;
            }

            if (iconId != null)
            {
                item.setValue(this._iconIndex, iconId);
            }
            else
            {
                // Rows outside positions 1 to 3 get layout 2. A selected row without an icon is
                // switched to layout 1 below, and the separator row uses layout 3.
                item.setValue(this._layoutIdIndex, 2);
            }

            Integer partyRoleId = item.getValueAsInt(this._partyRoleIdIndex);

            if (selectedPartyRoleId != null && selectedPartyRoleId.equals(partyRoleId))
            {
                currentRowId = i;
                currentDataRow = item;

                if (bestValue != null)
                {
                    // A null value counts as zero for both differences.
                    if (value == null)
                    {
                        value = BigDecimal.ZERO;
                    }

                    BigDecimal valueToBest = bestValue.subtract(value, RoundUtils.RoundMathContext);
                    item.setValue(this._valueToBestIndex, valueToBest);
                }

                if (lastBiggerValue != null)
                {
                    if (value == null)
                    {
                        value = BigDecimal.ZERO;
                    }

                    BigDecimal valueToNext = lastBiggerValue.subtract(value, RoundUtils.RoundMathContext);
                    item.setValue(this._valueToNextIndex, valueToNext);
                }

                // Both background columns get the same colour to mark the selected row.
                item.setValue(this._selectedRowBackgroundColorIndex, -2101762);
                item.setValue(this._rowIdBackgroundColorIndex, -2101762);

                if (iconId == null)
                {
                    item.setValue(this._layoutIdIndex, 1);
                }
            }

            // This tracker must be updated after the selected-row block, so that the selected
            // row is measured against earlier rows and never against itself.
            // bestValue is the first non-null value in row order. ValueToBest is therefore not set
            // when the selected row is the first row.
            if (bestValue == null)
            {
                bestValue = value;
            }

            i++;
            beforeValue = value;
        }

        if(returnAllData)
        {
            return;
        }

        // Any other rowCount, or a table of 3 rows or fewer, leaves all rows in place.
        if (rowCount == 6 && collection.size() > 3)
        {
            // Rows are collected first and removed after the loop, so the collection is not
            // modified while it is being iterated.
            List<DataRow> collectionToRemove = new ArrayList<DataRow>();
            int lp = 1;

            for (DataRow item : collection)
            {
                // lp counts row positions, not RowId ranks, and currentRowId holds the selected
                // row's position. Rows 1 to 3 are kept together with the selected row and its two
                // neighbours. For a selection at position 8, positions 1, 2, 3, 7, 8 and 9 remain.
                // With no selected row, currentRowId stays 1 and only rows 1 to 3 remain.
                if (lp > 3 && lp != currentRowId && lp != currentRowId - 1 && lp != currentRowId + 1)
                {
                    collectionToRemove.add(item);
                }
                lp++;
            }

            if (!collectionToRemove.isEmpty())
            {
                collection.removeAll(collectionToRemove);
            }

            // From position 6 on, at least position 4 has been removed, so a separator row is
            // added. At position 5 or lower the kept rows are contiguous.
            if (currentRowId > 5)
            {
                createEmptyRow(dataTable);
            }
        }
        else if (rowCount == 0 && currentDataRow != null)
        {
            collection.clear();
            collection.add(currentDataRow);
        }
    }

    /**
     * Prepares the query of the repository with given parameters
     *
     * @param identity   Repository identification information. The parameter is filled by the framework
     * @param entityData Parameters set
     * @return {@link DbExecuteSingleQuery}
     * @throws Exception
     */
    private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity, EntityData entityData) throws Exception
    {
        if (identity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }

        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery = query.asSingleQuery(entityData);
        return dbQuery;
    }
}
