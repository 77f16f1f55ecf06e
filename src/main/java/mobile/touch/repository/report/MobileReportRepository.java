/*
 * Reads the stored rows of a generic report from the local database and returns them as an IData
 * table. getReportData first builds the column set: eight fixed columns, then a value and a color
 * column for each dynamic column of the layout. prepareReader then fills the SQL template, where
 * getQueryHook adds entity-specific joins and query-hook columns and appendDrillDownWhere adds the
 * drill-down restriction. The tab-separated Data text of each result row becomes trailing col_N
 * cells, which parseValue turns into numbers, dates or text. The dynamicColumns and columnColor
 * arrays are set while the columns are built and read while the rows are filled, so createColumns
 * must run before any row is read.
 */
package mobile.touch.repository.report;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.FilterManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SortManager;
import zallatia.common.SpannableTextUtils;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.report.GenericReport;

import neon.core.DynamicColumnsManager;
import neon.core.QueryHook;
import neon.core.entity.EntityElementSelection;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Serves report data requests through the getData overrides, and each call rebuilds the
 * per-instance dynamic column arrays.
 */
public class MobileReportRepository extends GenericDataDbRepository
{
    /**
     * Prefix of the generated cell column names, so the Nth tab-separated cell, counted from 0,
     * lands in col_N.
     */
    public static final String ColumnMappingPrefix = "col_";
    /**
     * Lists the parent and detail context definitions of every drill-down relationship of one
     * report detail, ordered by group id so that rows of the same group arrive together; the
     * Column*Index constants address its select list by position.
     */
    public static final String ConditionsGroupsQuery = "select\n" +
            "    grdcr.GenericReportDetailContextGroupRelationshipId, \n" +
            "    grcd_parent.GenericReportContextDefinitionId,\n" +
            "    grcd_detail.GenericReportContextDefinitionId,\n" +
            "    grcd_parent.EntityId, \n" +
            "    grcd_detail.EntityId, \n" +
            "    grcd_parent.FeatureEntityElementId, \n" +
            "    grcd_detail.FeatureEntityElementId\n" +
            "from \n" +
            "    dbo_GenericReportDetailContextRelationship grdcr\n" +
            "    inner join dbo_GenericReportContextDefinition grcd_parent\n" +
            "        on grcd_parent.GenericReportContextDefinitionId = grdcr.GenericReportContextDefinitionId\n" +
            "    inner join dbo_GenericReportContextDefinition grcd_detail\n" +
            "        on grcd_detail.GenericReportContextDefinitionId = grdcr.DetailGenericReportContextDefinitionId\n" +
            "where\n" +
            "    grdcr.GenericReportDetailId = @GenericReportDetailId\n" +
            "order by\n" +
            "    grdcr.GenericReportDetailContextGroupRelationshipId";

    /**
     * Positions in the ConditionsGroupsQuery select list, so reordering that select list means
     * changing these values too.
     */
    private static final int ColumnGroupIdIndex = 0;
    private static final int ColumnParentReportContextDefinitionIdIndex = 1;
    private static final int ColumnDetailReportContextDefinitionIdIndex = 2;
    private static final int ColumnParentEntityIdIndex = 3;
    private static final int ColumnDetailEntityIdIndex = 4;
    private static final int ColumnParentFeatureEntityElementIdIndex = 5;
    private static final int ColumnDetailFeatureEntityElementIdIndex = 6;
    private static final int GenericReportDataIdIndex = 0;
    private static final int EntityElementIdIndex = 1;
    private static final int TimePeriodIdIndex = 2;
    private static final int TimePeriodNameIndex = 3;
    private static final int TimePeriodStartDateIndex = 4;
    private static final int TimePeriodEndDateIndex = 5;
    private static final int IsCurrentIndex = 6;
    private static final int OrdinalIndex = 7;

