/*
 * A process-wide singleton that owns the app's binary-file directories and stages, commits and
 * deletes files in them. initialize points the permanent, temp and emergency trees at one base and
 * the cache tree at another; before that call the paths are relative and the emergency tree is
 * null. Files staged in binaryFiles.temp/<dir> are moved into binaryFiles/<dir> by commitFiles.
 * Deletions are queued per directory as name prefixes and carried out by commitDeleteFiles. Asset
 * copying and ZIP unpacking use buffers of BufferSize bytes.
 */
package zallatia.common.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.support.annotation.NonNull;

import zallatia.common.exception.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExternalFileManager {
    private static final int BufferSize = 1024;
    /**
     * Queued deletions, as name prefixes grouped by directory. Entries stay until
     * clearFilesToDelete; commitDeleteFiles leaves them in place, so a second commit repeats the
     * same deletions.
     */
    private final Map<File, List<String>> _filesToDelete = new HashMap<File, List<String>>();

    private File EmergencyDispatchFilesDirectory;
    public static final String SURVEY_TEMP = "survey_temp";
    /**
     * Until initialize runs, these defaults are relative to the process working directory.
     */
    private File ExternalCacheFilesDirectory = new File("externalBinaryFiles");
    private File ExternalFilesDirectory = new File("binaryFiles");
    private File ExternalTempFilesDirectory = new File("binaryFiles.temp");

    /**
     * volatile together with the locked second null check in getInstance makes threads share a
     * single fully built instance.
     */
    private static volatile ExternalFileManager _instance = null;

    private ExternalFileManager() {
    }

    public static ExternalFileManager getInstance() {
        if (_instance == null) {
            synchronized (ExternalFileManager.class) {
                if (_instance == null)
                    _instance = new ExternalFileManager();
            }
        }
        return _instance;
    }

    /**
     * Duplicates are kept in the list; deleting the same prefix a second time finds nothing and
     * does nothing.
     */
    public void addFileToDelete(File directory, String fileName) {
        List<String> list;
        if (_filesToDelete.containsKey(directory)) {
            list = _filesToDelete.get(directory);
        } else {
            list = new ArrayList<String>();
            _filesToDelete.put(directory, list);
        }

        list.add(fileName);
    }

    public void clearExternalCacheFiles() {
        deleteAllFilesInDirectory(ExternalCacheFilesDirectory);
        // delete() on a directory only succeeds once it is empty, which is why its contents are
        // removed first.
        ExternalCacheFilesDirectory.delete();
    }

    public void clearExternalFiles() {
        deleteAllFilesInDirectory(ExternalFilesDirectory);
        ExternalFilesDirectory.delete();
    }

    public void clearExternalTempFiles() {
        deleteAllFilesInDirectory(ExternalTempFilesDirectory);
        ExternalTempFilesDirectory.delete();
    }

    /**
     * getTempDirectory calls mkdirs, so the directory normally exists by the time of the check,
     * and it is then emptied and removed.
     */
    public void clearExternalTempFiles(@NonNull String tempDir) {
        File dir = new File(ExternalFileManager.getInstance().getTempDirectory(tempDir).getPath());
        if (dir.exists() && dir.isDirectory()) {
            deleteAllFilesInDirectory(dir);
            dir.delete();
        }
    }

    public void clearFilesToDelete() {
        _filesToDelete.clear();
    }

    /**
     * Each queued prefix is resolved through getFileByFileName, so a file is deleted only when its
     * prefix matches exactly one name in that directory.
     */
    public void commitDeleteFiles() {
        for (Map.Entry<File, List<String>> item : _filesToDelete.entrySet()) {
            File directory = item.getKey();
            List<String> filesList = item.getValue();
            deleteFiles(directory, filesList);
        }
    }

    /**
     * Each subdirectory of the temp tree is moved file by file into the permanent directory of the
     * same name and then removed. The final clear wipes whatever is left, including files that
     * failed to move and loose files at the temp root.
     */
    public void commitFiles() {
        File[] dirList = ExternalTempFilesDirectory.listFiles();
        if (dirList != null) {
            for (File item : dirList) {
                if (item.isDirectory()) {
                    transferFiles(item);
                    item.delete();
                }
            }
        }

        clearExternalTempFiles();
    }

    /**
     * AssetManager.list returns an empty array for a file, which ends the recursion with a
     * single-file copy. result is the AND of all children, and an IOException from list is logged
     * without changing result.
     */
    public boolean copyDirectoryFromAssets(Context context, String directoryName, File targetDirectory) {
        boolean result = true;
        AssetManager assetManager = context.getAssets();

        try {
            String[] assets = assetManager.list(directoryName);
            if (assets.length == 0) {
                result = copyFileFromAssets(context, directoryName, targetDirectory);
            } else {
                for (int i = 0; i < assets.length; i++) {
                    StringBuilder builder = new StringBuilder(directoryName);
                    builder.append('/');
                    builder.append(assets[i]);
                    result &= copyDirectoryFromAssets(context, builder.toString(), targetDirectory);
                }
            }
        } catch (IOException ex) {
            ExceptionHandler.logException(ex);
        }

        return result;
    }

    /**
     * Keeps the asset's relative path: "web/index.html" goes to targetDirectory/web/index.html,
     * with its parent directories created first. Returns true only when the whole file was copied,
     * and closes each stream separately.
     */
    public boolean copyFileFromAssets(Context context, String fileName, File targetDirectory) {
        boolean result = false;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            if ((targetDirectory.exists() && targetDirectory.isDirectory()) || targetDirectory.mkdirs()) {
                byte[] buffer = new byte[ExternalFileManager.BufferSize];
                int read;

                File outputFile = new File(targetDirectory, fileName);
                outputFile.getParentFile().mkdirs();

                AssetManager assets = context.getAssets();
                inputStream = assets.open(fileName);
                outputStream = new FileOutputStream(outputFile);
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                result = true;
            }
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                }
            }
        }

        return result;
    }

    /**
     * Depth first: each subdirectory is emptied before its own delete. The directory passed in is
     * emptied but not itself deleted.
     */
    public void deleteAllFilesInDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    deleteAllFilesInDirectory(file);
                }

                file.delete();
            }
        }
    }

    /**
     * Each call runs mkdirs and ignores the result, so the returned directory may still not exist.
     */
    public File getDirectory(String name) {
        File result = new File(ExternalFilesDirectory, name);
        result.mkdirs();
        return result;
    }

    public File getEmergencyDispatchDirectory(String name) {
        // Before initialize this field is null, and new File(null, name) gives a path that is just
        // name, relative to the working directory.
        File result = new File(EmergencyDispatchFilesDirectory, name);
        result.mkdirs();
        return result;
    }

    public File getExternalCacheDirectory(String name) {
        File result = new File(ExternalCacheFilesDirectory, name);
        result.mkdirs();
        return result;
    }

    public File getExternalStorageDirectory() {
        File result = Environment.getExternalStorageDirectory();
        return result;
    }

    /**
     * Returns a file only when exactly one name starts with prefix; zero or several matches give
     * null, as does a missing directory, for which list returns null.
     */
    public File getFileByFileName(File directory, String prefix) {
        String[] fileList = directory.list(new ExternalFileFilter(prefix));
        File result = null;
        if (fileList != null) {
            if (fileList.length == 1) {
                result = new File(directory, fileList[0]);
            }
        }

        return result;
    }

    public File getTempDirectory(String name) {
        File result = new File(ExternalTempFilesDirectory, name);
        result.mkdirs();
        return result;
    }

    public void initialize(File addDirectory, File externalDirectory) {
        ExternalFilesDirectory = new File(addDirectory, "binaryFiles");
        ExternalTempFilesDirectory = new File(addDirectory, "binaryFiles.temp");
        ExternalCacheFilesDirectory = new File(externalDirectory, "externalBinaryFiles");
        EmergencyDispatchFilesDirectory = new File(addDirectory, "emergencyDispatchFiles");
    }

    /**
     * Returns true only when every entry was read. An exception partway logs it and returns false,
     * while entries already written stay on disk. One buffer is reused for all entries.
     */
    public boolean unpackZIP(@NonNull File sourceZipFile, @NonNull File targetDirectory) {
        boolean result = false;
        if (sourceZipFile.exists()) {
            if (sourceZipFile.isFile()) {
                ZipInputStream zis = null;
                byte[] buffer = new byte[ExternalFileManager.BufferSize];
                try {
                    zis = new ZipInputStream(new FileInputStream(sourceZipFile));
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        unpackZIPEntry(zis, ze, targetDirectory, buffer);
                    }

                    result = true;
                } catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                } finally {
                    if (zis != null) {
                        try {
                            zis.close();
                        } catch (Exception ex) {
                            ExceptionHandler.logException(ex);
                        }
                    }
                }
            }
        }

        return result;
    }

    private void deleteFiles(File directory, List<String> filesList) {
        for (String item : filesList) {
            File file = getFileByFileName(directory, item);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * The destination is created through getDirectory. renameTo failures are ignored, so such
     * files stay in the temp tree until commitFiles clears it.
     */
    private void transferFiles(File directory) {
        String name = directory.getName();
        File destDir = getDirectory(name);

        File[] fileList = directory.listFiles();
        if (fileList != null) {
            for (File item : fileList) {
                File destFile = new File(destDir, item.getName());
                item.renameTo(destFile);
            }
        }
    }

    private void unpackZIPEntry(@NonNull ZipInputStream zipInputStream, @NonNull ZipEntry zipEntry, @NonNull File targetDirectory, byte[] buffer) throws IOException {
        String filename = zipEntry.getName();
        File file = new File(targetDirectory, filename);
        // Entries that would resolve outside the target directory are skipped
        String targetPath = targetDirectory.getCanonicalPath();
        // For example, an entry named "a/../../b" resolves above targetDirectory and fails this
        // prefix check. Adding the separator also rejects a sibling such as "out2" when the target
        // is "out".
        if (!file.getCanonicalPath().startsWith(targetPath + File.separator)) {
            return;
        }
        if (zipEntry.isDirectory()) {
            file.mkdirs();
        } else {
            int read;
            FileOutputStream fos = null;
            try {
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }

                fos = new FileOutputStream(file);
                // ZipInputStream.read returns -1 at the end of the current entry, not at the end
                // of the archive, so only this entry's bytes are written.
                while ((read = zipInputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }

                fos.flush();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        ExceptionHandler.logException(ex);
                    }
                }
            }
        }
    }
}
