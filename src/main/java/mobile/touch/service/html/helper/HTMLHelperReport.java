/*
 * Serves report data to an HTML page through the JavaScript bridge, always answering through
 * returnFunctionResult with the caller's idx. Each public method parses numeric ids from text,
 * loads the GenericReport and fetches its rows from MobileReportRepository. It turns those rows
 * into JSON through the shared _rowToJSONForGenericReport converter. The period for the query
 * comes either from a period type resolved by GenericReportRepository.findPeriodId, or, in the
 * WithPeriodContext variants, from _timePeriodId, which is read from the context data on the first
 * addContextData call. An HTMLException message is passed back to the page, while any other
 * exception is only logged and the page gets an empty result with no error text.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;

import zallatia.common.SpannableTextUtils;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.report.GenericReport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.report.GenericReportRepository;
import mobile.touch.repository.report.MobileReportRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.IDataRowToJSON;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;
import neon.core.entity.EntityElementSelection;
import neon.core.repository.Repository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klasa udostępniająca funkcje kontrolek HTML do obsługi raportów.
 */
public class HTMLHelperReport extends HTMLHelper
{
   //Definicja kolumny przechowującej identyfikator okresu raportu odpowiadającego 
   //wybranemu okresowi przez użytkownika.
   private static final EntityField FieldTimePeriodId = new EntityField(EntityType.Period.getEntity(), "TimePeriodId");
   
   /**
    * Searches for the literal text anywhere in a column name, because find is used rather than
    * matches. The one matcher is reused for every column by calling reset with the new name.
    */
   private static final Matcher MatcherForTimePeriodNameColumn =
         Pattern.compile("TimePeriodName", Pattern.LITERAL).matcher("");
   
   /**
    * Keeps setupTimePeriod to the first addContextData call, so later context additions never
    * refresh _timePeriodId.
    */
   private boolean _contextDataAdded;
   /**
    * Stays null until context data has been added, or when the context holds no TimePeriodId.
    * While it is null, both WithPeriodContext methods return an empty array.
    */
   private Integer _timePeriodId;
   
