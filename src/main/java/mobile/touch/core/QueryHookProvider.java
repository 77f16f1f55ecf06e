/*
 * Turns the dynamic column definitions of a component layout into SQL fragments: a chain of left
 * outer joins and a map from column alias to select expression, returned together in a QueryHook
 * with no where clause. The public getQueryHook overloads fetch or filter DynamicColumnProperties,
 * then dispatch each column on its source entity type to a private builder. That builder appends
 * its joins to one shared StringBuilder and returns the select expression. Attribute columns are
 * routed further, by stored value type and by the entity their values come from, into
 * handleOneOfMany, handleManyOfMany or inline join code. Many of the value expressions pass
 * through one of the getCast overloads. Aliases carry the source element id as a suffix so that
 * joins for different columns can sit in the same text, and the product dynamic value joins are
 * added at most once per builder by searching the text already built.
 */
package mobile.touch.core;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.DynamicColumnsManager;
import neon.core.IQueryHookProvider;
import neon.core.QueryHook;
import neon.core.Table;
import neon.core.TableData;

public class QueryHookProvider implements IQueryHookProvider
{
	/**
	 * Entity ids compared against a column's valueId and an attribute's valuesFromEntityId to
	 * choose the join to build. Those read from EntityType come from that enum; the others are
	 * fixed numbers used as they stand.
	 */
	private static final int AttributeEntityId = EntityType.Attribute.getValue();
	private static final int TerritorialDivisionId = 279;
	private static final int TimePeriodEntityId = 161;
	private static final int UnitEntityId = 85;
	private static final int OrgStructureEntryEntityId = EntityType.OrgStructureEntry.getValue();
	private static final int AvailableOrgStructureLevelEntityId = 811;
	private static final int PriceListEntityId = 91;
	private static final int SalesTaxPolicyEntityId = 83;
	private static final int ProductEntityId = 82;
	private static final int ProductCatalogEntryEntityId = 84;
	private static final int SalesPromotionDefinitionEntityId = 192;
	private static final int StatusWorkflowDefinitionEntityId = 63;
	private static final int ProductScopeObjectId = 264;
	private static final int PartyRoleTypeEntityId = EntityType.PartyRoleType.getValue();
	private static final int TimePeriodTypeEntityId = 159;
	private static final int PartyTypeEntityId = EntityType.PartyType.getValue();

	/**
	 * The shared manager taken in the constructor; the overloads that start from a layout
	 * definition id read their column lists through it.
	 */
	private final DynamicColumnsManager _dynamicColumnsManager;

	/**
	 * Wraps prefix, value and suffix in a typed expression with an alias. For example
	 * getCast("_atv_", "12", ".Value", Integer, "M") gives "cast (_atv_12.Value as integer) as M".
	 * Text, choice and date/time types are cast to varchar and Decimal to float. Boolean and the
	 * binary and photo types are not cast, only aliased, and the Boolean output starts with a
	 * space. Because it is static and keeps no state, every builder below can share it.
	 */
	public static String getCast(String mappingPreffix, String mappingValue, String mappingSuffix, AttributeValueType valueType, String alias) throws LibraryException
	{
		StringBuilder builder = new StringBuilder();
		switch (valueType)
		{
			case Text:
			case OneOfMany:
			case ManyOfMany:
			case DateTime:
			case ShortDate:
			case Time:
				builder.append("cast (");
				builder.append(mappingPreffix);
				builder.append(mappingValue);
				builder.append(mappingSuffix);
				builder.append(" as varchar) as ");
				builder.append(alias);
				return builder.toString();

			case Integer:
				builder.append("cast (");
				builder.append(mappingPreffix);
				builder.append(mappingValue);
				builder.append(mappingSuffix);
				builder.append(" as integer) as ");
				builder.append(alias);
				return builder.toString();
			case Decimal:
				builder.append("cast (");
				builder.append(mappingPreffix);
				builder.append(mappingValue);
				builder.append(mappingSuffix);
				builder.append(" as float) as ");
				builder.append(alias);
				return builder.toString();
			case Boolean:
				builder.append(" ");
				builder.append(mappingPreffix);
				builder.append(mappingValue);
				builder.append(mappingSuffix);
				builder.append(" as ");
				builder.append(alias);
				return builder.toString();
			case Binary:
			case BinaryCollection:
			case Photo:
			case PhotoCollection:
				builder.append(mappingPreffix);
				builder.append(mappingValue);
				builder.append(mappingSuffix);
				builder.append(" as ");
				builder.append(alias);
				return builder.toString();
			// Any value type not listed in the switch ends here. The message is looked up through
			// Dictionary by a fixed key, with a default text and the Error context.
			default:
				throw new LibraryException(Dictionary.getInstance().translate("a4c5cab5-6cd4-43cc-a692-9dcc83f57b8a", "Nieobsługiwany typ wartości.", ContextType.Error));
		}

	}

	/**
	 * Takes the DynamicColumnsManager instance once. Every overload that starts from a layout
	 * definition id reads its columns through this field.
	 */
	public QueryHookProvider()
	{
		_dynamicColumnsManager = DynamicColumnsManager.getInstance();
	}

	@Override
	public QueryHook getQueryHook(int componentColumnLayoutDefinitionId) throws LibraryException
	{
		// The cast to Set<Integer> selects the filtering overload over the one taking
		// List<Integer>, which a bare null would make ambiguous. A null set means no filtering, so
		// every column of the layout is kept.
		return getQueryHook(componentColumnLayoutDefinitionId, (Set<Integer>)null);
	}

	/**
	 * Keeps only the layout columns whose value id is in valueOnlyForEntities, then builds the
	 * hook from that list. A null set keeps all columns and an empty set keeps none. A layout with
	 * no column list yields an empty list, so the result is a hook with empty join text and an
	 * empty map, not an exception.
	 */
	@Override
	public QueryHook getQueryHook(int componentColumnLayoutDefinitionId, Set<Integer> valueOnlyForEntities) throws LibraryException
	{
		List<DynamicColumnProperties> columnList = _dynamicColumnsManager.getComponentDynamicColumnList(componentColumnLayoutDefinitionId);

		List<DynamicColumnProperties> propertyList = new ArrayList<DynamicColumnProperties>();

		if (columnList != null)
		{
			if (valueOnlyForEntities == null)
			{
				propertyList.addAll(columnList);
			}
			else
			{
				for (DynamicColumnProperties item : columnList)
				{
					// Membership is tested on getValueId, the entity whose table info the builders
					// look up and join against, not on the source id.
					if (valueOnlyForEntities.contains(item.getValueId()))
					{
						propertyList.add(item);
					}
				}
			}
		}

		return getQueryHook(propertyList);
	}

