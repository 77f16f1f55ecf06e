package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperShoppingCart;

import neon.core.rules.RulesManager;

/**
 * This class provides access to the interface functions of the shopping cart functionality.
 */
public class JSBridgeShoppingCart extends JavaScriptToNativeBridge
{
    /**
     * Name of the java script object.
     */
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtShoppingCartImpl";

    /**
     * Html helper for shopping cart.
     */
    private HTMLHelperShoppingCart _htmlHelperShoppingCart;

    /**
     * Constructor.
     * @param view default webview.
     * @param htmlWindow html window.
     */
    public JSBridgeShoppingCart(WebView view, IHTMLWindow htmlWindow)
    {
        // The helper is created on first use rather than here, so getWindow() is not read during
        // construction.
        super(view, htmlWindow);
    }

    /**
     * Add product to cart.
     * @param requestId request id.
     * @param cartDefinitionId cart definition id.
     * @param productId product id.
     * @param quantity product quantity.
     * @param unitId unit id.
     */
    @JavascriptInterface
    public void addToCart(int requestId, @NonNull String cartDefinitionId, @NonNull String productId, @NonNull String quantity, @NonNull String unitId)
    {
        // Quantity goes through parseBigDecimal rather than parseInt, so a fractional value such
        // as "2.5" reaches the helper exactly, without binary floating-point rounding.
        getHTMLHelperShoppingCart().addToCart(requestId, parseInt(cartDefinitionId), parseInt(productId), parseBigDecimal(quantity), parseInt(unitId));
    }

    /**
     * Clear shopping cart.
     * @param requestId request id.
     * @param cartDefinitionId cart definition id.
     */
    @JavascriptInterface
    public void clearCart(int requestId, @NonNull String cartDefinitionId)
    {
        getHTMLHelperShoppingCart().clearCart(requestId, parseInt(cartDefinitionId));
    }

    @JavascriptInterface
    public void createDocumentFromCart(@NonNull String cartId, @NonNull String documentDefinitionId)
    {
        // This call and the two open calls below take a cart id, not a cart definition id. They
        // also take no request id, so the page waits for no reply.
        getHTMLHelperShoppingCart().createDocumentFromCart(parseInt(cartId), parseInt(documentDefinitionId));
    }

    /**
     * Get available document types for cart.
     * @param requestId request id.
     * @param cartDefinitionId cart definition id.
     */
    @JavascriptInterface
    public void getCartAvailableDocumentType(int requestId, @NonNull String cartDefinitionId)
    {
        getHTMLHelperShoppingCart().getCartAvailableDocumentType(requestId, parseInt(cartDefinitionId));
    }

    /**
     * Returns cart id by product catalog.
     * @param requestId request id.
     * @param catalogId product catalog id.
     */
    @JavascriptInterface
    public void getCartIdByProductCatalogId(int requestId, @NonNull String catalogId)
    {
        getHTMLHelperShoppingCart().getCartIdByProductCatalogId(requestId, parseInt(catalogId));
    }

    /**
     * Returns cart id by product type.
     * @param requestId request id.
     * @param productTypeId product type id.
     */
    @JavascriptInterface
    public void getCartIdByProductTypeId(int requestId, @NonNull String productTypeId)
    {
        getHTMLHelperShoppingCart().getCartIdByProductTypeId(requestId, parseInt(productTypeId));
    }

    /**
     * @see JavaScriptToNativeBridge#getName()
     */
    @Override
    public String getName()
    {
        // Page scripts reach these methods under this name, so renaming it breaks every caller on
        // the JavaScript side.
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * Get product from cart.
     * @param requestId request id.
     * @param cartDefinitionId cart definition id.
     * @param productId product id.
     */
    @JavascriptInterface
    public void getProductFromCart(int requestId, @NonNull String cartDefinitionId, @NonNull String productId)
    {
        getHTMLHelperShoppingCart().getProductFromCart(requestId, parseInt(cartDefinitionId), parseInt(productId));
    }

    /**
     * Returns products from cart.
     * @param requestId request id.
     * @param cartDefinitionId cart definition id.
     */
    @JavascriptInterface
    public void getProductListFromCart(int requestId, @NonNull String cartDefinitionId)
    {
        getHTMLHelperShoppingCart().getProductListFromCart(requestId, parseInt(cartDefinitionId));
    }

    /**
     * Modify product quantity.
     * @param requestId request id.
     * @param cartDefinitionId cart definition id.
     * @param productId product id.
     * @param quantity product quantity.
     */
    @JavascriptInterface
    public void modifyQuantityInCart(int requestId, @NonNull String cartDefinitionId, @NonNull String productId, @NonNull String quantity)
    {
        // The new quantity is parsed as BigDecimal, the same as in addToCart, so fractional
        // quantities are kept exact.
        getHTMLHelperShoppingCart().modifyQuantityInCart(requestId, parseInt(cartDefinitionId), parseInt(productId), parseBigDecimal(quantity));
    }

    /**
     * Open dialog with options for product and then add it to cart.
     * @param cartId cart id.
     * @param productId product id.
     */
    @JavascriptInterface
    public void openAddToCartDialog(@NonNull String cartId, @NonNull String productId)
    {
        getHTMLHelperShoppingCart().openAddToCartDialog(parseInt(cartId), parseInt(productId));
    }

    /**
     * Open preview of products in cart.
     * @param cartId cart id.
     */
    @JavascriptInterface
    public void openCartPreview(@NonNull String cartId)
    {
        getHTMLHelperShoppingCart().openCartPreview(parseInt(cartId));
    }

    /**
     * Remove product from cart.
     * @param requestId request id.
     * @param cartDefinitionId cart definition id.
     * @param productId product id.
     */
    @JavascriptInterface
    public void removeProductFromCart(int requestId, @NonNull String cartDefinitionId, @NonNull String productId)
    {
        getHTMLHelperShoppingCart().removeProductFromCart(requestId, parseInt(cartDefinitionId), parseInt(productId));
    }

    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        // The base class gets the same lazily created helper that the bridge methods use.
        return getHTMLHelperShoppingCart();
    }

    /**
     * Get shopping cart html helper.
     * @return html helper for shopping cart.
     */
    private HTMLHelperShoppingCart getHTMLHelperShoppingCart()
    {
        // The helper is created once per bridge and reused. Global data from RulesManager is read
        // only on this first call.
        if (_htmlHelperShoppingCart == null)
        {
            _htmlHelperShoppingCart = new HTMLHelperShoppingCart(RulesManager.getInstance().getGlobalData(), getWindow(), this);
        }

        return _htmlHelperShoppingCart;
    }
}
