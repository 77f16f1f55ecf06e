/*
 * Builds an in-memory table of the units a product can be handled in. The units come from
 * whichever context element the request carries: a document line (four line entity types are tried
 * in turn), otherwise a shopping-cart element, otherwise a consumer-promotion object. Each unit
 * becomes one row of Name, UnitId and Multiplier. The rows are sorted by multiplier ascending and
 * wrapped in Data. No database query is run by getData; createParameter only builds a single-value
 * parameter object.
 */
package mobile.touch.repository.product;

import android.util.Pair;

import zallatia.common.ColumnType;
import zallatia.common.FilterManager;
import zallatia.common.SortDirection;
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
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartElement;

import neon.core.repository.GenericDataDbRepository;

public class ProductUnitsListRepository
    extends GenericDataDbRepository
{
    public ProductUnitsListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData)
            throws Exception
    {
        // Delegates with null sort and filter managers; the four-argument overload does not read
        // either of them.
        return this.getData(clientRequestInfo, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo,
                         EntityData entityData,
                         SortManager sortManager,
                         FilterManager filterManager) throws Exception
    {
        // Stays null when a context element is found but has no unit collection, so callers can
        // receive null rather than an empty table.
        Data data = null;
                
        Entity basicDocumentLineEntity = EntityType.BasicDocumentLine.getEntity();
        Entity availabilityCheckDocumentLineEntity = EntityType.AvailabilityCheckDocumentLine.getEntity();
        Entity priceReductionDocumentLineEntity = EntityType.PriceReductionDocumentLine.getEntity();
        Entity settlementDocumentLineEntity = EntityType.SettlementDocumentLine.getEntity();
        
        // List order sets the precedence: the loop keeps the first listed line type present in
        // entityData, so a basic line is taken before an availability-check line when both exist.
        List<Entity> documentLineEnitities = new ArrayList<Entity>();
        documentLineEnitities.add(basicDocumentLineEntity);
        documentLineEnitities.add(availabilityCheckDocumentLineEntity);
        documentLineEnitities.add(priceReductionDocumentLineEntity);
        documentLineEnitities.add(settlementDocumentLineEntity);

        DocumentLine entityElement = null;
        ConsumerPromotionObject consumerPromotionObject = null;
        Collection<ProductUnit> productUnits = null;
        ShoppingCartElement shoppingCartElement = (ShoppingCartElement)entityData.getFirstElement(EntityType.ShoppingCartElement.getEntity());
        
        // The loop stops at the first non-null getFirstElement result; if none match,
        // entityElement stays null and the cart and promotion branches are tried instead.
        for (int i = 0; entityElement == null && i < documentLineEnitities.size(); i++)
        {
            Entity documentLineEntity = documentLineEnitities.get(i);
            entityElement = (DocumentLine)entityData.getFirstElement(documentLineEntity);
        }

        // The precedence is document line, then shopping-cart element, then consumer-promotion
        // object. The promotion entity is looked up only when neither of the other two is present.
        if (entityElement != null)
        {
            productUnits = entityElement.getAvailableUnits();
        }
        else if (shoppingCartElement != null)
        {
            // Only the map's values feed the table and the keys are dropped; a null map leaves
            // productUnits null.
            Map<Integer, ProductUnit> units = shoppingCartElement.getProductUnits();
            if (units != null)
            {
                productUnits = units.values();
            }
        }
        else
        {
            Entity consumerPromotionObjectEntity = EntityType.ConsumerPromotionObject.getEntity();
            consumerPromotionObject = (ConsumerPromotionObject)entityData.getFirstElement(consumerPromotionObjectEntity);
            if (consumerPromotionObject != null)
            {
                productUnits = consumerPromotionObject.getAvailableUnits();
            }
        }
        
        // Throws only when none of the supported context elements exists. A present element whose
        // units are null falls through and the method returns null.
        if (entityElement == null && consumerPromotionObject == null && shoppingCartElement == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("63aaf287-b0ed-461f-bf43-3a73fa28b045", "Nie odnaleziono encji DocumentLine lub ConsumerPromotionObject w żądanych danych", ContextType.Error));
        }
        
        if (productUnits != null)
        {
            DataTable dataTable = new DataTable();
            DataColumnCollection dataColumns = this.createColumns();
            dataTable.loadColumns(dataColumns);

            // Each unit yields one row, and its values must follow the column order from
            // createColumns: name, unit id, multiplier.
            for (ProductUnit productUnit : productUnits)
            {
                String unitName = productUnit.getName();
                Integer unitId = productUnit.getUnitId();
                BigDecimal multiplier = productUnit.getMultiplier();

                this.createRow(dataTable, unitName, unitId, multiplier);
            }

            // The sort spec is keyed by column name and declares the column as Number. For
            // example, units with multipliers 12, 1 and 6 end up in the order 1, 6, 12.
            LinkedHashMap<String, Pair<ColumnType, SortDirection>> orders = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
            orders.put("Multiplier", Pair.create(ColumnType.Number, SortDirection.Ascending));

            dataTable.sortData(orders);

            data = new Data(dataTable);
        }

        return data;
    }

    /**
     * Wraps a single value with its name and DbType in a parameter object; getData itself never
     * calls this.
     */
    protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
    {
        DbParameterSingleValue dbParameterSingleValue = new DbParameterSingleValue();

        dbParameterSingleValue.setName(name);
        dbParameterSingleValue.setType(type);
        dbParameterSingleValue.addValue(value);

        return dbParameterSingleValue;
    }


    /**
     * The column order here fixes the positional layout that createRow fills, so reordering one
     * requires reordering the other. The "Multiplier" name must also match the sort key used in
     * getData.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection dataColumns = new DataColumnCollection();

        DataColumn nameColumn = new DataColumn("Name");
        dataColumns.add(nameColumn);

        DataColumn unitIdColumn = new DataColumn("UnitId");
        dataColumns.add(unitIdColumn);

        DataColumn multiplierColumn = new DataColumn("Multiplier");
        dataColumns.add(multiplierColumn);

        return dataColumns;
    }

 
    /**
     * Values are loaded by position, so index 0 goes to Name, 1 to UnitId and 2 to Multiplier.
     */
    private void createRow(DataTable dataTable, String unitName, Integer unitId, BigDecimal multiplier)
    {
        List<Object> entityValues = new ArrayList<Object>();

        entityValues.add(unitName);
        entityValues.add(unitId);
        entityValues.add(multiplier);
        
        dataTable.loadDataRow(entityValues.toArray());
    }

}
