/*
 * Lists the phone's already-paired Bluetooth devices so the user can pick a scanner, then runs the
 * pairing handshake through broadcasts exchanged with BarcodeScannerOutsideManager. onCreate
 * builds the screen and calls initialize, which registers the result receiver, attaches the
 * adapter and fills it via refreshAdapter. Tapping a row stores the chosen name and shows the
 * managed progress dialog. The dialog's onStart broadcasts START_EZ_PAIR with that name and the
 * host address, and its onStop broadcasts STOP_EZ_PAIR. The receiver closes the dialog on an error
 * or completion broadcast, and on completion also closes the activity.
 */
package mobile.touch.core.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.ValidationPanel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.barcodescanner.outsidescanner.BarcodeScannerOutsideManager;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;

import java.util.ArrayList;
import java.util.Set;

import mobile.touch.controls.print.PrinterDiscovererAdapter;

public class EzPairActivity extends BackgroundActivity
{
	/**
	 * Each user-facing text is looked up by key in the Dictionary when the activity instance is
	 * created, with the given text as its default.
	 */
	private String ChoosePrinterInformation = Dictionary.getInstance().translate("8ee8a5c5-a5b1-4ac1-ad87-2ed2974a431d", "Twój skaner powinien być najpierw sparowany przez opcje Bluetooth Settings, wtedy będzie widoczny na powyższej liście.", ContextType.UserMessage);
	private String ChoosePrinterText = Dictionary.getInstance().translate("a1d2e683-54be-4078-877a-a6d16d6dfd6d", "Wybierz skaner", ContextType.UserMessage);
	private String CloseText = Dictionary.getInstance().translate("52a050e3-5e8c-48dd-9a2b-c480a8170296", "Wróć", ContextType.UserMessage);
	private String NoBluetoothText = Dictionary.getInstance().translate("141905b4-b50f-428b-98f1-bfb8779c5a24", "Brak Bluetooth", ContextType.UserMessage);
	private String NoPairedDevicesText = Dictionary.getInstance().translate("52ae0e2d-3aaf-4726-9766-20785234b8df", "Brak sparowanych urządzeń", ContextType.UserMessage);
	private String PLEASE_WAIT_WHILE_CONFIGURING_THE_SCANNER = Dictionary.getInstance().translate("83e89ed1-c596-435b-8227-ff4e8a9928f1", "Czekaj, trwa kończenie konfiguracji skanera", ContextType.UserMessage);
	private String PairingComplete = Dictionary.getInstance().translate("53522851-7ac7-47f1-b4cd-f6cde5415697", "Łączenie zakończone", ContextType.UserMessage);
	private String ProgressTitle = Dictionary.getInstance().translate("a8167c73-2d90-4330-837f-891020247ed8", "Łączenie ze skanerem", ContextType.UserMessage);
	private String RefreshText = Dictionary.getInstance().translate("c54164d3-63a4-4e2a-bc14-c3ec69e9bbae", "Odśwież", ContextType.UserMessage);
	private String Title = Dictionary.getInstance().translate("3abd6036-f3e3-4f84-b379-b64f0696f0c3", "Wybór skanera", ContextType.UserMessage);

	private static final int DefaultLabelColor = CustomColor.DEFAULT_TEXT_COLOR;
	/**
	 * Label paddings are base pixel lengths scaled by DisplayMeasure, so they are computed once
	 * per class load.
	 */
	private static final int TopLabelPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int BottomLabelPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int LeftLabelPadding = DisplayMeasure.getInstance().scalePixelLength(7);
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(7);

	private ChoiceList _printersList;
	private Label _infoLabel;
	private PrinterDiscovererAdapter _adapter;
	private Context _context;
	/**
	 * Written by the row click listener and read by Progress.onStart; while it is null, opening
	 * the dialog sends no start broadcast.
	 */
	private String _deviceSelectedToPairWith;
	/**
	 * Filled by refreshAdapter with colons removed and sent along with the start broadcast; it may
	 * stay null if the system returns no address.
	 */
	private String _hostBluetoothAddress;
	/**
	 * One id links showDialog, dismissDialog and onCreateDialog, so all three must use this same
	 * constant.
	 */
	private final int PROGRESS_DIALOG = 1;
	Progress _progress;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, since nothing on it takes text
		// input.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Kept so onCreateDialog and the Progress dialog can use the activity as their context.
		_context = this;

		this.setTitle(this.Title);

