/*
 * Acts as an ACRA report sender that appends every crash report to a local text file. When a
 * report lacks the file-only marker and the error-log setting equals LoggingModeEnabled, it also
 * stores the report text as an ErrorLog row. sendAllErrors and sendLastError start an error-upload
 * NetworkTask only while the device is online, and each successful response deletes one stored row
 * through ErrorLogRepository. The context passed to either method is kept in a field, because the
 * recurrent listener reuses it to start the next round.
 */
package neon.core.exception;

import android.content.Context;
import android.util.Log;

import zallatia.common.Connectivity;
import zallatia.common.exception.ExceptionHandler;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import neon.core.ExternalServiceAddressProvider;
import neon.core.repository.SettingsRepository;
import neon.core.synchronize.NetworkTask;
import neon.core.synchronize.OnWebServiceResponse;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashReportSender implements ReportSender
{
    /**
     * Opened in append mode on every send, so earlier reports stay in the file.
     */
    private final File ReportFile;

    private static final String LogCatTag = "CrashReportSender";
    
    /**
     * Value of the stored error-log setting that also saves reports to the database; any other
     * value keeps them in the file only.
     */
    public static final int LoggingModeEnabled = 1;
    
    private static final String ReportFileName = "crash_report.txt";
    
    private Context _context;
    
    /**
     * On success it deletes a stored row and starts another round at once, so uploads repeat until
     * the device is offline or no error address is configured. An error response ends the chain.
     */
    private OnWebServiceResponse _recurrentResponseListener = new OnWebServiceResponse() {
        @Override
        public void onOk() throws Exception
        {
            Log.d(LogCatTag, "Wys\u0142ano raport o b\u0142\u0119dach");
            deleteLastErrorLog();
            sendAllErrors(_context);
        }

        @Override
        public void onError(String errorText, Integer errorId) throws Exception
        {
        }
    };
    
    private OnWebServiceResponse _responseListener = new OnWebServiceResponse()
    {
        @Override
        public void onOk() throws Exception {
            handleOkResponse();
        }

        @Override
        public void onError(String errorText, Integer errorId) throws Exception {
        }
    };

    public CrashReportSender(File reportFile)
    {
        ReportFile = reportFile;
    }
    
    /**
     * Builds the report file path inside the given directory, ready to pass to the constructor.
     */
    public static File getCrashReportFile(String filesPath)
    {
        return new File(filesPath, ReportFileName);
    }

    /**
     * Writes each report field as a key, a tab and a value on one line, and ends with a blank line
     * that separates one report from the next.
     */
    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException
    {
        try
        {
            FileWriter writer = null;
            writer = new FileWriter(ReportFile, true);
            StringBuilder sb = new StringBuilder();

            ReportField key;
            String value;
            boolean saveFileOnly = false;
            for (Map.Entry<ReportField, String> entry : errorContent.entrySet())
            {
                key = entry.getKey();
                value = entry.getValue();
                
                // A marker in the custom data restricts the report to the local file only
                if (key.equals(ReportField.CUSTOM_DATA) && !saveFileOnly)
                {
                    saveFileOnly = value.contains("SAVEINFILEONLY = true");
                    if (saveFileOnly)
                    {
                        // Only the marker text is removed, so custom data "A = 1 SAVEINFILEONLY =
                        // true" is written as "A = 1 ".
                        value = value.replace("SAVEINFILEONLY = true", "");
                    }
                }
                writer.append(key.toString()).append("\t").append(value).append("\n");
                // The same lines are collected in memory to become the ErrorLog message.
                sb.append(key).append("\t").append(value).append("\n");
            }
            writer.append("\n");
            writer.close();

            // Any exception in this block, including a null logging mode when unboxed, ends up in
            // the catch below, which logs it, so send never throws.
            if (!saveFileOnly)
            {
                SettingsRepository sRep = new SettingsRepository();
                Integer loggingMode = sRep.findErrorLogSettingsValue();
                if (loggingMode.intValue() == LoggingModeEnabled)
                {
                    ErrorLog log = new ErrorLog();
                    log.setMessage(sb.toString());

                    ErrorLogRepository repo = new ErrorLogRepository();
                    repo.insertEntity(log);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LogCatTag, "Saving crash report failed", e);
        }
    }
    
    public void sendAllErrors(Context context)
    {
        _context = context;
        boolean isConnection = Connectivity.isConnected(_context);
        
        if (!isConnection)
        {
        	return;
        }
        
        // An upload starts only if an error service address is configured.
        Object errorServiceAddress = ExternalServiceAddressProvider.getInstance().get(ExternalServiceAddressProvider.AddressType.Error);
        
        if (errorServiceAddress != null)
        {
	        NetworkTask networkTask = new NetworkTask(_recurrentResponseListener, false);
	        networkTask.execute(NetworkTask.TaskType.ErrorSend);
        }
    }

    /**
     * Starts one upload whose success deletes one stored row and stops there; unlike sendAllErrors
     * it does not look up the error service address.
     */
    public void sendLastError(Context context)
    {
        _context = context;
        boolean isConnection = Connectivity.isConnected(_context);
        
        if (!isConnection)
        {
        	return;
        }
        
        NetworkTask networkTask = new NetworkTask(_responseListener, false);
        networkTask.execute(NetworkTask.TaskType.ErrorSend);
    }
    
    /**
     * Protected so a subclass can change what a single successful upload does.
     */
    protected void handleOkResponse()
    {
        deleteLastErrorLog();
    }
    
    /**
     * A failure while deleting is logged through ExceptionHandler and not rethrown, so a success
     * callback does not fail because of the database.
     */
    private void deleteLastErrorLog()
    {
        try
        {
            ErrorLogRepository repo = new ErrorLogRepository();
            repo.deleteLastEntity();
        }
        catch (Exception exLog)
        {
            ExceptionHandler.logException(exLog);	
        }	
    }
}
