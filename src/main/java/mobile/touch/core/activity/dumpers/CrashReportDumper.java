/*
 * Copies a crash report file to the root of external storage under its own name, deletes the
 * original only after the copy succeeds, and reports the outcome as a short toast with a
 * translated message. A missing file and any other I/O failure each get their own message instead
 * of success.
 */
package mobile.touch.core.activity.dumpers;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Klasa kopiująca plik raportu o błędach na kartę.
 */
public class CrashReportDumper
{
    public static void dumpCrashReport(Context context, File acraReport)
    {        
        String info = null;
        try
        {
            File sd = Environment.getExternalStorageDirectory();


         
            // The copy keeps the report's own file name, so a later report with the same name
            // overwrites the earlier copy on external storage.
            String backupDBPath = acraReport.getName();

            File backupDB = new File(sd, backupDBPath);

            // Both streams, and with them their channels, are closed even when the copy fails.
            try (FileInputStream fis = new FileInputStream(acraReport); FileOutputStream fos = new FileOutputStream(backupDB))
            {
                FileChannel src = fis.getChannel();
                FileChannel dst = fos.getChannel();
                // Copies the whole source channel in one call, writing from position 0 of the new
                // file.
                dst.transferFrom(src, 0, src.size());
            }

            info = Dictionary.getInstance().translate("d5f2d5b3-8699-4b2f-92da-3e582a8e4466", "Plik raportu o błędach skopiowany na kartę", ContextType.UserMessage);
            // The delete runs only after the copy has finished, so any exception thrown earlier
            // leaves the original report in place.
            acraReport.delete();
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException because it is a subclass and
            // would otherwise never be reached.
            info = Dictionary.getInstance().translate("c4006b11-bbad-4ff8-95e3-85b013048353", "Plik raportu o błędach nie istnieje", ContextType.UserMessage);
        }
        catch (IOException e)
        {
            info = Dictionary.getInstance().translate("c4006b11-bbad-4ff8-95e3-85b013048353", "Brak dostępu do plików", ContextType.UserMessage);
        }

        if(info != null)
        {
            Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_SHORT).show();
        }
    }
}
