/*
 * Loads benchmark definitions and their ordered step definitions from the database into an
 * in-memory map, answers lookups over that map, and writes recorded benchmark runs and their
 * steps. Call load first, because the two grouping methods read only the cached definitions that
 * load fills. Every public method fetches the shared connector on first use, and the two store
 * methods also create a TablePoolRepository that hands out the row ids they insert. storeBenchmark
 * and storeStep run under one shared lock. getBenchmark and the store methods pass failures to
 * ExceptionHandler instead of throwing them, while load and truncateBenchmarkTables let exceptions
 * propagate.
 */
package neon.core.repository.benchmark;

import zallatia.common.Date;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import neon.core.entity.EntityType;
import neon.core.entity.TablePool;
import neon.core.entity.benchmark.Benchmark;
import neon.core.entity.benchmark.BenchmarkDefinition;
import neon.core.entity.benchmark.BenchmarkStep;
import neon.core.entity.benchmark.BenchmarkStepDefinition;
import neon.core.repository.TablePoolRepository;

public class BenchmarkDefinitionsRepository implements ILoadRepository<HashMap<BenchmarkDefinition, List<BenchmarkStepDefinition>>>
{    
    /**
     * Matches a benchmark row of the given definition whose start is on the same calendar day as
     * the parameter. date() cuts both sides down to the day, so times of day are ignored.
     */
    private static final String ExistingSpotBenchmarkId = //
	" select BenchmarkId from frm_Benchmark where BenchmarkDefinitionId = @BenchmarkDefinitionId" + //
	"\tand date(DateStart) = date(@DateStart)";
			
    /**
     * The BenchmarkId column is filled with an id the caller gets from the table pool, not one the
     * database generates.
     */
    private static final String InsertBenchmarkHeaderQuery = //
    " insert into frm_Benchmark("+
	"BenchmarkId, BenchmarkDefinitionId, VersionId, ReleaseVersion, AppUserId, DateStart, DateEnd, TotalOperationTime, DeviceNumber "+
	") values(" +
	"@BenchmarkId, @BenchmarkDefinitionId, @VersionId, @ReleaseVersion, @AppUserId, @DateStart, @DateEnd, @TotalOperationTime, @DeviceNumber"+
	") ";
    
    private static final String InsertBenchmarkStepQuery = //
	" insert into frm_BenchmarkStep(" +
	"BenchmarkStepId, BenchmarkId, BenchmarkStepDefinitionId, DateStart, DateEnd, OperationTime, StepDefinitionEntityElementId, StepDefinitionFeatureEntityElementId"+
	") values(" +
	"@BenchmarkStepId, @BenchmarkId, @BenchmarkStepDefinitionId, @DateStart, @DateEnd, @OperationTime, @StepDefinitionEntityElementId, @StepDefinitionFeatureEntityElementId"+
	") ";
    
    /**
     * Each row is one step joined to its definition, sorted by definition id and then by step
     * Ordinal, so all steps of a definition come next to each other and in order.
     * fillArrayWithData depends on this grouping. Because the join is inner, a definition with no
     * steps is not returned.
     */
    private static final String SelectQuery = //
	"select bmkd.BenchmarkDefinitionId" + //
	"    , bmkd.BenchmarkTypeId" + //
	"    , bmkd.CreateDate" + //
	"    , bmkd.MinOperationTime" + //
	"    , bmkd.Name" + //
	"    , bmksd.BenchmarkStepDefinitionId" + //
	"    , bmksd.Name as StepName" + //
	"    , bmksd.ContainerBaseId" + //
	"    , bmksd.EntityElementId" + //
	"    , bmksd.EntityId" + //
	"    , bmksd.FeatureEntityId\t" + //
	" , bmksd.FeatureEntityElementId\t" + //
	" , bmksd.Ordinal" + //
	"    , bmksd.UseInContainerCopies\t" + //
	" , bmkd.LogAll" + 
	"  from frm_BenchmarkDefinition bmkd" + //
	"    join frm_BenchmarkStepDefinition bmksd on bmksd.BenchmarkDefinitionId = bmkd.BenchmarkDefinitionId" + //
	" order by bmkd.BenchmarkDefinitionId, bmksd.Ordinal asc "; 
        
