/*
 * Builds a summary table for a document's product scopes, with one row for each requested product
 * scope type id that has a scope on the document. Each row holds counts and percentages of
 * products and of categories that are available, ordered, or either. getData finds the Document in
 * the request and stores the current scope and its category scope in two instance fields. It then
 * calls the private calculate helpers, which read those fields, so they only give correct results
 * while getData's loop holds the matching scope. Availability starts from the pairs returned by
 * ProductScopeRepository.findAvailability and is then checked against an availability check
 * document's lines. Ordered counts come from BasicDocument lines with a positive quantity.
 */
package mobile.touch.repository.productscope;

import android.util.Pair;

import zallatia.common.CSVUtil;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;

import neon.core.repository.GenericDataDbRepository;

/**
 * Keeps working state for one scope in two fields that getData overwrites for each type id. Every
 * private helper that reads those fields must therefore be called inside that loop, after the
 * fields are set.
 */
public class DocumentProductScopeDetailsRepository extends GenericDataDbRepository
{
    /**
     * Scope for the type id being processed. calculateAvailableCountInListing,
     * calculateAvailableOrOrderedCountInListing and getDefinitionNameList read it, so it must be
     * non-null before they run.
     */
    private ProductScope _productScope;
    /**
     * Category-level scope for the same type id. It may be null, in which case getData leaves
     * every category count and percentage null and the category helpers are not called.
     */
    private ProductScope _productScopeWithCategory;
    
    public DocumentProductScopeDetailsRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }
    
    /**
     * Delegates with null sort and filter managers. The four-argument overload never reads either
     * of them, so both overloads return the same table.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        return this.getData(clientInformation, entityData, null, null);
    }
    
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        Entity documentEntity = EntityType.Document.getEntity();
        // Takes the first Document found in the request data. All later calculations, including
        // the related availability check document, are based on this one entity.
        Document document = (Document)entityData.getFirstElement(documentEntity);

        // Without a document nothing can be counted, so the request fails with a translated
        // LibraryException instead of returning an empty table.
        if (document == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "bb3c70d6-d294-4271-be39-58f1e8d5fb53", "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));
        }
        
        Entity entitry = EntityType.ProductScopeType.getEntity();
        // The requested scope type ids come as one string value stored under the
        // ProductScopeTypeIdList key on the ProductScopeType entity. CSVUtil.stringToArrayList
        // then splits it into integers.
        String productScopeTypeIdString = (String) entityData.getEntityValueFromDataCollection("ProductScopeTypeIdList",entitry);
        
        List<Integer> productScopeTypeIdList = CSVUtil.stringToArrayList(productScopeTypeIdString);
        Iterator<Integer> typeIterator = productScopeTypeIdList.iterator();
        
        // Columns are created here but loaded only after all rows are added. The row arrays built
        // below must match them position by position.
        DataTable dataTable = new DataTable();
        DataColumnCollection columns = this.createColumns();
        
        while(typeIterator.hasNext())
        {
            Integer productScopeTypeId = typeIterator.next();
            
            // Null entries in the parsed id list are skipped and produce no row.
            if (productScopeTypeId != null)
            {
                // Both fields are overwritten on every iteration. The calculate helpers called
                // later in this iteration read these values, not ones from an earlier type id.
                _productScope = document.getProductscope(productScopeTypeId);
                _productScopeWithCategory = document.getProductScopeWithCategory(productScopeTypeId);
    
                // A type id with no scope on the document yields no row. The table can therefore
                // have fewer rows than requested ids.
                if (_productScope != null)    
                {
                    List<ProductScopeLineElement> productsInScopeList = _productScope.getProductsInScopeList();
                            
                    // Collects every product id in the scope, planned or not.
                    // calculateOrderedCountInListing later uses this list to decide which order
                    // lines fall inside the scope.
                    List<Integer> productIds = new ArrayList<Integer>();
                  
                    // Counts unplanned products that are active on the document
                    int count = 0;
                    for(ProductScopeLineElement i:productsInScopeList)
                    {
                        Integer productId = i.getProductId();
                        productIds.add(productId);
                        // A null isPlanned counts as unplanned. The product must also be active
                        // either on its scope element or according to the document. Example:
                        // elements (planned true), (planned null, active) and (planned false,
                        // inactive, document says inactive) give count 1.
                        if (!(i.getIsPlanned() != null && i.getIsPlanned()) && (i.isActiveOnDocument() || document.isProductActiveOnDocument(productId)))
                        {
                            count++;
                        }
                    }
                        
                    // The computed count replaces whatever product count the scope held before. It
                    // becomes the denominator for all three product percentages below.
                    _productScope.setProductsCount(count);
                            
                    Integer productsCount = _productScope.getProductsCount();
                            
                    // Values are added strictly in the order of createColumns, because loadDataRow
                    // matches them to columns by position.
                    List<Object> entityValues = new ArrayList<Object>();
                            
                    // These stay null when the count is null or zero. The row then carries empty
                    // cells instead of dividing by zero.
                    Integer availabileCountInListingValue = null;
                    String availablePercent = null;
                    Integer availabileOrOrderedCountInListingValue = null;
                    String availabileOrOrderedCountInListingPercent = null;
                    Integer orderedValue = null;
                    String orderedPercent = null;
                            
                    if (productsCount != null && productsCount != 0)
                    {
                        availabileCountInListingValue = this.calculateAvailableCountInListing(document);
	                    // Both operands are cast to float so the ratio keeps its fraction. For
	                    // example, 3 available of 4 gives 0.75 instead of the integer result 0.
	                    // The ratio is then formatted with the "P" pattern.
	                    Float availabilePercentInListingValue = ((float)availabileCountInListingValue / (float)productsCount);
	                    availablePercent = ValueFormatter.formatFloatValue(availabilePercentInListingValue, "P");
	                    
	                    availabileOrOrderedCountInListingValue = this.calculateAvailableOrOrderedCountInListing(document);
	                    Float availabileOrOrderedPercentInListingValue = ((float)availabileOrOrderedCountInListingValue / (float)productsCount);
	                    availabileOrOrderedCountInListingPercent = ValueFormatter.formatFloatValue(availabileOrOrderedPercentInListingValue, "P"); 
	                    
	                    // Ordered lines are matched against productIds gathered above, using the
	                    // same denominator as the availability percentages.
	                    orderedValue = this.calculateOrderedCountInListing(document, productIds);
	                    Float orderedPercentInListingValue = ((float)orderedValue / (float)productsCount);
	                    orderedPercent = ValueFormatter.formatFloatValue(orderedPercentInListingValue, "P"); 
	                    
                    }
                            
                    // The first two values land in the "Name" and "Value" columns purely by
                    // position.
                    entityValues.add(availabileCountInListingValue);
                    entityValues.add(availablePercent);
                            
                    Integer availabileCategoryCountInListingValue = null;
                    Integer productCategoriesCount = null;
                    String availabileCategoryCountInListingPercent = null;
                    Integer orderedCategoriesCountIntListingValue = null;
                    String orderedCategoriesCountInListingPercent = null;
                    Integer availabileOrOrderedCategoryCountInListingValue = null;
                    String availabileOrOrderedCategoryCountInListingPercent = null;
                    
                    // Category statistics are computed only when the document has a category-level
                    // scope for this type id.
                    if (_productScopeWithCategory != null)
                    {
                        productCategoriesCount = _productScopeWithCategory.getProductsCount();
                        // The denominator here is the category scope's stored product count. It is
                        // used as is, not recomputed the way the product count above is.
                        if (productCategoriesCount != null && !productCategoriesCount.equals(0))
                        {
                            availabileCategoryCountInListingValue = this.calculateAvailableCategoriesCountInListing(document);
                            Float availabilePercentInListingValue = ((float)availabileCategoryCountInListingValue / (float)productCategoriesCount);
                            availabileCategoryCountInListingPercent = ValueFormatter.formatFloatValue(availabilePercentInListingValue, "P");
                            
                            orderedCategoriesCountIntListingValue = this.calculateOrderedCategoriesCountInListing(document);
                            Float orderedCategoriesPercentInListingValue = ((float)orderedCategoriesCountIntListingValue / (float)productCategoriesCount);
                            orderedCategoriesCountInListingPercent = ValueFormatter.formatFloatValue(orderedCategoriesPercentInListingValue, "P");

                            availabileOrOrderedCategoryCountInListingValue = this.calculateAvailableOrOrderedCategoriesCountInListing(document);
                            Float availabileOrOrderedCategoryCountInListingPercentValue = ((float)availabileOrOrderedCategoryCountInListingValue / (float)productCategoriesCount);
                            availabileOrOrderedCategoryCountInListingPercent = ValueFormatter.formatFloatValue(availabileOrOrderedCategoryCountInListingPercentValue, "P");
                        }
                    }
                            
                    entityValues.add(availabileCategoryCountInListingValue);
                    entityValues.add(availabileCategoryCountInListingPercent);
                            
                            
                    // Comma-joined names of the scope definitions whose source is the current
                    // _productScope.
                    String listing = this.getDefinitionNameList();
                    entityValues.add(listing);
                            
                    // Counts over every category in the document's category manager, not only
                    // those in this scope. It is computed even when the category scope is null.
                    Integer avaibleCategoriesCount = this.getCategoriesCount(document);
                    // productCategoriesCount is null when there is no category scope, so the
                    // ScopeCategoryCount cell is then empty.
                    entityValues.add(productCategoriesCount);
                    entityValues.add(avaibleCategoriesCount);
                            
                    // Requires the scope to have a product scope type, because its name is read
                    // without a null check.
                    entityValues.add(_productScope.getProductScopeType().getName());
       
                    entityValues.add(availabileOrOrderedCountInListingValue);
                    entityValues.add(availabileOrOrderedCountInListingPercent);
                    entityValues.add(orderedValue);
                    entityValues.add(orderedPercent);
                    entityValues.add(orderedCategoriesCountIntListingValue);
                    entityValues.add(orderedCategoriesCountInListingPercent);
                    entityValues.add(availabileOrOrderedCategoryCountInListingValue);
                    entityValues.add(availabileOrOrderedCategoryCountInListingPercent);
                            
                    // The type id goes last, matching the final ProductScopeTypeId column.
                    entityValues.add(_productScope.getProductScopeTypeId());
            
                        
                    dataTable.loadDataRow(entityValues.toArray());
                }
            }
        }
        
        // Loading columns after the rows leaves the row data intact. Each row's values line up
        // with these 17 columns by index.
        dataTable.loadColumns(columns);

        return new Data(dataTable);
    }
    
    /**
     * Counts categories of the category scope that are available. A pair flagged available by
     * findAvailability counts directly. Any other category counts when a line for one of its
     * products in the availability check document is available. The result is 0 for a
     * BasicDocument without a related check document and for any other document type.
     */
    private int calculateAvailableCategoriesCountInListing(Document document) throws Exception
    {
        // A repository with a null identity is bound to the document so that findAvailability can
        // evaluate this document's scope.
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        productScopeRepository.setDocument(document);
        
        List<ProductScopeLineElement> productsList = _productScopeWithCategory.getProductsInScopeList();
        
        Integer productScopeId = _productScopeWithCategory.getProductScopeId();
        //categories: Pair<categoryId,isAvailable>
        List<Pair<Integer,Boolean>> categories = productScopeRepository.findAvailability(productsList, productScopeId);
        
        int availabileCountInListingValue = 0;
        
        AvailabilityCheckDocument availabilityCheckDocument;

        // A BasicDocument keeps its availability data on a related check document, while an
        // AvailabilityCheckDocument is checked directly.
        if (document instanceof BasicDocument)
        {
            availabilityCheckDocument = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();
                
            if (availabilityCheckDocument != null)
            {
                availabileCountInListingValue = this.sumCategoryAvailabilityForAvailabilityCheckDocument(categories, availabilityCheckDocument);
            }
        }
        else if(document instanceof AvailabilityCheckDocument)
        {
            availabilityCheckDocument = (AvailabilityCheckDocument)document;
            availabileCountInListingValue = this.sumCategoryAvailabilityForAvailabilityCheckDocument(categories, availabilityCheckDocument);
        }
            
        return availabileCountInListingValue;
    }
    
    /**
     * Same counting as the category variant, but per product of _productScope. It is checked with
     * checkDocumentLineAvailability instead of by category membership.
     */
    private int calculateAvailableCountInListing(Document document) throws Exception
    {
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        productScopeRepository.setDocument(document);
        
        List<ProductScopeLineElement> productsList = _productScope.getProductsInScopeList();
        
        Integer productScopeId = _productScope.getProductScopeId();
        //products: Pair<productId,isAvailable>
        List<Pair<Integer,Boolean>> products = productScopeRepository.findAvailability(productsList, productScopeId);
        
        int availabileCountInListingValue = 0;
        
        AvailabilityCheckDocument availabilityCheckDocument;

        if (document instanceof BasicDocument)
        {
            availabilityCheckDocument = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();
                
            if (availabilityCheckDocument != null)
            {
                availabileCountInListingValue = this.sumAvailabilityForAvailabilityCheckDocument(products, availabilityCheckDocument);
            }
        }
        else if(document instanceof AvailabilityCheckDocument)
        {
            availabilityCheckDocument = (AvailabilityCheckDocument)document;
            availabileCountInListingValue = this.sumAvailabilityForAvailabilityCheckDocument(products, availabilityCheckDocument);
        }
            
        return availabileCountInListingValue;
    }
    
    /**
     * Counts categories that are available or ordered. For an AvailabilityCheckDocument no
     * BasicDocument is passed, so only availability can make a category count.
     */
    private int calculateAvailableOrOrderedCategoriesCountInListing(Document document) throws Exception
    {
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        productScopeRepository.setDocument(document);
        
        List<ProductScopeLineElement> productsList = _productScopeWithCategory.getProductsInScopeList();
        
        Integer productScopeId = _productScopeWithCategory.getProductScopeId();
        //categories: Pair<categoryId,isAvailable>
        List<Pair<Integer,Boolean>> categories = productScopeRepository.findAvailability(productsList, productScopeId);
        
        int availabileorOrderedCountInListingValue = 0;
        
        AvailabilityCheckDocument availabilityCheckDocument;

        if (document instanceof BasicDocument)
        {
            availabilityCheckDocument = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();
                
            if (availabilityCheckDocument != null)
            {
                // The cast is safe here because this branch is entered only after the instanceof
                // BasicDocument check.
                availabileorOrderedCountInListingValue = this.sumCategoryOrderedOrAvailable(categories, (BasicDocument)document, availabilityCheckDocument);
            }
        }
        else if(document instanceof AvailabilityCheckDocument)
        {
            availabilityCheckDocument = (AvailabilityCheckDocument)document;
            availabileorOrderedCountInListingValue = this.sumCategoryOrderedOrAvailable(categories, null, availabilityCheckDocument);
        }
            
        return availabileorOrderedCountInListingValue;
    }
    
    /**
     * Counts products of _productScope that are available or ordered. A BasicDocument without a
     * related check document yields 0, even if it has ordered lines.
     */
    private int calculateAvailableOrOrderedCountInListing(Document document) throws Exception
    {
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        productScopeRepository.setDocument(document);
        
        List<ProductScopeLineElement> productsList = _productScope.getProductsInScopeList();
        
        Integer productScopeId = _productScope.getProductScopeId();
        //products: Pair<productId,isAvailable>
        List<Pair<Integer,Boolean>> products = productScopeRepository.findAvailability(productsList, productScopeId);
        
        int availabileAndOrderedCountInListingValue = 0;
        
        AvailabilityCheckDocument availabilityCheckDocument;

        if (document instanceof BasicDocument)
        {
            availabilityCheckDocument = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();
                
            if (availabilityCheckDocument != null)
            {
                availabileAndOrderedCountInListingValue = this.sumAvailabilityOrOrdered(products, (BasicDocument)document, availabilityCheckDocument);
            }
        }
        else if(document instanceof AvailabilityCheckDocument)
        {
            availabilityCheckDocument = (AvailabilityCheckDocument)document;
            availabileAndOrderedCountInListingValue = this.sumAvailabilityOrOrdered(products, null, availabilityCheckDocument);
        }
            
        return availabileAndOrderedCountInListingValue;
    }
    
    /**
     * Counts categories with at least one ordered line. Only the category ids from
     * findAvailability are used; their availability flags are ignored. Documents that are not
     * BasicDocument yield 0.
     */
    private int calculateOrderedCategoriesCountInListing(Document document) throws Exception
    {
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        productScopeRepository.setDocument(document);
        
        List<ProductScopeLineElement> productsList = _productScopeWithCategory.getProductsInScopeList();
        
        Integer productScopeId = _productScopeWithCategory.getProductScopeId();
        //categories: Pair<categoryId,isAvailable>
        List<Pair<Integer,Boolean>> categories = productScopeRepository.findAvailability(productsList, productScopeId);
        
        int orderedCountInListingValue = 0;
        
        if (document instanceof BasicDocument)
        {
            orderedCountInListingValue = this.sumCategoryOrdered(categories, (BasicDocument)document);
        }
            
        return orderedCountInListingValue;
    }
    
    /**
     * Counts lines rather than distinct products. Two lines for the same in-scope product, each
     * with a positive quantity, add 2. Lines with null, zero or negative quantity are ignored, and
     * documents that are not BasicDocument yield 0.
     */
    private int calculateOrderedCountInListing(Document document, List<Integer> productsInScope) throws Exception
    {
        int orderedInListingValue = 0;
        
        if (document instanceof BasicDocument)
        {
            List<BasicDocumentLine> lines = ((BasicDocument)document).getLines();
            Iterator<BasicDocumentLine> lineIterator = lines.iterator();
            while (lineIterator.hasNext())
            {

                BasicDocumentLine line = lineIterator.next();
                
                if (line.getQuantity() != null && line.getQuantity().signum() > 0 && productsInScope.contains(line.getProductId()))
                    orderedInListingValue++;
            }
        }
            
        return orderedInListingValue;
    }
    
    /**
     * Only the first line whose product id matches decides the result, because the loop stops once
     * a match is found. A null availability on that line counts as unavailable, and no matching
     * line gives false.
     */
    private boolean checkDocumentLineAvailability(AvailabilityCheckDocument availabilityCheckDocument, Integer productId)
    {
        boolean isProductSelected = false;
        
        List<AvailabilityCheckDocumentLine> lines = availabilityCheckDocument.getLines();
        Iterator<AvailabilityCheckDocumentLine> lineIterator = lines.iterator();
         
        boolean isAvailable = false;
        
        while (lineIterator.hasNext() && !isProductSelected)
        {
            AvailabilityCheckDocumentLine line = lineIterator.next();

            Integer lineProductId = line.getProductId();
            
            // equals is called on the line's product id, so every line scanned before a match must
            // have a non-null product id.
            isProductSelected = lineProductId.equals(productId);                   
            
            if (isProductSelected)
            {
                if (line.getAvailability() == null)
                    isAvailable = false;
                else
                    isAvailable = line.getAvailability();
            }
        }
        
        return isAvailable;
    }
    
    /**
     * Returns true as soon as any line for a product in the category is available. Unlike the
     * per-product check, a non-available match does not stop the scan. A category unknown to the
     * manager, with a null product list, gives false.
     */
    private boolean checkDocumentLineCategoryAvailability(AvailabilityCheckDocument availabilityCheckDocument, Integer categoryId)
    {
        List<AvailabilityCheckDocumentLine> lines = availabilityCheckDocument.getLines();
        Iterator<AvailabilityCheckDocumentLine> lineIterator = lines.iterator();
         
        // The check document's category manager must be non-null here, because it is used without
        // a check.
        ProductScopeCategoryManager categoryManager = availabilityCheckDocument.getProductScopeCategoryManager();
        List<Integer> productsInCategory = categoryManager.getProductsInCategory(categoryId);
        boolean isAvailable = false;
        
        if (productsInCategory != null)
        {
            while (lineIterator.hasNext() && !isAvailable)
            {
                AvailabilityCheckDocumentLine line = lineIterator.next();

                Integer lineProductId = line.getProductId();
                
                boolean isProductInCategory = productsInCategory.contains(lineProductId);                   
                
                if (isProductInCategory)
                {
                    if (line.getAvailability() == null)
                        isAvailable = false;
                    else
                        isAvailable = line.getAvailability();
                }
            }
        }
        
        return isAvailable;
    }
    
    /**
     * True once any line for a product in the category has a positive quantity. Null or
     * non-positive quantities leave the scan going. sumCategoryOrdered relies on this check.
     */
    private boolean checkDocumentLineCategoryOrder(BasicDocument basicDocument, Integer categoryId) throws Exception
    {
        List<BasicDocumentLine> lines = basicDocument.getLines();
        Iterator<BasicDocumentLine> lineIterator = lines.iterator();
         
        // Requires the BasicDocument to have a category manager. getCategoriesCount guards against
        // a null manager, but this method does not.
        ProductScopeCategoryManager categoryManager = basicDocument.getProductScopeCategoryManager();
        List<Integer> productsInCategory = categoryManager.getProductsInCategory(categoryId);
        boolean isAvailable = false;
        
        if (productsInCategory != null)
        {
            while (lineIterator.hasNext() && !isAvailable)
            {
                BasicDocumentLine line = lineIterator.next();

                Integer lineProductId = line.getProductId();
                
                boolean isProductInCategory = productsInCategory.contains(lineProductId);                   
                
                if (isProductInCategory)
                {
                    if (line.getQuantity() == null)
                        isAvailable = false;
                    else if (line.getQuantity().signum() > 0)
                            isAvailable = true;
                    else
                        isAvailable =false;
                }
            }
        }
        
        return isAvailable;
    }
    
    /**
     * Applies the same positive-quantity rule per category as checkDocumentLineCategoryOrder. This
     * variant is the one used by sumCategoryOrderedOrAvailable.
     */
    private boolean checkDocumentLineCategoryOrdered(BasicDocument basicDocument, Integer categoryId) throws Exception
    {
        List<BasicDocumentLine> lines = basicDocument.getLines();
        Iterator<BasicDocumentLine> lineIterator = lines.iterator();
         
        ProductScopeCategoryManager categoryManager = basicDocument.getProductScopeCategoryManager();
        List<Integer> productsInCategory = categoryManager.getProductsInCategory(categoryId);
        boolean isOrdered = false;
        
        if (productsInCategory != null)
        {
            while (lineIterator.hasNext() && !isOrdered)
            {
                BasicDocumentLine line = lineIterator.next();

                Integer lineProductId = line.getProductId();
                
                boolean isProductInCategory = productsInCategory.contains(lineProductId);                   
                
                if (isProductInCategory)
                {
                    if (line.getQuantity() == null)
                        isOrdered = false;
                    else if (line.getQuantity().signum() > 0)
                            isOrdered = true;
                    else
                        isOrdered =false;
                }
            }
        }
        
        return isOrdered;
    }
        
    /**
     * Only the first line with the matching product id is examined. A positive quantity there
     * means ordered, and a null or non-positive quantity means not ordered, even if a later line
     * for that product has a positive quantity.
     */
    private boolean checkDocumentLineOrdered(BasicDocument basicDocument, Integer productId) throws Exception
    {
        boolean isProductSelected = false;
        
        List<BasicDocumentLine> lines = basicDocument.getLines();
        Iterator<BasicDocumentLine> lineIterator = lines.iterator();
         
        boolean isOrdered = false;
        
        while (lineIterator.hasNext() && !isProductSelected)
        {
            BasicDocumentLine line = lineIterator.next();

            Integer lineProductId = line.getProductId();
            
            isProductSelected = lineProductId.equals(productId);                   
            
            if (isProductSelected && line.getQuantity() != null)
            {
                if (line.getQuantity().signum() > 0)
                    isOrdered = true;
                else
                    isOrdered =false;
            }
        }
        
        return isOrdered;
    }
    
    /**
     * Defines the 17 result columns. Their order must stay identical to the order in which getData
     * adds values to each row.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();
        
        DataColumn column = new DataColumn("Name");
        columns.add(column);
        
        DataColumn column1 = new DataColumn("Value");
        columns.add(column1);
        
        DataColumn column2 = new DataColumn("AvailableCategoryCount");
        columns.add(column2);
        
        DataColumn column3 = new DataColumn("AvailableCategoryPercentage");
        columns.add(column3);
        
        DataColumn column4 = new DataColumn("Listing");
        columns.add(column4);
        
        DataColumn column5 = new DataColumn("ScopeCategoryCount");
        columns.add(column5);
        
        DataColumn column6 = new DataColumn("AvailableAllCategoriesCount");
        columns.add(column6);
        
        DataColumn column7 = new DataColumn("ProductScopeTypeName");
        columns.add(column7);
        
        DataColumn column8 = new DataColumn("AvailableOrOrderedCount");
        columns.add(column8);
        
        DataColumn column9 = new DataColumn("AvailableOrOrderedPercentage");
        columns.add(column9);
        
        DataColumn column10 = new DataColumn("OrderedCount");
        columns.add(column10);
        
        DataColumn column11 = new DataColumn("OrderedPercentage");
        columns.add(column11);
        
        DataColumn column12 = new DataColumn("OrderedCategoryCount");
        columns.add(column12);
        
        DataColumn column13 = new DataColumn("OrderedCategoryPercentage");
        columns.add(column13);
        
        DataColumn column14 = new DataColumn("AvailableOrOrderedCategoryCount");
        columns.add(column14);
        
        DataColumn column15 = new DataColumn("AvailableOrOrderedCategoryPercentage");
        columns.add(column15);
        
        DataColumn column16 = new DataColumn("ProductScopeTypeId");
        columns.add(column16);
        return columns;
    }
    
    /**
     * Counts category ids in the manager's status map that have an available line in the relevant
     * check document. The map's Boolean values themselves are not read. The result is 0 with no
     * manager, for a BasicDocument without a related check document, or for other document types.
     */
    private Integer getCategoriesCount(Document document)
    {
        Integer result = 0;
        
        ProductScopeCategoryManager productScopeCategoryManager = document.getProductScopeCategoryManager();
        
        if (productScopeCategoryManager != null)
        {
            Map<Integer, Boolean> categoriesStatus = productScopeCategoryManager.getCategoriesStatus();
            Set<Integer> keySet = categoriesStatus.keySet();
            
            if (document instanceof BasicDocument)
            {
                AvailabilityCheckDocument availabilityCheckDocument = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();
                
                if (availabilityCheckDocument != null)
                {
                	for (Integer key : keySet)
                    {
                        if (this.checkDocumentLineCategoryAvailability(availabilityCheckDocument, key))
                        {
                            result = result + 1;
                        }
                    }
                    
                    // Returning here gives the same value as falling through to the final return.
                    return result;
                }
            }
            else if (document instanceof AvailabilityCheckDocument)
            {
                AvailabilityCheckDocument availabilityCheckDocument = (AvailabilityCheckDocument)document;

                for (Integer key : keySet)
                {
                    if (this.checkDocumentLineCategoryAvailability(availabilityCheckDocument, key))
                    {
                        result = result + 1;
                    }
                }
            }
        }  
        
        return result;
    }
    
    /**
     * Joins the scope definition names with ", ". For example, definitions "A" and "B" produce "A,
     * B", and no definitions produce "".
     */
    private String getDefinitionNameList() throws Exception
    {
        // Built with a null identity, like the other helper repositories, and used only for its
        // findByScopeSource lookup.
        ProductScopeDefinitionRepository definitionRepository = new ProductScopeDefinitionRepository(null);
        
        List<ProductScopeDefinition> scopeDefinitionList = definitionRepository
                .findByScopeSource(_productScope.getProductScopeId());
        
        StringBuilder listingBuilder = new StringBuilder();
      
        for(ProductScopeDefinition definition: scopeDefinitionList)
        {        
            listingBuilder.append(definition.getName());
            listingBuilder.append(", ");
        }
        
        // Drops the trailing separator
        String listing = listingBuilder.length() >= 2 ? listingBuilder.substring(0, listingBuilder.length() - 2 ) : "";
                
        return listing;
    }
    
    /**
     * Starts from the availability flags of findAvailability and rescues unflagged products from
     * the check document. Example: pairs (10,true), (11,false), (12,false) with an available line
     * for 11 give 2. Each flag is unboxed, so findAvailability must not return a null flag.
     */
    private int sumAvailabilityForAvailabilityCheckDocument(List<Pair<Integer,Boolean>> products, AvailabilityCheckDocument availabilityCheckDocument)
    {
        int availabilitySum = 0;
        
        Iterator<Pair<Integer, Boolean>> iterator = products.iterator();
        
        while(iterator.hasNext())
        {
            Pair<Integer, Boolean> productAvailable = iterator.next();
            
            Boolean isAvailable = productAvailable.second;
            
            if (isAvailable)
            {
                availabilitySum++;
            }
            else
            {
                Integer productId = productAvailable.first;
                
                if (this.checkDocumentLineAvailability(availabilityCheckDocument, productId))
                {
                    availabilitySum++;
                }
            }
        }
        
        return availabilitySum ;
    }
    
    /**
     * A product counts when it is flagged available, has an available line in the check document,
     * or, when a BasicDocument is given, is ordered on it. Passing a null BasicDocument limits the
     * count to availability alone.
     */
    private int sumAvailabilityOrOrdered(List<Pair<Integer,Boolean>> products, BasicDocument basicDocument, AvailabilityCheckDocument availabilityCheckDocument) throws Exception
    {
        int availableOrOrderedSum = 0;
        
        Iterator<Pair<Integer, Boolean>> iterator = products.iterator();
        
        Boolean isOrdered = false;
        
        while(iterator.hasNext())
        {
            Pair<Integer, Boolean> productAvailable = iterator.next();
            
            Integer productId = productAvailable.first;
                
            Boolean isAvailable = productAvailable.second;
            
            if (!isAvailable)
            {
                isAvailable = this.checkDocumentLineAvailability(availabilityCheckDocument, productId);
                if (!isAvailable && basicDocument != null)
                {
                    isOrdered = checkDocumentLineOrdered(basicDocument, productId);
                }
            }    
            
            if (isAvailable || isOrdered)
            {
                availableOrOrderedSum++;
            }
        }
        
        return availableOrOrderedSum ;
    }
    
    /**
     * Category version of the availability sum. An unflagged category counts when any of its
     * products has an available line in the check document.
     */
    private int sumCategoryAvailabilityForAvailabilityCheckDocument(List<Pair<Integer,Boolean>> categories, AvailabilityCheckDocument availabilityCheckDocument)
    {
        int availabilitySum = 0;
        
        Iterator<Pair<Integer, Boolean>> iterator = categories.iterator();
        
        while(iterator.hasNext())
        {
            Pair<Integer, Boolean> productAvailable = iterator.next();
            
            Boolean isAvailable = productAvailable.second;
            
            if (isAvailable)
            {
                availabilitySum++;
            }
            else
            {
                Integer categoryId = productAvailable.first;
                
                if (this.checkDocumentLineCategoryAvailability(availabilityCheckDocument, categoryId))
                {
                    availabilitySum++;
                }
            }
        }
        
        return availabilitySum ;
    }
    
    /**
     * Counts categories that have at least one ordered line on the BasicDocument. Despite the
     * variable name, the availability flags are not consulted.
     */
    private int sumCategoryOrdered(List<Pair<Integer,Boolean>> categories, BasicDocument basicDocument) throws Exception
    {
        int availabilitySum = 0;
        
        Iterator<Pair<Integer, Boolean>> iterator = categories.iterator();
        
        while(iterator.hasNext())
        {
            Pair<Integer, Boolean> productAvailable = iterator.next();
            
            Integer categoryId = productAvailable.first;

            boolean isOrdered = this.checkDocumentLineCategoryOrder(basicDocument, categoryId);
                
            if (isOrdered)
            {
                availabilitySum++;
            }
        }

        
        return availabilitySum ;
    }
    
    /**
     * Category version of the available-or-ordered sum. The order check against the BasicDocument
     * runs only when availability is false and a BasicDocument was supplied.
     */
    private int sumCategoryOrderedOrAvailable(List<Pair<Integer,Boolean>> categories, BasicDocument basicDocument, AvailabilityCheckDocument availabilityCheckDocument) throws Exception
    {
        int availableOrOrderedSum = 0;
        
        Iterator<Pair<Integer, Boolean>> iterator = categories.iterator();
        
        Boolean isOrdered = false;
        
        while(iterator.hasNext())
        {
            Pair<Integer, Boolean> productAvailable = iterator.next();
            
            Boolean isAvailable = productAvailable.second;
            
            if (!isAvailable)
            {
                Integer categoryId = productAvailable.first;
                
                isAvailable = this.checkDocumentLineCategoryAvailability(availabilityCheckDocument, categoryId);
                
                if (!isAvailable && basicDocument != null)
                {
                    isOrdered = this.checkDocumentLineCategoryOrdered(basicDocument, categoryId);
                }
            }    
            
            if (isAvailable || isOrdered)
            {
                availableOrOrderedSum++;
            }
        }
        
        return availableOrOrderedSum ;
    }

}
