package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperProduct;

import neon.core.rules.RulesManager;

/**
 * Bridge to HTMLHelperProduct.
 */
public class JSBridgeProduct extends JavaScriptToNativeBridge
{
    //name of the javascript variable in html
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtProductImpl";

    //helper to handle logic behind this object
    private HTMLHelperProduct _htmlHelperProduct;

    /**
     * Constructor.
     *
     * @param webView WebView the bridge is attached to.
     * @param htmlWindow HtmlWindow that it belongs to.
     */
    public JSBridgeProduct(WebView webView, IHTMLWindow htmlWindow)
    {
        // No helper is built here; getHTMLHelperProduct creates it on the first call that needs
        // it.
        super(webView, htmlWindow);
    }

    /**
     * Get BaseProduct.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProduct(int callbackID)
    {
        // Every method here without an id parameter passes null in the id position, and its ById
        // variant passes the parsed id in that same position.
        getHTMLHelperProduct().getBaseProduct(callbackID, null);
    }

    /**
     * Get BaseProduct binary features
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param isThumbnail defines if we want to get thumbnail or full size photo, value: 0 - file, 1 - thumbnail
     */
    @JavascriptInterface
    public void getBaseProductBinaryFeatures(int callbackID, int isThumbnail)
    {
        // For base products the id (null here) comes before the thumbnail flag, while
        // getProductBinaryFeatures takes the flag first.
        getHTMLHelperProduct().getBaseProductBinaryFeatures(callbackID, null, isThumbnail);
    }

    /**
     * Get BaseProduct.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductById(int callbackID, @NonNull String baseProductIdString)
    {
        // Ids arrive from JavaScript as strings and are parsed here by parseInt before reaching
        // the helper, while callbackID and the thumbnail flags already arrive as ints.
        getHTMLHelperProduct().getBaseProduct(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct AdditionalFacts.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdAdditionalFacts(int callbackID, @NonNull String baseProductIdString)
    {
        // This bridge exposes base product additional facts only in this by-id form.
        getHTMLHelperProduct().getBaseProductAdditionalFacts(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct binary attribute.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     * @param baseProductAttributeIdString base product attribute id
     * @param isThumbnail defines if we want to get thumbnail or full size photo, value: 0 - file, 1 - thumbnail
     */
    @JavascriptInterface
    public void getBaseProductByIdBinaryFeature(int callbackID, @NonNull String baseProductIdString,
                                                @NonNull String baseProductAttributeIdString, int isThumbnail)
    {
        // Here the helper takes product id, then attribute id, then flag, the same order as this
        // method's parameters.
        getHTMLHelperProduct().getBaseProductBinaryFeature(callbackID, parseInt(baseProductIdString),
                parseInt(baseProductAttributeIdString), isThumbnail);
    }

    /**
     * Get product binary attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     * @param isThumbnail determines if get thumbnails or full size images (0 - do not get thumbnails, 1 - get thumbnails)
     */
    @JavascriptInterface
    public void getBaseProductByIdBinaryFeatures(int callbackID, @NonNull String baseProductIdString, int isThumbnail)
    {
        // This is the same helper call as getBaseProductBinaryFeatures, with the parsed id in
        // place of null.
        getHTMLHelperProduct().getBaseProductBinaryFeatures(callbackID, parseInt(baseProductIdString), isThumbnail);
    }

