/*
 * Exposes sales promotion definition queries and actions to JavaScript running in a WebView, under
 * the object name mtSalesPromotionDefinitionImpl. Each @JavascriptInterface method converts its
 * string ids with the inherited parseInt and forwards the call to a single
 * HTMLHelperSalesPromotionDefinition instance. The bridge keeps no other logic or state of its
 * own. The helper is created lazily on first use and is then shared by every call and by
 * getHTHtmlHelper, so all requests from the page reach the same helper object. Query methods
 * return nothing to JavaScript and only pass their requestID on to the helper.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperSalesPromotionDefinition;

import neon.core.rules.RulesManager;

/**
 * This class provides access to the interface functions of the sales promotion definition functionality.
 */
public class JSBridgeSalesPromotionDefinition extends JavaScriptToNativeBridge
{
    /**
     * Name of the java script object.
     */
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtSalesPromotionDefinitionImpl";

    /**
     * Logic helper html.
     */
    private HTMLHelperSalesPromotionDefinition _htmlHelperSalesPromotionDefinition;

    /**
     * @see mobile.touch.service.html.JavaScriptToNativeBridge#JavaScriptToNativeBridge(android.webkit.WebView, mobile.touch.controls.html.IHTMLWindow)
     */
    public JSBridgeSalesPromotionDefinition(WebView view, IHTMLWindow htmlWindow)
    {
        // Only the view and window reach the base class; the helper is not built here, so
        // constructing a bridge does not touch RulesManager.
        super(view, htmlWindow);
    }

    @JavascriptInterface
    public void finalizeSalesPromotion(@NonNull String salesPromotionDefinitionId, @Nullable String clientPartyRoleId, @Nullable String documentDefinitionId)
    {
        // salesPromotionDefinitionId is required, but clientPartyRoleId and documentDefinitionId
        // are marked @Nullable and still go through the same parseInt, so the helper receives
        // whatever that conversion yields for a null string; like
        // openSalesPromotionDefinitionCard, this action takes no requestID.
        getHTMLHelperSalesPromotionDefinition().finalizeSalesPromotion(parseInt(salesPromotionDefinitionId), parseInt(clientPartyRoleId), parseInt(documentDefinitionId));
    }

