/*
 * Builds a name/value table of an inventory entry's attribute values. getData takes the first
 * inventory entry from the request's entity data and passes it to createData only when the entry
 * exists and has a serial number. createData sets up the inherited columns, gathers the entry's
 * simple, one-of-many and many-of-many attribute values into one list, and hands them to the
 * inherited createRowsByClassification with the entry's attribute entity and element ids.
 */
package mobile.touch.repository.inventory;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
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
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.inventory.InventoryEntry;
import mobile.touch.repository.BaseNameValueRepository;

public class InventoryEntryAttributesRepository
                                                extends BaseNameValueRepository
{
    /**
     * Entity key used to pick the inventory entry out of the request's EntityData.
     */
    private static final Entity InventoryEntryEntity = EntityType.InventoryEntry.getEntity();
    
    
    public InventoryEntryAttributesRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
    {
        // Stays null when no inventory entry is present or it has no serial number, so callers get
        // null rather than an empty table.
        IData result = null;
        
        InventoryEntry inventoryEntry = (InventoryEntry)entityData.getFirstElement(InventoryEntryEntity);
        
        if (inventoryEntry != null && inventoryEntry.getSerialNumber() != null)
        {
            result = this.createData(inventoryEntry);
        }
        
        return result;
    }

    
    protected Data createData(InventoryEntry inventoryEntry) throws Exception
    {
        DataTable dataTable = new DataTable();
        
        // Columns must exist before createRowsByClassification adds rows to the same table.
        this.createColumns(dataTable, true);
        
        List<AttributeValue> values = new ArrayList<AttributeValue>();
        
        // Only the map values are kept and the integer keys are dropped; values go in this order:
        // simple, then one-of-many, then many-of-many.
        for (Map.Entry<Integer, AttributeValue> item : inventoryEntry.getSimpleAttributes().entrySet())
            values.add(item.getValue());
        for (Map.Entry<Integer, AttributeOneOfManyValue> item : inventoryEntry.getOneOfManyAttributes().entrySet())
            values.add(item.getValue());
        for (Map.Entry<Integer, AttributeManyOfManyValue> item : inventoryEntry.getManyOfManyAttributes().entrySet())
            values.add(item.getValue());
        
        // The attribute entity and element ids identify whose attribute definitions classify the
        // collected values; the remaining arguments are fixed for every entry.
        this.createRowsByClassification(dataTable, inventoryEntry.getAttributeEntityId(), inventoryEntry.getAttributeEntityElementId(), values, "Value",
                                        1, 1, "");
        
        Data data = new Data(dataTable);
        
        return data;
    }
}
