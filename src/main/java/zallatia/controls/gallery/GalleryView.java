/*
 * Shows the non-deleted files of a BinaryFileCollection as fixed-height thumbnails in a horizontal
 * scroll strip. When there are none, an empty message takes the strip's place, and a photo history
 * button can sit below. refresh() rebuilds the filtered list and every thumbnail from the
 * collection; setImageData and setItemHeight both call it, and it must be rerun after the
 * collection changes. As an IControl, a non-null "hard" visible or enabled value locks that state
 * against plain setters. Listener exceptions go to ExceptionHandler instead of propagating.
 */
package zallatia.controls.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IPhotoHistoryContext;
import zallatia.common.IPresentationBinaryBagContent;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.IApplication;
import zallatia.controls.ImageView;
import zallatia.controls.R;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Horizontal strip of image thumbnails with an empty message and an optional photo history button.
 * Each thumbnail carries its binary file as the tag.
 */
public class GalleryView extends LinearLayout implements IControl, IPresentationBinaryBagContent {
    /**
     * Scaled through DisplayMeasure once, at class initialization.
     */
    private static final int DefaultItemHeight = DisplayMeasure.getInstance().scalePixelLength(90);
    private static final int ItemPadding = DisplayMeasure.getInstance().scalePixelLength(5);
    /**
     * The same id stores the container data and starts the activity, which pairs the two calls in
     * the history click listener.
     */
    private static final int HistoryPhotoListContainerId = 1354;
    /**
     * Translated once at class initialization; every history button created later reuses this
     * text.
     */
    private static final String HistoryPhotoText = Dictionary.getInstance().translate("8ba8db9d-55fc-449d-ab8c-0ec7d6ffdc88", "Historia zdjęć", ContextType.UserMessage);

    private final UUID _guid = UUID.randomUUID();
    private final HorizontalScrollView _scrollView;
    private final LinearLayout _itemsLayout;
    private final EmptyView _emptyView;
    private final Button _historyButton;
    /**
     * Filtered copy of the collection, in the same order as the thumbnails in the strip.
     */
    private final ArrayList<IBinaryFile> _imageCollection = new ArrayList<IBinaryFile>();
    /**
     * Keyed tags are kept here so that thumbnails created by later refreshes receive them too.
     */
    private final SparseArray<Object> _imageViewTags = new SparseArray<Object>();
    private BinaryFileCollection _imageData;
    private Integer _binarySourceTypeId;
    private int _itemHeight = DefaultItemHeight;
    private boolean _showEmptyMessage = true;
    private View.OnClickListener _imageClicked;
    private OnWindowVisibilityChanged _windowVisibilityChanged;
    private OnVisibleChanged _visibleChanged;
    private OnEnabledChanged _enabledChanged;
    /**
     * Null means no hard value. While it is non-null, setVisible ignores every call.
     */
    private Boolean _hardVisible;
    private Boolean _hardEnabled;
    private boolean _canBeEnabled = true;
    private Object _value;
    private Unit _minWidth;
    private Unit _minHeight;

