/*
 * Installs a new application build and clears up after an update. updateApplication copies the
 * package at the binary file's path into the external cache as install.apk, deletes the source,
 * starts the system installer on the copy and then, if a package named by BadPackageName is
 * installed, shows a dialog whose action button opens the system uninstall prompt for it.
 * checkIfIsLatestRelease works separately: when the release version recorded in the update
 * repository equals the running build's version, it logs the update, removes the release record,
 * updates the stored database version and clears the external cache.
 */
package mobile.touch.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import zallatia.common.Version;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import neon.core.Configuration;
import neon.core.repository.SynchInfoRepository;
import neon.core.repository.UpdateRepository;

/**
 * Proces aktualizacji aplikacji
 */
public class UpdateManager
{
    /**
     * Nazwa pliku instalacyjnego. *
     */
    private final static String InstallFileName = "install.apk";
    /**
     * Rozmiar bufora. *
     */
    private final static int BufferSize = 1024;

    private static final String BadPackageName = "Mobile.Touch.Core";

    /**
     * One listener shared by every dialog from removeOldApplicationIfNeeded; it takes the context
     * from the clicked view and keeps no state of its own.
     */
    private static OnClickListener _removeOldApplicationListener
            = new OnClickListener()
            {
                @Override
                public boolean onClick(View view) throws Exception
                {
                    Context context = view.getContext();
                    callRemovePackage(context);
                    return true;
                }
            };

    private static void callRemovePackage(Context context)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("package:");
        sb.append(BadPackageName);

        String packageName = sb.toString();

        // ACTION_DELETE with a "package:" URI opens the system uninstall prompt for that package;
        // the user still has to confirm there.
        Uri packageURI = Uri.parse(packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(uninstallIntent);
    }

    //region Public area

