/*
 * Hands out the display view for a view mode, creating it on first request and caching one
 * instance per mode so later switches reuse it. The grid view gets only the review listener, while
 * the list view gets both the selection and review listeners.
 */
package zallatia.controls.binaryfile;

import android.content.Context;

import zallatia.controls.binaryfile.listeners.OnSelectedBinaryFile;
import zallatia.controls.binaryfile.views.IDisplayView;
import zallatia.controls.binaryfile.views.ViewMode;
import zallatia.controls.binaryfile.views.grid.GridView;
import zallatia.controls.binaryfile.views.list.ListView;

public class ViewFactory {
    private final OnSelectedBinaryFile _onSelectedBinaryFile;
    private final OnSelectedBinaryFile _onReviewClicked;
    private IDisplayView _gridView;
    private IDisplayView _listView;

    public ViewFactory(OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked) {

        _onSelectedBinaryFile = onSelectedBinaryFile;
        _onReviewClicked = onReviewClicked;
    }

    /**
     * The context is used only when a mode's view is first created; later calls return the cached
     * view. A mode with no case returns null.
     */
    public IDisplayView getView(Context context, ViewMode displayMode) {
        IDisplayView view = null;

        switch (displayMode) {
            case GridView:
                if (_gridView == null)
                    _gridView = new GridView(context, _onReviewClicked);
                view = _gridView;
                break;
            case ListView:
                if (_listView == null)
                    _listView = new ListView(context, _onSelectedBinaryFile, _onReviewClicked);
                view = _listView;
                break;
        }

        return view;
    }
}
