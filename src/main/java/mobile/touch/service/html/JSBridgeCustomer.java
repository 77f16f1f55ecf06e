/*
 * Exposes customer queries to JavaScript in a WebView, and each query delegates to a single lazily
 * built HTMLHelperCustomer along with the caller's callId. Most queries come in two forms: a plain
 * one that passes null as the customer id, and a ById one that parses the given string id with the
 * inherited parseInt and passes the number. A few methods take the customer id as an int instead,
 * and the binary feature queries forward a mode. The methods return void, so no result reaches
 * JavaScript as a return value.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperCustomer;

import neon.core.rules.RulesManager;

public class JSBridgeCustomer extends JavaScriptToNativeBridge
{
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtCustomerImpl";

    private HTMLHelperCustomer _htmlHelperCustomer;

    public JSBridgeCustomer(WebView view, IHTMLWindow htmlWindow)
    {
        super(view, htmlWindow);
    }

    @Override
    public String getName()
    {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * callId is forwarded untouched, and null goes in the customer id slot.
     */
    @JavascriptInterface
    public void getCustomer(int callId)
    {
        getHTMLHelperCustomer().getCustomer(callId, null);
    }

    @JavascriptInterface
    public void getCustomerAddressGeo(int callId)
    {
        getHTMLHelperCustomer().getCustomerAddressGeo(callId, null);
    }

    /**
     * Binary and plain feature lookups share the helper's getCustomerFeature; this form forwards
     * the caller's mode, while getCustomerFeature below fixes it at 0.
     */
    @JavascriptInterface
    public void getCustomerBinaryFeature(int callId, @NonNull String featureId, int mode)
    {
        getHTMLHelperCustomer().getCustomerFeature(callId, null, parseInt(featureId), mode);
    }

    @JavascriptInterface
    public void getCustomerBinaryFeatures(int callId, int mode)
    {
        getHTMLHelperCustomer().getCustomerBinaryFeatures(callId, null, mode);
    }

    /**
     * From here the ById forms pass the parsed customer id where the plain forms pass null; the
     * order of the other arguments is the same.
     */
    @JavascriptInterface
    public void getCustomerById(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomer(callId, parseInt(customerId));
    }

    @JavascriptInterface
    public void getCustomerByIdAddressGeo(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerAddressGeo(callId, parseInt(customerId));
    }

    /**
     * Both the customer id and the feature id are parsed; mode is passed through as given.
     */
    @JavascriptInterface
    public void getCustomerByIdBinaryFeature(int callId, @NonNull String customerId, @NonNull String featureId, int mode)
    {
        getHTMLHelperCustomer()
                .getCustomerFeature(callId, parseInt(customerId), parseInt(featureId), mode);
    }

    @JavascriptInterface
    public void getCustomerByIdBinaryFeatures(int callId, @NonNull String customerId, int mode)
    {
        getHTMLHelperCustomer()
                .getCustomerBinaryFeatures(callId, parseInt(customerId), mode);
    }

    /**
     * getCustomerByIdData and getCustomerData call the same helper method; only the customer id
     * differs.
     */
    @JavascriptInterface
    public void getCustomerByIdData(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerData(callId, parseInt(customerId));
    }

    /**
     * Same helper call as getCustomerByIdBinaryFeature, with mode fixed at 0.
     */
    @JavascriptInterface
    public void getCustomerByIdFeature(int callId, @NonNull String customerId, @NonNull String featureId)
    {
        getHTMLHelperCustomer().getCustomerFeature(callId, parseInt(customerId), parseInt(featureId), 0);
    }

    @JavascriptInterface
    public void getCustomerByIdFeatures(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerFeatures(callId, parseInt(customerId));
    }

    /**
     * Parses both the customer id and the identifier id before delegating.
     */
    @JavascriptInterface
    public void getCustomerByIdIdentifier(int callId, @NonNull String customerId, @NonNull String identifierId)
    {
        getHTMLHelperCustomer().getCustomerIdentifier(callId, parseInt(customerId), parseInt(identifierId));
    }

    @JavascriptInterface
    public void getCustomerByIdIdentifiers(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerIdentifiers(callId, parseInt(customerId));
    }

    /**
     * The helper method is spelled getCustomerKPIS; the bridge exposes it to JavaScript as
     * getCustomerByIdKPIs.
     */
    @JavascriptInterface
    public void getCustomerByIdKPIs(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerKPIS(callId, parseInt(customerId));
    }

    @JavascriptInterface
    public void getCustomerByIdName(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerName(callId, parseInt(customerId));
    }

    /**
     * Owner lookups take an owner type id as the extra argument, parsed after the customer id.
     */
    @JavascriptInterface
    public void getCustomerByIdOwner(int callId, @NonNull String customerId, @NonNull String ownerTypeId)
    {
        getHTMLHelperCustomer().getCustomerOwner(callId, parseInt(customerId), parseInt(ownerTypeId));
    }

    @JavascriptInterface
    public void getCustomerByIdOwners(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerOwners(callId, parseInt(customerId));
    }

    @JavascriptInterface
    public void getCustomerByIdPayer(int callId, @NonNull String customerId, @NonNull String payerId)
    {
        getHTMLHelperCustomer().getCustomerPayer(callId, parseInt(customerId), parseInt(payerId));
    }

    /**
     * Takes the customer id as an int rather than a string, so no parsing happens here.
     */
    @JavascriptInterface
    public void getCustomerByIdPayers(int callId, int customerId)
    {
        getHTMLHelperCustomer().getCustomerPayers(callId, customerId);
    }

    /**
     * Three string ids are parsed, in this order: customerId, id and typeId.
     */
    @JavascriptInterface
    public void getCustomerByIdPerfectStoreKPI(int callId, @NonNull String customerId, @NonNull String id,
                                               @NonNull String typeId)
    {
        getHTMLHelperCustomer().getCustomerPerfectStoreKPI(callId, parseInt(customerId), parseInt(id), parseInt(typeId));
    }

    @JavascriptInterface
    public void getCustomerByIdPerfectStoreKPIs(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerPerfectStoreKPIs(callId, parseInt(customerId));
    }

    @JavascriptInterface
    public void getCustomerByIdStatus(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerStatus(callId, parseInt(customerId));
    }

    @JavascriptInterface
    public void getCustomerByIdTargets(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerTargets(callId, parseInt(customerId));
    }

    @JavascriptInterface
    public void getCustomerData(int callId)
    {
        getHTMLHelperCustomer().getCustomerData(callId, null);
    }

    /**
     * Mode is fixed at 0, as in getCustomerByIdFeature.
     */
    @JavascriptInterface
    public void getCustomerFeature(int callId, @NonNull String featureId)
    {
        getHTMLHelperCustomer().getCustomerFeature(callId, null, parseInt(featureId), 0);
    }

    @JavascriptInterface
    public void getCustomerFeatures(int callId)
    {
        getHTMLHelperCustomer().getCustomerFeatures(callId, null);
    }

    @JavascriptInterface
    public void getCustomerIdentifier(int callId, @NonNull String identifierId)
    {
        getHTMLHelperCustomer().getCustomerIdentifier(callId, null, parseInt(identifierId));
    }

    @JavascriptInterface
    public void getCustomerIdentifiers(int callId)
    {
        getHTMLHelperCustomer().getCustomerIdentifiers(callId, null);
    }

    @JavascriptInterface
    public void getCustomerKPIs(int callId)
    {
        getHTMLHelperCustomer().getCustomerKPIS(callId, null);
    }

    @JavascriptInterface
    public void getCustomerName(int callId)
    {
        getHTMLHelperCustomer().getCustomerName(callId, null);
    }

    @JavascriptInterface
    public void getCustomerOwner(int callId, @NonNull String ownerTypeId)
    {
        getHTMLHelperCustomer().getCustomerOwner(callId, null, parseInt(ownerTypeId));
    }

    @JavascriptInterface
    public void getCustomerOwners(int callId)
    {
        getHTMLHelperCustomer().getCustomerOwners(callId, null);
    }

    /**
     * The argument named customerId goes into the helper's third slot, the one that
     * getCustomerByIdPayer fills with payerId, while the customer slot gets null.
     */
    @JavascriptInterface
    public void getCustomerPayer(int callId, @NonNull String customerId)
    {
        getHTMLHelperCustomer().getCustomerPayer(callId, null, parseInt(customerId));
    }

    @JavascriptInterface
    public void getCustomerPayers(int callId)
    {
        getHTMLHelperCustomer().getCustomerPayers(callId, null);
    }

    /**
     * Same as the ById form, with null in place of the customer id.
     */
    @JavascriptInterface
    public void getCustomerPerfectStoreKPI(int callId, @NonNull String id,
                                               @NonNull String typeId)
    {
        getHTMLHelperCustomer().getCustomerPerfectStoreKPI(callId, null, parseInt(id), parseInt(typeId));
    }

    @JavascriptInterface
    public void getCustomerPerfectStoreKPIs(int callId)
    {
        getHTMLHelperCustomer().getCustomerPerfectStoreKPIs(callId, null);
    }

    @JavascriptInterface
    public void getCustomerStatus(int callId)
    {
        getHTMLHelperCustomer().getCustomerStatus(callId, null);
    }

    @JavascriptInterface
    public void getCustomerTargets(int callId)
    {
        getHTMLHelperCustomer().getCustomerTargets(callId, null);
    }

    /**
     * Takes no id and passes nothing to the helper.
     */
    @JavascriptInterface
    public void openContextCustomerCard()
    {
        getHTMLHelperCustomer().openContextCustomerCard();
    }

    /**
     * The customer id arrives as an int and goes to the helper without parsing.
     */
    @JavascriptInterface
    public void openCustomerCard(int customerId)
    {
        getHTMLHelperCustomer().openCustomerCard(customerId);
    }

    /**
     * Hands the base class the same helper instance that the methods above use.
     */
    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        return getHTMLHelperCustomer();
    }

    private HTMLHelperCustomer getHTMLHelperCustomer()
    {
        // Created on first use with the global data RulesManager holds at that moment, the window
        // and this bridge; every later call reuses it.
        if (_htmlHelperCustomer == null)
            _htmlHelperCustomer = new HTMLHelperCustomer(RulesManager.getInstance().getGlobalData(), getWindow(), this);

        return _htmlHelperCustomer;
    }
}
