/*
 * Lets the user find Bluetooth printers and hands the chosen printer's address and name back to
 * the calling activity. On creation it builds a panel with a status label and a scrollable choice
 * list. It then connects a discovery handler's found, finished and error callbacks and starts a
 * background discovery task at once. Each printer found becomes a new row, and tapping a row
 * returns its data, cancels any running task and closes the screen. A shared running flag,
 * together with the button state, keeps the screen open while a search runs, and the action button
 * starts a new search once the previous one ends.
 */
package mobile.touch.core.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.OnBackButtonPressed;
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
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.util.ArrayList;

import mobile.touch.controls.print.PrinterDiscovererAdapter;
import mobile.touch.service.printing.PrinterDiscovererTask;
import mobile.touch.service.printing.discovery.OnPrinterDiscoveryError;
import mobile.touch.service.printing.discovery.OnPrinterDiscoveryFinished;
import mobile.touch.service.printing.discovery.OnPrinterDiscoveryFound;
import mobile.touch.service.printing.discovery.PrinterDiscoveryHandler;

public class PrinterDiscovererActivity extends BackgroundActivity
{
	/**
	 * Intent extra keys under which the selected printer's address and display name are returned
	 * with RESULT_OK; callers read the result with these constants.
	 */
	public static final String PRINTER_ADDRESS_VALUE = "PrinterAddress";
	public static final String PRINTER_NAME_VALUE = "PrinterName";
	private static final float DEFAULT_LABEL_SIZE = 12.0f;
	/**
	 * Key looked up in the discovered printer's discovery data map to get the name shown in the
	 * list; if the map lacks it, the row's display name is null.
	 */
	private static final String FRIENDLY_NAME_MAPPING = "FRIENDLY_NAME";
	
	private PrinterDiscoveryHandler _printerDiscoveryHandler;
	private PrinterDiscovererTask _printerDiscoveryTask;
	private ChoiceList _printersList;
	/**
	 * Backing list given to the adapter in initialize; rows are added and cleared through the
	 * adapter, not through this list.
	 */
	private ArrayList<ChoiceListRow> _dataSource = new ArrayList<ChoiceListRow>();
	private PrinterDiscovererAdapter _adapter;
	/**
	 * True from the start of a search until the finished or error callback runs; the back handler
	 * reads it to refuse closing meanwhile.
	 */
	private boolean _isDiscoveryRunning;
    private ValidationPanel _validationPanel;
    private Label _infoLabel;
    private MessageDialog _messaDialog;
    
    /**
     * These texts and the paddings below are computed once, when the class loads.
     */
    private static final String TITLE = Dictionary.getInstance().translate("90a2587a-ab10-43a0-a79f-9854c1fbbb84", "Wyszukiwanie drukarek", ContextType.UserMessage);
    private static final String START_DISCOVERY_TEXT = Dictionary.getInstance().translate("8ad857d8-ebc9-422c-90dc-d8a3e753acf7", "Wyszukaj", ContextType.UserMessage);
    private static final String CHOOSE_PRINTER_TEXT = Dictionary.getInstance().translate("5cf69648-4f26-430c-9a74-86c803be07a7", "Wybierz drukarkę", ContextType.UserMessage);
    private static final String DISCOVERY_IN_PROGRESS_TEXT = Dictionary.getInstance().translate("d18d7236-cca0-4e39-b6a7-1db9ea0277a1", "Trwa wyszukiwanie dostępnych urządzeń...", ContextType.UserMessage);
    private static final String BLUETOOTH_DISABLED_TEXT = Dictionary.getInstance().translate("deb0d701-b238-4cc1-8331-c44fff0c6452", "Bluetooth jest wyłączony, aby kontynuować należy włączyć Bluetooth.", ContextType.UserMessage);
    private static final String CLOSE_TEXT = Dictionary.getInstance().translate("8f70f0c7-c473-4a1b-a314-ab94ce1a655b", "Zamknij", ContextType.UserMessage);
    private static final String NO_CONNECTION_TITLE = Dictionary.getInstance().translate("9d9486c4-c43f-4e19-a06a-93cec28189b1", "Błąd połączenia", ContextType.UserMessage);
    private static final int DEFAULT_LABEL_COLOR = CustomColor.DEFAULT_TEXT_COLOR;
    private static final int TOP_LABEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int BOTTOM_LABEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int LEFT_LABEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int PADDING = DisplayMeasure.getInstance().scalePixelLength(7);
    
    /* ====== [DEFAULT_ACTION]================================================================================ */
	private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
	{
		// Returns true in both branches, so the back press is always consumed; while a search runs
		// it is simply ignored.
		@Override
		public boolean pressed() throws Exception
		{
			if(_isDiscoveryRunning == false)
			{
				finish();
			}
			
			return true;
		}
	};
	/* ======================================================================================================= */
	
