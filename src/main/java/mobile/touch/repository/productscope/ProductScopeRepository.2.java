package mobile.touch.repository.productscope;

import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.document.BasicDocumentLineRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentLineRepository;
import mobile.touch.repository.task.TaskPartyList;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement>
{

	/**
	 * Compiled once per class with LITERAL so the placeholder text is matched exactly as written,
	 * with no regex meaning given to its characters.
	 */
	private static final Pattern ATTRIBUTE_ENTRY_ID_PATTERN = Pattern.compile("#AttributeEntryId#", Pattern.LITERAL);
	private static final Pattern ATTRIBUTE_ENTRY_ID_JOIN_PATTERN = Pattern.compile("#AttributeEntryIdJoin#", Pattern.LITERAL);

	/**
	 * Outer key is a Pair compared by both components, so the same Integer with true and with
	 * false gives two separate entries. Both caches live as long as this instance.
	 */
	private final HashMap<Pair<Integer, Boolean>,HashMap<Integer,Boolean>> _actionDefinitionAvailabilityAdresationCache = new HashMap<>();
	private final Map<Integer, Boolean> _rulesResultCache = new HashMap<>();

	private TaskPartyList _taskPartyListRepository = new TaskPartyList(null);
	/**
	 * These initializers run during construction, so the factory must already be usable. A
	 * repository of another type fails the cast with ClassCastException here.
	 */
	private ProductScopeTypeRepository _scopeTypeRepository = (ProductScopeTypeRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScopeType.getValue());
	private ProductScopeDefinitionRepository _definitionRepository = (ProductScopeDefinitionRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScopeDefinition.getValue());
	private ProductScopeSourceRepository _scopeSourceRepository = new ProductScopeSourceRepository();
	private TablePoolRepository _tablePoolRepository;
	private ProductScopeLineRepository _scopeLineRepository = new ProductScopeLineRepository(null);
	private BasicDocumentLineRepository _basicDocumentLineRepository = (BasicDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocumentLine.getValue());
	private AvailabilityCheckDocumentLineRepository _availabilityCheckDocumentLineRepository = (AvailabilityCheckDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocumentLine.getValue());
	private DocumentRepository _documentRepository;
	private AttributeValueRepository _attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
	private DocumentDefinitionRepository _documentDefinitionRepository;

	// fields
	private EntityElement _entityElement;
	/**
	 * Stays 0 until assigned.
	 */
	private int _documentDefinitionId;
	private Date _dateForCreate;
	private Date _dateForCalculations;
	/**
	 * Boxed, so both stay null until first assigned.
	 */
	private Integer _lastProductGroupAttributeId;
	private Boolean _lastObligatoryHadGroupAttributeId;
	private boolean _hasCategoryError;
}