    private static final String SelectGenericReportDataQuery =
            "SELECT\n" +
                    "  grd.GenericReportDataId as GenericReportDataId,\n" +
                    "  grd.TimePeriodId as TimePeriodId,\n" +
                    "  grd.EntityElementId as EntityElementId,\n" +
                    "  grd.Data as Data,\n" +
                    "  tipe.Name,\n" +
                    "  tipe.StartDate,\n" +
                    "  tipe.EndDate," +
                    "  case\n" +
                    "  \t when\n" +
                    "\t\tdatetime('now', 'localtime') between datetime(tipe.StartDate) and datetime(tipe.EndDate)\n" +
                    "\t then\n" +
                    "\t\t1\n" +
                    "\t else\n" +
                    "\t\t0\n" +
                    "  end as IsCurrent,\n" +
                    "  grd.Ordinal \n" +
                    "  #columns#\n" +
                    "FROM\n" +
                    "  dbo_GenericReportData grd\n" +
                    "  left outer join dbo_TimePeriod tipe on grd.TimePeriodId = tipe.TimePeriodId\n" +
                    "  #joins#\n" +
                    "WHERE\n" +
                    "  grd.GenericReportId = @GenericReportId\n" +
                    "  and (grd.TimePeriodId = @TimePeriodId or @TimePeriodId is null)\n" +
                    "  and (grd.EntityElementId = @EntityElementId or @EntityElementId is null)\n" +
                    "#DrillDownWhere#\n" +
                    "ORDER BY\n" +
                    "  grd.Ordinal";

    /**
     * Matches layout field mappings of generated cell columns, such as col_3; it is used only when
     * the report returns no rows.
     */
    private static final String ColumnMappingRegEx = "^col_[0-9]+$";
    /**
     * Shared matcher that is reused via reset; the empty input is only its starting value.
     */
    private static final Matcher ColumnMappingMacher = Pattern.compile(ColumnMappingRegEx).matcher("");
    /**
     * Matches numbers with a fractional part after a dot or comma, for example -12,50; parseValue
     * checks it before IntegerMatcher.
     */
    private static final String DecimalRegEx = "(^-?([0-9]+(\\.|\\,)+[0-9]+)$)";
    private static final Matcher DecimalMatcher = Pattern.compile(DecimalRegEx).matcher("");
    /**
     * Key for reading the GenericReport element out of the request EntityData in getData.
     */
    private static final Entity GenericReportEntity;
    /**
     * Digit strings beyond the int range still match, and are then parsed as BigDecimal.
     */
    private static final String IntegerRegEx = "^(\\+|-)?[0-9]+$";
    private static final Matcher IntegerMatcher = Pattern.compile(IntegerRegEx).matcher("");
    /**
     * Key under which getData finds the ColumnLayout list in the request data.
     */
    private static final Entity ListPropertiesEntity;
    /**
     * Key under which getData finds the selected TimePeriodId in the request data.
     */
    private static final Entity PeriodEntity;
    /**
     * Delimiter between cells inside the Data column of each report row.
     */
    private static final String Separator = "\t";

    /**
     * Both the report query and the drill-down relationship query run through this connector.
     */
    private final IDbConnector _connector;
    /**
     * Parallel to dynamicColumns, so index i of both arrays describes the same dynamic column; it
     * is null when the layout has no dynamic columns.
     */
    private DataColumn[] columnColor;
    private DynamicColumnsManager _dynamicColumnsManager;
    /**
     * Value columns of the current layout; createDynamicColumns sets them and the row loop of
     * getReportData reads them.
     */
    private DataColumn[] dynamicColumns;

    static
    {
        // The entity keys are resolved once per class, not per request.
        GenericReportEntity = EntityType.GenericReport.getEntity();
        PeriodEntity = EntityType.TimePeriod.getEntity();
        ListPropertiesEntity = new Entity(EntityType.ListProperties.getValue());
    }

