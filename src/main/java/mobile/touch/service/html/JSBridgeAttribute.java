/*
 * Exposes attribute and feature queries to JavaScript running in a WebView. Each annotated method
 * turns its string ids into numbers with the inherited parseInt and hands them, with the caller's
 * callId, to one HTMLHelperAttribute. That helper is built on first use and is also returned
 * through getHTHtmlHelper, so the base class and these methods share it. The methods return void,
 * so no result comes back as a return value.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperAttribute;

import neon.core.rules.RulesManager;

public class JSBridgeAttribute extends JavaScriptToNativeBridge
{
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtAttributeImpl";

    private HTMLHelperAttribute _htmlHelperAttribute;

    public JSBridgeAttribute(WebView view, IHTMLWindow htmlWindow)
    {
        super(view, htmlWindow);
    }

    @Override
    public String getName()
    {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void getFeatureDefinitionById(int callId, @NonNull String featureId)
    {
        getHTMLHelperAttribute().getFeatureDefinitionById(callId, parseInt(featureId));
    }

    @JavascriptInterface
    public void getFeatureDefinitionsByEntity(int callId, @NonNull String entityId, @NonNull String entityElementId)
    {
        getHTMLHelperAttribute().getFeatureDefinitionsByEntity(callId, parseInt(entityId), parseInt(entityElementId));
    }

    /**
     * Unlike the ids, mode arrives as an int and is passed on unchanged.
     */
    @JavascriptInterface
    public void getFeatureEntryAdditionalFacts(int callId, @NonNull String featureEntryId, int mode)
    {
        getHTMLHelperAttribute().getFeatureEntryAdditionalFacts(callId, parseInt(featureEntryId), mode);
    }

    @JavascriptInterface
    public void getFeatureItemsList(int callId, @NonNull String featureId, int mode)
    {
        getHTMLHelperAttribute().getFeatureItemsList(callId, parseInt(featureId), mode);
    }

    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        return getHTMLHelperAttribute();
    }

    private HTMLHelperAttribute getHTMLHelperAttribute()
    {
        // Created on the first call with the global data RulesManager holds at that moment; later
        // calls reuse it.
        if (_htmlHelperAttribute == null)
            _htmlHelperAttribute = new HTMLHelperAttribute(RulesManager.getInstance().getGlobalData(), getWindow(), this);

        return _htmlHelperAttribute;
    }
}
