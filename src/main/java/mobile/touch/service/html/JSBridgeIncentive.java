/*
 * Exposes incentive queries to JavaScript in a WebView. Each query forwards its callId, plus any
 * component definition id converted by the inherited parseInt, to one HTMLHelperIncentive. The
 * helper is built on the first call and is also what getHTHtmlHelper hands the base class. No
 * incentive id is taken from JavaScript; the plain queries pass only callId.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperIncentive;

import neon.core.rules.RulesManager;

public class JSBridgeIncentive extends JavaScriptToNativeBridge
{
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtIncentiveImpl";

    private HTMLHelperIncentive _htmlHelperIncentive;

    public JSBridgeIncentive(WebView view, IHTMLWindow htmlWindow)
    {
        super(view, htmlWindow);
    }

    @Override
    public String getName()
    {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void getIncentive(int callId)
    {
        getHTMLHelperIncentive().getIncentive(callId);
    }

    /**
     * The component definition id arrives as a string and is parsed before delegation; the
     * WithoutChildren variant below takes the same argument.
     */
    @JavascriptInterface
    public void getIncentiveComponent(int callId, @NonNull String incentiveComponentDefinitionId)
    {
        getHTMLHelperIncentive().getIncentiveComponent(callId, parseInt(incentiveComponentDefinitionId));
    }

    @JavascriptInterface
    public void getIncentiveComponentWithoutChildren(int callId, @NonNull String incentiveComponentDefinitionId)
    {
        getHTMLHelperIncentive().getIncentiveComponentWithoutChildren(callId, parseInt(incentiveComponentDefinitionId));
    }

    @JavascriptInterface
    public void getIncentiveContent(int callId)
    {
        getHTMLHelperIncentive().getIncentiveContent(callId);
    }

    @JavascriptInterface
    public void getIncentiveRanking(int callId)
    {
        getHTMLHelperIncentive().getIncentiveRanking(callId);
    }

    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        return getHTMLHelperIncentive();
    }

    private HTMLHelperIncentive getHTMLHelperIncentive()
    {
        // Built once with RulesManager's current global data, the window and this bridge, then
        // reused by all later calls.
        if (_htmlHelperIncentive == null)
            _htmlHelperIncentive = new HTMLHelperIncentive(RulesManager.getInstance().getGlobalData(), getWindow(), this);

        return _htmlHelperIncentive;
    }
}