    /**
     * Deletes every step row, whatever the type of its definition.
     */
    private static final String TruncateBenchmarkStepTable = //
        "delete from frm_BenchmarkStep ";
        
    /**
     * Deletes only the headers whose definition has BenchmarkTypeId 1.
     */
    private static final String TruncateBenchmarkTable = //
        "delete from frm_Benchmark" +
        " where BenchmarkDefinitionId in (select BenchmarkDefinitionId from frm_BenchmarkDefinition where BenchmarkTypeId = 1 )" +
        " ";
    /**
     * Table names passed to the table pool to get the next unique id for an insert.
     */
    private static final String benchmarkStepTableName = "frm_BenchmarkStep";
    private static final String benchmarkTableName = "frm_Benchmark";
    
    /**
     * Obtained from DataBaseManager the first time any public method needs it.
     */
    private IDbConnector _connector;
    private TablePoolRepository _tablePoolRepository;

    /**
     * Held by storeBenchmark and storeStep, so one call's id allocation and inserts do not
     * interleave with another's.
     */
    private final Object _synchObject = new Object();

    /**
     * Keyed by definition and filled only by load, which clears it first. Until load runs, the
     * lookup methods see an empty map.
     */
    HashMap<BenchmarkDefinition, List<BenchmarkStepDefinition>> _cachedData;
        
    public BenchmarkDefinitionsRepository()
    {
        _cachedData = new HashMap<BenchmarkDefinition, List<BenchmarkStepDefinition>>();
    }

    /**
     * Returns the scalar the day-matching query gives for this definition and date. If the query
     * throws, the exception goes to ExceptionHandler and the method returns null.
     */
    public Integer getBenchmark(Integer benchmarDefinitionId, Date date)
    {
	Integer result = null;
	try
	{
	    if(_connector == null)
	    {
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	    }
	    
	    List<DbParameter> parameterList = new ArrayList<DbParameter>();
	    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

	    DbParameterSingleValue paramBenchmarDefinitionId = new DbParameterSingleValue("@BenchmarkDefinitionId", DbType.Integer, benchmarDefinitionId);
	    DbParameterSingleValue paramDateStart = new DbParameterSingleValue("@DateStart", DbType.DateTime, date);
	    parameterList.add(paramBenchmarDefinitionId);
	    parameterList.add(paramDateStart);
	    query.setParameterList(parameterList);

	    query.setQueryTemplate(ExistingSpotBenchmarkId);
	    result = (Integer)_connector.executeScalar(query);
	}
	catch(Exception e)
	{
		ExceptionHandler.handleException(e);
	}
	return result;		
    }
    
