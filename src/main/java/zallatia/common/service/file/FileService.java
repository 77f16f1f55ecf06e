/*
 * Process-wide file helper reached through getInstance. It copies files and streams, stores and
 * reloads byte buffers as UUID-named files in the application's external cache directory, and
 * turns content URIs into local copies or media paths. initailize must be called with the
 * Application before any cache method, since getCacheFolder dereferences it. extractCacheFile
 * returns the bare UUID name of the file it writes, and loadFile takes that name to read the bytes
 * back.
 */
package zallatia.common.service.file;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import zallatia.common.Date;
import zallatia.common.files.ExternalFileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class FileService
{
    /**
     * Bit in a document's flags column that marks a virtual document, one without a directly
     * openable byte stream; only isVirtualFile tests it.
     */
    private static final int FLAG_VIRTUAL_DOCUMENT = 1 << 9;
    private Application _application;
    private static volatile FileService _instance;

    /**
     * Double-checked locking: the volatile field ensures a thread that skips the lock sees a fully
     * constructed instance.
     */
    public static FileService getInstance()
    {
        if (_instance == null)
        {
            synchronized (FileService.class)
            {
                if (_instance == null)
                    _instance = new FileService();
            }
        }
        return _instance;
    }

    public File cloneFile(String path) throws Exception
    {
        File src = new File(path);
        // The copy is placed beside the source under a random UUID name, so repeated clones of the
        // same file don't overwrite each other.
        File dest = new File(src.getParent(), UUID.randomUUID().toString());

        copy(src, dest);

        return dest;
    }

    public void copy(@NonNull File src, @NonNull File dest) throws IOException
    {
        // If opening the destination fails, the already open input is closed before the exception
        // is rethrown. After that, copyStream owns both streams and closes them.
        FileInputStream fileInputStream = new FileInputStream(src);
        FileOutputStream fileOutputStream;
        try
        {
            fileOutputStream = new FileOutputStream(dest);
        }
        catch (IOException e)
        {
            fileInputStream.close();
            throw e;
        }

        copyStream(fileInputStream, fileOutputStream);
    }

    public void copyStream(@NonNull FileInputStream fileInputStream, @NonNull FileOutputStream fileOutputStream) throws IOException
    {
        try
        {
            FileChannel srcFileChannel = fileInputStream.getChannel();
            FileChannel dstFileChannel = fileOutputStream.getChannel();
            // A single transferFrom of the source's full size, starting at destination offset 0.
            // The nested finally blocks close both streams even if the transfer or the first close
            // throws.
            dstFileChannel.transferFrom(srcFileChannel, 0, srcFileChannel.size());
            srcFileChannel.close();
            dstFileChannel.close();
        }
        finally
        {
            try
            {
                fileInputStream.close();
            }
            finally
            {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Only builds the path and does not create the file. Returns null when there is no cache
     * folder.
     */
    public File createCacheFilePath()
    {
        String uuid = UUID.randomUUID().toString();
        File result = getCacheFile(uuid);

        return result;
    }

    /**
     * Returns null unless the URI is a document URI or uses the legacy storage authority and is
     * not virtual; it also returns null when no file descriptor opens. Otherwise the provider's
     * display name, or file_ plus the last-modified millis, names a copy in tempDir. Example:
     * display name report with extension pdf gives report.pdf, while report.pdf stays as it is.
     */
    public File createTempFile(@NonNull Context context, @NonNull Uri uri, @NonNull String tempDir) throws IOException
    {
        File file = null;
        if ((DocumentsContract.isDocumentUri(context, uri) || isStorageLegacy(uri)) && !isVirtualFile(context, uri))
        {
            String fileName = null, mimeType = null;
            InputStream inputStream = null;
            // Used when the provider returns no row; the queried last-modified column replaces it
            // otherwise.
            long lastModified = new Date().getMillis();

            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                    null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    fileName = cursor.getString(0);
                    mimeType = cursor.getString(1);
                    lastModified = cursor.getLong(2);
                }

                cursor.close();
            }

            String ext = getExtension(mimeType);

            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = null;

            if (parcelFileDescriptor != null)
            {
                fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            }

            if (fileDescriptor != null)
            {
                inputStream = new FileInputStream(fileDescriptor);
                StringBuilder fileNameBuilder = new StringBuilder();
                if (fileName != null)
                {
                    // Keeps only the last path segment, and the next check rejects empty, "." and
                    // "..", so the name can't reach outside the temp directory.
                    fileName = new File(fileName).getName();
                }

                if (fileName != null && !fileName.isEmpty() && !fileName.equals(".") && !fileName.equals(".."))
                {
                    fileNameBuilder.append(fileName);
                }
                else
                {
                    fileNameBuilder.append("file_").append(lastModified);
                }

                // Uses contains rather than endsWith, so the extension is skipped if ".ext"
                // appears anywhere in the name. Example: x.pdf.bak with pdf stays x.pdf.bak.
                if (ext != null && !ext.isEmpty() && !fileNameBuilder.toString().contains("." + ext))
                {
                    fileNameBuilder.append(".").append(ext);
                }

                file = new File(ExternalFileManager.getInstance().getTempDirectory(tempDir).getPath(), fileNameBuilder.toString());
                try
                {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    // copyStream closes both streams itself. The finally below still closes the
                    // input and the descriptor if opening the output throws.
                    FileService.getInstance().copyStream((FileInputStream) inputStream, outputStream);
                }
                finally
                {
                    try
                    {
                        inputStream.close();
                    }
                    finally
                    {
                        parcelFileDescriptor.close();
                    }
                }
                // Set after the copy is written, so that writing doesn't replace the provider's
                // timestamp.
                file.setLastModified(lastModified);
            }
        }

        return file;
    }

    public String extractCacheFile(byte[] buffer) throws IOException
    {
        String result = null;

        if (buffer != null)
        {
            File cacheFile = createCacheFilePath();
            // createCacheFilePath returns null when the external cache directory is unavailable.
            if (cacheFile == null)
            {
                throw new IOException("Cache folder unavailable");
            }
            FileOutputStream stream = new FileOutputStream(cacheFile);
            BufferedOutputStream bufferedStream = new BufferedOutputStream(stream);
            try
            {
                bufferedStream.write(buffer);
            }
            finally
            {
                bufferedStream.close();
            }

            // Only the UUID name is returned; loadFile and getCacheFile resolve it against the
            // cache folder again.
            result = cacheFile.getName();
        }

        return result;
    }

    public File getCacheFolder()
    {
        // getExternalCacheDir can return null when external storage is unavailable, which is why
        // getCacheFile checks for null.
        File cache = _application.getExternalCacheDir();

        return cache;
    }

    public String getExtension(String mimeType)
    {
        String extension = null;

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Yields null for a type with no known extension, and createTempFile then adds no
        // extension.
        extension = mime.getExtensionFromMimeType(mimeType);

        return extension;
    }

    @Nullable
    public String getPath(@NonNull Context context, @NonNull Uri uri)
    {
        String path = null;
        String document_id = null;
        // Takes the first column of the first row and keeps the text after the last colon, so
        // image:42 gives 42. It then looks that id up in the external images table and returns its
        // DATA column, or null if either query finds no row.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                document_id = cursor.getString(0);
                document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
                // The first cursor is closed here before the variable is reused for the media
                // query.
                cursor.close();

                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    }

                    cursor.close();
                }
            }
            else
            {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Must run before any cache method; getCacheFolder reads the Application stored here.
     */
    public void initailize(Application application)
    {
        _application = application;
    }

    public boolean isDocument(@NonNull Context context, @NonNull Uri uri)
    {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    public boolean isStorageLegacy(@NonNull Uri uri)
    {
        return "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    public boolean isVirtualFile(Context context, Uri uri)
    {
        boolean result = false;

        // Only document URIs are queried for flags; any other URI, or a query with no row (flags
        // stay 0), is reported as not virtual.
        if (DocumentsContract.isDocumentUri(context, uri))
        {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);
            int flags = 0;
            if (cursor.moveToFirst())
            {
                flags = cursor.getInt(0);
            }

            cursor.close();

            // Example: flags 512 gives 512 & 512 != 0, so the document is virtual; flags 4 gives
            // 0, so it is not.
            result = (flags & FLAG_VIRTUAL_DOCUMENT) != 0;
        }

        return result;
    }

    public byte[] loadFile(String uuid) throws IOException
    {
        byte[] result = null;

        File file = getCacheFile(uuid);
        if (file != null && file.exists())
        {
            FileInputStream stream = new FileInputStream(file);
            BufferedInputStream bufferedStream = new BufferedInputStream(stream);
            try
            {
                // The length is narrowed to int. The loop stops when the buffer is full or read
                // returns 0 or -1, so if the stream ends early, the remaining bytes stay zero.
                int length = (int) file.length();
                result = new byte[length];
                int offset = 0;
                int count;
                while (offset < length && (count = bufferedStream.read(result, offset, length - offset)) > 0)
                {
                    offset += count;
                }
            }
            finally
            {
                bufferedStream.close();
            }
        }

        return result;
    }

    private File getCacheFile(String uuid)
    {
        File result = null;

        if (uuid != null)
        {
            File cache = getCacheFolder();
            if (cache != null)
            {
                String path = cache.getAbsolutePath();
                // Joins the cache folder and the name with "/"; the file itself is not created
                // here.
                path = path + "/" + uuid;
                result = new File(path);
            }
        }

        return result;
    }

    public String[] getFiles(@NonNull String dirName)
    {
        File dir = new File(dirName);

        // Returns bare names, not full paths. A missing path or a non-directory gives an empty
        // array, but File.list can still return null on an I/O error.
        String[] filesModified = dir.isDirectory() ? dir.list() : new String[0];

        return filesModified;
    }
}