	/**
	 * Turns each column into joins plus a select expression. Keys go into a LinkedHashMap, so
	 * select order follows column order, and a repeated mapping overwrites the earlier value but
	 * keeps its first position. ProductScopeType and DistributionHistoryFactDefinition columns
	 * produce no query column.
	 */
	@Override
	public QueryHook getQueryHook(@NonNull List<DynamicColumnProperties> columnList) throws LibraryException
	{
		// One builder gathers the join text of every column. Each per-column method appends to it,
		// so the joins appear in column order.
		StringBuilder joinBuilder = new StringBuilder();

		String value;
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String mapping;
		String colorValue, mappingColor;
		StringBuilder mappingColorBuilder = new StringBuilder();
		for (DynamicColumnProperties item : columnList)
		{
			// Each column starts on a new line, including columns skipped below, so one column's
			// join text is kept apart from the previous one's.
			joinBuilder.append("\n ");
			// Reset for each column so that a color found for an earlier attribute column is not
			// stored again under a later column's key.
			colorValue = null;

			int sourceId = item.getSourceId();

			// The mapping is both the select alias and the map key for this column. It is computed
			// before the switch so that every branch uses the same key.
			mapping = DynamicColumnsManager.getDynamicColumnMapping(item);
			// Each branch appends its joins to joinBuilder and returns the select expression;
			// source types not listed throw.
			switch (EntityType.getType(sourceId))
			{
				case Attribute:
					List<String> list = getAttributeQueryValue(item, joinBuilder, false);
					// The attribute builders return the value expression first and, where they
					// produce one, a color expression second. The product and catalog dynamic
					// value paths return one string that already holds both the value column and
					// its _Color column, so the list has only one element there.
					value = list.get(0);
					if (list.size() > 1)
					{
						colorValue = list.get(1);
					}
					break;
				case RegisteredIdentifierType:
					value = getRegisteredIdentifierTypeQueryValue(item, joinBuilder);
					break;
				case ProductIdentifierType:
					value = getProductIdentifierTypeQueryValue(item, joinBuilder);
					break;
				case PriceType:
					value = getPriceTypeQueryValue(item, joinBuilder);
					break;
				case PartyRoleOwnerType:
					value = getPartyRoleOwnerTypeQueryValue(item, joinBuilder);
					break;
				case ConsumerPromotionRoleType:
					value = getTypesOfRolesInConsumerPromotionsQueryValue(item, joinBuilder);
					break;
				case PartyRoleOwnerDefinition:
					value = getPartyRoleOwnerDefinitionQueryValue(item, joinBuilder);
					break;
				case ProductScopeType:
				case DistributionHistoryFactDefinition:
					// These sources produce no query column
					continue;
				default:
					// Reached for a source entity type with no builder. The exception stops the
					// whole hook, so one unsupported column fails the layout.
					throw new LibraryException(Dictionary.getInstance().translate("ba694393-3a38-4ff8-bd04-ac37c3e65d48", "Nieobsługiwany rodzaj kolumn.", ContextType.Error));
			}
			map.put(mapping, value);

			// Only attribute columns set colorValue. The color expression is stored under the
			// mapping plus _Color; for example a mapping M gives the key M_Color, added after the
			// value entry.
			if (colorValue != null)
			{
				// The builder is reused across columns, so it is cleared before each key is built.
				mappingColorBuilder.setLength(0);
				mappingColorBuilder.append(mapping);
				mappingColorBuilder.append("_Color");
				mappingColor = mappingColorBuilder.toString();
				map.put(mappingColor, colorValue);
			}
		}

		String join = joinBuilder.toString();
		// No filter is produced; the hook carries only joins and select columns.
		String where = null;
		QueryHook result = new QueryHook(join, where, map);

		return result;
	}

