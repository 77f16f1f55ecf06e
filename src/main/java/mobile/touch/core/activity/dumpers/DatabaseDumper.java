/*
 * Copies the app's database file, named by Configuration, between the app's database path and the
 * root of external storage: dumpDatabase writes the copy out and revertDatabase overwrites the
 * live database with it. Both methods build the same pair of paths, copy with file channels, pick
 * a translated message by outcome and show it as a toast. revertDatabase reads the file that
 * dumpDatabase writes, so it needs a file of that name on external storage.
 */
package mobile.touch.core.activity.dumpers;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import neon.core.Configuration;

/**
 * Klasa wypluwająca baze danych na dysk.
 */
public class DatabaseDumper
{
    public static void dumpDatabase(Context context)
    {
        String databaseName = Configuration.getDatabaseName();

        String info = null;
        try
        {
            File sd = Environment.getExternalStorageDirectory();
            File currentDB = context.getDatabasePath(databaseName);

            // The backup uses the bare database name, so each dump replaces the previous one and
            // revertDatabase finds it again by the same name.
            String backupDBPath = databaseName;

            File backupDB = new File(sd, backupDBPath);

            // Both streams, and with them their channels, are closed even when the copy fails.
            try (FileInputStream fis = new FileInputStream(currentDB); FileOutputStream fos = new FileOutputStream(backupDB))
            {
                FileChannel src = fis.getChannel();
                FileChannel dst = fos.getChannel();
                // Copies the whole source channel in one call, writing from position 0 of the
                // destination.
                dst.transferFrom(src, 0, src.size());
            }

            info = Dictionary.getInstance().translate("7e5e4d9c-80e6-4400-9927-767915746963", "Plik z bazą danych skopiowany na kartę", ContextType.UserMessage);
        }
        catch (FileNotFoundException e)
        {
            // Also reached when the destination cannot be created or opened for writing, since
            // FileOutputStream reports that as FileNotFoundException.
            info = Dictionary.getInstance().translate("df3b503a-0bda-4d1a-9eb3-4ccbb5659c29", "Plik z bazą danych nie istnieje", ContextType.UserMessage);
        }
        catch (IOException e)
        {
            info = Dictionary.getInstance().translate("2600b020-8906-42bd-b4fc-30e4a8f427cd", "Brak dostępu do plików", ContextType.UserMessage);
        }

        // A toast needs a Looper on the calling thread; on a plain background thread the message
        // is dropped without any other report.
        if(info != null && Looper.myLooper() != null)
        {
            Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of dumpDatabase with source and target swapped, so the live database file is
     * overwritten in place by the copy from external storage.
     */
    public static void revertDatabase(Context context)
    {
        String databaseName = Configuration.getDatabaseName();
        String info = null;

        try
        {
            File sd = Environment.getExternalStorageDirectory();
            File currentDB = context.getDatabasePath(databaseName);

            String backupDBPath = databaseName;

            File backupDB = new File(sd, backupDBPath);

            // Both streams, and with them their channels, are closed even when the copy fails.
            try (FileInputStream fis = new FileInputStream(backupDB); FileOutputStream fos = new FileOutputStream(currentDB))
            {
                FileChannel src = fis.getChannel();
                FileChannel dst = fos.getChannel();
                dst.transferFrom(src, 0, src.size());
            }

            info = Dictionary.getInstance().translate("a6074d63-37ff-46b2-b214-c8fe73ee2a44", "Plik z bazą danych został nadpisany", ContextType.UserMessage);
        }
        catch (FileNotFoundException e)
        {
            info = Dictionary.getInstance().translate("df3b503a-0bda-4d1a-9eb3-4ccbb5659c29", "Plik z bazą danych nie istnieje", ContextType.UserMessage);
        }
        catch (IOException e)
        {
            info = Dictionary.getInstance().translate("2600b020-8906-42bd-b4fc-30e4a8f427cd", "Brak dostępu do plików", ContextType.UserMessage);
        }

        if(info != null && Looper.myLooper() != null)
        {
            Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_SHORT).show();
        }
    }
}
