/*
 * Contract shared by the list and grid displays: bind files, redraw, empty view.
 */
package zallatia.controls.binaryfile.views;

import android.view.View;

import zallatia.common.files.IBinaryFile;

import java.util.List;

public interface IDisplayView {
	void refresh();

	void setDataSource(List<IBinaryFile> files);

	void setEmptyView(View view);
}