	/**
	 * Works like the List overload, but reads the layout itself and also adds attribute entry id
	 * columns for the ids in additionalAttributes. Ids that match an attribute column of the
	 * layout are handled inside the column loop and removed from the caller's list, which this
	 * method therefore changes. The ids still left are handled after the loop. A null
	 * additionalAttributes adds no id columns, and a layout with no columns gives a hook with only
	 * the additional attribute columns.
	 */
	@Override
	public QueryHook getQueryHook(int componentColumnLayoutDefinitionId, List<Integer> additionalAttributes) throws LibraryException
	{
		List<DynamicColumnProperties> columnList = _dynamicColumnsManager.getComponentDynamicColumnList(componentColumnLayoutDefinitionId);
		StringBuilder joinBuilder = new StringBuilder();

		List<String> value;
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String mapping, mappingColor;
		StringBuilder mappingColorBuilder = new StringBuilder();
		if (columnList != null)
		{
			for (DynamicColumnProperties item : columnList)
			{
				joinBuilder.append("\n ");
				int sourceElementId = item.getSourceElementId();
				int sourceId = item.getSourceId();
				// Declared inside the loop, so each column starts with no color and no reset is
				// needed.
				String colorValue = null;
				mapping = DynamicColumnsManager.getDynamicColumnMapping(item);
				String strValue = "";
				// Cleared only for the sources that produce no column. The flag lets the shared
				// put code after the switch be skipped without leaving the loop.
				boolean addColumn = true;
				switch (EntityType.getType(sourceId))
				{
					case Attribute:
						// contains on a List<Integer> boxes the int and compares by value, so the
						// match is on the attribute id.
						boolean createColumnWithAttributeEntryId = additionalAttributes != null && additionalAttributes.contains(sourceElementId);
						if (createColumnWithAttributeEntryId)
						{
							// The attribute is already a layout column, so its entry id column is added here and it is taken off the additional list
							value = getAttributeQueryValue(item, null, true);
							// A null join builder adds no join text for the id expression. The
							// call after this block, given the shared builder, appends the joins
							// for this attribute.
							strValue = value.get(0);
							// The id column key is the mapping plus Id. It is put before the value
							// column, so the LinkedHashMap lists it first.
							StringBuilder attributeEntryIdMapping = new StringBuilder(mapping);
							attributeEntryIdMapping.append("Id");
							map.put(attributeEntryIdMapping.toString(), strValue);
							// indexOf followed by remove(int) deletes one entry by position, the
							// first occurrence of this id. That keeps the loop after the column
							// loop from adding a second id column for this attribute.
							int indexOf = additionalAttributes.indexOf(sourceElementId);
							additionalAttributes.remove(indexOf);

						}
						// The value and color expressions are built as for any attribute column,
						// whether or not an id column was added above.
						List<String> list = getAttributeQueryValue(item, joinBuilder, false);
						strValue = list.get(0);
						if (list.size() > 1)
						{
							colorValue = list.get(1);
						}
						else
						{
							colorValue = null;
						}
						break;
					case RegisteredIdentifierType:
						strValue = getRegisteredIdentifierTypeQueryValue(item, joinBuilder);
						break;
					case ProductIdentifierType:
						strValue = getProductIdentifierTypeQueryValue(item, joinBuilder);
						break;
					case PriceType:
						strValue = getPriceTypeQueryValue(item, joinBuilder);
						break;
					case ProductScopeType:
					case DistributionHistoryFactDefinition:
						// These sources produce no query column
						addColumn = false;
						break;
					case PartyRoleOwnerType:
						strValue = getPartyRoleOwnerTypeQueryValue(item, joinBuilder);
						break;
					case ConsumerPromotionRoleType:
						strValue = getTypesOfRolesInConsumerPromotionsQueryValue(item, joinBuilder);
						break;
					case PartyRoleOwnerDefinition:
						strValue = getPartyRoleOwnerDefinitionQueryValue(item, joinBuilder);
						break;
					default:
						throw new LibraryException(Dictionary.getInstance().translate("ba694393-3a38-4ff8-bd04-ac37c3e65d48", "Nieobsługiwany rodzaj kolumn.", ContextType.Error));
				}
				// Skipped sources add neither a value nor a color entry, although their newline
				// prefix was already written to the join text.
				if (addColumn)
				{
					map.put(mapping, strValue);

					if (colorValue != null)
					{
						mappingColorBuilder.setLength(0);
						mappingColorBuilder.append(mapping);
						mappingColorBuilder.append("_Color");
						mappingColor = mappingColorBuilder.toString();
						map.put(mappingColor, colorValue);
					}
				}
			}
		}

		if (additionalAttributes != null)
		{
			// Remaining attributes get only an entry id column, resolved against products
			for (Integer attributeId : additionalAttributes)
			{
				// With no column item, the mapping is built from the Attribute entity id and the
				// raw attribute id.
				mapping = DynamicColumnsManager.getDynamicColumnMapping(AttributeEntityId, attributeId);
				// The item is null, so the six-argument overload uses the ids given here. The
				// attribute is the source element, Attribute is the source, and the product entity
				// supplies the table whose primary key the joins match.
				value = getAttributeQueryValue(null, joinBuilder, true, attributeId, AttributeEntityId, ProductEntityId);
				String strValue = value.get(0);
				StringBuilder attributeEntryIdMapping = new StringBuilder(mapping);
				attributeEntryIdMapping.append("Id");
				// Uses the same mapping-plus-Id key form as the id columns added inside the column
				// loop.
				map.put(attributeEntryIdMapping.toString(), strValue);
			}
		}

		String join = joinBuilder.toString();
		String where = null;

		return new QueryHook(join, where, map);
	}

	/**
	 * Unpacks the ids from a layout column and delegates. The item must not be null, because its
	 * getters are called here.
	 */
	private List<String> getAttributeQueryValue(DynamicColumnProperties item, StringBuilder joinBuilder, boolean createColumnWithAttributeEntryId) throws LibraryException
	{
		Integer sourceElementId = item.getSourceElementId();
		int sourceId = item.getSourceId();
		int valueId = item.getValueId();
		return getAttributeQueryValue(item, joinBuilder, createColumnWithAttributeEntryId, sourceElementId, sourceId, valueId);
	}

