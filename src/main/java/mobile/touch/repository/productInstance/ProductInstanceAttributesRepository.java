/*
 * Produces a name/value table describing one product instance for display. getData takes the first
 * ProductInstance from the request along with an optional ExcludedMappings list. createData merges
 * the instance's simple, one-of-many and many-of-many attribute values and hands them to the
 * inherited createRowsByClassification for grouped rows. It then appends fixed rows for the
 * external number and the storage location. The labels are translated once in the static
 * initializer and shared by every repository instance.
 */
package mobile.touch.repository.productInstance;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.productInstance.ProductInstance;
import mobile.touch.repository.BaseNameValueRepository;

public class ProductInstanceAttributesRepository
    extends BaseNameValueRepository
{    
    /**
     * Translated group and row labels, resolved once when the class loads, together with the
     * entity handles used to read the request data.
     */
    private static final String Details;
    private static final String InventoryNameLabel;
    private static final String InventoryTypeNameLabel;
    private static final Entity ListPropertiesEntity;
    private static final String Location; 
    private static final String ProductExternalNumberLabel;
    private static final Entity ProductInstanceEntity;
    
    static
    {
        Details = Dictionary.getInstance().translate("2802c724-8b92-4d24-b27d-3cfacde133e7", "Szczegóły", ContextType.UserMessage);
        InventoryNameLabel = Dictionary.getInstance().translate("7069c2ca-1941-40ff-9399-493e9a411c65", "Magazyn", ContextType.UserMessage);
        InventoryTypeNameLabel = Dictionary.getInstance().translate("9bb42a6e-418d-4d0c-a86c-3dd8257b78de", "Typ magazynu", ContextType.UserMessage);
        ListPropertiesEntity = EntityType.ListProperties.getEntity();
        Location = Dictionary.getInstance().translate("f97b44dc-c72b-4682-a029-2f7710ec3ee6", "Umiejscowienie", ContextType.UserMessage);
        ProductExternalNumberLabel = Dictionary.getInstance().translate("44f2f841-1d3b-4fb1-9c6a-449a3c71de45", "Nr zewnętrzny", ContextType.UserMessage);
        ProductInstanceEntity = EntityType.ProductInstance.getEntity();
    }
    
    public ProductInstanceAttributesRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }
    
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortOrder, FilterManager filter)
        throws Exception
    {
        IData data = null;
        
        ProductInstance productInstance = (ProductInstance)entityData.getFirstElement(ProductInstanceEntity);
        
        if (productInstance != null)
        {
            // Names of mappings the client wants hidden; only "ExternalNumber" is checked here,
            // and the value may be null.
            List excludedMappings = (List)entityData.getValue(ListPropertiesEntity, "ExcludedMappings");
            
            data = this.createData(productInstance, excludedMappings);
        }
        
        // Null when the request carries no product instance.
        return data;
    }
    
    protected Data createData(ProductInstance productInstance, List excludedMappings)
        throws Exception
    {
        DataTable dataTable = new DataTable();
        
        this.createColumns(dataTable, true);
        
        // All three attribute kinds are merged into one list; their map keys are discarded.
        List<AttributeValue> values = new ArrayList();
        
        for (Map.Entry<Integer, AttributeValue> entry : productInstance.getSimpleAttributes().entrySet())
            values.add(entry.getValue());
        
        for (Map.Entry entry : productInstance.getOneOfManyAttributes().entrySet())
            values.add((AttributeValue)entry.getValue());
        
        for (Map.Entry entry : productInstance.getManyOfManyAttributes().entrySet())
            values.add((AttributeValue)entry.getValue());
        
        // groupId is replaced by the value createRowsByClassification returns and is then
        // incremented, so the Location rows use the group after that value.
        int groupId = 1;
        
        groupId = this.createRowsByClassification(dataTable, productInstance.getAttributeEntityId(), 
                productInstance.getAttributeEntityElementId(), 
                values, 
                "Value", 
                1, 
                groupId, 
                Details);
        
        // The external number row always goes to group 1 under Details, whatever groupId holds. It
        // is skipped only when excludedMappings lists "ExternalNumber", and it is kept when the
        // list is null.
        if (excludedMappings == null || !excludedMappings.contains("ExternalNumber"))
            this.createRow(dataTable, productInstance, "ExternalNumber", ProductExternalNumberLabel, productInstance.getExternalNumber(), null, 1, Details);
        
        groupId++;
        
        this.createRow(dataTable, productInstance, "InventoryTypeName", InventoryTypeNameLabel, productInstance.getInventoryTypeName(), null, groupId, Location);
        
        // Joins the inventory name and the address into one value. For example, "Main" and "Street
        // 1" give "Main\nStreet 1". With no address the value ends in the newline, with no name it
        // is just the address, and with neither it is an empty string.
        String inventoryName = productInstance.getInventoryName();
        StringBuilder value = new StringBuilder(inventoryName != null ? inventoryName : "");
        
        if (inventoryName != null)
            value.append("\n");
            
        String address = productInstance.getAddress();
        
        if (address != null)
            value.append(address);
        
        this.createRow(dataTable, productInstance, "InventoryName", InventoryNameLabel, value.toString(), null, groupId, Location);
        
        return new Data(dataTable);
    }
  
}
