/*
 * Turns a survey page's section and line definitions into SurveySection objects, matching each
 * generated section to its stored row by a key built from definition, line, entity and element
 * ids, so saved sections and their audited counterparts are reused. findAll loads section
 * definitions (cached per page definition), line definitions, stored and audited sections, then
 * walks the definitions in sequence order; for matrix and table pages it also builds a DataTable
 * whose fixed leading columns are filled by position. Sections get a pool id only when saved:
 * modify asks for one inside a transaction and writes the entries through a shared entry
 * repository. Rows offered for manual addition carry negative ids until createSectionFromRow turns
 * one into a section.
 */
package mobile.touch.repository.survey;

import android.util.Pair;
import android.widget.AbsListView;

import zallatia.common.CSVUtil;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.columns.ChooseFromTheListColumn;
import zallatia.controls.columns.Column;
import zallatia.controls.columns.ImageCollectionColumn;
import zallatia.controls.columns.TextColumn;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.core.staticcontainers.survey.tools.TableViewDataBinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.SectionPresentationMode;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyElementSaveMode;
import mobile.touch.domain.entity.survey.SurveyLineFillMode;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveyProductScopeSource;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionDefinition;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionLineDefinition;
import mobile.touch.domain.entity.survey.SurveySectionLineMode;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Reads and writes dbo_SurveySection. Builds the sections of a page from its section and line
 * definitions (one section per line element) and, for matrix and table pages, the data source
 * and columns showing one row per section.
 */
