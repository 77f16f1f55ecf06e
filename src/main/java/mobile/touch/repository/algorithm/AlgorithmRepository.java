/*
 * Loads one Algorithm by id. getAlgorithm runs a parameterized join of dbo_Algorithm with
 * dbo_AlgorithmDefinition, createResult reads the four columns of the first row, and
 * createAlgorithm maps the definition id to a concrete Algorithm subclass. When an instance is
 * built, loadAttributes fetches attribute values from the AttributeValueRepository supplied by
 * RepositoryFactory, keyed by both the definition and the algorithm, and adds them to the
 * algorithm as its parameters. The class keeps no state beyond the constant query text, so each
 * call opens and closes its own reader.
 */
package mobile.touch.repository.algorithm;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmDefinition;
import mobile.touch.domain.entity.algorithm.DaysForwardAlgorithm;
import mobile.touch.domain.entity.algorithm.DefaultFieldValueForDocumentAlgorithm;
import mobile.touch.domain.entity.algorithm.DefaultSupplierAlgorithm;
import mobile.touch.domain.entity.algorithm.DocumentPositionsAttributeSumAlgorithm;
import mobile.touch.domain.entity.algorithm.FiscalIdAlgorithm;
import mobile.touch.domain.entity.algorithm.LegalIdAlgorithm;
import mobile.touch.domain.entity.algorithm.MinimalTextLengthAlgorithm;
import mobile.touch.domain.entity.algorithm.MinimumDateTodayAlgorithm;
import mobile.touch.domain.entity.algorithm.NextCommunicationDateAlgorithm;
import mobile.touch.domain.entity.algorithm.NipAlgorithm;
import mobile.touch.domain.entity.algorithm.RegonAlgorithm;
import mobile.touch.domain.entity.algorithm.RegularExpressionAlgorithm;
import mobile.touch.domain.entity.algorithm.ValueForDocument;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class AlgorithmRepository
{
  
  /**
   * The value type comes from the definition row, not the algorithm row, so all algorithms of one
   * definition share the same AttributeValueType. Because of the inner join, an algorithm whose
   * definition row is absent yields no row, and getAlgorithm then returns null.
   */
  private final static String SelectQuery = "select alg.AlgorithmId as AlgorithmId, " +
      "alg.AlgorithmDefinitionId as AlgorithmDefinitionId, " +
      "alg.Message as Message, " +
      "algdef.AttributeValueTypeId as AttributeValueTypeId " +
      "from dbo_Algorithm alg inner join dbo_AlgorithmDefinition algdef " +
      "on algdef.AlgorithmDefinitionId = alg.AlgorithmDefinitionId " +
      "where AlgorithmId = @AlgorithmId";
  
  /**
   * Returns null when no row matches the id; otherwise it returns the built algorithm with its
   * parameters already attached. Only the first row is read.
   */
  public Algorithm getAlgorithm(int algorithmId) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
    // The parameter name must match the @AlgorithmId placeholder in SelectQuery exactly for the id
    // to be bound.
    DbParameterSingleValue algorithmIdParam = new DbParameterSingleValue("@AlgorithmId", DbType.Integer, algorithmId);
    parameterList.add(algorithmIdParam);
    
    query.setQueryTemplate(SelectQuery);
    query.setParameterList(parameterList);
    
    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();
    
    IDataReader reader = connector.executeReader(query);
    Algorithm entity = null;
    
    // The try covers both building the entity and loading its attributes, so the reader is closed
    // even when either step throws, for example on a definition that reaches the default case.
    try
    {
    if (reader.nextResult())
    {
      entity = this.createResult(reader);
      
      // createAlgorithm returns null when the definition id maps to no AlgorithmDefinition;
      // attribute loading is then skipped and null is returned to the caller.
      if (entity != null)
      {
        this.loadAttributes(entity);
      }
    }
    
    }
    finally
    {
      reader.close();
    }
    
    return entity;
  }

  /**
   * Picks the subclass from the definition enum, and every case passes the same four values to its
   * constructor. An id with no AlgorithmDefinition gives null, while a known definition without a
   * case here reaches default and throws a LibraryException whose user text is translated through
   * Dictionary and whose detail text carries the numeric definition id.
   */
  @SuppressWarnings("incomplete-switch")
  private Algorithm createAlgorithm(int algorithmId, int algorithmDefinitionId, String message, int attributeValueTypeId) throws LibraryException
  {
    Algorithm result = null;
    AlgorithmDefinition algorithmDefinition = AlgorithmDefinition.getType(algorithmDefinitionId);
    // The value type is passed on to the constructor without being checked, unlike the definition.
    AttributeValueType valueType = AttributeValueType.getType(attributeValueTypeId);
    
    if(algorithmDefinition != null)
    {
      switch (algorithmDefinition)
      {
        case DaysForward:
          result = new DaysForwardAlgorithm(algorithmId,algorithmDefinition, message, valueType);
          break;
          
        case RegularExpression:
          result = new RegularExpressionAlgorithm(algorithmId, algorithmDefinition, message, valueType);
          break;
          
        case MinimumDate:
          result = new MinimumDateTodayAlgorithm(algorithmId,algorithmDefinition, message, valueType);
          break;
          
        case DefaultSupplier:
          result = new DefaultSupplierAlgorithm(algorithmId,algorithmDefinition, message, valueType);
          break;
          
        case MinimalTextLength:
          result = new MinimalTextLengthAlgorithm(algorithmId,algorithmDefinition, message, valueType);
          break;
          
        case Nip:
          result = new NipAlgorithm(algorithmId,algorithmDefinition, message, valueType);
          break;
          
        case Regon:
          result = new RegonAlgorithm(algorithmId,algorithmDefinition, message, valueType);
          break;
          
        case ValueFromDocument:
          result = new ValueForDocument(algorithmId,algorithmDefinition, message, valueType);
          break;
          
        case DefaultFieldValueForDocument:
          result = new DefaultFieldValueForDocumentAlgorithm(algorithmId,algorithmDefinition, message, valueType);
          break;

        case NextCommunicationDateAlgorithm:
          result = new NextCommunicationDateAlgorithm(algorithmId, algorithmDefinition, message, valueType);
          break;

        case DocumentPositionsSum:
          result = new DocumentPositionsAttributeSumAlgorithm(algorithmId, algorithmDefinition, message, valueType);
          break;

        case LegalId:
          result = new LegalIdAlgorithm(algorithmId, algorithmDefinition, message, valueType);
          break;

        case FiscalId:
          result = new FiscalIdAlgorithm(algorithmId, algorithmDefinition, message, valueType);
          break;

        default:
          String errorMessage = "Nieznana definicja algorytmu: " + algorithmDefinitionId;
          
          throw new LibraryException(Dictionary.getInstance().translate("f41f96c5-ebd5-4603-b5aa-c3ef281b29eb", "Nieznany typ algorytmu!", ContextType.Error),
              errorMessage);
      }
    }
    
    return result;
  }
  
  /**
   * Reads columns by name rather than by position, so it relies on the aliases in SelectQuery; the
   * reader must already be positioned on a row.
   */
  private Algorithm createResult(IDataReader reader) throws LibraryException
  {
    int algorithmIdIdx = reader.getOrdinal("AlgorithmId");
    int algorithmDefinitionIdIdx = reader.getOrdinal("AlgorithmDefinitionId");
    int messageIdx = reader.getOrdinal("Message");
    int attributeValueTypeIdIdx = reader.getOrdinal("AttributeValueTypeId");
    
    int algorithmId = reader.getInt32(algorithmIdIdx);
    int algorithmDefinitionId = reader.getInt32(algorithmDefinitionIdIdx);
    String message = reader.getNString(messageIdx);
    int attributeValueTypeId = reader.getInt32(attributeValueTypeIdIdx);
    
    Algorithm result = this.createAlgorithm(algorithmId, algorithmDefinitionId, message, attributeValueTypeId);

    return result;
  }
  
  /**
   * Passes two keys to findList: the AlgorithmDefinition entity type with the definition id, and
   * the Algorithm entity type with the algorithm id. isNew forwards whether the algorithm is still
   * in the New state. The cast assumes the factory returns an AttributeValueRepository for the
   * AttributeValue entity type.
   */
  private Map<Integer, AttributeValue> findAttributes(Algorithm algorithm) throws Exception
  {
    AttributeValueRepository attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
    
    int algorithmId = algorithm.getAlgorithmId();
    int algorithmDefinitionId = algorithm.getAlgorithmDefinition().getValue();
    
    boolean isNew = algorithm.getState() == EntityState.New;
    
    Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(algorithm,
        EntityType.AlgorithmDefinition.getValue(), algorithmDefinitionId,
        EntityType.Algorithm.getValue(), algorithmId,
        isNew);
    
    return attributeValueList;
  }
  
  /**
   * Must run only after createAlgorithm has set the algorithm's id, definition and state, because
   * findAttributes reads all three.
   */
  private void loadAttributes(Algorithm algorithm) throws Exception
  {
    Map<Integer, AttributeValue> algorithmParameters = this.findAttributes(algorithm);
    
    algorithm.addAllAlgoritmParameters(algorithmParameters);
  }

}
