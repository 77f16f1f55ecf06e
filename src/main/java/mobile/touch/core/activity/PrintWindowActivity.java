/*
 * Lets the user print the current container's data on a Bluetooth printer, or turns it into a PDF
 * and opens a share chooser for it. prepareContent reads the container data and asks the
 * PrintManager singleton which mode to use, then builds the layout. On the first window focus, PDF
 * mode writes and shares the file and closes the window; print mode restores the printer from
 * preferences and opens printer settings if none is set. The print button runs print(), which
 * checks Bluetooth, the printer and the container before it starts a PrintTask. Each step the task
 * reports goes through _onPrintStepChanged into handlePrintStepChanged, which updates the texts
 * and enables or disables the buttons.
 */
package mobile.touch.core.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import zallatia.common.BenchmarkManager;
import zallatia.common.CustomColor;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.print.IPrinter;
import zallatia.common.print.PrinterType;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.Label;
import zallatia.controls.ScrollPanel;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.dialog.MessageDialog;

import java.io.File;

import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.print.PrintContainer;
import mobile.touch.service.printing.OnPrintStepChanged;
import mobile.touch.service.printing.PrintManager;
import mobile.touch.service.printing.PrintStep;
import mobile.touch.service.printing.PrintStepInfo;
import mobile.touch.service.printing.PrintTask;
import mobile.touch.service.printing.printer.PDFPrinter;
import mobile.touch.service.printing.printer.PrinterParameters;

import org.apache.commons.io.FileUtils;

