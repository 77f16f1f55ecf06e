/*
 * Builds an overview table of distribution history for one product and one party role. Each row is
 * one distinct date or time period, and each requested fact definition gets its own value column.
 * getData first copies request values from the entity data into instance fields through
 * loadParameters, then builds the columns. It next finds the newest dates or periods, up to the
 * row count. For each one it runs a second query and places the returned fact values into that
 * row. addColumns and both queries read those shared fields, so loadParameters must run first on
 * every call.
 */
package mobile.touch.repository;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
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
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.repository.GenericDataDbRepository;

public class ProductHistoryOverviewRepository
    extends GenericDataDbRepository
{
  private static final String DistributionHistoryFactDefinitionIdFieldMapping = "DistributionHistoryFactDefinitionId";
  private static final String ExcludedMappingsFieldMapping = "ExcludedMappings";
  private static final int NoIconId = 1360;

  private static final String PartyRoleIdFieldMapping = "ClientPartySummaryId";
  private static final String ProductIdFieldMapping = "SelectedLineProductId";
  private static final String RowCountFieldMapping = "RowCount";

  private static final String SelectDatesOrPeriodesQuery =
        "select distinct"
        + "	dhf.Date, "
        + "	dhf.TimePeriodId, "
        + "	tp.Name"
        + " from "
        + "	dbo_DistributionHistoryFact dhf"
        + "	left outer join dbo_TimePeriod tp on tp.TimePeriodId = dhf.TimePeriodId"
        + " where "
        + "	dhf.DistributionHistoryFactDefinitionId in (@DistributionHistoryDefinitionIds) "
        + "	and dhf.PartyRoleId = @PartyRoleId "
        + "	and dhf.ProductId = @ProductId "
        + "	order by ifnull(dhf.Date,tp.StartDate) desc limit @RowsCount";

   private static final String SelectFactsForDatesOrPeriodesQuery =
        "select "
        + "	dhf.DistributionHistoryFactId, "
        + "	dhf.DistributionHistoryFactDefinitionId, "
        + "	case when (dhft.DistributionHistoryFactTypeId = 3)"
        + "		then "
        + " case when (ifnull(dhf.Value,0) == 0) then @NoIconId else @YesIconId end "
        + "		else" 
        + " mt_quantity_from_pseudo_quantity( ifnull(dhf.Value,0), ifnull(ua.Multiplier,1), ifnull(ua.UnitMultiplicationModeId,1) ) "
        + "	end as Value"
        + " from "
        + "	dbo_DistributionHistoryFactDefinition dfd "
        + "	inner join dbo_DistributionHistoryFactType dhft on dhft.DistributionHistoryFactTypeId = dfd.DistributionHistoryFactTypeId"
        + "	inner join dbo_DistributionHistoryFact dhf "
        + " on dhf.DistributionHistoryFactDefinitionId =  dfd.DistributionHistoryFactDefinitionId "
        + "		and dhf.ProductId = @ProductId and dhf.PartyRoleId = @PartyRoleId "
        + "	left outer join dbo_UnitAssignment ua on ua.ProductId = dhf.ProductId and ua.UnitId = @UnitId and dhft.DistributionHistoryValueTypeId = 2"
        + " where "
        + "	dfd.DistributionHistoryFactDefinitionId in (@DistributionHistoryDefinitionIds) "
        + "	and "
        + "	("
        + "		(@Date is not null and dhf.Date = @Date) "
        + "		or "
        + "		(@TimePeriodId is not null and dhf.TimePeriodId = @TimePeriodId ) "
        + "	) "
        + "	and dhf.PartyRoleId = @PartyRoleId ";

   /**
    * The static columns are Date, TimePeriodId, PeriodName and DistributionHistoryFactId, so value
    * columns start at index 4.
    */
   private static final int StaticColumnCount = 4;
   private static final String UnitIdFieldMapping = "SelectedLineUnitId";
   private static final String ValueColumnPrefixdMapping = "Value_";
   private static final int YesIconId = 1362;

   /**
    * Parsed from the ExcludedMappings CSV; its order fixes the order of the Value_ columns, and
    * _factDefinitionText keeps the same ids as raw text for splicing into the queries.
    */
   private List<Integer> _factDefinitionList;
   private String _factDefinitionText;
   private Integer _partyRoleId;
   /**
    * When set, the date query is limited to this one definition, and the id of its fact fills the
    * DistributionHistoryFactId column.
    */
   private Integer _priorityFactDefinitionId;
   private Integer _productId;
   private Integer _rowCount;
   private Integer _unitId;

   /**
    * Resolved once from the database manager singleton when the repository is constructed.
    */
   private IDbConnector _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

   public ProductHistoryOverviewRepository(RepositoryIdentity i_RepositoryIdentity)
      throws Exception
   {
      super(i_RepositoryIdentity);
   }

   @Override
   public IData getData(ClientRequestInfo i_CreateParams, EntityData i_Data)
      throws Exception
   {
      // Passes null sort and filter managers to the full overload.
      return this.getData(i_CreateParams, i_Data, null, null);
   }

   @Override
   public IData getData(ClientRequestInfo i_CreateParams, EntityData i_Data, SortManager i_SortManager, FilterManager i_FilterManager)
         throws Exception
   {
      // Must come before addColumns, because the number of value columns depends on
      // _factDefinitionList. Fields are only assigned, never reset, so an empty ExcludedMappings
      // text leaves the list from an earlier call in place.
      this.loadParameters(i_Data);

      DataTable table = new DataTable();
      this.addColumns(table);

      List<Object[]> facts = this.findDatesOrPeriodes();
      List<Object[]> rows = this.getFactsForDates(facts);

      if (rows != null)
       {
         for (Object[] row : rows)
          {
            table.loadDataRow(row);
          }
       }

      IData result = new Data(table);
      return result;
   }

   private void addColumns(DataTable i_DataTable)
   {
      DataColumnCollection columnList = new DataColumnCollection();

      DataColumn column1 = new DataColumn("Date");
      columnList.add(column1);

      DataColumn column2 = new DataColumn("TimePeriodId");
      columnList.add(column2);

      DataColumn column3 = new DataColumn("PeriodName");
      columnList.add(column3);

      DataColumn column4 = new DataColumn("DistributionHistoryFactId");
      columnList.add(column4);

      if (_factDefinitionList != null)
      {
         // One builder is reused for every name and cleared after each column; for example the
         // list [5, 8] adds Value_5 and Value_8 at indices 4 and 5.
         StringBuilder columnName = new StringBuilder();
         for (Integer factDefinitionId : _factDefinitionList)
          {
            columnName.append(ValueColumnPrefixdMapping);
            columnName.append(factDefinitionId);

            DataColumn column = new DataColumn(columnName.toString());
            columnList.add(column);

            columnName.delete(0, columnName.length());
          }
      }
     
      i_DataTable.loadColumns(columnList);
   }

   /**
    * Builds one table row. The first three cells come from the date/period info. Each fact's value
    * goes to the column matching its definition id, and facts whose definition is not in the list
    * are skipped.
    */
   private Object[] createRow(Object[] i_FactInfo, List<Object[]> i_Facts)
   {
      int columnCount = getColumnCount();
      Object[] rowValues = new Object[columnCount];

      rowValues[0] = i_FactInfo[0];
      rowValues[1] = i_FactInfo[1];
      rowValues[2] = i_FactInfo[2];

      if (i_Facts != null)
      {
         for (Object[] factInfo : i_Facts)
         {
            Integer factId = (Integer)factInfo[0];
            Integer factDefinitionId = (Integer)factInfo[1];
            Object factValue = factInfo[2];

            int index = this.getColumnIndex(factDefinitionId);

            if (index > -1)
            {
               rowValues[index] = factValue;
              
              // The rowValues[3] null check keeps the first fact id of the priority definition.
              // However, a later fact with the same definition still overwrites the value cell.
              if ((_priorityFactDefinitionId != null) && (_priorityFactDefinitionId.compareTo(factDefinitionId) == 0) && (rowValues[3] == null))
               {
                  rowValues[3] = factId;
               }
            }
         }

         return rowValues;
      }

      return rowValues;
   }

   /**
    * Returns rows of date, period id and period name, which getFactsForDates turns into one table
    * row each.
    */
   private List<Object[]> findDatesOrPeriodes()
         throws Exception
   {
      List<Object[]> result = new ArrayList<Object[]>();

      IDataReader dataReader;
      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      List<DbParameter> parametersList = new ArrayList<DbParameter>();

      DbParameterSingleValue rowsCountParameter = new DbParameterSingleValue("@RowsCount", DbType.Integer, _rowCount);
      parametersList.add(rowsCountParameter);
      DbParameterSingleValue partyRoleIdParameter = new DbParameterSingleValue("@PartyRoleId", DbType.Integer, _partyRoleId);
      parametersList.add(partyRoleIdParameter);
      DbParameterSingleValue productIdParameter = new DbParameterSingleValue("@ProductId", DbType.Integer, _productId);
      parametersList.add(productIdParameter);

      String factDefinitionIdCondition = getPriorityFactDefinitionCondition();
      // With priority id 7 the clause becomes "in (7)"; without one it uses the full CSV text,
      // such as "in (5,8)".
      String queryTemplate = SelectDatesOrPeriodesQuery.replace("@DistributionHistoryDefinitionIds", factDefinitionIdCondition);
      query.setQueryTemplate(queryTemplate);

      query.setParameterList(parametersList);

      dataReader = _connector.executeReader(query);

      while (dataReader.nextResult())
       {
         Date date;
         Integer timePeriodId;
         String timePeriodName;
         Object[] row = new Object[3];

         // Date and period id can each be null, since a fact is keyed by one or the other, hence
         // the nullable getters.
         date = dataReader.getNDateTime(0);
         timePeriodId = dataReader.getNInt32(1);
         timePeriodName = dataReader.getNString(2);

         row[0] = date;
         row[1] = timePeriodId;
         row[2] = timePeriodName;

         result.add(row);
       }

      dataReader.close();
      return result;
   }

   private void findFactDefinitionList(EntityData i_Data)
         throws Exception
   {
      if (i_Data != null)
       {
         Entity entity = EntityType.ListProperties.getEntity();

         String factDefinitionText = (String)i_Data.getValue(entity, ExcludedMappingsFieldMapping);

         // Null or empty text leaves both fields as they were, so no value columns are added on a
         // first call.
         if ((factDefinitionText != null) && (factDefinitionText.isEmpty() == false))
          {
            this._factDefinitionList = CSVUtil.stringToArrayList(factDefinitionText);
            this._factDefinitionText = factDefinitionText;
          }
       }
   }

   /**
    * Returns fact id, definition id and value for one date or period, in the shape createRow
    * expects.
    */
   private List<Object[]> findFactsForDate(Object[] i_DateOrPeriodInfo)
         throws Exception
   {
      List<Object[]> result = new ArrayList<Object[]>();

      IDataReader dataReader;
      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      List<DbParameter> parametersList = new ArrayList<DbParameter>();

      // Index 1 is the period id and index 0 the date, matching the row layout built by
      // findDatesOrPeriodes.
      Integer timePeriodId = (Integer)i_DateOrPeriodInfo[1];
      Date date = (Date)i_DateOrPeriodInfo[0];

      DbParameterSingleValue timePeriodIdParameter = new DbParameterSingleValue("@TimePeriodId", DbType.Integer, timePeriodId);
      parametersList.add(timePeriodIdParameter);
      DbParameterSingleValue dateParameter = new DbParameterSingleValue("@Date", DbType.DateTime, date);
      parametersList.add(dateParameter);
      DbParameterSingleValue productIdParameter = new DbParameterSingleValue("@ProductId", DbType.Integer, _productId);
      parametersList.add(productIdParameter);
      DbParameterSingleValue partyRoleIdParameter = new DbParameterSingleValue("@PartyRoleId", DbType.Integer, _partyRoleId);
      parametersList.add(partyRoleIdParameter);
      DbParameterSingleValue unitIdParameter = new DbParameterSingleValue("@UnitId", DbType.Integer, _unitId);
      parametersList.add(unitIdParameter);
      DbParameterSingleValue noIconIdParameter = new DbParameterSingleValue("@NoIconId", DbType.Integer, NoIconId);
      parametersList.add(noIconIdParameter);
      DbParameterSingleValue yesIconIdParameter = new DbParameterSingleValue("@YesIconId", DbType.Integer, YesIconId);
      parametersList.add(yesIconIdParameter);

      // Without definition text there is nothing to query, so createRow receives an empty list and
      // fills only the static cells.
      if (_factDefinitionText == null)
         return result;

      String queryTemplate = SelectFactsForDatesOrPeriodesQuery.replace("@DistributionHistoryDefinitionIds", _factDefinitionText);
      query.setQueryTemplate(queryTemplate);

      query.setParameterList(parametersList);

      dataReader = _connector.executeReader(query);

      while (dataReader.nextResult())
       {
         Integer factId;
         Integer factDefinitionId;
         Object factValue;
         Object[] row = new Object[3];

         // The id columns come from inner joins, so the non-nullable getters are used here, unlike
         // in the date query.
         factId = dataReader.getInt32(0);
         factDefinitionId = dataReader.getInt32(1);
         factValue = dataReader.getValue(2);

         row[0] = factId;
         row[1] = factDefinitionId;
         row[2] = factValue;

         result.add(row);
       }

      dataReader.close();
      return result;
   }

   /**
    * Party role, product and unit all come from the Document entity; the party role is read from
    * its ClientPartySummaryId field.
    */
   private void findPartyRoleId(EntityData i_Data)
      throws Exception
   {
      if (i_Data != null)
       {
         Entity entity = EntityType.Document.getEntity();
         this._partyRoleId = (Integer)i_Data.getValue(entity, PartyRoleIdFieldMapping);
       }
   }

   private void findPriorityFactDefinitionId(EntityData i_Data)
         throws Exception
   {
      if (i_Data != null)
         {
            Entity entity = EntityType.DistributionHistoryFactDefinition.getEntity();
            this._priorityFactDefinitionId = (Integer)i_Data.getValue(entity, DistributionHistoryFactDefinitionIdFieldMapping);
         }
   }

   private void findProductId(EntityData i_Data)
      throws Exception
   {
      if (i_Data != null)
       {
         Entity entity = EntityType.Document.getEntity();
         this._productId = (Integer)i_Data.getValue(entity, ProductIdFieldMapping);
       }
   }

   /**
    * The row count comes from the ListProperties entity and is bound as the query LIMIT.
    */
   private void findRowsCount(EntityData i_Data)
         throws Exception
   {
      if (i_Data != null)
       {
         Entity entity = EntityType.ListProperties.getEntity();
         this._rowCount = (Integer)i_Data.getValue(entity, RowCountFieldMapping);
       }
   }

   private void findUnitId(EntityData i_Data)
         throws Exception
   {
      if (i_Data != null)
       {
         Entity entity = EntityType.Document.getEntity();
         this._unitId = (Integer)i_Data.getValue(entity, UnitIdFieldMapping);
       }
   }

   /**
    * For example, two fact definitions give 4 + 2 = 6 columns; without a list only the four static
    * columns exist.
    */
   private int getColumnCount()
   {
      int columnCount = StaticColumnCount;

      if (_factDefinitionList != null)
      {
         columnCount = columnCount + _factDefinitionList.size();
      }

      return columnCount;
   }

   /**
    * The int argument is boxed, so indexOf compares by Integer equality; for the list [5, 8] and
    * id 8, index 1 maps to column 5.
    */
   private int getColumnIndex(int i_DistributionHistoryFactDefinitionId)
   {
      int columnIndex = -1;
      
      if (_factDefinitionList != null)
      {
         int index = _factDefinitionList.indexOf(i_DistributionHistoryFactDefinitionId);

         // value columns follow the static columns
         if (index > -1)
            columnIndex = index + StaticColumnCount;
      }

      return columnIndex;
   }

   /**
    * Runs one facts query per date or period, so a row count of N causes N+1 database queries in
    * total.
    */
   private List<Object[]> getFactsForDates(List<Object[]> i_DatesOrPeriods)
         throws Exception
   {
      List<Object[]> rows = new ArrayList<Object[]>();
      if (i_DatesOrPeriods != null)
       {
         for (Object[] factInfo : i_DatesOrPeriods)
          {
            List<Object[]> facts = this.findFactsForDate(factInfo);
            Object[] values = this.createRow(factInfo, facts);
            if (values != null)
             {
               rows.add(values);
             }
          }
       }
      return rows;
   }

   /**
    * The priority id, when present, narrows the date search to that one definition; otherwise
    * every listed definition contributes dates.
    */
   private String getPriorityFactDefinitionCondition()
   {
      String text;
      if (_priorityFactDefinitionId == null)
         text = _factDefinitionText;      
      else
         text = _priorityFactDefinitionId.toString();

      return text;
   }

   /**
    * Each finder reads its own field independently and skips the assignment when i_Data is null.
    */
   private void loadParameters(EntityData i_Data)
      throws Exception
   {
      this.findPartyRoleId(i_Data);
      this.findProductId(i_Data);
      this.findUnitId(i_Data);
      this.findRowsCount(i_Data);
      this.findFactDefinitionList(i_Data);
      this.findPriorityFactDefinitionId(i_Data);
   }
}
