/*
 * Builds SQL fragments that limit which products a document may offer. The result is a map with a
 * where clause under "wheres" and join clauses under "joins", cached by availability type and by
 * the pair of document definition id and product catalog id. When the document repository returns
 * restriction rows, each attribute row of value type 4 or 5 and each sales tax policy row adds one
 * condition, joined with "and" and wrapped in parentheses. Otherwise a single restriction row is
 * read and one literal is tested against the matching dynamic value columns. The two dynamic value
 * joins are added only when some where text was produced, and the cache holds until clear runs.
 */
package mobile.touch.service;

import android.util.Pair;

import zallatia.data.DataRow;
import zallatia.data.DataTable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.product.ProductCatalog;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRepository;

import neon.core.DynamicColumnsManager;

public class DocumentAvailableProductDefinitionManager
{
	/**
	 * Passed with the attribute id to DynamicColumnsManager to get the dynamic value column name
	 * used in the conditions.
	 */
	private static final int AttributeTypeId = 15;	
    public static final String KWheres = "wheres";
    public static final String KJoins = "joins";
	private DocumentRepository _documentRepository;
    private static volatile DocumentAvailableProductDefinitionManager _instance;
    /**
     * Entity element id that marks an EntityField restriction row as a sales tax policy condition.
     */
    private final int _kSalesTaxPolicy = 425;
    /**
     * Nested cache: availability type, then (document definition id, product catalog id), then the
     * finished map. It is created on first use.
     */
    private LinkedHashMap<Integer, LinkedHashMap<Pair<Integer, Integer>, Map<String, String>>> _restrictionAvailableMap;

    public static DocumentAvailableProductDefinitionManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (DocumentAvailableProductDefinitionManager.class)
			{
				if (_instance == null)
				{
					_instance = new DocumentAvailableProductDefinitionManager();
				}
			}
		}
		return _instance;
	}

    /**
     * Empties the cache so that every key is built again on its next request. Before the first
     * build there is nothing to clear.
     */
    public void clear()
    {
        if (_restrictionAvailableMap != null)
        {
            _restrictionAvailableMap.clear();
        }
    }

    /**
     * A key's map is built once and after that returned from the cache as the same object. Empty
     * where and join strings are cached too, so a key with no restriction is not queried again.
     */
    public Map<String, String> prepareDocumentAvailableProductDefinition(Integer documentDefinitionId, Integer productCatalogId, Integer availabilityType) throws Exception
	{
        if (_restrictionAvailableMap == null)
        {
            _restrictionAvailableMap = new LinkedHashMap<Integer, LinkedHashMap<Pair<Integer, Integer>, Map<String, String>>>();
        }

        LinkedHashMap<Pair<Integer, Integer>, Map<String, String>> availabilityTypeMap = _restrictionAvailableMap.get(availabilityType);
        if (availabilityTypeMap == null)
        {
            availabilityTypeMap = new LinkedHashMap<Pair<Integer, Integer>, Map<String, String>>();
            _restrictionAvailableMap.put(availabilityType, availabilityTypeMap);
        }

        // Pair compares both members, so equal id values find the same cached entry.
        Pair<Integer, Integer> keyPair = Pair.create(documentDefinitionId, productCatalogId);

        Map<String, String> stringsMap = availabilityTypeMap.get(keyPair);

        if (stringsMap == null)
        {
            StringBuilder whereString = new StringBuilder("");
            StringBuilder joinString = new StringBuilder("");

            if (_documentRepository == null)
            {
                _documentRepository = (DocumentRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());
            }

            // A null or empty table sends the build to the single-restriction path below.
            DataTable restrictionMap = _documentRepository.prepareDocumentAvailableProductDefinition(documentDefinitionId, productCatalogId, availabilityType);

            boolean newRestriction = false;

            if (restrictionMap != null && !restrictionMap.getRows().isEmpty())
            {
                newRestriction = true;
            }

            ProductCatalog productCatalog = ProductCatalog.find(productCatalogId);

            if (newRestriction)
            {
                StringBuilder where = new StringBuilder("");
                boolean loadColumnId = false;
                int columnEntityId = 0;
                int columnEntityElementId = 0;
                int columnAttributeEntryId = 0;
                int columnAttributeValueTypeId = 0;
                int columnAttributeEntryName = 0;

                for (DataRow dataRow : restrictionMap.getRows().getRealCollection())
                {
                    // Column positions are looked up on the first row only and reused for every
                    // later row of the same table.
                    if (!loadColumnId)
                    {
                        columnEntityId = dataRow.getColumnId("EntityId");
                        columnEntityElementId = dataRow.getColumnId("EntityElementId");
                        columnAttributeEntryId = dataRow.getColumnId("AttributeEntryId");
                        columnAttributeValueTypeId = dataRow.getColumnId("AttributeValueTypeId");
                        columnAttributeEntryName = dataRow.getColumnId("AttributeEntryName");

                        loadColumnId = true;
                    }

                    Integer entityId = dataRow.getValueAsInt(columnEntityId);
                    Integer entityElementId = dataRow.getValueAsInt(columnEntityElementId);
                    String attributeEntryIds = dataRow.getValueAsString(columnAttributeEntryId);

                    if (entityId==EntityType.Attribute.getValue())
                    {
                        Integer attributeId = entityElementId;
                        Integer attributeValueTypeId = dataRow.getValueAsInt(columnAttributeValueTypeId);
                        String attributeNames = dataRow.getValueAsString(columnAttributeEntryName);

                        if (attributeValueTypeId==4 ||
                                attributeValueTypeId==5)
                        {
                            String columnMapping = DynamicColumnsManager.getDynamicColumnMapping(AttributeTypeId, attributeId);

                            // A type 4 row with no entry ids falls back to "1". The chosen text
                            // goes unquoted inside in (...), so an entries string 3,5 gives
                            // "pcedv2.Col in (3,5)".
                            String validAttributeEntryId = attributeEntryIds;

                            if (attributeValueTypeId==4 && attributeEntryIds==null)
                            {
                                validAttributeEntryId = "1";
                            }

                            String validValueToCompare = attributeValueTypeId==4 ? validAttributeEntryId : attributeNames;

                            // One attribute can add two conditions, one on catalog entry values
                            // and one on product values, when both the catalog and its product
                            // type list it. If neither lists it, the row adds nothing.
                            if (productCatalog.getAttributeIds().contains(attributeId))
                            {
                                where.append((where.length()>0 ? " and " : ""));
                                where.append("pcedv2.");
                                where.append(columnMapping);
                                where.append(" in (");
                                where.append(validValueToCompare);
                                where.append(") \n");
                            }

                            if (productCatalog.getProductType()!=null && productCatalog.getProductType().getAttributeIds().contains(attributeId))
                            {
                                where.append(where.length()>0 ? " and " : "");
                                where.append("pdv2.");
                                where.append(columnMapping);
                                where.append(" in (");
                                where.append(validValueToCompare);
                                where.append(") \n");
                            }
                        }
                    }
                    else if (entityId==EntityType.EntityField.getValue() && entityElementId == _kSalesTaxPolicy)
                    {
                        where.append((where.length()>0 ? " and " : ""));
                        where.append("prdce.SalesTaxPolicyId ");

                        // An id string containing a comma becomes an in list and anything else an
                        // equality. For example, "2" gives "SalesTaxPolicyId = 2" and "2,4" gives
                        // "SalesTaxPolicyId in (2,4)".
                        if (attributeEntryIds != null && attributeEntryIds.contains(","))
                        {
                            where.append("in (");
                            where.append(attributeEntryIds);
                            where.append(")");
                        }
                        else
                        {
                            where.append("= ");
                            where.append(attributeEntryIds);
                        }

                        where.append(" \n");
                    }
                }

                // The collected conditions are prefixed with " and (" and closed with ")", with
                // line breaks, so the fragment can follow an existing where clause. If every row
                // was skipped, the where string stays empty.
                if (where.length() > 0)
                {
                    whereString.append(" and \n(");
                    whereString.append(where);
                    whereString.append(")\n");
                }
            }
            else
            {
                // Availability type 1 reads the restriction attribute column, spelled as it
                // stands. Every other type reads the edit restriction column.
                String restrictionAttributeString = availabilityType == 1 ? "docacd.RestrictionAttrtributeId" : "docacd.EditRestrictionAttributeId";
                DataRow dataRow = _documentRepository.prepareDocumentAvailableOneProductDefinition(documentDefinitionId, productCatalogId, availabilityType, restrictionAttributeString);

                // Value 0 must be non-null for anything to be added. Columns 1 to 4 then hold the
                // attribute id, value type, entry id and entry name.
                if (dataRow != null && dataRow.getValueAsInt(0) != null)
                {
                    Integer attributeId = dataRow.getValueAsInt(1);
                    Integer attributeValueTypeId = dataRow.getValueAsInt(2);
                    Integer attributeEntryId = dataRow.getValueAsInt(3);
                    String attributeName = dataRow.getValueAsString(4);
                    String columnMapping = DynamicColumnsManager.getDynamicColumnMapping(AttributeTypeId, attributeId);

                    if (attributeValueTypeId==4 ||
                            attributeValueTypeId==5)
                    {
                        // Type 4 compares the entry id and type 5 compares the attribute name.
                        // Type 4 with a null entry id uses "1" instead.
                        String validAttributeEntryId = attributeValueTypeId==4 ? String.valueOf(attributeEntryId) : attributeName;

                        if (attributeValueTypeId==4 && attributeEntryId==null)
                        {
                            validAttributeEntryId = "1";
                        }

                        StringBuilder whereStr = new StringBuilder("");

                        // The column list names where the literal may be found: catalog entry
                        // values, product values, or both separated by a comma. Example: entry id
                        // 7 with both gives " and '7' in(pcedv2.Col,pdv2.Col)".
                        if (productCatalog.getAttributeIds().contains(attributeId))
                        {
                            whereStr.append("pcedv2.");
                            whereStr.append(columnMapping);
                        }

                        if (productCatalog.getProductType() != null)
                        {
                            if (productCatalog.getProductType().getAttributeIds().contains(attributeId))
                            {
                                whereStr.append(whereStr.length() > 0 ? "," : "");
                                whereStr.append("pdv2."); whereStr.append(columnMapping);
                            }
                        }

                        if (whereStr.length() > 0)
                        {
                            // Quotes are doubled so the value stays inside the SQL literal
                            whereString.append(" and '"); whereString.append(validAttributeEntryId != null ? validAttributeEntryId.replace("'", "''") : null); whereString.append("' in(");
                            whereString.append(whereStr); whereString.append(") \n");
                        }
                    }
                }
            }

            // The aliases pdv2 and pcedv2 used in the conditions exist only through these joins,
            // so the joins are added exactly when a where fragment was built. They link on prd and
            // prdce, which the query receiving these fragments must supply.
            if (whereString.length() > 0)
            {
                joinString.append("left outer join dbo_ProductDynamicValue pdv2 on pdv2.ProductId = prd.ProductId \n");
                joinString.append("left outer join dbo_ProductCatalogEntryDynamicValue pcedv2 on pcedv2.ProductCatalogEntryId = prdce.ProductCatalogEntryId \n");
            }

            stringsMap = new HashMap<String, String>();

            stringsMap.put(KWheres, whereString.toString());
            stringsMap.put(KJoins, joinString.toString());

            availabilityTypeMap.put(keyPair, stringsMap);
        }

		return stringsMap;
	}
}