   /**
    * Konstruktor.
    * 
    * @param globalDataProvider Dostawca danych globalnych.
    * @param window Obiekt okna w którym jest uruchamiany kod strony HTML.
    */
   public HTMLHelperReport(@NonNull IGlobalDataProvider globalDataProvider, @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
   {
      super(globalDataProvider, window, javaScriptToNativeBridge);
   }
   
   @Override
   public void addContextData(EntityData entityData)
   {
      // The superclass must store the data first, because setupTimePeriod reads its value back
      // from that context.
      super.addContextData(entityData);
      
      if (!_contextDataAdded)
      {
         _contextDataAdded = true;
         setupTimePeriod();
      }
   }
   
   /**
    * Pobranie danych raportu.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param reportIdJSONText Identyfikator raportu JSON.
    * @param periodTypeIdJSONText Identyfikator typu okresu raportu JSON.
    */
   public void getReportData(int idx, String reportIdJSONText, String periodTypeIdJSONText)
   {
      // Stays null on every early exit and is replaced by an empty array below, so the page always
      // receives an array.
      JSONArray result = null;
      String errorMessage = null;

      try
      {
         // A null or empty report id skips all work, and the page gets an empty array with no
         // error message.
         if (SpannableTextUtils.isTextNotEmpty(reportIdJSONText))
         {
            // Non-numeric text such as "12a" makes valueOf throw NumberFormatException, which the
            // generic handler only logs.
            Integer reportId = Integer.valueOf(reportIdJSONText);
            
            GenericReport report = GenericReport.find(reportId);
            
            if (report != null)
            {
               // Only reports whose entity is PartyRole get the first PartyRole from the context
               // data set as their context entity. If the context has no PartyRole, the report is
               // queried without one.
               if (report.getEntityId() != null && report.getEntityId().equals(EntityType.PartyRole.getValue()))
               {
                  PartyRole partyRole = (PartyRole)this.getContextData().getFirstElement(new Entity(EntityType.PartyRole.getValue()));
               
                  if (partyRole != null)
                  {
                     EntityElementSelection entityElementSelection = new EntityElementSelection();
                     entityElementSelection.setEntityElementId(partyRole.getId());
                     entityElementSelection.setTargetEntityId(EntityType.PartyRole.getValue());
                     report.setContextEntity(entityElementSelection);
                  }
               }
               
               // Left null when no period type text is given, and then passed to getReportData as
               // null.
               Integer periodId = null;
               
               if (SpannableTextUtils.isTextNotEmpty(periodTypeIdJSONText))
               {
                  Integer periodTypeId = Integer.valueOf(periodTypeIdJSONText);
                  GenericReportRepository repository = (GenericReportRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.GenericReport.getValue());
                  // Resolves the concrete period id for this report from the period type chosen on
                  // the page.
                  periodId = repository.findPeriodId(report, periodTypeId);
               }
   
               MobileReportRepository mobileReportRepository = (MobileReportRepository)RepositoryFactory.getInstance().getDataRepository(new RepositoryIdentity(Repository.MobileReportRepository.getValue()));
               IData data = mobileReportRepository.getReportData(report, periodId, null, null);
               result = dataToJSON(data, _rowToJSONForGenericReport);
            }
         }
      }
      catch (HTMLException exception)
      {
         // Only this exception type sends its message to the page, and it is not logged.
         errorMessage = exception.getMessage();
      }
      catch (Exception exception)
      {
         // Logged only, so the page gets an empty array and a null error.
         ExceptionHandler.logException(exception);
      }

      if (result == null)
      {
         result = new JSONArray();
      }
      
      returnFunctionResult(idx, result, errorMessage);
   }
   
   /**
    * Pobranie danych raportu.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param reportIdJSONText Identyfikator raportu JSON.
    */
   public void getReportDataWithPeriodContext(int idx, String reportIdJSONText)
   {
      JSONArray result = null;
      String errorMessage = null;

      try
      {
         // Requires the period taken from the context data, so without it the page gets an empty
         // array even for a valid report.
         if (SpannableTextUtils.isTextNotEmpty(reportIdJSONText) && _timePeriodId != null)
         {
            Integer reportId = Integer.valueOf(reportIdJSONText);
            
            GenericReport report = GenericReport.find(reportId);
            
            if ((_timePeriodId != null) && (report != null))
            {
               MobileReportRepository mobileReportRepository = (MobileReportRepository)RepositoryFactory.getInstance().getDataRepository(new RepositoryIdentity(Repository.MobileReportRepository.getValue()));
               IData data = mobileReportRepository.getReportData(report, _timePeriodId, null, null);
               result = dataToJSON(data, _rowToJSONForGenericReport);
            }
         }
      }
      catch (HTMLException exception)
      {
         errorMessage = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
      }

      if (result == null)
      {
         result = new JSONArray();
      }
      
      returnFunctionResult(idx, result, errorMessage);
   }
   
   /**
    * Pobranie definicji raportu.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param reportIdJSONText Identyfikator raportu JSON.
    */
   public void getReportDefinition(int idx, String reportIdJSONText)
   {
      // Created up front, so an unknown report id still returns an empty object rather than null.
      JSONObject result = new JSONObject();
      String errorMessage = null;

      try
      {
         // Unlike the other methods, this calls isEmpty directly, so null text throws
         // NullPointerException inside the try. That exception is logged, and the empty object is
         // returned.
         if (!reportIdJSONText.isEmpty())
         {
            Integer reportId = Integer.valueOf(reportIdJSONText);
            
            GenericReport report = GenericReport.find(reportId);
            
            if (report != null)
            {
               // These keys form the definition object that the page reads. For example, "id"
               // echoes the parsed reportId rather than a value read from the report.
               putValueIntoJSONObject(result, "id", reportId);
               putValueIntoJSONObject(result, "name", report.getName());
               putValueIntoJSONObject(result, "entityId", report.getEntityId());
               putValueIntoJSONObject(result, "periodTypeId", report.getPeriodTypeId());
               putValueIntoJSONObject(result, "backAvailability", report.getBackAvailability());
               putValueIntoJSONObject(result, "forwardAvailability", report.getForwardAvailability());
            }
         }
      }
      catch (HTMLException exception)
      {
         errorMessage = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
      }
      
      returnFunctionResult(idx, result, errorMessage);
   }
   
   /**
    * Pobranie danych szczegółowych definicji raportu.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param reportIdJSONText Identyfikator raportu JSON.
    * @param detailReportIdJSONText Identyfikator szczegółowych danych definicji raportu JSON.
    * @param periodTypeIdJSONText Identyfikator typu okresu raportu JSON.
    */
   public void getReportDetailData(int idx, String reportIdJSONText, String detailReportIdJSONText, String periodTypeIdJSONText, String dataKeyIdJSONText)
   {
      JSONArray result = null;
      String errorMessage = null;
      
      try
      {
         // All four texts must be non-empty, otherwise the method returns an empty array without
         // querying.
         if (SpannableTextUtils.isTextNotEmpty(reportIdJSONText, detailReportIdJSONText, periodTypeIdJSONText, dataKeyIdJSONText))
         {
            Integer reportId = Integer.valueOf(reportIdJSONText);
            Integer detailReportId = Integer.valueOf(detailReportIdJSONText);
            // This id should be the dataKeyId value that rowToJSON writes for each row, which the
            // page can send back to drill into that row.
            Integer parentGenericReportDataId = Integer.valueOf(dataKeyIdJSONText);
            
            Integer periodTypeId = Integer.valueOf(periodTypeIdJSONText);
            
            GenericReport report = GenericReport.find(reportId);
            
            if (report != null)
            {
               // These setters change the report object just loaded, before it is passed to
               // getReportData.
               report.setGenericReportDetailId(detailReportId);
               report.setParentGenericReportDataId(parentGenericReportDataId);
               
               GenericReportRepository repository = (GenericReportRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.GenericReport.getValue());
               Integer periodId = repository.findPeriodId(report, periodTypeId);
               
               // When no period matches the period type, the query is skipped and an empty array
               // is returned. getReportData would instead query with a null period.
               if (periodId != null)
               {
                  MobileReportRepository mobileReportRepository = (MobileReportRepository)RepositoryFactory.getInstance().getDataRepository(new RepositoryIdentity(Repository.MobileReportRepository.getValue()));
                  IData data = mobileReportRepository.getReportData(report, periodId, null, null);
                  result = dataToJSON(data, _rowToJSONForGenericReport);
               }
            }
         }
      }
      catch (HTMLException exception)
      {
         errorMessage = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
      }
      
      if (result == null)
      {
         result = new JSONArray();
      }
      
      returnFunctionResult(idx, result, errorMessage);
   }
   
   /**
    * Pobranie danych szczegółowych definicji raportu.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param reportIdJSONText Identyfikator raportu JSON.
    * @param detailReportIdJSONText Identyfikator szczegółowych danych definicji raportu JSON.
    */
   public void getReportDetailDataWithPeriodContext(int idx, String reportIdJSONText, String detailReportIdJSONText, String dataKeyIdJSONText)
   {
      JSONArray result = null;
      String errorMessage = null;
      
      try
      {
         if (SpannableTextUtils.isTextNotEmpty(reportIdJSONText, detailReportIdJSONText, dataKeyIdJSONText))
         {
            Integer reportId = Integer.valueOf(reportIdJSONText);
            Integer detailReportId = Integer.valueOf(detailReportIdJSONText);
            Integer parentGenericReportDataId = Integer.valueOf(dataKeyIdJSONText);
            
            GenericReport report = GenericReport.find(reportId);
            
            // The period comes from _timePeriodId, which was read from the context, instead of
            // from a period type argument.
            if ((_timePeriodId != null) && (report != null))
            {
               report.setGenericReportDetailId(detailReportId);
               report.setParentGenericReportDataId(parentGenericReportDataId);
               
               MobileReportRepository mobileReportRepository = (MobileReportRepository)RepositoryFactory.getInstance().getDataRepository(new RepositoryIdentity(Repository.MobileReportRepository.getValue()));
               IData data = mobileReportRepository.getReportData(report, _timePeriodId, null, null);
               result = dataToJSON(data, _rowToJSONForGenericReport);
            }
         }
      }
      catch (HTMLException exception)
      {
         errorMessage = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
      }
      
      if (result == null)
      {
         result = new JSONArray();
      }
      
      returnFunctionResult(idx, result, errorMessage);
   }
   
   /**
    * Ustawienie danych potrzebnych do wyświetlania danych dla okresów.
    */
   private void setupTimePeriod()
   {
      // Reads the TimePeriodId field of the Period entity from the context data. A value that is
      // not an Integer throws ClassCastException back into addContextData.
      _timePeriodId = (Integer)this.getValueFromContextData(FieldTimePeriodId);
   }
   
   /**
    * Shared converter for every report query. initialize works out a property name for each column
    * index once per column set, rowToJSON uses those names for each row, and reset clears them.
    */
   private final IDataRowToJSON _rowToJSONForGenericReport = new IDataRowToJSON()
   {
	   private final List<String> _columnNames = new ArrayList<String>();
      // Holds the index of the GenericReportDataId column, which rowToJSON reads for every row.
      private Integer _genericReportDataIdIdx = -1;
      
	   @Override
	   public void initialize(DataColumnCollection columns)
	   {
	      // Looked up by name, so the column may sit at any position in the result set.
	      _genericReportDataIdIdx = columns.getColumnIndex("GenericReportDataId");
	      
         final int columnCount = columns.size();

         for (int colIdx = 0; colIdx < columnCount; colIdx++)
         {
            DataColumn column = columns.get(colIdx);
            String columnMapping = column.getName();
            String propertyName = null;

            if (columnMapping != null)
            {
               // Columns starting with "col_" become JSON properties named by decapitalizeText
               // applied to the column name.
               if (columnMapping.startsWith("col_"))
               {
                  propertyName = SpannableTextUtils.decapitalizeText(columnMapping);
               }
               else if (MatcherForTimePeriodNameColumn.reset(columnMapping).find())
               {
                  // Any column whose name contains TimePeriodName is exposed under the single
                  // property "period".
                  propertyName = "period";
               }
               else if (columnMapping.equals("EntityElementId") || columnMapping.equals("Ordinal"))
               {
                  // These two columns keep their database names as property names.
                  propertyName = columnMapping;
               }
            }

            // A null entry is added for an unmapped column, so list positions stay equal to column
            // indexes and rowToJSON skips that column.
            _columnNames.add(propertyName);
         }
	   }

	   @Override
	   public void reset()
	   {
	      // initialize only appends, so without this clear a second data set would leave stale
	      // names ahead of the new ones and shift every index.
	      _columnNames.clear();
	   }
	   
	   @Override
	   public boolean rowToJSON(DataColumnCollection columns, DataRow row, JSONObject obj)
	   {
	      int columnCount = columns.size();
	      
	      for (int columnIdx = 0; columnIdx < columnCount; columnIdx++)
	      {
	         // Indexes into the names built by initialize, which assumes the same column
	         // collection is passed here.
	         String propertyName = _columnNames.get(columnIdx);
	         
	         if (propertyName != null)
	         {
	            // Copied as a raw object, so the JSON type follows the column's stored value.
	            Object value = row.getValueAsObject(columnIdx);
	            putValueIntoJSONObject(obj, propertyName, value);
	         }
	      }
	      
	      // Added for every row under "dataKeyId", whatever the column mappings are. The page can
	      // pass it back as dataKeyIdJSONText to fetch detail data.
	      Integer genericReportDataId = row.getValueAsInt(_genericReportDataIdIdx);
	      putValueIntoJSONObject(obj, "dataKeyId", genericReportDataId);
	      
	      return true;
	   }
   };
}
