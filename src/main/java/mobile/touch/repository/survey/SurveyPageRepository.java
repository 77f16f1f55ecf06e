/*
 * Reads and writes survey pages in the dbo_SurveyPage table and passes each page's sections to a
 * SurveySectionRepository. On reads, find and findAll run a query, map columns through
 * createIndexTable, and fill each page in fillEntityWithData, which also loads its sections and
 * clears scopes on temporary product documents. On writes, modify opens a transaction and uses the
 * page definition's save mode to decide whether a new page gets an id or a stored page is marked
 * Deleted. It then inserts, updates or deletes the page row according to its state, and saves the
 * sections under that page id. deleteCollection removes the sections of the selected surveys'
 * pages before removing the pages.
 */
package mobile.touch.repository.survey;

import zallatia.common.CSVUtil;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyElementSaveMode;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveyPageDefinition;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.repository.RepositoryFactory;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SurveyPageRepository
	extends GenericBaseDbEntityRepository<EntityElement>	
{		
	/**
	 * Used as the table pool key when modify allocates an id for a new page.
	 */
	private static final String TableName = "dbo_SurveyPage";
	private static final String DeleteQuery = "delete from dbo_SurveyPage where SurveyPageId = @SurveyPageId";
	private static final String InsertQuery = "insert into dbo_SurveyPage (SurveyPageId, SurveyId, SurveyPageDefinitionId, AuditedSurveyPageId, IsVisible) " +
											 "values (@SurveyPageId, @SurveyId, @SurveyPageDefinitionId,@AuditedSurveyPageId,@IsVisible)";
	//usuwanie stron dla grupy ankiet
	private static final String DeleteCollectionQuery = "delete from dbo_SurveyPage where SurveyId in (@SurveyIdCollection)";
	//identyfikatory stron wybranych ankiet
	private static final String SelectSurveyPageIdCollectionQuery = "select distinct SurveyPageId from dbo_SurveyPage where SurveyId in (@SurveyIdCollection)";
	//pobranie encji
	private static final String SelectQuery = "select SurveyPageId, SurveyId, SurveyPageDefinitionId, AuditedSurveyPageId, IsVisible from dbo_SurveyPage";	
	//pobranie danych
	private static final String SelectAllQuery =
        "select distinct " +
		"	ifnull(surp.SurveyPageId, 0) as SurveyPageId, " +
        "	ifnull(surp.SurveyId, 0) as SurveyId, " + 
		"	surpd.SurveyPageDefinitionId, " +
		"	ifnull(surp.AuditedSurveyPageId,surpa.SurveyPageId) as AuditedSurveyPageId, " +
		"	surp.IsVisible as IsVisible from " + 
        "	dbo_SurveyPageDefinition surpd " + 
        "	left join dbo_SurveyPage surp on surpd.SurveyPageDefinitionId = surp.SurveyPageDefinitionId and surp.SurveyId = @SurveyId " +
		"	left join dbo_SurveyPage surpa on surpd.SurveyPageDefinitionId = surpa.SurveyPageDefinitionId and surpa.SurveyId = @AuditedSurveyId " +
		"	inner join dbo_SurveySectionDefinition sursd on sursd.SurveyPageDefinitionId = surpd.SurveyPageDefinitionId " +
		"where " +
		"	surpd.SurveyDefinitionId = @SurveyDefinitionId " +
		"order by " +
		"	surpd.sequence asc";
	
	/**
	 * Yields definition id and page id pairs for one survey, read by position in
	 * loadSurveyPagesDetails, so the column order must stay as written.
	 */
	private static final String SelectSurveyPageDetailsQuery = 
		"select " +
		"	SurveyPageDefinitionId, " +
		"	SurveyPageId from " +
		"	dbo_SurveyPage " +
		"where " +
		"	SurveyId = @SurveyId";
	
	//aktualizacja encji
	private static final String UpdateQuery = "update dbo_SurveyPage set SurveyId = @SurveyId, SurveyPageDefinitionId = @SurveyPageDefinitionId, AuditedSurveyPageId = @AuditedSurveyPageId, IsVisible = @IsVisible where SurveyPageId = @SurveyPageId";
	
	/**
	 * The same instance loads sections in fillEntityWithData and saves them in
	 * modifySectionCollection; getSectionRepository hands it out as well.
	 */
	private final SurveySectionRepository _sectionRepository
		= new SurveySectionRepository(null);

	public SurveyPageRepository(RepositoryIdentity repositoryIdentity)		
		throws Exception
	{
		super(repositoryIdentity);
	}
	
	/**
	 * Collects the page ids of the given surveys, deletes their sections through a section
	 * repository, then deletes the pages. Sections go first, while the page rows they belong to
	 * can still be selected.
	 */
	public void deleteCollection(String idsCollection)	throws Exception
	{
		List<Integer> surveyPageIdList = new ArrayList<Integer>();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		String queryTemplate = SelectSurveyPageIdCollectionQuery.replace("@SurveyIdCollection", idsCollection);
		
		query.setQueryTemplate(queryTemplate);
		
		IDataReader reader = _connector.executeReader(query);
		
		int surveyPageIdOrdinal = reader.getOrdinal("SurveyPageId");
		
		while (reader.nextResult())
		{
			int surveyPageId = reader.getInt32(surveyPageIdOrdinal);
			
			surveyPageIdList.add(surveyPageId);
		}
		
		reader.close();
		
		// Joins the collected page ids into the text form that the section repository's
		// deleteCollection expects.
		String elementCollectionText = CSVUtil.arrayListToString(surveyPageIdList);
		
		SurveySectionRepository surveySectionRepository = new SurveySectionRepository(null);
				
		surveySectionRepository.deleteCollection(elementCollectionText);
		
		DbExecuteSingleQuery deleteQuery = new DbExecuteSingleQuery();
		
		queryTemplate = DeleteCollectionQuery.replace("@SurveyIdCollection", idsCollection);
		
		deleteQuery.setQueryTemplate(queryTemplate);
		
		_connector.executeNonQuery(deleteQuery);		
	}

	/**
	 * Reads only the first row of the identity query and returns null when there is none. A row
	 * with id 0 is marked New and any other id Unchanged.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		IDataReader reader = this.prepareDataReader(entityIdentity);
		
		int[] idx = this.createIndexTable(reader);
		
		SurveyPage entity = null;
		
		if (reader.nextResult())
		{
			entity = new SurveyPage(null);
			
			this.fillEntityWithData(entity, reader, idx);
			
			if (entity.getId() == 0)
			{
				entity.setState(EntityState.New);
			}
			else
			{
				entity.setState(EntityState.Unchanged);
			}
		}
		
		reader.close();
		
		return entity;
	}
	
	public List<SurveyPage> findAll(int surveyId, int surveyDefinitionId, Survey survey)
		throws Exception
	{
		List<SurveyPage> result = new ArrayList<SurveyPage>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue surveyIdParam = this.createParameter("@SurveyId", DbType.Integer, surveyId);
		parameterList.add(surveyIdParam);
		
		DbParameterSingleValue surveyDefinitionIdParam = this.createParameter("@SurveyDefinitionId", DbType.Integer, surveyDefinitionId);
		parameterList.add(surveyDefinitionIdParam);

		DbParameterSingleValue auditedSurveyIdParam = this.createParameter("@AuditedSurveyId", DbType.Integer, survey.getAuditedSurveyId());
		parameterList.add(auditedSurveyIdParam);

		query.setQueryTemplate(SelectAllQuery);
		query.setParameterList(parameterList);		
		IDataReader reader = _connector.executeReader(query);
		
		int[] idx = this.createIndexTable(reader);
		
		while (reader.nextResult())
		{	
			SurveyPage entity = new SurveyPage(survey);
			entity.setSurvey(survey);
			
			this.fillEntityWithData(entity, reader, idx);			
			
			if (entity.getId() == 0)
			{
				entity.setState(EntityState.New);
			}
			else
			{
				entity.setState(EntityState.Unchanged);
			}
			
			result.add(entity);
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Pobiera definicje wpisów dla podanej definicji strony.
	 */
	public List<SurveySectionEntryDefinition> getEntryDefinitionForPageDefinition(Survey survey, Integer surveyPageDefinitionId)
			throws Exception
	{
		// The entry definition repository is looked up from RepositoryFactory by entity type and
		// cast. The entries are then found in two steps: first their ids for the page definition,
		// then the entities for the survey.
		SurveySectionEntryDefinitionRepository entryDefinitionRepository
			= (SurveySectionEntryDefinitionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SurveySectionEntryDefinition.getValue());
		List<Integer> entryDefinitionIds = entryDefinitionRepository.getDefinitionsForPageDefinition(surveyPageDefinitionId);
		
		List<SurveySectionEntryDefinition> result
			= entryDefinitionRepository.findDefinitions(entryDefinitionIds, survey);
		
		return result;	
	}

	public SurveySectionRepository getSectionRepository()
	{
		return _sectionRepository;
	}
	
	/**
	 * Maps definition id to page id for one survey. If two rows share a definition id, the later
	 * row overwrites the earlier one. If the survey has no pages, the map is empty.
	 */
	public Map<Integer,Integer> loadSurveyPagesDetails(Integer surveyId)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue surveyIdParam = new DbParameterSingleValue("@SurveyId", DbType.Integer, surveyId);
		parameterList.add(surveyIdParam);
		
		query.setQueryTemplate(SelectSurveyPageDetailsQuery);
		query.setParameterList(parameterList);		
		
		Map<Integer,Integer> result = new HashMap<Integer,Integer>(); 
		
		IDataReader reader = _connector.executeReader(query);
		
		while (reader.nextResult())
		{
			Integer surveyPageDefinitionId = reader.getInt32(0);
			Integer surveyPageId = reader.getInt32(1);
			
			result.put(surveyPageDefinitionId, surveyPageId);
		}
		
		reader.close();
		
		return result;
	}

	/**
	 * The whole save runs in one transaction, and any exception rolls it back and is rethrown. The
	 * switch acts on the entity's own state, so an allocated id is written only when the state is
	 * New. Example: a new page with save mode SaveIfVisible that is not visible fails canSavePage
	 * and does not match shouldDeletePage because its id is 0. Its id stays 0, so nothing is
	 * written and only the commit runs. A stored invisible page with id 12 is marked Deleted, its
	 * row is deleted, and its sections are still passed on with id 12.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			SurveyPage surveyPage = (SurveyPage)item;
			
			int id = surveyPage.getId();
			
			if (id == 0 && this.canSavePage(surveyPage))
			{
				TablePoolRepository tablePoolRepository
					= new TablePoolRepository(null);
				
				TablePool pool
					= tablePoolRepository.getNextUniqueId(SurveyPageRepository.TableName);
				
				id = pool.getTableUniqueId();
			}
			else if (this.shouldDeletePage(surveyPage))
			{
				surveyPage.setState(EntityState.Deleted);
			}
			
			if (id != 0)
			{
				switch (item.getState())
				{
					case Unchanged:
						break;
						
					case New:
						// insertEntity and updateEntity begin and commit their own transaction on
						// the same connector inside this one.
						item = this.insertEntity(surveyPage, id);
						break;
						
					case Changed:
						item = this.updateEntity(surveyPage);
						break;
						
					case Deleted:
						// deleteEntity returns null, so modify returns null for a deleted page.
						item = this.deleteEntity(surveyPage);						
						break;
						
					default:
						{
							throw new LibraryException(Dictionary.getInstance().translate(
								"0560e266-1aa8-4a75-a801-0d82bc76a26f",
								"Nieobsługiwany stan encji.", ContextType.Error));
						}
				}
	
				// Runs after the page row is written, so sections are saved under an id that has
				// already been inserted. It runs for every page with a non-zero id, including a
				// deleted one.
				this.modifySectionCollection(surveyPage, id);	
			}
			
			_connector.commitTransaction();			
			
			return item;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw (ex);
		}
	}
	
	/**
	 * Does nothing when the audited survey id is null or the list is null or empty. Each page
	 * whose survey has the control flag gets the audited survey's page for the same definition, or
	 * null if the audited survey has no such page.
	 */
	public void setupAuditedInfoForPages(List<SurveyPage> pages, Integer auditedSurveyId) 
			throws Exception
	{
		if (auditedSurveyId == null || pages == null || pages.isEmpty())
		{
			return;
		}
		
		Map<Integer,Integer> auditedPagesDetails = this.loadSurveyPagesDetails(auditedSurveyId);
		
		Iterator<SurveyPage> pageIterator = pages.iterator();
		
		while (pageIterator.hasNext())
		{
			SurveyPage page = pageIterator.next();
			
			boolean isControlEmployerVisibilityAnswerInAuditVisit
				= page.getSurvey().isControlEmployerVisibilityAnswerInAuditVisit();
			
			if (isControlEmployerVisibilityAnswerInAuditVisit)
			{
				Integer surveyPageDefinitionId = page.getSurveyPageDefinitionId();
				Integer auditedPageId = auditedPagesDetails.get(surveyPageDefinitionId);
				
				page.setAuditedSurveyPageId(auditedPageId);
			}
		}
	}
	
	/**
	 * Save always allows saving, SaveIfVisible allows it only for a visible page, and every other
	 * mode refuses.
	 */
	private boolean canSavePage(SurveyPage page)
			throws Exception
	{
		boolean result;
		
		SurveyPageDefinition pageDefinition
			= page.getSurveyPageDefinition();
		
		SurveyElementSaveMode saveMode
			= pageDefinition.getSurveyElementSaveMode();
		
		switch (saveMode)
		{
			case Save:
			{
				result = true;
				break;
			}
			
			case SaveIfVisible:
			{
				result = page.isVisible();
				break;
			}
			
			default:
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The order of these ordinals matters: fillEntityWithData reads idx[0] through idx[4] in
	 * exactly this order.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = 
			{ 
				reader.getOrdinal("SurveyPageId"), 
				reader.getOrdinal("SurveyId"),
				reader.getOrdinal("SurveyPageDefinitionId"),
				reader.getOrdinal("AuditedSurveyPageId"),
				reader.getOrdinal("IsVisible") 
			};
		
		return result;
	}
	
	/**
	 * The id is passed separately because on insert the entity's own id is still 0 until
	 * insertEntity sets it after the row is written.
	 */
	private List<DbParameter> createParams(SurveyPage item, Integer id)
		throws Exception
	{		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier
			= this.createParameter("@SurveyPageId", DbType.Integer, id);
		
		parameterList.add(identifier);
		
		DbParameterSingleValue surveyIdParam
			= this.createParameter("@SurveyId", DbType.Integer, item.getSurveyId());
		parameterList.add(surveyIdParam);
		
		DbParameterSingleValue surveyPageDefinitionIdParam
			= this.createParameter("@SurveyPageDefinitionId", DbType.Integer, item.getSurveyPageDefinitionId());
		parameterList.add(surveyPageDefinitionIdParam);
		
		DbParameterSingleValue auditedSurveyPageIdParam
			= this.createParameter("@AuditedSurveyPageId", DbType.Integer, item.getAuditedSurveyPageId());
		parameterList.add(auditedSurveyPageIdParam);
		
		DbParameterSingleValue isVisibleParam
			= this.createParameter("@IsVisible", DbType.Boolean, item.isVisible());
		parameterList.add(isVisibleParam);
		
		return parameterList;
	}
	
	private SurveyPage deleteEntity(SurveyPage item)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier
			= this.createParameter("@SurveyPageId", DbType.Integer, item.getId());
		
		parameterList.add(identifier);
		
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
		
		_connector.executeNonQuery(query);
		
		return null;
	}
	
	/**
	 * Skips a null list and clears scopes only on documents flagged temporary.
	 */
	private void deleteUnusetProductScopes(SurveyPage surveyPage)
		throws Exception
	{
		List<Document> documentsForProductsList
			= surveyPage.getDocumentsForProductsList();
		
		if (documentsForProductsList != null)
		{
			for (Document document : documentsForProductsList)
			{
				if (document.isTemporary())
				{
					document.clearScopes();
				}
			}
		}		
	}
	
	/**
	 * AuditedSurveyPageId and IsVisible are read as nullable. A null IsVisible, as SelectAllQuery
	 * yields for an unstored page, leaves the entity's visibility as it was. Sections are loaded
	 * with the page id (0 for an unstored page) and the survey's communication id, which requires
	 * the entity to already carry its survey.
	 */
	private void fillEntityWithData(SurveyPage entity, IDataReader reader, int[] idx)
		throws Exception
	{
		int id = reader.getInt32(idx[0]);
		int surveyId = reader.getInt32(idx[1]);
		int surveyPageDefinitionId = reader.getInt32(idx[2]);
		Integer auditedSurveyPageId = reader.getNInt32(idx[3]);
		Boolean isVisible = reader.getNBoolean(idx[4]);
		
		entity.setId(id);
		entity.setSurveyId(surveyId);
		entity.setSurveyPageDefinitionId(surveyPageDefinitionId);
		entity.setAuditedSurveyPageId(auditedSurveyPageId);
		
		if (isVisible != null)
		{
			entity.setVisible(isVisible);
		}
		
		Integer communicationId = entity.getSurvey().getCommunicationId();
		
		List<SurveySection> sectionCollection
			= _sectionRepository.findAll(id, surveyPageDefinitionId, communicationId, entity.getSurvey(), entity);
		
		entity.setSurveySection(sectionCollection);		
		
		//Wyczyść zakresy tymczasowych dokumentów dla produktów
		this.deleteUnusetProductScopes(entity);
	}
	
	/**
	 * The id and the Unchanged state are set only after the insert succeeds, so a failed insert
	 * leaves the entity at id 0 and still New.
	 */
	private SurveyPage insertEntity(SurveyPage item, int id)
		throws Exception
	{		
		try
		{
			_connector.beginTransaction();			
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate(InsertQuery);
			
			List<DbParameter> parameterList
				= this.createParams(item, id);
			
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);			
			
			item.setId(id);
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			return item;
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Each current section is stamped with the page id before it is saved. Sections queued for
	 * removal are forced to Deleted, so the section repository deletes them whatever their
	 * previous state.
	 */
	private void modifySectionCollection(SurveyPage surveyPage, int surveyPageId)
		throws Exception
	{
		List<SurveySection> sectionCollection
			= surveyPage.getSurveySection();
		
		for (SurveySection item : sectionCollection)
		{
			item.setSurveyPageId(surveyPageId);
			
			_sectionRepository.modify(item);
		}
		
		//Skasuj sekcje oznaczone do usunięcia.
		List<SurveySection> sectionsToDeleteColleciton = surveyPage.getSectionsToDelete();
		
		for (SurveySection surveySection : sectionsToDeleteColleciton) 
		{
			surveySection.setState(EntityState.Deleted);
			
			_sectionRepository.modify(surveySection);
		}
	}
	
	/**
	 * bindParameters fills the parameter list from the identity and returns the query text to run.
	 * The reader is returned open, so the caller must close it.
	 */
	private IDataReader prepareDataReader(EntityIdentity entityIdentity)
		throws LibraryException
	{		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString =
			this.bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);		
		query.setParameterList(parameterList);
		
		IDataReader reader
			= _connector.executeReader(query);
		
		return reader;
	}
	
	/**
	 * Returns true only for SaveIfVisible when the page is not visible and already has a stored
	 * id. Any mode no case matches leaves the result false.
	 */
	private boolean shouldDeletePage(SurveyPage page)
			throws Exception
	{
		boolean result = false;
		
		SurveyPageDefinition pageDefinition
			= page.getSurveyPageDefinition();
		
		SurveyElementSaveMode saveMode
			= pageDefinition.getSurveyElementSaveMode();
		
		switch (saveMode)
		{
			case Save:
			{
				result = false;
				break;
			}
			
			case SaveIfVisible:
			{
				if (page.isVisible() == false && page.getId() != 0)
				{
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}
			
			case DontSave:
			{
				result = false;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Updates the row under the entity's existing id and resets the state to Unchanged only after
	 * the statement succeeds.
	 */
	private SurveyPage updateEntity(SurveyPage item)
		throws Exception
	{
		try
		{
			_connector.beginTransaction();			
			
			int id = item.getId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate(UpdateQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);			
			
			query.setParameterList(parameterList);		
			
			_connector.executeNonQuery(query);
			
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			return item;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
}