    /**
     * Groups the cached definitions by the EntityElementId of each step whose EntityId equals
     * entityId. A definition is added once for each matching step. For example, if definition D
     * has two steps on element 5, the list under key 5 holds D twice. Steps are read from each
     * definition's own step list, which fillArrayWithData fills.
     */
    public HashMap<Integer, List<BenchmarkDefinition>> getBenchmarkDefinitions(int entityId)
    {
	HashMap<Integer, List<BenchmarkDefinition>> result = new HashMap<Integer, List<BenchmarkDefinition>>();
	for( BenchmarkDefinition benchmarkDefinition : _cachedData.keySet())
	{
	    for (BenchmarkStepDefinition benchmarkStepDefinition : benchmarkDefinition.getBenchmarkStepDefinitionList())
	    {
		if (benchmarkStepDefinition.getEntityId() == entityId)
		{
		    List<BenchmarkDefinition> list = result.get(benchmarkStepDefinition.getEntityElementId());
		    // The first match for an element creates its list. Later matches append to that list.
		    if(list == null)
		    {
			list = new ArrayList<BenchmarkDefinition>();
			list.add(benchmarkDefinition);
			result.put(benchmarkStepDefinition.getEntityElementId(), list);
		    }
		    else
		    {
			list.add(benchmarkDefinition);
		    }
		}
	    }	    
	}
	return result;
    }
    
    
    /*
    * return <ComponentId,<ActionRefId, List<BenchmarkDefinition>>>
    */
    public HashMap<Integer, HashMap<Integer, List<BenchmarkDefinition>>> getBenchmarkDefinitionsForComponentAction()
    {
	// Builds a two-level index over steps whose EntityId is the Component entity type. The outer
	// key is the step's EntityElementId and the inner key is its FeatureEntityElementId. For
	// example, steps for element 7 with feature 3 in definitions A and B give {7: {3: [A, B]}}. As
	// in getBenchmarkDefinitions, a definition is added once for each matching step.
	HashMap<Integer, HashMap<Integer, List<BenchmarkDefinition>>> result = new HashMap<Integer, HashMap<Integer, List<BenchmarkDefinition>>>();
	for( BenchmarkDefinition benchmarkDefinition : _cachedData.keySet())
	{
	    for (BenchmarkStepDefinition benchmarkStepDefinition : benchmarkDefinition.getBenchmarkStepDefinitionList())
	    {
		if (benchmarkStepDefinition.getEntityId() == EntityType.Component.getValue())
		{
		    HashMap<Integer, List<BenchmarkDefinition>> actions = result.get(benchmarkStepDefinition.getEntityElementId());
		    // The inner map is created the first time a component element is seen and is stored
		    // before it is used, so later steps for the same element share it.
		    if(actions == null)
		    {
			actions = new HashMap<Integer, List<BenchmarkDefinition>>();
			result.put(benchmarkStepDefinition.getEntityElementId(),  actions);
		    }
		
		    List<BenchmarkDefinition> list = actions.get(benchmarkStepDefinition.getFeatureEntityElementId());
		    if(list == null)
		    {
			list = new ArrayList<BenchmarkDefinition>();
			list.add(benchmarkDefinition);
			actions.put(benchmarkStepDefinition.getFeatureEntityElementId(), list);
		    }
		    else
		    {
			list.add(benchmarkDefinition);
		    }
		}
	    }	    
	}
	return result;
    }
    
    /**
     * The parameter is ignored, and every call reloads all definitions. The same map instance is
     * returned each time, so a caller holding an earlier result sees it cleared and then refilled.
     */
    @Override
    public HashMap<BenchmarkDefinition, List<BenchmarkStepDefinition>> load(ILoadRepositoryParameter parameter) throws Exception
    {
	if(_connector == null)
	{
	    _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}

	// Cleared before filling so that definitions deleted from the database do not stay in the
	// cache.
	_cachedData.clear();
	
	List<DbParameter> parameterList = new ArrayList<DbParameter>();
	DbExecuteSingleQuery query = new DbExecuteSingleQuery();

	// The select has no placeholders, so an empty parameter list is passed.
	query.setParameterList(parameterList);
	query.setQueryTemplate(SelectQuery);

	IDataReader reader = _connector.executeReader(query);
	try
	{
	    fillArrayWithData(reader, _cachedData);
	}
	finally
	{
	    // The reader is closed even if filling throws. The exception still reaches the caller.
	    reader.close();
	}
	
	return _cachedData;
    }

