package zallatia.common.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class BinaryFileTools {
    /**
     * Fallback MIME type for an extension that MimeTypeMap does not know; byteToBase64String and
     * both shareFile overloads use it, showFile does not.
     */
    private static final String DefaultBinaryFileMimeType = "application/octet-stream";
    /**
     * Reused by byteToBase64String; setLength(0) at the start of each call drops the text of the
     * previous call.
     */
    private static final StringBuilder AttributeStringBuilder = new StringBuilder();
    /**
     * Extensions are stored lowercase with their leading dot, so getBinaryFileType needs the dot
     * too: ".JPG" becomes ".jpg" and matches Photo, but "jpg" falls through to File.
     */
    private static final List<String> PhotoKnownFileType;
    private static final List<String> VideoKnownFileType;

    static {
        PhotoKnownFileType = new ArrayList<String>();
        PhotoKnownFileType.add(".png");
        PhotoKnownFileType.add(".jpg");
        PhotoKnownFileType.add(".jpeg");
        PhotoKnownFileType.add(".bmp");

        VideoKnownFileType = new ArrayList<String>();
        VideoKnownFileType.add(".3gp");
        VideoKnownFileType.add(".mp4");
    }

    /**
     * The pixels are always compressed as JPEG at quality 100; fileTypeText only picks the MIME
     * type written into the data: prefix.
     */
    @NonNull
    public static String bitmapToBase64String(@NonNull String fileTypeText, @NonNull Bitmap thumbnail) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        String result = byteToBase64String(fileTypeText, byteArray);
        return result;
    }

    @Nullable
    public static String buildFilePath(String filePath) {
        if (filePath == null) {
            return null;
        }
        return "file:///" + filePath;
    }

    @NonNull
    public static String byteToBase64String(@NonNull String fileTypeText, @NonNull byte[] byteData) {
        String fileType = fileTypeText;
        if (fileType.charAt(0) == '.') {
            fileType = fileType.substring(1);
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mime = mimeTypeMap.getMimeTypeFromExtension(fileType);
        if (mime == null) {
            mime = BinaryFileTools.DefaultBinaryFileMimeType;
        }

        AttributeStringBuilder.setLength(0);
        AttributeStringBuilder.append("data:");
        AttributeStringBuilder.append(mime);
        AttributeStringBuilder.append(";base64,");
        // NO_WRAP keeps the whole payload on one line, with no newline characters inside the data:
        // string.
        String base64Binary = Base64.encodeToString(byteData, android.util.Base64.NO_WRAP);
        AttributeStringBuilder.append(base64Binary);
        String result = AttributeStringBuilder.toString();
        return result;
    }

    /**
     * Copies file to <externalCache>/fileName.fileSuffix and makes sure a .nomedia marker exists
     * in the same cache directory. It returns the copy, or null with a toast when the cache
     * directory is unavailable or any step throws.
     */
    private static File createCacheFile(Context context, File file, String fileName, String fileSuffix) {
        File cacheFile = null;
        try {
            String filePath = createFilePath(context, fileName, fileSuffix);

            if (filePath != null) {
                cacheFile = new File(filePath);
                // The suffix is null, so the marker's name is exactly ".nomedia", next to the
                // cached copy.
                String noMediaPath = createFilePath(context, ".nomedia", null);
                File noMediaFile = new File(noMediaPath);
                if (!noMediaFile.exists()) {
                    // The media-scan broadcast for the external storage root is sent only when
                    // this call created the marker, not when it already existed.
                    if (noMediaFile.createNewFile()) {
                        File storage = Environment.getExternalStorageDirectory();
                        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(storage)));
                    }
                }

                FileOutputStream writer = null;
                FileInputStream reader = null;
                try {
                    // FileOutputStream truncates an existing file of the same name, so the old
                    // cached copy is replaced rather than appended to.
                    writer = new FileOutputStream(cacheFile);
                    reader = new FileInputStream(file);

                    FileChannel writeChannel = writer.getChannel();
                    FileChannel readChannel = reader.getChannel();

                    // Copies readChannel.size() bytes starting at offset 0 of the target.
                    writeChannel.transferFrom(readChannel, 0, readChannel.size());

                    writeChannel.close();
                    readChannel.close();
                } finally {
                    // The nested finally closes the reader even when closing the writer throws.
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                }

                // The copy stays on disk until the VM exits normally.
                cacheFile.deleteOnExit();
            }
        } catch (Exception e) {
            // A partly written copy is removed so that the caller only ever receives a complete
            // file or null.
            if (cacheFile != null) {
                cacheFile.delete();
            }
            cacheFile = null;
            ExceptionHandler.handleException(e);
        }

        if (cacheFile == null) {
            Toast.makeText(context.getApplicationContext(), "Nie udało się zapisać tymczasowego pliku.", Toast.LENGTH_SHORT).show();
        }

        return cacheFile;
    }

    /**
     * directoryName is passed as the file name with no suffix, so the directory is
     * <externalCache>/<directoryName>. A plain file already at that path is deleted and replaced.
     * mkdir creates no parents, and the method returns false when the cache directory is
     * unavailable or mkdir fails.
     */
    public static boolean createDirectory(Context context, String directoryName) {
        String dirName = createFilePath(context, directoryName, null, null);
        if (dirName == null) {
            return false;
        }
        File cachePrintDir = new File(dirName);
        boolean directoryExists = cachePrintDir.exists();
        if (!directoryExists) {
            directoryExists = cachePrintDir.mkdir();
        } else {
            if (!cachePrintDir.isDirectory()) {
                cachePrintDir.delete();
                directoryExists = cachePrintDir.mkdir();
            }
        }
        return directoryExists;
    }

    public static String createFilePath(Context context, String fileName, String fileSuffix) {
        return createFilePath(context, fileName, fileSuffix, null);
    }

    /**
     * Builds <externalCacheDir>/[cacheDir/]fileName[.fileSuffix] without touching the disk; cache
     * /x/cache with "report" and "pdf" gives "/x/cache/report.pdf". Returns null when
     * getExternalCacheDir() returns null.
     */
    public static String createFilePath(Context context, String fileName, String fileSuffix, String cacheDir) {
        String result = null;
        File cache = context.getExternalCacheDir();
        if (cache != null) {
            StringBuilder filePathBuilder = new StringBuilder(cache.getAbsolutePath());
            filePathBuilder.append('/');

            if (cacheDir != null) {
                filePathBuilder.append(cacheDir).append('/');
            }

            filePathBuilder.append(fileName);
            if (fileSuffix != null) {
                filePathBuilder.append('.').append(fileSuffix);
            }
            result = filePathBuilder.toString();
        }

        return result;
    }

    /**
     * Returns null when the item has no path, the source file is missing, or the copy fails.
     * Spaces in the name become underscores in the cached file name.
     */
    public static Uri extractFile(Context context, IBinaryFile item) {
        Uri path = null;
        String originalPath = item.getPath();
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists()) {
                String fileName = item.getName().replace(' ', '_');
                String suffix = item.getFileType();
                // Takes the text after the first dot, or the whole string when there is none,
                // since -1 + 1 = 0: ".jpg" and "jpg" both give "jpg".
                int suffixStart = suffix.indexOf('.') + 1;
                String fileSuffix = suffix.substring(suffixStart);
                File cacheFile = createCacheFile(context, file, fileName, fileSuffix);
                if (cacheFile != null) {
                    if (cacheFile.exists()) {
                        path = Uri.fromFile(cacheFile);
                    }
                }
            }
        }

        return path;
    }

    /**
     * Video extensions are checked before photo ones, and anything else is File, so Unknown and
     * HTML are never returned. A null fileType throws on toLowerCase.
     */
    public static BinaryFileType getBinaryFileType(String fileType) {
        BinaryFileType result;
        if (VideoKnownFileType.contains(fileType.toLowerCase())) {
            result = BinaryFileType.Media;
        } else {
            if (PhotoKnownFileType.contains(fileType.toLowerCase())) {
                result = BinaryFileType.Photo;
            } else {
                result = BinaryFileType.File;
            }
        }

        return result;
    }

    /**
     * Throws a LibraryException with a translated message when the type id has no
     * SupportedFileTypes entry. External files resolve under the cache tree and others under the
     * permanent tree; both getters create the directory.
     */
    public static File getDirectory(IBinaryFile file) throws LibraryException {
        ExternalFileManager manager = ExternalFileManager.getInstance();
        SupportedFileTypes fileType = SupportedFileTypes.getType(file.getTypeId());
        if (fileType == null) {
            throw new LibraryException(Dictionary.getInstance().translate("45bae283-2119-4db1-9ba3-ac93d9b018bc", "Nieobsługiwany rodzaj danych binarnych.", ContextType.UserMessage));
        }
        boolean isExternalFile = file.isExternalFile();
        String directoryName = fileType.getDirectoryName();
        return isExternalFile ? manager.getExternalCacheDirectory(directoryName) : manager.getDirectory(directoryName);
    }

    /**
     * Stored files are named after their id, and the match is by prefix, succeeding only when
     * exactly one name matches: id 1 beside 1.png and 12.png yields null. Any exception is logged
     * and null is returned.
     */
    public static String lookupBinaryFilePath(IBinaryFile binaryFile) {
        String result = null;
        Integer id = binaryFile.getBinaryFileId();
        if (id != null) {
            try {
                File directory = BinaryFileTools.getDirectory(binaryFile);
                ExternalFileManager manager = ExternalFileManager.getInstance();
                File file = manager.getFileByFileName(directory, id.toString());
                if (file != null && file.exists()) {
                    result = file.getAbsolutePath();
                }
            } catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }
        }
        return result;
    }

    /**
     * Copies the item into the cache and opens a chooser for ACTION_SEND. Returns true once the
     * chooser is started, and false when the item has no path or the copy fails.
     */
    public static boolean shareFile(Context context, IBinaryFile item) {
        boolean result = false;
        String path = item.getPath();
        if (path != null) {
            Uri uri = extractFile(context, item);

            if (uri != null) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // URLEncoder turns spaces into '+', which the replace changes to %20, so the
                // extension is read from a URL-encoded form of the path.
                String pathString = URLEncoder.encode(uri.getPath()).replace("+", "%20");
                String extension = MimeTypeMap.getFileExtensionFromUrl(pathString);
                String mime = mimeTypeMap.getMimeTypeFromExtension(extension);
                if (mime == null) {
                    mime = BinaryFileTools.DefaultBinaryFileMimeType;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The chooser title comes from Dictionary by key, with the Polish text as the
                // fallback.
                String shareViaText = Dictionary.getInstance().translate("6664a0ec-13bf-4ae3-ba95-29c9ffa49a4b", "Udostępnij przez", ContextType.UserMessage);
                context.startActivity(Intent.createChooser(intent, shareViaText));
                result = true;
            }
        }
        return result;
    }

    /**
     * The name is split at the last dot: "my photo.jpg" gives "my_photo" and "jpg". "README" has
     * no dot, so the suffix is null, the copy has no extension and the MIME type falls back to
     * application/octet-stream. A null file returns false.
     */
    public static boolean shareFile(Context context, File file) {
        boolean result = false;
        if (file != null) {
            Uri uri = null;

            String fileName = file.getName();
            int sepIndex = fileName.lastIndexOf(".");
            String name = (sepIndex < 0 ? fileName : fileName.substring(0, sepIndex)).replace(' ', '_');
            String suffix = sepIndex < 0 ? null : fileName.substring(sepIndex + 1);
            File cacheFile = createCacheFile(context, file, name, suffix);
            if (cacheFile != null) {
                uri = Uri.fromFile(cacheFile);
            }

            if (uri != null) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String pathString = URLEncoder.encode(uri.getPath()).replace("+", "%20");
                String extension = MimeTypeMap.getFileExtensionFromUrl(pathString);
                String mime = mimeTypeMap.getMimeTypeFromExtension(extension);
                if (mime == null) {
                    mime = BinaryFileTools.DefaultBinaryFileMimeType;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                String shareViaText = Dictionary.getInstance().translate("6664a0ec-13bf-4ae3-ba95-29c9ffa49a4b", "Udostępnij przez", ContextType.UserMessage);
                context.startActivity(Intent.createChooser(intent, shareViaText));
                result = true;
            }
        }
        return result;
    }

    public static boolean showFile(Context context, IBinaryFile item) {
        boolean result = false;
        String path = item.getPath();
        if (path != null) {
            Uri uri = extractFile(context, item);

            if (uri != null) {
                // Unlike shareFile, there is no fallback here: a null MIME type from the lookup
                // goes to setDataAndType as it is.
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String pathString = URLEncoder.encode(uri.getPath()).replace("+", "%20");
                String extension = MimeTypeMap.getFileExtensionFromUrl(pathString);
                String mime = mimeTypeMap.getMimeTypeFromExtension(extension);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mime);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String activityNotFound = Dictionary.getInstance().translate("6d217b54-2ba8-4d7c-a162-dff6e2f4b0d1", "Brak aplikacji do wyświetlenia tego pliku.", ContextType.UserMessage);
                    Toast.makeText(context, activityNotFound, Toast.LENGTH_LONG).show();
                }
                // Stays true even when no viewer was found and the toast was shown; false means
                // only that no cached Uri could be made.
                result = true;
            }
        }
        return result;
    }
}
