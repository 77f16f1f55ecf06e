package mobile.touch.service.html;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.service.html.helper.HTMLHelper;
import mobile.touch.service.html.helper.HTMLHelperReport;

import neon.core.rules.RulesManager;

/**
 * Bridge to HTMLHelperReport.
 */
public class JSBridgeReport extends JavaScriptToNativeBridge
{
    //name of the javascript variable in html
    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mtReportImpl";

    //helper to handle logic behind this object
    private HTMLHelperReport _htmlHelperReport;

    /**
     * Constructor.
     *
     * @param webView WebView the bridge is attached to.
     * @param htmlWindow HtmlWindow that it belongs to.
     */
    public JSBridgeReport(WebView webView, IHTMLWindow htmlWindow)
    {
        // No helper is built here; getHTMLHelperReport creates it on the first call that needs it.
        super(webView, htmlWindow);
    }

    /**
     * Get name of the bridge used in html code.
     *
     * @return Bridge name.
     */
    @Override
    public String getName()
    {
        // Pages reach the report methods under this name, so changing it breaks the scripts that
        // use it. This method is not annotated, so scripts cannot call it.
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * Get data for report.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param reportId The report id.
     * @param periodTypeId Period type id.
     */
    @JavascriptInterface
    public void getReportData(int callbackID, @NonNull String reportId, @NonNull String periodTypeId)
    {
        // Unlike the product bridge, report ids are passed on as strings without parsing.
        getHTMLHelperReport().getReportData(callbackID, reportId, periodTypeId);
    }

    /**
     * Get data for report using the period context.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param reportId The report id.
     */
    @JavascriptInterface
    public void getReportDataWithPeriodContext(int callbackID, @NonNull String reportId)
    {
        // This variant takes no periodTypeId and, as its description says, uses the period context
        // instead.
        getHTMLHelperReport().getReportDataWithPeriodContext(callbackID, reportId);
    }

    /**
     * Get report definition.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param reportId The report id.
     */
    @JavascriptInterface
    public void getReportDefinition(int callbackID, @NonNull String reportId)
    {
        getHTMLHelperReport().getReportDefinition(callbackID, reportId);
    }

    /**
     * Get data for detail report.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param reportId The report id.
     * @param detailReportId The detail report id.
     * @param periodTypeId Period type id.
     * @param dataKeyId Data key id.
     */
    @JavascriptInterface
    public void getReportDetailData(int callbackID, @NonNull String reportId, @NonNull String detailReportId,
                                    @NonNull String periodTypeId, @NonNull String dataKeyId)
    {
        // The argument order matches the parameters: report, detail report, period type, data key.
        getHTMLHelperReport().getReportDetailData(callbackID, reportId, detailReportId, periodTypeId, dataKeyId);
    }

    /**
     * Get data for detail report using the period context.
     *
     * @param callbackID parameter that should be send back to HTML with result.
     * @param reportId The report id.
     * @param detailReportId The detail report id.
     * @param dataKeyId Data key id.
     */
    @JavascriptInterface
    public void getReportDetailDataWithPeriodContext(int callbackID, @NonNull String reportId, @NonNull String detailReportId,
                                                     @NonNull String dataKeyId)
    {
        // The order is the same as getReportDetailData with periodTypeId left out.
        getHTMLHelperReport().getReportDetailDataWithPeriodContext(callbackID, reportId, detailReportId, dataKeyId);
    }

    /**
     * Get Report helper.
     *
     * @return Report helper.
     */
    @Override
    protected HTMLHelper getHTHtmlHelper()
    {
        // The base class gets the same lazily created instance that the bridge methods use.
        return getHTMLHelperReport();
    }

    /**
     * Get Report helper.
     *
     * @return Report helper.
     */
    private HTMLHelperReport getHTMLHelperReport()
    {
        // The helper is created on first use and then reused for every later call on this bridge.
        if (_htmlHelperReport == null)
        {
            _htmlHelperReport = new HTMLHelperReport(RulesManager.getInstance().getGlobalData(), getWindow(), this);
        }
        return _htmlHelperReport;
    }
}