    /**
     * Gets a header id, inserts the header, then gets a fresh id for each step and inserts the
     * step linked to the new header. The new ids are written back to the benchmark and its steps.
     * If a step insert fails, the header and any steps already inserted stay, the remaining steps
     * are skipped, and the failure goes to ExceptionHandler. The returned value is whatever id the
     * benchmark holds at the end.
     */
    public Integer storeBenchmark(Benchmark benchmark)    
    {
        synchronized(_synchObject)
        {
            try
            {
                if(_connector == null)
                {
                    _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
                }
                
                // The table pool is created on first store and then reused by both store methods.
                if(_tablePoolRepository == null)
                {
                    _tablePoolRepository = new TablePoolRepository(null);
                }
            }
            catch(Exception e)
            {
                    ExceptionHandler.handleException(e);
            }

            try
            {
                /*
                 * Zapisanie nagłówka spotu do bazy danych
                 */ 

                int newBenchmarkId = _tablePoolRepository.getNextUniqueId(benchmarkTableName, true).getTableUniqueId();
                // Parameters are bound by name, so their order in the list does not have to match
                // the order of the columns.
                List<DbParameter> parameterList = new ArrayList<DbParameter>();
                DbParameterSingleValue benchmarkId = new DbParameterSingleValue("@BenchmarkId", DbType.Integer, newBenchmarkId);
		DbParameterSingleValue benchmarkDefinitionId = new DbParameterSingleValue("@BenchmarkDefinitionId", DbType.Integer, benchmark.getBenchmarkDefinitionId());
		DbParameterSingleValue versionId = new DbParameterSingleValue("@VersionId", DbType.Integer, benchmark.getVersionId());
		DbParameterSingleValue releaseVersion = new DbParameterSingleValue("@ReleaseVersion", DbType.Text, benchmark.getReleaseVersion());
		DbParameterSingleValue appUserId = new DbParameterSingleValue("@AppUserId", DbType.Integer, benchmark.getAppUserId());
		DbParameterSingleValue dateStart = new DbParameterSingleValue("@DateStart", DbType.DateTime, benchmark.getDateStart());
		DbParameterSingleValue dateEnd = new DbParameterSingleValue("@DateEnd", DbType.DateTime, benchmark.getDateEnd());
		DbParameterSingleValue totalOperationTime = new DbParameterSingleValue("@TotalOperationTime", DbType.Integer, benchmark.getTotalOperationTime());
		DbParameterSingleValue deviceNumber = new DbParameterSingleValue("@DeviceNumber", DbType.Text, benchmark.getDeviceNumber());

                parameterList.add(benchmarkId);
		parameterList.add(benchmarkDefinitionId);
		parameterList.add(versionId);
		parameterList.add(releaseVersion);
		parameterList.add(appUserId);
		parameterList.add(dateStart);
		parameterList.add(dateEnd);
		parameterList.add(totalOperationTime);
		parameterList.add(deviceNumber);
                
                // The id is set before the insert runs. If the insert then fails, the benchmark
                // still carries this id and the method returns it.
                benchmark.setBenchmarkId(newBenchmarkId);
		
                DbExecuteSingleQuery benchmarkHeaderQuery = new DbExecuteSingleQuery();
		benchmarkHeaderQuery.setParameterList(parameterList);
		benchmarkHeaderQuery.setQueryTemplate(InsertBenchmarkHeaderQuery);
		
		_connector.executeNonQuery(benchmarkHeaderQuery);

                // jesli poszlo ok zapisujemy kroki do bazy
                for (BenchmarkStep benchmarkStep : benchmark.getBenchmarkStepsList())
                {
                    int newBenchmarkStepId = _tablePoolRepository.getNextUniqueId(benchmarkStepTableName, true).getTableUniqueId();
                    List<DbParameter> stepParameterList = new ArrayList<DbParameter>();
                    DbParameterSingleValue benchmarkStepId = new DbParameterSingleValue("@BenchmarkStepId", DbType.Integer, newBenchmarkStepId);
                    // Steps are linked to the header id allocated in this call, not to any id
                    // already on the step object.
                    DbParameterSingleValue headerId = new DbParameterSingleValue("@BenchmarkId", DbType.Integer, newBenchmarkId);
                    DbParameterSingleValue benchmarkStepDefinitionId = new DbParameterSingleValue("@BenchmarkStepDefinitionId", DbType.Integer, benchmarkStep.getBenchmarkStepDefinitionId());

                    DbParameterSingleValue stepDateStart = new DbParameterSingleValue("@DateStart", DbType.DateTime, benchmarkStep.getDateStart());
                    DbParameterSingleValue stepDateEnd = new DbParameterSingleValue("@DateEnd", DbType.DateTime, benchmarkStep.getDateEnd());
                    DbParameterSingleValue operationTime = new DbParameterSingleValue("@OperationTime", DbType.Integer, benchmarkStep.getOperationTime());
                    DbParameterSingleValue stepDefinitionEntityElementId = new DbParameterSingleValue("@StepDefinitionEntityElementId", DbType.Integer, benchmarkStep.getStepDefinitionEntityElementId());
                    DbParameterSingleValue stepDefinitionFeatureEntityElementId = new DbParameterSingleValue("@StepDefinitionFeatureEntityElementId", DbType.Integer, benchmarkStep.getStepDefinitionFeatureEntityElementId());

                    stepParameterList.add(benchmarkStepId);
                    stepParameterList.add(headerId);
                    stepParameterList.add(benchmarkStepDefinitionId);
                    stepParameterList.add(stepDateStart);
                    stepParameterList.add(stepDateEnd);
                    stepParameterList.add(operationTime);
                    stepParameterList.add(stepDefinitionEntityElementId);
                    stepParameterList.add(stepDefinitionFeatureEntityElementId);

                    // The allocated id is written back to the step object so that the caller can
                    // refer to the stored row.
                    benchmarkStep.setBenchmarkStepId(newBenchmarkStepId);
		    
                    DbExecuteSingleQuery benchmarkStepQuery = new DbExecuteSingleQuery();
                    benchmarkStepQuery.setParameterList(stepParameterList);
                    benchmarkStepQuery.setQueryTemplate(InsertBenchmarkStepQuery);
                    
		    _connector.executeNonQuery(benchmarkStepQuery);
		} //for (BenchmarkStep benchmarkStep : benchmark.getBenchmarkStepsList())
	    } //try
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        } //synchronized (_synchObject)
        
        return benchmark.getBenchmarkId();
    }
    
