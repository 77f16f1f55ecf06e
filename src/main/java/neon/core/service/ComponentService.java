/*
 * Looks up form metadata in a local database through static methods: which container, view or
 * component a business definition selects for a given value, and the attributes and column layout
 * of one component. Each method follows the same path: it binds integer parameters on a
 * DbExecuteSingleQuery, splices an id list or a component condition into a constant SQL template
 * by text replacement, runs it through the connector from the DataBaseManager singleton, then
 * reads and closes the IDataReader. The two column loaders hand row decoding to repository
 * classes, and loadComponentColumn ends by sorting the collected sort specification. No state is
 * kept between calls.
 */
package neon.core.service;

import android.util.Pair;

import zallatia.common.CSVUtil;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.IColumnInfo;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentObjectProperty;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import neon.core.component.AttributeType;
import neon.core.repository.component.ComponentColumnAttributesLoadRepository;
import neon.core.repository.component.ComponentColumnLoadRepository;

public class ComponentService {

    private final static String BusinessCommandViewIdQuery = "select cmp.ComponentId as ComponentId, ifnull(cb.ContainerBaseViewId, -1) as ContainerBaseViewId from frm_ContainerBussinessDefinition cbd" +
		" join frm_ContainerBussiness cb on cb.ContainerBussinessDefinitionId = cbd.ContainerBussinessDefinitionId" +
		" join frm_Component cmp on cmp.ContainerBaseId = cb.ContainerBaseId" +
		" where cbd.ContainerBussinessDefinitionId = @containerBussinessDefinitionId and cmp.OriginalId in (@componentIds) and cbd.ConditionEntityId = -103 and cbd.ConditionEntityElementId = @entityElementId and (cb.ConditionEntityFieldValue = @value or cb.ConditionEntityFieldValue = '-1')" +
        " order by cb.ConditionEntityFieldValue desc ";

    private final static String BusinessContainerIdAndViewIdQuery = "select distinct cb.ContainerBaseId as ContainerId, ifnull(cb.ContainerBaseViewId, -1) as ContainerBaseViewId from frm_Command cmd" +
            " join frm_ContainerBussinessDefinition cbd on cbd.ContainerBussinessDefinitionId = cmd.ContainerBussinessDefinitionId" +
            " join frm_ContainerBussiness cb on cb.ContainerBussinessDefinitionId = cbd.ContainerBussinessDefinitionId" +
            " join frm_Component cmp on cmp.ContainerBaseId = cb.ContainerBaseId" +
            " where cmd.ContainerBussinessDefinitionId = @containerBussinessDefinitionId and (cmp.OriginalId in (@componentIds) or '@componentIds' = 'null') and cbd.ConditionEntityId = -103 and cbd.ConditionEntityElementId = @entityElementId and (cb.ConditionEntityFieldValue = @value or cb.ConditionEntityFieldValue = '-1') order by cb.ConditionEntityFieldValue desc ";

    /**
     * Resolves the OriginalId of the selected container base instead of its ContainerBaseId. The
     * component filter is always applied here, and the same descending order puts an exact value
     * match ahead of the '-1' row.
     */
    private final static String BusinessOriginalContainerIdQuery = "select distinct \n" +
            "cntb.OriginalId as ContainerId \n"+
            "from \n"+
            "frm_Command cmd \n" +
            "join frm_ContainerBussinessDefinition cbd on cbd.ContainerBussinessDefinitionId = cmd.ContainerBussinessDefinitionId \n" +
            "join frm_ContainerBussiness cb on cb.ContainerBussinessDefinitionId = cbd.ContainerBussinessDefinitionId \n" +
            "join frm_Component cmp on cmp.ContainerBaseId = cb.ContainerBaseId \n"+
            "join frm_ContainerBase cntb on  cb.ContainerBaseId = cntb.ContainerBaseId \n"+
            "where cmd.ContainerBussinessDefinitionId = @containerBussinessDefinitionId and cmp.OriginalId in (@componentIds) and cbd.ConditionEntityId = -103 and cbd.ConditionEntityElementId = @entityElementId and (cb.ConditionEntityFieldValue = @value or cb.ConditionEntityFieldValue = '-1') order by cb.ConditionEntityFieldValue desc";
    