    public MobileReportRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);

        // Supplies the dynamic column list of a layout definition in createColumns.
        this._dynamicColumnsManager = DynamicColumnsManager.getInstance();

        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    //region Overrides of GenericDataDbRepository

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData data)
            throws Exception
    {
        // Delegates with no sort or filter managers.
        return this.getData(clientInformation, data, null, null);
    }

    @Override
    public IData getData(
            ClientRequestInfo clientInformation,
            EntityData data,
            SortManager orders,
            FilterManager filterManager)
            throws Exception
    {
        // The report, the selected period id and the layout columns are looked up by entity in the
        // request data, and getReportData rejects a null report.
        GenericReport report = (GenericReport)data.getFirstElement(MobileReportRepository.GenericReportEntity);
        Integer periodId = (Integer)data.getEntityValueFromDataCollection("TimePeriodId", MobileReportRepository.PeriodEntity);
        List<IColumnInfo> layoutColumns = (List)data.getEntityValueFromDataCollection("ColumnLayout", MobileReportRepository.ListPropertiesEntity);
        // The layout definition id comes from the client's request context and drives both the
        // dynamic columns and the query hook.
        Integer componentColumnLayoutDefinitionId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();

        return this.getReportData(report, periodId, componentColumnLayoutDefinitionId, layoutColumns);
    }

    //endregion

    //region Methods

    public IData getReportData(
            GenericReport report,
            Integer periodId,
            @Nullable Integer componentColumnLayoutDefinitionId,
            List<IColumnInfo> layoutColumns)
            throws Exception
    {
        // #1 Sprawdzenie czy różne warunki
        boolean dataOk;
        {
            // Only the report is required, because a null periodId merely removes the period
            // filter from the query.
            dataOk = report != null;
        }
        if (!dataOk)
        {
            throw new LibraryException(Dictionary.getInstance()
                    .translate(
                            "5db90101-5714-4ac7-acde-14f069d872ea",
                            "Nie odnaleziono wymaganych danych w dostarczonych danych", ContextType.Error));
        }

        // #2 Przygotowanie struktury tabeli wynikowej
        DataTable dataTable = new DataTable();
        // Besides the fixed columns, this call sets dynamicColumns and columnColor, which the row
        // loop below reads.
        DataColumnCollection columns = this.createColumns(componentColumnLayoutDefinitionId);
        // The finally block below closes the reader whether or not row parsing throws.
        IDataReader reader = this.prepareReader(report, periodId, componentColumnLayoutDefinitionId);
        try
        {

        // #5 Pobieranie indeksów kolumn z danych
        int genericReportDataIdOrdinal = reader.getOrdinal("GenericReportDataId");
        int timePeriodIdOrdinal = reader.getOrdinal("TimePeriodId");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
        int dataOrdinal = reader.getOrdinal("Data");
        int nameOrdinal = reader.getOrdinal("Name");
        int startDateOrdinal = reader.getOrdinal("StartDate");
        int endDateOrdinal = reader.getOrdinal("EndDate");
        int isCurrentOrdinal = reader.getOrdinal("IsCurrent");
        int ordinalOrdinal = reader.getOrdinal("Ordinal");

        boolean setupDataColumns = false;
        // Cells start after the eight fixed columns and any dynamic pairs; with two dynamic
        // columns, for example, col_0 sits at index 8 + 4 = 12.
        int firstDataColumnIndex = columns.size();

        // #6 Parsowanie wartości w komórkach
        while (reader.nextResult())
        {
            Integer genericReportDataId = reader.getInt32(genericReportDataIdOrdinal);
            Integer timePeriodId = reader.getNInt32(timePeriodIdOrdinal);
            Integer entityElementId = reader.getNInt32(entityElementIdOrdinal);
            String data = reader.getString(dataOrdinal);
            String name = reader.getNString(nameOrdinal);
            Date startDate = reader.getNDateTime(startDateOrdinal);
            Date endDate = reader.getNDateTime(endDateOrdinal);
            Integer isCurrent = reader.getInt32(isCurrentOrdinal);
            Integer ordinal = reader.getInt32(ordinalOrdinal);

            // #6.1 Pobranie wartości komórek do tablicy
            String[] dataColumns = data.split(MobileReportRepository.Separator, -1);

            // #6.2 Utworzenie ustalenie kolumn danych dla komórek
            if (!setupDataColumns)
            {
                // The first row alone fixes the number of cell columns. Later rows with more cells
                // are cut off by the columnCount bound in #6.4, and rows with fewer cells leave
                // the trailing ones null.
                for (int i = 0; i < dataColumns.length; i++)
                {
                    DataColumn column = new DataColumn(SpannableTextUtils.joinAsText(MobileReportRepository.ColumnMappingPrefix, i));
                    columns.add(column);
                }

                // loadColumns runs exactly once here, before the first loadDataRow.
                dataTable.loadColumns(columns);
                setupDataColumns = true;
            }

            // #6.3 Przeparsowanie wartości komórek
            int columnCount = columns.size();
            Object[] row = new Object[columnCount];

            // Fixed values follow the column order of createColumns, which puts EntityElementId at
            // index 1 and TimePeriodId at index 2, the reverse of the reader's order.
            row[0] = genericReportDataId;
            row[1] = entityElementId;
            row[2] = timePeriodId;
            row[3] = name;
            row[4] = startDate;
            row[5] = endDate;
            row[6] = isCurrent;
            row[7] = ordinal;

            // The dynamic value and its color are looked up by column name in the result, where
            // only the hook's #columns# clause can add them.
            if (this.dynamicColumns != null)
            {
                for (int i = 0; i < this.dynamicColumns.length; i++)
                {
                    // Each value and color is stored at the index its column reports, which keeps
                    // the pairs placed as createDynamicColumns laid them out.
                    int dynamicColumnIndex = this.dynamicColumns[i].getIndex();
                    int dynamicColorColumnIndex = this.columnColor[i].getIndex();

                    row[dynamicColumnIndex] = reader.getString(reader.getOrdinal(this.dynamicColumns[i].getName()));
                    row[dynamicColorColumnIndex] = reader.getInt32(reader.getOrdinal(this.columnColor[i].getName()));
                }
            }

            // #6.4 Przekazywanie wartości komórek
            for (int i = 0; i < dataColumns.length && firstDataColumnIndex + i < columnCount; i++)
            {
                // Each cell is converted on its own, so one column may mix Integer, BigDecimal,
                // Date and String values across rows.
                Object value = this.parseValue(dataColumns[i]);

                row[firstDataColumnIndex + i] = value;
            }

            // #6.5 Dodawanie nowego wiersza danych
            dataTable.loadDataRow(row);
        }

        // #7 Sprawdzanie czy jest potrzeba utworzenia definicji kolumn wynikowych
        if (!setupDataColumns)
        {
            // With no rows, the cell columns come from the layout instead: only field mappings of
            // the form col_N are added, in layout order, so the empty table still exposes the cell
            // columns the layout binds to.
            if (layoutColumns != null)
            {
                for (IColumnInfo info : layoutColumns)
                {
                    String fieldMapping = info.getFieldMapping();

                    if (MobileReportRepository.ColumnMappingMacher.reset(fieldMapping).matches())
                    {
                        DataColumn column = new DataColumn(fieldMapping);
                        columns.add(column);
                    }
                }
            }

            // This also runs when layoutColumns is null, leaving only the fixed and dynamic
            // columns.
            dataTable.loadColumns(columns);
        }
        }
        finally
        {
            reader.close();
        }

        return new Data(dataTable);
    }


    /**
     * Appends a value column and its _Color column per entry, in list order: m1, m1_Color, m2,
     * m2_Color. A null or empty list adds nothing and clears the dynamic arrays.
     */
    protected void createDynamicColumns(
            List<DynamicColumnProperties> dynamicColumnList,
            DataColumnCollection columns)
    {
        // Both arrays are reset first, so a layout without dynamic columns does not reuse the
        // arrays of an earlier call on this instance.
        this.columnColor = null;
        this.dynamicColumns = null;

        if (dynamicColumnList == null || dynamicColumnList.isEmpty())
        {
            return;
        }

        StringBuilder builder = new StringBuilder();

        this.columnColor = new DataColumn[dynamicColumnList.size()];
        this.dynamicColumns = new DataColumn[dynamicColumnList.size()];
        int dynamicColumnColorIndex = 0;

        for (DynamicColumnProperties dynamicColumn : dynamicColumnList)
        {
            int sourceId = dynamicColumn.getSourceId();
            int sourceElementId = dynamicColumn.getSourceElementId();

            // The mapping returned here is the column name that getReportData later looks up in
            // the query result, and the same name plus _Color names the color column.
            String mapping = DynamicColumnsManager.getDynamicColumnMapping(sourceId, sourceElementId);

            this.dynamicColumns[dynamicColumnColorIndex] = new DataColumn(mapping);
            columns.add(this.dynamicColumns[dynamicColumnColorIndex]);

            // The builder is reused for each entry, and setLength(0) clears the previous name.
            builder.setLength(0);
            builder.append(mapping);
            builder.append("_Color");

            this.columnColor[dynamicColumnColorIndex] = new DataColumn(builder.toString());
            columns.add(this.columnColor[dynamicColumnColorIndex]);

            dynamicColumnColorIndex++;
        }
    }

    /**
     * Appends a subquery selecting detail report rows whose context element is an entity element
     * carrying an attribute value equal to the parent data row's context element. The attribute is
     * the parent's feature element, and only attribute values of the detail entity count. For
     * attribute value types 5 and 6 the entry id is compared instead of the stored value. The
     * reader must be positioned on a ConditionsGroupsQuery row.
     */
    private StringBuilder addAttributeToEntityCondition(StringBuilder drillDownWhere, Integer parentGenericReportDataId, IDataReader reader)
    {
        int detailEntityId = reader.getInt32(MobileReportRepository.ColumnDetailEntityIdIndex);
        int parentReportContextDefinitionId = reader.getInt32(MobileReportRepository.ColumnParentReportContextDefinitionIdIndex);
        int detailReportContextDefinitionId = reader.getInt32(MobileReportRepository.ColumnDetailReportContextDefinitionIdIndex);
        int parentFeatureEntityElementId = reader.getInt32(MobileReportRepository.ColumnParentFeatureEntityElementIdIndex);

        drillDownWhere.append("      select grdc_detail.GenericReportDataId\n");
        drillDownWhere.append("      from \n");
        drillDownWhere.append("        dbo_GenericReportDataContext grdc_detail \n");
        drillDownWhere.append("\n");
        drillDownWhere.append("        inner join dbo_GenericReportDataContext grdc_parent \n");
        drillDownWhere.append("          on grdc_parent.GenericReportContextDefinitionId = ");
        drillDownWhere.append(parentReportContextDefinitionId);
        drillDownWhere.append("\n");
        drillDownWhere.append("          and grdc_parent.GenericReportDataId = ");
        drillDownWhere.append(parentGenericReportDataId);
        drillDownWhere.append("\n");
        drillDownWhere.append("        inner join dbo_Attribute abiz2 \n");
        drillDownWhere.append("          on abiz2.AttributeId = ");
        drillDownWhere.append(parentFeatureEntityElementId);
        drillDownWhere.append("\n");
        drillDownWhere.append("\n");
        drillDownWhere.append("        inner join dbo_AttributeValue avbiz2 \n");
        drillDownWhere.append("          on avbiz2.AttributeId = abiz2.AttributeId\n");
        drillDownWhere.append("          and avbiz2.EntityId = ");
        drillDownWhere.append(detailEntityId);
        drillDownWhere.append("\n");
        drillDownWhere.append("          and grdc_parent.EntityElementId = \n");
        drillDownWhere.append("            case \n");
        drillDownWhere.append("              when abiz2.AttributeValueTypeId in (5,6) then avbiz2.AttributeEntryId\n");
        drillDownWhere.append("              else avbiz2.Value \n");
        drillDownWhere.append("            end\n");
        drillDownWhere.append("          and grdc_detail.GenericReportContextDefinitionId = ");
        drillDownWhere.append(detailReportContextDefinitionId);
        drillDownWhere.append("\n");
        drillDownWhere.append("          and grdc_detail.EntityElementId = avbiz2.EntityElementId\n");

        return drillDownWhere;
    }

    /**
     * Appends a subquery selecting detail report rows whose context under the detail definition
     * shares its entity element with the parent data row's context under the parent definition;
     * the reader must be on a ConditionsGroupsQuery row.
     */
    private StringBuilder addEntityToEntityCondition(StringBuilder drillDownWhere, Integer parentGenericReportDataId, IDataReader reader)
    {
        int parentReportContextDefinitionId = reader.getInt32(MobileReportRepository.ColumnParentReportContextDefinitionIdIndex);
        int detailReportContextDefinitionId = reader.getInt32(MobileReportRepository.ColumnDetailReportContextDefinitionIdIndex);

        drillDownWhere.append("      select grdc_detail.GenericReportDataId\n");
        drillDownWhere.append("      from \n");
        drillDownWhere.append("        dbo_GenericReportDataContext grdc_detail \n");
        drillDownWhere.append("        inner join dbo_GenericReportDataContext grdc_parent \n");
        drillDownWhere.append("          on grdc_parent.GenericReportContextDefinitionId = ");
        drillDownWhere.append(parentReportContextDefinitionId);
        drillDownWhere.append("\n");
        drillDownWhere.append("          and grdc_parent.GenericReportDataId = ");
        drillDownWhere.append(parentGenericReportDataId);
        drillDownWhere.append("\n");
        drillDownWhere.append("          and grdc_detail.GenericReportContextDefinitionId = ");
        drillDownWhere.append(detailReportContextDefinitionId);
        drillDownWhere.append("\n");
        drillDownWhere.append("          and grdc_detail.EntityElementId = grdc_parent.EntityElementId\n");

        return drillDownWhere;
    }

    /**
     * Writes the connector placed before each relationship's subquery. The first row opens the in
     * ( and from ( wrapper. A new group id closes the previous group's from and starts a union,
     * and another row of the same group adds intersect. Group ids 1, 1, 2 give in ( select from (
     * A intersect B ) union select from ( C ) ), with the last two parentheses appended by
     * appendDrillDownWhere. So every condition of a group must hold, and any one group suffices.
     */
    private StringBuilder addPreConditionText(StringBuilder drillDownWhere, int lastGroupId, int groupId)
    {
        if (lastGroupId == 0)
        {
            drillDownWhere.append("  and grd.GenericReportDataId in (\n\n");
            drillDownWhere.append("    select GenericReportDataId\n");
            drillDownWhere.append("    from (\n");
        }
        else if (lastGroupId != groupId)
        {
            drillDownWhere.append("    )\n");
            drillDownWhere.append("\n    union \n\n");
            drillDownWhere.append("    select GenericReportDataId\n");
            drillDownWhere.append("    from (\n");
        }
        else
        {
            drillDownWhere.append("\n      intersect \n\n");
        }

        return drillDownWhere;
    }


    /**
     * Replaces #DrillDownWhere# with a restriction to the detail rows linked to the parent data
     * row; when the report has no detail id, or the relationship query returns no rows, it is
     * replaced by nothing.
     */
    private String appendDrillDownWhere(@NonNull String queryHookString, @NonNull GenericReport report)
            throws LibraryException
    {
        Integer genericReportDetailId = report.getGenericReportDetailId();
        Integer parentGenericReportDataId = report.getParentGenericReportDataId();

        StringBuilder drillDownWhere = new StringBuilder("");

        if (genericReportDetailId != null)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery(MobileReportRepository.ConditionsGroupsQuery);
            query.addSingleParameter("@GenericReportDetailId", DbType.Integer, genericReportDetailId);

            IDataReader reader = this._connector.executeReader(query);

            // Zero means that no relationship row has been handled yet, which is how
            // addPreConditionText recognises the first one.
            int lastGroupId = 0;

            while (reader.nextResult())
            {
                int groupId = reader.getInt32(MobileReportRepository.ColumnGroupIdIndex);

                int parentEntityId = reader.getInt32(MobileReportRepository.ColumnParentEntityIdIndex);
                int detailEntityId = reader.getInt32(MobileReportRepository.ColumnDetailEntityIdIndex);

                EntityType parentEntity = EntityType.getType(parentEntityId);
                EntityType detailEntity = EntityType.getType(detailEntityId);

                Integer parentFeatureEntityElementId = reader.getNInt32(MobileReportRepository.ColumnParentFeatureEntityElementIdIndex);
                Integer detailFeatureEntityElementId = reader.getNInt32(MobileReportRepository.ColumnDetailFeatureEntityElementIdIndex);

                // The connector has to be written before the subquery of the current row, and
                // before lastGroupId is updated to this row's group.
                drillDownWhere = this.addPreConditionText(drillDownWhere, lastGroupId, groupId);

                lastGroupId = groupId;

                // When both entity types match and their feature element ids compare equal, the
                // link is a direct match of context elements. An Attribute parent with a
                // non-Attribute detail links through attribute values.
                if (parentEntity.equals(detailEntity)
                        && Binding.objectsEqual(parentFeatureEntityElementId, detailFeatureEntityElementId))
                {
                    drillDownWhere = this.addEntityToEntityCondition(drillDownWhere, parentGenericReportDataId, reader);
                }
                else if (parentEntity.equals(EntityType.Attribute)
                        && !detailEntity.equals(EntityType.Attribute))
                {
                    drillDownWhere = this.addAttributeToEntityCondition(drillDownWhere, parentGenericReportDataId, reader);
                }
                else
                {
                    // Unsupported relationship - placeholder that matches no report row
                    drillDownWhere.append("      select 0\n");
                }
            }

            // The reader is closed before the placeholder is replaced.
            reader.close();

            // The closing parentheses are added only when something was opened, that is when at
            // least one relationship row was read; they close the last from ( and the in (.
            if (!drillDownWhere.toString().isEmpty())
            {
                drillDownWhere.append("    )\n");
                drillDownWhere.append("  )\n");
            }
        }

        // Without a detail id the builder is still empty, so the placeholder vanishes and the
        // WHERE clause keeps only its base filters.
        return queryHookString.replace("#DrillDownWhere#", drillDownWhere);
    }


    /**
     * Builds the eight fixed columns in the order the row loop fills them, followed by the dynamic
     * pairs; getReportData appends the cell columns later.
     */
    private DataColumnCollection createColumns(@Nullable Integer componentColumnLayoutDefinitionId)
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn genericReportDataIdColumn = new DataColumn("GenericReportDataId");
        columns.add(genericReportDataIdColumn);

        DataColumn entityElementIdColumn = new DataColumn("EntityElementId");
        columns.add(entityElementIdColumn);

        DataColumn timePeriodIdColumn = new DataColumn("TimePeriodId");
        columns.add(timePeriodIdColumn);

        DataColumn timePeriodNameColumn = new DataColumn("TimePeriodName");
        columns.add(timePeriodNameColumn);

        DataColumn timePeriodStartDateColumn = new DataColumn("TimePeriodStartDate");
        columns.add(timePeriodStartDateColumn);

        DataColumn timePeriodEndDateColumn = new DataColumn("TimePeriodEndDate");
        columns.add(timePeriodEndDateColumn);

        DataColumn isCurrentColumn = new DataColumn("IsCurrent");
        columns.add(isCurrentColumn);

        DataColumn ordinalColumn = new DataColumn("Ordinal");
        columns.add(ordinalColumn);

        // Without a layout definition id, createDynamicColumns receives null and clears the
        // dynamic arrays, which matches getQueryHook adding no hook columns in that case.
        this.createDynamicColumns(componentColumnLayoutDefinitionId == null ? null : this._dynamicColumnsManager.getComponentDynamicColumnList(componentColumnLayoutDefinitionId), columns);

        return columns;
    }

    /**
     * Fills #columns# and #joins#, then leaves the drill-down placeholder to appendDrillDownWhere.
     */
    private String getQueryHook(@NonNull GenericReport report, @Nullable Integer componentColumnLayoutDefinitionId)
            throws Exception
    {
        Integer reportEntityId = report.getEntityId();

        // When the report has no entity id, the GenericReport entity type is used for the
        // EntityType lookup.
        int genericReportEntityId = reportEntityId == null
                ? EntityType.GenericReport.getValue()
                : reportEntityId;

        StringBuilder joinClauseBuilder = new StringBuilder();
        // SalesPromotionDefinition, SalesPromotion, PartyRole and ProductType each get a left join
        // of party roles, aliased pr and carrying the party's PartyTypeId, on grd.EntityElementId.
        // Three of them also join their own table as spd, sp or prd. Any other type adds no join.
        EntityType entityType = EntityType.getType(genericReportEntityId);

        switch (entityType)
        {
            case SalesPromotionDefinition:
                joinClauseBuilder.append("left outer join (select pt.PartyTypeId, pr.*  from dbo_partyrole pr join dbo_party pt on pt.PartyId = pr.PartyId) as pr on pr.PartyRoleId = grd.EntityElementId ");
                joinClauseBuilder.append("left outer join dbo_SalesPromotionDefinition spd on spd.SalesPromotionDefinitionId = grd.EntityElementId ");
                break;
            case SalesPromotion:
                joinClauseBuilder.append("left outer join (select pt.PartyTypeId, pr.*  from dbo_partyrole pr join dbo_party pt on pt.PartyId = pr.PartyId) as pr on pr.PartyRoleId = grd.EntityElementId ");
                joinClauseBuilder.append("left outer join dbo_SalesPromotion sp on sp.SalesPromotionId = grd.EntityElementId ");
                break;
            case PartyRole:
                joinClauseBuilder.append("left outer join (select pt.PartyTypeId, pr.*  from dbo_partyrole pr join dbo_party pt on pt.PartyId = pr.PartyId) as pr on pr.PartyRoleId = grd.EntityElementId ");
                break;
            case ProductType:
                joinClauseBuilder.append("left outer join (select pt.PartyTypeId, pr.*  from dbo_partyrole pr join dbo_party pt on pt.PartyId = pr.PartyId) as pr on pr.PartyRoleId = grd.EntityElementId ");
                joinClauseBuilder.append("left outer join dbo_Product prd on prd.ProductId = grd.EntityElementId ");
                break;
        }

        String columnsClause;

        // The hook's joins are appended after the entity joins, and its columns replace #columns#.
        // The template has no comma after grd.Ordinal, so the column text has to begin with one.
        if (componentColumnLayoutDefinitionId != null)
        {
            QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(componentColumnLayoutDefinitionId);
            String joins = queryHook.getJoinClause();
            columnsClause = queryHook.getColumns();
            joinClauseBuilder.append(joins);
        }
        else
        {
            columnsClause = "";
        }


        // Plain string replacement is used, so each placeholder is replaced at every place it
        // occurs.
        String queryHookString = MobileReportRepository.SelectGenericReportDataQuery.replace("#columns#", columnsClause);

        queryHookString = queryHookString.replace("#joins#", joinClauseBuilder.toString());

        return this.appendDrillDownWhere(queryHookString, report);
    }

    /**
     * Converts the text of one cell, checking decimal, then integer, then date. So 12,5 becomes
     * BigDecimal 12.5, -7 becomes Integer -7, 3000000000 overflows parseInt and becomes a
     * BigDecimal, and text that no parser accepts stays a String. An empty cell gives null.
     */
    private Object parseValue(String data)
            throws Exception
    {
        Object value = null;

        if (!data.isEmpty())
        {
            if (MobileReportRepository.DecimalMatcher.reset(data).matches())
            {
                // The decimal pattern accepts a comma separator, which BigDecimal does not
                value = new BigDecimal(data.replace(',', '.'));
            }
            else if (MobileReportRepository.IntegerMatcher.reset(data).matches())
            {
                try
                {
                    value = Integer.parseInt(data);
                }
                catch (NumberFormatException e)
                {
                    value = new BigDecimal(data);
                }
            }
            else
            {
                try
                {
                    // A ParseException from the date parser means the cell is plain text, which is
                    // then kept as it is.
                    value = SqlDateFormatter.tryToParseDate(data);
                }
                catch (ParseException e)
                {
                    value = data;
                }
            }
        }

        return value;
    }

    /**
     * Binds the three query parameters and runs the completed template; the caller owns the
     * returned reader and must close it.
     */
    private IDataReader prepareReader(GenericReport report,
                                      Integer periodId,
                                      Integer componentColumnLayoutDefinitionId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        // #3 Przygotowanie wartości parametrów zapytania
        Integer genericReportId = report.getGenericReportId();
        EntityElementSelection contextEntity = report.getContextEntity();
        boolean useContext = report.getUseContext();
        Integer reportEntityId = report.getEntityId();

        // The entity element filter applies only when the report uses its context and that context
        // targets the report's own entity; otherwise null switches the filter off in the WHERE
        // clause. For example, a report of entity 5 with a context targeting entity 5, element 42,
        // keeps only rows with EntityElementId 42.
        Integer entityElementId = null;
        if (contextEntity != null
                && useContext
                && reportEntityId != null
                && contextEntity.getTargetEntityId() == reportEntityId.intValue())
        {
            entityElementId = contextEntity.getEntityElementId();
        }

        query.addSingleParameter("@GenericReportId", DbType.Integer, genericReportId);
        query.addSingleParameter("@TimePeriodId", DbType.Integer, periodId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

        // The template is completed here, including the drill-down query, before it is set on the
        // query that already holds the parameters.
        String queryWithQueryHook = this.getQueryHook(report, componentColumnLayoutDefinitionId);

        query.setQueryTemplate(queryWithQueryHook);

        return this._connector.executeReader(query);
    }


    //endregion
}
