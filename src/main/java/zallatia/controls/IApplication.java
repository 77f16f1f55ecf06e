/*
 * Contract for application-wide services that controls call without knowing the implementing
 * class. It covers showing image, multimedia, HTML, scanner, printer and dialog screens; checking
 * the system clock; tracking activities and per-window container data by integer id; hooks around
 * synchronization; file downloads; device info; and starting windows. Many lifecycle and data
 * methods declare throws Exception, so callers must handle a failure from any of them.
 */
package zallatia.controls;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import zallatia.common.IActivity;
import zallatia.common.OnActivityResult;
import zallatia.common.entity.EntityData;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.binarydatadownload.DataDownloadState;
import zallatia.controls.binarydatadownload.OnDownloadFileProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public interface IApplication {

    public void showNotificationToast(String text, int length);

    public void showImage(Context context, ArrayList<IBinaryFile> imageFiles, IBinaryFile selectedFile, String schemaId, OnActivityResult onActivityResult);

    public void showMultimedia(Context context, String path, String contentType);

    public void showHtml(Context context, String url);

    public void showSystemClockGuardActivity();

    public void showSystemClockGuardActivityForResult(Activity activity, int requestCode);

    /**
     * Returns a boxed Boolean, so callers must allow for null before unboxing.
     */
    public Boolean checkSystemClockRight(Activity currentActivity, boolean checkUsingSNTPTime, boolean checkUsingManualTime);

    public boolean isProperCurrentSystemTimeCheckCode();

    public File getCrashReportFile();

    public IActivity getCurrentNotFinishingActivity();

    public void showBarcodeScanner(Activity callbackActivity);

    public void showErrorsOnStartup();

    public boolean showLogReplication();

    public boolean isShowClockChangeActivity();

    public void showPrinterSettingsActivity();
    public void showPrinterDiscovererActivityForResult(Activity parent, int requestCode);
    public void showFakeTopInformationDialogInfo(String title, String html, String message);

    /**
     * Container data is written under an int windowId and read back through an int argument in
     * getContainerData.
     */
    public void addContainerData(int windowId, EntityData entityData);

    public EntityData getContainerData(int hashCode);

    public int getNextUniqueContainerId();

    public void showDashboard();

    public void stopGpsSupport() throws Exception;

    public void pauseDeviceInfoService();

    public void resumeDeviceInfoService() throws Exception;

    public void logout() throws Exception;

    public void clearDatabase() throws Exception;

    public IActivity getActivity(int hashCode);

    /**
     * This and the two after-synchronization hooks declare throws Exception, so a failure in any
     * of them propagates to the caller.
     */
    public void beforeSynchronization() throws Exception;

    public void afterEmptyDatabaseSynchronization() throws Exception;

    public void afterNotEmptyBaseSynchronization() throws Exception;

    public void reloadCache() throws Exception;

    public void restartApplication() throws Exception;

    public void restartApplicationIfNeed(Integer reason) throws Exception;

    public void reloadApplication();

    /**
     * Takes an OnDownloadFileProgress, the same listener type accepted by getDownloadState and
     * unregisterDownloadListener.
     */
    public void downloadFile(IBinaryFile file, OnDownloadFileProgress progress);

    /**
     * Both parameters and the returned state are annotated NonNull, so callers pass non-null
     * values and need no null check on the result.
     */
    @NonNull
    public DataDownloadState getDownloadState(@NonNull IBinaryFile file, @NonNull OnDownloadFileProgress progress);

    public void unregisterDownloadListener(OnDownloadFileProgress progress);

    public Service getDownloaderService();

    public void updateApplication(IBinaryFile file) throws Exception;

    public void finishActivity(int hashCode);

    /**
     * Unlike finishActivity, this takes a finish flag and declares throws Exception.
     */
    public void removeActivity(int hashCode, boolean finish) throws Exception;

    public boolean hasPermanentMenuKey();

    public boolean isBlockTouchEvent();

    public void setBlockTouchEvent(boolean blockTouchEvent);

    public void persistDeviceInfo(Integer first, Integer second) throws Exception;

    public void revokeDeviceInfo(Integer value) throws Exception;

    public void showDialogMessageActivity(String title, String message, Integer type);

    /**
     * First of three overloads: this one takes a parent id, two ints and a UUID, the next only a
     * window id, callback and flag, and the third a ready Intent. The dialog and print starters
     * below share this first shape, and the map starter does too but with a single int.
     */
    public void startActivity(int windowId, int parentId, OnWindowClosed windowClosed, int first, int second, UUID uuid);

    public void startActivity(int windowId, OnWindowClosed windowClosed, boolean flag);

    public void startActivity(Intent intent);

    public void startDialogActivity(int windowId, int parentId, OnWindowClosed windowClosed, int first, int second, UUID uuid);

    public void startEmergencyDispatchActivity(int windowId);

    public void startMapActivity(int windowId, int parentId, OnWindowClosed windowClosed, int value, UUID uuid);

    public void startPrintActivity(int windowId, int parentId, OnWindowClosed windowClosed, int first, int second, UUID uuid);

}
