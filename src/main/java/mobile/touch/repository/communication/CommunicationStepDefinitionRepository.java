/*
 * Gives read-only access to communication step definitions. find reads the id from the identity
 * keys, loads one dbo_CommunicationStepDefinition row and builds a CommunicationStepDefinition
 * from it. modify never touches the database: it returns Unchanged entities and throws for every
 * other state.
 */
package mobile.touch.repository.communication;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.communication.CommunicationStepDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Klasa realizująca dostep do encji CommunicationStepDefinition, na macierzystej bazie danych.
 */
public class CommunicationStepDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement> 
{	
	
	/**
	 * Nazwa kolumny z kluczem głównym dla encji CommunicationStepDefinition.
	 */
	private static final String CommunicationStepDefinitionIdName = "CommunicationStepDefinitionId";
	
	/**
	 * Zapytanie do bazy danych, realizujące pobranie definicji kroku o podanym identyfikatorze.
	 */
	private static final String SelectQuery  = 
	        "SELECT CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId" + 
			" FROM dbo_CommunicationStepDefinition" +
			" WHERE CommunicationStepDefinitionId = @CommunicationStepDefinitionId";
	
	/**
	 * Inicjalizuje instancję repozytorium dla encji CommunicationStepDefinition.
	 * @param identity Tożsamość repozytorium.
	 */
	public CommunicationStepDefinitionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}


    @Override
    /**
     * Metoda pobiera jedną encje z bazy danych, na podstawie jej identyfikatora.
     * @param entityIdentity Klucz encji.
     * @return Encja.
     * @throws LibraryException Wyjątek biblioteki.
     */
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
	    // Stays null, and is returned as null, when no row matches the id.
	    CommunicationStepDefinition result = null;
	    
	    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	    List<DbParameter> parameterList = new ArrayList<DbParameter>();
	    
	    String identityValueKey;
	    int communicationStepDefinitionId = 0;
	    DbParameterSingleValue idParam = null;
	    
	    // The query template and the id parameter are set only when the identity carries a
	    // CommunicationStepDefinitionId key.
	    if(entityIdentity.getKeys().containsKey(CommunicationStepDefinitionIdName))
	    {
	        identityValueKey = CommunicationStepDefinitionIdName;
            // The cast and the unboxing need the key value to be a non-null Integer. Any other
            // type throws ClassCastException, and null throws NullPointerException.
            communicationStepDefinitionId = (Integer) entityIdentity.getKeys().get(identityValueKey);
            
            // The parameter name is built as "@" plus the key name, which gives
            // @CommunicationStepDefinitionId, the placeholder used in SelectQuery.
            idParam = createParameter("@" + identityValueKey, DbType.Integer, communicationStepDefinitionId);
            
            query.setQueryTemplate(SelectQuery);
	    }
	    
        parameterList.add(idParam);
        
        query.setParameterList(parameterList);
        
        IDataReader reader = _connector.executeReader(query);
        // The try/finally closes the reader even when an ordinal lookup or the row mapping throws.
        try
        {
        
        // All ordinals are resolved from the reader's columns before the first row is read.
        int communicationContentDefinitionIdOrdinal = reader.getOrdinal("CommunicationContentDefinitionId");
        int nameOrdinal = reader.getOrdinal("Name");
        int descriptionOrdinal = reader.getOrdinal("Description");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        int presentationModeIdOrdinal = reader.getOrdinal("PresentationModeId");
        int allMandatoryTaskRequiredRuleSetIdOrdinal = reader.getOrdinal("AllMandatoryTaskRequiredRuleSetId");
        
        // Only the first row is read, since the id filter matches at most the rows with that key.
        if (reader.nextResult() == true)
        {
            int communicationContentDefinitionId = reader.getInt32(communicationContentDefinitionIdOrdinal);
            String name = reader.getString(nameOrdinal);
            // Description is the only column read through getNString. Name and the integer columns
            // use the plain getters.
            String description = reader.getNString(descriptionOrdinal);
            int sequence = reader.getInt32(sequenceOrdinal);
            Integer presentationModeId = reader.getInt32(presentationModeIdOrdinal);
            int allMandatoryTaskRequiredRuleSetId = reader.getInt32(allMandatoryTaskRequiredRuleSetIdOrdinal);
            
            // The id comes from the identity rather than the row, because SelectQuery does not
            // select CommunicationStepDefinitionId.
            result = new CommunicationStepDefinition(communicationStepDefinitionId, communicationContentDefinitionId, name, description, sequence, presentationModeId,
                    allMandatoryTaskRequiredRuleSetId);
        }
        
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    @Override
    /**
     * Definicje kroków komunikatu są tylko do odczytu: niezmieniona encja jest zwracana,
     * każdy inny stan kończy się wyjątkiem.
     * @param item Encja definiująca krok komunikatu.
     * @return Niezmieniona encja.
     * @throws Exception
     */
    public EntityElement modify(EntityElement item) throws Exception
    {
        // No connector call or transaction happens here. Only the entity state decides whether the
        // item is returned or an exception is thrown.
        switch (item.getState())
        {
            case Unchanged:
                return item;
            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate("4d073e8b-6d53-4eb1-a58c-2aa1168eafc4", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
            default:
                throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }	
}
