package mobile.touch.repository.partyrole;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.FilterManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRole;

import neon.core.repository.GenericDataDbRepository;

/**
 * Builds a one-row table for a party role card. Column names are the requested field mappings.
 * Static values come from the party role's getters and dynamic values from its dynamic fields.
 */
public class PartyRoleCardDetailsRepository
    extends GenericDataDbRepository
{
    
    private static final Entity ListPropertiesEntity = EntityType.ListProperties.getEntity();
    
    /**
     * Lista statycznych kolumn i ich wartości.
     */
    Map<String, Object> _columns = new HashMap<String, Object>();
    
    /**
     * Lista dynamicznych kolumn.
     */
    Map<String, DynamicColumnProperties> _dynamicColumns = new HashMap<String, DynamicColumnProperties>();
    
    /**
     * Initializes a new instance of the PartyRoleCardDetailsRepository class.
     * 
     * @param repositoryIdentity
     *            Object return a repository identity;
     */
    public PartyRoleCardDetailsRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }
    
    /**
     * Returns data from a server environment.
     * 
     * @param clientRequestInfo
     *            The information about user and his mobile device.
     * @param entityDataRequestInfo
     *            Objects containing information about the requested data.
     * @throws Exception
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityDataRequestInfo)
        throws Exception
    {
        // Server path: same as the client path with no sorting or filtering. The four-argument
        // overload never reads either manager anyway.
        return getData(clientRequestInfo, entityDataRequestInfo, null, null);
    }
    
    /**
     * Returns data from a client context environment.
     * 
     * @param clientRequestInfo
     *            The information about user and his mobile device.
     * @param sDataRequestInfo
     *            Objects containing information about the requested data.
     * @param sortManager
     *            Objects containing information about a sort.
     * @param filterManager
     *            Objects containing information about a filters.
     * @throws Exception
     * @return Returns an IData type object.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData sDataRequestInfo, SortManager sortManager,
        FilterManager filterManager)
        throws Exception
    {
        Entity entity = EntityType.PartyRole.getEntity();
        PartyRole partyRole = (PartyRole)sDataRequestInfo.getFirstElement(entity);
        List<IColumnInfo> cols = (List<IColumnInfo>) sDataRequestInfo.getEntityValueFromDataCollection("ColumnLayout",ListPropertiesEntity);
        
        // Without a column layout, the maps stay empty, which means no columns and one empty row.
        _columns.clear();
        _dynamicColumns.clear();
        if( cols != null ) 
        {
            initializeAttributeMap(cols,partyRole);
        }
        
        IData table = createData(partyRole);
        
        return table;
    }
    
    /**
     * Static columns come first, then dynamic ones, each in its map's iteration order. createData
     * walks the same maps in the same order so that each value lands under its own column. Neither
     * map may change between the two calls.
     */
    private DataColumnCollection createColumns()
    {
       
        DataColumnCollection dataColumnCollection = new DataColumnCollection();
        Set<String> keyValues = _columns.keySet();
        for(String value : keyValues ) 
        {
            DataColumn newDataCol = new DataColumn(value);
            dataColumnCollection.add(newDataCol);
        }
        
        for(String value : _dynamicColumns.keySet() ) 
        {
            DataColumn newDataCol = new DataColumn(value);
            dataColumnCollection.add(newDataCol);
        }
        return dataColumnCollection;
    }
    
    private IData createData(PartyRole partyRole) 
        throws Exception {
        DataColumnCollection dataColumns = createColumns();
        //assign value to dataTable
        List<Object> rowOfData = new ArrayList<Object>();
        DataTable dt = new DataTable();
        dt.loadColumns(dataColumns);
        Collection<Object> values= _columns.values();
        for(Object value : values ) 
        {
            rowOfData.add(value);
        }
        Collection<DynamicColumnProperties> DynamicColumnPropertiesColl = _dynamicColumns.values();
        for(DynamicColumnProperties value : DynamicColumnPropertiesColl)
        {
            // Dynamic values are read here, at build time, by the stored source element id. They
            // are not read when the layout is processed.
            Object valueOfDynamicField = partyRole.getDynamicFieldValue(value.getSourceElementId());
            rowOfData.add(valueOfDynamicField);
        }

        dt.loadDataRow(rowOfData.toArray());
        Data data = new Data(dt);
        return data;
    }
    
    private void initializeAttributeMap(List<IColumnInfo> cols,PartyRole partyRole) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
        IllegalAccessException, InvocationTargetException 
    {
        // Both maps are keyed by field mapping, so a mapping listed twice keeps only its last
        // value or properties and gets a single column.
        for(IColumnInfo item : cols ) 
        {
            String fieldMapping = item.getFieldMapping();
            DynamicColumnProperties dynamicColumnProperties = item.getDynamicColumnProperties();
            if(dynamicColumnProperties == null) 
            { 
                // Static columns take their value now, from the getter that matches the field
                // mapping. Reflection failures surface as the exceptions declared on this method.
                Method getMethod = Binding.findGetMethod(partyRole,fieldMapping);
                Object result = getMethod.invoke(partyRole);
                _columns.put(fieldMapping, result);
            }
            else 
            {
                _dynamicColumns.put(fieldMapping, dynamicColumnProperties);
            }
        } 
    }
}