public class PrintWindowActivity
    extends ContainerDialogActivity
{
    public static final float MESSAGE_TEXT_SIZE = 14;
    public static final String PDF_FILE_EXTENSION = "pdf";
    public static final String DEFAULT_PRINT_FILE_NAME = "print";
    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    /**
     * Cache subdirectory that createPDFAndSendEmail recreates and empties before each PDF, and
     * also the target directory passed when the PDF file path is built.
     */
    public static final String PRINT_CACHE_DIRECTORY = "print";

    /**
     * User-facing texts, resolved once when the class loads through the dictionary singleton; each
     * call passes a key, a Polish text and the UserMessage context.
     */
    private static final String NO_PRINTER_TITLE = Dictionary.getInstance().translate("63c3c2e1-cf60-473a-83fa-d364ee316039", "Drukowanie", ContextType.UserMessage);
    private static final String BLUETOOTH_DISABLED_TEXT = Dictionary.getInstance().translate("deb0d701-b238-4cc1-8331-c44fff0c6452", "Bluetooth jest wyłączony, aby kontynuować należy włączyć Bluetooth.", ContextType.UserMessage);
    private static final String CHOOSEN_PRINTER_TEXT = Dictionary.getInstance().translate("94c7fce1-7051-4c74-b23e-c0c9b10c0140", "Wybrana drukarka", ContextType.UserMessage);
    private static final String CHOOSE_PRINTER_TEXT = Dictionary.getInstance().translate("f67353f5-6171-4eda-9135-dbe029a44911", "Aby wydrukować wybierz drukarkę.", ContextType.UserMessage);
    private static final String CLOSE_BUTTON_TEXT = Dictionary.getInstance().translate("04607f63-549f-45dd-ac33-2548c5417aac", "Zamknij", ContextType.UserMessage);
    private static final String CONNECTING_TEXT = Dictionary.getInstance().translate("6d4c1f3e-586f-4a57-afb1-091a1a9838b7", "Łączenie z drukarką...", ContextType.UserMessage);
    private static final String CONNECTION_CHECK_TEXT = Dictionary.getInstance().translate("db69095c-89b2-46f7-90c4-c948a21c40f7", "Sprawdzanie połączenia z drukarką...", ContextType.UserMessage);
    private static final String DISCONNECTING_TEXT = Dictionary.getInstance().translate("ea9f738e-a8fe-46c2-8146-f6d391f6503d", "Zamykanie połączenia z drukarką...", ContextType.UserMessage);
    private static final String ERROR_CONNECTING_TEXT = Dictionary.getInstance().translate("1bd1f966-9048-4a6a-8b68-7732273ba647", "Nie udało się połączyć z drukarką.", ContextType.UserMessage);
    private static final String ERROR_DISCONNECTING_TEXT = Dictionary.getInstance().translate("14146421-f166-45e0-a157-f6b0278ba509", "Błąd podczas zamykania połączenia z drukarką.", ContextType.UserMessage);
    private static final String ERROR_LOADING_PRINT_TEXT = Dictionary.getInstance().translate("1297adc7-1185-4ddd-ba35-077e7970c24e", "Błąd podczas wczytywania wydruku.", ContextType.UserMessage);
    private static final String ERROR_PREPARING_PRINT_TEXT = Dictionary.getInstance().translate("6ab10618-5fea-4412-93fd-e2de79346db7", "Nie udało się przygotować wydruku.", ContextType.UserMessage);
    private static final String ERROR_PRINTING_TEXT = Dictionary.getInstance().translate("7746edf9-7602-4f4c-bde1-fde59d442e8f", "Błąd podczas drukowania.", ContextType.UserMessage);
    private static final String ERROR_PRINT_AGAIN_TEXT = Dictionary.getInstance().translate("fe0641cc-444e-4753-87a7-cd9c24767fac", "Aby spróbować wydrukować ponownie naciśnij Drukuj.", ContextType.UserMessage);
    private static final String ERROR_UNKNOWN_EXCEPTION_TEXT = Dictionary.getInstance().translate("1c3fbcaf-68db-4903-8421-f995f7a6e33f", "Nieznany błąd.", ContextType.UserMessage);
    private static final String FINISHED_TEXT = Dictionary.getInstance().translate("d67d4f98-59a9-46ec-9ffd-3eb89121b234", "Wydruk zakończył się pomyślnie.", ContextType.UserMessage);
    private static final String GENERATING_FILE_TEXT = Dictionary.getInstance().translate("ff3cf238-2eb4-49fb-b400-9e1b32d8ec7c", "Przygotowywanie pliku do wysłania...", ContextType.UserMessage);
    private static final String LOADING_PRINT_TEXT = Dictionary.getInstance().translate("203dc32e-a6ad-4a76-bffa-0680c664ab20", "Wczytywanie wydruku...", ContextType.UserMessage);
    private static final String NO_CONNECTION_TITLE = Dictionary.getInstance().translate("9d9486c4-c43f-4e19-a06a-93cec28189b1", "Błąd połączenia", ContextType.UserMessage);
    private static final String NO_PRINTER_MESSAGE = Dictionary.getInstance().translate("23e39f63-e90b-414f-91fd-9c4b5db02879", "Nie wybrano drukarki.", ContextType.UserMessage);
    private static final String PREPARING_PRINT_TEXT = Dictionary.getInstance().translate("1bb75845-8465-49b9-8e1e-55132ac27890", "Przygotowywanie wydruku...", ContextType.UserMessage);
    private static final String PRINTER_NONE_TEXT = Dictionary.getInstance().translate("6e397ece-019c-4482-b7ce-881d707ab8e7", "Brak", ContextType.UserMessage);
    private static final String PRINTING_TEXT = Dictionary.getInstance().translate("f086af32-1f02-4e81-b4ad-b81aafc2f870", "Drukowanie...", ContextType.UserMessage);
    private static final String PRINT_AGAIN_TEXT = Dictionary.getInstance().translate("5d9d9694-62bf-4ed8-8fd5-fd6356b2c71e", "Aby wydrukować ponownie naciśnij Drukuj.", ContextType.UserMessage);
    private static final String PRINT_BUTTON_TEXT = Dictionary.getInstance().translate("802c7b3a-4c4d-40cf-bf6c-93a7077c89b4", "Drukuj", ContextType.UserMessage);
    private static final String PRINT_IF_U_WANT_TEXT = Dictionary.getInstance().translate("d35e0fc2-250d-4785-b14b-cc6929917fbf", "Naciśnij Drukuj aby wydrukować.", ContextType.UserMessage);
    private static final String PRINT_WINDOW_TITLE = Dictionary.getInstance().translate("48a1f1ce-891d-40d8-b256-babb84077522", "Wydruk", ContextType.UserMessage);
    private static final String SHARE_VIA_TEXT = Dictionary.getInstance().translate("9f5ec02f-6487-4781-a59b-edb2e25665d3", "Wyślij przez", ContextType.UserMessage);



    /**
     * Entity used to pick the PrintContainer element out of _componentData in
     * createPDFAndSendEmail.
     */
    private static final Entity PRINT_CONTAINER_ENTITY = EntityType.PrintContainer.getEntity();

    /**
     * Paddings scaled by DisplayMeasure: PANEL_PADDING and TOP_PADDING frame the info labels,
     * SIDE_PADDING the printer row and the details toggle.
     */
    private static final int PANEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(20);
    private static final int SIDE_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(20);

    /**
     * Main status text; prepareContent sets it first, then setCurrentPrinterText and every step in
     * handlePrintStepChanged replace it.
     */
    private Label _infoTextLabel;
    /**
     * Error detail text, hidden until the details toggle is pressed.
     */
    private Label _infoDetailTextLabel;
    /**
     * Label used as a toggle that shows or hides _infoDetailTextLabel; showDetailsLabel makes it
     * visible only for steps that carry an error.
     */
    private Label _detailsButton;
    private Label _currentPrinterNameLabel;
    private ImageButton _printSettingsButton;
    /**
     * Created on the first call to showErrorMessage and reused after that.
     */
    private MessageDialog _messaDialog;

    /**
     * Shared buffer for the composed status message, emptied with setLength(0) at each step.
     */
    private StringBuilder _builder = new StringBuilder();
    /**
     * Container data from the application, set in prepareContent and passed to PrintManager both
     * for printing and for PDF output.
     */
    private EntityData _componentData;
    /**
     * Task started by the print button, kept so that finish can cancel it; the task started by
     * closeConnection is not stored here.
     */
    private PrintTask _printTask;
    /**
     * Listener given to every PrintTask this activity creates; it forwards each step report to
     * handlePrintStepChanged.
     */
    private OnPrintStepChanged _onPrintStepChanged = new OnPrintStepChanged()
    {
        @Override
        public void onChanged(PrintStepInfo printStepInfo)
        {
            handlePrintStepChanged(printStepInfo);
        }
    };
    private View.OnClickListener _printSettingsButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showPrintSettingsActivity();
        }
    };
    /**
     * Runs the closing PrintTask and then closes the activity.
     */
    private View.OnClickListener _cancelButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            closeConnection();
            finish();
        }
    };
    private View.OnClickListener _printButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            print();
        }
    };

    private int _containerId;
    private int _containerBaseViewId;

    /**
     * True once setPrintContainerData has run for this window; initializePrinter resets it, so the
     * data is handed over again after the printer is re-read.
     */
    private boolean _printContainerSet;
    /**
     * Set in prepareContent when PrintManager.doAction returns 2; it chooses the PDF-and-share
     * path instead of printing.
     */
    private boolean _sendEmailOnStart;
    /**
     * Makes the first-focus work in onWindowFocusChanged run only once, not again each time the
     * window regains focus, for example after the settings or share screen closes.
     */
    private boolean _windowExists;
    /**
     * Whether the detail text is expanded; showDetailsLabel resets it to false at each step.
     */
    private boolean _detailsOn;


    /**
     * Leaves print mode in DisplayMeasure and cancels a running print task before the activity
     * closes, so closing the window also interrupts a print in progress.
     */
    @Override
    public void finish()
    {
        DisplayMeasure.getInstance().setPrintMode(false);
        if (_printTask != null)
        {
            _printTask.cancel(true);
        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The dialog cannot be dismissed by a touch outside it, so it closes only through its
        // buttons.
        super.setFinishOnTouchOutside(false);

        setTitle(PRINT_WINDOW_TITLE);

        // Clears the shared PrintManager state before this window uses it.
        PrintManager.getInstance().clear();

        // Reports to the benchmark collector that the command which opened this window has
        // finished.
        BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(getBenchmarkUUID());
    }

    /**
     * Consumes the Back key: KEYCODE_BACK returns true without reaching super, so Back does not
     * close the window. Other keys go to the base class; if it throws, the exception is handled
     * and the key counts as not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                result = true;
                break;
        }

        if (!result)
        {
            try
            {
                result = super.onKeyDown(keyCode, event);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        return result;
    }

    /**
     * Runs setup once the window has focus. In PDF mode the first focus runs
     * createPDFAndSendEmail, which finishes the activity. In print mode setCurrentPrinterText runs
     * on every focus gain, so a printer chosen in the settings screen appears on return.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            if (_sendEmailOnStart)
            {
                if (!_windowExists)
                {
                    createPDFAndSendEmail();

                    _windowExists = true;
                }
            }
            else
            {
                // The printer is re-read from preferences on each focus gain, but settings open
                // automatically only on the first one, so leaving settings without a choice does
                // not reopen them.
                if(!PrintManager.getInstance().setPrinterFromPreferences() && !_windowExists)
                {
                    showPrintSettingsActivity();
                }
                setCurrentPrinterText();

                _windowExists = true;
            }
        }
    }

    @Override
    protected void handleLeftButtonClick(View v)
    {
        // The left (action) button prints.
        if (_printButtonListener != null)
        {
            _printButtonListener.onClick(v);
        }
    }

    @Override
    protected void handleRightButtonClick(View v)
    {
        // Marks the result as successful before closing; the cancel listener starts the closing
        // task and finishes the activity.
        setSuccess(true);

        if (_cancelButtonListener != null)
        {
            _cancelButtonListener.onClick(v);
        }

        finish();
    }



    /**
     * Builds the content and chooses the mode. It keeps the container ids and data for later
     * PrintManager calls, then asks doAction for a method id: 2 turns on PDF mode, while null or
     * any other value keeps print mode. In PDF mode the printer row and bottom buttons are left
     * out and the status shows GENERATING_FILE_TEXT.
     */
    @Override
    protected View prepareContent(int containerId, int uniqueContainerId, int containerBaseViewId)
        throws Exception
    {
        _componentData = ((TouchApplication)getApplication()).getContainerData(containerId);
        _containerId = containerId;
        _uniqueContainerId = uniqueContainerId;
        _containerBaseViewId = containerBaseViewId;

        Integer realizationMethodId = PrintManager.getInstance().doAction(_componentData);

        _sendEmailOnStart = realizationMethodId != null && realizationMethodId == 2;

        /*-Main container-*/
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        /*-Main container-*/

        /*-Current Printer Layout-*/
        LinearLayout currentPrinterLayout = new LinearLayout(this);
        currentPrinterLayout.setOrientation(LinearLayout.HORIZONTAL);
        currentPrinterLayout.setGravity(Gravity.CENTER_VERTICAL);
        currentPrinterLayout.setBackgroundColor(CustomColor.LighGrey);
        currentPrinterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        Label currentPrinterLabel = new Label(this);
        currentPrinterLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        currentPrinterLabel.setPadding(SIDE_PADDING, 0, 0, 0);
        currentPrinterLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        currentPrinterLabel.setSingleLine(false);
        currentPrinterLabel.setEllipsize(TextUtils.TruncateAt.END);
        currentPrinterLabel.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        currentPrinterLabel.setTypeface(Typeface.BOLD);
        currentPrinterLabel.setTextSize(MESSAGE_TEXT_SIZE);
        StringBuilder builder = new StringBuilder();
        builder.append(CHOOSEN_PRINTER_TEXT);
        builder.append(": ");
        currentPrinterLabel.setText(builder);
        currentPrinterLayout.addView(currentPrinterLabel);

        // Weight 1 lets the printer name fill the width left between the caption and the settings
        // button.
        _currentPrinterNameLabel = new Label(this);
        _currentPrinterNameLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        _currentPrinterNameLabel.setPadding(0, 0, SIDE_PADDING, 0);
        _currentPrinterNameLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        _currentPrinterNameLabel.setTextColor(Color.BLACK);
        _currentPrinterNameLabel.setTypeface(Typeface.BOLD);
        _currentPrinterNameLabel.setTextSize(MESSAGE_TEXT_SIZE);
        _currentPrinterNameLabel.setSingleLine(false);
        _currentPrinterNameLabel.setEllipsize(TextUtils.TruncateAt.END);
        currentPrinterLayout.addView(_currentPrinterNameLabel);

        // Settings button that disconnects the current printer and opens printer settings.
        _printSettingsButton = new ImageButton(this);
        _printSettingsButton.setButtonStyle(ButtonStyle.Silver);
        _printSettingsButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        _printSettingsButton.setImageResource(R.drawable.ico_print_printer_settings);
        _printSettingsButton.setOnClickListener(_printSettingsButtonOnClickListener);
        currentPrinterLayout.addView(_printSettingsButton);

        /*-Current Printer Layout-*/

        if (_sendEmailOnStart)
        {
            // In PDF mode the printer row is never added and the content is centred.
            mainLayout.setGravity(Gravity.CENTER);
        }
        else
        {
            mainLayout.addView(currentPrinterLayout);
        }

        // Takes the remaining height (weight 1) and stacks the status label, the details toggle
        // and the detail label.
        ScrollPanel scrollPanel = new ScrollPanel(this);
        scrollPanel.setOrientation(LinearLayout.VERTICAL);
        scrollPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mainLayout.addView(scrollPanel);

        /*-INFO 1-*/
        _infoTextLabel = new Label(this);
        _infoTextLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        _infoTextLabel.setPadding(PANEL_PADDING, TOP_PADDING, PANEL_PADDING, TOP_PADDING);
        _infoTextLabel.setGravity(Gravity.CENTER);
        _infoTextLabel.setTextColor(Color.BLACK);
        _infoTextLabel.setTypeface(Typeface.BOLD);
        _infoTextLabel.setTextSize(MESSAGE_TEXT_SIZE);
        _infoTextLabel.setSingleLine(false);
        _infoTextLabel.setEllipsize(TextUtils.TruncateAt.END);
        _infoTextLabel.setText(_sendEmailOnStart ? GENERATING_FILE_TEXT : PRINT_IF_U_WANT_TEXT);

        if (_sendEmailOnStart)
        {
            scrollPanel.setForegroundGravity(Gravity.CENTER);
            _infoTextLabel.setPadding(PANEL_PADDING, TOP_PADDING, PANEL_PADDING, TOP_PADDING);
        }

        scrollPanel.addView(_infoTextLabel);
        /*-INFO 1-*/

        /*-Details BUTTON-*/
        _detailsButton = new Label(this);
        _detailsButton.setVisible(false);
        _detailsButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _detailsButton.setPadding(SIDE_PADDING, SIDE_PADDING, SIDE_PADDING, SIDE_PADDING);
        _detailsButton.setBackgroundColor(CustomColor.LighGrey);
        _detailsButton.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        _detailsButton.setTypeface(Typeface.BOLD);
        _detailsButton.setTextSize(MESSAGE_TEXT_SIZE);
        _detailsButton.setTextValue("Szczegóły");
        // Flips the expanded state, shows or hides the detail text and swaps the arrow icon.
        _detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _detailsOn = !_detailsOn;
                _infoDetailTextLabel.setVisible(_detailsOn);
                setupDetailsLabelIcon();
            }
        });

        // Sets the starting arrow while _detailsOn is still false.
        setupDetailsLabelIcon();

        scrollPanel.addView(_detailsButton);
        /*-Details BUTTON-*/


        /*-INFO 2-*/
        _infoDetailTextLabel = new Label(this);
        _infoDetailTextLabel.setVisible(false);
        _infoDetailTextLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _infoDetailTextLabel.setPadding(PANEL_PADDING, TOP_PADDING, PANEL_PADDING, TOP_PADDING);
        _infoDetailTextLabel.setGravity(Gravity.START);
        _infoDetailTextLabel.setTextColor(Color.BLACK);
        _infoDetailTextLabel.setTypeface(Typeface.BOLD);
        _infoDetailTextLabel.setTextSize(MESSAGE_TEXT_SIZE);
        _infoDetailTextLabel.setSingleLine(false);
        scrollPanel.addView(_infoDetailTextLabel);
        /*-INFO 2-*/

        _bottomButtons.setVisible(!_sendEmailOnStart);
        setActionButtonText(PRINT_BUTTON_TEXT);
        setCancelButtonText(CLOSE_BUTTON_TEXT);

        return mainLayout;
    }

    /**
     * Puts an arrow at the end of the details toggle: arrow_down_grey when expanded, arrow_up_grey
     * when collapsed.
     */
    protected void setupDetailsLabelIcon()
    {
        Drawable buttonDrawable = null;

        if(_detailsOn)
        {
            buttonDrawable = getResources().getDrawable(R.drawable.arrow_down_grey);
        }
        else
        {
            buttonDrawable = getResources().getDrawable(R.drawable.arrow_up_grey);
        }

        _detailsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
    }



    /**
     * Starts a new PrintTask with false, where print() passes true; its step reports also reach
     * handlePrintStepChanged. It is not stored, so finish cannot cancel it.
     */
    private void closeConnection()
    {
        PrintTask printTask = new PrintTask(_onPrintStepChanged);
        printTask.execute(false);
    }

    /**
     * Renders the container into filePath through a PDFPrinter built with parameters (-1, null,
     * PDF). It returns a file Uri only when createPDFFile reports success and null otherwise;
     * sendPDFEmail then sends nothing and the caller records failure.
     */
    private Uri createPDF(String filePath)
        throws Exception
    {
        Uri uri = null;

        IPrinter printer = new PDFPrinter(new PrinterParameters(-1, null, PrinterType.PDF));

        if (PrintManager.getInstance().createPDFFile(printer, this, this, _uniqueContainerId,
            _containerBaseViewId, _componentData, filePath))
        {
            File file = new File(filePath);

            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Makes sure the print cache directory exists and is empty: a missing path is created, and a
     * plain file at that path is deleted and created again as a directory. If no directory can be
     * made, the result is failure. The activity finishes at the end either way.
     */
    private void createPDFAndSendEmail()
    {
        PrintManager.getInstance().clear();

        String dirPath = BinaryFileTools.createFilePath(this, PRINT_CACHE_DIRECTORY, null, null);
        File printCacheDir = new File(dirPath);

        boolean directoryExists = printCacheDir.exists();

        if (!directoryExists)
        {
            directoryExists = printCacheDir.mkdir();
        }
        else if (!printCacheDir.isDirectory())
        {
            printCacheDir.delete();

            directoryExists = printCacheDir.mkdir();
        }

        if (directoryExists)
        {
            try
            {
                // Removes earlier PDFs so the directory holds only the new one; if it throws, the
                // catch below handles the exception and the activity still finishes.
                FileUtils.cleanDirectory(printCacheDir);

                PrintContainer printContainer =
                    (PrintContainer)_componentData.getFirstElement(PRINT_CONTAINER_ENTITY);

                if (printContainer != null)
                {
                    // The file is named after the container, or after DEFAULT_PRINT_FILE_NAME when
                    // the name is null, so an unnamed container gives a file named "print" with
                    // the "pdf" extension in the cache directory.
                    String fileName = printContainer.getName() != null ? printContainer.getName() : DEFAULT_PRINT_FILE_NAME;
                    String filePath = BinaryFileTools.createFilePath(this, fileName, PDF_FILE_EXTENSION,
                        PRINT_CACHE_DIRECTORY);

                    Uri pdfUri = createPDF(filePath);

                    sendPDFEmail(pdfUri, fileName);

                    // The share chooser opens first, and only for a non-null Uri; success then
                    // follows whether a Uri was produced.
                    setSuccess(pdfUri != null);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
        else
        {
            setSuccess(false);
        }

        finish();
    }

    /**
     * Turns one step report into UI state. LoadingPrint through Printing disable the bottom and
     * settings buttons; Finished, Disconnecting and Error enable them, and so does any report that
     * carries an error. The first line of the status is the step's text or its error variant.
     */
    private void handlePrintStepChanged(PrintStepInfo printStepInfo)
    {
        PrintStep printStep = printStepInfo.getPrintStep();

        boolean hasError = printStepInfo.hasError();

        String infoMessage = null;
        String infoDetailMessage = null;

        switch (printStep)
        {
            case LoadingPrint:

                setupButtons(false);
                infoMessage = hasError ? ERROR_LOADING_PRINT_TEXT : LOADING_PRINT_TEXT;

                break;

            case ConnectionCheck:

                setupButtons(false);
                infoMessage = hasError ? ERROR_CONNECTING_TEXT : CONNECTION_CHECK_TEXT;

                break;

            case Connecting:

                setupButtons(false);
                infoMessage = hasError ? ERROR_CONNECTING_TEXT : CONNECTING_TEXT;

                break;

            case PreparingPrint:

                setupButtons(false);
                infoMessage = hasError ? ERROR_PREPARING_PRINT_TEXT : PREPARING_PRINT_TEXT;

                break;

            case Printing:

                setupButtons(false);
                infoMessage = hasError ? ERROR_PRINTING_TEXT : PRINTING_TEXT;

                break;

            case Finished:

                setupButtons(true);
                infoMessage = FINISHED_TEXT;

                break;

            case Disconnecting:

                setupButtons(true);
                infoMessage = hasError ? ERROR_DISCONNECTING_TEXT : DISCONNECTING_TEXT;

                break;

            case Error:

                setupButtons(true);
                infoMessage = ERROR_PRINT_AGAIN_TEXT;

                break;
        }

        // Finished and error reports add a blank line and a retry hint below the first line; for
        // example, ConnectionCheck with an error gives ERROR_CONNECTING_TEXT, an empty line, then
        // ERROR_PRINT_AGAIN_TEXT.
        _builder.setLength(0);
        _builder.append(infoMessage);

        if (hasError)
        {
            setupButtons(true);

            Exception exception = printStepInfo.getException();

            // With no exception attached, a LibraryException carrying the unknown-error text takes
            // its place, so the detail text below is never read from null; it is logged with the
            // step text.
            if (exception == null)
            {
                exception = new LibraryException(ERROR_UNKNOWN_EXCEPTION_TEXT, "PrintingException");
                ExceptionHandler.logException(exception, infoMessage == null ? "Unknown exception" :
                    infoMessage);
            }
            else if(exception.getMessage() == null)
            {
                // An exception without a message is not replaced: a separate LibraryException
                // naming its class is logged, and the original still supplies the detail text
                // below.
                LibraryException noMessageException = new LibraryException(ERROR_UNKNOWN_EXCEPTION_TEXT, "PrintingException" +
                    ". No message exception: " + exception.getClass());
                ExceptionHandler.logException(noMessageException, infoMessage == null ? "Unknown exception" :
                    infoMessage);
            }

            // A LibraryException supplies its description as detail text; any other exception
            // supplies its localized message.
            if(exception instanceof LibraryException)
            {
                LibraryException libEx = (LibraryException)exception;
                infoDetailMessage = libEx.getDescription();
            }
            else
            {
                infoDetailMessage = exception.getLocalizedMessage();
            }

            _builder.append("\n");
            _builder.append("\n");
            _builder.append(ERROR_PRINT_AGAIN_TEXT);
        }
        else if (printStep == PrintStep.Finished)
        {
            _builder.append("\n");
            _builder.append("\n");
            _builder.append(PRINT_AGAIN_TEXT);
        }

        infoMessage = _builder.toString();
        _infoTextLabel.setText(infoMessage);
        _infoDetailTextLabel.setText(infoDetailMessage);
        // Collapses the details on every step, so detail text from an earlier error stays hidden
        // until the toggle is pressed again.
        showDetailsLabel(hasError);

        // The print count is updated only on Finished; a failure there is handled and the message
        // shown stays as it is.
        if (printStep == PrintStep.Finished)
        {
            try
            {
                PrintManager.getInstance().updatePrintsCount();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Re-reads the printer from preferences and makes the next print() hand over the container
     * data again.
     */
    private void initializePrinter()
    {
        _printContainerSet = false;

        PrintManager.getInstance().setPrinterFromPreferences();

        setCurrentPrinterText();
    }

    /**
     * Reports LoadingPrint, which disables the buttons, then loads the print container unless
     * PrintManager already has it. On failure it leaves print mode and reports the same step with
     * the exception, which shows ERROR_LOADING_PRINT_TEXT and enables the buttons again.
     */
    private void loadContainer()
    {
        PrintStepInfo printStepInfo = new PrintStepInfo();
        printStepInfo.setPrintStep(PrintStep.LoadingPrint);

        handlePrintStepChanged(printStepInfo);

        try
        {
            if (!PrintManager.getInstance().isPrintContainerLoaded())
            {
                PrintManager.getInstance().loadPrintContainer();
            }
        }
        catch (Exception ex)
        {
            DisplayMeasure.getInstance().setPrintMode(false);

            printStepInfo.setException(ex);
            handlePrintStepChanged(printStepInfo);
        }
    }

    /**
     * Bluetooth must exist and be on, otherwise an error dialog is shown. With no printer set, the
     * printer is first read from preferences, and settings open if it is still missing. Otherwise
     * it applies the printer properties, hands over the container data once, loads the container
     * and starts the print task.
     */
    private void print()
    {
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            if (!PrintManager.getInstance().isPrinterSet())
            {
                initializePrinter();
            }

            if (PrintManager.getInstance().isPrinterSet())
            {
                PrintManager.getInstance().setPrinterProperties();

                if (!_printContainerSet)
                {
                    PrintManager.getInstance().setPrintContainerData(this, this, _containerId,
                        _uniqueContainerId, _containerBaseViewId, _componentData);

                    _printContainerSet = true;
                }

                loadContainer();

                // loadContainer reports its own failure, so the task starts only when the
                // container is loaded.
                if (PrintManager.getInstance().isPrintContainerLoaded())
                {
                    _printTask = new PrintTask(_onPrintStepChanged);
                    _printTask.execute(true);
                }
            }
            else
            {
                showPrintSettingsActivity();
            }
        }
        else
        {
            showErrorMessage(NO_CONNECTION_TITLE, BLUETOOTH_DISABLED_TEXT);
        }
    }

    /**
     * Does nothing for a null Uri. Otherwise it builds an ACTION_SEND intent with the PDF as the
     * stream and the file name as the subject, and opens a chooser. The MIME type comes from the
     * pdf extension, or application/octet-stream when the platform has no mapping for it.
     */
    private void sendPDFEmail(Uri pdfUri, String fileName)
    {
        if (pdfUri != null)
        {
            Intent intent = null;
            String mime = null;

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mime = mimeTypeMap.getMimeTypeFromExtension(PDF_FILE_EXTENSION);

            if (mime == null)
            {
                mime = DEFAULT_MIME_TYPE;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, fileName);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Lets the app the user picks read the file Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, SHARE_VIA_TEXT));
        }
    }

    /**
     * Shows the current printer's name, or PRINTER_NONE_TEXT when there is none. With a printer,
     * only the choose-printer prompt is replaced by PRINT_IF_U_WANT_TEXT, so a step message stays;
     * without one, the prompt replaces any status.
     */
    private void setCurrentPrinterText()
    {
        String printerText;
        IPrinter printer = PrintManager.getInstance().getCurrentPrinter();

        if (printer != null)
        {
            printerText = printer.getPrinterName();
            _currentPrinterNameLabel.setText(printerText);

            if (_infoTextLabel.getText() != null && _infoTextLabel.getText().toString()
                .compareTo(CHOOSE_PRINTER_TEXT) == 0)
            {
                _infoTextLabel.setText(PRINT_IF_U_WANT_TEXT);
            }
        }
        else
        {
            printerText = PRINTER_NONE_TEXT;
            _currentPrinterNameLabel.setText(printerText);
            _infoTextLabel.setText(CHOOSE_PRINTER_TEXT);
        }

        // The print button follows whether a printer exists, but only while the bottom bar is
        // enabled, so the bar stays disabled while a task disables it.
        if (_bottomButtons.isEnabled())
        {
            _bottomButtons.setActionButtonEnabled(printer != null);
        }
    }

    /**
     * Enables or disables the bottom bar and the settings button together, so neither a new print
     * nor a printer change can start during a running step.
     */
    private void setupButtons(boolean enabled)
    {
        _bottomButtons.setEnabled(enabled);
        _printSettingsButton.setEnabled(enabled);
    }

    /**
     * Shows the details toggle only when asked and always collapses the detail text, resetting the
     * arrow to match.
     */
    private void showDetailsLabel(boolean visible)
    {
        _detailsButton.setVisible(visible);
        _infoDetailTextLabel.setVisible(false);
        _detailsOn = false;
        setupDetailsLabelIcon();

    }



    /**
     * Reuses one dialog: the first call creates it with the title and message, and later calls
     * only update them; any failure goes to ExceptionHandler.
     */
    private void showErrorMessage(String title, String message)
    {
        try
        {
            if (_messaDialog == null)
            {
                _messaDialog = new MessageDialog();
                _messaDialog.createDialog(this, title, message);
                _messaDialog.setCancelButtonText(CLOSE_BUTTON_TEXT);
            }
            else
            {
                _messaDialog.setDialogTitle(title);
                _messaDialog.setMessage(message);
            }

            _messaDialog.showDialog();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Disconnects and clears the current printer before the settings screen opens, so the choice
     * starts from no printer; a disconnect failure is handled and settings still open. The next
     * focus gain shows the new choice through setCurrentPrinterText.
     */
    private void showPrintSettingsActivity()
    {
        try
        {
            if (PrintManager.getInstance().getCurrentPrinter() != null)
            {
                PrintManager.getInstance().getCurrentPrinter().disconnect();
                PrintManager.getInstance().setPrinter(null);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        IApplication app = (IApplication)getApplication();
        app.showPrinterSettingsActivity();
    }
}