    /**
     * Inserts one step under the lock shared with storeBenchmark. Unlike storeBenchmark, it links
     * the step to the header id the step already carries, so that header should already be stored.
     * Failures go to ExceptionHandler, and the step still keeps the id it was given if the insert
     * fails after allocation.
     */
    public void storeStep(BenchmarkStep benchmarkStep)
    {
	synchronized (_synchObject)
        {
	    try
	    {
		if (_connector == null)
		{
		    _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		}
		if (_tablePoolRepository == null)
		{
		    _tablePoolRepository = new TablePoolRepository(null);
		}

		// The step gets its own id from the same pool that storeBenchmark uses for step rows.
		TablePool benchmarStepPool = _tablePoolRepository.getNextUniqueId(benchmarkStepTableName, true);

		int newBenchmarkStepId = benchmarStepPool.getTableUniqueId();
		List<DbParameter> stepParameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue benchmarkStepId = new DbParameterSingleValue("@BenchmarkStepId", DbType.Integer, newBenchmarkStepId);
		// The header link comes from the step itself, because no header is inserted in this
		// method.
		DbParameterSingleValue headerId = new DbParameterSingleValue("@BenchmarkId", DbType.Integer, benchmarkStep.getBenchmarkId());
		DbParameterSingleValue benchmarkStepDefinitionId = new DbParameterSingleValue("@BenchmarkStepDefinitionId", DbType.Integer, benchmarkStep.getBenchmarkStepDefinitionId());

		DbParameterSingleValue stepDateStart = new DbParameterSingleValue("@DateStart", DbType.DateTime, benchmarkStep.getDateStart());
		DbParameterSingleValue stepDateEnd = new DbParameterSingleValue("@DateEnd", DbType.DateTime, benchmarkStep.getDateEnd());
		DbParameterSingleValue operationTime = new DbParameterSingleValue("@OperationTime", DbType.Integer, benchmarkStep.getOperationTime());
		DbParameterSingleValue stepDefinitionEntityElementId = new DbParameterSingleValue("@StepDefinitionEntityElementId", DbType.Integer, benchmarkStep.getStepDefinitionEntityElementId());
		DbParameterSingleValue stepDefinitionFeatureEntityElementId = new DbParameterSingleValue("@StepDefinitionFeatureEntityElementId", DbType.Integer, benchmarkStep.getStepDefinitionFeatureEntityElementId());

		stepParameterList.add(benchmarkStepId);
		stepParameterList.add(headerId);
		stepParameterList.add(benchmarkStepDefinitionId);
		stepParameterList.add(stepDateStart);
		stepParameterList.add(stepDateEnd);
		stepParameterList.add(operationTime);
		stepParameterList.add(stepDefinitionEntityElementId);
		stepParameterList.add(stepDefinitionFeatureEntityElementId);

		// The id is set before the insert, as in storeBenchmark.
		benchmarkStep.setBenchmarkStepId(newBenchmarkStepId);

		DbExecuteSingleQuery benchmarkStepQuery = new DbExecuteSingleQuery();
		benchmarkStepQuery.setParameterList(stepParameterList);
		benchmarkStepQuery.setQueryTemplate(InsertBenchmarkStepQuery);

		_connector.executeNonQuery(benchmarkStepQuery);
	    }
	    catch (Exception e)
	    {
	        ExceptionHandler.handleException(e);
	    }
        }
    }
    
