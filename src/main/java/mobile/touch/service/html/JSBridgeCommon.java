/*
 * Lets JavaScript in a WebView trigger the helper's openMyCard and openPlanner actions through one
 * HTMLHelperCommon. That helper is created on first use and also handed to the base class through
 * getHTHtmlHelper.
 */
package mobile.touch.service.html;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperCommon;

import neon.core.rules.RulesManager;

public class JSBridgeCommon extends JavaScriptToNativeBridge
{
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtCommonImpl";

    private HTMLHelperCommon _htmlHelperCommon;

    public JSBridgeCommon(WebView view, IHTMLWindow htmlWindow)
    {
        super(view, htmlWindow);
    }

    @Override
    public String getName()
    {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void openMyCard()
    {
        getHTMLHelperCommon().openMyCard();
    }

    @JavascriptInterface
    public void openPlanner()
    {
        getHTMLHelperCommon().openPlanner();
    }

    /**
     * Returns the same lazily built helper that the methods above use, so the base class never
     * sees a second instance.
     */
    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        return getHTMLHelperCommon();
    }

    private HTMLHelperCommon getHTMLHelperCommon()
    {
        // Built once with the global data from RulesManager, the window and this bridge itself,
        // then reused by every later call.
        if (_htmlHelperCommon == null)
            _htmlHelperCommon = new HTMLHelperCommon(RulesManager.getInstance().getGlobalData(), getWindow(), this);

        return _htmlHelperCommon;
    }
}