    /**
     * Metoda sprawdza czy mamy do czynienia ze starą paczką
     * dla starej paczki "Mobile.Touch.Core".
     *
     * @return True jeżeli mamy do czynienia ze starą paczką .
     */
    public static boolean hasOldApplicationWithBadPackageName(Context context)
    {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;

        try
        {
            // getApplicationInfo throws NameNotFoundException when the package is absent; the
            // empty catch leaves ai null, so the method returns false instead of failing.
            ai = pm.getApplicationInfo(BadPackageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return ai != null ? true : false;
    }

    /**
     * Metoda weryfikująca czy odinstalować starą aplikację.
     *
     * @param context Kontekst aplikacji.
     */
    public static void removeOldApplicationIfNeeded(Context context) throws Exception
    {
        boolean result = hasOldApplicationWithBadPackageName(context);

        if (result)
        {
            // The dialog only asks; nothing is removed unless the user taps the action button,
            // which runs callRemovePackage.
            MessageDialog dialog = new MessageDialog();

            String title = Dictionary.getInstance().translate("7196c2e5-1a00-45d1-ad30-377b8d91d57b", "Ostrzeżenie", ContextType.UserMessage);
            String message = Dictionary.getInstance().translate("2e20ac9f-5b00-4ba4-b44c-fd82fb78b7ff", "W celu kontynuowania procesu aktualizacji, konieczne jest usunięcie starszej wersji aplikacji. Czy chcesz kontynuować?", ContextType.UserMessage);
            String actionCaption = Dictionary.getInstance().translate("c5cce343-b991-40b8-be5d-be4c1f08d0ab", "OK", ContextType.UserMessage);
            String cancelCaption = Dictionary.getInstance().translate("4aae815e-7fa4-43c2-911e-e1df09525eac", "Anuluj", ContextType.UserMessage);

            dialog.createDialog(context, title, message);
            dialog.setActionButtonText(actionCaption);
            dialog.setActionButtonListener(_removeOldApplicationListener);
            dialog.setCancelButtonText(cancelCaption);
            dialog.showDialog();
        }
    }

    public void checkIfIsLatestRelease(TouchApplication applicationContext) throws Exception
    {
        UpdateRepository updateRepository = new UpdateRepository(null);
        Version version = updateRepository.getLastReleaseVersion();

        // An empty version means no release is recorded, and nothing is done.
        if (!version.isEmpty())
        {
            String currentReleaseVersionString = Configuration.getCodeVersionName();
            Version currentReleaseVersion = new Version(currentReleaseVersionString);

            // Only an exact match counts: a recorded 2.3.1 with a running 2.3.1 triggers the
            // cleanup, while a running 2.3.0 leaves the record untouched.
            if (version.equals(currentReleaseVersion))
            {
                // Read before a possible clearDatabase, so the log entry still gets these values
                // after the data is wiped.
                Integer releaseId = updateRepository.getReleaseId();
                Integer partyRoleId = updateRepository.getPartyRoleId();
                boolean recreateDatabase = updateRepository.recreateDatabase();

                if (recreateDatabase)
                {
                    applicationContext.clearDatabase();
                    // A fresh repository is made after the database is cleared, and saveLog and
                    // deleteRelease then go through it instead of the instance used before
                    // clearing.
                    updateRepository = new UpdateRepository(null);
                }

                int applicationId = Configuration.getApplicationId();
                String deviceNumber = Configuration.getDeviceId();

                updateRepository.saveLog(releaseId, partyRoleId, applicationId, deviceNumber);
                // The log is written first, then the release record is removed.
                updateRepository.deleteRelease();

                SynchInfoRepository synchInfoRepository = new SynchInfoRepository(null);
                synchInfoRepository.updateDatabaseVersion();

                ExternalFileManager.getInstance().clearExternalCacheFiles();
            }
        }
    }

    /**
     * Metoda aktualizuje aplikację do ostatniej wersji.
     *
     * @param context  Kontekst wywołania.
     * @param binaries Dane z nową wersją aplikacji.
     */
    public void updateApplication(Context context, IBinaryFile binaries) throws Exception
    {
        // A null binary is rejected with a translated user message and a fixed technical one,
        // before any file is touched.
        if (binaries == null)
        {
            String message = Dictionary.getInstance().translate("25b9bff2-420f-44fe-a077-ba1a13d4db72", "Brak danych do aktualizacji.", ContextType.UserMessage);
            throw new LibraryException(message, "Brak danych binarnych dla aktualizacji.");
        }

        String sourceFile = binaries.getPath();
        // The installer opens this copy in the external cache; the file at sourceFile is deleted
        // by the copy step.
        String tempFile = saveApplicationIntoTempDirectory(context, sourceFile);

        installApplication(context, tempFile);

        // Checked only after the installer has been launched, and the old package is only offered
        // for removal here.
        removeOldApplicationIfNeeded(context);
    }

    //endregion

    //region Private area

    /**
     * Metoda tworzy następuje ścieźki do pliku w którym zapisana będzie aplikacja instalacyjna.
     *
     * @return Ścieżka do pliku.
     */
    private String createFilePath(Context context)
    {
        String filePath = null;
        // Returns null when no external cache directory is available.
        File directory = context.getExternalCacheDir();

        if (directory != null)
        {
            // The fixed name means each update overwrites the previous install.apk.
            filePath = directory.getAbsolutePath() + "/" + InstallFileName;
        }

        return filePath;
    }

    /**
     * Metoda zapisuje aplikację do katalogu tymczasowego.
     *
     * @param context           Kontekst wywołania.
     * @param fileDirectoryPath Ścieżka do pliku.
     */
    private String saveApplicationIntoTempDirectory(Context context, String fileDirectoryPath) throws IOException
    {
        // Used only to delete the source once the copy has finished.
        File file = new File(fileDirectoryPath);
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try
        {
            inputStream = new FileInputStream(fileDirectoryPath);

            String targetFilePath = this.createFilePath(context);
            outputStream = new FileOutputStream(targetFilePath);

            byte[] buffer = new byte[BufferSize];
            int length = 0;

            // Copies in 1024-byte chunks until read returns -1; a 3000-byte file is written as
            // 1024, 1024 and 952 bytes.
            while ((length = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            // Closed before the source is deleted, so the copy is complete on disk; the second
            // close in the finally block does nothing on an already closed stream.
            outputStream.close();

            // Reached only after a full copy; if reading or writing throws, the source stays and
            // the exception reaches the caller once the streams are closed.
            file.delete();

            return targetFilePath;
        }
        finally
        {
            // Close failures are swallowed so they cannot replace an exception already thrown from
            // the try block.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Medota wywołuje instalację aplikacji.
     *
     * @param context     Kontekst wywołania.
     * @param filePathUri Ścieżka do pliku.
     */
    private void installApplication(Context context, String filePathUri)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required to start an activity from a context that may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String path = "file:///" + filePathUri;
        // The package-archive MIME type makes the system hand the file to its package installer.
        intent.setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");

        context.startActivity(intent);
    }

    //endregion
}
