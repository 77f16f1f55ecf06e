/*
 * Callback that receives the binary file a user picked; implementations may throw any exception.
 */
package zallatia.controls.binaryfile.listeners;

import zallatia.common.files.IBinaryFile;

public interface OnSelectedBinaryFile {

    public abstract void selectedFile(IBinaryFile file) throws Exception;

}