    @Override
    public String getName()
    {
        // Changing this value changes the object name that page scripts must use to reach these
        // methods.
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void getSalesPromotionDefinition(int requestID)
    {
        // Takes no definition id, unlike getSalesPromotionDefinitionById, so which definition is
        // meant is left to the helper; the requestID is forwarded untouched.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinition(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionBenefits(int requestID)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionBenefits(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionBinaryFeature(int requestID, @NonNull String salesPromotionDefinitionFeatureId, int forThumbnail)
    {
        // Only the feature id arrives as a string and is parsed; requestID and forThumbnail come
        // in as JavaScript numbers and pass through unchanged as ints.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionBinaryFeature(requestID, parseInt(salesPromotionDefinitionFeatureId), forThumbnail);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionBinaryFeatures(int requestID, int forThumbnails)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionBinaryFeatures(requestID, forThumbnails);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionById(int requestID, @NonNull String salesPromotionDefinitionId)
    {
        // The definition id crosses the bridge as a string and is converted here, so the helper
        // works with an int id.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionById(requestID, parseInt(salesPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdBenefits(int requestID, @NonNull String salesPromotionDefinitionId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdBenefits(requestID, parseInt(salesPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdBinaryFeature(int requestID, @NonNull String salesPromotionDefinitionId, @NonNull String salesPromotionDefinitionFeatureId, int forThumbnail)
    {
        // Both ids are parsed independently in argument order, definition id first and feature id
        // second; a call from JavaScript that swaps them is not detected here.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdBinaryFeature(requestID, parseInt(salesPromotionDefinitionId), parseInt(salesPromotionDefinitionFeatureId),
                forThumbnail);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdBinaryFeatures(int requestID, @NonNull String salesPromotionDefinitionId, int forThumbnails)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdBinaryFeatures(requestID, parseInt(salesPromotionDefinitionId), forThumbnails);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdData(int requestID, @NonNull String salesPromotionDefinitionId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdData(requestID, parseInt(salesPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdDocumentTypes(int requestID, @NonNull String salesPromotionDefinitionId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdDocumentTypes(requestID, parseInt(salesPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdFeature(int requestID, @NonNull String salesPromotionDefinitionId, @NonNull String salesPromotionDefinitionFeatureId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdFeature(requestID, parseInt(salesPromotionDefinitionId), parseInt(salesPromotionDefinitionFeatureId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdFeatures(int requestID, @NonNull String salesPromotionDefinitionId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdFeatures(requestID, parseInt(salesPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdObjects(int requestID, @NonNull String salesPromotionDefinitionId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdObjects(requestID, parseInt(salesPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionByIdSchedules(int requestID, @NonNull String salesPromotionDefinitionId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionByIdSchedules(requestID, parseInt(salesPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionData(int requestID)
    {
        // Each pair such as getSalesPromotionDefinitionData and
        // getSalesPromotionDefinitionByIdData differs only in whether a definition id is passed;
        // the rest of the forwarding is identical.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionData(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionDocumentTypes(int requestID)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionDocumentTypes(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionFeature(int requestID, @NonNull String salesPromotionDefinitionFeatureId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionFeature(requestID, parseInt(salesPromotionDefinitionFeatureId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionFeatures(int requestID)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionFeatures(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionObjects(int requestID)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionObjects(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionSchedules(int requestID)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionSchedules(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionsBaseInformation(int requestID, @NonNull String typeIdsString, @Nullable String partyRoleId)
    {
        // typeIdsString is handed over as raw text with no parsing here, so its format is
        // interpreted by the helper; only the @Nullable partyRoleId is converted.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionsBaseInformation(requestID, typeIdsString, parseInt(partyRoleId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionsContextBaseInformation(int requestID)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionsContextBaseInformation(requestID);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionsContextWithBinaryFeature(int requestID, @NonNull String salesPromotionDefinitionFeatureId, int forThumbnails)
    {
        // The Context variants take neither type ids nor a party role, unlike
        // getSalesPromotionDefinitionsWithBinaryFeature below.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionsContextWithBinaryFeature(requestID, parseInt(salesPromotionDefinitionFeatureId), forThumbnails);
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionsContextWithFeature(int requestID, @NonNull String salesPromotionDefinitionFeatureId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionsContextWithFeature(requestID, parseInt(salesPromotionDefinitionFeatureId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionsWithBinaryFeature(int requestID, @NonNull String salesPromotionDefinitionFeatureId, int forThumbnails, @NonNull String typeIdsString,
            @Nullable String partyRoleId)
    {
        // Parsed values replace the strings in the same order JavaScript sent them: feature id,
        // forThumbnails, the raw typeIdsString, then the optional party role id.
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionsWithBinaryFeature(requestID, parseInt(salesPromotionDefinitionFeatureId), forThumbnails, typeIdsString,
                parseInt(partyRoleId));
    }

    @JavascriptInterface
    public void getSalesPromotionDefinitionsWithFeature(int requestID, @NonNull String salesPromotionDefinitionFeatureId, @NonNull String typeIdsString, @Nullable String partyRoleId)
    {
        getHTMLHelperSalesPromotionDefinition().getSalesPromotionDefinitionsWithFeature(requestID, parseInt(salesPromotionDefinitionFeatureId), typeIdsString, parseInt(partyRoleId));
    }

    @JavascriptInterface
    public void openSalesPromotionDefinitionCard(int salesPromotionId)
    {
        // Unlike the other ids, salesPromotionId already arrives as an int, so no parseInt step
        // happens, and no requestID is involved.
        getHTMLHelperSalesPromotionDefinition().openSalesPromotionDefinitionCard(salesPromotionId);
    }

    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        // Returns the lazily created helper rather than the field, so the base class gets a built
        // instance even if no bridge method has run yet.
        return getHTMLHelperSalesPromotionDefinition();
    }

    /**
     * Return logic helper html.
     *
     * @return Sales promotion logic helper html.
     */
    private HTMLHelperSalesPromotionDefinition getHTMLHelperSalesPromotionDefinition()
    {
        // The first call of any bridge method builds the helper, and later calls reuse it, so
        // whatever state the helper keeps carries over between calls from the page.
        if (_htmlHelperSalesPromotionDefinition == null)
        {
            // At creation the helper receives the global data from RulesManager, the window from
            // the base class, and this bridge itself.
            _htmlHelperSalesPromotionDefinition = new HTMLHelperSalesPromotionDefinition(RulesManager.getInstance().getGlobalData(), getWindow(), this);
        }

        return _htmlHelperSalesPromotionDefinition;
    }
}