public class SurveySectionRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Table name under which the pool hands out new section ids in modify.
	 */
	private static final String TableName = "dbo_SurveySection";
	
	/**
	 * Translated once when the class loads and shared by every name column this repository builds.
	 */
	private static final String NameHeaderText = Dictionary.getInstance().translate("5b0e1f3a-8c47-4d2e-9a61-0f3c2b7d4e95", "Nazwa", ContextType.UserMessage);
	
	/**
	 * Shared by the insert and the selects; the insert's values list must stay in the same order
	 * as these names.
	 */
	private static final String Columns = "SurveySectionId, SurveyPageId, SurveySectionDefinitionId, EntityId, EntityElementId, LineEntityId, LineEntityElementId, " +
											"ProductInstanceId, AuditedSurveySectionId, IsVisible, TextColor, BackgroundColor, SourceEntityId, SourceEntityElementId";
	
	private static final String InsertQuery = "insert into dbo_SurveySection (" + Columns + ") " +
											 "values (@SurveySectionId, @SurveyPageId, @SurveySectionDefinitionId, @EntityId, @EntityElementId, @LineEntityId, @LineEntityElementId, " +
											 "@ProductInstanceId, @AuditedSurveySectionId, @IsVisible, @TextColor, @BackgroundColor, @SourceEntityId, @SourceEntityElementId)";
	
	/**
	 * Every column except the key is rewritten, so a Changed section must carry all its current
	 * values, not only the changed ones.
	 */
	private static final String UpdateQuery = "update dbo_SurveySection set SurveyPageId = @SurveyPageId, SurveySectionDefinitionId = @SurveySectionDefinitionId, " +
											 "EntityId = @EntityId, EntityElementId = @EntityElementId, LineEntityId = @LineEntityId, LineEntityElementId = @LineEntityElementId, " +
											 "ProductInstanceId = @ProductInstanceId, AuditedSurveySectionId = @AuditedSurveySectionId, IsVisible = @IsVisible, TextColor = @TextColor, " +
											 "BackgroundColor = @BackgroundColor, SourceEntityId = @SourceEntityId, SourceEntityElementId = @SourceEntityElementId " +
											 "where SurveySectionId = @SurveySectionId";
	
	private static final String DeleteQuery = "delete from dbo_SurveySection where SurveySectionId = @SurveySectionId";
	
	//usuwanie sekcji dla grupy stron
	private static final String DeleteCollectionQuery = "delete from dbo_SurveySection where SurveyPageId in (@SurveyPageIdCollection)";
	
	/**
	 * Collects the section ids of the pages, since entries are removed by section id, not by page
	 * id.
	 */
	private static final String SelectSurveySectionIdCollectionQuery = "select distinct SurveySectionId from dbo_SurveySection where SurveyPageId in (@SurveyPageIdCollection)";
	
	/**
	 * Has no filter of its own; find passes it through bindParameters with the identity before
	 * running it.
	 */
	private static final String SelectQuery = "select " + Columns + " from dbo_SurveySection";
	
	/**
	 * Ordering by id fixes the order of the map built in loadStoredSections and so the order in
	 * which leftover stored sections are appended in findAll.
	 */
	private static final String SelectForPageQuery = "select " + Columns + " from dbo_SurveySection where SurveyPageId = @SurveyPageId order by SurveySectionId";
	
	/**
	 * Sequence decides section order on the page, because getSectionDefinitions keeps the rows in
	 * a LinkedHashMap in read order.
	 */
	private static final String SelectSectionDefinitionQuery =
		"select SurveySectionDefinitionId, Name, SurveySectionPresentationModeId " +
		"from dbo_SurveySectionDefinition " +
		"where SurveyPageDefinitionId = @SurveyPageDefinitionId " +
		"order by Sequence";
	
	/**
	 * Only the first section definition by Sequence decides how the whole page is presented.
	 */
	private static final String SelectPresentationModeQuery =
		"select SurveySectionPresentationModeId from dbo_SurveySectionDefinition " +
		"where SurveyPageDefinitionId = @SurveyPageDefinitionId order by Sequence limit 1";
	
	/**
	 * Columns 0 to 22 are read by position in loadLineDefinitions, so any change here must be
	 * mirrored there; the ordering gives the line order within each section.
	 */
	private static final String SelectLineDefinitionQuery =
		"select ssld.SurveySectionLineDefinitionId, ssld.SurveySectionDefinitionId, ssld.Name, ssld.EntityId, ssld.EntityElementId, ssld.Sequence, " +
		"ssld.SurveySectionLineModeId, ssld.SurveyLineFillModeId, ssld.SurveySectionLineDefinitionLayoutId, ssld.DefaultValuesModeId, " +
		"ssld.DefaultValuesUserModeId, ssld.SurveyProductScopeSourceId, ssld.VisibleRuleSetId, ssld.VisibleTransformedFormula, " +
		"ssld.SurveyElementSaveModeId, ssld.SortModeId, ssld.ObjectSynchronizationRuleSetId, ssld.ObjectSynchronizationTransformedFormula, " +
		"ssld.SurveyObjectSynchronizationTargetId, ssld.ObjectSynchronizationFeatureEntityId, ssld.ObjectSynchronizationFeatureEntityElementId, " +
		"ssld.TextColorTransformedFormula, ssld.BackgroundColorTransformedFormula " +
		"from dbo_SurveySectionLineDefinition ssld " +
		"inner join dbo_SurveySectionDefinition ssd on ssd.SurveySectionDefinitionId = ssld.SurveySectionDefinitionId " +
		"where ssd.SurveyPageDefinitionId = @SurveyPageDefinitionId " +
		"order by ssd.Sequence, ssld.Sequence";
	
	/**
	 * A section of a consumer promotion product line is valid only when the type of the linked
	 * promotion has the object category of that line.
	 */
	private static final String CheckIfDefinitionIsValidQuery =
		"select count(*) from dbo_SurveySectionLineDefinition ssld " +
		"where ssld.SurveySectionDefinitionId = @SurveySectionDefinitionId and ssld.SurveySectionLineModeId = 4 " +
		"and not exists (select 1 from dbo_ConsumerPromotion cp " +
		"inner join dbo_ConsumerPromotionTypeObjectCategory cptoc on cptoc.ConsumerPromotionTypeId = cp.ConsumerPromotionTypeId " +
		"where cp.ConsumerPromotionId = @ConsumerPromotionId and cptoc.ConsumerPromotionObjectCategoryId = ssld.EntityElementId)";
	
	//elementy linii: produkty katalogu
	private static final String SelectCatalogEntriesQuery =
		"select prdce.ProductCatalogEntryId as EntityElementId, prdce.Name as Name from dbo_ProductCatalogEntry prdce " +
		"where prdce.ProductCatalogId = @EntityElementId order by prdce.Name";
	
	//elementy linii: pozycje atrybutu
	private static final String SelectAttributeEntriesQuery =
		"select ae.AttributeEntryId as EntityElementId, ae.Name as Name from dbo_AttributeEntry ae " +
		"where ae.AttributeId = @EntityElementId order by ae.Sequence, ae.Name";
	
	//elementy linii: produkty kategorii obiektów akcji promocji konsumenckiej
	private static final String SelectConsumerPromotionProductsQuery =
		"select distinct cpo.ObjectEntityElementId as EntityElementId, prd.Name as Name from dbo_ConsumerPromotionObject cpo " +
		"inner join dbo_Product prd on prd.ProductId = cpo.ObjectEntityElementId " +
		"where cpo.EntityId = @ConsumerPromotionEntityId and cpo.EntityElementId = @ConsumerPromotionId " +
		"and cpo.ObjectEntityId = @ProductEntityId and cpo.ConsumerPromotionObjectCategoryId = @EntityElementId order by prd.Name";
	
	/**
	 * Row column that holds the SurveySection object itself, so a grid row leads back to its
	 * section.
	 */
	private static final String SectionColumn = "SectionColumn";
	/**
	 * Fixed leading columns filled by index: 0 is the section id, 1 the line definition id, 4 the
	 * name, 8 visibility and 11 the section, in both createPageDataSource and
	 * createDataSourceAndColumns.
	 */
	private static final String[] RowColumns = { "SurveySectionId", "SurveySectionLineDefinitionId", "EntityId", "EntityElementId", "Name", "Name_Color",
												"BackgroundColor", "FrozenColumnBackground", "VisibilityColumn", "IconColumn", "IsAddedIconColumn", SectionColumn };
	/**
	 * Pairs each value or name column with its color column, e.g. Name gives Name_Color.
	 */
	private static final String ValueColorColumnMappingSufix = "_Color";
	/**
	 * Stored as LineEntityId of every section built from a line; LineEntityElementId then holds
	 * the line definition id, which loadStoredSections uses to rebuild keys.
	 */
	private static final int LineEntityId = EntityType.SurveySectionLineDefinition.getValue();
	
	/**
	 * One entry repository serves both entry saving in modify and entry deletion in
	 * deleteCollection.
	 */
	private final SurveySectionEntryRepository _entryRepository = new SurveySectionEntryRepository(null);
	
	/**
	 * Section definitions and their names and presentation modes, cached per page definition.
	 */
	private final Map<Integer, Map<Integer, SurveySectionDefinition>> _definitionCache = new HashMap<Integer, Map<Integer, SurveySectionDefinition>>();
	/**
	 * Keyed by section definition id, holding the name and the presentation mode, which is Form
	 * when the stored mode is null; filled only by getSectionDefinitions, and neither cache is
	 * ever cleared, so definition changes are seen only by a new repository.
	 */
	private final Map<Integer, Pair<String, Integer>> _definitionInfoCache = new HashMap<Integer, Pair<String, Integer>>();
	
	/**
	 * Unique negative ids of rows offered for manual addition; stored sections keep their own ids.
	 */
	private int _lastCandidateId = 0;

	/**
	 * The identity goes to the base repository, which supplies the _connector used by every query
	 * here.
	 */
	public SurveySectionRepository(RepositoryIdentity repositoryIdentity)
		throws Exception
	{
		super(repositoryIdentity);
	}
	
	/**
	 * Sprawdza, czy sekcje definicji powiązane z kategoriami obiektów akcji promocji konsumenckiej
	 * mogą zostać użyte dla wskazanej akcji.
	 */
	public boolean checkIfDefinitionIsValid(Integer consumerPromotionId, Integer surveySectionDefinitionId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(CheckIfDefinitionIsValidQuery);
		query.addSingleParameter("@SurveySectionDefinitionId", DbType.Integer, surveySectionDefinitionId);
		query.addSingleParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
		
		// Counts the definition's lines of mode 4 whose object category is not among those of the
		// promotion's type; with a null promotion id the not exists test holds for every such
		// line.
		Object invalidLineCount = _connector.executeScalar(query);
		
		// Null or 0 means no offending line, so a definition with no lines of that mode is always
		// valid.
		return invalidLineCount == null || ((Number)invalidLineCount).intValue() == 0;
	}
	
	/**
	 * Rows offered for manual addition of sections of the given line: every element of the line
	 * that is not on the page yet, in the layout of the page rows, with a name column.
	 */
	public Pair<ColumnsData, IDataSource> createDataSourceAndColumns(SurveyPage surveyPage, SurveySectionLineDefinition lineDefinition)
		throws Exception
	{
		// The table has the page's full column layout, so candidate rows use the same indices as
		// rows built by createPageDataSource.
		DataTable table = this.createTable(surveyPage);
		List<Integer> excludedElements = null;
		
		for (Object[] element : this.loadLineElements(lineDefinition, surveyPage.getSurvey()))
		{
			// Exclusions are grouped by entity id and hold element ids; when an entity has no
			// list, all its elements are offered.
			excludedElements = surveyPage.getExcludedElementsCollection().get(element[0]);
			
			if (excludedElements == null || !excludedElements.contains(element[1]))
			{
				Object[] row = new Object[table.getColumns().size()];
				// Pre-decrement gives -1, -2 and so on across every call on this repository, so no
				// two candidate rows share an id and none uses the 0 of unsaved sections.
				row[0] = --_lastCandidateId;
				row[1] = lineDefinition.getSurveySectionLineDefinitionId();
				row[2] = element[0];
				row[3] = element[1];
				row[4] = element[2];
				// Visible is 1, the same value createPageDataSource writes for a visible section;
				// the section column stays empty until createSectionFromRow fills it.
				row[8] = 1;
				table.loadDataRow(row);
			}
		}
		
		ColumnsData columnsData = new ColumnsData();
		// Only the name column is shown for choosing; the entry columns exist in the table but get
		// no column definitions.
		columnsData.addDataGridColumnInfo(this.createNameColumn());
		
		// Items come only from the in-memory table built above.
		DataSource dataSource = new DataSource((RepositoryIdentity) null, 0, null);
		dataSource.setItems(new Data(table));
		
		return new Pair<ColumnsData, IDataSource>(columnsData, dataSource);
	}
	
	/**
	 * Creates a new section from a row added by the user; the row keeps the section.
	 */
	public SurveySection createSectionFromRow(DataRow row, SurveyPage surveyPage, Map<Integer, SurveySectionLineDefinition> lineDefinitions)
		throws Exception
	{
		// The row's SurveySectionLineDefinitionId must be a key of lineDefinitions.
		SurveySectionLineDefinition lineDefinition = lineDefinitions.get(row.getValueAsInt("SurveySectionLineDefinitionId"));
		// A null id becomes 0 in createSection, so initializeSection marks the section New and
		// modify later decides whether it gets a pool id.
		SurveySection section = this.createSection(surveyPage, null, row.getValueAsInt("EntityId"), row.getValueAsInt("EntityElementId"));
		
		section.setDynamic(true);
		this.initializeSection(section, surveyPage, lineDefinition.getSurveySectionDefinitionId(), lineDefinition, row.getValueAsString("Name"), null);
		
		// Row and section point at each other, the same link createPageDataSource and
		// fillEntriesInRow set for loaded sections.
		row.setValue(SectionColumn, section);
		section.setDataRow(row);
		
		return section;
	}
	
	/**
	 * idsCollection is pasted into the SQL text as is, so it must be a comma-separated list of page
	 * ids. Entries are deleted before their sections.
	 */
	public void deleteCollection(String idsCollection) throws Exception
	{
		List<Integer> surveySectionIdList = new ArrayList<Integer>();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		// For example "12,15" turns the filter into SurveyPageId in (12,15); the same text is used
		// again for the section delete.
		query.setQueryTemplate(SelectSurveySectionIdCollectionQuery.replace("@SurveyPageIdCollection", idsCollection));
		
		IDataReader reader = _connector.executeReader(query);
		int surveySectionIdOrdinal = reader.getOrdinal("SurveySectionId");
		
		// nextResult advances row by row here, as in every reader loop of this class.
		while (reader.nextResult())
		{
			surveySectionIdList.add(reader.getInt32(surveySectionIdOrdinal));
		}
		
		reader.close();
		
		// The collected ids are joined into one string by CSVUtil for the entry repository.
		_entryRepository.deleteCollection(CSVUtil.arrayListToString(surveySectionIdList));
		
		DbExecuteSingleQuery deleteQuery = new DbExecuteSingleQuery();
		deleteQuery.setQueryTemplate(DeleteCollectionQuery.replace("@SurveyPageIdCollection", idsCollection));
		
		// Sections go last, once their entries are removed.
		_connector.executeNonQuery(deleteQuery);
	}
	
	/**
	 * Writes the values of the section's entries into its row.
	 */
	public void fillEntriesInRow(DataRow row, SurveySection section)
		throws Exception
	{
		// synchronizeRowWithEntry gets only the entry, so the row is set on the section before the
		// loop.
		section.setDataRow(row);
		
		for (SurveySectionEntry entry : section.getSurveySectionEntry())
		{
			TableViewDataBinder.synchronizeRowWithEntry(entry);
		}
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		// bindParameters returns the query text and fills parameterList, which must be handed to
		// the query together with it.
		query.setQueryTemplate(this.bindParameters(SelectQuery, entityIdentity, parameterList));
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		SurveySection entity = null;
		
		// Only the first row is read, and the result is null when nothing matches; the section has
		// no page attached, unlike those built in findAll.
		if (reader.nextResult())
		{
			entity = new SurveySection(null);
			this.fillEntityWithData(entity, reader);
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return entity;
	}
	
	/**
	 * Sections of a page in definition order: a section without lines gives one section, a line
	 * filled by the user gives its stored sections, any other line one section per element (the
	 * stored one when there is one). Sections not stored yet have id 0 and state New.
	 */
	public List<SurveySection> findAll(int surveyPageId, int surveyPageDefinitionId, Integer communicationId, Survey survey, SurveyPage surveyPage)
		throws Exception
	{
		List<SurveySection> result = new ArrayList<SurveySection>();
		Map<Integer, SurveySectionDefinition> definitions = this.getSectionDefinitions(surveyPageDefinitionId);
		Map<Integer, List<SurveySectionLineDefinition>> lineDefinitions = this.loadLineDefinitions(survey, surveyPageDefinitionId);
		Map<String, SurveySection> storedSections = this.loadStoredSections(surveyPage, surveyPageId);
		// An audited page id of null or 0 gives an empty map, so no section gets an audited link.
		Map<String, SurveySection> auditedSections = this.loadStoredSections(surveyPage, surveyPage.getAuditedSurveyPageId());
		
		// All line definitions are registered on the page before sections are built, so
		// getLineModeId can use them without another query.
		for (List<SurveySectionLineDefinition> lines : lineDefinitions.values())
		{
			surveyPage.addLineDefinitions(lines);
		}
		
		// The key set of the LinkedHashMap keeps Sequence order, so result follows the page's
		// section order.
		for (Integer surveySectionDefinitionId : definitions.keySet())
		{
			List<SurveySectionLineDefinition> lines = lineDefinitions.get(surveySectionDefinitionId);
			
			if (lines == null)
			{
				// A definition without lines yields exactly one section, keyed with null line,
				// entity and element.
				this.addSection(result, storedSections, auditedSections, surveyPage, surveySectionDefinitionId, null, null, null, null);
			}
			else
			{
				for (SurveySectionLineDefinition line : lines)
				{
					// Lines filled manually get no generated sections; their sections come only
					// from the stored-section pass below.
					if (line.getSurveyLineFillMode() != SurveyLineFillMode.Manual)
					{
						for (Object[] element : this.loadLineElements(line, survey))
						{
							// Each element reuses the stored section under its key, if any, or
							// gets a new section with id 0.
							this.addSection(result, storedSections, auditedSections, surveyPage, surveySectionDefinitionId, line, (Integer)element[0], (Integer)element[1], (String)element[2]);
						}
					}
					
					// Stored sections of the line that were not matched above (added by the user,
					// or elements no longer on the line) are kept.
					String linePrefix = surveySectionDefinitionId + "|" + line.getSurveySectionLineDefinitionId() + "|";
					
					// A copy of the keys is needed because addSection removes from storedSections
					// inside the loop; matched keys were already removed above, and stored
					// sections matching no definition and line of the page are never returned.
					for (String key : new ArrayList<String>(storedSections.keySet()))
					{
						if (key.startsWith(linePrefix))
						{
							SurveySection section = storedSections.get(key);
							// The stored section's own entity and element rebuild its key, so
							// addSection finds and removes it; the null name falls back in
							// initializeSection.
							this.addSection(result, storedSections, auditedSections, surveyPage, surveySectionDefinitionId, line, section.getEntityId(), section.getEntityElementId(), null);
						}
					}
				}
			}
		}
		
		Integer presentationModeId = this.getPresentationModeId(surveyPage);
		
		// Only Matrix and Table pages get a grid data source; for other modes the page's columns
		// and source are left as they were.
		if (presentationModeId != null && (presentationModeId == SectionPresentationMode.Matrix || presentationModeId == SectionPresentationMode.Table))
		{
			this.createPageDataSource(surveyPage, result);
		}
		
		return result;
	}
	
	/**
	 * Mode of the first line of the page, or 0 when the page has no lines.
	 */
	public Integer getLineModeId(SurveyPage surveyPage)
		throws Exception
	{
		List<SurveySectionLineDefinition> lineDefinitions = surveyPage.getLineDefinitions();
		
		// Falls back to a query when the page has no registered lines yet, without registering the
		// lines it loads.
		if (lineDefinitions.isEmpty())
		{
			lineDefinitions = new ArrayList<SurveySectionLineDefinition>();
			
			for (List<SurveySectionLineDefinition> lines : this.loadLineDefinitions(surveyPage.getSurvey(), surveyPage.getSurveyPageDefinitionId()).values())
			{
				lineDefinitions.addAll(lines);
			}
		}
		
		// Takes the first line in section then line sequence; the value can itself be null when
		// that line has no mode.
		return lineDefinitions.isEmpty() ? Integer.valueOf(0) : lineDefinitions.get(0).getSurveySectionLineModeId();
	}
	
	/**
	 * Presentation mode of the first section definition of the page, or null for a page without
	 * sections.
	 */
	public Integer getPresentationModeId(SurveyPage surveyPage)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectPresentationModeQuery);
		query.addSingleParameter("@SurveyPageDefinitionId", DbType.Integer, surveyPage.getSurveyPageDefinitionId());
		
		Object result = _connector.executeScalar(query);
		
		return result == null ? null : ((Number)result).intValue();
	}
	
	/**
	 * Saves the section and its entries in one transaction. Returns null for a deleted section.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		// Id and state are captured before any change, so a failure gives the caller back its
		// object as it was.
		SurveySection savedSection = (SurveySection)item;
		int savedId = savedSection.getId();
		EntityState savedState = savedSection.getState();
		
		try
		{
			_connector.beginTransaction();
			
			SurveySection section = (SurveySection)item;
			int id = section.getId();
			
			// A section is given a pool id only when its save mode allows saving; otherwise it
			// keeps id 0 and nothing of it is written.
			if (id == 0 && this.canSaveSection(section))
			{
				TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
				id = pool.getTableUniqueId();
			}
			else if (id != 0 && section.getSurveySectionDefinition() != null
					&& section.getSurveySectionDefinition().getSurveyElementSaveMode() == SurveyElementSaveMode.SaveIfVisible && !section.isVisible())
			{
				// A stored section that became invisible under SaveIfVisible is deleted instead of
				// updated.
				section.setState(EntityState.Deleted);
			}
			
			// Id 0 here means the section may not be saved: nothing is written, the transaction
			// commits empty and the state stays as it was.
			if (id != 0)
			{
				switch (item.getState())
				{
					case Unchanged:
						break;
						
					case New:
						this.executeWithParameters(InsertQuery, section, id);
						// The id is set only after the insert succeeds; if a later step throws,
						// the catch puts back 0.
						section.setId(id);
						break;
						
					case Changed:
						this.executeWithParameters(UpdateQuery, section, id);
						break;
						
					// Entries go first, so that no entry is left without its section.
					case Deleted:
						this.modifyEntries(section, id);
						this.executeWithParameters(DeleteQuery, section, id);
						// Null tells the caller the section no longer exists.
						item = null;
						break;
						
					default:
						throw new LibraryException(Dictionary.getInstance().translate(
							"0560e266-1aa8-4a75-a801-0d82bc76a26f",
							"Nieobsługiwany stan encji.", ContextType.Error));
				}
				
				// Entries are saved after the section row, so a New section's id exists before
				// entries point to it; Unchanged sections also save their entries.
				if (item != null)
				{
					section.setState(EntityState.Unchanged);
					this.modifyEntries(section, id);
				}
			}
			
			_connector.commitTransaction();
			
			return item;
		}
		catch (Exception ex)
		{
			// The rollback undoes the section and entry writes before the section's id and state
			// are restored.
			_connector.rollbackTransaction();
			savedSection.setId(savedId);
			savedSection.setState(savedState);
			
			throw ex;
		}
	}
	
	private void addSection(List<SurveySection> result, Map<String, SurveySection> storedSections, Map<String, SurveySection> auditedSections, SurveyPage surveyPage,
							Integer surveySectionDefinitionId, SurveySectionLineDefinition line, Integer entityId, Integer entityElementId, String name)
		throws Exception
	{
		// The key must be built exactly as in loadStoredSections, or stored sections are not
		// matched and duplicates appear.
		String key = this.getKey(surveySectionDefinitionId, line == null ? null : line.getSurveySectionLineDefinitionId(), entityId, entityElementId);
		// Remove, not get, so each stored section is used once and the leftovers can be found
		// afterwards in findAll.
		SurveySection section = storedSections.remove(key);
		// The audited map is only read, since it serves just to link ids.
		SurveySection auditedSection = auditedSections.get(key);
		
		if (section == null)
		{
			section = this.createSection(surveyPage, null, entityId, entityElementId);
		}
		
		// The link is reset on every build, so a section whose audited counterpart is gone loses
		// its old audited id.
		section.setAuditedSurveySectionId(auditedSection == null ? null : auditedSection.getId());
		// The order is the position in result, so initializeSection does not fall back to the
		// page's section count.
		section.setOrderColumn(result.size());
		this.initializeSection(section, surveyPage, surveySectionDefinitionId, line, name, null);
		
		result.add(section);
	}
	
	private boolean canSaveSection(SurveySection section)
		throws Exception
	{
		SurveySectionDefinition definition = section.getSurveySectionDefinition();
		// A section without definition is treated as Save mode.
		SurveyElementSaveMode saveMode = definition == null ? SurveyElementSaveMode.Save : definition.getSurveyElementSaveMode();
		boolean result;
		
		switch (saveMode)
		{
			case Save:
				// Sections without any answer never get an id, so empty sections are not written.
				result = section.hasAnyAnswer();
				break;
				
			case SaveIfVisible:
				result = section.isVisible() && section.hasAnyAnswer();
				break;
				
			default:
				// Any other save mode never saves.
				result = false;
				break;
		}
		
		return result;
	}
	
	private Column createColumn(SurveySectionEntryDefinition definition, boolean isAudit)
		throws Exception
	{
		String mapping = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(definition, isAudit);
		Column column;
		
		switch (definition.getAttributeValueType())
		{
			case Boolean:
				column = new CheckColumn();
				break;
				
			case OneOfMany:
			case ManyOfMany:
				// Single choice for OneOfMany, multiple for ManyOfMany; the choices come from a
				// source built for this entry definition id.
				column = new ChooseFromTheListColumn(definition.getAttributeValueType() == AttributeValueType.OneOfMany
						? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_MULTIPLE, SurveyViewHelper.createDataSource(definition.getId()), SurveyViewHelper.LIST_CHOICE_ID_MAPPING,
						SurveyViewHelper.LIST_CHOICE_DISPLAY_MAPPING, mapping, SurveyViewHelper.LIST_CHOICE_COLOR_RGB_MAPPING);
				break;
				
			case Photo:
			case PhotoCollection:
			case Binary:
			case BinaryCollection:
				column = new ImageCollectionColumn();
				break;
				
			case Integer:
			case Decimal:
				column = new TextColumn(ColumnType.Number);
				break;
				
			case DateTime:
			case ShortDate:
			case Time:
				column = new TextColumn(ColumnType.Date);
				break;
				
			default:
				column = new TextColumn();
				break;
		}
		
		// Audit columns come after all value columns and are read only.
		column.setColumnId(definition.getId() * 2 + (isAudit ? 1 : 0));
		// With the id set above, definition 7 gives value column 14 and audit column 15, so the
		// ids of different definitions never collide.
		column.setFieldMapping(mapping);
		column.setHeader(definition.getName());
		column.setAttributeValueType(definition.getAttributeValueTypeId());
		// Mapping M gives color mapping M_Color, the column createTable adds next to each value
		// column.
		column.setColorMapping(mapping + ValueColorColumnMappingSufix);
		column.setIsEditable(!isAudit);
		column.setIsReadOnly(isAudit);
		// Audit columns are also hidden; createPageDataSource still fills their values.
		column.setIsHidden(isAudit);
		column.setLevel(1);
		
		return column;
	}
	
	private TextColumn createNameColumn()
	{
		TextColumn column = new TextColumn();
		// Non-negative definition ids give createColumn ids of 0 or more, so -1 keeps the name
		// column apart.
		column.setColumnId(-1);
		column.setFieldMapping("Name");
		column.setHeader(NameHeaderText);
		column.setColorMapping("Name_Color");
		column.setIsEditable(false);
		column.setIsFrozen(true);
		column.setLevel(1);
		
		return column;
	}
	
	/**
	 * Columns and rows of a matrix or table page: the section name, one column per entry
	 * definition and, for audits, one read-only column with the audited answer.
	 */
	private void createPageDataSource(SurveyPage surveyPage, List<SurveySection> sections)
		throws Exception
	{
		// Audit mode depends only on the survey having an audited survey id; the table always has
		// audit columns, but only then are they added to the column list.
		boolean isAudit = surveyPage.getSurvey().getAuditedSurveyId() != null;
		ColumnsData columnsData = new ColumnsData();
		columnsData.addDataGridColumnInfo(this.createNameColumn());
		
		for (SurveySectionEntryDefinition definition : surveyPage.getSectionEntryDefinitionCollection())
		{
			columnsData.addDataGridColumnInfo(this.createColumn(definition, false));
			
			if (isAudit)
			{
				columnsData.addDataGridColumnInfo(this.createColumn(definition, true));
			}
		}
		
		DataTable table = this.createTable(surveyPage);
		
		for (SurveySection section : sections)
		{
			Boolean isVisible = section.isVisibleWithoutCalculation();
			Object[] values = new Object[table.getColumns().size()];
			values[0] = section.getId();
			// Line definition id, taken from LineEntityElementId as set in initializeSection; null
			// for sections without a line.
			values[1] = section.getLineEntityElementId();
			values[2] = section.getEntityId();
			values[3] = section.getEntityElementId();
			values[4] = section.getName();
			values[5] = section.getTextColor();
			values[6] = section.getBackgroundColor();
			// The frozen column background repeats the section background.
			values[7] = section.getBackgroundColor();
			// Null visibility counts as visible: 1 for null or true, 0 for false.
			values[8] = (isVisible == null || isVisible) ? 1 : 0;
			values[11] = section;
			
			DataRow row = table.loadDataRow(values);
			// Entries are synced into the row before audit values are added below.
			this.fillEntriesInRow(row, section);
			
			for (SurveySectionEntry entry : section.getSurveySectionEntry())
			{
				SurveySectionEntry auditedEntry = entry.getAuditedSurveySectionEntry();
				String auditMapping = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(entry.getSurveySectionEntryDefinition(), true);
				
				// The audited display value is written only when the table has that audit column.
				if (auditedEntry != null && row.containsColumn(auditMapping))
				{
					row.setValue(auditMapping, auditedEntry.getDisplayValue());
				}
			}
		}
		
		DataSource dataSource = new DataSource((RepositoryIdentity) null, 0, null);
		dataSource.setItems(new Data(table));
		
		surveyPage.setColumnsData(columnsData);
		surveyPage.setDataSource(dataSource);
	}
	
	private SurveySection createSection(SurveyPage surveyPage, Integer id, Integer entityId, Integer entityElementId)
		throws Exception
	{
		// A null page gives page definition id 0 and no survey.
		SurveySection section = new SurveySection(surveyPage, surveyPage == null ? 0 : surveyPage.getSurveyPageDefinitionId());
		section.setSurvey(surveyPage == null ? null : surveyPage.getSurvey());
		section.setSurveyPage(surveyPage);
		// Id 0 marks a section not stored yet; initializeSection turns it into state New.
		section.setId(id == null ? 0 : id);
		section.setEntityId(entityId);
		section.setEntityElementId(entityElementId);
		
		return section;
	}
	
	private DataTable createTable(SurveyPage surveyPage)
	{
		DataColumnCollection columns = new DataColumnCollection();
		
		// With two entry definitions the table has 12 fixed columns plus 3 for each definition, 18
		// in all; the fixed ones come first so positional filling works.
		for (String name : RowColumns)
		{
			columns.add(new DataColumn(name));
		}
		
		for (SurveySectionEntryDefinition definition : surveyPage.getSectionEntryDefinitionCollection())
		{
			String mapping = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(definition, false);
			columns.add(new DataColumn(mapping));
			columns.add(new DataColumn(mapping + ValueColorColumnMappingSufix));
			// The audit column is added whether or not the survey is audited.
			columns.add(new DataColumn(SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(definition, true)));
		}
		
		DataTable table = new DataTable();
		table.loadColumns(columns);
		
		return table;
	}
	
	private void executeWithParameters(String queryText, SurveySection item, int id)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(queryText);
		// One parameter set serves insert, update and delete; the delete text names only
		// @SurveySectionId.
		query.addSingleParameter("@SurveySectionId", DbType.Integer, id);
		query.addSingleParameter("@SurveyPageId", DbType.Integer, item.getSurveyPageId());
		query.addSingleParameter("@SurveySectionDefinitionId", DbType.Integer, item.getSurveySectionDefinitionId());
		query.addSingleParameter("@EntityId", DbType.Integer, item.getEntityId());
		query.addSingleParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
		query.addSingleParameter("@LineEntityId", DbType.Integer, item.getLineEntityId());
		query.addSingleParameter("@LineEntityElementId", DbType.Integer, item.getLineEntityElementId());
		query.addSingleParameter("@ProductInstanceId", DbType.Integer, item.getProductInstanceId());
		query.addSingleParameter("@AuditedSurveySectionId", DbType.Integer, item.getAuditedSurveySectionId());
		query.addSingleParameter("@IsVisible", DbType.Boolean, item.isVisibleWithoutCalculation());
		query.addSingleParameter("@TextColor", DbType.Integer, item.getTextColor());
		query.addSingleParameter("@BackgroundColor", DbType.Integer, item.getBackgroundColor());
		query.addSingleParameter("@SourceEntityId", DbType.Integer, item.getSourceEntityId());
		query.addSingleParameter("@SourceEntityElementId", DbType.Integer, item.getSourceEntityElementId());
		
		_connector.executeNonQuery(query);
	}
	
	private void fillEntityWithData(SurveySection entity, IDataReader reader)
		throws Exception
	{
		// Columns are found by name, so select order does not matter; SurveySectionDefinitionId is
		// not read here, and loadStoredSections reads it itself.
		entity.setId(reader.getInt32(reader.getOrdinal("SurveySectionId")));
		entity.setSurveyPageId(reader.getInt32(reader.getOrdinal("SurveyPageId")));
		entity.setEntityId(reader.getNInt32(reader.getOrdinal("EntityId")));
		entity.setEntityElementId(reader.getNInt32(reader.getOrdinal("EntityElementId")));
		entity.setLineEntityId(reader.getNInt32(reader.getOrdinal("LineEntityId")));
		entity.setLineEntityElementId(reader.getNInt32(reader.getOrdinal("LineEntityElementId")));
		entity.setProductInstanceId(reader.getNInt32(reader.getOrdinal("ProductInstanceId")));
		entity.setAuditedSurveySectionId(reader.getNInt32(reader.getOrdinal("AuditedSurveySectionId")));
		entity.setTextColor(reader.getNInt32(reader.getOrdinal("TextColor")));
		entity.setBackgroundColor(reader.getNInt32(reader.getOrdinal("BackgroundColor")));
		entity.setSourceEntityId(reader.getNInt32(reader.getOrdinal("SourceEntityId")));
		entity.setSourceEntityElementId(reader.getNInt32(reader.getOrdinal("SourceEntityElementId")));
		
		Boolean isVisible = reader.getNBoolean(reader.getOrdinal("IsVisible"));
		
		// A null IsVisible leaves the section's own default visibility.
		if (isVisible != null)
		{
			entity.setVisible(isVisible);
		}
	}
	
	private String getKey(Integer surveySectionDefinitionId, Integer lineDefinitionId, Integer entityId, Integer entityElementId)
	{
		return surveySectionDefinitionId + "|" + lineDefinitionId + "|" + entityId + "|" + entityElementId;
	}
	
	/**
	 * Section definitions of a page in their order, with names and presentation modes.
	 */
	private Map<Integer, SurveySectionDefinition> getSectionDefinitions(int surveyPageDefinitionId)
		throws Exception
	{
		Map<Integer, SurveySectionDefinition> result = _definitionCache.get(surveyPageDefinitionId);
		
		if (result == null)
		{
			// Definition objects come from the definition repository; this query adds names, modes
			// and the sequence order.
			Map<Integer, SurveySectionDefinition> definitions = new SurveySectionDefinitionRepository().findSectionDefinitionsForPageDefinition(surveyPageDefinitionId);
			result = new LinkedHashMap<Integer, SurveySectionDefinition>();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(SelectSectionDefinitionQuery);
			query.addSingleParameter("@SurveyPageDefinitionId", DbType.Integer, surveyPageDefinitionId);
			
			IDataReader reader = _connector.executeReader(query);
			
			while (reader.nextResult())
			{
				// Positions follow the select: 0 is the definition id, 1 the name, 2 the
				// presentation mode.
				Integer surveySectionDefinitionId = reader.getInt32(0);
				Integer presentationModeId = reader.getNInt32(2);
				
				// An id missing from the repository's map is stored with a null value;
				// initializeSection copes with a null definition.
				result.put(surveySectionDefinitionId, definitions.get(surveySectionDefinitionId));
				// The mode defaults to Form when unset.
				_definitionInfoCache.put(surveySectionDefinitionId, new Pair<String, Integer>(reader.getNString(1),
						presentationModeId == null ? SectionPresentationMode.Form : presentationModeId));
			}
			
			reader.close();
			
			_definitionCache.put(surveyPageDefinitionId, result);
		}
		
		return result;
	}
	
	/**
	 * Sets the definition, line and display data of the section and loads its entries.
	 */
	private void initializeSection(SurveySection section, SurveyPage surveyPage, Integer surveySectionDefinitionId, SurveySectionLineDefinition line, String name, Integer productInstanceId)
		throws Exception
	{
		// Makes sure both caches hold this page's definitions before the lookups below.
		this.getSectionDefinitions(surveyPage.getSurveyPageDefinitionId());
		SurveySectionDefinition definition = _definitionCache.get(surveyPage.getSurveyPageDefinitionId()).get(surveySectionDefinitionId);
		Pair<String, Integer> definitionInfo = _definitionInfoCache.get(surveySectionDefinitionId);
		
		section.setSurveySectionDefinition(definition);
		section.setSurveySectionPresentationModeId(definitionInfo.second);
		section.setDescription(definition == null ? null : definition.getDescription());
		
		if (line != null)
		{
			section.setLineDefinition(line);
			// Every line section gets the same line entity id, and the line definition id as its
			// element.
			section.setLineEntityId(LineEntityId);
			section.setLineEntityElementId(line.getSurveySectionLineDefinitionId());
		}
		
		if (name == null)
		{
			// An explicit name wins, then the section's own name, then the line name, then the
			// definition name.
			name = section.getName() != null ? section.getName() : (line != null ? line.getName() : definitionInfo.first);
		}
		
		// Only a section without an order position is placed after the page's current sections.
		if (section.getOrderColumn() == null)
		{
			section.setOrderColumn(surveyPage.getSurveySection().size());
		}
		
		section.setName(name);
		section.setSurveySectionDefinitionId(surveySectionDefinitionId, surveyPage.getSectionEntryDefinitionCache(), null);
		// State comes from the id only: 0 gives New and any other id Unchanged, so the fields set
		// here do not mark a stored section Changed.
		section.setState(section.getId() == 0 ? EntityState.New : EntityState.Unchanged);
	}
	
	private Map<Integer, List<SurveySectionLineDefinition>> loadLineDefinitions(Survey survey, int surveyPageDefinitionId)
		throws Exception
	{
		Map<Integer, List<SurveySectionLineDefinition>> result = new LinkedHashMap<Integer, List<SurveySectionLineDefinition>>();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectLineDefinitionQuery);
		query.addSingleParameter("@SurveyPageDefinitionId", DbType.Integer, surveyPageDefinitionId);
		
		IDataReader reader = _connector.executeReader(query);
		
		while (reader.nextResult())
		{
			// A null fill mode is passed to getType as 0, a null save mode becomes Save, and a
			// null product scope stays null.
			Integer fillModeId = reader.getNInt32(7);
			Integer productScopeSourceId = reader.getNInt32(11);
			Integer saveModeId = reader.getNInt32(14);
			
			SurveySectionLineDefinition line = new SurveySectionLineDefinition(survey, reader.getInt32(0), reader.getInt32(1), reader.getNString(2),
				reader.getNInt32(3), reader.getNInt32(4), reader.getNInt32(5), reader.getNInt32(6),
				SurveyLineFillMode.getType(fillModeId == null ? 0 : fillModeId), reader.getNInt32(8), reader.getNInt32(9), reader.getNInt32(10),
				productScopeSourceId == null ? null : SurveyProductScopeSource.getType(productScopeSourceId), reader.getNInt32(12), reader.getNString(13),
				SurveyElementSaveMode.getType(saveModeId == null ? SurveyElementSaveMode.Save.getValue() : saveModeId), reader.getNInt32(15),
				reader.getNInt32(16), reader.getNString(17), reader.getNInt32(18), reader.getNInt32(19), reader.getNInt32(20),
				reader.getNString(21), reader.getNString(22));
			
			// Lines are grouped by section definition, and read order keeps the line sequence
			// within each group.
			List<SurveySectionLineDefinition> lines = result.get(line.getSurveySectionDefinitionId());
			
			if (lines == null)
			{
				lines = new ArrayList<SurveySectionLineDefinition>();
				result.put(line.getSurveySectionDefinitionId(), lines);
			}
			
			lines.add(line);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Elements of a line as { entity id, element id, name }. A line in Manual mode is a single
	 * element of its own; modes whose elements are not listed here give none.
	 */
	private List<Object[]> loadLineElements(SurveySectionLineDefinition line, Survey survey)
		throws Exception
	{
		List<Object[]> result = new ArrayList<Object[]>();
		Integer modeId = line.getSurveySectionLineModeId();
		String queryText = null;
		Integer elementEntityId = null;
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		// @EntityElementId is the line's own element id, used by each query as catalog, attribute
		// or promotion object category id.
		query.addSingleParameter("@EntityElementId", DbType.Integer, line.getEntityElementId());
		
		// A null mode is treated as 0 and, like any mode not listed here, yields no elements.
		switch (modeId == null ? 0 : modeId)
		{
			case SurveySectionLineMode.Manual:
				// The line itself is the only element, with its own entity, element id and name.
				result.add(new Object[] { line.getEntityId(), line.getEntityElementId(), line.getName() });
				break;
				
			case SurveySectionLineMode.ProductsInCatalog:
				queryText = SelectCatalogEntriesQuery;
				elementEntityId = EntityType.ProductCatalogEntry.getValue();
				break;
				
			case SurveySectionLineMode.AttributeEntries:
				queryText = SelectAttributeEntriesQuery;
				elementEntityId = EntityType.AttributeEntry.getValue();
				break;
				
			case SurveySectionLineMode.ConsumerPromotionProduct:
				queryText = SelectConsumerPromotionProductsQuery;
				elementEntityId = EntityType.Product.getValue();
				query.addSingleParameter("@ConsumerPromotionEntityId", DbType.Integer, EntityType.ConsumerPromotion.getValue());
				// The promotion is the element the survey is linked to; with no survey the
				// parameter is null and the query returns no rows.
				query.addSingleParameter("@ConsumerPromotionId", DbType.Integer, survey == null ? null : survey.getLinkedEntityElementId());
				query.addSingleParameter("@ProductEntityId", DbType.Integer, EntityType.Product.getValue());
				break;
				
			default:
				break;
		}
		
		if (queryText != null)
		{
			query.setQueryTemplate(queryText);
			IDataReader reader = _connector.executeReader(query);
			
			while (reader.nextResult())
			{
				// The entity id is fixed by the line mode; element id and name come from columns 0
				// and 1 of the query.
				result.add(new Object[] { elementEntityId, reader.getInt32(0), reader.getNString(1) });
			}
			
			reader.close();
		}
		
		return result;
	}
	
	/**
	 * Stored sections of a page keyed by definition, line and element; empty for a page not
	 * stored yet.
	 */
	private Map<String, SurveySection> loadStoredSections(SurveyPage surveyPage, Integer surveyPageId)
		throws Exception
	{
		Map<String, SurveySection> result = new LinkedHashMap<String, SurveySection>();
		
		if (surveyPageId != null && surveyPageId != 0)
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(SelectForPageQuery);
			query.addSingleParameter("@SurveyPageId", DbType.Integer, surveyPageId);
			
			IDataReader reader = _connector.executeReader(query);
			
			while (reader.nextResult())
			{
				// Sections are created with the page attached; fillEntityWithData then sets their
				// ids and stored values.
				SurveySection section = this.createSection(surveyPage, null, null, null);
				this.fillEntityWithData(section, reader);
				
				int surveySectionDefinitionId = reader.getInt32(reader.getOrdinal("SurveySectionDefinitionId"));
				// The key uses LineEntityElementId as the line id, matching what initializeSection
				// stores, so reloaded sections meet the keys addSection builds.
				result.put(this.getKey(surveySectionDefinitionId, section.getLineEntityElementId(), section.getEntityId(), section.getEntityElementId()), section);
			}
			
			reader.close();
		}
		
		return result;
	}
	
	private void modifyEntries(SurveySection section, int id)
		throws Exception
	{
		for (SurveySectionEntry entry : section.getSurveySectionEntry())
		{
			// Each entry is pointed at the given id before saving, which for a New section is the
			// id just inserted.
			entry.setSurveySectionId(id);
			_entryRepository.modify(entry);
		}
	}
}