	/* ====== [BUTTONS_LISTENERS] ============================================================================ */
	// OnEndClicked
	private OnEndClicked _onEndClicked = new OnEndClicked()
	{
		// The successful flag is not used; closing this way sets no result, so the caller gets the
		// activity's default cancelled result.
		@Override
		public void endClicked(boolean successful) throws Exception
		{
			finish();
		}
	};
	
	// OnSaveClicked 
	private OnSaveClicked _onSaveClicked = new OnSaveClicked()
	{
		// The panel's action button carries the search text, so its save callback starts a new
		// search.
		@Override
		public void saveClicked() throws Exception
		{
			startDiscovery();	
		}
	};
	/* ======================================================================================================= */
	
	private OnPrinterDiscoveryFound _onPrinterDiscoveryFound = new OnPrinterDiscoveryFound()
	{
		// Rows are added only after initialize has created the adapter. The id is the current row
		// count plus one: the first printer gets 1, the second 2, and after a clear numbering
		// starts again at 1.
		@Override
		public void onPrinterFound(DiscoveredPrinter discoveredPrinter)
		{
			if(_adapter != null)
			{
				int rowId = _adapter.getCount() + 1;
				String printerName = discoveredPrinter.getDiscoveryDataMap().get(FRIENDLY_NAME_MAPPING); 
				String printerAddres = discoveredPrinter.address;
				
				ChoiceListRow row = new ChoiceListRow(rowId, printerName, printerAddres);
				_adapter.addRow(row);
			}
		}
	};
	
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// The row value holds the printer address and the display value holds the friendly
			// name, as built in the found callback.
			ChoiceListRow row = (ChoiceListRow) _adapter.getItem(position);
			String macAddress = (String)row.getValue();
			String friendlyName = row.getDisplayValue();
			
