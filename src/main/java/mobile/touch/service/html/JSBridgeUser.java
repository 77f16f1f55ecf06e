/*
 * Exposes user lookups to page JavaScript by forwarding each call to one shared HTMLHelperUser.
 * Every @JavascriptInterface method turns its string ids into Integers with the inherited
 * parseInt, then passes them to the helper along with the caller's callbackId. Methods without
 * ById pass null where their ById twins pass the parsed user id, so each pair reaches the same
 * helper method. The helper is built on first use and then reused. getHTHtmlHelper hands that same
 * instance to the base class, so inherited calls such as addContextData, save or close reach the
 * helper that answers these lookups.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperUser;

import neon.core.rules.RulesManager;

public class JSBridgeUser extends JavaScriptToNativeBridge
{
    /**
     * Constant returned by getName for this bridge.
     */
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtUserImpl";

    /**
     * Null until getHTMLHelperUser first runs; every method reads it through that getter, so it is
     * never used before it is built.
     */
    private HTMLHelperUser _htmlHelperUser;
    
    public JSBridgeUser(WebView webView, IHTMLWindow window) 
    {
        super(webView, window);
    }
    
    @Override
    public String getName()
    {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void getUser(int callbackId)
    {
        // Passes null in place of the user id, where getUserById passes the parsed id to the same
        // helper method.
        this.getHTMLHelperUser().getUser(callbackId, null);
    }

    @JavascriptInterface
    public void getUserBinaryFeature(int callbackId, @NonNull String binaryFeatureId, int includeThumbnail)
    {
        // A null or non-numeric binaryFeatureId such as "x1" becomes null in parseInt and is
        // forwarded as null instead of raising an error; includeThumbnail is forwarded unchanged.
        getHTMLHelperUser().getUserFeature(callbackId, null, parseInt(binaryFeatureId), includeThumbnail);
    }

    @JavascriptInterface
    public void getUserBinaryFeatures(int callbackId, int includeThumbnails)
    {
        getHTMLHelperUser().getUserBinaryFeatures(callbackId, null, includeThumbnails);
    }

    @JavascriptInterface
    public void getUserById(int callbackId, @NonNull String userId)
    {
        // @NonNull is only a lint hint and is not checked at runtime, so a null userId still
        // reaches parseInt and arrives at the helper as null.
        getHTMLHelperUser().getUser(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserByIdBinaryFeature(int callbackId, @NonNull String userId, @NonNull String binaryFeatureId, int includeThumbnail)
    {
        getHTMLHelperUser().getUserFeature(callbackId, parseInt(userId), parseInt(binaryFeatureId), includeThumbnail);
    }

    @JavascriptInterface
    public void getUserByIdBinaryFeatures(int callbackId, @NonNull String userId, int includeThumbnails)
    {
        getHTMLHelperUser().getUserBinaryFeatures(callbackId, parseInt(userId), includeThumbnails);
    }

    @JavascriptInterface
    public void getUserByIdData(int callbackId, @NonNull String userId)
    {
        getHTMLHelperUser().getUserData(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserByIdFeature(int callbackId, @NonNull String userId, @NonNull String binaryFeatureId)
    {
        // Reuses the helper's binary feature path with includeThumbnail fixed at 0, so this
        // differs from getUserByIdBinaryFeature only in that flag.
        this.getHTMLHelperUser().getUserFeature(callbackId, parseInt(userId), parseInt(binaryFeatureId), 0);
    }

    @JavascriptInterface
    public void getUserByIdFeatures(int callbackId, @NonNull String userId)
    {
        this.getHTMLHelperUser().getUserFeatures(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserByIdIdentifier(int callbackId, @NonNull String userId, @NonNull String identifierId)
    {
        getHTMLHelperUser().getUserIdentifier(callbackId, parseInt(userId), parseInt(identifierId));
    }

    @JavascriptInterface
    public void getUserByIdIdentifiers(int callbackId, @NonNull String userId)
    {
        getHTMLHelperUser().getUserIdentifiers(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserByIdKPIs(int callbackId, @NonNull String userId)
    {
        getHTMLHelperUser().getUserKPIS(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserByIdName(int callbackId, @NonNull String userId)
    {
        getHTMLHelperUser().getUserName(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserByIdStatus(int callbackId, @NonNull String userId)
    {
        getHTMLHelperUser().getUserStatus(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserByIdTargets(int callbackId, @NonNull String userId)
    {
        getHTMLHelperUser().getUserTargets(callbackId, parseInt(userId));
    }

    @JavascriptInterface
    public void getUserData(int callbackId)
    {
        this.getHTMLHelperUser().getUserData(callbackId, null);
    }

    @JavascriptInterface
    public void getUserFeature(int callbackId, @NonNull String featureId)
    {
        // Same fixed 0 thumbnail flag as getUserByIdFeature, with null in place of the user id.
        this.getHTMLHelperUser().getUserFeature(callbackId, null, parseInt(featureId), 0);
    }

    @JavascriptInterface
    public void getUserFeatures(int callbackId)
    {
        this.getHTMLHelperUser().getUserFeatures(callbackId, null);
    }

    @JavascriptInterface
    public void getUserIdentifier(int callbackId, @NonNull String identifierId)
    {
        this.getHTMLHelperUser().getUserIdentifier(callbackId, null, parseInt(identifierId));
    }

    @JavascriptInterface
    public void getUserIdentifiers(int callbackId)
    {
        this.getHTMLHelperUser().getUserIdentifiers(callbackId, null);
    }

    @JavascriptInterface
    public void getUserKPIs(int callbackId)
    {
        this.getHTMLHelperUser().getUserKPIS(callbackId, null);
    }

    @JavascriptInterface
    public void getUserName(int callbackId)
    {
        this.getHTMLHelperUser().getUserName(callbackId, null);
    }

    @JavascriptInterface
    public void getUserStatus(int callbackId)
    {
        this.getHTMLHelperUser().getUserStatus(callbackId, null);
    }
    
    @JavascriptInterface
    public void getUserTargets(int callbackId)
    {
        this.getHTMLHelperUser().getUserTargets(callbackId, null);
    }


    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        // Returns the same lazily built instance that every JavaScript entry point here uses.
        return getHTMLHelperUser();
    }

    private HTMLHelperUser getHTMLHelperUser()
    {
        // Built only on the first call; later calls return the cached helper.
        if (this._htmlHelperUser == null)
        {
            // The helper receives the global data from RulesManager, the owning window and this
            // bridge.
            _htmlHelperUser = new HTMLHelperUser(RulesManager.getInstance().getGlobalData(), this.getWindow(), this);
        }

        return _htmlHelperUser;
    }
}
