/*
 * Accepts file names that begin with the given prefix; ExternalFileManager.getFileByFileName uses
 * it to find files named after an id.
 */
package zallatia.common.files;

import java.io.File;
import java.io.FilenameFilter;

public class ExternalFileFilter implements FilenameFilter {
    private final String _fileName;

    public ExternalFileFilter(String fileName) {
        _fileName = fileName;
    }

    @Override
    public boolean accept(File dir, String filename) {
        boolean result = filename.startsWith(_fileName);
        return result;
    }
}
