/*
 * Contract through which ExceptionHandler shows error notifications and fatal dialogs with a title
 * and an optional message.
 */
package zallatia.common.exception;

public interface IErrorNotify {
    void showErrorNotification(String title);
    void showErrorNotification(String title, String message);    
    void showErrorNotification(String title, String message, 
        boolean wrapInLibraryException); 
    void showFatalErrorDialog(String title, String message);
}