    /**
     * Fills fresh EntityData from the photo-history context under the container id, then starts
     * that container. Without image data, the EntityData stays empty.
     */
    private final View.OnClickListener _historyPhotoClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The application context must implement IApplication, or this cast throws.
            IApplication application = (IApplication) getContext().getApplicationContext();
            EntityData data = new EntityData();
            IPhotoHistoryContext historyContext = getPhotoHistoryContext();
            if (historyContext != null)
                historyContext.fillEntityData(data);
            application.addContainerData(HistoryPhotoListContainerId, data);
            application.startActivity(HistoryPhotoListContainerId, null, false);
        }
    };

    public GalleryView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        _itemsLayout = new LinearLayout(context);
        _itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        _itemsLayout.setGravity(Gravity.CENTER_VERTICAL);

        _scrollView = new HorizontalScrollView(context);
        // The scroll view and the empty view each take weight 1 with zero height, so whichever is
        // shown fills the space the history button leaves.
        _scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        _scrollView.addView(_itemsLayout);
        addView(_scrollView);

        _emptyView = new EmptyView(context);
        _emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        _emptyView.setGravity(Gravity.CENTER);
        addView(_emptyView);

        _historyButton = createHistoryPhotoButton(context);
        // GONE rather than invisible, so the button takes no space and adds nothing to
        // getContentHeight until shown.
        _historyButton.setVisibility(View.GONE);
        addView(_historyButton);

        // The collection is empty at this point, so the strip starts hidden and the empty message
        // shown.
        updateViews();
    }

    /**
     * Static and not tied to any gallery, so the same styled button can be built elsewhere.
     */
    public static Button createHistoryPhotoButton(Context context) {
        Button result = new Button(context);
        result.setText(HistoryPhotoText);
        result.setButtonStyle(ButtonStyle.Blue);
        result.setTextColor(CustomColor.BUTTON_TEXT_COLOR);
        result.setTextSize(14);
        result.setCompoundDrawablesWithIntrinsicBounds(R.drawable.historia_zdjec_blue, 0, 0, 0);
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return result;
    }

    public Integer getBinarySourceTypeId() {
        return _binarySourceTypeId;
    }

    public void setBinarySourceTypeId(Integer binarySourceTypeId) {
        _binarySourceTypeId = binarySourceTypeId;
    }

    /**
     * Returns the live list, not a copy. Changes to it don't touch the thumbnails and are lost at
     * the next refresh.
     */
    public ArrayList<IBinaryFile> getImageCollection() {
        return _imageCollection;
    }

    public IPhotoHistoryContext getPhotoHistoryContext() {
        return _imageData != null ? _imageData.getPhotoContext() : null;
    }

    public void hideEmptyMessage() {
        _showEmptyMessage = false;
        updateViews();
    }

    public void showEmptyMessage() {
        _showEmptyMessage = true;
        updateViews();
    }

    public void setEmptyInfoText(String text) {
        _emptyView.setText(text);
    }

    /**
     * Null shows no images. Deleted files are left out.
     */
    public void setImageData(BinaryFileCollection imageData) {
        // Replaces the source and rebuilds at once.
        _imageData = imageData;
        refresh();
    }

    public void refresh() {
        // Rebuilds from scratch: the list is cleared and all views recreated, so each call reloads
        // every thumbnail through getThumbnail. Example: three files with one deleted give two
        // thumbnails.
        _imageCollection.clear();

        if (_imageData != null) {
            for (IBinaryFile file : _imageData.getCollection()) {
                if (!file.isDeleted())
                    _imageCollection.add(file);
            }
        }

        _itemsLayout.removeAllViews();

        for (IBinaryFile file : _imageCollection)
            _itemsLayout.addView(createImageView(file));

        updateViews();
    }

    /**
     * The tag is put on every thumbnail, also on those created later.
     */
    public void setImageViewTag(int key, Object tag) {
        _imageViewTags.put(key, tag);

        // Existing thumbnails get the tag now; createImageView copies it onto new ones.
        for (int i = 0; i < _itemsLayout.getChildCount(); i++)
            _itemsLayout.getChildAt(i).setTag(key, tag);
    }

    public void setItemHeight(Integer height) {
        // Null restores the default, and other values are scaled through DisplayMeasure. refresh
        // is needed because the height is fixed into each thumbnail's layout params.
        _itemHeight = height != null ? DisplayMeasure.getInstance().scalePixelLength(height) : DefaultItemHeight;
        refresh();
    }

    public void setOnHistoryButtonClickListener(View.OnClickListener listener) {
        // Shares the button's single listener slot with setPhotoHistoryClickListener, so the last
        // call wins.
        _historyButton.setOnClickListener(listener);
    }

    public void setOnImageClicked(View.OnClickListener listener) {
        // Each thumbnail reads this field at click time, so it can change without a rebuild.
        _imageClicked = listener;
    }

    public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged listener) {
        _windowVisibilityChanged = listener;
    }

    public void setPhotoHistoryClickListener() {
        _historyButton.setOnClickListener(_historyPhotoClickListener);
    }

    public void setPhotoHistoryVisibility(boolean visible) {
        _historyButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getContentHeight() {
        // Example: at scale 1, a height of 90 plus padding 5 on each side gives 100 pixels. The
        // button adds its measured height only when visible, and that height is 0 before its first
        // measure.
        return _itemHeight + 2 * ItemPadding + (_historyButton.getVisibility() == View.VISIBLE ? _historyButton.getMeasuredHeight() : 0);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (_windowVisibilityChanged != null) {
            try {
                // VISIBLE maps to true; INVISIBLE and GONE both map to false.
                _windowVisibilityChanged.windowVisibilityChanged(visibility == View.VISIBLE);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public Unit getControlHeight() {
        // Uses the last measured size, so it reads 0 before the first measure pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public String getControlIdentifier() {
        // Stored as a keyed tag under R.id.controlIdentifier, leaving the plain tag free.
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String identifier) {
        setTag(R.id.controlIdentifier, identifier);
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent = getParent();
        // Looks one level up only; a parent that isn't an IControl yields null, even if an
        // ancestor further up is one.
        return parent instanceof IControl ? (IControl) parent : null;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public void setMinHeight(Unit height) {
        _minHeight = height;
        // The Unit is kept for the getter; a null Unit throws on getLength.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(height.getLength()));
    }

    @Override
    public void setMinWidth(Unit width) {
        _minWidth = width;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(width.getLength()));
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // While a hard value is set, the call is ignored entirely, listener included.
        if (_hardVisible == null) {
            setVisibility(visible ? View.VISIBLE : View.GONE);

            if (_visibleChanged != null) {
                try {
                    _visibleChanged.visibleChanged(visible);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // Applying before storing lets this call pass the null check in setVisible. When a hard
        // value is already set, the call only replaces the stored value. visible is unboxed, so it
        // must be non-null.
        setVisible(visible);
        _hardVisible = visible;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both the hard lock and _canBeEnabled can block the change. When allowed, the history
        // button follows the gallery's state, while thumbnails are left as they are.
        if (_hardEnabled == null && _canBeEnabled) {
            super.setEnabled(enabled);
            _historyButton.setEnabled(enabled);

            if (_enabledChanged != null) {
                try {
                    _enabledChanged.enabledChanged(enabled);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // Clearing first lets the new value pass the hard-lock check even over an earlier hard
        // value; _canBeEnabled can still block it.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        // Only later setEnabled calls consult this; the current state is left as it is.
        _canBeEnabled = canBeEnabled;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged) {
        _enabledChanged = onEnabledChanged;
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged) {
        _visibleChanged = onVisibleChanged;
    }

    /**
     * The listener is ignored and not stored.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck listener) {
    }

    private ImageView createImageView(IBinaryFile file) {
        ImageView result = new ImageView(getContext());
        // A missing thumbnail gets a placeholder drawable, so every file still has a clickable
        // item.
        Bitmap thumbnail = file.getThumbnail();

        if (thumbnail != null)
            result.setImageBitmap(thumbnail);
        else
            result.setImageResource(R.drawable.missing_photo);

        // With adjusted bounds and a fixed height, each item's width follows its image's aspect
        // ratio.
        result.setAdjustViewBounds(true);
        result.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        result.setPadding(ItemPadding, ItemPadding, ItemPadding, ItemPadding);
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, _itemHeight));
        // The plain tag holds the file, so a click handler can get it from the view it receives.
        result.setTag(file);

        for (int i = 0; i < _imageViewTags.size(); i++)
            result.setTag(_imageViewTags.keyAt(i), _imageViewTags.valueAt(i));

        // The wrapper reads _imageClicked on each click rather than capturing the listener at
        // creation.
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_imageClicked != null)
                    _imageClicked.onClick(view);
            }
        });

        return result;
    }

    private void updateViews() {
        // Depends only on the filtered list. With no images and the message hidden, both views are
        // GONE, leaving at most the history button.
        boolean empty = _imageCollection.isEmpty();
        _scrollView.setVisibility(empty ? View.GONE : View.VISIBLE);
        _emptyView.setVisibility(empty && _showEmptyMessage ? View.VISIBLE : View.GONE);
    }
}
