/*
 * Exposes survey reading and editing to JavaScript in a WebView as mtSurveyImpl, delegating every
 * call to one lazily created HTMLHelperSurvey. Numeric ids such as feature, page and section entry
 * definition ids are converted with parseInt, while survey entry and section ids are passed on as
 * raw strings. Methods that take a requestId leave producing the result to the helper. The others,
 * such as deleteSurvey, setSurveyRemarks and the open...Card methods, only trigger an action.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperSurvey;

import neon.core.rules.RulesManager;

/**
 * This class provides access to the interface functions of the survey functionality.
 */
public class JSBridgeSurvey extends JavaScriptToNativeBridge
{
    /**
     * Name of the java script object.
     */
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtSurveyImpl";

    /**
     * Html helper.
     */
    private HTMLHelperSurvey _htmlHelperSurvey;

    /**
     * @see mobile.touch.service.html.JavaScriptToNativeBridge#JavaScriptToNativeBridge(android.webkit.WebView, mobile.touch.controls.html.IHTMLWindow)
     */
    public JSBridgeSurvey(WebView view, IHTMLWindow htmlWindow)
    {
        super(view, htmlWindow);
    }

    @JavascriptInterface
    public void deleteBinaryEntry(@NonNull String surveyEntryId)
    {
        // surveyEntryId stays a string here, as in getSurveyEntry and the set...Value methods,
        // rather than being parsed like feature and page ids.
        getHTMLHelperSurvey().deleteBinaryEntry(surveyEntryId);
    }

    @JavascriptInterface
    public void deleteSurvey()
    {
        getHTMLHelperSurvey().deleteSurvey();
    }

    @Override
    public String getName()
    {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void getSurvey(int requestId)
    {
        getHTMLHelperSurvey().getSurvey(requestId);
    }

    /* SURVEY FEATURES */

    @JavascriptInterface
    public void getSurveyBinaryFeature(int requestId, @NonNull String featureId, int forThumbnail)
    {
        // Forwards to the helper's getSurveyFeature, not to a binary-specific method, and passes
        // forThumbnail on; getSurveyFeature below reaches the same helper method with forThumbnail
        // fixed at 0.
        getHTMLHelperSurvey().getSurveyFeature(requestId, parseInt(featureId), forThumbnail);
    }

    @JavascriptInterface
    public void getSurveyBinaryFeatures(int requestId, int forThumbnail)
    {
        getHTMLHelperSurvey().getSurveyBinaryFeatures(requestId, forThumbnail);
    }

    @JavascriptInterface
    public void getSurveyContent(int requestId)
    {
        getHTMLHelperSurvey().getSurveyContent(requestId);
    }

    /* DATA */

    @JavascriptInterface
    public void getSurveyData(int requestId)
    {
        getHTMLHelperSurvey().getSurveyData(requestId);
    }

    /* ENTRY */

    @JavascriptInterface
    public void getSurveyEntries(int requestId)
    {
        getHTMLHelperSurvey().getSurveyEntries(requestId);
    }

    @JavascriptInterface
    public void getSurveyEntry(int requestId, @NonNull String surveyEntryId)
    {
        getHTMLHelperSurvey().getSurveyEntry(requestId, surveyEntryId);
    }

    @JavascriptInterface
    public void getSurveyEntryElements(int requestId, @NonNull String surveySectionEntryDefinitionId)
    {
        // The section entry definition id is parsed to an int, unlike surveyEntryId, which stays a
        // string.
        getHTMLHelperSurvey().getSurveyEntryElements(requestId, parseInt(surveySectionEntryDefinitionId));
    }

    @JavascriptInterface
    public void getSurveyFeature(int requestId, @NonNull String featureId)
    {
        // Always passes 0 as forThumbnail, so for feature id "12" this does the same as
        // getSurveyBinaryFeature(requestId, "12", 0).
        getHTMLHelperSurvey().getSurveyFeature(requestId, parseInt(featureId), 0);
    }

    @JavascriptInterface
    public void getSurveyFeatures(int requestId)
    {
        getHTMLHelperSurvey().getSurveyFeatures(requestId);
    }

    @JavascriptInterface
    public void getSurveyName(int requestId)
    {
        getHTMLHelperSurvey().getSurveyName(requestId);
    }

    @JavascriptInterface
    public void getSurveyPage(int requestId, @NonNull String surveyPageId)
    {
        getHTMLHelperSurvey().getSurveyPage(requestId, parseInt(surveyPageId));
    }

    @JavascriptInterface
    public void getSurveyPageDynamicallyContent(int requestId, @NonNull String surveyPageId)
    {
        getHTMLHelperSurvey().getSurveyPageDynamicallyContent(requestId, parseInt(surveyPageId));
    }

    /* SECTION */

    @JavascriptInterface
    public void getSurveySection(int requestId, @NonNull String surveySectionId)
    {
        // surveySectionId is forwarded as a string without parseInt, the same as in
        // openSurveySectionCard.
        getHTMLHelperSurvey().getSurveySection(requestId, surveySectionId);
    }

    @JavascriptInterface
    public void getSurveyStatus(int requestId)
    {
        getHTMLHelperSurvey().getSurveyStatus(requestId);
    }

    @JavascriptInterface
    public void getSurveyStatusId(int requestId)
    {
        getHTMLHelperSurvey().getSurveyStatusId(requestId);
    }

    @JavascriptInterface
    public void openSurveyDefinitionCard()
    {
        getHTMLHelperSurvey().openSurveyDefinitionCard();
    }

    @JavascriptInterface
    public void openSurveySectionCard(@NonNull String surveySectionId)
    {
        getHTMLHelperSurvey().openSurveySectionCard(surveySectionId);
    }

    @JavascriptInterface
    public void setSurveyEntryBinaryValue(int requestId, @NonNull String surveyEntryId)
    {
        getHTMLHelperSurvey().setSurveyEntryBinaryValue(requestId, surveyEntryId);
    }

    @JavascriptInterface
    public void setSurveyEntryValue(int requestId, @NonNull String surveyEntryId, @NonNull String value)
    {
        // Both the entry id and the value are forwarded as the strings JavaScript supplied;
        // nothing here converts value to the entry's type.
        getHTMLHelperSurvey().setSurveyEntryValue(requestId, surveyEntryId, value);
    }

    @JavascriptInterface
    public void setSurveyRemarks(@NonNull String remarks)
    {
        // Takes no requestId, so no request is tied to this call when it reaches the helper.
        getHTMLHelperSurvey().setSurveyRemarks(remarks);
    }

    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        // Uses the lazy getter so the base class never receives a null helper.
        return getHTMLHelperSurvey();
    }

    /**
     * Get HTML helper for survey.
     * @return HTML helper for survey.
     */
    private HTMLHelperSurvey getHTMLHelperSurvey()
    {
        // The helper is built once on first use from RulesManager global data, the window and this
        // bridge, then reused for every later call.
        if (_htmlHelperSurvey == null)
        {
            _htmlHelperSurvey = new HTMLHelperSurvey(RulesManager.getInstance().getGlobalData(), getWindow(), this);
        }

        return _htmlHelperSurvey;
    }
}