	/**
	 * Builds the joins and select expressions for one attribute value of the entity valueId. The
	 * entity's table alias and primary key anchor the EntityElementId join condition. The
	 * attribute's stored type decides the path: OneOfMany and ManyOfMany go to their handlers,
	 * photos join their first binary row, and every other type joins the plain value plus its
	 * threshold for a color. Returns one or two expressions, with the value first.
	 */
	@SuppressLint("DefaultLocale")
	private List<String> getAttributeQueryValue(@Nullable DynamicColumnProperties item, StringBuilder joinBuilder, boolean createColumnWithAttributeEntryId, Integer sourceElementId, int sourceId, int valueId)
			throws LibraryException
	{
		List<String> value = new ArrayList<String>();
		AttributeValueType valueType;
		String sourceElementIdText;
		String mapping;

		// Table info comes from valueId, the entity being listed, not from the attribute.
		Table table = TableData.getEntityTableInfo(valueId);
		String tableAlias = table.getAlias();
		String primaryKey = table.getPrimaryKeyName();

		// A layout column supplies its own mapping and id text. Without one, both are derived from
		// the ids passed in, which is how the additional-attribute path calls this.
		if (item != null)
		{
			mapping = DynamicColumnsManager.getDynamicColumnMapping(item);
			sourceElementIdText = DynamicColumnsManager.getSourceElementIdText(item);
		}
		else
		{
			mapping = DynamicColumnsManager.getDynamicColumnMapping(sourceId, sourceElementId.intValue());
			sourceElementIdText = DynamicColumnsManager.getSourceElementIdText(sourceElementId);
		}

		// The attribute's own definition, not the column, gives the value type and, for choice
		// attributes, the entity the values come from.
		AttributeData valueData = AttributeDataManager.getInstance().getAttributeData(sourceElementId);
		valueType = valueData.getAttributeType();

		// Only the default branch adds a second, color element. The Photo branch returns one
		// element, and the handlers return whatever they build.
		switch (valueType)
		{
			case OneOfMany:
				value.addAll(handleOneOfMany(valueData, joinBuilder, sourceId, sourceElementId, sourceElementIdText, valueId, tableAlias, primaryKey, mapping, createColumnWithAttributeEntryId));
				break;
			case ManyOfMany:
				value.add(handleManyOfMany(valueData, joinBuilder, sourceId, sourceElementId, sourceElementIdText, valueId, tableAlias, primaryKey, mapping));
				break;
			case Photo:
			case PhotoCollection:
				// Photo values have no value text of their own. The second join takes only the
				// binary row with Sequence 1, so a collection shows that one row.
				joinBuilder.append("left outer join dbo_AttributeValue _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append(primaryKey);
				joinBuilder.append("\n");
				joinBuilder.append("left outer join dbo_AttributeValueBinary _atvb_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atvb_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeValueId = _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeValueId and _atvb_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".Sequence = 1 \n");
				// Photo types reach the uncast branch of getCast, giving
				// _atvb_N.AttributeValueBinaryId aliased to the mapping, where N is the source
				// element id text. No color is added.
				value.add(getCast("_atvb_", sourceElementIdText, ".AttributeValueBinaryId", valueType, mapping));
				break;
			default:
				// Covers every type not listed above, such as Text, Integer, Decimal, Boolean and
				// the date and time types. Their value is read from the Value column of the stored
				// row.
				joinBuilder.append("left outer join dbo_AttributeValue _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append(primaryKey);

				joinBuilder.append("\n");
				// The threshold row linked to the stored value supplies ColorRGB. A value with no
				// threshold gets a null color through the left join.
				joinBuilder.append("left outer join dbo_Threshold _th_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _th_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".ThresholdId = _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".ThresholdId \n");

				value.add(getCast("_atv_", sourceElementIdText, ".Value", valueType, mapping));
				// Already aliased as mapping plus _Color. The callers store it under the same name
				// as the map key.
				value.add("_th_" + sourceElementIdText + ".ColorRGB as " + mapping + "_Color");
				break;

		}
		return value;
	}

	/**
	 * Text-only variant that falls back from the first column to the second and then to an empty
	 * string. For example prefixes _ri_ and _ri2_, value 7, suffix .Identifier and alias M give
	 * cast (ifnull(_ri_7.Identifier, ifnull(_ri2_7.Identifier, '')) as varchar) as M. Its int
	 * value parameters set it apart from the static String overload, and any type other than Text
	 * throws.
	 */
	private String getCast(String firstMappingPreffix, int firstMappingValue, String firstMappingSuffix,
						   String secondMappingPreffix, int secondMappingValue, String secondMappingSuffix, AttributeValueType valueType, String alias) throws LibraryException
	{
		StringBuilder builder = new StringBuilder();
		switch (valueType)
		{
			case Text:
				builder.append("cast (ifnull(");
				builder.append(firstMappingPreffix);
				builder.append(firstMappingValue);
				builder.append(firstMappingSuffix);
				builder.append(", ifnull(");
				builder.append(secondMappingPreffix);
				builder.append(secondMappingValue);
				builder.append(secondMappingSuffix);
				builder.append(", '')) as varchar) as ");
				builder.append(alias);
				return builder.toString();
			default:
				throw new LibraryException(Dictionary.getInstance().translate("a4c5cab5-6cd4-43cc-a692-9dcc83f57b8a", "Nieobsługiwany typ wartości.", ContextType.Error));
		}
	}

	/**
	 * Resolves, for the listed party role, the owner under one owner definition and selects that
	 * owner's party role name. The chain runs from owner type, filtered by the definition id held
	 * in sourceElementId, to owner and then to PartyRole on AppUserId. These joins are matched
	 * against the listed table's PartyRoleTypeId and PartyRoleId. The 2 in the _pro2_ and _pr2_
	 * prefixes keeps these aliases apart from the _pro_ and _pr_ ones of
	 * getPartyRoleOwnerTypeQueryValue.
	 */
	private String getPartyRoleOwnerDefinitionQueryValue(DynamicColumnProperties item, StringBuilder joinBuilder) throws LibraryException
	{
		Integer sourceElementId = item.getSourceElementId();
		int valueId = item.getValueId();

		Table table = TableData.getEntityTableInfo(valueId);
		String tableAlias = table.getAlias();

		String mapping = DynamicColumnsManager.getDynamicColumnMapping(item);

		joinBuilder.append(" left outer join dbo_PartyRoleOwnerType _prot_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _prot_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleTypeId = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".PartyRoleTypeId");
		joinBuilder.append(" and _prot_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleOwnerDefinitionId = ");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" left outer join dbo_PartyRoleOwner _pro2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _pro2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleOwnerTypeId = _prot_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleOwnerTypeId");
		joinBuilder.append(" and _pro2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleId = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".PartyRoleId");
		joinBuilder.append(" left outer join dbo_PartyRole _pr2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _pr2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleId = _pro2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".AppUserId");

		// The name is cast to varchar through the Text branch, for example cast (_pr2_N.Name as
		// varchar) as the mapping.
		return getCast("_pr2_", sourceElementId.toString(), ".Name", AttributeValueType.Text, mapping);
	}

	/**
	 * Same chain without the definition step. The owner row is picked by an owner type id equal to
	 * sourceElementId and by the listed row's PartyRoleId. The name comes from the PartyRole whose
	 * id is the owner's AppUserId.
	 */
	private String getPartyRoleOwnerTypeQueryValue(DynamicColumnProperties item, StringBuilder joinBuilder) throws LibraryException
	{
		Integer sourceElementId = item.getSourceElementId();
		int valueId = item.getValueId();

		Table table = TableData.getEntityTableInfo(valueId);
		String tableAlias = table.getAlias();

		String mapping = DynamicColumnsManager.getDynamicColumnMapping(item);

		joinBuilder.append(" left outer join dbo_PartyRoleOwner _pro_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _pro_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleOwnerTypeId = ");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" and _pro_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleId = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".PartyRoleId");
		joinBuilder.append(" left outer join dbo_PartyRole _pr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _pr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleId = _pro_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".AppUserId");

		return getCast("_pr_", sourceElementId.toString(), ".Name", AttributeValueType.Text, mapping);
	}

	/**
	 * Joins the price of a product scope object and the element of that price whose type is
	 * sourceElementId, and selects the amount as a float. Only a valueId of ProductScopeObjectId
	 * is handled; any other throws.
	 */
	private String getPriceTypeQueryValue(DynamicColumnProperties item, StringBuilder joinBuilder) throws LibraryException
	{
		Integer sourceElementId = item.getSourceElementId();
		int valueId = item.getValueId();

		Table table = TableData.getEntityTableInfo(valueId);
		String tableAlias = table.getAlias();

		String mapping = DynamicColumnsManager.getDynamicColumnMapping(item);

		switch (valueId)
		{
			// Price rows are matched on EntityId and on a ProductCatalogEntryId equal to the
			// listed row's ProductScopeObjectId. The price element is then tied to that price.
			case ProductScopeObjectId:
				joinBuilder.append(" left outer join dbo_Price _pri_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" on _pri_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(ProductScopeObjectId);
				joinBuilder.append(" and _pri_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".ProductCatalogEntryId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".ProductScopeObjectId");
				joinBuilder.append(" left outer join dbo_PriceElement _prie_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" on _prie_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".PriceTypeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _pri_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".PriceId = _prie_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".PriceId");

				// Gives cast (_prie_N.Amount as float) as the mapping, where N is the source
				// element id.
				return getCast("_prie_", sourceElementId.toString(), ".Amount", AttributeValueType.Decimal, mapping);
			default:
				throw new LibraryException(Dictionary.getInstance().translate("7364bb31-bed0-4c24-abd6-a2a729cbdbbb", "Nieobsługiwany identyfikator wartości.", ContextType.Error));
		}
	}

	/**
	 * Selects a product identifier of type sourceElementId for three kinds of listed entity, each
	 * with its own alias prefix so that they can share one join text. Any other valueId throws.
	 */
	@SuppressLint("DefaultLocale")
	private String getProductIdentifierTypeQueryValue(DynamicColumnProperties item, StringBuilder joinBuilder) throws LibraryException
	{
		Integer sourceElementId = item.getSourceElementId();
		int valueId = item.getValueId();

		Table table = TableData.getEntityTableInfo(valueId);
		String tableAlias = table.getAlias();

		String mapping = DynamicColumnsManager.getDynamicColumnMapping(item);
		String value;
		switch (valueId)
		{
			// The identifier is matched to the product row itself, with EntityId equal to valueId
			// and EntityElementId equal to the listed ProductId.
			case ProductEntityId:
				joinBuilder.append("left outer join dbo_ProductIdentifier _prdi_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" on _prdi_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".ProductIdentifierTypeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _prdi_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);
				joinBuilder.append(" and _prdi_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append("ProductId");
				value = getCast("_prdi_", sourceElementId.toString(), ".Identifier", AttributeValueType.Text, mapping);
				break;
			// Two identifier joins are made: _prdi1_ against the entry's ProductId under the
			// product entity, and _prdi2_ against the entry itself under the catalog entry entity.
			case ProductCatalogEntryEntityId:
				joinBuilder.append("left outer join dbo_ProductIdentifier _prdi1_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" on _prdi1_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".ProductId and _prdi1_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(ProductEntityId);
				joinBuilder.append(" and _prdi1_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".ProductIdentifierTypeId = ");
				joinBuilder.append(sourceElementId);

				joinBuilder.append("\n");
				joinBuilder.append("left outer join dbo_ProductIdentifier _prdi2_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" on _prdi2_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".ProductCatalogEntryId and _prdi2_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(ProductCatalogEntryEntityId);
				joinBuilder.append(" and _prdi2_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".ProductIdentifierTypeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append("\n");
				// ifnull prefers the catalog entry's own identifier and falls back to the
				// product's. It is not passed through getCast, so no varchar cast is applied.
				value = "ifnull(_prdi2_" + sourceElementId + ".Identifier, _prdi1_" + sourceElementId + ".Identifier) as " + mapping;
				break;
			case ProductScopeObjectId:
				joinBuilder.append("left outer join dbo_ProductIdentifier _prdi3_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" on _prdi3_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".ProductIdentifierTypeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _prdi3_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);
				joinBuilder.append(" and _prdi3_");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".ProductScopeObjectId\n");
				// Like the catalog case, this expression is written directly and is not cast.
				value = "_prdi3_" + sourceElementId + ".Identifier as " + mapping;
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate("7364bb31-bed0-4c24-abd6-a2a729cbdbbb", "Nieobsługiwany identyfikator wartości.", ContextType.Error));
		}
		return value;
	}

	/**
	 * Joins the party's identifier of type sourceElementId twice, as _ri_ and _ri2_. Each of those
	 * gets a type-use row, one under PartyTypeEntityId and one under PartyRoleTypeEntityId. The
	 * first non-null identifier is selected through the ifnull overload of getCast.
	 */
	@SuppressLint("DefaultLocale")
	private String getRegisteredIdentifierTypeQueryValue(DynamicColumnProperties item, StringBuilder joinBuilder) throws LibraryException
	{
		// Unboxed to int here, so the int-valued getCast overload is the one chosen at the end.
		int sourceElementId = item.getSourceElementId();
		int valueId = item.getValueId();

		String mapping = DynamicColumnsManager.getDynamicColumnMapping(item);

		Table table = TableData.getEntityTableInfo(valueId);
		String tableAlias = table.getAlias();

		joinBuilder.append("left outer join dbo_RegisteredIdentifier _ri_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _ri_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".RegisteredIdentifierTypeId = ");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" and _ri_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyId = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".PartyId \n");

		joinBuilder.append("left outer join dbo_RegisteredIdentifier _ri2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on  _ri2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".RegisteredIdentifierTypeId = ");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" and _ri2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyId = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".PartyId \n");

		joinBuilder.append("left outer join dbo_RegisteredIdentifierTypeUse ritu_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on ritu_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".RegisteredIdentifierTypeId = _ri_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".RegisteredIdentifierTypeId and ritu_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".EntityId = ");
		joinBuilder.append(PartyTypeEntityId);
		joinBuilder.append(" and ritu_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".EntityElementId  = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".PartyTypeId \n");

		joinBuilder.append("left outer join dbo_RegisteredIdentifierTypeUse ritu2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on ritu2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".RegisteredIdentifierTypeId = _ri2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".RegisteredIdentifierTypeId and ritu2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".EntityId = ");
		joinBuilder.append(PartyRoleTypeEntityId);
		joinBuilder.append(" and ritu2_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".EntityElementId = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".PartyTypeId\n");

		// Empty text is returned when neither identifier join finds a row, because of the final
		// ifnull fallback.
		return getCast("_ri_", sourceElementId, ".Identifier", "_ri2_", sourceElementId, ".Identifier", AttributeValueType.Text, mapping);
	}

	/**
	 * Selects a party role name for a consumer promotion role type through a derived table. The
	 * derived table holds the roles whose definition has this type and multiplicity id 1, joined
	 * to PartyRole and restricted to one EntityId. It is then left-joined to the listed row by
	 * EntityElementId against the table's primary key.
	 */
	private String getTypesOfRolesInConsumerPromotionsQueryValue(DynamicColumnProperties item, StringBuilder joinBuilder) throws LibraryException
	{
		Integer sourceElementId = item.getSourceElementId();
		int valueId = item.getValueId();

		Table table = TableData.getEntityTableInfo(valueId);
		String tableAlias = table.getAlias();

		String mapping = DynamicColumnsManager.getDynamicColumnMapping(item);

		joinBuilder.append(" left outer join\n ( select\n ");

		joinBuilder.append("_pr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".Name as Name, ");

		joinBuilder.append("_cpr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".EntityElementId as EntityElementId\n ");

		joinBuilder.append("from\n ");

		joinBuilder.append("dbo_ConsumerPromotionRole _cpr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append("\n ");

		// The type and multiplicity conditions sit in the inner join's on clause. Only definitions
		// of this role type with multiplicity 1 feed the derived table.
		joinBuilder.append("join dbo_ConsumerPromotionRoleDefinition _cprd_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _cprd_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".ConsumerPromotionRoleTypeId = ");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" and _cprd_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".ConsumerPromotionRoleMultiplicityId = 1 and _cpr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".ConsumerPromotionRoleDefinitionId = _cprd_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".ConsumerPromotionRoleDefinitionId\n ");

		joinBuilder.append("join dbo_PartyRole _pr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _pr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleId = _cpr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".PartyRoleId\n ");

		joinBuilder.append("where\n ");

		joinBuilder.append("_cpr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".EntityId = 222\n ");

		// The derived table takes the alias _pr_N, the same name used inside it, so the final
		// getCast reads its Name column.
		joinBuilder.append(" ) _pr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(" on _pr_");
		joinBuilder.append(sourceElementId);
		joinBuilder.append(".EntityElementId = ");
		joinBuilder.append(tableAlias);
		joinBuilder.append(".");
		joinBuilder.append(table.getPrimaryKeyName());
		joinBuilder.append("\n ");

		return getCast("_pr_", sourceElementId.toString(), ".Name", AttributeValueType.Text, mapping);
	}

	/**
	 * Builds the select expression for a many-of-many attribute. Values from the attribute's own
	 * entries on products or catalog entries are read from a per-row dynamic value table. Other
	 * cases join one value table chosen by valuesFromEntityId and select its Value column through
	 * getCast. Returns a single string, and the product paths put the value and its _Color column
	 * in it together, separated by a comma. Unsupported sources throw.
	 */
	@SuppressLint("DefaultLocale")
	private String handleManyOfMany(AttributeData attributeData, StringBuilder joinBuilder, Integer sourceId, int sourceElementId, String sourceElementIdText, int valueId, String tableAlias,
									String primaryKey, String mapping) throws LibraryException
	{
		AttributeValueType valueType = attributeData.getAttributeType();
		Integer valuesFromEntityId = attributeData.getValuesFromEntityId();
		Integer valuesFromEntityElementId = attributeData.getValuesFromEntityElementId();
		String result;
		// A null valuesFromEntityId is handled like the Attribute entity id. The null test comes
		// first, so the == comparison can unbox safely.
		if (valuesFromEntityId == null || valuesFromEntityId == AttributeEntityId)
		{
			String productDynamicQueryMapping = DynamicColumnsManager.getDynamicColumnMapping(sourceId, sourceElementId);

			if (valueId == EntityType.Product.getValue())
			{
				// toString().contains scans the join text built so far. The single pdv join is
				// therefore added once, however many attribute columns read from it, and all of
				// them share the pdv alias. A null builder skips the join.
				if (joinBuilder != null && !joinBuilder.toString().contains("left outer join dbo_ProductDynamicValue pdv on pdv.ProductId ="))
				{
					joinBuilder.append("\n left outer join dbo_ProductDynamicValue pdv on pdv.ProductId = ").append(tableAlias).append(".").append(primaryKey).append(" \n");
				}

				// Selects the column named by the attribute's own mapping, built from sourceId and
				// sourceElementId, together with its _Color column. For mappings P and M this
				// gives pdv.P as M and pdv.P_Color as M_Color.
				StringBuilder columnBuilder = new StringBuilder("pdv.");
				columnBuilder.append(productDynamicQueryMapping).append(" as ").append(mapping).append(", \n");
				columnBuilder.append("pdv.").append(productDynamicQueryMapping).append("_Color as ").append(mapping).append("_Color \n");

				result = columnBuilder.toString();
			}
			else if (valueId == EntityType.ProductCatalogEntry.getValue())
			{
				// The catalog entry path mirrors the product path with its own table and the pcedv
				// alias, checked in the same way so that the join is added once.
				if (joinBuilder != null && !joinBuilder.toString().contains("left outer join dbo_ProductCatalogEntryDynamicValue pcedv on pcedv.ProductCatalogEntryId ="))
				{
					joinBuilder.append("\n left outer join dbo_ProductCatalogEntryDynamicValue pcedv on pcedv.ProductCatalogEntryId = ").append(tableAlias).append(".").append(primaryKey).append(" \n");
				}

				StringBuilder columnBuilder = new StringBuilder("pcedv.");
				columnBuilder.append(productDynamicQueryMapping).append(" as ").append(mapping).append(", \n");
				columnBuilder.append("pcedv.").append(productDynamicQueryMapping).append("_Color as ").append(mapping).append("_Color \n");

				result = columnBuilder.toString();
			}
			else
			{
				// Other listed entities read the many-of-many value from this table, matched on
				// attribute, entity and the listed row's primary key.
				joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromMany _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);

				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityElementId = ");

				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append(primaryKey);
				joinBuilder.append("\n");
				result = getCast("_atv_", sourceElementIdText, ".Value", valueType, mapping);
			}
		}
		else if (valuesFromEntityId == TerritorialDivisionId)
		{
			// Each source branch below joins one source-specific value table under its own alias
			// prefix, matched on attribute, entity and the listed row's primary key, and selects
			// its Value column through getCast.
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyTerritory _atvt_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvt_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);

			joinBuilder.append(" and _atvt_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvt_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			result = getCast("_atvt_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == UnitEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyUnit _atvu_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvu_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(valuesFromEntityElementId);
			joinBuilder.append(" and _atvu_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvu_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");
			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);

			joinBuilder.append("\n");
			result = getCast("_atvu_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == PartyRoleTypeEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyPartyRole _atvp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atvp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			result = getCast("_atvp_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == StatusWorkflowDefinitionEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyStstus _atvs_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvs_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atvs_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvs_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			result = getCast("_atvs_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == OrgStructureEntryEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyOrgStructureEntry _atvose_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvose_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atvose_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvose_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");
			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			result = getCast("_atvose_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == PriceListEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyPriceList _atvprl_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvprl_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atvprl_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvprl_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");
			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			result = getCast("_atvprl_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == SalesPromotionDefinitionEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManySalesPromotionDefinition _atvspd_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvspd_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atvspd_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvspd_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");
			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			result = getCast("_atvspd_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == SalesTaxPolicyEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManySalesTaxPolicy _atvstp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvstp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(valuesFromEntityElementId);
			joinBuilder.append(" and _atvstp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvstp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");
			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			result = getCast("_atvstp_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else if (valuesFromEntityId == AvailableOrgStructureLevelEntityId)
		{
			// With -1 the party-role based value table is joined under the _atv_ prefix. Any other
			// element id joins the org structure entry table under _atvo_.
			if (valuesFromEntityElementId.equals(-1))
			{
				joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyAvailableStructurePartyRole _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);

				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append(primaryKey);
				joinBuilder.append("\n");

				result = getCast("_atv_", sourceElementIdText, ".Value", valueType, mapping);
			}
			else
			{
				joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyAvailableOrgStructureEntry _atvo_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atvo_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _atvo_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);

				joinBuilder.append(" and _atvo_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append(primaryKey);
				joinBuilder.append("\n");

				result = getCast("_atvo_", sourceElementIdText, ".Value", valueType, mapping);
			}
		}
		else if (valuesFromEntityId == TimePeriodEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValuesVVManyFromManyTimePeriod _atvtp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atvtp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(valuesFromEntityElementId);
			joinBuilder.append(" and _atvtp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atvtp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");
			result = getCast("_atvtp_", sourceElementIdText, ".Value", valueType, mapping);
		}
		else
		{
			// Thrown for any valuesFromEntityId not matched above, with a message looked up
			// through Dictionary.
			throw new LibraryException(
					Dictionary.getInstance().translate("a4a81e44-7009-45d0-9808-2737baf5bb7b", "Nieobsługiwany typ źródła dla atrybutów typu wiele z wielu.", ContextType.Error));
		}

		return result;
	}

	/**
	 * Builds the select expressions for a one-of-many attribute. Values from the attribute's own
	 * entries on products or catalog entries come from the dynamic value table. Otherwise the
	 * stored AttributeValue row is joined and then, through its AttributeEntryId, the row of the
	 * source entity, and that row's Name is selected. createColumnWithAttributeEntryId affects
	 * only the Attribute-sourced paths, and only the plain AttributeEntry path returns a separate
	 * color expression.
	 */
	@SuppressLint("DefaultLocale")
	private List<String> handleOneOfMany(AttributeData attributeData, StringBuilder joinBuilder, Integer sourceId, int sourceElementId, String sourceElementIdText, int valueId, String tableAlias,
										 String primaryKey, String mapping, boolean createColumnWithAttributeEntryId) throws LibraryException
	{
		List<String> result = new ArrayList<String>();
		AttributeValueType valueType = attributeData.getAttributeType();
		Integer valuesFromEntityId = attributeData.getValuesFromEntityId();
		Integer valuesFromEntityElementId = attributeData.getValuesFromEntityElementId();
		if (valuesFromEntityId == null || valuesFromEntityId == AttributeEntityId)
		{
			String productDynamicQueryMapping = DynamicColumnsManager.getDynamicColumnMapping(sourceId, sourceElementId);

			if (valueId == EntityType.Product.getValue())
			{
				// Uses the same once-only check on the pdv join as handleManyOfMany, so both
				// handlers share one pdv join in a single builder.
				if (joinBuilder != null && !joinBuilder.toString().contains("left outer join dbo_ProductDynamicValue pdv on pdv.ProductId ="))
				{
					joinBuilder.append("\n left outer join dbo_ProductDynamicValue pdv on pdv.ProductId = ").append(tableAlias).append(".").append(primaryKey).append(" \n");
				}

				StringBuilder columnBuilder = new StringBuilder("pdv.");
				if (createColumnWithAttributeEntryId)
				{
					// In id mode only the _Id column is selected, aliased as the mapping plus _Id,
					// with no value or color.
					columnBuilder.append(productDynamicQueryMapping).append("_Id as ").append(mapping).append("_Id \n");
				}
				else
				{
					columnBuilder.append(productDynamicQueryMapping).append(" as ").append(mapping).append(", \n");
					columnBuilder.append("pdv.").append(productDynamicQueryMapping).append("_Color as ").append(mapping).append("_Color \n");
				}
				result.add(columnBuilder.toString());
			}
			else if (valueId == EntityType.ProductCatalogEntry.getValue())
			{
				if (joinBuilder != null && !joinBuilder.toString().contains("left outer join dbo_ProductCatalogEntryDynamicValue pcedv on pcedv.ProductCatalogEntryId ="))
				{
					joinBuilder.append("\n left outer join dbo_ProductCatalogEntryDynamicValue pcedv on pcedv.ProductCatalogEntryId = ").append(tableAlias).append(".").append(primaryKey).append(" \n");
				}

				StringBuilder columnBuilder = new StringBuilder("pcedv.");
				if (createColumnWithAttributeEntryId)
				{
					columnBuilder.append(productDynamicQueryMapping).append("_Id as ").append(mapping).append("_Id \n");
				}
				else
				{
					columnBuilder.append(productDynamicQueryMapping).append(" as ").append(mapping).append(", \n");
					columnBuilder.append("pcedv.").append(productDynamicQueryMapping).append("_Color as ").append(mapping).append("_Color \n");
				}
				result.add(columnBuilder.toString());
			}
			else
			{
				// With a null builder no joins are written, but the expressions below still name
				// the _atv_ and _ate_ aliases. A later call with a builder for the same attribute
				// must add them.
				if (joinBuilder != null)
				{
					joinBuilder.append("left outer join dbo_AttributeValue _atv_");
					joinBuilder.append(sourceElementIdText);
					joinBuilder.append(" on _atv_");
					joinBuilder.append(sourceElementIdText);
					joinBuilder.append(".AttributeId = ");
					joinBuilder.append(sourceElementId);
					joinBuilder.append(" and _atv_");
					joinBuilder.append(sourceElementIdText);
					joinBuilder.append(".EntityId = ");
					joinBuilder.append(valueId);

					joinBuilder.append(" and _atv_");
					joinBuilder.append(sourceElementIdText);
					joinBuilder.append(".EntityElementId = ");

					joinBuilder.append(tableAlias);
					joinBuilder.append(".");
					joinBuilder.append(primaryKey);
					joinBuilder.append("\n");

					// The entry row supplies both the display Name and the ColorRGB used for the
					// color column.
					joinBuilder.append("left outer join dbo_AttributeEntry _ate_");
					joinBuilder.append(sourceElementIdText);
					joinBuilder.append(" on _atv_");
					joinBuilder.append(sourceElementIdText);
					joinBuilder.append(".AttributeEntryId = _ate_");
					joinBuilder.append(sourceElementIdText);
					joinBuilder.append(".AttributeEntryId \n");
				}
				if (createColumnWithAttributeEntryId)
				{
					// The alias here is the mapping plus Id with no underscore; for example M
					// gives MId.
					result.add("_ate_"+sourceElementIdText+".AttributeEntryId as "+mapping+"Id");
				}
				else
				{
					// Two elements are returned, the cast name and the color. The callers store
					// the color under the mapping plus _Color.
					result.add(getCast("_ate_", sourceElementIdText, ".Name", valueType, mapping));
					result.add("_ate_" + sourceElementIdText + ".ColorRGB as " + mapping + "_Color");
				}
			}
		}

		else if (valuesFromEntityId == TerritorialDivisionId)
		{
			// Each source branch below starts with the same AttributeValue join, then joins the
			// source table on its key equal to AttributeEntryId. Some of them also filter by
			// valuesFromEntityElementId.
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			// Territories are narrowed to the division given by valuesFromEntityElementId as well
			// as matched on the stored entry id.
			joinBuilder.append("left outer join dbo_Territory _terr_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _terr_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".TerritorialDivisionId = ");
			joinBuilder.append(valuesFromEntityElementId);
			joinBuilder.append(" AND _terr_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".TerritoryId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId\n");
			result.add(getCast("_terr_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == UnitEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");
			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);

			joinBuilder.append("\n");

			joinBuilder.append("left outer join dbo_Unit _u_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _u_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".UnitId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId\n");

			result.add(getCast("_u_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == PartyRoleTypeEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			// Party roles are narrowed to the role type given by valuesFromEntityElementId.
			joinBuilder.append("left outer join dbo_PartyRole _pr_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON _pr_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".PartyRoleTypeId = ");
			joinBuilder.append(valuesFromEntityElementId);
			joinBuilder.append(" AND _pr_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".PartyRoleId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId ");

			result.add(getCast("_pr_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == StatusWorkflowDefinitionEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			// Statuses are narrowed to the workflow definition given by valuesFromEntityElementId.
			joinBuilder.append("left outer join dbo_Status _s_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON _s_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".StatusWorkflowDefinitionId = ");
			joinBuilder.append(valuesFromEntityElementId);
			joinBuilder.append(" AND _s_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".StatusId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId \n");

			result.add(getCast("_s_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == OrgStructureEntryEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			// Unlike the available-level branch below, no level filter is applied here.
			joinBuilder.append("left outer join dbo_OrgStructureEntry _ose_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON _ose_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".OrgStructureEntryId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId \n");

			result.add(getCast("_ose_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == PriceListEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			joinBuilder.append("left outer join dbo_PriceList _prl_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON _prl_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".PriceListId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId \n");

			result.add(getCast("_prl_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == SalesPromotionDefinitionEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			joinBuilder.append("left outer join dbo_SalesPromotionDefinition _spd_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON _spd_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".SalesPromotionDefinitionId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId \n");

			result.add(getCast("_spd_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == SalesTaxPolicyEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			joinBuilder.append("left outer join dbo_SalesTaxPolicy _stp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON  _stp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".SalesTaxPolicyId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId \n");
			result.add(getCast("_stp_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == AvailableOrgStructureLevelEntityId)
		{
			// With -1 the PartyRole join has no type filter. Any other value joins org structure
			// entries of that level.
			if (valuesFromEntityElementId.intValue() == -1)
			{
				joinBuilder.append("left outer join dbo_AttributeValue _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);

				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityElementId = ");

				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append(primaryKey);
				joinBuilder.append("\n");

				joinBuilder.append("left outer join dbo_PartyRole _pr_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" ON _pr_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".PartyRoleId = _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeEntryId\n");

				result.add(getCast("_pr_", sourceElementIdText, ".Name", valueType, mapping));
			}
			else
			{
				joinBuilder.append("left outer join dbo_AttributeValue _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" on _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeId = ");
				joinBuilder.append(sourceElementId);
				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityId = ");
				joinBuilder.append(valueId);

				joinBuilder.append(" and _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".EntityElementId = ");
				joinBuilder.append(tableAlias);
				joinBuilder.append(".");
				joinBuilder.append(primaryKey);
				joinBuilder.append("\n");

				joinBuilder.append("left outer join dbo_OrgStructureEntry _ose_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(" ON _ose_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".OrgStructureLevelId = ");
				joinBuilder.append(valuesFromEntityElementId);
				joinBuilder.append(" AND _ose_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".OrgStructureEntryId = _atv_");
				joinBuilder.append(sourceElementIdText);
				joinBuilder.append(".AttributeEntryId \n");

				result.add(getCast("_ose_", sourceElementIdText, ".Name", valueType, mapping));
			}
		}
		else if (valuesFromEntityId == TimePeriodTypeEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			// Time period types are matched by id alone, with no filter from
			// valuesFromEntityElementId.
			joinBuilder.append("left outer join dbo_TimePeriodType _tpt_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON _tpt_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".TimePeriodTypeId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId\n");

			result.add(getCast("_tpt_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else if (valuesFromEntityId == TimePeriodEntityId)
		{
			joinBuilder.append("left outer join dbo_AttributeValue _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" on _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeId = ");
			joinBuilder.append(sourceElementId);
			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityId = ");
			joinBuilder.append(valueId);

			joinBuilder.append(" and _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".EntityElementId = ");

			joinBuilder.append(tableAlias);
			joinBuilder.append(".");
			joinBuilder.append(primaryKey);
			joinBuilder.append("\n");

			// Time periods are narrowed to the period type given by valuesFromEntityElementId.
			joinBuilder.append("left outer join dbo_TimePeriod _tp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(" ON _tp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".TimePeriodTypeId = ");
			joinBuilder.append(valuesFromEntityElementId);
			joinBuilder.append(" and _tp_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".TimePeriodId = _atv_");
			joinBuilder.append(sourceElementIdText);
			joinBuilder.append(".AttributeEntryId \n");

			result.add(getCast("_tp_", sourceElementIdText, ".Name", valueType, mapping));
		}
		else
		{
			// Thrown for any valuesFromEntityId not matched above, with a message looked up
			// through Dictionary.
			throw new LibraryException(
					Dictionary.getInstance().translate("ccb0fa53-8c4e-4843-bd30-440b779c8e67", "Nieobsługiwany typ źródła dla atrybutów typu jeden z wielu.", ContextType.Error));
		}
		return result;
	}

}
