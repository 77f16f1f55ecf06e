/*
 * Answers product queries from an HTML page: each public method that takes a callId builds a JSON
 * object, JSON array or string and sends it back through returnFunctionResult. An HTMLException
 * becomes the error text, any other exception is only logged with no error text, and a null result
 * is replaced by an empty value. The "base product" methods read a Product and the "product"
 * methods read a ProductCatalogEntry; both take the entity from the context when the id is null,
 * or from the entity cache together with a party role id otherwise. Product lists come from
 * ProductRepository, widened by QueryHooks for identifier columns, attribute columns and
 * hand-built binary-value joins, and each row becomes JSON through an inner converter that checks
 * action availability for the client party role. The open methods return nothing and only show
 * product, catalog or presentation views.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.QueryHookProvider;
import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.attribute.Threshold;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.domain.entity.document.ProductInfo;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.domain.entity.product.ProductCatalog;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.product.ProductComponent;
import mobile.touch.domain.entity.product.ProductIdentifier;
import mobile.touch.domain.entity.product.ProductRelationship;
import mobile.touch.domain.entity.product.ProductType;
import mobile.touch.domain.entity.product.SalesTaxPolicy;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeAssignmentRepository;
import mobile.touch.repository.attribute.ThresholdRepository;
import mobile.touch.repository.product.ProductCatalogRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.product.ProductTypeRepository;
import mobile.touch.repository.task.AvailabilityChecker;
import mobile.touch.service.ThresholdService;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.IDataRowToJSON;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.DynamicColumnsManager;
import neon.core.IGlobalDataProvider;
import neon.core.QueryHook;
import neon.core.Table;
import neon.core.TableData;
import neon.core.repository.RepositoryQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides its own methods, the class keeps two pieces of state between calls: the lazily created
 * product repository and the row converter for product lists, whose column-name list and
 * availability cache outlive a single getProducts call until its reset is run.
 */
@SuppressWarnings("unused")
public class HTMLHelperProduct extends HTMLHelper
{
    /**
     * Key under which getProductCatalogId looks for the catalog id in the context data; it is
     * consulted before the offer presentation fallback.
     */
    private static final EntityField FieldProductCatalogId = new EntityField(EntityType.ProductCatalog.getEntity(),
            "ProductCatalogId");


    /**
     * Stays null until getDocumentProductRepository first runs and is then reused; within this
     * class only getProductThresholdSetId reaches it, while the product list code builds fresh
     * ProductRepository instances instead.
     */
    private ProductRepository _productRepository;