    /**
     * Returns the (ComponentId, ContainerBaseViewId) pair from the first matching row only, or
     * null when nothing matches. Because the template has no null-list branch, componentIds must
     * hold at least one id for the in-list to be usable.
     */
    public static Pair<Integer, Integer> getBusinessCommandViewId(List<Integer> componentIds, Integer containerBussinessDefinitionId, Integer value, Integer entityElementId) throws Exception {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.addSingleParameter("@containerBussinessDefinitionId", DbType.Integer, containerBussinessDefinitionId);
        dbQuery.addSingleParameter("@value", DbType.Integer, value);
        dbQuery.addSingleParameter("@entityElementId", DbType.Integer, entityElementId);

        // The component ids are not bound as a parameter; the text made from the list is pasted
        // straight into the "in (...)" clause of the template.
        String arrayListToString = CSVUtil.arrayListToString(componentIds);

        String queryStr = BusinessCommandViewIdQuery.replace("@componentIds", arrayListToString);
        dbQuery.setQueryTemplate(queryStr);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);
        Pair<Integer, Integer> result = null;

        try {
            // Only the first row is read, which, given the descending order, is the exact-value
            // match whenever one exists for a non-negative value.
            if (reader.nextResult()) {

                int componentIdOrdinal = reader.getOrdinal("ComponentId");
                int containerBaseViewIdOrdinal = reader.getOrdinal("ContainerBaseViewId");

                Integer componentId = reader.getInt32(componentIdOrdinal);
                Integer containerBaseViewId = reader.getInt32(containerBaseViewIdOrdinal);

                result = android.util.Pair.create(componentId, containerBaseViewId);
            }
        } finally {
            reader.close();
        }

