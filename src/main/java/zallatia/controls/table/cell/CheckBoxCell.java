package zallatia.controls.table.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import zallatia.common.IColumnInfo;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ImageView;
import zallatia.controls.R;
import zallatia.controls.radiobuttons.OnCheckedChangeListener;

@SuppressLint("ViewConstructor")
public class CheckBoxCell extends TableCell implements Checkable {
    private final ImageView _image;
    /**
     * Wartość pola true gdy zaznaczona, false gdy odznaczona, null, gdy częściowo zaznaczona
     * (stan pośredni).
     */
    private Boolean _checkState;
    private OnCheckedChangeListener _checkedChangeListener;
    /**
     * Listener ustawiony przez wywołującego za pomocą metody
     * setOnClickListener
     */
    private OnClickListener _onClick;
    /** Drawable dla stanu check (duże ikony) */
    private Drawable _stateOn;
    /** Drawable dla stanu uncheck (duże ikony) */
    private Drawable _stateOff;
    /** Drawable dla stanu unknown (duże ikony) */
    private Drawable _stateUnknown;
    /** Drawable dla stanu check (małe ikony) */
    private Drawable _stateOnGrey;
    /** Drawable dla stanu uncheck (małe ikony) */
    private Drawable _stateOffGrey;
    /** Drawable dla stanu unknown (małe ikony) */
    private Drawable _stateUnknownGrey;

    private boolean _isThreeState = true;
    /**
     * Listener kliknięcia komórki; wywołuje listener ustawiony przez wywołującego
     * i zmienia stan zaznaczenia.
     */
    private final OnClickListener _onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exceptions go to ExceptionHandler so a failing listener does not propagate out of
            // onClick.
            try {
                handleClick(v);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    public CheckBoxCell(Context context, IColumnInfo columnInfo, boolean isTableEditMode) {
        super(context, columnInfo, isTableEditMode);
        _image = new ImageView(context);

        initialize();
    }

    @Override
    public boolean isChecked() {
        // The intermediate state (null) is reported as unchecked.
        return _checkState == null ? false : _checkState;
    }

    @Override
    public void setChecked(boolean checked) {
        try {
            // Unlike setIsChecked, this notifies the listener, even when the value does not
            // change.
            setIsChecked(checked);

            if (_checkedChangeListener != null) {
                _checkedChangeListener.onCheckedChanged(this, _checkState);
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Ustawia wartość boolean obiektu
     *
     * @param checkState
     */
    public void setIsChecked(Boolean checkState) {
        _checkState = checkState;
        refreshDrawable();
    }

    public void setIsThreeState(boolean isThreeState) {
        _isThreeState = isThreeState;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        _checkedChangeListener = checkedChangeListener;
    }

    @Override
    public void setOnClickListener(OnClickListener onClick) {
        // Only stores the callback. The cell's own handler is registered on super in initialize,
        // and it calls this callback first.
        _onClick = onClick;
    }

    /**
     * Ustawia obrazki na ikonach małe czy duże
     *
     * @param useSmallIcon wartość true jeśli ustawić małe
     */
    public void setUseSmallIcons(boolean useSmallIcon) {
        // The icon is refreshed after the base call so it matches the requested icon size.
        super.setUseSmallIcons(useSmallIcon);
        refreshDrawable();
    }

    public void setVisible(boolean visible) {
        _image.setVisible(visible);
    }

    @Override
    public void toggle() {
        try {
            setNextCheckState();

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);

        }
    }

    /**
     * Przekazuje kliknięcie do listenera wywołującego, a jeśli komórka jest zaznaczona
     * i edytowalna, zmienia stan na następny.
     *
     * @param v
     */
    private void handleClick(View v) throws Exception {
        if (_onClick != null) {
            _onClick.onClick(v);
        }

        // The state advances only when the cell is editable and selected. A click on an unselected
        // cell is only forwarded.
        if (!isReadOnly() && isSelected()) {
            setNextCheckState();
        }
    }

    private void initDrawables() {
        Resources resources = getContext().getResources();

        // Each drawable is loaded only if still null.
        if (_stateOn == null)
            _stateOn = resources.getDrawable(R.drawable.check_yes);

        if (_stateOff == null)
            _stateOff = resources.getDrawable(R.drawable.check_no);

        if (_stateUnknown == null)
            _stateUnknown = resources.getDrawable(R.drawable.check_unknown);

        if (_stateOnGrey == null)
            _stateOnGrey = resources.getDrawable(R.drawable.ico_check_small);

        if (_stateOffGrey == null)
            _stateOffGrey = resources.getDrawable(R.drawable.ico_krzyzyk_small);

        if (_stateUnknownGrey == null)
            _stateUnknownGrey = resources.getDrawable(R.drawable.ico_znak_zapytania_szary);
    }

    private void initialize() {
        initDrawables();
        _image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f));
        // This drops any children added earlier, leaving only the image and _requiredInfo, in that
        // order.
        removeAllViews();
        addView(_image);
        addView(_requiredInfo);
        super.setOnClickListener(_onClickListener);
        // The starting icon is always the large unknown one, whatever the icon size, until
        // refreshDrawable runs.
        setIcon(_stateUnknown);
    }

    private void refreshDrawable() {
        if (!_useSmallIcons) {
            if (_checkState == null)
                setIcon(_stateUnknown);
            else if (_checkState)
                setIcon(_stateOn);
            else
                setIcon(_stateOff);

        } else {
            if (_checkState == null)
                setIcon(_stateUnknownGrey);
            else if (_checkState)
                setIcon(_stateOnGrey);
            else
                setIcon(_stateOffGrey);
        }
    }

    /**
     * Ustawia drawable dla obecnego stanu
     *
     * @param iconDrawable
     */
    private void setIcon(Drawable iconDrawable) {
        _image.setImageDrawable(iconDrawable);
    }

    /**
     * Zmienia stan: null na true, true na false, false na null (lub na true, gdy
     * kontrolka nie jest trójstanowa), następnie ustawia drawable'a.
     */
    private void setNextCheckState() throws Exception {

        // Cycle with three states: null → true → false → null. With _isThreeState false: true →
        // false → true.
        if (_checkState == null) {
            _checkState = true;

        } else if (_checkState) {
            _checkState = false;

        } else {
            _checkState = _isThreeState ? null : true;
        }

        refreshDrawable();

        if (_checkedChangeListener != null) {
            _checkedChangeListener.onCheckedChanged(this, _checkState);
        }
    }
}
