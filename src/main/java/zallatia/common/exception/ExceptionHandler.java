/*
 * Static central point that turns any Throwable into a translated user message, reports it through
 * Logger and ACRA, and shows it through the IErrorNotify set by initialize. handleException first
 * builds the message with collectExceptionDetails, then logs through logExceptionInternal, then
 * chooses a fatal dialog, a data error or a general error notification. The notifier and the ACRA
 * reporter's custom data are shared static state. initialize must run before handleException,
 * because the show methods call the notifier without a null check.
 */
package zallatia.common.exception;

import android.util.Log;

import zallatia.common.Debug;
import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.PersistException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.zip.DataFormatException;

import org.acra.ACRA;
import org.apache.http.impl.cookie.DateParseException;

public class ExceptionHandler
{
	/**
	 * Custom data keys that logExceptionInternal attaches to or clears from each ACRA report.
	 */
	private static final String Description = "DESCRIPTION";
	public static final String ExceptionMessage = "EXCEPTION";
	private static final String SaveInFileOnly = "SAVEINFILEONLY";
	
	private static IErrorNotify ErrorNotifier;

	/**
	 * Maps the exception type to a translated user text, testing the branches in order. Any
	 * LibraryException subclass, such as DataException or TablePoolException, therefore yields its
	 * own description before the generic type checks run. Anything that matches no branch gets the
	 * unspecified-error text. processCause allows one level of cause expansion, and only for
	 * PersistException.
	 */
	private static String collectExceptionDetails(Throwable ex, boolean processCause)
	{
		String result;

		if (ex instanceof LibraryException)
		{
			result = ((LibraryException)ex).getDescription();
		}
		else if (ex instanceof NullPointerException)
		{
			result = Dictionary.getInstance().translate("5a7c8309-86d9-4777-b3b6-7daab08b7855","Brak oczekiwanej wartości.", ContextType.UserMessage);;
		}
		else if (ex instanceof ClassNotFoundException
			|| ex instanceof IllegalAccessException
			|| ex instanceof InvocationTargetException
			|| ex instanceof NoSuchFieldException
			|| ex instanceof NoSuchMethodException
			|| ex instanceof ArrayIndexOutOfBoundsException
			|| ex instanceof ClassCastException
			|| ex instanceof IndexOutOfBoundsException
		)
		{
			result = Dictionary.getInstance().translate("a1fa48f6-b940-4ec2-97d8-e24dc449c0ba","Błąd w strukturze aplikacji.", ContextType.UserMessage);
		}
		else if (ex instanceof DataFormatException
			|| ex instanceof DateParseException)
		{
			result = Dictionary.getInstance().translate("a7fa5876-8439-4f79-9e6f-304d890d35d3","Błąd w formacie daty.", ContextType.UserMessage);
		}
		else if (ex instanceof IOException)
		{
			result = Dictionary.getInstance().translate("918e02c1-caa1-4ad6-9d1a-ce8912de8332","Błąd przy próbie dostępu do danych.", ContextType.UserMessage);
		}
		else if (ex instanceof ParseException)
		{
			result = Dictionary.getInstance().translate("f5c661ac-fdd4-4287-83ea-907e29f0d045","Błąd przy probie konwersji danych.", ContextType.UserMessage);
		}
		else if (ex instanceof SQLException)
		{
			result = Dictionary.getInstance().translate("8da07473-1421-4960-aac8-b6690f99ef90","Błąd związany z bazą danych.", ContextType.UserMessage);
		}
		else if (ex instanceof ArithmeticException)
		{
			result = Dictionary.getInstance().translate("23a59dbb-0555-4819-b0c8-df7aa30084a5","Błąd w obliczeniach.", ContextType.UserMessage);
		}
		else if (ex instanceof PersistException)
		{
			StringBuilder resultBuilder = new StringBuilder();
			result = Dictionary.getInstance().translate("8c6ed8da-46aa-4e16-954b-7132d0ae2efc","Błąd przy próbie zapisu danych do bazy.", ContextType.UserMessage);
			resultBuilder.append(result);
			
			// The recursive call passes false, so only the direct cause is expanded, and deeper
			// causes are neither logged here nor appended.
			if (processCause)
			{
				Throwable innerEx = ((PersistException) ex).getCause();
				if (innerEx != null)
				{
					// Przyczyna jest logowana osobno, a jej opis dołączany do komunikatu
					logException(innerEx);
					result = collectExceptionDetails(innerEx, false);
					// A cause that is a LibraryException with a null description adds no second
					// line.
					if (result != null)
					{
						resultBuilder.append("\n");
						resultBuilder.append(result);
					}
				}
			}
			
			result = resultBuilder.toString();
		}
		else
		{
			result = Dictionary.getInstance().translate("e83886ef-0471-43c1-a899-960dfae235cf","Błąd nieokreślony.", ContextType.UserMessage);
		}
		
		return result;
	}
	
