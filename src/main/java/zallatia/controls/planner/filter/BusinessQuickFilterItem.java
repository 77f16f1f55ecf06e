/*
 * Shows one quick-filter tile: a combo box's label above its selected text, to the left of a
 * context icon, and passes taps on to the combo. The constructor builds the views first. Only when
 * the control is an IComboBox does it go on to subscribe to selection changes, copy the combo's
 * visibility onto the tile and configure the combo's manager. For a ComboBoxMulti it also
 * subscribes to the inner select combo. Any other control gets a tile whose labels stay empty and
 * whose tap does nothing.
 */
package zallatia.controls.planner.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.ComboBoxMulti;
import zallatia.controls.combobox.IComboBox;
import zallatia.controls.events.OnSelectedChanged;

public class BusinessQuickFilterItem extends RelativeLayout {

    private final IControl _control;

    /**
     * Gap under the icon, converted through DisplayMeasure once when the class loads.
     */
    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(10);

    private Label _filterName;

    /**
     * These view ids only need to be distinct inside this layout, because the RelativeLayout rules
     * refer to the views by id; IconId is the anchor for both LEFT_OF rules.
     */
    private static final int FilterNameId = 2;

    private static final int FilterValueId = 3;

    private Label _filterValue;

    private static final int IconId = 1;

    /**
     * Translated once at class load and shown whenever the manager reports no selected text.
     */
    private static final String LackOfData = Dictionary.getInstance().translate(
            "f6a2beb4-62ec-4622-8a1a-49b9c329e20b", "<brak>", ContextType.UserMessage);

    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * Exceptions from the click are passed to ExceptionHandler so they don't escape the view's
     * click callback.
     */
    private final View.OnClickListener _onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleClick();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };


    public BusinessQuickFilterItem(Context context, IControl control) {
        super(context);

        _control = control;
        // Must run before any updateDisplayText call, because it creates the two labels that
        // method writes to.
        initialize(context);

        if(_control instanceof IComboBox) {
            final IComboBox comboBox = (IComboBox)_control;
            comboBox.addInternalOnSelectedChanged(new OnSelectedChanged() {
                @Override
                public void selectedChanged() throws LibraryException {
                    updateDisplayText();
                }
            });

            // The inner select combo raises its own selection event, so it is subscribed
            // separately to keep the value line current.
            if(_control instanceof ComboBoxMulti) {
                ((ComboBoxMulti)_control).getSelectCombo().addInternalOnSelectedChanged(new OnSelectedChanged() {
                    @Override
                    public void selectedChanged() throws LibraryException {
                        updateDisplayText();
                    }
                });
            }

            // When the combo is hidden the tile becomes GONE rather than INVISIBLE, so it stops
            // taking space in the row.
            comboBox.setOnVisibleChanged(new IControl.OnVisibleChanged() {
                @Override
                public void visibleChanged(boolean visible) throws Exception {
                    if(visible) {
                        setVisibility(VISIBLE);
                    } else {
                        setVisibility(GONE);
                    }
                }
            });

            ComboBoxManager manager = comboBox.getManager();
            // Sets list display, clears any fixed label text, and enables clearing only for
            // multi-choice managers.
            manager.setListType(ComboBoxContentFactory.ListType.List);
            manager.setHardLabelText(null);
            if(manager.isMultiChoice()) {
                manager.setEnableClear(true);
            }

            // The listeners fire only on later changes, so the current label and selection are
            // written once here.
            updateDisplayText();
        }
    }

    protected void handleClick() throws Exception {
        if(_control instanceof IComboBox) {
            ((IComboBox)_control).click();
        }
    }

    private void initialize(Context context) {
        // LinearLayout params with weight 1 let the tiles in a row share its width equally.
        LinearLayout.LayoutParams filterPanelLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 1f);
        setLayoutParams(filterPanelLayout);

        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        setPadding(Padding, 0, Padding, 0);

        ImageView icon = new ImageView(context);
        icon.setId(IconId);
        icon.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
        icon.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_context));
        icon.setPadding(0, 0, 0, BottomPadding);
        RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        // Pins the icon to the bottom-right corner; with FIT_END the image sits at the bottom of
        // its full-height box.
        iconLayout.addRule(ALIGN_PARENT_BOTTOM);
        iconLayout.addRule(ALIGN_PARENT_RIGHT);
        addView(icon, iconLayout);

        _filterName = new Label(context);
        _filterName.setId(FilterNameId);
        RelativeLayout.LayoutParams filterNameLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Both labels sit left of the icon, and the value line is placed BELOW the name.
        filterNameLayout.addRule(RelativeLayout.LEFT_OF, IconId);
        _filterName.setLayoutParams(filterNameLayout);
        _filterName.setTextSize(13f);
        _filterName.setTextColor(CustomColor.ActionBarTabStyleBackground);
        _filterName.setTypeface(Typeface.BOLD);
        _filterName.setPadding(0, 0, Padding, 0);
        // Long names and values are cut to one line with an ellipsis at the end.
        _filterName.setSingleLine();
        _filterName.setEllipsize(TextUtils.TruncateAt.END);
        addView(_filterName);

        _filterValue = new Label(context);
        _filterValue.setId(FilterValueId);
        RelativeLayout.LayoutParams filterValueLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        filterValueLayout.addRule(RelativeLayout.LEFT_OF, IconId);
        filterValueLayout.addRule(RelativeLayout.BELOW, FilterNameId);
        _filterValue.setLayoutParams(filterValueLayout);
        _filterValue.setTextSize(12f);
        _filterValue.setTextColor(-0x9e9e9f);
        _filterValue.setTypeface(Typeface.NORMAL);
        _filterValue.setPadding(0, 0, Padding, 0);
        _filterValue.setSingleLine();
        _filterValue.setEllipsize(TextUtils.TruncateAt.END);
        addView(_filterValue);

        setClickable(true);
        setOnClickListener(_onClick);
    }

    /**
     * Casts without checking, which holds because it is called only from the constructor's
     * IComboBox branch and from the listeners registered there.
     */
    private void updateDisplayText() {
        String filterName = ((IComboBox)_control).getLabelText();
        _filterName.setText(filterName);

        String filterValue = ((IComboBox)_control).getManager().getSelectedText();
        _filterValue.setText(filterValue != null ? filterValue : LackOfData);
    }
}
