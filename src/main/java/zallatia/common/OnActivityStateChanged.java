/*
 * Listener callbacks for activity lifecycle steps, plus a low-memory notice.
 */
package zallatia.common;

import android.os.Bundle;

public interface OnActivityStateChanged {
	void onCreate(Bundle savedInstanceState);

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onLowMemory();
}