	/**
	 * Logging runs before anything is shown, so the report exists even if the notifier throws. For
	 * a PersistException, its cause is already logged inside collectExceptionDetails, before the
	 * outer exception.
	 */
	public static void handleException(Throwable ex) {
		String message = collectExceptionDetails(ex, true);
		logExceptionInternal(ex, message, false);
		
		if (shouldShowFatalErrorDialog(ex)) {
			showFatalErrorDialog(message);
		} else if (ex instanceof DataException) {
			showDataErrorMessage(message);
		} else {
			showErrorMessage(message);
		}
	}    
    
	public static void initialize(IErrorNotify errorNotifier) {
		ErrorNotifier = errorNotifier;
	}
	
	public static void logException(Throwable ex) {
		logExceptionInternal(ex, null, false);
	}
	
	public static void logException(Throwable ex, String description) {
		logExceptionInternal(ex, description, false);
	}
	
	public static void logExceptionInFileOnly(Throwable ex) {
		logExceptionInternal(ex, null, true);
	}
	
	private static void logExceptionInternal(
		Throwable ex, 
		String description,
		boolean saveInFileOnly)
	{
		String message = ex.getMessage();		// Wyjątek bez komunikatu jest opisywany nazwą klasy
		if (message == null)
			message = ex.getClass().getName();
		
		// With a description, both texts go into one log entry, and handleException passes the
		// user message as that description.
		if (description != null)
			Logger.logMessage(Logger.LogType.Error, description, message);
		else
			Logger.logMessage(Logger.LogType.Error, message);
		
		// Full stack traces reach the log only in debug builds, while ACRA still receives the
		// exception itself.
		if(Debug.isDebug())
			Logger.logMessage(Logger.LogType.Error, Log.getStackTraceString(ex));

		// Each call sets or clears the flag and the description explicitly, because ACRA custom
		// data stays on the reporter between reports and a stale value would tag the wrong one.
		if (saveInFileOnly)
			ACRA.getErrorReporter().putCustomData(SaveInFileOnly, "true");
		else
			ACRA.getErrorReporter().removeCustomData(SaveInFileOnly);
		
		if (description != null)
			ACRA.getErrorReporter().putCustomData(Description, description);
		else
			ACRA.getErrorReporter().removeCustomData(Description);

		ACRA.getErrorReporter().putCustomData(ExceptionMessage, message);
		
		ACRA.getErrorReporter().handleException(ex);
		// Clearing the flag again afterwards keeps reports that do not come through this class
		// from being marked file-only.
		ACRA.getErrorReporter().removeCustomData(SaveInFileOnly);
	}
    
    /**
     * A PersistException counts as fatal only when its direct cause is a TablePoolException, and
     * deeper nesting is not inspected.
     */
    private static boolean shouldShowFatalErrorDialog(Throwable ex) {
        boolean result = false;
        
        if (ex instanceof TablePoolException || ex instanceof UpdateSynchStateException) {
            result = true;
        } else if (ex instanceof PersistException && ex.getCause() != null) {        
            result = ex.getCause() instanceof TablePoolException;
        }
        
        return result;
    }    
    
    /**
     * Data errors pass false as the wrap flag of the three-argument notification.
     */
    private static void showDataErrorMessage(String message) {
    	String errorTitle = Dictionary.getInstance().translate("9ca82815-de3e-4d1e-a3f8-cbee72bcbf3f","Wystąpił błąd w danych.", ContextType.UserMessage);;
    	
        ErrorNotifier.showErrorNotification(errorTitle, message, false);
    }
    
    private static void showErrorMessage(String message) {
    	String errorTitle = Dictionary.getInstance().translate("b13102f0-b955-4dbd-afa2-5093822488d4","Wystąpił błąd w aplikacji.", ContextType.UserMessage);
    	
        ErrorNotifier.showErrorNotification(errorTitle, message);        
    }
    
    private static void showFatalErrorDialog(String message) {
    	String errorTitle = Dictionary.getInstance().translate("d7d2ebca-5bce-419e-84dd-dd9bb565c1b9","Wystąpił błąd w aplikacji.", ContextType.UserMessage);
    	
        ErrorNotifier.showFatalErrorDialog(errorTitle, message);                
    }
}
