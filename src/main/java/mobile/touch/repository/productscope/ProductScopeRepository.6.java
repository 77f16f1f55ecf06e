package mobile.touch.repository.productscope;

import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.CSVUtil;
import zallatia.common.CSVUtilElementCreator;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.product.ProductProfileRepository;
import mobile.touch.repository.task.TaskPartyList;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository that calculates, stores and updates statistics for product scopes of a document or
 * communication. One instance keeps its state between calls: the current entity and the
 * addressation cache.
 */
public class ProductScopeRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Entity ids of the two supported definition assignment types, compared in checkDefinition.
     */
    private static final int ActionDefAvailabilityEntityId = EntityType.ActionDefinitionAvailability.getValue();
    private static final int PartyRoleEntityId = EntityType.PartyRole.getValue();

    private EntityElement _entityElement;

    private final HashMap<Pair<Integer, Boolean>, HashMap<Integer, Boolean>> _actionDefinitionAvailabilityAdresationCache
            = new HashMap<Pair<Integer, Boolean>, HashMap<Integer, Boolean>>();

    /**
     * Repozytorium adresacji
     */
    private TaskPartyList _taskPartyListRepository = new TaskPartyList(null);

    /**
     * Repozytorium do operowania na elementach przechowywanych zakresów
     */
    private ProductScopeLineRepository _scopeLineRepository = new ProductScopeLineRepository(null);

    /**
     * Metoda generująca ujednolicone zapytanie wybierające produkty należące do zestawu produktów.
     *
     * @param productSetList Identyfikatory zestawów produktów.
     * @return Sformatowane zapytanie wybierające listę produktów należących do podanych zestawów produktów.
     * @throws Exception
     */
    public String prepareProductSetQueryForProductSets(List<Integer> productSetList)
            throws Exception
    {
        StringBuilder queryBuilder = new StringBuilder();
        ProductProfileRepository productProfileRepository = new ProductProfileRepository();
        String query;
        String partialQuery;

        query =
                "select distinct \n"
                        + "\t#ProductSetId# as ProductSetId, \n" +
                        "\t82 as EntityId, \n" +
                        "\tprd.ProductId as EntityElementId \n" +
                        "from dbo_Product prd \n"
                        + "\t#join# where \n"
                        + "\t(1 = 1)\t#where# \n";

        // A null or empty list produces no union parts, and the method falls through to the plain
        // table name below.
        if (productSetList != null && !productSetList.isEmpty())
            for (Integer productSetId : productSetList)
            {
                // The set id is pasted into the SQL text as a literal. Each part therefore tags
                // its rows with its own set, and UNION keeps identical rows from different sets
                // apart.
                partialQuery = query.replace("#ProductSetId#", productSetId.toString());
                partialQuery = productProfileRepository.findAvailabilityProductSetList(productSetId, partialQuery);

                // UNION goes only between parts, so a single set gives one part with no UNION.
                if (queryBuilder.length() > 0)
                    queryBuilder.append(" UNION ");

                queryBuilder.append(partialQuery);
            }

        // Callers get something usable as a table source either way: the bare table
        // dbo_ProductSetEntry, or a parenthesised UNION. For example, sets [5, 7] give "(select
        // ... 5 as ProductSetId ... UNION select ... 7 as ProductSetId ...)".
        if (queryBuilder.length() == 0)
            queryBuilder.append("dbo_ProductSetEntry");
        else
        {
            queryBuilder.insert(0, '(');
            queryBuilder.append(')');
        }

        return queryBuilder.toString();
    }

    /**
     * Metoda ustawia dokument dla którego są tworzone zakresy produktów.
     *
     * @param document Dokument dla którego są tworzone zakresy produktów.
     */
    public void setDocument(Document document)
    {
        // The document set here supplies the party role for definition checks, the context for the
        // mandatory rule and the flag that blocks scope persistence.
        this._entityElement = document;
    }

    /**
     * Metoda aktualizująca statystyki dla zakrsów podanych w parametrze.
     *
     * @param documentId          Identyfikator dokumentu na którym zapisywane są zakresy.
     * @param scopeList           Lista zakresów dla których zapisane są statystyki.
     * @param isBasicDocument     Flaga informująca o tym czy aktualizowane są statystyki dla dokumentu podstawowego.
     * @throws Exception
     */
    public void updateStatisticForScopes(int documentId, List<ProductScope> scopeList, boolean isBasicDocument)
            throws Exception
    {
        //jeśli na dokumencie nie ma zapisanych żadnych zakresów to nie ma co wykonywać żadnej operacji
        if (scopeList == null)
            return;

        List<Integer> productScopeList = new ArrayList<Integer>();

        //najpierw wypełniamy kolekcję identyfikatorami zakresów, dla których wykonano akcję
        for (ProductScope item : scopeList)
            if (isActionDoneForScope(item, isBasicDocument))
            {
                Integer scopeId = item.getProductScopeId();
                productScopeList.add(scopeId);
            }

        //w dalszej kolejności aktualizujemy rozkład zawartości dla zakresów z logowaniem wszystkich pozycji
        for (ProductScope productScope : scopeList)
        {
            // The log mode must not be null, because equals is called on it. Distribution is
            // refreshed for every AllPositions scope, not only for those whose action was done.
            ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();
            if (productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
            {
                int productScopeId = productScope.getProductScopeId();
                checkAndUpdateScopeDistribution(productScopeId);
            }
        }

        //następnie dla zapisywanych zakresów aktualizowana jest liczba produktów w zakresie
        if (!productScopeList.isEmpty())
        {
            String scopesIdText = CSVUtil.arrayListToString(productScopeList);
            updateProductScopeCount(scopesIdText);
        }

        //dla zakresów z logowaniem wszystkich pozycji aktualizowane są statystyki procentowe
        for (ProductScope productScope : scopeList)
        {
            ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();
            if (productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
            {
                int productScopeId = productScope.getProductScopeId();
                updatePercentageStatistic(productScopeId);
            }
        }

        //na koniec aktualizowane są statystyki zakresów na dokumencie
        updateScopeStatistic(documentId, productScopeList, isBasicDocument);
    }

    /**
     * Same as updateStatisticForScopes, but for scopes with categories. Here the product count
     * runs before the distribution. The distribution step also updates the percentage statistic,
     * so there is no separate percentage loop.
     */
    public void updateStatisticForScopesWithCategory(int documentId, List<ProductScope> scopeList, boolean isBasicDocument)
            throws Exception
    {
        //jeśli na dokumencie nie ma zapisanych żadnych zakresów to nie ma co wykonywać żadnej operacji
        if (scopeList == null)
            return;

        List<ProductScope> productScopeList = new ArrayList<ProductScope>();

        //najpierw wypełniamy kolekcję zakresami, dla których wykonano akcję
        for (ProductScope item : scopeList)
            if (isActionDoneForScope(item, isBasicDocument))
                productScopeList.add(item);

        //następnie dla zapisywanych zakresów aktualizowana jest liczba produktów w zakresie
        if (!productScopeList.isEmpty())
        {
            CSVUtilElementCreator<ProductScope, Integer> scopeIdCreator = new CSVUtilElementCreator<ProductScope, Integer>()
            {
                @Override
                public Integer getValue(ProductScope object)
                {
                    return object.getProductScopeId();
                }
            };

            String scopesIdText = CSVUtil.arrayListToString(productScopeList, scopeIdCreator);
            updateProductScopeCount(scopesIdText);
        }

        //w dalszej kolejności aktualizujemy rozkład zawartości dla zakresów z logowaniem wszystkich pozycji
        for (ProductScope productScope : scopeList)
        {
            ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();
            if (productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
                checkAndUpdateScopeWithCategoryDistribution(productScope);
        }

        //na koniec aktualizowane są statystyki zakresów na dokumencie
        updateScopeWithCategoryStatistic(documentId, productScopeList, isBasicDocument);
    }

    /**
     * Metoda wczytująca identyfikatory produktów należących do podanych zakresów.
     *
     * @param scopeCollection Kolekcja zakresów produktów.
     * @return Produkty pogrupowane według identyfikatora zakresu.
     * @throws LibraryException
     */
    protected SparseArray<List<Integer>> fillProductsInScopeCollection(List<ProductScope> scopeCollection)
            throws LibraryException
    {
        SparseArray<List<Integer>> result = new SparseArray<List<Integer>>();
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<ProductScope> iterator = scopeCollection.iterator();

        // Builds a comma-separated id list, for example ids 3, 8 give "3,8", with no trailing
        // comma.
        while (iterator.hasNext())
        {
            ProductScope productScope = iterator.next();
            int productScopeId = productScope.getProductScopeId();
            stringBuilder.append(productScopeId);

            if (iterator.hasNext())
                stringBuilder.append(",");
        }

        // Stored lines are merged with temporary lines, and planned temporary lines are left out.
        // IFNULL makes a null IsPlanned count as not planned. UNION drops duplicate (scope,
        // product) pairs present in both tables.
        String queryString = "select ProductScopeId,ProductId  from dbo_ProductScopeLine where ProductScopeId in (@ProductScopeId) union select ProductScopeId,ProductId  from dbo_ProductScopeLineTmp where ProductScopeId in (@ProductScopeId)  and IFNULL(IsPlanned,0) = 0 "
                .replace("@ProductScopeId", stringBuilder.toString());
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(queryString);

        IDataReader reader = _connector.executeReader(query);
        int productScopeIdOrdinal = reader.getOrdinal("ProductScopeId");
        int productIdOrdinal = reader.getOrdinal("ProductId");

        while (reader.nextResult())
        {
            Integer productScopeId = reader.getInt32(productScopeIdOrdinal);
            Integer productId = reader.getInt32(productIdOrdinal);
            // A scope with no rows never gets an entry, so result.get returns null for it rather
            // than an empty list.
            List<Integer> productList = result.get(productScopeId.intValue());

            if (productList == null)
            {
                productList = new ArrayList<Integer>();
                result.append(productScopeId, productList);
            }

            productList.add(productId);
        }

        reader.close();
        return result;
    }

    /**
     * Metoda dodająca zakres wraz z danymi do logowania do mapy, jeżli zakres nie jest nullem i nie ma go jeszcze w mapie.
     */
    private void addLoggedScopeToList(Map<ProductScope, LoggedScopeConstarintElemet> scopeLoggedList,
                                      ProductScope calculatedScope, ProductScope calculatedCategoryScope, boolean hasStoredScopeWithCategory, List<ProductScopeDefinition> definitions, boolean onlyPlanned)
    {
        // The first registration of a scope wins. Later calls for the same scope, by
        // equals/hashCode, leave its logging data unchanged. A null scope is ignored.
        if (calculatedScope != null && !scopeLoggedList.containsKey(calculatedScope))
        {
            LoggedScopeConstarintElemet value = new LoggedScopeConstarintElemet();
            value.setCalculatedCategoryScope(calculatedCategoryScope);
            value.setHasStoredScopeWithCategory(hasStoredScopeWithCategory);
            value.setDefinitions(definitions);
            value.setOnlyPlanned(onlyPlanned);
            scopeLoggedList.put(calculatedScope, value);

        }
    }

    /**
     * Metoda dodająca zakres do kolekcji zakresów przekazanych jako parametr. Zakres dane jest do kolekcji jeżli zakres
     * nie jest nullem i jeżli nie istnieje w kolekcji.
     *
     * @param scopeList Kolekcja zakresów do której należy dodać zakres.
     * @param productScope Zakres produktów.
     */
    private void addScopeToList(List<ProductScope> scopeList, ProductScope productScope)
    {
        // The duplicate check is a linear contains by equals. A null list or null scope is
        // ignored.
        if (scopeList != null && productScope != null && !scopeList.contains(productScope))
            scopeList.add(productScope);
    }

    /**
     * Metoda obliczająca listę kategorii dla przekazanego zakresu.
     *
     * @param productsInScope Lista produktów z przekazanego zakresu.
     * @param categoryScope Zakres kategorii, dla którego należy obliczyć listę kategorii.
     * @throws Exception
     */
    private void calculateAndStoreCategoryScopeList(List<ProductScopeLineElement> productsInScope,
                                                    ProductScope categoryScope)
        throws Exception
    {
        ProductScopeType scopeType = categoryScope.getProductScopeType();
        List<ProductScopeLineElement> categoriesList = getCategoriesForScopeForDocument(scopeType, productsInScope);

        // A null or empty category list leaves the scope unchanged and writes nothing. Categories
        // are always saved as not planned.
        if (categoriesList != null && !categoriesList.isEmpty())
        {
            categoryScope.addProductsInScopeList(categoriesList);
            saveLines(categoryScope, categoriesList, false);
        }
    }

    /**
     * Metoda obliczająca listę produktów objętych zakresem.
     *
     * @param scope Zakres produktów.
     * @param definitions Definicje zakresu produktów.
     * @param onlyPlanned Flaga określająca, czy obliczana jest wyłącznie planowana zawartość zakresu.
     * @throws Exception
     */
    private void calculateAndStoreScopeList(ProductScope scope, List<ProductScopeDefinition> definitions, boolean
            onlyPlanned)
        throws Exception
    {
        ProductScopeType scopeType = scope.getProductScopeType();
        DocumentRoleType documentRoleType = DocumentRoleType.getType(scopeType.getDocumentRoleTypeId());
        List<ProductScopeLineElement> productsList;
        boolean checkOnlyLeftSide = false;
        Integer partyRoleId = null;

        // Without an entity the definitions are checked with no party role and without the
        // left-side-only restriction. For a communication the customer party role is used. For a
        // document the client party summary is used, and the left-side-only check applies only
        // when the scope's document role type is User.
        if (_entityElement != null)
        {
            if (_entityElement instanceof Communication)
                partyRoleId = ((Communication) _entityElement).getCustomerPartyRoleId();
            else if (_entityElement instanceof Document)
            {
                partyRoleId = ((Document) _entityElement).getClientPartySummaryId();
                checkOnlyLeftSide = documentRoleType.equals(DocumentRoleType.User);
            }
        }

        productsList = getProductsForDocumentQuery(scope, definitions,
                onlyPlanned, partyRoleId, checkOnlyLeftSide);
        // Products are always attached to the scope in memory. Lines are written only when there
        // is no action or the action is NoAction.
        scope.addProductsInScopeList(productsList);

        ProductScopeAction productScopeAction = scope.getProductScopeAction();
        if (productScopeAction == null || productScopeAction.equals(ProductScopeAction.NoAction))
            saveLines(scope, productsList, onlyPlanned);
    }

    /**
     * Metoda obliczająca liczbę aktywnych, nieplanowanych elementów w zakresie.
     *
     * @param elements Wszystkie elementy w zakresie.
     * @return Liczba elementów w zakresie.
     */
    private int calculateElementsInScopeCount(List<ProductScopeLineElement> elements)
    {
        int count = 0;

        for (ProductScopeLineElement element : elements)
            if ((element.getIsPlanned() == null || !element.getIsPlanned()) && element.isActiveOnDocument())
                count++;

        return count;
    }

    /**
     * Metoda obliczająca wynik reguły obligatoryjności akcji dla typu zakresu.
     *
     * @param scopeType Typ zakresu produktów.
     * @throws Exception
     */
    private Boolean calculateMandatoryRule(ProductScopeType scopeType)
            throws Exception
    {
        // With no mandatory rule set the result is false, and no rule is evaluated.
        Boolean result = false;
        Integer ruleId = scopeType.getActionMandatoryRuleSetId();

        if (ruleId != null)
            result = getRuleResult(ruleId, _entityElement);

        return result;
    }

    /**
     * Metoda sprawdzająca poprawność przypisania podmiotu do adresu definicji.
     *
     * @param partyRoleId Model podmiotowy dokumentu, lub komunikacji.
     * @param userId Użytkownik, dla którego sprawdzana jest poprawność adresacji.
     * @param actionDefinitionAvailabilityId Adresat definicji zakresu produktów.
     * @return Informacja o poprawności przypisania podmiotu do adresu definicji.
     * @throws Exception
     */
    private boolean checkAddressation(Integer partyRoleId, Integer userId, Integer actionDefinitionAvailabilityId,
    										boolean checkOnlyLeftSide) throws Exception
    {
    	boolean                           isValid         = true;
        boolean                           hasValueInCache = false;
    	// The cache is keyed by (availability id, checkOnlyLeftSide) and then by party role id, so
    	// the same party can get different answers for the left-side-only check. A null party role
    	// id is a valid HashMap key. Nothing shown clears the cache, so answers last as long as
    	// this instance.
    	HashMap<Integer, Boolean>         cacheMap        = _actionDefinitionAvailabilityAdresationCache.get(
                Pair.<Integer, Boolean>create(actionDefinitionAvailabilityId,checkOnlyLeftSide));
        Boolean                           value;

        if (cacheMap != null)
        {
            value = cacheMap.get(partyRoleId);

            if (value != null)
                hasValueInCache = true;
            else
                hasValueInCache = false;

            if (hasValueInCache)
                isValid = value;
        }

        if (!hasValueInCache)
        {
            // actionDefinitionAvailabilityId must not be null here, because intValue() is called
            // on it. A false answer is cached the same way as true.
            isValid = _taskPartyListRepository.checkAddressation(actionDefinitionAvailabilityId.intValue(), partyRoleId,
                     userId,checkOnlyLeftSide);

            if (cacheMap == null)
            {
                cacheMap = new HashMap<Integer, Boolean>();
                _actionDefinitionAvailabilityAdresationCache.put(
                        Pair.<Integer, Boolean>create(actionDefinitionAvailabilityId, checkOnlyLeftSide), cacheMap);
            }
            cacheMap.put(partyRoleId, isValid);
        }
    	return isValid;
    }

    /**
     * Metoda aktualizująca informacje o produktach z zakresu na temat ich dostępności.
     *
     * @param productScopeId Identyfikator zakresu dla którego ma być uaktualniona informacja na temat dostępności.
     * @throws Exception
     */
    private void checkAndUpdateScopeDistribution(Integer productScopeId)
        throws Exception
    {
    	// The availability and added-to-document flags are refreshed first, then the flag
    	// combining them, then ActiveOnDocument. Keep this order, because the later steps are
    	// named after the values the earlier ones set.
    	_scopeLineRepository.updateAvailability(productScopeId);
        _scopeLineRepository.updateIsAddedToDoc(productScopeId);
        _scopeLineRepository.updateAvailabilityOrIsAddedToDoc(productScopeId);
        _scopeLineRepository.updateActiveOnDocument(productScopeId);
    }

    /**
     * Metoda aktualizująca informacje o kategoriach produktów z zakresu na temat ich dostępności.
     *
     * @param productScope Zakres dla którego ma być uaktualniona informacja na temat dostępności.
     * @throws Exception
     */
    private void checkAndUpdateScopeWithCategoryDistribution(ProductScope productScope)
            throws Exception
    {
        // Like checkAndUpdateScopeDistribution, but the first two steps take the whole scope, and
        // the percentage statistic is refreshed at the end.
        Integer productScopeId = productScope.getProductScopeId();
        _scopeLineRepository.updateAvailabilityForScopeWithCategory(productScope);
        _scopeLineRepository.updateIsAddedToDocForScopeWithCategory(productScope);
        _scopeLineRepository.updateAvailabilityOrIsAddedToDoc(productScopeId);
        _scopeLineRepository.updateActiveOnDocument(productScopeId);
        updatePercentageStatistic(productScopeId);
    }

    /**
     * Metoda sprawdzająca definicję zakresu produktów.
     *
     * @param definition Definicja zakresu produktów.
     * @param clientPartyRoleId Model podmiotowy dokumentu, lub komunikacji.
     * @param context Obiekt, w ramach którego obliczana jest reguła biznesowa modułu workflow.
     * @param userId Użytkownik, dla którego sprawdzana jest poprawność adresacji.
     * @return Informacja o poprawności definicji zakresu produktów.
     * @throws Exception
     */
    private boolean checkDefinition(ProductScopeDefinition definition, Integer clientPartyRoleId,
    													Object context, Integer userId, boolean checkOnlyLeftSide)
            throws Exception
    {
        boolean   result      = false;
        // The availability rule is evaluated first. If it fails, the result is false and the
        // assignment type is not looked at, so an unsupported type throws only when the rule
        // passes.
        boolean   isRuleValid = this.getRuleResult(definition.getAvailabilityRuleSetId(), context);
        
        if (isRuleValid)
        {
        	Integer availabilityEntityId        = definition.getAvailabilityEntityId();
        	Integer availabilityEntityElementId = definition.getAvailabilityEntityElementId();
        	// availabilityEntityId is unboxed for this comparison, so it must not be null once the
        	// rule has passed.
        	if (availabilityEntityId == PartyRoleEntityId)
        	{
        		// A party role assignment matches only when both ids are present and equal. A null
        		// on either side means no match.
        		if (availabilityEntityElementId != null && clientPartyRoleId != null &&
        				availabilityEntityElementId.equals(clientPartyRoleId))
        			result = true;
        		else
        			result = false;
        	}
        	else if (availabilityEntityId == ActionDefAvailabilityEntityId)
        	{
        		// The answer is taken from the cache when present; otherwise it is asked for and
        		// then stored.
        		result = checkAddressation(clientPartyRoleId, userId, availabilityEntityElementId,checkOnlyLeftSide);
        	}
        	else
            	throw new LibraryException(
            					Dictionary.getInstance().translate("55ca23b2-2d1e-45e3-872c-4076f3b6213c",
            					"Nieobsługiwane przypisanie definicji zakresu produktów."
                                , ContextType.Error));
        }

        return result;
    }

    /**
     * Metoda sprawdzająca definicje zakresu produktów.
     *
     * @param definitions Definicje zakresu produktów.
     * @param partyRoleId Model podmiotowy dokumentu, lub komunikacji.
     * @param context Obiekt, w ramach którego obliczana jest reguła biznesowa modułu workflow.
     * @param userId Identyfikator użytkownika, dla którego ma być sprawdzana poprawność utworzenia zakresu.
     * @return Lista zdefiniowanych warunków dla przypisania produktów do zakresu.
     * @throws Exception
     */
    private List<ProductScopeDefinition> checkDefinitions(Map<Integer, List<ProductScopeDefinition>> definitions,
                                                          Integer partyRoleId, Object context, Integer userId,
                                                          boolean checkOnlyLeftSide)
            throws Exception
    {
        List<ProductScopeDefinition> result = new ArrayList<ProductScopeDefinition>();
        boolean isValid = false;

        Collection<List<ProductScopeDefinition>> priorities = definitions.values();
        // Priority levels are tried in the iteration order of the map passed in, and the loop
        // stops at the first level with at least one valid definition. The result holds only that
        // level's valid definitions; if no level passes, it is empty.
        for (Iterator<List<ProductScopeDefinition>> iterator = priorities.iterator();
             iterator.hasNext() && !isValid;)
        {
            List<ProductScopeDefinition> level = iterator.next();
            List<ProductScopeDefinition> validDefinitions = validateDefinitions(level, partyRoleId, context,
                                                                                        userId, checkOnlyLeftSide);

            if (validDefinitions != null && !validDefinitions.isEmpty())
                isValid = true;
            else
                isValid = false;

            if (isValid)
                result.addAll(validDefinitions);
        }

        return result;
    }

    /**
     * Metoda tworzy encję zakresu produktów na podstawie przekazanego reader'a.
     *
     * @param reader Reader bazy danych, z którego parsowane są informacje do encji.
     * @param indexTable Indeksy wykorzystywane do parsowania informacji z reader'a bazodanowego do encji.
     * @param scopeType Typ zakresu produktów.
     * @param parentEntity Encja, dla której wczytywana jest kolekcja zakresów produktów.
     * @return nowa instancja zakresu produktów.
     * @throws Exception
     */
    private ProductScope createEntity(IDataReader reader, int[] indexTable, ProductScopeType scopeType,
                                      EntityElement parentEntity)
            throws Exception
    {
        // indexTable positions must match the order built in createIndexTable. Position 18
        // (EntityDocumentDefinitionId) becomes entityId.
        Integer productScopeId = reader.getInt32(indexTable[0]);
        Date createDate = reader.getDateTime(indexTable[1]);
        Integer creatorPartyRoleId = reader.getInt32(indexTable[2]);
        Integer clientPartyRoleId = reader.getInt32(indexTable[3]);
        Integer documentDefinitionId = reader.getInt32(indexTable[4]);
        Integer productsCount;

        // Columns 5 to 8 and 15 may be NULL in the database and stay null here. The other columns
        // are read directly.
        if (reader.isDBNull(indexTable[5]))
            productsCount = null;
        else
            productsCount = reader.getInt32(indexTable[5]);

        Integer compliantProductsCount;

        if (reader.isDBNull(indexTable[6]))
            compliantProductsCount = null;
        else
            compliantProductsCount = reader.getInt32(indexTable[6]);

        BigDecimal compliantProductsPercentage;

        if (reader.isDBNull(indexTable[7]))
            compliantProductsPercentage = null;
        else
            compliantProductsPercentage = reader.getReal(indexTable[7]);

        Boolean isCompliant;

        if (reader.isDBNull(indexTable[8]))
            isCompliant = null;
        else
            isCompliant = reader.getBoolean(indexTable[8]);

        Boolean isMandatory = reader.getBoolean(indexTable[9]);
        Integer productScopeNarrowingModeId = reader.getInt32(indexTable[10]);
        Integer productScopeLogModeId = reader.getInt32(indexTable[11]);
        Integer productScopeActionId = reader.getInt32(indexTable[12]);
        Integer productScopePresentationModeId = reader.getInt32(indexTable[13]);
        Integer lineEntityId = reader.getInt32(indexTable[14]);
        EntityType lineEntity = EntityType.getType(lineEntityId);
        Integer lineEntityElementId = reader.isDBNull(indexTable[15]) ? null : reader.getInt32(indexTable[15]);
        Integer auditedUserId = reader.getInt32(indexTable[16]);
        boolean ready = reader.getBoolean(indexTable[17]);
        // entityId is unboxed when the scope is built, so that column is expected to hold a value.
        Integer entityId = reader.getInt32(indexTable[18]);

        ProductScope result = new ProductScope(parentEntity, productScopeId, createDate,
                                               creatorPartyRoleId, clientPartyRoleId,
                                               scopeType, documentDefinitionId, productsCount,
                                               compliantProductsCount, compliantProductsPercentage,
                                               isCompliant, isMandatory, productScopeNarrowingModeId,
                                               productScopeLogModeId, productScopeActionId, productScopePresentationModeId,
                                               auditedUserId, ready, entityId.intValue(),
                                               scopeType.getDefaultUnitMarkerId(),
                                               scopeType.getAvailabilityUnitMarkerId(),
                                               scopeType.getDivisibilityUnitMarkerId(),
                                               scopeType.isRedefinesSequence());
        result.setLineEntity(lineEntity);
        result.setLineEntityElementId(lineEntityElementId);

        //Dokument z zablokowanym logowaniem i statystykami zakresów nie zapisuje zakresu
        if (_entityElement != null && _entityElement instanceof Document && ((Document)_entityElement).isBlockScopeLogAndStatistics())
        {
            result.setProductScopeAction(ProductScopeAction.NoAction);
            result.setProductScopeLogMode(ProductScopeLogMode.NoSave);
            result.setBlockPersist(true);
        }

        return result;
    }

    /**
     * Metoda tworzy tablicę indeksów na podstawie przekazanego Reader'a.
     *
     * @param reader Reader bazy danych, który jest analizowany i tworzony jest na jego podstawie index table.
     * @return Tablica indeksów stworzona na podstawie Reader'a.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        // The order of this array is the contract with createEntity. Adding or moving a column
        // means changing both methods together.
        int[] result = new int[]
                {
                        reader.getOrdinal("ProductScopeId"),
                        reader.getOrdinal("CreateDate"),
                        reader.getOrdinal("CreatorPartyRoleId"),
                        reader.getOrdinal("ClientPartyRoleId"),
                        reader.getOrdinal("DocumentDefinitionId"),
                        reader.getOrdinal("ProductsCount"),
                        reader.getOrdinal("CompliantProductsCount"),
                        reader.getOrdinal("CompliantProductsPercentage"),
                        reader.getOrdinal("IsCompliant"),
                        reader.getOrdinal("IsMandatory"),
                        reader.getOrdinal("ProductScopeNarrowingModeId"),
                        reader.getOrdinal("ProductScopeLogModeId"),
                        reader.getOrdinal("ProductScopeActionId"),
                        reader.getOrdinal("ProductScopePresentationModeId"),
                        reader.getOrdinal("LineEntityId"),
                        reader.getOrdinal("LineEntityElementId"),
                        reader.getOrdinal("AuditedUserId"),
                        reader.getOrdinal("IsReady"),
                        reader.getOrdinal("EntityDocumentDefinitionId")
                };

        return result;
    }
}
