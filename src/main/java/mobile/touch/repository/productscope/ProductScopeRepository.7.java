package mobile.touch.repository.productscope;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.CSVUtilElementCreator;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;

public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement>
{

    /**
     * _dateForCalculations selects which definitions are valid. _dateForCreate is stamped on every
     * new scope as its create date.
     */
    private Date _dateForCalculations;
    private Date _dateForCreate;

    private EntityElement _entityElement;

    private ProductScopeLineRepository _scopeLineRepository = new ProductScopeLineRepository(null);
    private ProductScopeSourceRepository _scopeSourceRepository = new ProductScopeSourceRepository();
    private ProductScopeDefinitionRepository _definitionRepository = (ProductScopeDefinitionRepository) RepositoryFactory.getInstance()
            .getEntityRepository(EntityType.ProductScopeDefinition.getValue());
    private AttributeValueRepository _attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance()
            .getEntityRepository(EntityType.AttributeValue.getValue());
    private DocumentRepository _documentRepository;
    private DocumentDefinitionRepository _documentDefinitionRepository;

    private List<DbParameter> createParams(ProductScope item, int scopeId)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The id comes from the scopeId argument, not from the item.
        DbParameterSingleValue scopeIdParam = createParameter("@ProductScopeId", DbType.Integer,
                scopeId);
        parameterList.add(scopeIdParam);

        DbParameterSingleValue createDateParam = createParameter("@CreateDate", DbType.DateTime,
            item.getCreateDate());
        parameterList.add(createDateParam);

        DbParameterSingleValue creatorIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer,
            item.getCreatorPartyRoleId());
        parameterList.add(creatorIdParam);

        DbParameterSingleValue clientIdParam = createParameter("@ClientPartyRoleId", DbType.Integer,
            item.getClientPartyRoleId());
        parameterList.add(clientIdParam);

        DbParameterSingleValue scopeTypeIdParam = createParameter("@ProductScopeTypeId", DbType.Integer,
            item.getProductScopeTypeId());
        parameterList.add(scopeTypeIdParam);

        DbParameterSingleValue documentDefinitionIdParam = createParameter("@DocumentDefinitionId", DbType.Integer,
            item.getDocumentDefinitionId());
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue productsCountParam = createParameter("@ProductsCount", DbType.Integer,
            item.getProductsCount());
        parameterList.add(productsCountParam);

        DbParameterSingleValue compliantCountParam = createParameter("@CompliantProductsCount", DbType.Integer,
                item.getCompliantProductsCount());
        parameterList.add(compliantCountParam);

        BigDecimal compilantPercentage = item.getCompliantProductsPercentage();
        DbParameterSingleValue compliantPercentageParam = createParameter("@CompliantProductsPercentage", DbType.Real2,
                compilantPercentage);
        parameterList.add(compliantPercentageParam);

        DbParameterSingleValue isCompliantParam = createParameter("@IsCompliant", DbType.Boolean, item.getIsCompliant());
        parameterList.add(isCompliantParam);

        DbParameterSingleValue isMandatoryParam = createParameter("@IsMandatory", DbType.Boolean, item.getIsMandatory());
        parameterList.add(isMandatoryParam);

        // The narrowing, log, action and presentation modes and the line entity must be set.
        // Calling getValue on a null enum throws NullPointerException.
        DbParameterSingleValue narrowingModeParam = createParameter("@ProductScopeNarrowingModeId", DbType.Integer,
            item.getProductScopeNarrowingMode().getValue());
        parameterList.add(narrowingModeParam);

        DbParameterSingleValue logModeParam = createParameter("@ProductScopeLogModeId", DbType.Integer,
                item.getProductScopeLogMode().getValue());
        parameterList.add(logModeParam);

        DbParameterSingleValue scopeActionParam = createParameter("@ProductScopeActionId", DbType.Integer,
            item.getProductScopeAction().getValue());
        parameterList.add(scopeActionParam);

        DbParameterSingleValue presentationModeParam = createParameter("@ProductScopePresentationModeId", DbType.Integer,
            item.getProductScopePresentationMode().getValue());
        parameterList.add(presentationModeParam);

        DbParameterSingleValue lineEntityIdParam = createParameter("@LineEntityId", DbType.Integer,
            item.getLineEntity().getValue());
        parameterList.add(lineEntityIdParam);

        DbParameterSingleValue lineEntityElementIdParam = createParameter("@LineEntityElementId", DbType.Integer,
            item.getLineEntityElementId());
        parameterList.add(lineEntityElementIdParam);

        DbParameterSingleValue auditedUserIdParam = createParameter("@AuditedUserId", DbType.Integer, item.getAuditedUserId());
        parameterList.add(auditedUserIdParam);

        DbParameterSingleValue entityDocumentDefinitionIdParam = createParameter("@EntityDocumentDefinitionId", DbType.Integer, item.getEntityDocumentDefinitionId());
        parameterList.add(entityDocumentDefinitionIdParam);

        DbParameterSingleValue readyParam = createParameter("@IsReady", DbType.Boolean, item.isReady());
        parameterList.add(readyParam);

        return parameterList;
    }

    private List<DbParameter> createParams(Integer productScopeId)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue scopeIdParam = new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
            productScopeId);
        parameterList.add(scopeIdParam);

        return parameterList;
    }

    /**
     * Returns null when no client party role can be resolved from the entity element. In that case
     * no scope is created. Counts, percentage and compliance are left null here.
     */
    private ProductScope createScopeForType(ProductScopeType scopeType, EntityType lineEntity, EntityElement parentEntity)
            throws Exception
    {
        ProductScope scope = null;

        Integer creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        Integer clientPartyRoleId = getPartyRoleIdFromDocument(scopeType.getDocumentRoleTypeId());

        if (clientPartyRoleId != null)
        {
            scope  = new ProductScope(parentEntity);
            
            Integer documentDefinitionId = getDocumentDefinitionId();
            Integer productsCount = null;
            Integer compliantProductsCount = null;
            BigDecimal compliantProductsPercentage = null;
            Boolean isCompliant = null;
            Boolean isMandatory =  calculateMandatoryRule(scopeType);
            ProductScopeNarrowingMode productScopeNarrowingMode = scopeType.getProductScopeNarrowingMode();
            ProductScopeLogMode productScopeLogMode = scopeType.getProductScopeLogMode();
            ProductScopeAction productScopeAction = scopeType.getProductScopeAction();
            ProductScopePresentationMode productScopePresentationMode = scopeType.getProductScopePresentationMode();
            Integer auditedUserId = null;

            scope.setCreateDate(_dateForCreate);

            // Stays 0 when there is no entity element or it is neither a Communication nor a
            // Document.
            int entityDocumentDefinitionId = 0;

            if (_entityElement != null)
            {
                if (_entityElement instanceof Communication)
                {
                    Communication communication = (Communication) _entityElement;

                    // The audited user is taken only when the communication has an audited
                    // communication id. Otherwise it stays null.
                    if (communication.getAuditedCommunicationId() != null)
                    {
                        auditedUserId = communication.getAuditedUserId();
                    }

                    entityDocumentDefinitionId = EntityType.Communication.getValue();
                }
                else if (_entityElement instanceof Document)
                {
                    Document document = (Document) _entityElement;

                    if (document.getAuditedDocumentId() != null)
                    {
                        auditedUserId = document.getAuditedUserId();
                    }

                    // Documents are marked with the DocumentDefinition entity type value, and
                    // communications with the Communication value.
                    entityDocumentDefinitionId = EntityType.DocumentDefinition.getValue();
                }
            }

            scope.setCreatorPartyRoleId(creatorPartyRoleId);
            scope.setClientPartyRoleId(clientPartyRoleId);
            scope.setProductScopeType(scopeType);
            scope.setDocumentDefinitionId(documentDefinitionId);
            scope.setProductsCount(productsCount);
            scope.setCompliantProductsCount(compliantProductsCount);
            scope.setCompliantProductsPercentage(compliantProductsPercentage);
            scope.setIsCompliant(isCompliant);
            scope.setIsMandatory(isMandatory);
            scope.setProductScopeNarrowingMode(productScopeNarrowingMode);
            scope.setProductScopeLogMode(productScopeLogMode);
            scope.setProductScopeAction(productScopeAction);
            scope.setProductScopePresentationMode(productScopePresentationMode);
            scope.setLineEntity(lineEntity);
            scope.setAuditedUserId(auditedUserId);
            // Only scopes created for a Document start as ready.
            scope.setReady(_entityElement != null && _entityElement instanceof Document);

            scope.setEntityDocumentDefinitionId(entityDocumentDefinitionId);
            scope.setDefaultUnitMarkerId(scopeType.getDefaultUnitMarkerId());
            scope.setAvailabilityUnitMarkerId(scopeType.getAvailabilityUnitMarkerId());
            scope.setDivisibilityUnitMarkerId(scopeType.getDivisibilityUnitMarkerId());
            scope.setRedefinesSequence(scopeType.isRedefinesSequence());
            
            // Only ProductScopeObject lines carry an element id, which is the type's product group
            // attribute id. Every other line entity gets null.
            switch (lineEntity)
            {
                case ProductScopeObject:
                    scope.setLineEntityElementId(scopeType.getProductGroupAttributeId());
                    break;
                default:
                    scope.setLineEntityElementId(null);
                    break;
            }
        }

        return scope;
    }



    private ProductScope deleteEntity(ProductScope item) throws Exception
    {
        int productScopeId = item.getProductScopeId();

        // Returns null when the scope was deleted, and the same item when nothing was removed
        // because another document still uses the scope.
        return this.deleteProductScope(productScopeId) == true ? null : item;
    }



    private boolean deleteProductScope(Integer productScopeId) throws Exception
    {

        boolean result = false;

        // Nothing is deleted while the scope is used by other documents. The result stays false
        // and the row, sources and lines are left in place.
        if (isScopeUsedInOtherDocuments(productScopeId) == false)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue identifier = createParameter("@ProductScopeId", DbType.Integer, productScopeId);
            parameterList.add(identifier);

            query.setParameterList(parameterList);
            query.setQueryTemplate("delete from dbo_ProductScope where ProductScopeId = @ProductScopeId");
            _connector.executeNonQuery(query);

            // delete sources
            _scopeSourceRepository.deleteSourcesForScope(productScopeId);

            // delete scope lines
            _scopeLineRepository.deleteScopeLines(productScopeId);

            result = true;
        }

        return result;
    }






    /**
     * Metoda zapisuje zakres kategorii (grup produktów) dla nowego dokumentu, jeśli taki zakres
     * nie został jeszcze zapisany, a typ zakresu ma atrybut grupy produktu.
     * @throws Exception
     */
    private void determineProductCategoryScope(
        boolean isNewDocument, List<ProductScope> scopeWithCategoryList, ProductScope calculatedScope,
        ProductScope calculatedCategoryScope, boolean hasStoredScopeWithCategory, List<ProductScopeDefinition> definitions)
            throws Exception
    {
        ProductScopeType scopeType = calculatedScope.getProductScopeType();
        ProductScopeLogMode logMode = calculatedScope.getProductScopeLogMode();
        ProductScopeAction scopeAction = scopeType.getProductScopeAction();

        // The category scope is stored only for a new document that has no stored category scope
        // yet, and only when the type has a product group attribute. The log mode must be
        // AllPositions or the type's action must be something other than NoAction.
        if (isNewDocument && hasStoredScopeWithCategory == false && scopeType.getProductGroupAttributeId() != null
                && (logMode.equals(ProductScopeLogMode.AllPositions)
                    || (scopeAction.equals(ProductScopeAction.NoAction) == false)))
        {
            // jeśli wszystkie produkty się dodają lub mają akcję na tym zakresie to uwzględniamy grupy
            List<ProductScopeLineElement> productsInScope = calculatedScope.getProductsInScopeList();
            // The category scope is persisted first. Then its definitions are stored, then its
            // category lines are calculated and stored, and only then is it added to the list.
            calculatedCategoryScope.persist();
            storeProductScopeDefinitions(calculatedCategoryScope, definitions);
            calculateAndStoreCategoryScopeList(productsInScope, calculatedCategoryScope);
            addScopeToList(scopeWithCategoryList, calculatedCategoryScope);
        }
    }



    private List<ProductScopeLineElement> getCategoriesForScope(int attributeId, ProductScopeType scopeType,
        List<ProductScopeLineElement> productsInScope) throws Exception
    {
        CSVUtilElementCreator<ProductScopeLineElement, Integer> csvProductCreator
            = new CSVUtilElementCreator<ProductScopeLineElement, Integer>() {

                @Override
                public Integer getValue(ProductScopeLineElement object)
                {
                    Integer result;

                    // Planned lines (IsPlanned true) give null instead of a product id. Only lines
                    // with IsPlanned null or false supply an id.
                    if (object.getIsPlanned() == null || object.getIsPlanned() == false)
                    {
                        result = object.getProductId();
                    }
                    else
                    {
                        result = null;
                    }

                    return result;
                }

            };

        String productIds = CSVUtil.arrayListToString(productsInScope, csvProductCreator);

        CSVUtilElementCreator<ProductScopeLineElement, Integer> csvProductScopeObejctCreator
            = new CSVUtilElementCreator<ProductScopeLineElement, Integer>() {

                @Override
                public Integer getValue(ProductScopeLineElement object)
                {
                    Integer result;

                    if (object.getIsPlanned() == null || object.getIsPlanned() == false)
                    {
                        result = object.getProductScopeObjectId();
                    }
                    else
                    {
                        result = null;
                    }

                    return result;
                }

            };

        List<Integer> productScopeObjectIds = CSVUtil.arrayListToObjectList(productsInScope,
            csvProductScopeObejctCreator);
        // Categories are the values of the given attribute on Product elements, looked up for the
        // comma-separated product ids built above.
        List<Integer> scopeCategories = _attributeValueRepository.getOneOfManyValuesForElements(
            attributeId, EntityType.Product.getValue(), productIds);
        List<ProductScopeLineElement> result = new ArrayList<ProductScopeLineElement>();

        Integer productScopeObjectId;

        // Category lines share a product scope object id only when the list built from the lines
        // holds exactly one value. With zero or several values they get null.
        if (productScopeObjectIds.size() == 1)
        {
            productScopeObjectId = productScopeObjectIds.get(0);
        }
        else
        {
            productScopeObjectId = null;
        }

        for (Integer scopeCategory : scopeCategories)
        {
            ProductScopeLineElement element = new ProductScopeLineElement(scopeCategory,
                productScopeObjectId, false, false, false, scopeType, true, false);
            result.add(element);
        }

        return result;
    }



    /**
     * Uses the scope type's product group attribute to resolve categories.
     */
    private List<ProductScopeLineElement> getCategoriesForScopeForDocument(ProductScopeType scopeType,
        List<ProductScopeLineElement> productsInScope) throws Exception
    {
        Integer attributeId = scopeType.getProductGroupAttributeId();
        return getCategoriesForScope(attributeId, scopeType, productsInScope);
    }



    /**
     * Reads the KPI value of the product's line in the current scope for this type and client. At
     * most one row is taken.
     */
    private BigDecimal getCurrentProductScopeLineKPIValue(Integer productScopeTypeId, Integer productId, Integer partyRoleId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue productIdParam = new DbParameterSingleValue("@ProductId", DbType.Integer,
            productId);
        parameterList.add(productIdParam);

        DbParameterSingleValue productScopeTypeIdParam = new DbParameterSingleValue("@ProductScopeTypeId",
            DbType.Integer, productScopeTypeId);
        parameterList.add(productScopeTypeIdParam);

        DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer,
            partyRoleId);
        parameterList.add(partyRoleIdParam);

        query.setParameterList(parameterList);
        query.setQueryTemplate("\tselect \t\tpsl.KPIValue as CurrentValue\n" + "\tFROM \n" + "\t\tdbo_ProductScopeLine psl \n"
            + "\twhere " + "\t\tpsl.ProductId = @ProductId " + "\t\tand psl.ProductScopeId = "
            + "(select cps.ProductScopeId from dbo_CurrentProductScope cps where cps.ProductScopeTypeId = @ProductScopeTypeId and cps.ClientPartyRoleId = @ClientPartyRoleId) \n" + "\tlimit 1");

        Object value = _connector.executeScalar(query);
        return (BigDecimal) value;
    }



    /**
     * Resolves the party role, the audited user and the left-side flag from the current entity
     * element, then delegates to the full overload.
     */
    private List<ProductScopeDefinition> getDefinitions(ProductScope scope, boolean alwaysValidateDefinitions)
            throws Exception
    {
        int productScopeId = scope.getProductScopeId();
        ProductScopeType scopeType = scope.getProductScopeType();
        Integer documentRoleTypeId = scopeType.getDocumentRoleTypeId();
        Integer partyRoleId = getPartyRoleIdFromDocument(documentRoleTypeId);

        Integer userId = null;
        boolean checkOnlyLeftSide = false;

        if (_entityElement != null)
        {
            // For an audited document the audited user is used. Only the left side is checked when
            // the scope type's document role is User.
            if (_entityElement instanceof Document && ((Document) _entityElement).getAuditedDocumentId() != null)
            {
                userId = ((Document) _entityElement).getAuditedUserId();

                DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);
                checkOnlyLeftSide = documentRoleType.equals(DocumentRoleType.User);
            }
            else if (_entityElement instanceof Communication)
            {
                userId = ((Communication) _entityElement).getAuditedUserId();
            }
        }

        List<ProductScopeDefinition> result = getDefinitions(productScopeId, scopeType.getProductScopeTypeId(), partyRoleId,
            _entityElement, userId, checkOnlyLeftSide, alwaysValidateDefinitions);

        return result;
    }



    private List<ProductScopeDefinition> getDefinitions(Integer productScopeId, Integer productScopeTypeId,
            Integer partyRoleId, Object context, Integer userId, boolean checkOnlyLeftSide,
            boolean alwaysValidateDefinitions) throws Exception
    {
        List<ProductScopeDefinition> result = new ArrayList<ProductScopeDefinition>();

        Integer auditedDocumentId;

        if (context instanceof Document)
        {
            auditedDocumentId = ((Document) context).getAuditedDocumentId();
        }
        else
        {
            auditedDocumentId = null;
        }

        List<ProductScopeDefinition> definitions;

        // An audited document takes its definitions from that document. Otherwise they come from
        // the scope's sources. A null or 0 scope id has no stored sources, so validation always
        // runs for it.
        if (auditedDocumentId != null)
        {
            definitions = _definitionRepository.findByDocumentId(auditedDocumentId, productScopeTypeId);
        }
        else
        {
            if (productScopeId == null || productScopeId == 0)
            {
                definitions = null;
            }
            else
            {
                definitions = _definitionRepository.findByScopeSource(productScopeId);
            }
        }

        // Stored definitions are reused only when validation is not forced and some were found.
        // Otherwise the definitions valid on _dateForCalculations for the type and client are
        // looked up again and filtered by checkDefinitions.
        if (alwaysValidateDefinitions == true ||
            definitions == null || definitions.isEmpty() == true)
        {
            Map<Integer, List<ProductScopeDefinition>> definitionsList = _definitionRepository.findByType(
                productScopeTypeId, _dateForCalculations, partyRoleId);
            List<ProductScopeDefinition> validDefinitions = checkDefinitions(definitionsList, partyRoleId, context, userId,
                    checkOnlyLeftSide);
            result.addAll(validDefinitions);
        }
        else
        {
            result.addAll(definitions);
        }

        return result;
    }



    private Integer getDocumentDefinitionId() throws Exception
    {
        Integer documentDefinitionId = null;

        if (_entityElement != null)
        {
            if (_entityElement instanceof Communication)
            {
                documentDefinitionId = ((Communication) _entityElement).getCommunicationId();
            }
            else if (_entityElement instanceof Document)
            {
                // A document definition may map to another definition through the availability
                // lookup. When no mapping exists, the document's own definition id is used.
                Integer availabilityDocumentDefinitionId = ((Document) _entityElement).getDocumentDefinitionId();

                DocumentDefinitionRepository documentDefinitionRepository = getDocumentDefinitionRepository();
                documentDefinitionId = documentDefinitionRepository.getDocumentDefinitionForAvailabilityId(availabilityDocumentDefinitionId);

                if (documentDefinitionId == null)
                {
                    documentDefinitionId = ((Document) _entityElement).getDocumentDefinitionId();
                }
            }
        }

        return documentDefinitionId;
    }


    /**
     * Created on first use and reused afterwards.
     */
    private DocumentDefinitionRepository getDocumentDefinitionRepository() throws Exception
    {
        if (_documentDefinitionRepository == null)
        {
            _documentDefinitionRepository = new DocumentDefinitionRepository(null);
        }

        return _documentDefinitionRepository;
    }


    /**
     * Fetched from RepositoryFactory on first use and cached in the field.
     */
    private DocumentRepository getDocumentRepository() throws Exception
    {
        if (_documentRepository == null)
        {
            _documentRepository = (DocumentRepository) RepositoryFactory.getInstance().getEntityRepository(
                    EntityType.Document.getValue());
        }

        return _documentRepository;
    }

    /**
     * Ids come from the table pool for dbo_ProductScope, so they are known before the row is
     * inserted.
     */
    private int getNextProductScopeId() throws Exception
    {
        TablePool pool = this.getTablePoolRepository().getNextUniqueId("dbo_ProductScope");
        int id = pool.getTableUniqueId();

        return id;
    }



    /**
     * A User role on an audited document resolves to the audited user. Other document roles
     * resolve to the document's party for that role, and a communication resolves to its customer.
     * Returns null without an entity element.
     */
    private Integer getPartyRoleIdFromDocument(Integer documentRoleTypeId)
    {
        DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);
        Integer result = null;

        if (_entityElement != null)
        {
            // The null check on documentRoleType keeps equals from running on an unknown role id.
            if (documentRoleType != null && documentRoleType.equals(DocumentRoleType.User) &&
                _entityElement instanceof Document && ((Document) _entityElement).getAuditedDocumentId() != null)
            {
                result = ((Document) _entityElement).getAuditedUserId();
            }
            else if (_entityElement instanceof Document) 
            {
                result = ((Document)_entityElement).getPartyRoleIdByDocumentRoleType(documentRoleTypeId);
            }
            else if (_entityElement instanceof Communication) 
            {
                result = ((Communication)_entityElement).getCustomerPartyRoleId();
            }
        }

        return result;
    }

}
