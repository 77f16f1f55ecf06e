/*
 * The contract a combo box view meets on top of IControl: it registers selection, refresh and
 * data-load listeners and offers invoke methods that fire them. Selection state is reached through
 * getManager, and it carries setters for label, clear, divider, sort and style. Several members,
 * such as getParent, refreshDrawableState, requestFocus, setClickable, setGravity and
 * setOnClickListener, match android.view.View or LinearLayout signatures, so a LinearLayout
 * subclass meets them with inherited methods.
 */
package zallatia.controls.combobox;

import android.view.View;
import android.view.ViewParent;

import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.OnControlValidation;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;

import java.util.HashMap;

public interface IComboBox extends IControl {

    /**
     * Internal listeners are fired by invokeInternalSelectedChangedCollection, separately from
     * those added through addOnSelectedChanged.
     */
    void addInternalOnSelectedChanged(OnSelectedChanged onSelectedChanged);

    void addOnSelectedChanged(OnSelectedChanged selectedChanged);

    void clear();

    void clearSelectedChangedCollection();

    void click() throws Exception;

    IControlExtension getControlExtension();

    int getGravity();

    String getGroupingLevelMapping();

    String getLabelText();

    /**
     * The manager is the shared state behind the view; selection reads and changes go through it.
     */
    ComboBoxManager getManager();

    HashMap<String, Boolean[]> getMultirowListContentVisibilityInfo();

    ViewParent getParent();

    Object getSelectedValue();

    void invokeAfterDataSourceLoaded() throws Exception;

    void invokeApplyFilter() throws Exception;

    void invokeCancelClick();

    PropertyValidation invokeControlValidation(String identifier, Object value) throws Exception;

    void invokeInternalSelectedChangedCollection() throws Exception;

    void invokeRefresh() throws Exception;

    void invokeSelectedChangedCollection() throws Exception;

    boolean isDefaultSortEnabled();

    void onPropertyChange(String propertyName, Object propertyValue);

    void refreshDrawableState();

    boolean requestFocus();

    /**
     * Implementations may reject styles they don't support by throwing LibraryException.
     */
    void setBackgroundStyle(ComboBoxStyle style) throws LibraryException;

    void setClickable(boolean clickable);

    void setDefaultSortEnabled(boolean defaultSortEnabled);

    void setDialogMode(boolean dialogMode);

    void setEnableClear(boolean enableClear);

    void setGravity(int value);

    void setGroupingLevelMapping(String mapping);

    void setHideBottomDivider(boolean hideBottomDivider);

    void setHideValidation(boolean hideValidation);

    void setLabelText(String value);

    void setMultirowListColumnVisibility(String mapping, boolean isHidden);

    void setMultirowListColumnVisibility(String mapping, boolean isHidden, Boolean isCustomFilter);

    void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded);

    void setOnApplyFilter(OnApplyFilter onApplyFilter);

    void setOnClickListener(View.OnClickListener l);

    void setOnControlValidation(OnControlValidation controlValidation);

    void setOnRefresh(OnRefresh onRefresh);

    void setOnWindowVisibilityChanged(OnWindowVisibilityChanged onWindowVisibilityChanged);

    void setRequired(boolean required);

    void setSelectedValue(Integer value) throws Exception;

    void setText(CharSequence value);

    /**
     * Pulls the current selection from the manager and publishes it to the view and to property
     * change listeners.
     */
    void updateSelectedItems() throws Exception;
}
