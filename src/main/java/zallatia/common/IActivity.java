/*
 * Screen host that components call instead of a concrete Android activity. It offers finish,
 * startActivity and key handling, listener registration for back, search, scan, result and state
 * events, progress and toast display, container ids and the window title. Many signatures match
 * android.app.Activity methods, so an Activity subclass implementing this interface already
 * satisfies those members through inheritance.
 */
package zallatia.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import zallatia.common.validation.IBindingSupport;

import java.io.File;

public interface IActivity {
	public void finish();
	void setOnOrientationChanged(OnOrientationChanged onOrientationChanged);
	public View getContentView();
	public Context getApplicationContext();

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public boolean onKeyLongPress(int keyCode, KeyEvent event);

	public boolean onKeyUp(int keyCode, KeyEvent event);

	/**
	 * Has the same shape as Activity.startActivityForResult, so the int argument acts as its
	 * request code.
	 */
	void startActivityForResult(Intent commandChoicesIntent, int caseSelectorCommandId);

    public boolean isDialog();
    public int getContainerBaseViewId();
    int getCommandContainerId();
	int getContainerId();
	void setOnBackButtonPressed(OnBackButtonPressed onBackButtonPressed);
	/**
	 * Overload that takes an order number along with the back-button handler; how that order is
	 * applied is left to the implementer.
	 */
	void setOnBackButtonPressed(OnBackButtonPressed onBackButtonPressed, int orderNumber);
	void setOnSearchButtonPressed(OnSearchButtonPressed onSearchButtonPressed);
	void setOnActivityResult(OnActivityResult onActivityResult);
    void setOnScanData(OnScanData onScanData);
	void showToast(String message);
	int getUniqueContainerId();
	int getOrientation();
	/**
	 * Overload that attaches a message and a command id to the progress display; the no-argument
	 * form shows progress without them.
	 */
	void showProgress(String message, String commandId);
	void showProgress();
	void dismissProgress();
	void dismissMenu();
    void startActivity(Intent intent);
    void setLogSession(boolean value);
    void setDisableMenu(boolean value);
    void setIgnoreBackKey(boolean ignoreBackKey);
    void addBindingSupportControl(IBindingSupport control);
    void setBindingsEnabled(View mainContainer, boolean enable);
    String getWindowTitle();
    void setWindowTitle(String windowTitle);
    /**
     * Porzuca listę metod służących do inicjalizacji obsłużenia zadanego zdarzenia
     * również na poziomie widoku
     * @param onScanData
     */
    boolean clearOnScanData(OnScanData onScanData);
    boolean isActive();
    int getUniqueCommandContainerId();
    File getExternalCacheDir();
    void addOnActivityStateChanged(OnActivityStateChanged onActivityStateChanged);
    void setMaxActionBarMenuButtons(int value);
    void setSuccess(boolean success);
    void setListenningForScaner(boolean listen);
    IAppParameterValueManager getAppParameterValueManager();
    void showFakeTopInformationDialogInfo(String netMessageId, String netMessageTypeId, String message);
	void setHideHomeMenuItem(boolean value);
    /**
     * Same signatures as the Context methods, as are getExternalCacheDir and getContentResolver,
     * so an Activity already provides them.
     */
    Resources getResources();
    ContentResolver getContentResolver();
    void finishAndUnblockTouchEvents();
}
