/*
 * Owns the dialog that presents a combo box's list and wires its Choose, Cancel and clear buttons.
 * Callers set listeners, flags and the control identifier first, then call initialize, and then
 * show. initialize builds the dialog once, places the list in it and applies the title and button
 * visibility. Flags set before the dialog exists, such as the action-enabled state and the context
 * text max length, are stored and applied when initialize creates it; after that, most setters act
 * on the dialog or list directly. Methods that reach the dialog or list without a null check
 * expect initialize to have run.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.IColumnInfo;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.IListViewControl;
import zallatia.controls.R;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.list.ListViewWithQuickSearch;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.filter.OnFilterChanged;

import java.util.Iterator;
import java.util.List;

public class ComboBoxContentView {
	/**
	 * Button captions are translated once, when the class is loaded.
	 */
	private static final String CancelText = Dictionary.getInstance().translate("91f18a0c-41bb-4c28-a6c9-f2378d6e1387", "Anuluj", ContextType.UserMessage);
	private static final String ChooseText = Dictionary.getInstance().translate("3ea9acf8-f627-4d24-a4f9-ac888ef3155f", "Wybierz", ContextType.UserMessage);

	/**
	 * Chosen in initialize from whether the action button is shown, and read when the clear button
	 * is created.
	 */
	private int _clearButtonWidth;
	private String _controlIdentifier;
	private Dialog _dialog;
	private boolean _enableAction;
	private boolean _reloadFilterData;
	private Integer _contextTextMaxLength;

	private View.OnClickListener _cancelClickListener;
	private View.OnClickListener _clearClickListener;

	/**
	 * Visibility the clear button gets when it is created; true unless setEnableClear changes it.
	 */
	private boolean _clearEnabled = true;

	private ImageButton _clearButton;
	private OnFilterChanged _onFilterChanged;

	private OnClickListener _actionClick;

	private IListViewControl _list;

	private ComboBoxContentFactory.ListType _listType;

	/**
	 * Derives the list's identifier by appending a fixed suffix to the combo box identifier.
	 */
	public static String buildListControlIdentifier(String controlIdentifier) {
		return SpannableTextUtils.joinAsText(controlIdentifier, "_LIST");
	}

	/**
	 * Cancel listener handed to the dialog builder; it dismisses the dialog and then notifies the
	 * caller's cancel listener.
	 */
	private final OnClickListener _cancelClick = new OnClickListener() {

		@Override
		public boolean onClick(View view) {
			handleCancelClicked(view);
			return true;
		}
	};

	public void clear() {
		if (_list != null) {
			_list.clear();
		}
	}

	public void close() {
		if (_dialog != null) {
			_dialog.dismiss();
		}
	}

	/**
	 * Before the dialog exists, the flag is only stored and create applies it. Afterwards, it
	 * toggles the Choose button and the clear button together.
	 */
	public void enableAcion(boolean enable) {
		if (_dialog == null) {
			_enableAction = enable;
		} else {
			TextBottomButtons buttons = _dialog.getBottomButtons();
			Button selectButton = buttons.getActionButton();
			selectButton.setEnabled(enable);

			enableClearButton(enable);
		}
	}

	public void enableClearButton(boolean enabled) {
		if (_clearButton != null) {
			_clearButton.setEnabled(enabled);
		}
	}

	/**
	 * Does nothing unless the dialog currently shows a ListWithCustomValue.
	 */
	public void enableContextText(boolean enable) {
		if (_dialog != null) {
			if (_dialog.getCurrentContent() instanceof ListWithCustomValue) {
				ListWithCustomValue list = (ListWithCustomValue) _dialog.getCurrentContent();

				list.setContextTextEnabled(enable);
			}
		}
	}

	public Iterator<IColumnInfo> getColumnIterator() {
		return _list == null ? null : _list.getColumnIterator();
	}

	/**
	 * Expects an initialized dialog whose current content is a ListWithCustomValue.
	 */
	public String getContextText() {
		ListWithCustomValue list = (ListWithCustomValue) _dialog.getCurrentContent();
		String result = list.getContextText();

		return result;
	}

	public IListViewControl getList() {
		return _list;
	}

	public ComboBoxContentFactory.ListType getListType() {
		return _listType;
	}

	/**
	 * Only the first call, while no dialog exists, builds the dialog, adopts the list and sets its
	 * identifier. Later calls keep the original list and reapply the title, button visibility and
	 * filter listener. The filter listener forwards to whatever _onFilterChanged holds when a
	 * filter changes, so setOnFilterChanged works before or after this call. addClearButton runs
	 * last because the clear button width depends on showAction.
	 */
	public void initialize(Context context, IListViewControl list, boolean choiceInDialog, boolean showAction, String title, ComboBoxContentFactory.ListType listType, boolean contextTextEnabled, boolean showDialogBottomButtons, List<MenuItem> menuItems) throws Exception {
		_listType = listType;
		if (_dialog == null) {

			_list = list;
			create(context, choiceInDialog, menuItems);

			_dialog.addDialogContent((View) list);
			_list.setActionBarContent(_dialog.getActonBarContent());

			// Resize mode keeps text entry visible above the soft keyboard for lists that take
			// typed input.
			if (contextTextEnabled || _list instanceof ListViewWithQuickSearch) {
				_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}

			// The max length stored by setContextTextMaxLength takes effect only here, on the
			// first initialize.
			if (_list instanceof ListWithCustomValue && _contextTextMaxLength != null) {
				ListWithCustomValue listWCV = (ListWithCustomValue) _list;
				listWCV.setContextTextMaxLength(_contextTextMaxLength);
			}

			setupListControlIdentifier();
		}

		if (_list instanceof MultiRowList) {
			if (_reloadFilterData) {
				_list.reloadFilterData();
			}
			((MultiRowList) _list).setOnFilterChanged(new OnFilterChanged() {

				@Override
				public void changed() throws Exception {
					if (_onFilterChanged != null) {
						_onFilterChanged.changed();
					}
				}
			});
		}

		_dialog.setWindowTitle(title);
		_dialog.setLeftButtonVisible(showAction);
		_dialog.hideButtons(!showDialogBottomButtons);
		_clearButtonWidth = showAction ? BottomButtons.ClearButtonWidthSmall : BottomButtons.ClearButtonWidth;

		// Each call creates a new clear button and sets it as the dialog's left-side additional
		// content.
		addClearButton(context);
	}

	public boolean isInitialized() {
		return _dialog != null;
	}

	public void refreshColumns() throws Exception {
		if (_list != null) {
			_list.refreshColumns();
		}
	}

	@Deprecated
	public void reloadContentList() {
		if (_dialog != null) {
			@SuppressWarnings("deprecation")
			BaseAdapter adapter = (BaseAdapter) _list.getCustomAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	@Deprecated
	public void removeSelection() {
		if (_dialog != null) {
			// Assumes the list is the first child of the dialog's content layout and uses a
			// ComboBoxAdapter; -1 marks no selected position.
			IListViewControl list = (IListViewControl) _dialog.getContentLayout().getChildAt(0);
			((ComboBoxAdapter) list.getCustomAdapter()).setLastSelectedItemPosition(-1);
		}
	}

	public void setContextTextMaxLength(int maxLength) {
		_contextTextMaxLength = maxLength;
	}

	/**
	 * If the list already exists, its identifier is updated at once; otherwise initialize applies
	 * it.
	 */
	public void setControlIdentifier(String id) {
		_controlIdentifier = id;
		if (_list != null) {
			setupListControlIdentifier();
		}
	}
	public void setCustomValue(String text) {
		if (_list != null) {
			_list.setCustomText(text);
		}
	}

	public void setEnableClear(boolean enable) {
		_clearEnabled = enable;
		if (_clearButton != null) {
			_clearButton.setVisible(enable);
		}
	}

	public void setErrorTextList(List<String> errorTextList) {
		_dialog.setErrorTextList(errorTextList);
	}

	public void setOnActionClickListener(OnClickListener actionClicked) {
		_actionClick = actionClicked;
	}

	public void setOnCancelClickListener(View.OnClickListener cancelClicked) {
		_cancelClickListener = cancelClicked;
	}

	public void setOnClearClickListener(View.OnClickListener clearClicked) {
		_clearClickListener = clearClicked;
	}

	public void setOnFilterChanged(OnFilterChanged onFilterChanged) {
		_onFilterChanged = onFilterChanged;
	}

	public void setReloadFilterData(boolean reloadFilterData) {
		_reloadFilterData = reloadFilterData;
	}

	/**
	 * Requires initialize to have run; focus goes to the list once the dialog is shown.
	 */
	public void show() {
		_dialog.show();
		_list.requestFocus();
	}

	public void updateAvailableFilters() {
		if (_list != null) {
			_list.updateAvailableFilters();
		}
	}

	/**
	 * Dismisses the dialog before notifying, so the cancel listener runs after the dialog is told
	 * to close.
	 */
	protected void handleCancelClicked(View view) {
		_dialog.dismiss();

		if (_cancelClickListener != null) {
			_cancelClickListener.onClick(view);
		}
	}

	private void addClearButton(Context context) {
		if (_dialog != null) {
			createClearButton(context);

			TextBottomButtons dialogButtons = _dialog.getBottomButtons();
			dialogButtons.setAdditionalContent(_clearButton);
			dialogButtons.setAdditionalContentLocation(AdditionalContentLocation.Left);
		}
	}

	/**
	 * The action listener is captured by the builder here, so setOnActionClickListener must be
	 * called before initialize to take effect. _dialog is assigned before enableAcion so that the
	 * stored flag reaches the Choose button.
	 */
	private Dialog create(Context context, boolean choiceInDialog, List<MenuItem> menuItems) throws Exception {
		Dialog.Builder builder = new Dialog.Builder(context);
		builder.setActionButtonText(ChooseText);
		builder.setActionButtonListener(_actionClick);
		builder.setCancelButtonText(CancelText);
		builder.setCancelButtonListener(_cancelClick);
		builder.setDialogFullscreen(!choiceInDialog);

		_dialog = builder.create(menuItems);
		_dialog.enableHardwareButtonsEventsForwarding(true);

		// Each time the dialog appears, the list's adapter, if any, is told its data changed so
		// the rows are redrawn.
		_dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				@SuppressWarnings("deprecation")
				BaseAdapter adapter = (BaseAdapter) _list.getCustomAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		enableAcion(_enableAction);

		return _dialog;
	}

	/**
	 * The button starts disabled whatever the action state; enableAcion or enableClearButton turns
	 * it on. _clearClickListener is read now, so it must be set before initialize. The state
	 * drawable switches between the clear_on and clear_off images with the enabled state.
	 */
	private void createClearButton(Context context) {
		_clearButton = new ImageButton(context);
		_clearButton.setButtonStyle(ButtonStyle.RedSand);
		_clearButton.setLayoutParams(new LinearLayout.LayoutParams(_clearButtonWidth, BottomButtons.ClearButtonHeight));
		_clearButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		Drawable enabledClearButton = context.getResources().getDrawable(R.drawable.clear_on);
		Drawable disabledClearButton = context.getResources().getDrawable(R.drawable.clear_off);
		Drawable imageDrawable = BackgroundFactory.createStateDrawable(enabledClearButton, disabledClearButton);

		_clearButton.setImageDrawable(imageDrawable);
		_clearButton.setOnClickListener(_clearClickListener);
		_clearButton.setVisible(_clearEnabled);
		_clearButton.setEnabled(false);
	}

	private void setupListControlIdentifier() {
		String listIdentifier = buildListControlIdentifier(_controlIdentifier);
		_list.setControlIdentifier(listIdentifier);
	}
}
