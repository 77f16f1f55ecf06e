/*
 * Builds the row data for a document's lines, including configurable extra columns. getData reads
 * from the request's entity data the document, the component's dynamic column definitions, the
 * product scope type and the column layout, and stores them in fields. It then sorts the lines by
 * product and hands off to the subclass's createData. Subclasses call createDynamicColumns to add
 * a value column and a "_Color" column per dynamic column, and loadDynamicColumnListData to add
 * exactly two matching values per dynamic column for each line. Those values come from the line's
 * attribute maps, a product scope detail query, or an attribute or identifier query. The product
 * scope is loaded lazily and at most once per instance.
 */
package mobile.touch.repository.document;

import zallatia.common.CustomColor;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.FilterManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentLineProductComparator;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;

import neon.core.DynamicColumnsManager;
import neon.core.repository.GenericDataDbRepository;

/**
 * Repozytority dedykowane dla list opracowań.
 */
public abstract class DocumentPositionListRepository
        extends GenericDataDbRepository
{

    /**
     * These ids are compared with a dynamic column's value id; the four document line ids make
     * loadDynamicColumnData read the line's in-memory attribute maps instead of querying.
     */
    private static final int SettlementDocumentLineEntityId = 436;

    private static final int AvailabilityCheckDocumentLineEntityId = 153;

    private static final int PriceReductionDocumentLineEntityId = 359;

    /**
     * Compared with a dynamic column's source id in getSourceQuery to choose the identifier query
     * template.
     */
    private static final int ProductIdentifierType = 89;

    private static final int BasicDocumentLineEntityId = 118;

    private static final int ProductEntityId = 82;

    private static final int ProductCatalogEntryId = 84;

    /**
     * Compared with a dynamic column's source id in getSourceQuery to choose the attribute query
     * template.
     */
    private static final int Attribute = 15;

    private static final int DocumentEntityId = 114;

    /**
     * Returns one row per matching detail, either its literal value or the linked attribute entry
     * name; findProductScopeLineDetail joins all rows into one string.
     */
    private static final String ProductScopeLineDetailRepositoryQuery = "" +
            "select " +
            "\tifnull(psld.Value, atreb.Name) as Value " +
            "from " +
            "\tdbo_ProductScopeLineDetail psld " +
            "\tleft join dbo_AttributeEntry atreb on atreb.AttributeEntryId = psld.EntityElementValueId " +
            "where " +
            "\tpsld.ProductScopeLineId = @ProductScopeLineId " +
            "\tand psld.EntityId = @EntityId " +
            "\tand psld.EntityElementId = @EntityElementId ";

    /**
     * Zapytanie dla atrybutów.
     */
    private static final String _attributeEntityRepositoryQuery = "" +
            "select \n" +
            "ifnull(atrvb.Thumbnail, ifnull(atrvbiz.Value, atreb.Name)) as Value, ifnull(th.ColorRGB, atreb.ColorRGB) as Value_Color \n" +
            "from \n" +
            "dbo_AttributeValue atrvbiz \n" +
            "left join dbo_AttributeValueBinary atrvb on atrvb.AttributeValueId = atrvbiz.AttributeValueId \n" +
            "left join dbo_AttributeEntry atreb on atreb.AttributeEntryId = atrvbiz.AttributeEntryId \n" +
            "left outer join dbo_Threshold th on th.ThresholdId = atrvbiz.ThresholdId \n" +
            "where \n" +
            "\tatrvbiz.AttributeId = @SourceElementId " +
            "\tand atrvbiz.EntityId = @ValueId " +
            "and atrvbiz.EntityElementId = @LineId " +
            "order by \n" +
            "atrvb.Sequence limit 1";

    /**
     * Zapytanie dla typów identyfikatorów.
     */
    private static final String _productIdentifierTypeEntityQuery = "" +
            "select " +
            "\tprdi.Identifier, " +
            "   null as Value_Color " +
            "from " +
            "\tdbo_ProductIdentifier prdi " +
            "where " +
            "\tprdi.ProductIdentifierTypeId = @SourceElementId " +
            "\tand prdi.EntityId = @ValueId " +
            "\tand prdi.EntityElementId = @LineId";

    protected static final Integer EnoughtConfirmedColor = CustomColor.DOCUMENT_ENOUGHT_CONFIRMED_COLOR;
    
    protected static final Integer LowConfirmedColor = CustomColor.DOCUMENT_LOW_CONFIRMED_COLOR;
    
    /**
     * Entity key under which getData finds the "ColumnLayout" list in the request entity data.
     */
    private static final Entity ListPropertiesEntity = EntityType.ListProperties.getEntity();

    /**
     * A dynamic column with this value id is filled from the product scope rather than from a
     * database query on the entity.
     */
    private static final int ProductScopeObjectId = EntityType.ProductScopeObject.getValue();

    protected static int ExternalNumberEntityField = 4996;
    
    /**
     * Resolves the dynamic column definitions for the layout definition named in the request.
     */
    private DynamicColumnsManager _dynamicColumnsManager =
            DynamicColumnsManager.getInstance();

    /**
     * Every query in this class runs through this connector, and subclasses can use it too.
     */
    protected IDbConnector _connector =
            DataBaseManager.getInstance().getDbManager().getDbConnector();

    /**
     * Assigned by each getData call before createData runs; getProductScopeElement needs it to
     * find the scope.
     */
    protected Document _document;

    /**
     * Assigned only when the layout has dynamic columns; getProductScopeElement loads no scope
     * while this is null.
     */
    protected Integer _productScopeTypeId;

    protected ProductScope _productScope;

    /**
     * Set after the first load attempt even when no scope was found, so lines that follow do not
     * repeat the load.
     */
    private boolean _wasScopeLoad;

    /**
     * Null means no layout was supplied, and ifColumnExistsInLayout then treats every column as
     * present.
     */
    private List<IColumnInfo> _layoutColumns;
    
    /**
     * Konstruktor.
     *
     * @param repositoryIdentity Identyfikator obiektu klasy danych
     * @throws Exception
     */
    public DocumentPositionListRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Znajdz szczegoly jakie posiada towar wybrany na linii.
     *
     * @param productScopeLineId     id wybranej linii na kolekcji - product scope.
     * @param entityId               id encji szczegółu.
     * @param entityElementid        id elementu encji szczegółu.
     * @param entityElementValueList lista pól do wypełnienia.
     * @throws LibraryException
     */
    public void findProductScopeLineDetail(Integer productScopeLineId, Integer entityId, Integer entityElementid,
                                           List<Object> entityElementValueList)
            throws LibraryException
    {
        // The parameter names must match the @ placeholders in the product scope detail query.
        List<DbParameter> attributeParameterList = new ArrayList<DbParameter>(3);

        DbParameterSingleValue productScopeLineIdParam =
                new DbParameterSingleValue("@ProductScopeLineId",
                        DbType.Integer, productScopeLineId);
        attributeParameterList.add(productScopeLineIdParam);

        DbParameterSingleValue entityIdParam =
                new DbParameterSingleValue("@EntityId",
                        DbType.Integer, entityId);
        attributeParameterList.add(entityIdParam);

        DbParameterSingleValue entityElementIdParam =
                new DbParameterSingleValue("@EntityElementId",
                        DbType.Integer, entityElementid);
        attributeParameterList.add(entityElementIdParam);

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setParameterList(attributeParameterList);
        query.setQueryTemplate(ProductScopeLineDetailRepositoryQuery);

        IDataReader reader = _connector.executeReader(query);

        StringBuilder value = new StringBuilder();
        boolean first = true;

        // Concatenates all rows with ", ": rows "A" and "B" give "A, B", and no rows give an empty
        // string rather than null.
        while (reader.nextResult() == true)
        {
            if (!first)
            {
                value.append(", ");
            }
            value.append(reader.getNString(0));
            first = false;
        }

        // Adds exactly two entries, the text and a null colour, so the line keeps the value and
        // _Color pair that createDynamicColumns declared.
        entityElementValueList.add(value.toString());
        entityElementValueList.add(null);

        reader.close();
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation,
                         EntityData entityData) throws Exception
    {
        // Delegates with no sorting or filtering.
        return getData(clientInformation, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation,
                         EntityData entityData, SortManager orders,
                         FilterManager filterManager) throws Exception
    {
        // The layout definition id from the request context decides which dynamic columns this
        // list shows.
        Integer layoutDefinitionId = clientInformation.getRequestContext()
                .getComponentColumnLayoutDefinitionId();

        List<DynamicColumnProperties> dynamicColumnList =
                _dynamicColumnsManager.getComponentDynamicColumnList(layoutDefinitionId);

        Entity entity = EntityType.Document.getEntity();

        _document = (Document)entityData.getFirstElement(entity);

        // The product scope type is read only when there are dynamic columns, since only dynamic
        // column loading uses the scope.
        if (dynamicColumnList != null && !dynamicColumnList.isEmpty())
        {
            Entity entityProductScopeType =
                    EntityType.ProductScopeType.getEntity();

            _productScopeTypeId =
                    (Integer) entityData.getEntityValueFromDataCollection("ProductScopeTypeId",
                            entityProductScopeType);
        }

        // Read before the document check; if the entity data holds no layout this stays null and
        // every column counts as visible.
        _layoutColumns = (List<IColumnInfo>) entityData.getEntityValueFromDataCollection("ColumnLayout",
                DocumentPositionListRepository.ListPropertiesEntity);

        // The document is required because createData and the scope lookup both work from its
        // lines.
        if (_document == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "da95eb0e-6bf0-425a-9c2c-617f0c0caafa",
                    "Brak oczekiwanej wartości.", ContextType.Error),
                    "Nie odnaleziono encji BasicDocument w żądanych danych");
        }

        // Sorts the list returned by getDocumentLines in place with the product comparator, so
        // createData sees the lines in that order.
        List<? extends DocumentLine> lines = _document.getDocumentLines();
        DocumentLineProductComparator comparator = new DocumentLineProductComparator();
        Collections.sort(lines, comparator);

        // The dynamic column list may be null or empty here; the helper methods treat null as
        // having no dynamic columns.
        return createData(_document, dynamicColumnList);
    }

    /**
     * Tworzenie danych.
     *
     * @param document Dokument
     * @return Dane.
     * @throws Exception Wyjątek.
     */
    protected abstract Data createData(Document document,
                                       List<DynamicColumnProperties> dynamicColumnList)
            throws Exception;

    /**
     * Tworzenie kolumn.
     *
     * @param dynamicColumnList Lista dynamicznych kolumn
     * @return Kolekcja kolumn.
     * @throws Exception Wyjątek.
     */
    protected abstract DataColumnCollection createColumns(List<DynamicColumnProperties> dynamicColumnList)
            throws Exception;

    /**
     * Tworzenie kolumn definiowalnych
     *
     * @param dynamicColumnList Lista kolumn definiowalnych
     * @param columns           Kolekcja kolumn danych.
     */
    protected void createDynamicColumns(List<DynamicColumnProperties> dynamicColumnList,
                                        DataColumnCollection columns)
    {
        // One builder is reused for every colour column name and cleared before each one.
        StringBuilder builder = new StringBuilder();

        if (dynamicColumnList != null)
        {
            // The order of columns added here must match the order in which
            // loadDynamicColumnListData appends values, two per dynamic column.
            for (DynamicColumnProperties dynamicColumn : dynamicColumnList)
            {
                int sourceId = dynamicColumn.getSourceId();
                int sourceElementId = dynamicColumn.getSourceElementId();

                // The value column is named by the mapping; for a mapping "M" the pair added is
                // "M" and "M_Color".
                String mapping =
                        DynamicColumnsManager.getDynamicColumnMapping(sourceId,
                                sourceElementId);

                DataColumn column = new DataColumn(mapping);

                columns.add(column);

                builder.setLength(0);
                builder.append(mapping);
                builder.append("_Color");

                DataColumn columnColor = new DataColumn(builder.toString());

                columns.add(columnColor);
            }
        }
    }

    /**
     * Pobierz element przypisany do koszyka.
     *
     * @param productId Identyfikator produktu.
     * @return Obiekt scope.
     */
    protected ProductScopeLineElement getProductScopeElement(Integer productId)
    {
        ProductScopeLineElement productScopeLineElement = null;

        // First call: tries to load the scope once; later calls either use the cached scope or,
        // after a failed load, return null.
        if (_productScope == null)
        {
            if (_productScopeTypeId != null && _document != null && _wasScopeLoad == false)
            {
                // Earlier scopes are loaded only when the document has none yet; a load failure is
                // passed to ExceptionHandler and the lookup below still runs, possibly finding
                // nothing.
                if (_document.getProductScopeList() == null || _document.getProductScopeList().isEmpty())
                {
                    try
                    {
                        _document.loadPreviousScopesList();
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                }

                _productScope = _document.getProductscope(_productScopeTypeId);


                if (_productScope != null)
                {
                    // Returns null when the scope has no object for this product.
                    productScopeLineElement = (ProductScopeLineElement) _productScope.getProductObject(productId);
                }

                _wasScopeLoad = true;
            }
        }
        else
        {
            // Cached path: no load, just a lookup of the product in the already found scope.
            productScopeLineElement = (ProductScopeLineElement) _productScope.getProductObject(productId);
        }

        return productScopeLineElement;
    }

    /**
     * Zwraca zapytanie wraz z parametrami dla podanych danych.
     *
     * @param sourceId        ID typu definicji
     * @param sourceElementId ID definicji
     * @param valueId         ID encji.
     * @return Wypenione zapytanie @see DbExecuteSingleQuery
     */
    protected DbExecuteSingleQuery getSourceQuery(int sourceId,
                                                  int sourceElementId, int valueId, Integer lineId)
    {
        // All three parameters are always bound, but the identifier query uses them the same way
        // as the attribute query: the element id, the entity id and the resolved line id.
        List<DbParameter> attributeParameterList = new ArrayList<DbParameter>(3);

        DbParameterSingleValue attributeIdParam = new DbParameterSingleValue(
                "@SourceElementId", DbType.Integer,
                sourceElementId);

        attributeParameterList.add(attributeIdParam);

        DbParameterSingleValue entityIdParam = new DbParameterSingleValue(
                "@ValueId", DbType.Integer, valueId);

        attributeParameterList.add(entityIdParam);

        // lineId comes from getLineValue and is null for a value id it does not map.
        DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@LineId",
                DbType.Integer, lineId);

        attributeParameterList.add(entityElementIdParam);

        DbExecuteSingleQuery result = new DbExecuteSingleQuery();

        result.setParameterList(attributeParameterList);

        // Only the attribute and identifier source ids set a template; any other source id still
        // returns a query object, just without a template, so the result is never null.
        switch (sourceId)
        {
            case Attribute:
                result.setQueryTemplate(DocumentPositionListRepository._attributeEntityRepositoryQuery);
                break;
            case ProductIdentifierType:
                result.setQueryTemplate(DocumentPositionListRepository._productIdentifierTypeEntityQuery);
                break;
        }

        return result;

    }

    /**
     * Without a layout every mapping counts as present; with one, the result is true if any layout
     * column's field mapping equals the given mapping exactly.
     */
    protected boolean ifColumnExistsInLayout(String columnMapping)
    {
        boolean result = false;

        if (_layoutColumns != null)
        {
            // The loop does not stop at the first match, and the result only turns true, never
            // back to false.
            for(IColumnInfo item : _layoutColumns)
            {
                String fieldMapping = item.getFieldMapping();

                if (fieldMapping.equals(columnMapping))
                {
                    result = true;
                }
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    protected void loadDynamicColumnListData(List<DynamicColumnProperties> dynamicColumnList,
                                             List<Object> entityValues, Integer productId,
                                             Integer productCatalogEntryId,
                                             Integer lineId,
                                             Integer documentId,
                                             Map<Integer, AttributeValue> simpleAttributes,
                                             Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes,
                                             Map<Integer, AttributeManyOfManyValue> manyOfMany)
            throws LibraryException
    {
        // Values are appended in dynamic column order, two per column, lining up with the columns
        // from createDynamicColumns; a null list appends nothing.
        if (dynamicColumnList != null)
        {
            for(DynamicColumnProperties dynamicColumn : dynamicColumnList)
            {
                List<Object> valueList = loadDynamicColumnData(productId, productCatalogEntryId,
                        dynamicColumn, lineId, documentId, simpleAttributes, oneOfManyAttributes, manyOfMany);

                entityValues.addAll(valueList);
            }
        }
    }

    private void findAttributesDocumentLine(Map<Integer, AttributeValue> simpleAttributes,
                                            Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes,
                                            Map<Integer, AttributeManyOfManyValue> manyOfMany,
                                            int sourceElementId, List<Object> result)
    {
        // Lookup order is simple attributes, then one-of-many, then many-of-many; the first map
        // holding the element id wins.
        boolean found = false;
        AttributeValue attributeValue = simpleAttributes.get(sourceElementId);

        if (attributeValue != null)
        {
            result.add(attributeValue.getDisplayValue());
            Integer colorRGB = attributeValue.getColorRGB();
            // The colour is stored as a decimal string, so an RGB value of 255 becomes "255".
            result.add(colorRGB != null ? colorRGB.toString() : null);
            found = true;
        }

        if (found == false)
        {
            AttributeValue attributeValueOneOfMany = oneOfManyAttributes.get(sourceElementId);

            if (attributeValueOneOfMany != null)
            {
                result.add(attributeValueOneOfMany.getDisplayValue());
                Integer colorRGB = attributeValueOneOfMany.getColorRGB();
                result.add(colorRGB != null ? colorRGB.toString() : null);
                found = true;
            }
        }

        if (found == false)
        {
            AttributeValue attributeValueManyOfMany = manyOfMany.get(sourceElementId);

            if (attributeValueManyOfMany != null)
            {
                result.add(attributeValueManyOfMany.getDisplayValue());
                // Many-of-many values carry no colour here, so the colour slot is always null.
                result.add(null);
            }
            else
            {
                // Keep the value and color columns aligned when no attribute is set
                result.add(null);
                result.add(null);
            }
        }
    }

    private Integer getLineValue(Integer productId, Integer productCatalogEntryId,
                                 int valueId, Integer lineIdentity, Integer documentId)
    {
        // Maps a value id to the id used as @LineId, so for a product value id the query matches
        // EntityElementId against the product id; unlisted value ids give null.
        Integer result = null;

        switch(valueId)
        {
            case ProductEntityId:
                result = productId;
                break;
            case ProductCatalogEntryId:
                result = productCatalogEntryId;
                break;
            // All four document line types resolve to the same line identity.
            case BasicDocumentLineEntityId:
            case AvailabilityCheckDocumentLineEntityId:
            case SettlementDocumentLineEntityId:
            case PriceReductionDocumentLineEntityId:
                result = lineIdentity;
                break;
            case DocumentEntityId:
                result = documentId;
                break;
        }

        return result;
    }

    private List<Object> loadDynamicColumnData(Integer productId, Integer productCatalogEntryId,
                                               DynamicColumnProperties dynamicColumn, Integer lineIdentity,
                                               Integer documentId,
                                               Map<Integer, AttributeValue> simpleAttributes,
                                               Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes,
                                               Map<Integer, AttributeManyOfManyValue> manyOfMany)
            throws LibraryException
    {
        int sourceId = dynamicColumn.getSourceId();
        int sourceElementId = dynamicColumn.getSourceElementId();
        int valueId = dynamicColumn.getValueId();

        List<Object> result = new ArrayList<Object>();

        // For the four document line value ids the data is already in the line's attribute maps,
        // so no query is run.
        if (!(valueId == DocumentPositionListRepository.BasicDocumentLineEntityId ||
                valueId == DocumentPositionListRepository.AvailabilityCheckDocumentLineEntityId ||
                valueId == DocumentPositionListRepository.PriceReductionDocumentLineEntityId ||
                valueId == DocumentPositionListRepository.SettlementDocumentLineEntityId))
        {
            // Product scope columns read the detail rows of the scope line for this product, or
            // two nulls when the product is not in the scope.
            if (valueId == DocumentPositionListRepository.ProductScopeObjectId)
            {
                ProductScopeLineElement productScopeLineElement = getProductScopeElement(productId);

                if (productScopeLineElement != null)
                {
                    findProductScopeLineDetail(productScopeLineElement.getProductScopeLineId(),
                            sourceId, sourceElementId, result);
                }
                else
                {
                    result.add(null);
                    result.add(null);
                }
            }
            else
            {
                Object value = null;
                String colorRGB = null;

                // Example: a value id equal to the catalog entry constant binds @ValueId to that
                // id and @LineId to productCatalogEntryId.
                Integer lineId = getLineValue(productId, productCatalogEntryId, valueId,
                        lineIdentity, documentId);

                DbExecuteSingleQuery query = getSourceQuery(sourceId,
                        sourceElementId, valueId, lineId);

                if (query != null)
                {
                    IDataReader reader = _connector.executeReader(query);

                    // Only the first row is read; column 0 is the value and column 1 the colour
                    // text, and with no row both stay null.
                    if (reader.nextResult() == true)
                    {
                        value = reader.getNValue(0);
                        colorRGB = reader.getNString(1);
                    }

                    reader.close();
                }

                // Every branch of this method adds exactly two entries, which keeps each row's
                // values aligned with the value and colour columns.
                result.add(value);
                result.add(colorRGB);
            }
        }
        else
        {
            findAttributesDocumentLine(simpleAttributes, oneOfManyAttributes, manyOfMany, sourceElementId, result);
        }

        return result;
    }
}