		final ValidationPanel validationPanel = new ValidationPanel(this);
		validationPanel.setTitle(this.Title);
		validationPanel.setLayoutParams(new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		validationPanel.setCancelButtonText(this.CloseText);
		// The cancel button simply finishes the activity, and setDisableCancelConfirm below skips
		// any confirmation before it.
		validationPanel.setOnEndClicked(_onEndClicked);
		validationPanel.setActionButtonText(this.RefreshText);
		// The action button, labelled as refresh, rebuilds the device list rather than saving
		// anything.
		validationPanel.setOnSaveClicked(_onSaveClicked);
		validationPanel.setDisableCancelConfirm(true);
		validationPanel.setPadding(0, 0, 0, 0);
		validationPanel.setBackgroundColor(Color.TRANSPARENT);
		this.setContentView(validationPanel);

		Panel mainPanel = validationPanel.getContent();
		mainPanel.setBackgroundColor(Color.TRANSPARENT);
		mainPanel.setLayoutParams(new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainPanel.setPadding(0, 0, 0, 0);

		try
		{
			// Top heading; refreshAdapter overwrites its text when Bluetooth is missing or no
			// devices are paired.
			_infoLabel = this.createLabel(this.ChoosePrinterText,
					CustomColor.DefaultDialogBackground, 14f,
					DefaultLabelColor);

			mainPanel.addView(_infoLabel);

			VerticalSpacer line = new VerticalSpacer(this, 
					DividerStyle.Standard, 80);

			mainPanel.addView(line);

			ScrollPanel scrollPanel = new ScrollPanel(this);
			scrollPanel.setOrientation(LinearLayout.VERTICAL);
			// Weight 1 lets the scroll area take all height left over between the two spacers and
			// the bottom hint label.
			scrollPanel.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			scrollPanel.setFillViewport(true);

			mainPanel.addView(scrollPanel);

			_printersList = new ChoiceList(this);
			_printersList.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			scrollPanel.addView(_printersList);
			
			line = new VerticalSpacer(this, 
					DividerStyle.Standard, 48);

			mainPanel.addView(line);
			
			Label infoLab = this.createLabel(this.ChoosePrinterInformation,
					CustomColor.WarningBottomBarBackground, 12f, Color.BLACK);
			
			mainPanel.addView(infoLab);
			
			// Must run after _printersList and _infoLabel exist, because it attaches the adapter
			// to the list and refreshAdapter may write to the label.
			initialize(this);
		}
		catch (Exception ex)
		{
			// Any failure while building the view is only reported, so the activity stays open
			// with whatever parts were already added.
			ExceptionHandler.handleException(ex);
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) 
	{
	    // The platform calls this only the first time showDialog is used for an id and keeps the
	    // returned dialog for later calls, so one Progress instance is reused and its onStart runs
	    // on every show.
	    final Dialog dialog;
	    switch (id) 
	    {
	        case PROGRESS_DIALOG:
	        	_progress = new Progress(_context);
	        	_progress.setMessage(PLEASE_WAIT_WHILE_CONFIGURING_THE_SCANNER);
	        	_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	dialog = _progress;
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	            break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Undoes the registration made in initialize.
		unregisterReceiver(_broadcastReveiver);
	}
	
	private void addPositionToAdapter(String name, String address) 
	{
		// Row ids count up from the current size: with two rows present the new row gets id 3, and
		// after refreshAdapter clears the adapter they start again at 1.
		int id = _adapter.getCount() + 1;
		ChoiceListRow item = new ChoiceListRow(id, name, address);
		_adapter.addRow(item);
	}
	
	private Label createLabel(String labelText, int backgroundColor, float fontSize, int fontColor)
	{
		Label label = new Label(this);
		label.setTextSize(fontSize);
		label.setBackgroundColor(backgroundColor);
		label.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		label.setGravity(Gravity.START | Gravity.CENTER);
		label.setPadding(LeftLabelPadding, TopLabelPadding, Padding, BottomLabelPadding);

		SpannableStringBuilder text = new SpannableStringBuilder();

		// If formatting returns null, the label is still set, but with empty text.
		SpannableString page = SpannableTextUtils.createFormatedText(labelText, fontColor, fontSize, 1);
		if (page != null)
		{
			text.append(page);
		}

		label.setText(text);
		return label;
	}
	
	private void initialize(Context parentContext)
	{		
		// One receiver listens for both the error and the completion action; it must be registered
		// before any pairing starts so that a reply is not missed.
		IntentFilter errorFilter = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_ERROR_MESSAGE);
		registerReceiver(_broadcastReveiver, errorFilter);
		
		IntentFilter filter2 = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_EZ_PAIR_COMPLETED);
		registerReceiver(_broadcastReveiver, filter2);
		
		
		// The adapter starts with an empty row list and is filled by refreshAdapter below.
		_adapter = new PrinterDiscovererAdapter(parentContext,  new ArrayList<ChoiceListRow>(), 1);
		_printersList.setAdapter(_adapter);
		_adapter.setOnItemClickListener(_onItemClickListener);

		refreshAdapter();
	}
	
	private BroadcastReceiver _broadcastReveiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions are matched with contains, not equality. On an error the dialog closes but
			// the screen stays so the user can pick again; on completion the screen closes too.
			if(intent.getAction().contains(BarcodeScannerOutsideManager.NOTIFY_ERROR_MESSAGE))
			{
				dismissDialog(PROGRESS_DIALOG);
			}
			else if(intent.getAction().contains(BarcodeScannerOutsideManager.NOTIFY_EZ_PAIR_COMPLETED))
			{
				dismissDialog(PROGRESS_DIALOG);
				finish();	
			}		
		}	
	};

	private void refreshAdapter()
	{
		// Clearing first keeps repeated refreshes from adding the same devices twice.
		_adapter.clear();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null)
		{
			// Newer systems no longer expose the host address through BluetoothAdapter.getAddress()
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				_hostBluetoothAddress = adapter.getAddress();
			}
			else
			{
				// On newer systems the address is read from the secure settings key instead, which
				// may return null.
				_hostBluetoothAddress = Settings.Secure.getString(this.getContentResolver(), "bluetooth_address");
			}

			if (_hostBluetoothAddress != null)
			{
				// Strips separators, e.g. "00:11:22:33:44:55" becomes "001122334455" before it
				// goes into the pairing broadcast.
				_hostBluetoothAddress = _hostBluetoothAddress.replace(":", "");
			}

			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

			// Each bonded device becomes one row holding its name and address; with none, only the
			// heading text changes.
			if (!pairedDevices.isEmpty())
			{
				for (BluetoothDevice device : pairedDevices)
				{
					addPositionToAdapter(device.getName(), device.getAddress());
				}
			}
			else
			{
				_infoLabel.setText(this.NoPairedDevicesText);
			}
		}
		else
		{
			// A null default adapter means the device has no Bluetooth, so the list stays empty.
			_infoLabel.setText(this.NoBluetoothText);
		}
	}
	
	private OnEndClicked _onEndClicked = new OnEndClicked() 
	{			
		@Override
		public void endClicked(boolean success) throws Exception 
		{
			finish();
		}
	};
	
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The row is read back by its position, and its display value is what gets passed on
			// as the device to pair with.
			ChoiceListRow item = (ChoiceListRow) _adapter.getItem(position);
			String deviceName = item.getDisplayValue();

			if (deviceName != null)
			{
				_deviceSelectedToPairWith = deviceName;
				// Showing the dialog is what starts pairing, through Progress.onStart.
				showDialog(PROGRESS_DIALOG);
			}
		}
	};
	
	private OnSaveClicked _onSaveClicked = new OnSaveClicked()
	{
		@Override
		public void saveClicked() throws Exception
		{
			refreshAdapter();
			// Tells the list to redraw after the rows were rebuilt.
			_adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Progress dialog whose visible lifetime brackets the pairing session: it starts the session
	 * when shown and stops it when closed.
	 */
	private class Progress extends ProgressDialog
	{
		public Progress(Context context)
		{
			super(context);
		}
		
		@Override
		public void onStart() 
		{
		    super.onStart();

			Intent intent = new Intent(BarcodeScannerOutsideManager.START_EZ_PAIR);

			// Without a selected device no start request is sent, but the spinner still shows.
			if (_deviceSelectedToPairWith != null)
			{
				intent.putExtra(BarcodeScannerOutsideManager.EXTRA_EZ_PAIR_DEVICE, _deviceSelectedToPairWith);
				intent.putExtra(BarcodeScannerOutsideManager.EXTRA_EZ_PAIR_HOST_ADDRESS, _hostBluetoothAddress);
				sendBroadcast(intent);
			}
		}
	
		@Override
		protected void onStop () 
		{
			super.onStop();
			
			// Sent whenever the dialog stops, whether the receiver dismissed it after success or
			// after an error.
			Intent intent = new Intent(BarcodeScannerOutsideManager.STOP_EZ_PAIR);                                               
			sendBroadcast(intent);
		}
	}
}
