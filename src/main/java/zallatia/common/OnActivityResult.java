/*
 * Callback receiving a request code, a result code and Intent data; it may throw.
 */
package zallatia.common;

import android.content.Intent;

public interface OnActivityResult {
	void closed(int requestCode, int resultCode, Intent data) throws Exception;
}