			handleSlectedPrinter(macAddress, friendlyName);
		}
	};
	
	private OnPrinterDiscoveryError _onPrinterDiscoveryError = new OnPrinterDiscoveryError()
	{
		@Override
		public void onError(final String errorDescription)
		{
			// The label update and button reset are posted to the UI thread, so they run there
			// whichever thread reports the error.
			runOnUiThread(new Runnable()
			{	
				@Override
				public void run()
				{
					_infoLabel.setText(errorDescription);
					discoveryFinished();
				}
			});
		}
	};
	
	private OnPrinterDiscoveryFinished _onPrinterDicvoeryFinished = new OnPrinterDiscoveryFinished()
	{
		@Override
		public void onFinished()
		{
			// Restores the selection prompt and, through discoveryFinished, re-enables the buttons
			// and clears the running flag.
			_infoLabel.setText(CHOOSE_PRINTER_TEXT);
			discoveryFinished();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setTitle(TITLE);
    	setOnBackButtonPressed(_backButtonPressed); // OnBackButtonPressed
		
		_validationPanel = new ValidationPanel(this);
		_validationPanel.setTitle(TITLE);
	    _validationPanel.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    _validationPanel.setActionButtonText(START_DISCOVERY_TEXT);
	    _validationPanel.setCancelButtonText(CLOSE_TEXT);
	    _validationPanel.setOnSaveClicked(_onSaveClicked);
	    _validationPanel.setOnEndClicked(_onEndClicked);
	    _validationPanel.setDisableCancelConfirm(true);
	    _validationPanel.setPadding(0, 0, 0, 0);
	    _validationPanel.setBackgroundColor(Color.TRANSPARENT);
		setContentView(_validationPanel);

		// The content area holds, top to bottom, the status label, a divider and the scrolling
		// printer list.
		Panel mainPanel = _validationPanel.getContent();
		mainPanel.setBackgroundColor(Color.TRANSPARENT);
		mainPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainPanel.setPadding(0, 0, 0, 0);
	    
	    try
	    {
		    _infoLabel = createLabel(CHOOSE_PRINTER_TEXT);
		    mainPanel.addView(_infoLabel);
		    
	    	VerticalSpacer line = new VerticalSpacer(this, DividerStyle.Standard, 80);
	        mainPanel.addView(line);
	    	
			ScrollPanel scrollPanel = new ScrollPanel(this);
			scrollPanel.setOrientation(LinearLayout.VERTICAL);
			// Weight 1 gives the scroll area the height left below the label and divider; fill
			// viewport stretches the list over it even when it has few rows.
			scrollPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			scrollPanel.setFillViewport(true);
			mainPanel.addView(scrollPanel);
			
			_printersList = new ChoiceList(this);
			_printersList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			scrollPanel.addView(_printersList);
	    	
		    // Must run last, because it attaches the adapter to the list and startDiscovery writes
		    // to the label. Any exception while building is handed to ExceptionHandler, which can
		    // leave the screen partly built.
		    initialize(this);
	    }
	    catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * The initial text is set as a formatted span; if formatting returns null the label starts
	 * empty. Later setText calls replace it with unformatted text.
	 */
	private Label createLabel(String text)
	{
		Label labelGeneral = new Label(this);
		labelGeneral.setBackgroundColor(CustomColor.DefaultDialogBackground);
		labelGeneral.setTextColor(DEFAULT_LABEL_COLOR);
		labelGeneral.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		labelGeneral.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		labelGeneral.setPadding(LEFT_LABEL_PADDING, TOP_LABEL_PADDING, PADDING, BOTTOM_LABEL_PADDING);
		
		SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
		SpannableString contentText = SpannableTextUtils.createFormatedText(text, DEFAULT_LABEL_COLOR, DEFAULT_LABEL_SIZE, null);
		if(contentText != null)
		{
			contentBuilder.append(contentText);
		}
		
		labelGeneral.setText(contentBuilder);
		return labelGeneral;
	}

	/**
	 * Shared by the finished and error paths. It clears the flag so back works again and
	 * re-enables both buttons. It also drops the task reference, so a later selection does not
	 * cancel a task that has already ended.
	 */
	private void discoveryFinished()
	{
		_isDiscoveryRunning = false;
		setupButtons(false);
		_printerDiscoveryTask = null;
	}
	
	/**
	 * The result is set before finish so the caller receives the address and name. A running task
	 * is cancelled with interruption so the search does not keep going after the screen closes.
	 */
	private void handleSlectedPrinter(String address, String name)
	{
		Intent intent = new Intent();
		intent.putExtra(PRINTER_ADDRESS_VALUE, address);
		intent.putExtra(PRINTER_NAME_VALUE, name);
		setResult(RESULT_OK, intent);
		
		if(_printerDiscoveryTask != null)
		{
			_printerDiscoveryTask.cancel(true);
		}
		finish();
	}
	
	private void initialize(Context context)
	{
		_adapter = new PrinterDiscovererAdapter(context, _dataSource, 1);
		_printersList.setAdapter(_adapter);
		_adapter.setOnItemClickListener(_onItemClickListener);
			
		// A single handler is reused for every search; each new task receives it and reports
		// through the three callbacks set here.
		_printerDiscoveryHandler = new PrinterDiscoveryHandler();
		_printerDiscoveryHandler.setOnPrinterDiscoveryError(_onPrinterDiscoveryError);
		_printerDiscoveryHandler.setOnPrinterDiscoveryFinished(_onPrinterDicvoeryFinished);
		_printerDiscoveryHandler.setOnPrinterDiscoveryFound(_onPrinterDiscoveryFound);
		
		// The first search starts automatically when the screen is created.
		startDiscovery();
	}
	
	/**
	 * While a search runs both buttons are disabled, so it can neither be restarted nor the screen
	 * closed. Afterwards the cancel text is reset to the close text and both buttons are enabled.
	 */
	private void setupButtons(boolean discoveryRunning)
	{
		if(discoveryRunning)
		{
			_validationPanel.setCancelButtonEnabled(false);
			_validationPanel.setActionButtonEnabled(false);
		}
		else
		{
			_validationPanel.setCancelButtonText(CLOSE_TEXT);
			_validationPanel.setCancelButtonEnabled(true);
			_validationPanel.setActionButtonEnabled(true);
		}
	}
	
	/**
	 * One dialog is reused: the first call creates it with the title and message, and later calls
	 * only replace the title and message before showing it again. Failures are passed to
	 * ExceptionHandler instead of being thrown.
	 */
	private void showErrorMessage(String title, String message)
	{
		try
		{
			if(_messaDialog == null)
			{
				_messaDialog = new MessageDialog();
				_messaDialog.createDialog(this, title, message);
				_messaDialog.setCancelButtonText(CLOSE_TEXT);
			}
			else
			{
				_messaDialog.setDialogTitle(title);
				_messaDialog.setMessage(message);
			}
			_messaDialog.showDialog();
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	private void startDiscovery()
	{
		// getDefaultAdapter() returns null on devices without Bluetooth
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A search starts only when an adapter exists and is enabled; otherwise the
		// Bluetooth-disabled message is shown and the flag, buttons and list stay as they were.
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		{
			_isDiscoveryRunning = true;
			// Clearing first removes rows from an earlier search, so repeat searches do not list
			// printers twice and row ids restart at 1.
			_adapter.clear();
			setupButtons(true);
			_infoLabel.setText(DISCOVERY_IN_PROGRESS_TEXT);
			
			// A new task is built for each search, and the reference is kept so that selecting a
			// printer can cancel it.
			_printerDiscoveryTask = new PrinterDiscovererTask(this, _printerDiscoveryHandler);
			_printerDiscoveryTask.execute();
		}
		else
		{
			showErrorMessage(NO_CONNECTION_TITLE, BLUETOOTH_DISABLED_TEXT);
		}
	}
 }
