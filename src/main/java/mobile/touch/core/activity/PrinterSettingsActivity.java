/*
 * Builds a printer settings screen with three required pickers (connection type, printer model and
 * the chosen printer) and saves the choice to user preferences. onCreate lays out the views,
 * initialize fills the two fixed pickers with defaults, loadPrinterSettings replaces those
 * selections with stored values and fills the printer picker, and enableSaveButton sets the action
 * button. Tapping the printer picker opens a discovery activity, and its result replaces the
 * stored address and name. Saving writes preferences first, then runs SetupPrinter in the
 * background, which closes the screen only when setup threw no exception.
 */
package mobile.touch.core.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IActivity;
import zallatia.common.OnActivityResult;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.print.IPrinter;
import zallatia.common.print.PrinterType;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.Application;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.ValidationPanel;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.datasource.DataSource;

import com.zebra.sdk.comm.ConnectionException;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.core.TouchApplication;
import mobile.touch.service.printing.PrinterFactory;

import neon.core.service.UserPreferences;

public class PrinterSettingsActivity 
	extends BackgroundActivity
{
	/* Constants. */
	private static final float DEFAULT_LABEL_SIZE = 12f;
	
	/**
	 * These texts are resolved once, when the class is loaded, because they are static final
	 * fields.
	 */
	private static final String TITLE = Dictionary.getInstance().translate("759a3544-d571-4b52-852f-20f84c55fd05", "Ustawienia drukarki", ContextType.UserMessage);	
	private static final String PAIRING_PRINTER_TITLE = Dictionary.getInstance().translate("eae7ba83-2574-426f-a96e-740e43acba6d", "Błąd połączenia z drukarką", ContextType.UserMessage);
	private static final String PAIRING_PRINTER_MSG = Dictionary.getInstance().translate("0eabecfc-bcc1-400f-9f86-a7f393dc6d13", "Nie udało się nawiązać połączenia z wybraną drukarką.", ContextType.UserMessage);
	private static final String SAVE_SETTINGS_TEXT = Dictionary.getInstance().translate("bedf4fd0-3d0b-4ce0-aa67-7d2406c11dda", "Ustaw", ContextType.UserMessage);
	private static final String PRINTER_TEXT =  Dictionary.getInstance().translate("525f624e-c0a3-4393-836a-bf1856050520", "Drukarka", ContextType.UserMessage);
	private static final String CONNECTION_TYPE_TEXT =  Dictionary.getInstance().translate("7fdbc025-17a4-4d9c-8c87-2afb61c4b5fe", "Typ połączenia", ContextType.UserMessage);
	private static final String PRINTER_TYPE_TEXT =  Dictionary.getInstance().translate("003963e3-571a-4645-8992-8181dfa4820e", "Model drukarki", ContextType.UserMessage);
	private static final String CONNECTION_TYPE_BLUETOOTH =  Dictionary.getInstance().translate("5387d1df-a521-485f-b93a-cf335c9d6637", "Bluetooth", ContextType.UserMessage);
	/**
	 * createLabel appends this in red superscript after every field heading to mark the field as
	 * required.
	 */
	private static final String NOTIFICATION_INFO = "*";
	
	/**
	 * setData maps the combo's display column to Name and its value to Value; the Integer cast in
	 * savePrinterSettings relies on the Value cells holding Integers.
	 */
	public static final String NAME_COLUMN = "Name";
	public static final String VALUE_COLUMN = "Value";
	
	/**
	 * These label paddings are scaled through DisplayMeasure once, when the class is loaded, and
	 * are applied by createLabel.
	 */
	private static final int BOTTOM_LABEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(3);
	private static final int TOP_LABEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int RIGHT_LABEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);
	private static final int LEFT_LABEL_PADDING = 0;
	private static final int DEFAULT_LABEL_COLOR = CustomColor.DEFAULT_TEXT_COLOR;
	
	private static final int PANEL_HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
	private static final int MAIN_PANEL_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int MAIN_PANEL_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
	
	private static final int SCROLL_PANEL_HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);
	private static final int SCROLL_PANEL_VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
	
	/**
	 * Passed to the discovery activity and checked in handlePrinterSelected, so results carrying
	 * any other request code are ignored.
	 */
	private static final int PRINTER_DISCOVERER_REQUEST_CODE = 158;
	
	/* Variables. */
	private ValidationPanel _validationPanel;
	/**
	 * Read in loadPrinterSettings and written in savePrinterSettings.
	 */
	private UserPreferences _preferences;
	
	private ComboBox _printerType;
	private ComboBox _connectionType;
	/**
	 * Holds a single entry describing the current printer, and its value is always 0, so a
	 * non-null selection only means a printer is present.
	 */
	private ComboBox _connectionStringCombo;
	
	/**
	 * This field, not the combo selection, is what gets saved; the save button stays disabled
	 * while it is null or empty.
	 */
	private String _connectionString;
	private String _printerName;
	
	/**
	 * Ending the panel closes the screen without saving anything.
	 */
	private OnEndClicked _onEndClicked = new OnEndClicked()
	{
		public void endClicked(boolean endedWithOK) throws Exception
		{
			finish();
		}
	};
	
	private OnSaveClicked _onSaveClicked = new OnSaveClicked()
	{
		public void saveClicked() throws Exception
		{
			savePrinterSettings();
		}
	};
	
	/**
	 * Registered in showPrinterDiscovererActivity right after discovery is launched.
	 */
	private OnActivityResult _printerDiscovererActivityResult = new OnActivityResult()
	{
		@Override
	    public void closed(int requestCode, int resultCode, Intent data) throws Exception 
	    {
			handlePrinterSelected(requestCode, resultCode, data);
	    }
	};
	
	private View.OnClickListener _findPrinterButtonOnClickListener = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View view) 
	    {
	    	showPrinterDiscovererActivity();
	    }
	};
	
	/**
	 * Added to each combo, and it reads all three, which works because every combo is created in
	 * onCreate before initialize adds the first listener.
	 */
	private OnSelectedChanged _selectedChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{
			enableSaveButton();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		_preferences = UserPreferences.getInstance();
	
		setTitle(TITLE);
		
		_validationPanel = new ValidationPanel(this);
		_validationPanel.setTitle(TITLE);
		
		_validationPanel.setLayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT));
		
		_validationPanel.setActionButtonText(SAVE_SETTINGS_TEXT);
		_validationPanel.setOnSaveClicked(_onSaveClicked);
		_validationPanel.setOnEndClicked(_onEndClicked);
		_validationPanel.setPadding(0, 0, 0, 0);
		_validationPanel.setBackgroundColor(Color.TRANSPARENT);
		
		setContentView(_validationPanel);
		
		Drawable backgroundDrawable = BackgroundFactory.createBackgroundDrawable(this, BackgroundStyle.Address, 0);
		
		Panel contentPanel = _validationPanel.getContent();
		contentPanel.setBackgroundColor(Color.TRANSPARENT);
		contentPanel.setPadding(0, 0, 0, 0);
		
		ScrollPanel scrollPanel = new ScrollPanel(this);
		scrollPanel.setOrientation(LinearLayout.VERTICAL);
		scrollPanel.setLayoutParams(
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		scrollPanel.setPadding(
				SCROLL_PANEL_HORIZONTAL_PADDING,
				SCROLL_PANEL_VERTICAL_PADDING,
				SCROLL_PANEL_HORIZONTAL_PADDING,
				SCROLL_PANEL_VERTICAL_PADDING);
		
		contentPanel.addView(scrollPanel);
		
		Panel mainPanel = new Panel(this);
		mainPanel.setOrientation(LinearLayout.VERTICAL);
		mainPanel.setBackground(backgroundDrawable);
		mainPanel.setLayoutParams(
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		mainPanel.setPadding(
				PANEL_HORIZONTAL_PADDING, 
				MAIN_PANEL_TOP_PADDING, 
				PANEL_HORIZONTAL_PADDING, 
				MAIN_PANEL_BOTTOM_PADDING);
		
		OffsetValue offset = new OffsetValue(
				DisplayMeasure.getInstance().scalePixelLength(4),
				DisplayMeasure.getInstance().scalePixelLength(5),
				DisplayMeasure.getInstance().scalePixelLength(4),
				DisplayMeasure.getInstance().scalePixelLength(5));
		
		mainPanel.setMargin(offset);
		
		scrollPanel.addView(mainPanel);
		
		// Any failure while building or loading the pickers goes to ExceptionHandler, and the
		// screen stays open with whatever was built so far.
		try
		{
			Label connectionTypeLabel = createLabel(CONNECTION_TYPE_TEXT);
			mainPanel.addView(connectionTypeLabel);
			
			_connectionType = new ComboBox(this);
			_connectionType.setLayoutParams(
				new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			_connectionType.setLabelText(CONNECTION_TYPE_TEXT);
			
			mainPanel.addView(_connectionType);
			
			Label printerTypeLabel = createLabel(PRINTER_TYPE_TEXT);
			mainPanel.addView(printerTypeLabel);
	
			_printerType = new ComboBox(this);
			_printerType.setLayoutParams(
				new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			_printerType.setLabelText(PRINTER_TYPE_TEXT);
			
			mainPanel.addView(_printerType);
			
			Label connectionStringLabel = createLabel(PRINTER_TEXT);
			mainPanel.addView(connectionStringLabel);
			
			// Horizontal row for the printer combo, whose layout weight of 1 makes it fill the
			// row.
			LinearLayout connectionStringLayout = new LinearLayout(this);
			connectionStringLayout.setOrientation(LinearLayout.HORIZONTAL);
			connectionStringLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			connectionStringLayout.setPadding(0, 0, 0, 0);
			
			mainPanel.addView(connectionStringLayout);
			
			_connectionStringCombo = new ComboBox(this);
			
			_connectionStringCombo.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					1f));
			
			_connectionStringCombo.setLabelText(PRINTER_TEXT);
			// Tapping the printer combo launches printer discovery.
			_connectionStringCombo.setOnClickListener(_findPrinterButtonOnClickListener);
			
			connectionStringLayout.addView(_connectionStringCombo);
			
			// Order matters: initialize sets the default selections, loadPrinterSettings then
			// overrides them with stored values, and enableSaveButton comes last so it sees the
			// loaded connection string.
			initialize();
			loadPrinterSettings();
			
			enableSaveButton();
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * Builds a field heading from the text in default colour and size, then a space and a red
	 * superscript asterisk. If createFormatedText returns null for the text, the label shows the
	 * space and asterisk alone.
	 */
	private Label createLabel(String text)
	{
	    Label result = new Label(this);
	   
	    result.setLayoutParams(new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT,
	    		ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    result.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	    result.setPadding(
	    		LEFT_LABEL_PADDING, 
	    		TOP_LABEL_PADDING, 
	    		RIGHT_LABEL_PADDING, 
	    		BOTTOM_LABEL_PADDING);
	    
	    SpannableStringBuilder layoutText = new SpannableStringBuilder();
	    
	    SpannableString labelTitle = 
	    	SpannableTextUtils.createFormatedText(
	    			text,
	    			DEFAULT_LABEL_COLOR, 
	    			DEFAULT_LABEL_SIZE,
	    			null);
	    
	    if(labelTitle != null)
	    {
	    	layoutText.append(labelTitle);
	    }
	    
	    SpannableString reqNote =
	    	SpannableTextUtils.createFormatedText(
	    			NOTIFICATION_INFO, 
	    			Color.RED, 
	    			DEFAULT_LABEL_SIZE, 
	    			null);
	    
	    SpannableTextUtils.setupSuperscript(reqNote);
	    
	    layoutText.append(' ');
	    layoutText.append(reqNote);

	    result.setText(layoutText);
	    
	    return result;
	}
	
	/**
	 * Enables the action button only when the connection string is non-empty and both the
	 * connection-type and model combos have a selection. For example, with no stored address both
	 * combos hold defaults but the string is null or empty, so the button stays disabled until a
	 * printer is discovered.
	 */
	private void enableSaveButton()
	{
		boolean enabled = false;
		boolean connectionValid =  _connectionString != null && !_connectionString.isEmpty();
		boolean connectionTypeSet = (_connectionType.getSelectedObject() == null) ? false : true;
		boolean executePrinterTypeSet = (_printerType.getSelectedObject() == null) ? false : true;
		
		enabled = connectionValid && connectionTypeSet && executePrinterTypeSet;
		
		_validationPanel.setActionButtonEnabled(enabled);
	}
	
	/**
	 * Other request codes and non-OK results are ignored. When a data intent is present,
	 * PrinterAddress and PrinterName replace both fields together and the printer combo is
	 * rebuilt; without one, the previous printer stays. The single entry is selected only when an
	 * address is present.
	 */
	private void handlePrinterSelected(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PRINTER_DISCOVERER_REQUEST_CODE)
		{	
			if (resultCode == RESULT_OK)
			{
				try
				{		
					if(data != null)
					{
						_connectionString = data.getStringExtra("PrinterAddress");
						_printerName = data.getStringExtra("PrinterName");
						
						setPrinterComboData();
					}
				
					if(_connectionString != null && !_connectionString.isEmpty())
					{
						_connectionStringCombo.setSelectedObject(0);
					}
					
					enableSaveButton();
				}
				catch (Exception exception)
				{
				    ExceptionHandler.handleException(exception);
				}
			}
		}
	}
	
	/**
	 * Fills the connection-type combo with one fixed entry. The model combo gets every PrinterType
	 * whose isPrinter() is true, in enum order, and the first of them is preselected. For example,
	 * if there are three constants and only the second and third report isPrinter, count is 2 and
	 * the second constant becomes the default.
	 */
	private void initialize() throws Exception
	{
		// Bluetooth is the only supported connection type (value 7).
		Integer[] connectionTypeValues = new Integer[1];
		connectionTypeValues[0] = 7;
		
		String[] connectionTypesNames = new String[1];
		connectionTypesNames[0] = CONNECTION_TYPE_BLUETOOTH;
		
		setData(_connectionType, connectionTypeValues, connectionTypesNames);
		
		_connectionType.setSelectedObject(7);
		_connectionType.addOnSelectedChanged(_selectedChanged);
		
		PrinterType[] printerTypes = PrinterType.values();
		List<PrinterType> printerTypesList = new ArrayList<PrinterType>();
		
		for(int i = 0; i < printerTypes.length; i++)
		{			
			PrinterType printerType = printerTypes[i];

			if(printerType.isPrinter())
			{
				printerTypesList.add(printerType);
			}
		}
		
		// The arrays are sized from the filtered list, so every slot is filled.
		int count = printerTypesList.size();
		
		Integer[] printerTypeValues = new Integer[count];
		String[] printerTypesNames = new String[count];
		int i = 0;
		
		Integer defaultSelectedPrinterType = null;
		
		for(PrinterType printerType : printerTypesList)
		{
			printerTypeValues[i] = printerType.getValue();
			printerTypesNames[i] = printerType.getName();
			
			// Only the first matching type sets the default; if no type is a printer, it stays
			// null and setSelectedObject receives null.
			if(defaultSelectedPrinterType == null)
			{
				defaultSelectedPrinterType = printerTypeValues[i];
			}
			
			i++;
		}
		
		setData(_printerType, printerTypeValues, printerTypesNames);
		
		_printerType.setSelectedObject(defaultSelectedPrinterType);
		_printerType.addOnSelectedChanged(_selectedChanged);
	}
	
	/**
	 * A stored connection type is applied only when it is not negative, and a stored model only
	 * when it is above PrinterType.NONE's value; lower values leave initialize's defaults. The
	 * connection string and name are always copied from preferences, even when null, and the
	 * printer combo is rebuilt from them.
	 */
	private void loadPrinterSettings() throws Exception
	{
		Integer storedConnectionType = _preferences.getPrinterConnectionType();
		
		if(storedConnectionType != null && storedConnectionType > -1)
		{
			_connectionType.setSelectedObject(storedConnectionType);
		}
		
		Integer storedPrinterType = _preferences.getPrinterTypeId();
		
		if(storedPrinterType != null 
				&& storedPrinterType > PrinterType.NONE.getValue())
		{
			_printerType.setSelectedObject(storedPrinterType);
		}
		
		_connectionString = _preferences.getPrinterConnectionString();

		_printerName = _preferences.getPrinterName();
		
		setPrinterComboData();
			
		if(_connectionString != null && !_connectionString.isEmpty())
		{
			_connectionStringCombo.setSelectedObject(0);
		}
		
		// This listener is added only after the printer combo's first selection, so that selection
		// does not trigger it.
		_connectionStringCombo.addOnSelectedChanged(_selectedChanged);
	}
	
	/**
	 * Preferences are written before the printer is contacted, so the choice is stored even if
	 * setup fails. SetupPrinter then shows progress and closes the screen on success.
	 */
	private void savePrinterSettings()
	{
		Integer selectedConnectionType = (Integer)_connectionType.getSelectedObject();
		Integer selectedPrinterType = (Integer)_printerType.getSelectedObject();
		String connectionString = _connectionString;
		
		_preferences.setPrinterSettings(selectedConnectionType, selectedPrinterType, connectionString);
		_preferences.setAdditionalPrinterSettings(_printerName);
		
		SetupPrinter setupPrinter = new SetupPrinter();
		
		setupPrinter.setActivity(this);
		setupPrinter.setPrinterParameters(selectedConnectionType, selectedPrinterType, connectionString);
		setupPrinter.execute();
	}
	
	/**
	 * Reconfigures a combo as a required, clearable dialog list and replaces its data source with
	 * a two-column table. Row i pairs namesArray[i] with valuesArray[i]. The loop runs over
	 * namesArray's length, so valuesArray needs at least as many entries. This runs once for each
	 * fixed combo, and again for the printer combo on every load or discovery.
	 */
	private void setData(ComboBox comboBox, Integer[] valuesArray, String[] namesArray) throws Exception
	{
		comboBox.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		comboBox.setDialogMode(true);
		comboBox.setEnabled(true);
		comboBox.setRequired(true);
		comboBox.setEnableClear(true);
		
		ComboBoxManager manager = comboBox.getManager();
		manager.setListType(ComboBoxContentFactory.ListType.List);
		manager.setColumnMapping(NAME_COLUMN);
		manager.setValueMapping(VALUE_COLUMN);
		
		manager.setSelectFirstItemIfOnlyOne(true);
		ControlPropertiesProvider controlPropertiesProvider = new ControlPropertiesProvider();
		manager.setMinItemsCount(controlPropertiesProvider.getMinItemCountForQuickSearchDisplay());
		
		DataTable dataTable = new DataTable();
		
		DataColumnCollection columns = new DataColumnCollection();
		
		DataColumn nameColumn = new DataColumn(NAME_COLUMN);
		columns.add(nameColumn);
		
		DataColumn valueColumn = new DataColumn(VALUE_COLUMN);
		columns.add(valueColumn);
		
		dataTable.loadColumns(columns);
		
		int listCount = namesArray.length;
		
		for(int i = 0; i < listCount; i++)
		{
			// Cell order must match the order the columns were added: name first, then value.
			Object[] row = new Object[2];
			row[0] = namesArray[i];
			row[1] = valuesArray[i];
			dataTable.loadDataRow(row);
		}
		
		Data data = new Data(dataTable);
		
		// The source carries only the table built here, which is passed in through setItems.
		DataSource dataSource = 
				new DataSource(new RepositoryIdentity(0), 
						0, null, null, null);
		
		dataSource.setItems(data);
		manager.setDataSource(dataSource);
	}
	
	/**
	 * Rebuilds the printer combo with one entry whose text is the name followed by the address in
	 * parentheses; for example, name P and address X give "P (X)". Its value 0 is what callers
	 * pass to setSelectedObject.
	 */
	private void setPrinterComboData() throws Exception
	{
		Integer[] valuesArray = new Integer[1];
		String[] namesArray = new String[1];
		valuesArray[0] = 0;

		String printerName = _printerName + " (" + _connectionString + ")";
		
		namesArray[0] = printerName;
		
		setData(_connectionStringCombo, valuesArray, namesArray);
	}
	
	/**
	 * Launches discovery through the application with the request code, then registers the
	 * callback that routes the result to handlePrinterSelected.
	 */
	private void showPrinterDiscovererActivity()
	{
		IApplication application = (IApplication)this.getApplication();
		application.showPrinterDiscovererActivityForResult(this, PRINTER_DISCOVERER_REQUEST_CODE);	
		
		setOnActivityResult(_printerDiscovererActivityResult);
	}
	
	/**
	 * Static so that the static nested SetupPrinter can call it; it reaches the application
	 * through the Application singleton.
	 */
	private static void showConnectionError()
	{
		TouchApplication application = (TouchApplication)Application.getInstance().getApplication();
		application.showDialogMessageActivity(PAIRING_PRINTER_TITLE, PAIRING_PRINTER_MSG, 3);
	}
	
	/**
	 * Runs printer setup off the UI thread. setActivity and setPrinterParameters must be called
	 * before execute, because onPreExecute uses the activity to show progress. doInBackground only
	 * records the outcome, and afterFinish reports it whether the task completed or was cancelled.
	 */
	private static final class SetupPrinter 
		extends AsyncTask<Void, Void, Void>
	{
		private IActivity _activity;
		private Exception _exception;
		/**
		 * Set when setup throws ConnectionException; in that case _exception stays null.
		 */
		private boolean _showConnectionError;
		private int _connectionType;
		private int _printerTypeId;
		private String _connectionString;
		
		public void setActivity(IActivity activity)
		{
			_activity = activity;
		}
		
		public void setPrinterParameters(int connectionType, int printerTypeId, String connectionString)
		{
			_connectionType = connectionType;
			_printerTypeId = printerTypeId;
			_connectionString = connectionString;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{			
			try
			{				
				// A null printer from the factory skips setup and is treated as success.
				IPrinter printer = PrinterFactory.getPrinter(_connectionType, _printerTypeId, _connectionString);
				
				if (printer != null)
				{
					printer.setup();
				}
			}
			catch (Exception exception)
			{
				// Connection failures get their own dialog; any other exception is kept and passed
				// to ExceptionHandler in afterFinish.
				if (exception instanceof ConnectionException)
				{
					_showConnectionError = true;
				}
				else
				{
					_exception = exception;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled(Void result)
		{
			super.onCancelled(result);
			
			afterFinish();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			afterFinish();
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			_activity.showProgress();
		}
		
		/**
		 * Always dismisses progress, then shows the connection dialog, reports the exception, or
		 * closes the screen. After either failure the settings screen stays open.
		 */
		private void afterFinish()
		{
			_activity.dismissProgress();

			if (_showConnectionError)
			{
				PrinterSettingsActivity.showConnectionError();
			}
			else if (_exception != null)
			{
				ExceptionHandler.handleException(_exception);
			}
			else
			{
				_activity.finish();
			}
		}
	}
}
