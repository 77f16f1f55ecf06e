/*
 * Reads one survey page definition by identity and refuses all writes. find binds the identity
 * into a fixed select, opens a reader, resolves column ordinals once, and fills a
 * SurveyPageDefinition from the row, marking it Unchanged. modify returns Unchanged items as they
 * are and rejects every other state. createIndexTable and fillEntityWithData share one array
 * order, so a column added to the select needs an entry at the same position in both.
 */
package mobile.touch.repository.survey;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.survey.SurveyElementSaveMode;
import mobile.touch.domain.entity.survey.SurveyPageDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SurveyPageDefinitionRepository
    	extends GenericBaseDbEntityRepository<EntityElement> 
{

	/**
	 * Each column name here must match a getOrdinal lookup in createIndexTable.
	 */
	private static final String SelectQuery =
			"select SurveyPageDefinitionId, SurveyDefinitionId, Name, Description, Sequence, VisibleRuleSetId, VisibleTransformedFormula, SurveyElementSaveModeId "+
			"from dbo_SurveyPageDefinition";

    public SurveyPageDefinitionRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
    	super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
    	IDataReader reader = prepareDataReader(entityIdentity);
		// Ordinals are looked up by name once, so the fill step reads by position regardless of
		// the select's column order.
		int[] indexTable = createIndexTable(reader);
		SurveyPageDefinition entity = null;
		
    	// Only one row is read; with no row, find returns null, and any further rows are ignored.
    	if (reader.nextResult() == true)
    	{
    		entity = new SurveyPageDefinition();
    		fillEntityWithData(entity, reader, indexTable);
    		// Marking the entity Unchanged lets it pass through modify without an exception.
    		entity.setState(EntityState.Unchanged);
    	}

		reader.close();
    	
    	return entity;
    }

    @Override
    public EntityElement modify(EntityElement item) throws LibraryException
    {
    	
    	// The repository is read-only: Unchanged items come back as is, New, Changed and Deleted
    	// raise an error, and any other state falls to default.
    	switch (item.getState())
    	{
	    	case Unchanged:
	    		return item;
	    		
	    	case New:
	    	case Changed:
	    	case Deleted:
	    		throw new LibraryException(Dictionary.getInstance()
	    				.translate("b5f63018-a2d9-4da6-b977-f5d1c838dc4d", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
	    		
	    	default:
	    		throw new LibraryException(Dictionary.getInstance()
				.translate("bc60c9b2-0839-46c5-b6bc-51adf7f20de2", "Nieobsługiwany stan encji.", ContextType.Error));
    	}
    }

	private int[] createIndexTable(IDataReader reader)
	{
		// Positions 0 to 7 here are the indices fillEntityWithData reads, so the order must not
		// change independently.
		int[] indexTable = {
				// Pola Id
				reader.getOrdinal("SurveyPageDefinitionId"),
				reader.getOrdinal("SurveyDefinitionId"),

				// Pola z danymi podstawowymi
				reader.getOrdinal("Name"),
				reader.getOrdinal("Description"),
				
				// Pola wymienne
				reader.getOrdinal("Sequence"),
				reader.getOrdinal("VisibleRuleSetId"),
				reader.getOrdinal("VisibleTransformedFormula"),
				
				//tryb zapisu zawartości strony
				reader.getOrdinal("SurveyElementSaveModeId")
		};
		
		return indexTable;
	}

	private void fillEntityWithData(SurveyPageDefinition entity, IDataReader reader, int[] idx)
    {
        int id;
        int surveyDefinitionId;

        String name;
        String description;

        int sequence;
        Integer visibleRuleSetId;
        String visibleTransformedFormula;
        Integer surveyElementSaveModeId;

        SurveyElementSaveMode surveyElementSaveMode;

        // Id, definition id, name, sequence and save mode are read without a null check; only
        // description, rule set id and formula may be null.
        id = reader.getInt32(idx[0]);
        surveyDefinitionId = reader.getInt32(idx[1]);

        name = reader.getString(idx[2]);
        description = reader.isDBNull(idx[3]) ? null : reader.getString(idx[3]);

        sequence = reader.getInt32(idx[4]);
        visibleRuleSetId = reader.isDBNull(idx[5]) ? null : reader.getInt32(idx[5]);
        visibleTransformedFormula = reader.isDBNull(idx[6]) ? null : reader.getString(idx[6]);

        // The stored save mode id is mapped to its enum value through
        // SurveyElementSaveMode.getType.
        surveyElementSaveModeId = reader.getInt32(idx[7]);
        surveyElementSaveMode = SurveyElementSaveMode.getType(surveyElementSaveModeId);

        entity.setId(id);
        entity.setSurveyDefinitionId(surveyDefinitionId);
        entity.setName(name);
        entity.setDescription(description);
        entity.setSequence(sequence);
        entity.setVisibleRuleSetId(visibleRuleSetId);
        entity.setSurveyElementSaveMode(surveyElementSaveMode);
        entity.setVisibleTransformedFormula(visibleTransformedFormula);
    }

	private IDataReader prepareDataReader(EntityIdentity entityIdentity) throws LibraryException
	{
		String queryString;
		DbExecuteSingleQuery query;
		List<DbParameter> parameterList;
		IDataReader reader;

		query = new DbExecuteSingleQuery();
    	parameterList = new ArrayList<DbParameter>();
    	// bindParameters returns the final text for this identity and fills parameterList, which
    	// is then attached to the query.
    	queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		// The reader comes from the inherited connector, and find is responsible for closing it.
		reader = _connector.executeReader(query);
	
		return reader;
	}
    
    
    
}
