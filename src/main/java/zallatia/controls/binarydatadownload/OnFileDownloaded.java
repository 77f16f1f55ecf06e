/*
 * Callback that receives a file, marked non-null, after its download.
 */
package zallatia.controls.binarydatadownload;

import android.support.annotation.NonNull;

import zallatia.common.files.IBinaryFile;

public interface OnFileDownloaded {

    void fileDownloaded(@NonNull IBinaryFile file);
}