    /**
     * Get BaseProduct components.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdComponents(int callbackID, @NonNull String baseProductIdString)
    {
        getHTMLHelperProduct().getBaseProductComponents(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct data.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdData(int callbackID, @NonNull String baseProductIdString)
    {
        getHTMLHelperProduct().getBaseProductData(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     * @param baseProductAttributeIdString base product attribute id
     */
    @JavascriptInterface
    public void getBaseProductByIdFeature(int callbackID, @NonNull String baseProductIdString,
                                           @NonNull String baseProductAttributeIdString)
    {
        // The helper takes the attribute id before the product id, the reverse of this method's
        // parameters, and the fixed 0 asks for the file, not the thumbnail, as in
        // getBaseProductFeature.
        getHTMLHelperProduct().getBaseProductFeature(callbackID, parseInt(baseProductAttributeIdString),
                                                        0, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdFeatures(int callbackID, @NonNull String baseProductIdString)
    {
        getHTMLHelperProduct().getBaseProductFeatures(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct identifiers.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdIdentifiers(int callbackID, @NonNull String baseProductIdString)
    {
        getHTMLHelperProduct().getBaseProductIdentifiers(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct name.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdName(int callbackID, @NonNull String baseProductIdString)
    {
        getHTMLHelperProduct().getBaseProductName(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct ShortName
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdShortName(int callbackID, @NonNull String baseProductIdString)
    {
        getHTMLHelperProduct().getBaseProductShortName(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct units.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductIdString base product id.
     */
    @JavascriptInterface
    public void getBaseProductByIdUnits(int callbackID, @NonNull String baseProductIdString)
    {
        getHTMLHelperProduct().getBaseProductUnits(callbackID, parseInt(baseProductIdString));
    }

    /**
     * Get BaseProduct components.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProductComponents(int callbackID)
    {
        getHTMLHelperProduct().getBaseProductComponents(callbackID, null);
    }

    /**
     * Get BaseProduct data.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProductData(int callbackID)
    {
        getHTMLHelperProduct().getBaseProductData(callbackID, null);
    }

    /**
     * Get BaseProduct attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param baseProductAttributeIdString base product attribute id
     */
    @JavascriptInterface
    public void getBaseProductFeature(int callbackID, @NonNull String baseProductAttributeIdString)
    {
        //0 - returns file and not thumbnail
        getHTMLHelperProduct().getBaseProductFeature(callbackID, parseInt(baseProductAttributeIdString),
                0, null);
    }

    /**
     * Get BaseProduct features.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param isThumbnail not used.
     */
    @JavascriptInterface
    public void getBaseProductFeatures(int callbackID, int isThumbnail)
    {
        getHTMLHelperProduct().getBaseProductFeatures(callbackID, null);
    }
    /**
     * Get BaseProduct identifiers.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProductIdentifiers(int callbackID)
    {
        getHTMLHelperProduct().getBaseProductIdentifiers(callbackID, null);
    }

    /**
     * Get BaseProduct name
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProductName(int callbackID)
    {
        getHTMLHelperProduct().getBaseProductName(callbackID, null);
    }

    /**
     * Get BaseProduct Relationships.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProductRelationships(int callbackID)
    {
        getHTMLHelperProduct().getBaseProductRelationships(callbackID, null);
    }

    /**
     * Get BaseProduct short name.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProductShortName(int callbackID)
    {
        getHTMLHelperProduct().getBaseProductShortName(callbackID, null);
    }

    /**
     * Get BaseProduct units.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getBaseProductUnits(int callbackID)
    {
        getHTMLHelperProduct().getBaseProductUnits(callbackID, null);
    }

    /**
     * Get name of the bridge used in html code.
     *
     * @return Bridge name.
     */
    @Override
    public String getName()
    {
        // Pages reach the annotated methods under this name, so changing the constant breaks every
        // script that uses it. This method has no @JavascriptInterface annotation, so scripts
        // cannot call it.
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * Get Product.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProduct(int callbackID)
    {
        // The product without an id is served by getProductCatalogEntry, and the helper has no
        // getProduct call in this path.
        getHTMLHelperProduct().getProductCatalogEntry(callbackID, null);
    }

    /**
     * Get Product AdditionalFacts.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductAdditionalFacts(int callbackID)
    {
        getHTMLHelperProduct().getProductAdditionalFacts(callbackID, null);
    }

    /**
     * Get product attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param attributeIdString product attribute id
     */
    @JavascriptInterface
    public void getProductBinaryFeature(int callbackID, @NonNull String attributeIdString, int isThumbnail )
    {
        // Unlike getProductFeature, the thumbnail flag is passed through rather than fixed at 0,
        // and the attribute id still comes before the null product id.
        getHTMLHelperProduct().getProductFeature(callbackID, parseInt(attributeIdString),
                isThumbnail, null);
    }

    /**
     * Get product features.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param isThumbnail defines if we want to get thumbnail or full size photo, value: 0 - file, 1 - thumbnail
     */
    @JavascriptInterface
    public void getProductBinaryFeatures(int callbackID, int isThumbnail)
    {
        // For products the thumbnail flag comes before the id, the reverse of the base product
        // binary features call.
        getHTMLHelperProduct().getProductBinaryFeatures(callbackID, isThumbnail, null);
    }

    /**
     * Get Product.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString base product id.
     */
    @JavascriptInterface
    public void getProductById(int callbackID, @NonNull String productIdString)
    {
        // The parsed id goes to the same catalog entry call as getProduct, in place of null.
        getHTMLHelperProduct().getProductCatalogEntry(callbackID, parseInt(productIdString));
    }

    /**
     * Get Product AdditionalFacts.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString Product id.
     */
    @JavascriptInterface
    public void getProductByIdAdditionalFacts(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductAdditionalFacts(callbackID, parseInt(productIdString));
    }

    /**
     * Get product attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString base product id.
     * @param productAttributeIdString product attribute id
     */
    @JavascriptInterface
    public void getProductByIdBinaryFeature(int callbackID, @NonNull String productIdString,
                                                @NonNull String productAttributeIdString, int isThumbnail)
    {
        // The attribute id goes first and the product id last, the reverse of this method's
        // parameter order.
        getHTMLHelperProduct().getProductFeature(callbackID, parseInt(productAttributeIdString),
                isThumbnail, parseInt(productIdString));
    }

    /**
     * Get product binary attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString base product id.
     * @param isThumbnail determines if get thumbnails or full size images (0 - do not get thumbnails, 1 - get thumbnails)
     */
    @JavascriptInterface
    public void getProductByIdBinaryFeatures(int callbackID, @NonNull String productIdString, int isThumbnail)
    {
        // The flag stays ahead of the parsed product id, as in getProductBinaryFeatures.
        getHTMLHelperProduct().getProductBinaryFeatures(callbackID, isThumbnail, parseInt(productIdString));
    }


    /**
     * Get product components.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString product id.
     */
    @JavascriptInterface
    public void getProductByIdComponents(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductComponents(callbackID, parseInt(productIdString));
    }

    /**
     * Get Product data.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString base product id.
     */
    @JavascriptInterface
    public void getProductByIdData(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductData(callbackID, parseInt(productIdString));
    }

    /**
     * Get Product attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString base product id.
     * @param productAttributeIdString Product attribute id
     */
    @JavascriptInterface
    public void getProductByIdFeature(int callbackID, @NonNull String productIdString,
                                          @NonNull String productAttributeIdString)
    {
        // The ids are reordered as in getProductByIdBinaryFeature, but the flag is fixed at 0 so
        // the file, not the thumbnail, is returned.
        getHTMLHelperProduct().getProductFeature(callbackID, parseInt(productAttributeIdString),
                0, parseInt(productIdString));
    }

    /**
     * Get Product feature AdditionalFacts
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString product id.
     * @param productAttributeIdString product attribute id
     */
    @JavascriptInterface
    public void getProductByIdFeatureAdditionalFacts(int callbackID, @NonNull String productIdString,
                                                     @NonNull String productAttributeIdString)
    {
        // The helper takes the attribute id before the product id, the reverse of this method's
        // parameters.
        getHTMLHelperProduct().getProductFeatureAdditionalFacts(callbackID, parseInt(productAttributeIdString),
                parseInt(productIdString));
    }

    /**
     * Get Product attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString Product id.
     */
    @JavascriptInterface
    public void getProductByIdFeatures(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductFeatures(callbackID, parseInt(productIdString));
    }

    /**
     * Get Product identifiers.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString Product id.
     */
    @JavascriptInterface
    public void getProductByIdIdentifiers(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductIdentifiers(callbackID, parseInt(productIdString));
    }

    /**
     * Get Product name.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString Product id.
     */
    @JavascriptInterface
    public void getProductByIdName(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductName(callbackID, parseInt(productIdString));
    }

    /**
     * Gets a list of price lists that contains the product
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString product id.
     */
    @JavascriptInterface
    public void getProductByIdPriceList(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductPriceList(callbackID, parseInt(productIdString));
    }

    /**
     * Get Product Relationships.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString Product id.
     */
    @JavascriptInterface
    public void getProductByIdRelationships(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductRelationships(callbackID, parseInt(productIdString));
    }

    /**
     * Get Product short name.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString Product id.
     */
    @JavascriptInterface
    public void getProductByIdShortName(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductShortName(callbackID, parseInt(productIdString));
    }

    /**
     *Get Product units.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productIdString base product id.
     */
    @JavascriptInterface
    public void getProductByIdUnits(int callbackID, @NonNull String productIdString)
    {
        getHTMLHelperProduct().getProductUnits(callbackID, parseInt(productIdString));
    }

    /**
     * Get ProductCatalog by id.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productCatalogIdString product catalog id.
     */
    @JavascriptInterface
    public void getProductCatalog(int callbackID, @NonNull String productCatalogIdString)
    {
        // Catalog, type and threshold set lookups always take an id, and none of them has a null
        // form.
        getHTMLHelperProduct().getProductCatalog(callbackID, parseInt(productCatalogIdString));
    }

    /**
     * Get product components.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductComponents(int callbackID)
    {
        getHTMLHelperProduct().getProductComponents(callbackID, null);
    }

    /**
     * Get Product data.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductData(int callbackID)
    {
        getHTMLHelperProduct().getProductData(callbackID, null);
    }

    /**
     * Get Product attributes.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param attributeIdString Product attribute id
     */
    @JavascriptInterface
    public void getProductFeature(int callbackID, @NonNull String attributeIdString)
    {
        //0 - returns file and not thumbnail
        getHTMLHelperProduct().getProductFeature(callbackID, parseInt(attributeIdString),
                0, null);
    }

    /**
     * Get product feature additional facts
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productAttributeIdString product attribute id
     */
    @JavascriptInterface
    public void getProductFeatureAdditionalFacts(int callbackID, @NonNull String productAttributeIdString)
    {
        // The attribute id comes first, and null stands in for the product id that
        // getProductByIdFeatureAdditionalFacts would pass.
        getHTMLHelperProduct().getProductFeatureAdditionalFacts(callbackID, parseInt(productAttributeIdString), null);
    }

    /**
     * Get Product features.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductFeatures(int callbackID)
    {
        getHTMLHelperProduct().getProductFeatures(callbackID, null);
    }

    /**
     * Get Product identifiers.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductIdentifiers(int callbackID)
    {
        getHTMLHelperProduct().getProductIdentifiers(callbackID, null);
    }

    /**
     * Get Product name.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductName(int callbackID)
    {
        getHTMLHelperProduct().getProductName(callbackID, null);
    }

    /**
     * Gets a list of price lists that contains the product
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductPriceList(int callbackID)
    {
        getHTMLHelperProduct().getProductPriceList(callbackID, null);
    }

    /**
     * Get Product Relationships.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductRelationships(int callbackID)
    {
        getHTMLHelperProduct().getProductRelationships(callbackID, null);
    }

    /**
     * Get Product short name.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductShortName(int callbackID)
    {
        getHTMLHelperProduct().getProductShortName(callbackID, null);
    }

    /**
     * Get ProductType by id.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param productTypeIdString type id.
     */
    @JavascriptInterface
    public void getProductType(int callbackID, @NonNull String productTypeIdString)
    {
        getHTMLHelperProduct().getProductType(callbackID, parseInt(productTypeIdString));
    }

    /**
     * Get Product units.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductUnits(int callbackID)
    {
        getHTMLHelperProduct().getProductUnits(callbackID, null);
    }

    /**
     * Get products.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param withThumbnails determines if thumbnails are returned with products.
     */
    @JavascriptInterface
    public void getProducts(int callbackID, int withThumbnails)
    {
        // withThumbnails is passed on unchanged as an int; only the string ids are parsed.
        getHTMLHelperProduct().getProducts(callbackID, withThumbnails);
    }

    /**
     * Gets base information for Products.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     */
    @JavascriptInterface
    public void getProductsBaseInformation(int callbackID)
    {
        // Only the callback id reaches the helper, with no product id and no thumbnail flag.
        getHTMLHelperProduct().getProductsBaseInformation(callbackID);
    }

    /**
     * Gets products with a specific binary feature.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param featureId feature id.
     * @param isThumbnail defines if we want to get thumbnail or full size photo, value: 0 - file, 1 - thumbnail
     */
    @JavascriptInterface
    public void getProductsWithBinaryFeature(int callbackID, @NonNull String featureId, int isThumbnail)
    {
        // featureId comes in as a string and is parsed like the other ids before the thumbnail
        // flag is added.
        getHTMLHelperProduct().getProductsWithBinaryFeature(callbackID, parseInt(featureId), isThumbnail);
    }

    /**
     * Gets products with a specific feature.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param featureId feature id.
     */
    @JavascriptInterface
    public void getProductsWithFeature(int callbackID, @NonNull String featureId)
    {
        getHTMLHelperProduct().getProductsWithFeature(callbackID, parseInt(featureId));
    }

    /**
     * Get ThresholdSet by id.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param thresholdSetIdString thresholdSet id.
     */
    @JavascriptInterface
    public void getThresholdSet(int callbackID, @NonNull String thresholdSetIdString)
    {
        getHTMLHelperProduct().getThresholdSet(callbackID, parseInt(thresholdSetIdString));
    }

    /**
     * Open ProductCard for product with passed id.
     *
     * @param id id product
     */
    @JavascriptInterface
    public void openProductCard(int id)
    {
        // The three open methods take no callbackID, so nothing is sent back to the page. This one
        // receives the id as an int directly, while openProductInCatalogCard receives a string and
        // parses it.
        getHTMLHelperProduct().openProductCard(id);
    }

    /**
     * Open ProductCard in catalog view and shows product with passed id as the currently selected product.
     *
     * @param id id product
     */
    @JavascriptInterface
    public void openProductInCatalogCard(@NonNull String id)
    {
        getHTMLHelperProduct().openProductInCatalogCard(parseInt(id));
    }

    /**
     * Opens product presentation.
     *
     * @param attributeId attribute id
     */
    @JavascriptInterface
    public void openProductPresentation(@NonNull String attributeId)
    {
        // Here the id passed on is an attribute id, not a product id.
        getHTMLHelperProduct().openProductPresentation(parseInt(attributeId));
    }


    /**
     * Get product helper.
     *
     * @return Product helper.
     */
    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        // The base class gets the same lazily created instance that the bridge methods use, so
        // both share one helper.
        return getHTMLHelperProduct();
    }

    /**
     * Get product helper.
     *
     * @return Product helper.
     */
    private HTMLHelperProduct getHTMLHelperProduct()
    {
        // The helper is created on first use and then reused for every later call on this bridge.
        // It is built from the RulesManager global data, the window and this bridge.
        if (_htmlHelperProduct == null)
        {
            _htmlHelperProduct = new HTMLHelperProduct(RulesManager.getInstance().getGlobalData(), getWindow(), this);
        }
        return _htmlHelperProduct;
    }
}