        // A null result tells the caller that no business container matched the definition and
        // value.
        return result;
    }

    /**
     * Returns (ContainerId, ContainerBaseViewId) from the first row, or null when no row matches.
     * Unlike the other two lookups, a null componentIds is accepted and means "any component".
     */
    public static Pair<Integer, Integer> getBusinessContainerIdAndViewId(List<Integer> componentIds, Integer containerBussinessDefinitionId, Integer value, Integer entityElementId) throws Exception {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.addSingleParameter("@containerBussinessDefinitionId", DbType.Integer, containerBussinessDefinitionId);
        dbQuery.addSingleParameter("@value", DbType.Integer, value);
        dbQuery.addSingleParameter("@entityElementId", DbType.Integer, entityElementId);
        String queryStr;
        if (componentIds != null) {
            String arrayListToString = CSVUtil.arrayListToString(componentIds);
            queryStr = BusinessContainerIdAndViewIdQuery.replace("@componentIds", arrayListToString);
        } else {
            // The literal text "null" is what turns the quoted comparison in the template into
            // 'null' = 'null'; any other replacement would keep the component filter active.
            queryStr = BusinessContainerIdAndViewIdQuery.replace("@componentIds", "null");
        }

        dbQuery.setQueryTemplate(queryStr);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);
        Pair<Integer, Integer> result = null;

        // Distinct rows are ordered so that the exact value match comes before the '-1' fallback,
        // and only that first row becomes the result.
        if (reader.nextResult()) {

            int containerIdOrdinal = reader.getOrdinal("ContainerId");
            int containerBaseViewIdOrdinal = reader.getOrdinal("ContainerBaseViewId");

            Integer containerId = reader.getInt32(containerIdOrdinal);
            Integer containerBaseViewId = reader.getInt32(containerBaseViewIdOrdinal);

            result = android.util.Pair.create(containerId, containerBaseViewId);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the OriginalId of the first matching container, or null. componentIds is needed
     * here, because it fills the in-list of a query that has no "any component" branch.
     */
    public static Integer getBusinessOriginalContainerId(List<Integer> componentIds, Integer containerBussinessDefinitionId, Integer value, Integer entityElementId) throws Exception {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.addSingleParameter("@containerBussinessDefinitionId", DbType.Integer, containerBussinessDefinitionId);
        dbQuery.addSingleParameter("@value", DbType.Integer, value);
        dbQuery.addSingleParameter("@entityElementId", DbType.Integer, entityElementId);

        String arrayListToString = CSVUtil.arrayListToString(componentIds);

        String queryStr = BusinessOriginalContainerIdQuery.replace("@componentIds", arrayListToString);
        dbQuery.setQueryTemplate(queryStr);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);
        Integer result = null;

        // The query selects a single column, so one ordinal lookup is enough; any further rows are
        // ignored.
        if (reader.nextResult()) {
            int containerIdOrdinal = reader.getOrdinal("ContainerId");
            result = reader.getInt32(containerIdOrdinal);
        }

        reader.close();

        return result;
    }

    /**
     * A union of three selects over the same component filter: attribute values attached to the
     * component itself (EntityElementId = ComponentId), to its definition and to its presentation
     * type. All three carry the #componentCondition# token, which String.replace fills in each
     * place at once. The union removes duplicate rows, so identical values from different sources
     * collapse into one.
     */
    private final static String ComponentAttributeQuery = "select atr.AttributeId as AttributeId, cmp.ComponentDefinitionId as ComponentDefinitionId, cmp.ComponentPresentationTypeId as ComponentPresentationTypeId, atr.AttributeTypeId as AttributeTypeId, atrv.Value as Value, atrv.EntryId as EntryId, atrv.EntityId as EntityId from frm_Component cmp inner join frm_Container cnt on cnt.ContainerId = cmp.ContainerId inner join frm_AttributeValue atrv on atrv.EntityId = -108 and atrv.EntityElementId = cmp.ComponentId inner join frm_Attribute atr on atr.AttributeId = atrv.AttributeId where #componentCondition# union select atr.AttributeId as AttributeId, cmp.ComponentDefinitionId as ComponentDefinitionId, cmp.ComponentPresentationTypeId as ComponentPresentationTypeId, atr.AttributeTypeId as AttributeTypeId, atrv.Value as Value, atrv.EntryId as EntryId, atrv.EntityId as EntityId from frm_Component cmp inner join frm_Container cnt on cnt.ContainerId = cmp.ContainerId inner join frm_AttributeValue atrv on atrv.EntityId = -107 and atrv.EntityElementId = cmp.ComponentDefinitionId inner join frm_Attribute atr on atr.AttributeId = atrv.AttributeId where #componentCondition# union select atr.AttributeId as AttributeId, cmp.ComponentDefinitionId as ComponentDefinitionId, cmp.ComponentPresentationTypeId as ComponentPresentationTypeId, atr.AttributeTypeId as AttributeTypeId, atrv.Value as Value, atrv.EntryId as EntryId, atrv.EntityId as EntityId from frm_Component cmp inner join frm_Container cnt on cnt.ContainerId = cmp.ContainerId inner join frm_AttributeValue atrv on atrv.EntityId = -111 and atrv.EntityElementId = cmp.ComponentPresentationTypeId inner join frm_Attribute atr on atr.AttributeId = atrv.AttributeId where #componentCondition#";

    /**
     * Builds the attribute set of one component, addressed either by ComponentId or by OriginalId.
     * Each row becomes a ComponentObjectProperty of attribute id, value text and source entity id,
     * and it is added through addWithCheck on the result. With no matching rows, an empty
     * ComponentObjectProperties is returned, not null.
     */
    public static ComponentObjectProperties loadComponentAttribute(int componentId, boolean isOriginalComponentId) throws Exception {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

        StringBuilder componentCondition = new StringBuilder();
        // The flag only chooses which id column @componentId is compared with; the bound value is
        // the same either way.
        if (isOriginalComponentId) {
            componentCondition.append("cmp.OriginalId = @componentId");
        } else {
            componentCondition.append("cmp.ComponentId = @componentId");
        }

        String queryStr = ComponentAttributeQuery.replace("#componentCondition#", componentCondition.toString());
        dbQuery.setQueryTemplate(queryStr);

        dbQuery.addSingleParameter("@componentId", DbType.Integer, componentId);
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);
        ComponentObjectProperties result = new ComponentObjectProperties();

        // Column ordinals are looked up once, before the loop, and reused for every row.
        int attributeTypeIdx = reader.getOrdinal("AttributeTypeId");
        int valueIdx = reader.getOrdinal("Value");
        int attributeIdIdx = reader.getOrdinal("AttributeId");
        int entryIdIdx = reader.getOrdinal("EntryId");
        int entityIdIdx = reader.getOrdinal("EntityId");

        AttributeType attributeType;
        String value;
        Integer entryId;
        Integer attributeId;
        Integer entityId;

        try {
            while (reader.read()) {
                attributeType = AttributeType.getType(reader.getInt32(attributeTypeIdx));
                value = reader.getNString(valueIdx);
                entryId = reader.getNInt32(entryIdIdx);
                attributeId = reader.getNInt32(attributeIdIdx);
                entityId = reader.getNInt32(entityIdIdx);

                // For OneOfMany and List attributes the stored Value column is replaced by the
                // selected entry id as decimal text, so entry 42 becomes "42". Other attribute
                // types keep the stored text unchanged.
                switch (attributeType) {
                    case OneOfMany:
                        value = Integer.toString(entryId);
                        break;
                    case List:
                        value = Integer.toString(entryId);
                        break;
                }

                ComponentObjectProperty componentProperty = new ComponentObjectProperty(attributeId, value, entityId);
                result.addWithCheck(componentProperty);

            }
        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * Column attributes come from two sources: values on the column layout row itself and values
     * on the underlying component column. ifnull prefers the layout value, so a layout override
     * wins over the column default. The two halves of the union match layouts defined for the
     * component directly or for its component definition, and the where clause drops rows where
     * neither value exists.
     */
    private static final String ComponentColumnAttributesQuery =
            "select cmpcl.ComponentColumnLayoutId as ComponentColumnLayoutId, cmpcl.ColumnEntityElementId as ColumnEntityElementId, atr.AttributeId as AttributeId, atr.AttributeTypeId as AttributeTypeId, ifnull( atrv.Value, atrv2.Value ) as Value, atrv.EntryId as EntryId " +
            "from frm_ComponentColumnLayout cmpcl " +
    		"inner join frm_ComponentColumnLayoutDefinition cmpcld on cmpcld.ComponentColumnLayoutDefinitionId = cmpcl.ComponentColumnLayoutDefinitionId " +
    		"inner join frm_Component cmp on ( cmp.ComponentId = cmpcld.SourceEntityElementId and cmpcld.SourceEntityId = -108 ) " + 
            "            and #componentCondition# " +              
    		"left outer join frm_AttributeValue atrv on ( atrv.EntityElementId = cmpcl.ComponentColumnLayoutId and atrv.EntityId = -139 ) " + 
    		"left outer join frm_AttributeValue atrv2 on ( atrv2.EntityElementId = cmpcl.ColumnEntityElementId and atrv2.EntityId = -130 ) " + 
    		"inner join frm_Attribute atr on ( ifnull( atrv.AttributeId, atrv2.AttributeId )= atr.AttributeId ) " + 
    		"where ifnull(atrv.AttributeValueId, atrv2.AttributeValueId) is not null " +

    		"union " + 

    		"select cmpcl.ComponentColumnLayoutId as ComponentColumnLayoutId, cmpcl.ColumnEntityElementId as ColumnEntityElementId, atr.AttributeId as AttributeId, atr.AttributeTypeId as AttributeTypeId, ifnull( atrv.Value, atrv2.Value ) as Value, atrv.EntryId as EntryId " + 
    		"from frm_ComponentColumnLayout cmpcl " + 
    		"inner join frm_ComponentColumnLayoutDefinition cmpcld on cmpcld.ComponentColumnLayoutDefinitionId = cmpcl.ComponentColumnLayoutDefinitionId " +
    		"inner join frm_Component cmp on (  cmp.ComponentDefinitionId = cmpcld.SourceEntityElementId and cmpcld.SourceEntityId = -107 ) " + 
            "    and #componentCondition# " +                  
    		"left outer join frm_AttributeValue atrv on ( atrv.EntityElementId = cmpcl.ComponentColumnLayoutId and atrv.EntityId = -139 ) " +  
    		"left outer join frm_AttributeValue atrv2 on ( atrv2.EntityElementId = cmpcl.ColumnEntityElementId and atrv2.EntityId = -130 ) " + 
    		"inner join frm_Attribute atr on ( ifnull( atrv.AttributeId, atrv2.AttributeId )= atr.AttributeId ) " +
    		"where ifnull(atrv.AttributeValueId, atrv2.AttributeValueId) is not null";
	
	
	/**
	 * Loads per-column attribute values for one component's column layouts, with the component
	 * chosen by ComponentId or by OriginalId. Decoding the rows into the returned map is left
	 * entirely to ComponentColumnAttributesLoadRepository.createResult, which reads the open
	 * reader before it is closed here.
	 */
	public static Map<Integer, ColumnAttributes> loadComponentColumnAttributes(int componentId, boolean isOriginalComponentId) throws Exception {
		
		ComponentColumnAttributesLoadRepository componentColumnLayoutRepository = new ComponentColumnAttributesLoadRepository();
		
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();        
        dbQuery.addSingleParameter("@componentId", DbType.Integer, componentId);

        StringBuilder componentCondition = new StringBuilder();
        // Each union half holds one #componentCondition# token inside its join clause, and both
        // are replaced with the same comparison against the single bound @componentId.
        if (isOriginalComponentId) {
            componentCondition.append("cmp.OriginalId = @componentId");
        } else {
            componentCondition.append("cmp.ComponentId = @componentId");
        }

        String queryStr = ComponentColumnAttributesQuery.replace("#componentCondition#", componentCondition.toString());        
		dbQuery.setQueryTemplate(queryStr);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
		
        IDataReader reader = dbConnector.executeReader(dbQuery);
		
        // The reader must still be open while createResult consumes it; it is closed only after
        // the map has been built.
        Map<Integer, ColumnAttributes> result = componentColumnLayoutRepository.createResult(reader);

        reader.close();
		
		return result;
	}
	
	
    // Column type falls back to a mapping from the dynamic attribute's value type, then to 1
    private final static String ComponentColumnLayoutQuery = "select distinct cmpc.ComponentColumnId, cmpcl.ComponentColumnLayoutId as ColumnId, ifnull(cmpc.ColumnTypeId, " +
    		"ifnull( case atrb.AttributeValueTypeId " +
    		"when 5 then 6 " +
    		"when 6 then 6 " +
            "when 4 then 2 " +
            "when 7 then 7 " +
    		"when 2 then 8 " +
    		"when 3 then 7 " +
    		"when 10 then 3 " +
    		"when 11 then 3 else null end, " +
    		"1/*MTO-1929 dla ProductIdentifierType*/ ) " +
    		") as ColumnTypeId, " +
    		"ifnull(cmpc.Name, ifnull(atrb.Name, ifnull(prdit.Name , rit.Type))) as Name, cmpcl.Format, cmpcl.IsFrozen, " +
    		"ifnull(cmpc.IsReadOnly, 1)  IsReadOnly, ifnull(cmpc.CanSort, 1)  CanSort, ifnull(cmpc.CanReorder, 1)  CanReorder, ifnull(cmpc.CanResize, 1)  CanResize, ifnull(cmpc.CanFilter, 1)  CanFilter, cmpcl.IsHidden, cmpcl.Width, cmpcl.Height, " +
    		"cmpcl.MinWidth, cmpcl.MaxWidth, cmpcl.ColumnSortTypeId, cmpcl.ColumnFilterOperationTypeId, cmpcl.FilterValue, rcd.SourceEntityId, " +
    		"cmpcd.SourceEntityElementId, rcd.ValueEntityId, cmpcl.Level, cmpc.Mapping, cmpcl.Parent, cmpc2.Mapping as ParentComponentColumnLayoutMapping, atrb.AttributeValueTypeId, cmpcl.ShowName, cmpcl.ShowSeparator, cmpcl.IsEditable, cmpcl.FieldTypeId, cmpcl.ComponentColumnLayoutDefinitionId, cmpcl.GroupingLevel, cmpcl.FilterOrdinal, cmpcl.ParentComponentColumnLayoutId, cmpcl.SortOrdinal " +
    		"from frm_ComponentColumnLayoutDefinitionDefault ccldd " +
    		"join frm_Component cmp on ccldd.SourceEntityId = -108 and ccldd.SourceEntityElementId = cmp.ComponentId " +
    		"inner join frm_ComponentColumnLayoutDefinition cmpcld on cmpcld.ComponentColumnLayoutDefinitionId = ccldd.ComponentColumnLayoutDefinitionId " +
            "inner join frm_ComponentColumnLayout cmpcl on cmpcl.ComponentColumnLayoutDefinitionId = cmpcld.ComponentColumnLayoutDefinitionId " +
            "left outer join frm_ComponentColumn cmpc on cmpc.ComponentColumnId = cmpcl.ColumnEntityElementId and cmpcl.ColumnEntityId = -130 " +
    		"left outer join frm_ComponentColumnDynamic cmpcd on cmpcd.ComponentColumnDynamicId = cmpcl.ColumnEntityElementId and cmpcl.ColumnEntityId = -131 " +
    		"left outer join frm_RepositoryColumnDynamic rcd on rcd.RepositoryColumnDynamicId = cmpcd.RepositoryColumnDynamicId " +
    		"left outer join dbo_Attribute atrb on rcd.SourceEntityId = 15 and atrb.AttributeId = cmpcd.SourceEntityElementId " +
            "left outer join dbo_RegisteredIdentifierType rit on rcd.SourceEntityId = 31 and rit.RegisteredIdentifierTypeId = cmpcd.SourceEntityElementId " +
            "left outer join frm_ComponentColumnLayout cmpcl2 on cmpcl2.ComponentColumnLayoutId = cmpcl.ParentComponentColumnLayoutId " +
            "left outer join frm_ComponentColumn cmpc2 on cmpc2.ComponentColumnId = cmpcl2.ColumnEntityElementId and cmpcl2.ColumnEntityId = -130 " +
    		"left outer join dbo_ProductIdentifierType prdit on rcd.SourceEntityId = 89 and prdit.ProductIdentifierTypeId = cmpcd.SourceEntityElementId " +
    		"where ccldd.ContainerBaseViewId = @containerBaseViewId and #componentCondition# and (cmpc.ComponentColumnId is not null or cmpcd.ComponentColumnDynamicId is not null) order by cmpcl.Ordinal asc";


    public static ColumnsData loadComponentColumn(int componentId, Integer businessCommandViewId, boolean isOriginalComponentId) throws Exception {
        ComponentColumnLoadRepository componentColumnLayoutRepository = new ComponentColumnLoadRepository();
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.addSingleParameter("@componentId", DbType.Integer, componentId);
        dbQuery.addSingleParameter("@containerBaseViewId", DbType.Integer, businessCommandViewId);
        // Same choice as the other loaders: compare @componentId with OriginalId or with
        // ComponentId.
        String componentCondition = isOriginalComponentId ? "cmp.OriginalId = @componentId" : "cmp.ComponentId = @componentId";

        String queryStr = ComponentColumnLayoutQuery.replace("#componentCondition#", componentCondition);
        dbQuery.setQueryTemplate(queryStr);
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(dbQuery);

        // Stays null until the first row is read, so an empty query yields a null result rather
        // than an empty ColumnsData.
        ColumnsData result = null;


        // All ordinals are resolved once, up front, and passed by value into the repository calls
        // below, which read the current row through them.
        int columnTypeIdIdx = reader.getOrdinal("ColumnTypeId");
        int maxWidthIdx = reader.getOrdinal("MaxWidth");
        int minWidthIdx = reader.getOrdinal("MinWidth");
        int canReorderIdx = reader.getOrdinal("CanReorder");
        int canResizeIdx = reader.getOrdinal("CanResize");
        int canSortIdx = reader.getOrdinal("CanSort");
        int canFilterIdx = reader.getOrdinal("CanFilter");
        int columnIdIdx = reader.getOrdinal("ColumnId");
        int componentColumnIdIdx = reader.getOrdinal("ComponentColumnId");
        int isFrozenIdx = reader.getOrdinal("IsFrozen");
        int isHiddenIdx = reader.getOrdinal("IsHidden");
        int isReadOnlyIdx = reader.getOrdinal("IsReadOnly");
        int widthIdx = reader.getOrdinal("Width");
        int heightIdx = reader.getOrdinal("Height");
        int mappingIdx = reader.getOrdinal("Mapping");
        int sourceEntityIdIdx = reader.getOrdinal("SourceEntityId");
        int sourceEntityElementIdIdx = reader.getOrdinal("SourceEntityElementId");
        int valueEntityIdIdx = reader.getOrdinal("ValueEntityId");
        int nameIdx = reader.getOrdinal("Name");
        int filterValueIdx = reader.getOrdinal("FilterValue");
        int filterSpecificationIdIdx = reader.getOrdinal("ColumnFilterOperationTypeId");
        int sortSpecificationIdIdx = reader.getOrdinal("ColumnSortTypeId");
        int levelIdx = reader.getOrdinal("Level");
        int parentMappingIdx = reader.getOrdinal("ParentComponentColumnLayoutMapping");
        int showNameIdx = reader.getOrdinal("ShowName");
        int showSeparatorIdx = reader.getOrdinal("ShowSeparator");
        int formatIdx = reader.getOrdinal("Format");
        int isEditableIdx = reader.getOrdinal("IsEditable");
        int fieldTypeIdx = reader.getOrdinal("FieldTypeId");
        int componentColumnLayoutDefinitionIdIdx = reader.getOrdinal("ComponentColumnLayoutDefinitionId");
        int groupingLevelIdx = reader.getOrdinal("GroupingLevel");
        int filterOrdinalIdx = reader.getOrdinal("FilterOrdinal");
        int attributeValueTypeIdx = reader.getOrdinal("attributeValueTypeId");
        int parentComponentColumnLayoutIdIdx = reader.getOrdinal("ParentComponentColumnLayoutId");
        int sortOrdinalIdx = reader.getOrdinal("SortOrdinal");
        int componentColumnLayoutDefinitionId;

        while (reader.read()) {
            componentColumnLayoutDefinitionId = reader.getInt32(componentColumnLayoutDefinitionIdIdx);

            // The ColumnsData is created from the first row's ComponentColumnLayoutDefinitionId;
            // later rows still pass their own definition id to loadColumnInfo.
            if (result == null) {
                result = new ColumnsData(componentColumnLayoutDefinitionId);
            }

            // A null type id falls back to the Text column type before the enum lookup, so
            // ColumnType.getType always receives a value.
            Integer columnTypeId = reader.getNInt32(columnTypeIdIdx);
            if (columnTypeId == null)
                columnTypeId = ColumnType.Text.getValue();

            ColumnType columnType = ColumnType.getType(columnTypeId);

            // Width limits and the attribute value type feed the type-specific column object; the
            // remaining fields are filled into the same object by loadColumnInfo.
            IColumnInfo ci = componentColumnLayoutRepository.createColumn(reader, maxWidthIdx, minWidthIdx, columnType, attributeValueTypeIdx);

            // Adds the column to the result with its flags, size, mapping, source entity and
            // hierarchy fields, in the order the rows were read, which is the layout ordinal
            // order.
            componentColumnLayoutRepository.loadColumnInfo(reader, result, canReorderIdx, canResizeIdx,
                    canSortIdx, canFilterIdx, columnIdIdx, componentColumnIdIdx,
                    isFrozenIdx, isHiddenIdx, isReadOnlyIdx, widthIdx,
                    heightIdx, mappingIdx, sourceEntityIdIdx, sourceEntityElementIdIdx,
                    valueEntityIdIdx, nameIdx, levelIdx, parentMappingIdx, showNameIdx, showSeparatorIdx,
                    formatIdx, isEditableIdx, fieldTypeIdx, ci, componentColumnLayoutDefinitionId, groupingLevelIdx,
                    filterOrdinalIdx, parentComponentColumnLayoutIdIdx);

            // Filter and sort settings are taken from the same row and attached to both the result
            // and the column; the sort entries are ordered later by sortSortColumnAfterOrdinal.
            componentColumnLayoutRepository.createFilerAndSortSpecification(reader, filterValueIdx, filterSpecificationIdIdx, sortSpecificationIdIdx, result, ci, sortOrdinalIdx);
        }
        reader.close();
        // Sorting happens after all rows have been read, because sort entries are added in column
        // order, not in sort order.
        sortSortColumnAfterOrdinal(result);
        return result;
    }

    /**
     * Orders the sort specification list by the natural ordering of its elements, using
     * Collections.sort. A null ColumnsData, which comes from a query with no rows, and an empty
     * list are both left untouched.
     */
    private static void sortSortColumnAfterOrdinal(ColumnsData columnsData) {
        if (columnsData != null && !columnsData.getSortSpecification().isEmpty()) {
            Collections.sort(columnsData.getSortSpecification());
        }
    }
}
