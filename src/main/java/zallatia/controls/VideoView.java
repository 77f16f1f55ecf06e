/*
 * Video view that plays a duplicated file descriptor through its /proc/self/fd path and closes the
 * duplicate when it is replaced or when the view leaves its window. It also exposes a single share
 * menu item whose click listener and action bar placement callers set.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.view.View;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.menu.MenuItem;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Video player view that plays from an open file descriptor and offers a share menu item.
 */
public class VideoView extends android.widget.VideoView implements IMenuSupport {

    /**
     * Looked up once, when the class loads.
     */
    private static final String MenuItemShareText = Dictionary.getInstance().translate("3a1efb97-6806-4d8a-8864-081ccb2f6d46", "Udostępnij", ContextType.UserMessage);

    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    private final MenuItem _shareMenuItem;
    private ParcelFileDescriptor _videoDescriptor;

    public VideoView(Context context) {
        super(context);

        Drawable icon = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_menu_share);
        _shareMenuItem = new MenuItem(context);
        _shareMenuItem.setImage(icon);
        _shareMenuItem.setName(MenuItemShareText);
        _menuItems.add(_shareMenuItem);
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // The live list is returned, so callers see and can change the view's own items.
        return _menuItems;
    }

    public void setShareActionClicked(View.OnClickListener listener) {
        _shareMenuItem.setOnClickListener(listener);
    }

    public void setShowShareActionInActionBar(boolean showInActionBar) {
        _shareMenuItem.setShowInAcionBar(showInActionBar);
    }

    /**
     * The descriptor is duplicated, so the player keeps its own copy until the view is detached from its window.
     */
    public void setVideoFD(FileDescriptor fileDescriptor) throws IOException {
        // A previous duplicate is closed first so repeated calls don't hold extra descriptors
        // open.
        if (_videoDescriptor != null)
            _videoDescriptor.close();

        _videoDescriptor = ParcelFileDescriptor.dup(fileDescriptor);
        // The procfs path of the duplicate lets the path-based player open the same file.
        setVideoPath("/proc/self/fd/" + _videoDescriptor.getFd());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (_videoDescriptor != null) {
            try {
                _videoDescriptor.close();
            } catch (IOException ignored) {
            }
            // Cleared so a later detach or setVideoFD doesn't close it again; close errors are
            // ignored.
            _videoDescriptor = null;
        }
    }
}
