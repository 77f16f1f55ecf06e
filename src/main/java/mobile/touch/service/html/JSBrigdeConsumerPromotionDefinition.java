/*
 * Exposes consumer promotion definition data and actions to page JavaScript through one lazily
 * created HTMLHelperConsumerPromotionDefinition. Each getter takes a callbackId and forwards it
 * with any ids that the inherited parseInt has converted. Variants without ById pass no definition
 * id at all, unlike the user bridge, which passes null. The base-information and WithFeature calls
 * also carry a raw type id list and an optional client party role id. finalizeConsumerPromotion
 * and openConsumerPromotionDefinitionCard take no callbackId and return nothing to the page. The
 * same helper backs the inherited save, cancel, close and context-data calls via getHTHtmlHelper.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperConsumerPromotionDefinition;

import neon.core.rules.RulesManager;

public class JSBrigdeConsumerPromotionDefinition extends JavaScriptToNativeBridge
{
    /**
     * Constant returned by getName for this bridge.
     */
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtConsumerPromotionDefinitionImpl";

    /**
     * Null until the first call to getHTMLHelperConsumerPromotionDefinition; always read through
     * that getter.
     */
    private HTMLHelperConsumerPromotionDefinition _htmlHelperConsumerPromotionDefinition;

    public JSBrigdeConsumerPromotionDefinition(WebView webView, IHTMLWindow window)
    {
        super(webView, window);
    }

    @JavascriptInterface
    public void finalizeConsumerPromotion(@NonNull String consumerPromotionDefinitionId, @Nullable String clientPartyRoleId)
    {
        // Both ids go through parseInt. clientPartyRoleId may be null, and a null or unparseable
        // string reaches the helper as null rather than throwing.
        this.getHTMLHelperConsumerPromotionDefinition().finalizeConsumePromotion(parseInt(consumerPromotionDefinitionId), parseInt(clientPartyRoleId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinition(int callbackId)
    {
        // Only the callbackId is passed; which definition this answers for is left to the helper.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinition(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionActivityDefinitions(int callbackId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionActivityDefinitions(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionBinaryFeature(int callbackId, @NonNull String binaryFeatureId, int includeThumbnail)
    {
        // binaryFeatureId is parsed to an Integer; includeThumbnail is forwarded as given, with no
        // check on its value.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionBinaryFeature(callbackId, parseInt(binaryFeatureId), includeThumbnail);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionBinaryFeatures(int callbackId, int includeThumbnails)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionBinaryFeatures(callbackId, includeThumbnails);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionById(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        // A non-numeric id such as "12a" makes parseInt return null (logging only when
        // Debug.isDebug() is true), and that null is what the helper receives.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionById(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdActivityDefinitions(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdActivityDefinitions(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdBinaryFeature(int callbackId, @NonNull String consumerPromotionDefinitionId,
                                                            @NonNull String binaryFeatureId, int includeThumbnail)
    {
        // The two ids are parsed independently, so one can reach the helper as null while the
        // other is a valid number.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdBinaryFeature(callbackId, parseInt(consumerPromotionDefinitionId),
                parseInt(binaryFeatureId), includeThumbnail);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdBinaryFeatures(int callbackId, @NonNull String consumerPromotionDefinitionId, int includeThumbnails)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdBinaryFeatures(callbackId, parseInt(consumerPromotionDefinitionId), includeThumbnails);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdData(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdData(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdFeature(int callbackId, @NonNull String consumerPromotionDefinitionId, @NonNull String featureId)
    {
        // Unlike the user bridge, plain feature lookups here call their own helper method instead
        // of the binary one with a 0 thumbnail flag.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdFeature(callbackId, parseInt(consumerPromotionDefinitionId),
                parseInt(featureId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdFeatures(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdFeatures(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdMultiRoles(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        // Each ById form mirrors its context form with the parsed definition id added; MultiRoles
        // and SingleRoles go to separate helper methods.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdMultiRoles(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdObjects(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdObjects(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdSchedules(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdSchedules(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionByIdSingleRoles(int callbackId, @NonNull String consumerPromotionDefinitionId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionByIdSingleRoles(callbackId, parseInt(consumerPromotionDefinitionId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionData(int callbackId)
    {
        // Context form of getConsumerPromotionDefinitionByIdData, with no definition id passed.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionData(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionFeature(int callbackId, @NonNull String featureId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionFeature(callbackId, parseInt(featureId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionFeatures(int callbackId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionFeatures(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionMultiRoles(int callbackId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionMultiRoles(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionObjects(int callbackId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionObjects(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionSchedules(int callbackId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionSchedules(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionSingleRoles(int callbackId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionSingleRoles(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionsBaseInformation(int callbackId, @NonNull String consumerPromotionTypeIds, @Nullable String clientPartyRoleId)
    {
        // consumerPromotionTypeIds is passed as the raw string without parsing, so its format is
        // for the helper to interpret. Only clientPartyRoleId goes through parseInt, and it may
        // come out null.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionsBaseInformation(callbackId, consumerPromotionTypeIds, parseInt(clientPartyRoleId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionsContextBaseInformation(int callbackId)
    {
        // The Context variants take neither type ids nor a client party role id, only the callback
        // and, where present, feature arguments.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionsContextBaseInformation(callbackId);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionsContextWithBinaryFeature(int callbackId, @NonNull String binaryFeatureId, int includeThumbnail)
    {
        // binaryFeatureId is parsed and includeThumbnail is forwarded unchanged, as in the
        // non-context binary feature call.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionsContextWithBinaryFeature(callbackId, parseInt(binaryFeatureId), includeThumbnail);
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionsContextWithFeature(int callbackId, @NonNull String featureId)
    {
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionsContextWithFeature(callbackId, parseInt(featureId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionsWithBinaryFeature(int callbackId, @NonNull String binaryFeatureId, int includeThumbnail, @NonNull String consumerPromotionTypeIds, @Nullable String clientPartyRoleId)
    {
        // binaryFeatureId and includeThumbnail come before the type ids and the role id, and the
        // helper receives them in that same order. Only the two ids are parsed; the type id list
        // stays a string.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionsWithBinaryFeature(callbackId, parseInt(binaryFeatureId), includeThumbnail, consumerPromotionTypeIds, parseInt(clientPartyRoleId));
    }

    @JavascriptInterface
    public void getConsumerPromotionDefinitionsWithFeature(int callbackId, @NonNull String featureId, @NonNull String consumerPromotionTypeIds, @Nullable String clientPartyRoleId)
    {
        // Same ordering as the binary variant, without the thumbnail flag.
        this.getHTMLHelperConsumerPromotionDefinition().getConsumerPromotionDefinitionsWithFeature(callbackId, parseInt(featureId), consumerPromotionTypeIds, parseInt(clientPartyRoleId));
    }

    @Override
    public String getName()
    {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void openConsumerPromotionDefinitionCard(@NonNull String consumerPromotionDefinitionId)
    {
        // Takes no callbackId, so no result is routed back through a callback. An unparseable id
        // reaches the helper as null.
        this.getHTMLHelperConsumerPromotionDefinition().openConsumerPromotionDefinitionCard(parseInt(consumerPromotionDefinitionId));
    }

    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        // Routes the inherited shared actions to the same cached helper that serves the getters
        // above.
        return getHTMLHelperConsumerPromotionDefinition();
    }

    private HTMLHelperConsumerPromotionDefinition getHTMLHelperConsumerPromotionDefinition()
    {
        // Built only on the first call, then reused for the lifetime of the bridge.
        if (this._htmlHelperConsumerPromotionDefinition == null)
        {
            // Constructed with the RulesManager global data, the owning window and this bridge, as
            // in the user bridge.
            this._htmlHelperConsumerPromotionDefinition = new HTMLHelperConsumerPromotionDefinition(RulesManager.getInstance().getGlobalData(), this.getWindow(), this);
        }

        return _htmlHelperConsumerPromotionDefinition;
    }
}
