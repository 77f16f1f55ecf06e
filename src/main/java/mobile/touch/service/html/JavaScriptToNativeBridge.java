/*
 * Base for the page-facing bridges: it holds the WebView and window and exposes shared actions
 * such as save, cancel, close and phrase translation to JavaScript. Each of these actions is
 * delegated to the HTMLHelper that the subclass supplies through getHTHtmlHelper. It also runs
 * JavaScript back in the page, switches zoom settings, and offers parseInt and parseBigDecimal.
 * Those parsers turn null or unparseable strings into null instead of throwing. Work that touches
 * the WebView is posted to its thread rather than done inline.
 */
package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import zallatia.common.Debug;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;

import java.math.BigDecimal;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;

public abstract class JavaScriptToNativeBridge
{
    private final WebView _webView;
    private final IHTMLWindow _window;

    public JavaScriptToNativeBridge(WebView webView, IHTMLWindow window)
    {
        _webView = webView;
        _window = window;

        // WebView.setWebContentsDebuggingEnabled is static, so when Debug.isDebug() is true,
        // constructing any bridge enables content debugging for every WebView in the process.
        if (Debug.isDebug() )
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Subclasses decide which helper serves the shared actions. Both subclasses shown return a
     * cached instance, so repeated calls reach the same helper and its context data.
     */
    protected abstract HTMLHelper getHTHtmlHelper();

    public abstract String getName();

    public void addContextData(EntityElement element)
    {
        this.getHTHtmlHelper().addContextData(element);
    }

    public void addContextData(EntityData data)
    {
        this.getHTHtmlHelper().addContextData(data);
    }

    @JavascriptInterface
    public void blockZooming()
    {
        setSupportZoom(false);
    }

    @JavascriptInterface
    public void cancel()
    {
        this.getHTHtmlHelper().cancel();
    }

    @JavascriptInterface
    public void close()
    {
        this.getHTHtmlHelper().close();
    }

    public EntityData getContextData()
    {
        return this.getHTHtmlHelper().getContextData();
    }

    public void runJavascriptCode(@NonNull final String javaScriptCode)
    {
        // An empty script is skipped without posting anything.
        if (!javaScriptCode.isEmpty())
        {
            // Posted to the WebView's thread because evaluateJavascript must run there, while
            // @JavascriptInterface callers run on another thread. The null callback discards the
            // script's result.
            _webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    _webView.evaluateJavascript(javaScriptCode, null);
                }
            });
        }
    }

    @JavascriptInterface
    public void save()
    {
        this.getHTHtmlHelper().save();
    }

    @JavascriptInterface
    public void saveAndBlock()
    {
        this.getHTHtmlHelper().saveAndBlock();
    }

    @JavascriptInterface
    public void translatePhrase(int callbackId, String name)
    {
        this.getHTHtmlHelper().translatePhrase(callbackId, name);
    }

    @JavascriptInterface
    public void unblockZooming()
    {
        setSupportZoom(true);
    }

    protected IHTMLWindow getWindow()
    {
        return _window;
    }

    protected BigDecimal parseBigDecimal(@Nullable String bigDecimalAsString)
    {
        BigDecimal bigDecimalValue = null;

        if (null != bigDecimalAsString)
        {
            try
            {
                // Accepts forms like "12.50" or "1e3"; anything else, such as "12,50", throws and
                // leaves the result null.
                bigDecimalValue = new BigDecimal(bigDecimalAsString);
            }
            catch (Exception exception)
            {
                evaluateLogMessage("PARSE_BIGDECIMAL_ERROR", exception, bigDecimalAsString);
            }
        }
        return bigDecimalValue;
    }

    protected Integer parseInt(@Nullable String intAsString)
    {
        Integer intValue = null;

        if (null != intAsString)
        {
            try
            {
                // Integer.parseInt neither trims nor accepts decimals. " 5", "5.0" and
                // "2147483648" (above Integer.MAX_VALUE) all throw, so each yields null.
                intValue = Integer.parseInt(intAsString);
            }
            catch (Exception exception)
            {
                evaluateLogMessage("PARSE_INT_ERROR", exception, intAsString);
            }
        }
        return intValue;
    }

    private StringBuilder evaluateLogMessage(String message, Exception exception, String typeAsString)
    {
        StringBuilder errorMessage = null;

        // The message is built and logged only when Debug.isDebug() is true; otherwise this
        // returns null. For parseInt("abc") the log tag is PARSE_INT_ERROR and the text starts
        // "String=abc Exception=".
        if (Debug.isDebug())
        {
            errorMessage = new StringBuilder(256);
            errorMessage.append("String=")
                        .append(typeAsString);
            errorMessage.append(" Exception=")
                        .append(exception.getLocalizedMessage());

            Log.e(message, errorMessage.toString());
        }
        return errorMessage;
    }

    private void setSupportZoom(final boolean isZoomingEnabled)
    {
        // Settings are changed on the WebView's thread, since blockZooming and unblockZooming are
        // reached from @JavascriptInterface calls on another thread.
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                WebSettings webSettings = _webView.getSettings();
                // All three flags take the same value, so blocking zoom also hides the on-screen
                // zoom controls, and unblocking shows them.
                webSettings.setBuiltInZoomControls(isZoomingEnabled);
                webSettings.setSupportZoom(isZoomingEnabled);
                webSettings.setDisplayZoomControls(isZoomingEnabled);
            }
        });
    }
}
