/*
 * Manages a fullscreen dialog that lets the user reorder table columns and set the first-column
 * lock. The caller's columns are copied into _dataSource, a list of order items that is passed by
 * reference to the content view. Each showDialog sorts that list and records every item's ordinal
 * by id in _origMap. Cancel or the back button writes those ordinals back, while save only calls
 * the listener set through setSaveClicked. The dialog and its content view are built on the first
 * showDialog and reused afterwards.
 */
package zallatia.controls.table.configuration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.R;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.ordercontrol.IOrderItem;
import zallatia.controls.ordercontrol.OrderItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnConfigurationDialog {
	
	private final static String ColumnConfigurationTranslate = Dictionary.getInstance().translate("030d03a2-21ab-469b-9e79-971a8225c35b", "Konfiguracja", ContextType.UserMessage);
	
	private final static String SaveTranslate = Dictionary.getInstance().translate("57880bff-b30a-4766-8a66-2616ac466f00", "Zapisz", ContextType.UserMessage);
	
	/**
	 * Package-visible and handed to the content view through setDataSource. It is cleared and
	 * refilled, never replaced, so that shared reference stays valid.
	 */
	final ArrayList<IOrderItem> _dataSource = new ArrayList<IOrderItem>();
	private final Context _context;
	private Dialog _dialog;
	private ColumnConfigurationContentView _contentView;
	
	/**
	 * Maps each item id to the ordinal it had when the dialog was last opened.
	 */
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, Integer> _origMap = new HashMap<Integer, Integer>();
	
	private View.OnClickListener _saveClicked;
	
	// --------------------------------------------------------------------------------
	public ColumnConfigurationDialog(Context context, List<IColumnInfo> columns) throws Exception {
		_context = context;
		this.setupDataSource(columns);
	}
	
	// --------------------------------------------------------------------------------
	public boolean isLockFirstColumn() {
		// Requires showDialog to have run once, because _contentView is only created in
		// createDialog.
		return _contentView.isLockFirstColumn();
	}
	public void setLockFirstColumn(boolean value) {
		_contentView.setLockFirstColumn(value);
	}
	
	// --------------------------------------------------------------------------------
	public void setSaveClicked(View.OnClickListener value) {
		_saveClicked = value;
	}
	
	// --------------------------------------------------------------------------------
	public void setupDataSource(List<IColumnInfo> columnCollection) throws Exception {
		_dataSource.clear();
		
		// Each column must also implement IOrderItem, or this cast throws ClassCastException.
		for(IColumnInfo col : columnCollection)
			_dataSource.add((IOrderItem)col);

		OrderItemComparator.enumerateCollection(_dataSource);
	}

	// --------------------------------------------------------------------------------
	public void showDialog() throws Exception {
		if (_dialog == null)
			createDialog();

		// The snapshot is retaken on every show, so cancel restores the order from this opening,
		// not from the first one.
		storeOrigOrdinal();
		
		// The context must implement IActivity, or this cast throws.
		IActivity activity = (IActivity)_context;
		activity.setOnBackButtonPressed(_onBackButtonPressed, 0);

		// The subtitle is the column count, for example "7" for seven columns.
		_dialog.setSubtitle(String.valueOf(_dataSource.size()));
		_dialog.show();
	}
	
	// --------------------------------------------------------------------------------
	protected void handleCancelClicked() throws Exception {
		for(IOrderItem item : _dataSource) {
			Integer id = item.getId();
			// An id missing from the snapshot yields null, and null is then set as the ordinal.
			Integer ordinal = _origMap.get(id);			
			item.setOrdinal(ordinal);
		}
	}
	protected void handleSaveClicked() {
		// The listener receives a null view, so it must not rely on its argument.
		if (_saveClicked != null)
			_saveClicked.onClick(null);
	}
		
	// --------------------------------------------------------------------------------
	private void createDialog() throws Exception {
		// Repeats the check in showDialog, so only one dialog is ever built.
		if (_dialog == null) {
			Dialog.Builder builder = new Dialog.Builder(_context);
			builder.setTitle(ColumnConfigurationTranslate);
			builder.setDialogFullscreen(true);
			builder.setButtonsOnActionBar(true);
			
			builder.setTitleIcon(R.drawable.ico_konf_kolumn);
			builder.setActionButtonListener(_saveListener);
			builder.setCancelButtonListener(_cancelListener);

			_contentView = new ColumnConfigurationContentView(_context);
			// The content view gets this same list instance, not a copy.
			_contentView.setDataSource(_dataSource);

			builder.setContentView(_contentView);
			builder.setActionButtonText(SaveTranslate);
			
			_dialog = builder.create();
		}								
	}
	
	// ------------------------------------------------------------------------------------		
	private final OnClickListener _cancelListener = new OnClickListener() {
		@Override
		public boolean onClick(View v) throws Exception {
			handleCancelClicked();
			return true;
		}
	};

	// ------------------------------------------------------------------------------------	
	private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {
		@Override
		public boolean pressed() throws Exception {
			boolean result = handleBackButtonPressed();
			return result;
		}
	};
	
	// ------------------------------------------------------------------------------------	
	private final OnClickListener _saveListener = new OnClickListener() {
		@Override
		public boolean onClick(View v) {
			handleSaveClicked();
			return true;
		}
	};
	
	// ------------------------------------------------------------------------------------	
	private boolean handleBackButtonPressed() throws Exception {
		// Returns true only when the dialog was open, after restoring ordinals and dismissing it.
		// False reports that nothing was done.
		boolean isShowing = _dialog != null && _dialog.isShowing();
		
		if (isShowing) {
			handleCancelClicked();
			_dialog.dismiss();
		}
		
		return isShowing;
	}
	
	// ------------------------------------------------------------------------------------	
	private void storeOrigOrdinal() {
		// Sorting first leaves _dataSource in ordinal order each time the dialog opens.
		Collections.sort(_dataSource, new OrderItemComparator());
		
		_origMap.clear();
		
		for(IOrderItem item : _dataSource) {
			Integer id = item.getId();
			Integer ordinal = item.getOrdinal();
			
			_origMap.put(id, ordinal);
		}
	}
}