    /**
     * Clears the benchmark step table and benchmarks of type 1.
     * @throws Exception 
     */
    public void truncateBenchmarkTables() throws Exception
    {
        // Unlike the store methods, this method has no catch, so a failure in any of the steps
        // here reaches the caller.
        if(_connector == null)
	{
	    _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
        
        // All step rows are removed first, so that no step row is left pointing at a header that
        // the second delete removes.
        DbExecuteSingleQuery truncateBenchmarkStep = new DbExecuteSingleQuery();
        truncateBenchmarkStep.setParameterList(new ArrayList<DbParameter>());
        truncateBenchmarkStep.setQueryTemplate(TruncateBenchmarkStepTable);
	_connector.executeNonQuery(truncateBenchmarkStep);

        // If the first delete throws, this delete does not run.
        DbExecuteSingleQuery truncateBenchmark = new DbExecuteSingleQuery();
        truncateBenchmark.setParameterList(new ArrayList<DbParameter>());
        truncateBenchmark.setQueryTemplate(TruncateBenchmarkTable);
	_connector.executeNonQuery(truncateBenchmark);
    }
    
    /**
     * Turns the sorted rows of SelectQuery into one definition object per definition id, each
     * holding its steps in Ordinal order. Each step is added both to the definition's list in the
     * map and to the definition's own step list.
     */
    private void fillArrayWithData(IDataReader dataReader, HashMap<BenchmarkDefinition, List<BenchmarkStepDefinition>> benchmarks) throws Exception
    {
	// Column positions are looked up once, so each row is read by index.
	int ordBenchmarkDefinitionId = dataReader.getOrdinal("BenchmarkDefinitionId");
	int ordBenchmarkTypeId = dataReader.getOrdinal("BenchmarkTypeId");
	int ordCreateDate = dataReader.getOrdinal("CreateDate");
	int ordMinOperationTime = dataReader.getOrdinal("MinOperationTime");
	int ordName = dataReader.getOrdinal("Name");
	int ordBenchmarkStepDefinitionId = dataReader.getOrdinal("BenchmarkStepDefinitionId");
	int ordStepName = dataReader.getOrdinal("StepName");
	int ordContainerBaseId = dataReader.getOrdinal("ContainerBaseId");
	int ordEntityElementId = dataReader.getOrdinal("EntityElementId");
	int ordEntityId = dataReader.getOrdinal("EntityId");
	int ordFeatureEntityId = dataReader.getOrdinal("FeatureEntityId");
	int ordFeatureEntityElementId = dataReader.getOrdinal("FeatureEntityElementId");
	int ordOrdinal = dataReader.getOrdinal("Ordinal");
	int ordUseInContainerCopies = dataReader.getOrdinal("UseInContainerCopies");
	int ordLogAll = dataReader.getOrdinal("LogAll");
	
	BenchmarkDefinition header = null;
	// Each pass reads one row, which is one step, and header keeps the definition of the previous
	// row.
	while(dataReader.nextResult())
	{
	    int valueBenchmarkDefinitionId = dataReader.getInt32(ordBenchmarkDefinitionId);
	    int valueBenchmarkTypeId = dataReader.getInt32(ordBenchmarkTypeId);
	    Date valueCreateDate = dataReader.getDateTime(ordCreateDate);
	    int valueMinOperationTime = dataReader.getInt32(ordMinOperationTime);
	    String valueName = dataReader.getString(ordName);
	    int valueBenchmarkStepDefinitionId = dataReader.getInt32(ordBenchmarkStepDefinitionId);
	    String valueStepName = dataReader.getString(ordStepName);
	    // Columns read with getNInt32 are kept as Integer so that they can stay null. The others
	    // are read as int.
	    Integer valueContainerBaseId = dataReader.getNInt32(ordContainerBaseId);
	    int valueEntityElementId = dataReader.getInt32(ordEntityElementId);
	    int valueEntityId = dataReader.getInt32(ordEntityId);
	    Integer valueFeatureEntityId = dataReader.getNInt32(ordFeatureEntityId);
	    Integer valueFeatureEntityElementId = dataReader.getNInt32(ordFeatureEntityElementId);
	    int valueOrdinal = dataReader.getInt32(ordOrdinal);
	    Integer valueUseInContainerCopies = dataReader.getNInt32(ordUseInContainerCopies);
	    int valueLogAll = dataReader.getInt32(ordLogAll);
	    
	    // The step is created without its definition, which is attached below once the right
	    // header is known.
	    BenchmarkStepDefinition step = new BenchmarkStepDefinition(null, valueBenchmarkDefinitionId, valueBenchmarkStepDefinitionId, valueContainerBaseId, 
		valueEntityElementId, valueEntityId, valueFeatureEntityElementId, valueFeatureEntityId, valueStepName, valueOrdinal, valueUseInContainerCopies);

	    // A new definition starts when the id differs from the previous row's. For example, rows
	    // with definition ids 4, 4, 9 give two definitions: 4 with two steps and 9 with one. This
	    // grouping is only correct because the query orders rows by definition id.
	    if(header == null || header.getBenchmarkDefinitionId() != valueBenchmarkDefinitionId)
	    {
		List<BenchmarkStepDefinition> steps = new ArrayList<BenchmarkStepDefinition>();
		steps.add(step);
		header = new BenchmarkDefinition(valueBenchmarkDefinitionId, valueBenchmarkTypeId, valueCreateDate, valueLogAll, valueMinOperationTime, valueName);		
		// The step list in the map starts with the current step, so a new definition is never
		// stored with an empty list.
		benchmarks.put(header, steps);
	    }
	    else
	    {
		// Looks up the list by the header object that was just put into the map for this id.
		benchmarks.get(header).add(step);
	    }
	    
	    // Every step ends up pointing at the definition it was grouped under.
	    step.setBenchmarkDefinition(header);
	    // Fills the definition's own step list, which the lookup methods iterate. This list is
	    // separate from the list stored in the map.
	    header.getBenchmarkStepDefinitionList().add(step);
	}
    }
}