    /**
     * Does no setup of its own beyond the base class, so the repository field and the row
     * converter's caches start empty.
     */
    public HTMLHelperProduct(@NonNull IGlobalDataProvider globalDataProvider,
                             @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
    {
        super(globalDataProvider, window, javaScriptToNativeBridge);
    }

    /**
     * One-argument call resolves to the private getBaseProduct overload. When neither productId
     * nor the context yields a product, the HTMLException text "Product not found" is returned as
     * the error with an empty object; any other exception is logged, the error stays null and the
     * page still gets an empty object.
     */
    public void getBaseProduct(int callId, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getBaseProduct(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        // Reaching here with null means the builder threw before assigning, so the page always
        // receives a JSON object rather than null, whether or not an error string accompanies it.
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns the additional facts defined on the product's type for this product, keyed by fact
     * definition id; a missing product yields the "Product not found" error and an empty object.
     */
    public void getBaseProductAdditionalFacts(int callId, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getBaseProductAdditionalFacts(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);

    }

    /**
     * Argument order here (productId, attributeId, isThumb) differs from the private builder
     * (productId, isThumb, attributeId); passing the attribute id boxed makes the builder take its
     * single-attribute branch.
     */
    public void getBaseProductBinaryFeature(int callId, Integer productId, int attributeId, int isThumb)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            // With a non-null attribute id the builder appends exactly one entry and applies no
            // binary-type filter, so element 0 is whatever that attribute converts to, whether or
            // not it is binary.
            JSONArray jsonArray = getBaseProductBinaryFeatures(productId, isThumb, Integer.valueOf(attributeId));
            // Only an empty array leaves result null here, which then falls back to an empty
            // object below.
            if (jsonArray.length() > 0)
                result = (JSONObject)jsonArray.get(0);

        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Passing null as the attribute id makes the builder loop over every attribute and keep only
     * Binary, BinaryCollection, Photo and PhotoCollection values; isThumb equal to 1 asks for
     * thumbnails, any other value for full files.
     */
    public void getBaseProductBinaryFeatures(int callId, Integer productId, int isThumb)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getBaseProductBinaryFeatures(productId, isThumb, null);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Lists the base product's components as objects with productId, name, unit and quantity; a
     * product with no components yields an empty array.
     */
    public void getBaseProductComponents(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getBaseProductComponents(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Combines the base product object with binary features, units, relationships and components
     * under extra keys, so the page gets everything in a single round trip.
     */
    public void getBaseProductData(int callId, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            //dane produktu bazowego
            result = getBaseProduct(productId);

            //zasoby binarne
            JSONArray binaryFeatures = getBaseProductBinaryFeatures(productId, 0, null);
            // Each of these helpers resolves the product again through getProductEntity. If one of
            // them throws, result already holds the base object, so the page receives that partly
            // filled object together with the error text when it was an HTMLException.
            JSONArray units = getBaseProductUnits(productId);
            JSONObject relationships = getBaseProductRelationships(productId);
            JSONArray components = getBaseProductComponents(productId);

            // The extra arrays are attached only after every helper has returned, so a failure in
            // any helper means none of the four keys is added.
            putValueIntoJSONObject(result, "binaryFeatures", binaryFeatures);
            putValueIntoJSONObject(result, "units", units);
            putValueIntoJSONObject(result, "relationships", relationships);
            putValueIntoJSONObject(result, "components", components);

        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * The page passes featureId and isThumbValue before productId, while the private builder
     * expects productId first; a feature id the product lacks gives an empty object rather than an
     * error.
     */
    public void getBaseProductFeature(int callId, int featureId, int isThumbValue, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getBaseProductFeature(productId, featureId, isThumbValue);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * attributeId comes before productId here, matching the page's call order rather than that of
     * the private builder.
     */
    public void getBaseProductFeatureAdditionalFacts(int callId, int attributeId, Integer productId)
    {
        JSONObject result = null;
        String error = null;

        try
        {
            result = getBaseProductFeatureAdditionalFacts(productId, attributeId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns every non-binary, non-HTML attribute of the base product as JSON; binary and photo
     * values are left to the binary-feature calls.
     */
    public void getBaseProductFeatures(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getBaseProductFeatures(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns the base product's identifiers, each as id (identifier type), typeName and value.
     */
    public void getBaseProductIdentifiers(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getBaseProductIdentifiers(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Reads the name straight from the resolved entity; a null name is sent as an empty string
     * instead of null.
     */
    public void getBaseProductName(int callId, Integer productId)
    {
        String result = null;
        String error = null;
        try
        {
            Product product = getProductEntity(productId);
            result = product.getName();
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = "";
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns an object keyed by relationship type id, each entry listing the related products;
     * base relationships are not restricted to a catalog because the builder passes catalog id 0.
     */
    public void getBaseProductRelationships(int callId, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getBaseProductRelationships(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Same flow as getBaseProductName but with the short name; a null value becomes an empty
     * string.
     */
    public void getBaseProductShortName(int callId, Integer productId)
    {
        String result = null;
        String error = null;
        try
        {
            Product product = getProductEntity(productId);
            result = product.getShortName();
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = "";
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns the base product's units, including the unitMultiplicationModeId key that the
     * catalog-entry variant does not send.
     */
    public void getBaseProductUnits(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getBaseProductUnits(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Creates the repository from the factory on the first call and returns the same instance
     * afterwards, so repeated threshold lookups do not go back to the factory.
     */
    public ProductRepository getDocumentProductRepository() throws Exception
    {
        if (_productRepository == null)
        {
            _productRepository = (ProductRepository)RepositoryFactory.getInstance().
                    getEntityRepository(EntityType.Product.getValue());
        }
        return _productRepository;
    }

    /**
     * Takes a catalog entry id. Facts are looked up for the catalog and entry first, then for the
     * product type and product only if that first lookup found nothing.
     */
    public void getProductAdditionalFacts(int callId, Integer productCatalogEntryId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getProductAdditionalFacts(productCatalogEntryId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * isThumb is passed before productId here; productId is handed on as a catalog entry id and
     * resolved as a ProductCatalogEntry.
     */
    public void getProductBinaryFeatures(int callId, int isThumb, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProductBinaryFeatures(productId, isThumb);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Unlike most callers, the result object is created before the lookup. If an exception is
     * thrown after some keys were written, the partly filled object is still sent; on an
     * HTMLException the error text goes with it.
     */
    public void getProductCatalog(int callId, int productCatalogId)
    {
        JSONObject result = new JSONObject();
        String error = null;
        try
        {
            // The identity key "productCatalogId" names the field the repository's find matches
            // on, and a fresh repository with a null argument is built on every call.
            EntityIdentity entityIdentity = new EntityIdentity("productCatalogId", productCatalogId);
            ProductCatalogRepository repo = new ProductCatalogRepository(null);
            ProductCatalog productCatalog = (ProductCatalog) repo.find(entityIdentity);
            putValueIntoJSONObject(result, "productCatalogId", productCatalogId);
            putValueIntoJSONObject(result, "name", productCatalog.getName());
            putValueIntoJSONObject(result, "description", productCatalog.getDescription());
            putValueIntoJSONObject(result, "containsProductTypeId", productCatalog.getContainsProductTypeId());
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns the catalog entry object built by getProductCatalogEntry, including its features,
     * identifiers, threshold set id and, when a policy is found, sales tax data.
     */
    public void getProductCatalogEntry(int callId, Integer productCatalogEntryId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getProductCatalogEntry(productCatalogEntryId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Components are read from the catalog entry rather than the base product, in the same JSON
     * shape as the base-product variant.
     */
    public void getProductComponents(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProductComponents(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Catalog-entry counterpart of getBaseProductData that also attaches price lists; the same
     * catalog entry id is passed to every helper, whatever their parameter names.
     */
    public void getProductData(int callId, Integer productCatalogEntryId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            //dane produktu w katalogu
            result = getProductCatalogEntry(productCatalogEntryId);

            //zasoby binarne
            JSONArray binaryFeatures = getProductBinaryFeatures(productCatalogEntryId, 0);
            // As in getBaseProductData, each helper resolves the entry again, and a failure after
            // getProductCatalogEntry leaves the page with the entry object but without any of the
            // five extra keys.
            JSONArray units = getProductUnits(productCatalogEntryId);
            JSONObject prices = getProductPriceList(productCatalogEntryId);
            JSONObject relationships = getProductRelationships(productCatalogEntryId);
            JSONArray components = getProductComponents(productCatalogEntryId);

            putValueIntoJSONObject(result, "binaryFeatures", binaryFeatures);
            putValueIntoJSONObject(result, "units", units);
            putValueIntoJSONObject(result, "prices", prices);
            putValueIntoJSONObject(result, "relationships", relationships);
            putValueIntoJSONObject(result, "components", components);

        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Page order is featureId, isThumbValue, productId; an isThumbValue of 1 returns thumbnail
     * data for binary attributes, and an unknown feature id gives an empty object.
     */
    public void getProductFeature(int callId, int featureId, int isThumbValue, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getProductFeature(productId, featureId, isThumbValue);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Delegates to the builder that may redirect the fact lookup to a source attribute when the
     * attribute takes its values from another attribute.
     */
    public void getProductFeatureAdditionalFacts(int callId, int attributeId, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getProductFeatureAdditionalFacts(productId, attributeId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns the catalog entry's non-binary, non-HTML attributes as JSON features.
     */
    public void getProductFeatures(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProductFeatures(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns the catalog entry's identifiers in the same id, typeName and value shape as the
     * base-product variant.
     */
    public void getProductIdentifiers(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProductIdentifiers(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Despite the parameter name, the value is used as a catalog entry id, and the name sent is
     * the catalog name, not the base product name.
     */
    public void getProductName(int callId, Integer productId)
    {
        String result = null;
        String error = null;
        try
        {
            ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
            result = productCatalogEntry.getProductCatalogName();
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = "";
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns every price list of the catalog entry, keyed by list id, each holding its prices
     * grouped by price type.
     */
    public void getProductPriceList(int callId, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getProductPriceList(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Relationships are restricted to the entry's own catalog, unlike the base-product variant,
     * which passes 0.
     */
    public void getProductRelationships(int callId, Integer productId)
    {
        JSONObject result = null;
        String error = null;
        try
        {
            result = getProductRelationships(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONObject();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Sends the catalog short name of the entry, or an empty string when it is null.
     */
    public void getProductShortName(int callId, Integer productId)
    {
        String result = null;
        String error = null;
        try
        {
            ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
            result = productCatalogEntry.getProductCatalogShortName();
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = "";
        returnFunctionResult(callId, result, error);
    }

    /**
     * Built like getProductCatalog: the object exists before the lookup, so an exception partway
     * still sends whatever keys were already written.
     */
    public void getProductType(int callId, int productTypeId)
    {
        JSONObject result = new JSONObject();
        String error = null;
        try
        {
            EntityIdentity entityIdentity = new EntityIdentity("productTypeId", productTypeId);
            ProductTypeRepository repo = new ProductTypeRepository(null);
            ProductType productType = (ProductType) repo.find(entityIdentity);
            putValueIntoJSONObject(result, "productTypeId", productTypeId);
            putValueIntoJSONObject(result, "name", productType.getName());
            putValueIntoJSONObject(result, "description", productType.getDescription());
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        returnFunctionResult(callId, result, error);
    }

    /**
     * Catalog-entry units omit unitMultiplicationModeId, so pages that rely on that key must use
     * the base-product call.
     */
    public void getProductUnits(int callId, Integer productId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProductUnits(productId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns the product list with attribute and identifier columns included whenever a catalog
     * id can be found.
     */
    public void getProducts(int callId, int withThumbnailsValue)
    {
        // Only the value 1 turns thumbnails on; 0, 2 or any other number gives full file names for
        // binary attributes.
        boolean withThumbnails = withThumbnailsValue == 1 ? true : false;
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProducts(withThumbnails, true, null);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * includeAttributes false with a null attribute id means no query hooks are merged in, so the
     * list carries only the columns the repository returns by default.
     */
    public void getProductsBaseInformation(int callId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProducts(false, false, null);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Restricts the attribute columns to the single attribute given and then renames its columns
     * to value and value_color for the page; isThumb equal to 1 selects thumbnails.
     */
    public void getProductsWithBinaryFeature(int callId, int attributeId, int isThumb)
    {
        boolean isThumbnail = isThumb == 1;
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProducts(isThumbnail, true, attributeId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Same as getProductsWithBinaryFeature but always with full file names, since thumbnails are
     * fixed to false.
     */
    public void getProductsWithFeature(int callId, int attributeId)
    {
        JSONArray result = null;
        String error = null;
        try
        {
            result = getProducts(false, true, attributeId);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        if (result == null)
            result = new JSONArray();
        returnFunctionResult(callId, result, error);
    }

    /**
     * Sends the set's id and name plus one entry per threshold value from ThresholdService.
     * Because the result is created up front, an exception mid-loop still returns the thresholds
     * collected so far, minus the "thresholds" key.
     */
    public void getThresholdSet(int callId, int thresholdSetId)
    {
        JSONObject result = new JSONObject();
        String error = null;
        try
        {
            // The repository is fetched from the factory on each call and only serves to read the
            // set's name.
            ThresholdRepository repository = (ThresholdRepository) RepositoryFactory.getInstance().
                    getEntityRepository(EntityType.Threshold.getEntity());
            String thresholdSetName = repository.getThresholdSetName(thresholdSetId);

            putValueIntoJSONObject(result, "id", thresholdSetId);
            putValueIntoJSONObject(result, "name", thresholdSetName);
            JSONArray thresholdsArray = new JSONArray();
            // Each pair supplies a threshold id in first and its minimum value in second; a null
            // list leaves the "thresholds" array empty rather than missing.
            List<Pair<Integer, BigDecimal>> values = ThresholdService.getInstance().getThresholdValues(thresholdSetId,
                    EntityType.Threshold.getValue(), null, true);

            if (values != null)
            {
                for (Pair<Integer, BigDecimal> thresholdElement : values)
                {
                    JSONObject thresholdJSON = new JSONObject();
                    // The pair's first value is used to load the Threshold so its id, name and
                    // colour can be written next to the pair's value.
                    Threshold threshold = Threshold.find(thresholdElement.first);
                    putValueIntoJSONObject(thresholdJSON, "id", threshold.getThresholdId());
                    putValueIntoJSONObject(thresholdJSON, "name", threshold.getName());
                    putValueIntoJSONObject(thresholdJSON, "minThresholdValue", thresholdElement.second);
                    // The stored RGB integer is turned into a hex string by the base helper before
                    // it is sent, so the page receives text rather than a number.
                    String color = convertIntToHex(threshold.getColorRGB());
                    putValueIntoJSONObject(thresholdJSON, "colorRGB", color);

                    thresholdsArray.put(thresholdJSON);
                }
            }
            putValueIntoJSONObject(result, "thresholds", thresholdsArray);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
        returnFunctionResult(callId, result, error);
    }

    /**
     * Returns nothing to the page; the party role id read from the context is passed on so the
     * card view knows which role it is shown for.
     */
    public void openProductCard(Integer productId)
    {
        try
        {
            // Only a LibraryException is caught here, so any other exception from the context read
            // or the view call reaches the caller.
            Integer partyRoleId = (Integer)_contextData.getValue(EntityType.PartyRole.getEntity(), "Id");
            ContainerViewHelper.showProductCardView(getWindowContext(), productId, null, partyRoleId);
        }
        catch (LibraryException ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    /**
     * Decides between the catalog card and the presentation selector: the card is shown when the
     * entry has no HTML presentation or when that presentation has no valid values.
     */
    public void openProductInCatalogCard(Integer productCatalogEntryId)
    {
        try
        {
            ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
            Integer partyRoleId = (Integer)_contextData.getValue(EntityType.PartyRole.getEntity(), "Id");
            // The party role must be set on the entry before getHTMLPresentation is read, since
            // the presentation is taken from this same entry object.
            productCatalogEntry.setMultimediaVisibilityPartyRoleId(partyRoleId);
            AttributeHTMLValue htmlValue = productCatalogEntry.getHTMLPresentation();
            if (htmlValue == null || htmlValue.getAllValidValues().isEmpty())
            {
                ContainerViewHelper.showProductCatalogCardView(getWindowContext(), productCatalogEntryId, partyRoleId);
            }
            else
            {
                ContainerViewHelper.showPresentationSelector(getWindowContext(), productCatalogEntry);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    /**
     * Works only on the catalog entry in the context, because a null id is passed. When the
     * attribute is missing, is not an HTML value or has no valid values, nothing happens and
     * nothing is logged.
     */
    public void openProductPresentation(int atrybuteId)
    {
        try
        {
            ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(null);
            Map<Integer, AttributeValue> allAttributes = productCatalogEntry.getAllAttributes();
            AttributeValue value = allAttributes.get(atrybuteId);
            // instanceof is also false for null, so an attribute id absent from the map falls
            // through quietly.
            if(value instanceof AttributeHTMLValue)
            {
                AttributeHTMLValue HTMLValue = (AttributeHTMLValue)value;
                if(!HTMLValue.getAllValidValues().isEmpty())
                {
                    // The chosen HTML value is stored on the entry before the selector is shown,
                    // so the selector works from that attribute rather than the entry's default
                    // presentation.
                    productCatalogEntry.setHtmlPresentation(HTMLValue);
                    ContainerViewHelper.showPresentationSelector(getWindowContext(), productCatalogEntry);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }



    /**
     * Reads attributeInfo as [0] attribute id, [1] value type (used by the caller) and [2] owning
     * entity type. It builds a column mapping "attr_" followed by DynamicColumnsManager's mapping
     * and a source text made of the owner's type value, '_' and the attribute's source text.
     */
    private DynamicColumnProperties createDynamicColumnPropertiesForAttribute(Object[] attributeInfo)
    {
        Integer attributeId = (Integer)attributeInfo[0];
        EntityType entityType = (EntityType)attributeInfo[2];

        Integer entityId;
        // Attributes assigned to a catalog are read from catalog entries, while all other owners,
        // such as product types, are read from products; the chosen id becomes the properties'
        // value entity.
        if (entityType.equals(EntityType.ProductCatalog))
        {
            entityId = EntityType.ProductCatalogEntry.getValue();
        }
        else
        {
            entityId = EntityType.Product.getValue();
        }
        // _tmpBuilder is shared across the helper, so it is cleared before each string is built
        // and again at the end, leaving no text behind for the next user.
        _tmpBuilder.setLength(0);
        _tmpBuilder.append("attr_");
        _tmpBuilder.append(DynamicColumnsManager.getDynamicColumnMapping(entityType.getValue(), attributeId, true));
        String customMapping = _tmpBuilder.toString();
        _tmpBuilder.setLength(0);
        // The owner's type value prefixes the source text, so the same attribute assigned both to
        // a catalog and to a product type gives two distinct column sources instead of clashing.
        _tmpBuilder.append(entityType.getValue());
        _tmpBuilder.append('_');
        _tmpBuilder.append(DynamicColumnsManager.getSourceElementIdText(attributeId));
        String customSourceElementIdText = _tmpBuilder.toString();
        _tmpBuilder.setLength(0);
        DynamicColumnProperties result = new DynamicColumnProperties(EntityType.Attribute.getValue(), attributeId,
                entityId, customMapping, customSourceElementIdText);
        return result;
    }


    /**
     * Builds a hook with two left outer joins, one to the attribute value row of the attribute for
     * the current entity row and one to a binary-values view, and selects a single column whose
     * mapping ends in "_binary".
     */
    private QueryHook createHookForBinaryAttribute(DynamicColumnProperties properties,
                                                   AttributeValueType valueType, boolean withThumbnails) throws LibraryException
    {
        Integer sourceElementId = properties.getSourceElementId();
        Integer valueId = properties.getValueId();
        String sourceElementIdText = DynamicColumnsManager.getSourceElementIdText(properties);
        // The table of the value entity supplies the alias and primary key that tie each attribute
        // value row to the product or catalog entry row in the outer query.
        Table table = TableData.getEntityTableInfo(valueId);
        String tableAlias = table.getAlias();
        String primaryKey = table.getPrimaryKeyName();
        String fieldMapping;
        String queryReplacement;
        // Thumbnails read the .Thumbnails field from the thumbnails view, full files read the
        // .FileNames field from the files view; the choice applies to every binary attribute in
        // one list request.
        if (withThumbnails)
        {
            fieldMapping = ".Thumbnails";
            queryReplacement = "dbo_AttributeBinaryValuesThumbnailsVV";
        }
        else
        {
            fieldMapping = ".FileNames";
            queryReplacement = "dbo_AttributeBinaryValuesFilesVV";
        }
        // Aliases get the source element text as a suffix, for example _atv_ plus that text, so
        // several binary attributes can be joined into the same query without alias collisions.
        StringBuilder selectBinaryValueQueryBuilder = new StringBuilder();
        selectBinaryValueQueryBuilder.append("left outer join dbo_AttributeValue _atv_");
        selectBinaryValueQueryBuilder.append(sourceElementIdText);
        selectBinaryValueQueryBuilder.append(" on _atv_");
        selectBinaryValueQueryBuilder.append(sourceElementIdText);
        selectBinaryValueQueryBuilder.append(".AttributeId = ");
        selectBinaryValueQueryBuilder.append(sourceElementId);
        selectBinaryValueQueryBuilder.append(" and _atv_");
        selectBinaryValueQueryBuilder.append(sourceElementIdText);
        selectBinaryValueQueryBuilder.append(".EntityId = ");
        selectBinaryValueQueryBuilder.append(valueId);
        selectBinaryValueQueryBuilder.append(" and _atv_");
        selectBinaryValueQueryBuilder.append(sourceElementIdText);
        selectBinaryValueQueryBuilder.append(".EntityElementId = ");
        selectBinaryValueQueryBuilder.append(tableAlias);
        selectBinaryValueQueryBuilder.append(".");
        selectBinaryValueQueryBuilder.append(primaryKey);
        selectBinaryValueQueryBuilder.append("\n");
        // The view name is written here as a marker and filled in after the text is built, so the
        // same join text serves both the thumbnails and the files variant.
        selectBinaryValueQueryBuilder.append("left outer join #dbo_AttributeBinaryValuesVV# _atvbv_");
        selectBinaryValueQueryBuilder.append(sourceElementIdText);
        selectBinaryValueQueryBuilder.append(" on _atvbv_");
        selectBinaryValueQueryBuilder.append(sourceElementIdText);
        selectBinaryValueQueryBuilder.append(".AttributeValueId = _atv_");
        selectBinaryValueQueryBuilder.append(sourceElementIdText);
        selectBinaryValueQueryBuilder.append(".AttributeValueId \n");

        // The shared matcher is reset onto the built text, and replaceAll substitutes the chosen
        // view name for every match of its pattern.
        String joinQuery = ATTRIBUTE_BINARY_VALUES_VV_MATCHER.reset(selectBinaryValueQueryBuilder).replaceAll(queryReplacement);
        String mapping = DynamicColumnsManager.getDynamicColumnMapping(properties);
        // The "_binary" suffix is what the row converter later looks for to split the value into
        // an array, and what setupProductColumns matches when renaming the column to value.
        mapping = new StringBuilder(mapping).append("_binary").toString();
        String columnValue = QueryHookProvider.getCast("_atvbv_", sourceElementIdText, fieldMapping,
                valueType, mapping);
        LinkedHashMap<String, String> columnList = new LinkedHashMap<>();
        columnList.put(mapping, columnValue);
        // Only a join and one column are supplied; the null middle argument means this hook adds
        // no other clause to the query.
        QueryHook result = new QueryHook(joinQuery, null, columnList);
        return result;
    }



    /**
     * Collects attributes assigned to the catalog and to the product type it contains, then builds
     * one combined hook. Binary attributes get their own join hooks, and the remaining value types
     * are passed together to the query hook provider.
     */
    private QueryHook createHookForProductOrProductInCatalogAttributes(Integer productCatalogId, boolean withThumbnails,
                                                                       Integer attributeId) throws Exception
    {
        AttributeAssignmentRepository attributeAssignmentRepository =
                new AttributeAssignmentRepository(null);
        ProductCatalog catalog = ProductCatalog.find(productCatalogId);
        // Catalog assignments come first and product-type assignments are appended to the same
        // list, which is the one findList returned.
        List<Object[]> attributeList = attributeAssignmentRepository.findList(EntityType.ProductCatalog.getValue(),
                catalog.getProductCatalogId());
        List<Object[]> productTypeAttributeList = attributeAssignmentRepository.findList(EntityType.ProductType.getValue(),
                catalog.getContainsProductTypeId());
        attributeList.addAll(productTypeAttributeList);

        QueryHook resultQueryHook = new QueryHook();
        List<DynamicColumnProperties> dynamicColumnProperties = new ArrayList<>();

        for (Object[] attributeInfo : attributeList)
        {
            // A null attributeId keeps every assignment; otherwise only entries whose id equals it
            // are processed, possibly one from the catalog and one from the type.
            if (attributeId == null || attributeInfo[0].equals(attributeId))
            {
                AttributeValueType attributeValueType = (AttributeValueType) attributeInfo[1];
                DynamicColumnProperties properties = createDynamicColumnPropertiesForAttribute(attributeInfo);
                // Unknown, drawing and HTML presentation types add no column at all, so they never
                // appear in the product list JSON.
                switch (attributeValueType)
                {
                    case Unknown:
                    case Drawing:
                    case DrawingCollection:
                    case HTMLPresentation:
                        break;

                    // Each binary or photo attribute is merged in immediately as its own join,
                    // because these values need the binary-values view rather than the standard
                    // dynamic column.
                    case Binary:
                    case BinaryCollection:
                    case Photo:
                    case PhotoCollection:
                    {
                        QueryHook binaryQueryHook = createHookForBinaryAttribute(properties, attributeValueType, withThumbnails);
                        resultQueryHook.merge(binaryQueryHook);
                        break;
                    }
                    // All other types, for example plain numbers or texts, are gathered so the
                    // provider can build their columns in a single hook.
                    default:
                    {
                        dynamicColumnProperties.add(properties);
                        break;
                    }
                }
            }
        }
        // Merging after the loop places the standard attribute columns after any binary joins in
        // the combined hook; with an empty list the provider is still asked for a hook.
        QueryHook hook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(dynamicColumnProperties);
        resultQueryHook.merge(hook);
        return resultQueryHook;
    }

    /**
     * Asks the repository which identifier columns the catalog can have and turns them into a
     * hook, so each product row also carries its identifier values.
     */
    private QueryHook createHookForProductOrProductInCatalogIdentifiers(Integer productCatalogId) throws Exception
    {
        ProductRepository productRepository = new ProductRepository(null);
        List<DynamicColumnProperties> possibleIdentifers = productRepository.getPossibleIdentifers(productCatalogId);
        QueryHook hook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(possibleIdentifers);
        return hook;
    }

    /**
     * Builds the base product object, then attaches features and identifiers; each sub-call
     * resolves the product again by the same id, or from the context when the id is null.
     */
    @NonNull
    private JSONObject getBaseProduct(Integer productId) throws Exception
    {
        JSONObject object = new JSONObject();

        Product product = getProductEntity(productId);

        putValueIntoJSONObject(object, "id", product.getProductId());
        putValueIntoJSONObject(object, "name", product.getName());
        putValueIntoJSONObject(object, "shortName", product.getShortName());
        putValueIntoJSONObject(object, "description", product.getDescription());
        putValueIntoJSONObject(object, "isBOM", product.getIsBOM());
        putValueIntoJSONObject(object, "externalNumber", product.getExternalNumber());
        putValueIntoJSONObject(object, "productTypeId", product.getProductTypeId());

        JSONArray features = getBaseProductFeatures(productId);
        putValueIntoJSONObject(object, "features", features);

        JSONArray identifiers = getBaseProductIdentifiers(productId);
        putValueIntoJSONObject(object, "identifiers", identifiers);
        putValueIntoJSONObject(object, "thresholdSetId", product.getThresholdSetId());

        return object;
    }

    /**
     * Facts come from the product type definitions applied to this product. A later definition
     * whose id string matches an earlier one would replace it in the object, since put overwrites
     * keys.
     */
    @NonNull
    private JSONObject getBaseProductAdditionalFacts(Integer productId) throws Exception
    {
        Product product = getProductEntity(productId);
        Map<AdditionalFactDefinition, List<AdditionalFactInstance>> facts = product.
                getAdditionalFactInstances(EntityType.ProductType.getValue(), product.getProductTypeId(),
                        EntityType.Product.getValue(), product.getProductId());
        JSONObject additionalFacts = new JSONObject();
        for(Map.Entry<AdditionalFactDefinition, List<AdditionalFactInstance>> entry : facts.entrySet())
        {
            AdditionalFactDefinition key = entry.getKey();
            Integer additionalFactDefinitionId = key.getAdditionalFactDefinitionId();
            List<AdditionalFactInstance> value = entry.getValue();
            JSONObject factDefintionJSON = additionalFactDefinitionToJSON(key, value, 0);
            additionalFacts.put(additionalFactDefinitionId.toString(), factDefintionJSON);

        }
        return additionalFacts;
    }

    /**
     * isThumbValue 1 means thumbnails. With an attribute id, that attribute alone is converted
     * whatever its type; without one, only the binary and photo types are kept.
     */
    @NonNull
    private JSONArray getBaseProductBinaryFeatures(Integer productId, int isThumbValue, Integer attributeId) throws Exception
    {
        JSONArray binaryFeatures = new JSONArray();
        Product product = getProductEntity(productId);

        boolean isThumb = (isThumbValue == 1);

        Map<Integer, AttributeValue> allAttributes = product.getBaseProductAllAttributes();

        // allAttributes.get returns null for an id the product lacks, and that null is handed to
        // attributeValueToJSON as is.
        if(attributeId != null)
        {
            AttributeValue attributeValue = allAttributes.get(attributeId);
            JSONObject obj = attributeValueToJSON(attributeValue, isThumb);
            binaryFeatures.put(obj);
        }
        else
        {
            // Switch cases without a default silently drop every non-binary type here, so features
            // and binary features never overlap.
            for (AttributeValue attributeValue : allAttributes.values())
            {
                AttributeValueType attributeType = attributeValue.getAttributeType();
                switch (attributeType)
                {
                    case Binary:
                    case BinaryCollection:
                    case Photo:
                    case PhotoCollection:
                        JSONObject obj = attributeValueToJSON(attributeValue, isThumb);
                        binaryFeatures.put(obj);
                        break;
                }
            }
        }
        return binaryFeatures;
    }

    /**
     * Components keep the order of the product's component list; units are sent by name only.
     */
    @NonNull
    private JSONArray getBaseProductComponents(Integer productId) throws Exception
    {
        JSONArray result = new JSONArray();
        Product product = getProductEntity(productId);
        List<ProductComponent> componentList = product.getProductComponents();
        for(ProductComponent component : componentList)
        {
            JSONObject object = new JSONObject();
            putValueIntoJSONObject(object, "productId", component.getProductId());
            putValueIntoJSONObject(object, "name", component.getName());
            putValueIntoJSONObject(object, "unit", component.getUnitName());
            putValueIntoJSONObject(object, "quantity", component.getQuantity());
            result.put(object);
        }
        return result;
    }

    /**
     * Unlike the features list, no type filter is applied, so a binary attribute can be fetched
     * here and honours the thumbnail flag.
     */
    @NonNull
    private JSONObject getBaseProductFeature(Integer productId, int featureId, int isThumbValue) throws Exception
    {
        JSONObject result = null;
        boolean isThumb = (isThumbValue == 1);
        Product product = getProductEntity(productId);

        Map<Integer, AttributeValue> allAttributes = product.getBaseProductAllAttributes();

        // A feature id the product does not have gives null, and the method then returns an empty
        // object instead of throwing.
        AttributeValue attributeValue = allAttributes.get(featureId);
        if (attributeValue != null)
        {
            result = attributeValueToJSON(attributeValue, isThumb);
        }

        if (result == null)
            result = new JSONObject();
        return result;
    }

    /**
     * Facts are looked up per attribute entry: the attribute id and the entry id of the product's
     * value for that attribute select them.
     */
    @NonNull
    private JSONObject getBaseProductFeatureAdditionalFacts(Integer productId, int attributeId) throws Exception
    {
        Product product = getProductEntity(productId);
        Map<Integer, AttributeValue> allAttributes = product.getBaseProductAllAttributes();
        AttributeValue attributeValue = allAttributes.get(attributeId);
        // attributeValue comes straight from the map without a null check, so an attribute the
        // product lacks makes this call throw, which the wrapper logs.
        Map<AdditionalFactDefinition, List<AdditionalFactInstance>> facts = product.
                getAdditionalFactInstances(EntityType.Attribute.getValue(), attributeId,
                        EntityType.AttributeEntry.getValue(), attributeValue.getAttributeEntryId());
        JSONObject additionalFacts = new JSONObject();
        for(Map.Entry<AdditionalFactDefinition, List<AdditionalFactInstance>> entry : facts.entrySet())
        {
            AdditionalFactDefinition key = entry.getKey();
            Integer additionalFactDefinitionId = key.getAdditionalFactDefinitionId();
            List<AdditionalFactInstance> value = entry.getValue();
            JSONObject factDefintionJSON = additionalFactDefinitionToJSON(key, value, 0);
            additionalFacts.put(additionalFactDefinitionId.toString(), factDefintionJSON);

        }
        return additionalFacts;
    }

    /**
     * Binary, photo and HTML values are skipped and the rest, drawings included, are converted
     * with thumbnails off, since the flag only matters for binary data.
     */
    @NonNull
    private JSONArray getBaseProductFeatures(Integer productId) throws Exception
    {
        JSONArray features = new JSONArray();
        Product product = getProductEntity(productId);

        Map<Integer, AttributeValue> allAttributes = product.getBaseProductAllAttributes();

        for (AttributeValue attributeValue : allAttributes.values())
        {
            AttributeValueType attributeType = attributeValue.getAttributeType();
            switch (attributeType)
            {
                case Binary:
                case BinaryCollection:
                case Photo:
                case PhotoCollection:
                case HTMLPresentation:
                    //brak mozliwosci pobrania wartosci
                    break;

                // The Drawing labels share the default branch, so listing them does not change the
                // result.
                case DrawingCollection:
                case Drawing:
                default:
                    JSONObject obj = attributeValueToJSON(attributeValue, false);
                    features.put(obj);
                    break;

            }
        }
        return features;
    }

    /**
     * id carries the identifier type id, not an identifier row id, so two identifiers of the same
     * type would share an id value.
     */
    @NonNull
    private JSONArray getBaseProductIdentifiers(Integer productId) throws Exception
    {
        JSONArray result = new JSONArray();
        Product product = getProductEntity(productId);
        List<ProductIdentifier> identifiers = product.getBaseProductIdentifiers();
        for(ProductIdentifier identifier : identifiers)
        {
            JSONObject object = new JSONObject();
            putValueIntoJSONObject(object, "id", identifier.getProductIdentifierTypeId());
            putValueIntoJSONObject(object, "typeName", identifier.getName());
            putValueIntoJSONObject(object, "value", identifier.getIdentifier());
            result.put(object);
        }
        return result;
    }

    /**
     * Builds one object per relationship keyed by its type id. A null type id is stored under "0",
     * and two relationships with the same type id keep only the last.
     */
    @NonNull
    private JSONObject getBaseProductRelationships(Integer productId) throws Exception
    {
        JSONObject result = new JSONObject();
        Product product = getProductEntity(productId);
        List<ProductRelationship> relationshipList = product.getProductRelationshipList();
        for(ProductRelationship relationship : relationshipList)
        {
            JSONObject object = new JSONObject();
            // Catalog id 0 is passed for base products; the local name pricesArray actually holds
            // the related products written under "products".
            JSONArray pricesArray = this.getProductsInRelationship(product, relationship.getProductRelationshipTypeId(), 0);
            putValueIntoJSONObject(object, "products", pricesArray);
            putValueIntoJSONObject(object, "supplierSideName", relationship.getSupplierSideName());
            putValueIntoJSONObject(object, "count", relationship.getProductCount());
            putValueIntoJSONObject(object, "relationshipName", relationship.getProductRelationshipName());
            putValueIntoJSONObject(object, "relationshipTypeId", relationship.getProductRelationshipTypeId());
            putValueIntoJSONObject(object, "clientSideName", relationship.getClientSideName());

            // The "0" default keeps a relationship without a type id in the result instead of
            // failing on toString of null.
            String typeId = "0";
            if (relationship.getProductRelationshipTypeId() != null)
                typeId = relationship.getProductRelationshipTypeId().toString();
            putValueIntoJSONObject(result, typeId, object);
        }
        return result;
    }

    /**
     * Multiplication mode is sent as its numeric value, which the catalog variant leaves out.
     */
    @NonNull
    private JSONArray getBaseProductUnits(Integer productId) throws Exception
    {
        JSONArray result = new JSONArray();
        Product product = getProductEntity(productId);
        List<ProductUnit> productUnits = product.getProductUnits();
        for(ProductUnit productUnit : productUnits)
        {
            JSONObject object = new JSONObject();
            putValueIntoJSONObject(object, "name", productUnit.getName());
            putValueIntoJSONObject(object, "multiplier", productUnit.getMultiplier());
            putValueIntoJSONObject(object, "barcode", productUnit.getBarcode());
            putValueIntoJSONObject(object, "id", productUnit.getUnitId());
            putValueIntoJSONObject(object, "unitMultiplicationModeId", productUnit.getUnitMultiplicationMode().getValue());
            putValueIntoJSONObject(object, "displayMultiplier", productUnit.getDisplayedMultiplier());
            result.put(object);
        }
        return result;
    }

    /**
     * Prefers the PartyRole Id in the context and falls back to the catalog entry's
     * MultimediaVisibilityPartyRoleId; with neither present, null goes to the entity cache.
     */
    private Integer getMultimediaVisibilityPartyRoleId() throws LibraryException
    {
        Integer result = (Integer)_contextData.getValue(EntityType.PartyRole.getEntity(), "Id");
        if(result == null)
            result = (Integer)_contextData.getValue(EntityType.ProductCatalogEntry.getEntity(),
                    "MultimediaVisibilityPartyRoleId");
        return result;
    }

    /**
     * Entry-level facts win: the product type and product lookup is run only when the catalog and
     * entry lookup returned an empty map, and the two are never merged.
     */
    @NonNull
    private JSONObject getProductAdditionalFacts(Integer productCatalogEntryId) throws Exception
    {
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productCatalogEntryId);

        Map<AdditionalFactDefinition, List<AdditionalFactInstance>> facts =
                productCatalogEntry.getAdditionalFactInstances(EntityType.ProductCatalog.getValue(),
                        productCatalogEntry.getProductCatalogId(), EntityType.ProductCatalogEntry.getValue(),
                        productCatalogEntry.getProductCatalogEntryId());

        // For example, an entry with two catalog facts sends those two only, even if its product
        // type defines other facts.
        if(facts.isEmpty())
            facts = productCatalogEntry.getAdditionalFactInstances(EntityType.ProductType.getValue(),
                    productCatalogEntry.getProductTypeId(), EntityType.Product.getValue(),
                    productCatalogEntry.getProductId());
        JSONObject additionalFacts = new JSONObject();
        for(Map.Entry<AdditionalFactDefinition, List<AdditionalFactInstance>> entry : facts.entrySet())
        {
            AdditionalFactDefinition key = entry.getKey();
            Integer additionalFactDefinitionId = key.getAdditionalFactDefinitionId();
            List<AdditionalFactInstance> value = entry.getValue();
            JSONObject factDefintionJSON = additionalFactDefinitionToJSON(key, value, 0);
            additionalFacts.put(additionalFactDefinitionId.toString(), factDefintionJSON);

        }
        return additionalFacts;
    }

    /**
     * Catalog-entry counterpart of the base binary features, but without the single-attribute
     * option; an isThumbValue of 1 gives thumbnails.
     */
    @NonNull
    private JSONArray getProductBinaryFeatures(Integer productId, int isThumbValue) throws Exception
    {
        JSONArray binaryFeatures = new JSONArray();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);

        boolean isThumb = (isThumbValue == 1);
        Map<Integer, AttributeValue> allAttributes = productCatalogEntry.getAllAttributes();

        for (AttributeValue attributeValue : allAttributes.values())
        {
            AttributeValueType attributeType = attributeValue.getAttributeType();
            switch (attributeType)
            {
                case Binary:
                case BinaryCollection:
                case Photo:
                case PhotoCollection:
                    JSONObject obj = attributeValueToJSON(attributeValue, isThumb);
                    binaryFeatures.put(obj);
                    break;
            }
        }
        return binaryFeatures;
    }

    /**
     * Note the key mapping: id is the product id, catalogId the catalog entry id and
     * productCatalogTypeId the catalog id, while catalogExternalNumber and externalNumber are the
     * entry's and the product's numbers.
     */
    @NonNull
    private JSONObject getProductCatalogEntry(Integer productCatalogEntryId) throws Exception
    {
        JSONObject object = new JSONObject();

        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productCatalogEntryId);

        putValueIntoJSONObject(object, "id", productCatalogEntry.getProductId());
        putValueIntoJSONObject(object, "catalogId", productCatalogEntry.getProductCatalogEntryId());
        putValueIntoJSONObject(object, "name", productCatalogEntry.getProductCatalogName());
        putValueIntoJSONObject(object, "shortName", productCatalogEntry.getProductCatalogShortName());
        putValueIntoJSONObject(object, "description", productCatalogEntry.getProductCatalogDescription());
        putValueIntoJSONObject(object, "isBOM", productCatalogEntry.getIsBOM());
        putValueIntoJSONObject(object, "catalogExternalNumber", productCatalogEntry.getExternalNumber());
        putValueIntoJSONObject(object, "externalNumber", productCatalogEntry.getProductExternalNumber());
        putValueIntoJSONObject(object, "productTypeId", productCatalogEntry.getProductTypeId());
        putValueIntoJSONObject(object, "productCatalogTypeId", productCatalogEntry.getProductCatalogId());
        // The threshold set id is read through a separate repository lookup by catalog entry id,
        // not from the entry itself, and may be null.
        Integer thresholdSetId = getProductThresholdSetId(productCatalogEntry);
        putValueIntoJSONObject(object, "thresholdSetId", thresholdSetId);

        // When no policy is found for the id, both salesTaxPolicy keys are left out rather than
        // sent as null.
        int policyId = productCatalogEntry.getSalesTaxPolicyId();
        SalesTaxPolicy policy = SalesTaxPolicy.find(policyId);
        if (policy != null)
        {
            putValueIntoJSONObject(object, "salesTaxPolicyName", policy.getName());
            putValueIntoJSONObject(object, "salesTaxPolicyValue", policy.getTaxationRate());
        }

        // Features and identifiers are fetched by the same id that was passed in, so a null id
        // resolves them from the context entry as well.
        JSONArray features = getProductFeatures(productCatalogEntryId);
        putValueIntoJSONObject(object, "features", features);

        JSONArray identifiers = getProductIdentifiers(productCatalogEntryId);
        putValueIntoJSONObject(object, "identifiers", identifiers);

        return object;
    }

    /**
     * A null id reads the entry from the context; otherwise the entity cache is asked for that id
     * together with the multimedia visibility party role. Either way a missing entry raises
     * HTMLException "Product not found".
     */
    @NonNull
    private ProductCatalogEntry getProductCatalogEntryEntity(@Nullable Integer productId) throws Exception
    {
        ProductCatalogEntry productCatalogEntry;
        if (productId == null)
        {
            productCatalogEntry = (ProductCatalogEntry)getEntityFromContext(EntityType.ProductCatalogEntry.getEntity());
        }
        else
        {
            Integer partyRoleId = this.getMultimediaVisibilityPartyRoleId();
            productCatalogEntry = (ProductCatalogEntry)_entityCache.
                    getEntity(EntityType.ProductCatalogEntry.getEntity(), productId,partyRoleId);

        }
        if (productCatalogEntry == null)
            throw new HTMLException("Product not found");

        return productCatalogEntry;
    }

    @Nullable
    private Integer getProductCatalogId() throws LibraryException
    {
        // The context field is tried first; only when it is null is the offer presentation
        // definition consulted.
        Integer productCatalogId = (Integer)getValueFromContextData(HTMLHelperProduct.FieldProductCatalogId);
        if (productCatalogId == null)
        {
            // The catalog id comes from the definition's presentation type, and stays null when
            // the definition or its type is absent.
            OfferPresentationDefinition definition = (OfferPresentationDefinition)getEntityFromContext(EntityType.OfferPresentationDefinition.getEntity());
            if (definition != null)
            {
                OfferPresentationType offerPresentationType = definition.getOfferPresentationType();
                if (offerPresentationType != null)
                    productCatalogId = offerPresentationType.getProductCatalogId();
            }
        }
        return productCatalogId;
    }

    /**
     * The parameter holds a catalog entry id; the JSON shape matches that of the base-product
     * components.
     */
    @NonNull
    private JSONArray getProductComponents(Integer productId) throws Exception
    {
        JSONArray result = new JSONArray();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
        List<ProductComponent> componentList = productCatalogEntry.getProductComponents();
        for(ProductComponent component : componentList)
        {
            JSONObject object = new JSONObject();
            putValueIntoJSONObject(object, "productId", component.getProductId());
            putValueIntoJSONObject(object, "name", component.getName());
            putValueIntoJSONObject(object, "unit", component.getUnitName());
            putValueIntoJSONObject(object, "quantity", component.getQuantity());
            result.put(object);
        }
        return result;
    }

    /**
     * Resolves a Product. With a null id the context Product is tried first, then the context
     * catalog entry, so the base-product calls also work on a page that holds only a catalog
     * entry.
     */
    @NonNull
    private Product getProductEntity(@Nullable Integer productId) throws Exception
    {
        Product product;
        if (productId == null)
        {
            product = (Product)getEntityFromContext(EntityType.Product.getEntity());
            // Assigning a ProductCatalogEntry to a Product variable compiles because the entry
            // type is a Product, and the base getters then read that entry.
            if (product == null)
                product = (ProductCatalogEntry)getEntityFromContext(EntityType.ProductCatalogEntry.getEntity());
        }
        else
        {
            // The same party role rules as for catalog entries apply, so the cached product
            // matches the role used for multimedia visibility.
            Integer partyRoleId = this.getMultimediaVisibilityPartyRoleId();
            product = (Product)_entityCache.
                    getEntity(EntityType.Product.getEntity(), productId,partyRoleId);
        }
        if (product == null)
            throw new HTMLException("Product not found");

        return product;
    }

    /**
     * Returns the converted attribute of the entry with the thumbnail flag applied, or an empty
     * object when the entry lacks that feature id.
     */
    @NonNull
    private JSONObject getProductFeature(Integer productId, int featureId, int isThumbValue) throws Exception
    {
        JSONObject result = null;

        boolean isThumb = (isThumbValue == 1);
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);

        Map<Integer, AttributeValue> allAttributes = productCatalogEntry.getAllAttributes();

        AttributeValue attributeValue = allAttributes.get(featureId);
        if (attributeValue != null)
            result = attributeValueToJSON(attributeValue, isThumb);
        if (result == null)
            result = new JSONObject();
        return result;
    }

    @NonNull
    private JSONObject getProductFeatureAdditionalFacts(Integer productId, int attributeId) throws Exception
    {
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
        Map<Integer, AttributeValue> allAttributes = productCatalogEntry.getAllAttributes();
        AttributeValue attributeValue = allAttributes.get(attributeId);
        Attribute attribute = Attribute.find(attributeId);
        // Attributes whose values come from another attribute take their facts from that source attribute
        int factAttributeId;
        // For example, attribute 40 whose values come from Attribute element 12 has its facts read
        // under attribute 12, still using the entry id of attribute 40's value.
        if (attribute != null && attribute.getValuesFromEntityId() != null &&
                attribute.getValuesFromEntityId().equals(EntityType.Attribute.getValue()) &&
                attribute.getValuesFromEntityElementId() != null)
        {
            factAttributeId = attribute.getValuesFromEntityElementId();
        }
        else
        {
            factAttributeId = attributeId;
        }

        Map<AdditionalFactDefinition, List<AdditionalFactInstance>> facts =
                productCatalogEntry.getAdditionalFactInstances(EntityType.Attribute.getValue(), factAttributeId,
                        EntityType.AttributeEntry.getValue(), attributeValue.getAttributeEntryId());

        JSONObject additionalFacts = new JSONObject();
        for(Map.Entry<AdditionalFactDefinition, List<AdditionalFactInstance>> entry : facts.entrySet())
        {
            AdditionalFactDefinition key = entry.getKey();
            Integer additionalFactDefinitionId = key.getAdditionalFactDefinitionId();
            List<AdditionalFactInstance> value = entry.getValue();
            JSONObject factDefintionJSON = additionalFactDefinitionToJSON(key, value, 0);
            additionalFacts.put(additionalFactDefinitionId.toString(), factDefintionJSON);

        }
        return additionalFacts;
    }

    /**
     * Same filter as the base features: binary, photo and HTML values are left out, and everything
     * else is converted with thumbnails off.
     */
    @NonNull
    private JSONArray getProductFeatures(Integer productId) throws Exception
    {
        JSONArray features = new JSONArray();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
        Map<Integer, AttributeValue> allAttributes = productCatalogEntry.getAllAttributes();

        for (AttributeValue attributeValue : allAttributes.values())
        {
            AttributeValueType attributeType = attributeValue.getAttributeType();
            switch (attributeType)
            {
                case Binary:
                case BinaryCollection:
                case Photo:
                case PhotoCollection:
                case HTMLPresentation:
                    //brak mozliwosci pobrania wartosci w standardzie JSON
                    break;

                case DrawingCollection:
                case Drawing:
                default:
                    JSONObject obj = attributeValueToJSON(attributeValue,false);
                    features.put(obj);
                    break;
            }
        }
        return features;
    }

    /**
     * Identifiers are read from the catalog entry, so they can differ from those returned by
     * getBaseProductIdentifiers for the same product.
     */
    @NonNull
    private JSONArray getProductIdentifiers(Integer productId)throws Exception
    {
        JSONArray result = new JSONArray();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
        List<ProductIdentifier> identifiers = productCatalogEntry.getProductIdentifiers();
        for(ProductIdentifier identifier : identifiers)
        {
            JSONObject object = new JSONObject();
            putValueIntoJSONObject(object, "id", identifier.getProductIdentifierTypeId());
            putValueIntoJSONObject(object, "typeName", identifier.getName());
            putValueIntoJSONObject(object, "value", identifier.getIdentifier());
            result.put(object);
        }
        return result;
    }

    /**
     * Groups the prices of one list by price type. For types [2,1,2], priceTypes becomes [2,1] and
     * the result is {"2":[first,third],"1":[second]}, keeping first-seen order within each type.
     */
    @NonNull
    private JSONObject getProductPrice(Integer productId, int priceListId) throws Exception
    {
        JSONObject result = new JSONObject();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
        List<Price> prices = productCatalogEntry.getProductPrice(priceListId);
        // Only distinct type ids are collected, so the second loop makes one pass over the prices
        // per type.
        List<Integer> priceTypes = new ArrayList<Integer>();
        for(Price price : prices)
            if(!priceTypes.contains(price.getPriceTypeId()))
                priceTypes.add(price.getPriceTypeId());

        for(Integer priceTypeId : priceTypes)
        {
            JSONArray priceType = new JSONArray();
            for(Price price : prices)
            {
                if(price.getPriceTypeId() == priceTypeId)
                {
                    JSONObject priceObject = new JSONObject();
                    putValueIntoJSONObject(priceObject, "id", price.getPriceId());
                    putValueIntoJSONObject(priceObject, "typeId", price.getPriceTypeId());
                    putValueIntoJSONObject(priceObject, "typeName", price.getPriceTypeName());
                    putValueIntoJSONObject(priceObject, "conditionName", price.getConditionName());
                    putValueIntoJSONObject(priceObject, "validFrom", price.getValidFrom());
                    putValueIntoJSONObject(priceObject, "validTo", price.getValidTo());
                    putValueIntoJSONObject(priceObject, "amount", price.getAmount());
                    putValueIntoJSONObject(priceObject, "unit", price.getMajorUnitSymbol());
                    priceType.put(priceObject);

                    // The same array is written under its type key again after every matching
                    // price; the key appears once the first match is added and always refers to
                    // the growing array.
                    String typeId = Integer.toString(price.getPriceTypeId());
                    putValueIntoJSONObject(result, typeId, priceType);
                }
            }

        }
        return result;
    }

    /**
     * Returns an object keyed by price list id, each holding listId, listName and prices; pairs
     * with a null id are skipped.
     */
    @NonNull
    private JSONObject getProductPriceList(Integer productId) throws Exception
    {
        JSONObject result = new JSONObject();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
        List<Pair<Integer, String>> priceList = productCatalogEntry.getProductPriceList();
        for(Pair<Integer, String> item : priceList)
        {
            if(item.first != null)
            {
                JSONObject object = new JSONObject();
                putValueIntoJSONObject(object, "listId", item.first);
                putValueIntoJSONObject(object, "listName", item.second);

                int priceListId = item.first.intValue();
                // getProductPrice resolves the entry again for each list, passing the same id this
                // method received.
                JSONObject pricesObject = getProductPrice(productId, priceListId);
                putValueIntoJSONObject(object, "prices", pricesObject);

                putValueIntoJSONObject(result, item.first.toString(), object);
            }
        }
        return result;
    }

    /**
     * Same structure as getBaseProductRelationships, but related products are limited to the
     * entry's own catalog id.
     */
    @NonNull
    private JSONObject getProductRelationships(Integer productCatalogEntryId) throws Exception
    {
        JSONObject result = new JSONObject();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productCatalogEntryId);
        List<ProductRelationship> relationshipList = productCatalogEntry.getProductRelationshipList();
        for(ProductRelationship relationship : relationshipList)
        {
            JSONObject object = new JSONObject();
            // The catalog entry serves as the Product argument, so the relationship lookup uses
            // the entry's product id and visibility party role.
            JSONArray pricesArray = this.getProductsInRelationship(productCatalogEntry, relationship.getProductRelationshipTypeId(),
                    productCatalogEntry.getProductCatalogId());
            putValueIntoJSONObject(object, "products", pricesArray);
            putValueIntoJSONObject(object, "supplierSideName", relationship.getSupplierSideName());
            putValueIntoJSONObject(object, "count", relationship.getProductCount());
            putValueIntoJSONObject(object, "relationshipName", relationship.getProductRelationshipName());
            putValueIntoJSONObject(object, "relationshipTypeId", relationship.getProductRelationshipTypeId());
            putValueIntoJSONObject(object, "clientSideName", relationship.getClientSideName());

            String typeId = "0";
            if (relationship.getProductRelationshipTypeId() != null)
                typeId = relationship.getProductRelationshipTypeId().toString();
            putValueIntoJSONObject(result, typeId, object);
        }
        return result;
    }

    /**
     * Returns null when no entry is given or no product info is found; otherwise the info's
     * threshold set id, which may itself be null.
     */
    @Nullable
    private Integer getProductThresholdSetId(ProductCatalogEntry productCatalogEntry) throws Exception
    {
        ProductRepository productRepository = getDocumentProductRepository();
        ProductInfo productInfo = null;
        if (productCatalogEntry != null)
        {
            productInfo = productRepository.getProductInfo(productCatalogEntry.getProductCatalogEntryId());
        }
        Integer thresholdSetId = null;
        if (productInfo != null)
            thresholdSetId = productInfo.getThresholdSetId();
        return thresholdSetId;
    }

    /**
     * Omits unitMultiplicationModeId, which only the base-product units carry.
     */
    @NonNull
    private JSONArray getProductUnits(Integer productId) throws Exception
    {
        JSONArray result = new JSONArray();
        ProductCatalogEntry productCatalogEntry = getProductCatalogEntryEntity(productId);
        List<ProductUnit> units = productCatalogEntry.getProductUnits();
        for(ProductUnit productUnit : units)
        {
            JSONObject object = new JSONObject();
            putValueIntoJSONObject(object, "name", productUnit.getName());
            putValueIntoJSONObject(object, "multiplier", productUnit.getMultiplier());
            putValueIntoJSONObject(object, "barcode", productUnit.getBarcode());
            putValueIntoJSONObject(object, "id", productUnit.getUnitId());
            putValueIntoJSONObject(object, "displayMultiplier", productUnit.getDisplayedMultiplier());
            result.put(object);
        }

        return  result;
    }

    /**
     * Gathers the catalog, offer presentation, communication execution and client party role from
     * the context and asks the repository for the list. When an attribute id is given, its columns
     * are renamed before each row is turned into JSON.
     */
    @NonNull
    private JSONArray getProducts(boolean withThumbnails, boolean includeAttributes, Integer attributeId) throws Exception
    {
        // A null catalog id still runs the query, but without any identifier or attribute hooks.
        Integer productCatalogId = getProductCatalogId();

        OfferPresentationDefinition offerPresentationDefinition = (OfferPresentationDefinition)
                getEntityFromContext(EntityType.OfferPresentationDefinition.getEntity());
        CommunicationExecution communicationExecution = (CommunicationExecution)
                getEntityFromContext(EntityType.CommunicationExecution.getEntity());
        Integer partyRoleId = getClientPartyRoleIdFromContextData();

        ProductRepository productRepository = new ProductRepository(null);
        QueryHook queryHook = new QueryHook();
        // Hooks are added only with a known catalog id and when attributes are wanted or one
        // attribute is requested, because both hook builders need that catalog.
        if (productCatalogId != null && (includeAttributes || attributeId != null))
        {
            QueryHook identifiersQueryHook = createHookForProductOrProductInCatalogIdentifiers(productCatalogId);
            queryHook.merge(identifiersQueryHook);
            QueryHook attributesQueryHook = createHookForProductOrProductInCatalogAttributes(
                    productCatalogId, withThumbnails, attributeId);
            queryHook.merge(attributesQueryHook);
        }
        // An empty hook is passed when no hooks were added, so the repository call is the same in
        // every case.
        IData productListData = productRepository.getProductListData(productCatalogId, communicationExecution,
                partyRoleId, offerPresentationDefinition, queryHook);
        // Renaming happens on the data before conversion, so the page sees value and value_color
        // instead of attribute-specific column names.
        if (attributeId != null)
        {
            setupProductColumns(productListData, attributeId);
        }

        return dataToJSON(productListData, _rowToJSONForProdutList);
    }

    /**
     * Lists related products as catalog entries with their names, descriptions, type name,
     * direction and both external numbers; catalog id 0 is what the base-product caller passes.
     */
    @NonNull
    private JSONArray getProductsInRelationship(Product product, Integer productRelationshipTypeId,
                                                Integer productCatalogId) throws Exception
    {
        JSONArray result = new JSONArray();
        // The product's own multimedia visibility party role is passed on, so related products
        // follow the same role as the product they belong to.
        List<ProductCatalogEntry> products = product.getProductRelationship(productRelationshipTypeId,
                product.getProductId(),  productCatalogId, product.getMultimediaVisibilityPartyRoleId());
        for(ProductCatalogEntry prd : products)
        {
            JSONObject object = new JSONObject();
            putValueIntoJSONObject(object, "productId", prd.getProductId());
            putValueIntoJSONObject(object, "direction", prd.getDirection());
            putValueIntoJSONObject(object, "name", prd.getProductCatalogName());
            putValueIntoJSONObject(object, "shortName", prd.getProductCatalogShortName());
            putValueIntoJSONObject(object, "description", prd.getProductCatalogDescription());
            putValueIntoJSONObject(object, "type", prd.getProductTypeName());
            putValueIntoJSONObject(object, "catalogProductId", prd.getProductCatalogEntryId());
            putValueIntoJSONObject(object, "externalNumber", prd.getProductExternalNumber());
            putValueIntoJSONObject(object, "catalogExternalNumber", prd.getExternalNumber());
            result.put(object);
        }
        return result;
    }

    /**
     * Converter kept as a field for the product list: it caches column names and the availability
     * column once per result set, then writes each row's named columns only if the row's action
     * availability passes for the client party role.
     */
    private final IDataRowToJSON _rowToJSONForProdutList = new IDataRowToJSON()
    {

        // Its result cache persists across rows and across calls until reset clears it.
        private final AvailabilityChecker _availabilityChecker = new AvailabilityChecker();
        // Indexed by column position; a null entry marks a column that is left out of the JSON.
        private final List<String> _columnNames = new ArrayList<>();
        private Integer _clientPartyRoleId;
        // Starts at -1 and is set from the column collection in initialize before any row is
        // converted.
        private Integer _actionDefinitionAvailabilityIdColumn = -1;

        // Appends one name per column, so reset must clear the list before the converter is set up
        // for another result set; otherwise index i would read a name from the earlier set.
        @Override
        public void initialize(DataColumnCollection columns)
        {
            int size = columns.size();
            for (int columnIndex = 0; columnIndex < size; columnIndex++)
            {
                DataColumn dataColumn = columns.get(columnIndex);
                String columnName = HTMLHelperProduct.getColumnNameForJSON(dataColumn);
                _columnNames.add(columnName);
            }
            // The availability column is looked up by its literal name, and the client party role
            // is read once here rather than per row.
            _actionDefinitionAvailabilityIdColumn = columns.getColumnIndex("ActionDefinitionAvailabilityId");
            _clientPartyRoleId = HTMLHelperProduct.this.getClientPartyRoleIdFromContextData();
        }

        // Clears the column names and the availability cache, so the next list starts with fresh
        // names and fresh availability answers.
        @Override
        public void reset()
        {
            _columnNames.clear();
            _availabilityChecker.clearResultCache();
        }

        // Returns true when at least one column value was written. A row whose availability check
        // fails for every named column writes nothing and returns false.
        @Override
        public boolean rowToJSON(DataColumnCollection columns, DataRow sourceRow, JSONObject targetObject)
        {
            boolean result = false;
            int size = columns.size();
            for (int columnIndex = 0; columnIndex < size; columnIndex++)
            {
                String columnName = _columnNames.get(columnIndex);
                if (columnName != null)
                {
                    Object value = sourceRow.getValueAsObject(columnIndex);
                    // The availability id comes from the same column for every column of the row,
                    // so the check is asked with the same arguments each time.
                    Integer actionDefinitionAvailabilityId = sourceRow.getValueAsInt(_actionDefinitionAvailabilityIdColumn);
                    if (_availabilityChecker.getResult(actionDefinitionAvailabilityId, _clientPartyRoleId))
                    {
                        // Only string values of "_binary" columns become arrays, stored under the
                        // name with "_binary" removed; other values go in unchanged under the
                        // column name.
                        if (columnName.contains("_binary") && value instanceof String)
                        {
                            String colName = columnName.replace("_binary", "");

                            JSONArray binaries = prepareBinariesArray((String)value);
                            HTMLHelperProduct.putValueIntoJSONObject(targetObject, colName, binaries);
                        }
                        else
                        {
                            HTMLHelperProduct.putValueIntoJSONObject(targetObject, columnName, value);
                        }
                        // Set per written column, so one available column is enough for the row to
                        // count as converted.
                        result = true;
                    }
                }
            }
            return result;
        }

        // Splits a '^'-separated value list, sorts it and strips everything up to the first '-' of each entry
        private JSONArray prepareBinariesArray(String value)
        {
            // For example, "b-2.jpg^a-1.jpg" splits into two parts, sorts to ["a-1.jpg","b-2.jpg"]
            // and yields ["1.jpg","2.jpg"].
            JSONArray result = new JSONArray();
            // '^' is escaped because split takes a regular expression; an empty value still gives
            // one empty part.
            String[] parts = value.split("\\^");
            Arrays.sort(parts);
            for (String part:parts)
            {
                // A part with no '-' gives index -1, so substring starts at 0 and the whole part
                // is kept.
                int index = part.indexOf("-");
                part = part.substring(index+ 1, part.length());
                result.put(part);
            }
            return result;
        }
    };

    /**
     * Renames the chosen attribute's columns for the page. For attributeId 12, "attr_75_12" and
     * "attr_75_12_binary" both become "value", and "attr_75_12_Color" becomes "value_color".
     */
    private void setupProductColumns(IData productListData, Integer attributeId)
    {

        DataColumnCollection columns = productListData.getData().getColumns();
        StringBuilder name = new StringBuilder();
        name.append("attr_75_");
        name.append(attributeId);
        StringBuilder color = new StringBuilder();
        color.append(name);
        color.append("_Color");
        StringBuilder binary = new StringBuilder();
        binary.append(name);
        binary.append("_binary");
        // After a column is renamed to "value", the remaining checks no longer match it, so each
        // column is renamed at most once.
        for (DataColumn column : columns)
        {
            if (column.getName().equals(name.toString()))
                column.setName("value");
            if (column.getName().equals(binary.toString()))
                column.setName("value");
            if (column.getName().equals(color.toString()))
                column.setName("value_color");
        }
    }
}
