/*
 * Fetches the language list from the server with a NetworkTask and lets the user pick one,
 * reporting the result on the event bus. A ShowLanguageChoiceDialogEvent copies its options into
 * fields and calls show(). If a connection exists, show() displays progress, cancels any running
 * fetch and starts a new one. On success the response handler either fills and shows the list, or,
 * for a single language when showing is not forced, posts a skip or a LanguageChosenEvent
 * directly. On failure it posts an error dialog event whose retry button calls show() again.
 * _context must implement IActivity, and free() unregisters from the bus.
 */
package neon.core.synchronize.language;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import zallatia.common.Connectivity;
import zallatia.common.IActivity;
import zallatia.common.exception.LibraryException;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.List;

import neon.core.synchronize.NetworkTask;
import neon.core.synchronize.OnWebServiceResponse;
import neon.core.synchronize.shared.ShowErrorDialogEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Dialog do wyboru jêzyka.
 * 
 */
public class LanguageChoiceDialog {
	
	private static final String PLEASE_WAIT_TEXT = "Please wait";
	
	private static final String ERROR_TEXT = "Error";
	
	private static final String TRY_AGAIN_TEXT = "Try again";
	
	private static final String READY_TEXT = "Ready";

	private static final String SKIP_TEXT = "Skip";

	/**
	 * Decides whether the skip button is visible; it is applied again each time the list is filled
	 * or shown, so a later event can change it.
	 */
	private boolean _enableCancel;

	
	/**
	 * Tytu³ dialogu.
	 */
	private static final String LANGUAGE_CHANGE_DIALOG_TITLE ="Select language";
	
	/**
	 * Odwo³anie do kontekstu aktywnoœci lub formularza.
	 */
	private final Context _context;

	/**
	 * Created lazily by getLanguageChoiceDialog and reused for every later show.
	 */
	private ChoiceListCustomDataSourceDialog _languageChoiceDialog;
	
	/**
	 * The fetch in progress; the response handler reads the language list from this field, so it
	 * must still refer to the task that answered.
	 */
	private NetworkTask _languageListTask;
	
	private boolean _showIfOnlyOne;
	
	private boolean _skipIfOne;
	
	/**
	 * Reset to 0 before each fetch and set from the response, then passed on in every
	 * LanguageChosenEvent.
	 */
	private int _languageCount;
	
	private OnSelectedChanged _languageSelectedChanged = new OnSelectedChanged() {
		
		@Override
		public void selectedChanged() throws Exception {
			ChoiceListRow selectedRow =_languageChoiceDialog.getSelectedItem();
			// The row value holds the server's language id, while the row id is only its position
			// in the list.
			Integer languageId = (Integer)selectedRow.getValue();
			
			handleLanguageSelected(languageId);
		}
	};

	private View.OnClickListener _onCancelClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleSkipLanguageChoice();
		}
	};
	
	
	/**
	 * Konstruktor klasy.
	 * 
	 * @param context Kontekst aktywnoœci.
	 * @throws Exception Wyj¹tek ten zostanie zg³oszony w przypadku b³êdu. 
	 */
	public LanguageChoiceDialog(final Context context) throws Exception {
		_context = context;

		EventBus.getDefault().register(this);
	}

	/**
	 * Ustawienie, czy w dialogu dostępny jest przycisk pominięcia wyboru.
	 * @param enable
	 */
	public void enableCancel(boolean enable){
		_enableCancel = enable;
	}

	public void free(){
		EventBus.getDefault().unregister(this);
	}

	@Subscribe()
	public void onEvent(ShowLanguageChoiceDialogEvent showLanguageChoiceDialogEvent){
		// The options are stored before show() because the asynchronous response handler reads
		// them later.
		setShowIfOnlyOne(showLanguageChoiceDialogEvent.isShowIfOnlyOne());
		setSkipIfOne(showLanguageChoiceDialogEvent.isSkipIfOne());
		enableCancel(showLanguageChoiceDialogEvent.isEnableCancel());
		show();
	}
	
	/**
	 * Ustawienie, czy dialog ma zawsze siê pojawiaæ.
	 * @param showIfOnlyOne
	 */
	public void setShowIfOnlyOne(final boolean showIfOnlyOne){
		_showIfOnlyOne = showIfOnlyOne;
	}
		
	/**
	 * Ustawienie, czy wybór ma zostać pominięty, jeśli jest tylko jeden język.
	 * @param skipIfOne
	 */
	public void setSkipIfOne(final boolean skipIfOne){
		_skipIfOne = skipIfOne;
	}

	/**
	 * Pokazanie dialogu.
	 */
	public void show() {
		// Without a connection nothing is displayed and no event is posted.
		boolean isConnection = Connectivity.isConnected(_context, true);
		if (isConnection) {
			setProgressVisible(true);
			// Cancelling the earlier fetch makes sure only the newest request feeds the dialog.
			if(_languageListTask != null){
				_languageListTask.cancel(true);
				_languageListTask = null;
				
			}
			_languageCount = 0;
			_languageListTask = new NetworkTask(_onLanguageListWebServiceResponse, true);
			_languageListTask.execute(NetworkTask.TaskType.LanguageChange);
		}
	}

	
	/**
	 * Zapisanie listy jêzyków z serwera do obiektu dialogu.
	 * @param languageList Lista jêzyków z serwera
	 * @throws Exception Wyst¹pi³ b³¹d
	 */
	private void fillListWithData(final List<Pair<Integer, String>> languageList) throws Exception {
		ChoiceListCustomDataSourceDialog languageChoiceDialog = getLanguageChoiceDialog();
		languageChoiceDialog.setChoiceActionText(READY_TEXT);
		languageChoiceDialog.setChoiceCancelText(SKIP_TEXT);
		languageChoiceDialog.setChoiceCancelButtonVisible(_enableCancel);
		List<ChoiceListRow> dataSource = new ArrayList<>();
		// For example, languages (7,"en") and (3,"pl") give row id 0 with value 7 and row id 1
		// with value 3.
		int id = 0;
		for(final Pair<Integer, String> language : languageList){
			Integer languageId = language.first;
			String laguageName = language.second;
			ChoiceListRow row = new ChoiceListRow(id++, laguageName, languageId);
			dataSource.add(row);
		}
		languageChoiceDialog.setDataSource(dataSource);
	}
	
	
	/**
	 * Ponowienie pobrania listy jêzyków po b³êdzie.
	 */
	private OnClickListener _tryAgainListener = new OnClickListener() {
		                       
		@Override
		public boolean onClick(View v) {
			show();
			return true;
		}
	};
	
	/**
	 * Reakcja na odpowiedŸ zawieraj¹c¹ listê jêzyków z serwera.
	 */
	private OnWebServiceResponse _onLanguageListWebServiceResponse = new OnWebServiceResponse() {
		
		@Override
		public void onOk() throws Exception {
			setProgressVisible(false);
			List<Pair<Integer, String>> languageList = _languageListTask.getLanguageList();
			_languageCount = languageList.size();

			// With zero or several languages the list is always shown; an empty result still opens
			// an empty list. For example, with one language of id 5 and both flags false, this
			// posts LanguageChosenEvent(5, 1) and shows no list.
			if(_languageCount != 1 || _showIfOnlyOne){
				fillListWithData(languageList);
				showList();
			}
			else {
				Pair<Integer, String> languageItem = languageList.get(0);
				Integer languageId = languageItem.first;
				if(_skipIfOne){
					handleSkipLanguageChoice();
				}
				else {
					handleLanguageSelected(languageId);
				}
			}
		}

		
		@Override
		public void onError(String errorMessage, Integer errorType) throws Exception {
			// Progress is dismissed before the error dialog is requested so the two do not
			// overlap.
			setProgressVisible(false);

			EventBus.getDefault().post(new ShowErrorDialogEvent(ERROR_TEXT, errorMessage, TRY_AGAIN_TEXT, _tryAgainListener));

		}
	};
	
	
	/**
	 * Builds and configures the dialog once and returns the same instance on later calls.
	 */
	private ChoiceListCustomDataSourceDialog getLanguageChoiceDialog() throws Exception {
		if (_languageChoiceDialog == null) {

			// Inicjalizacja dialogBox'a dla wyboru u¿ytkownika
			_languageChoiceDialog = new ChoiceListCustomDataSourceDialog(_context);
			_languageChoiceDialog.setChoiceDialogTitle(LANGUAGE_CHANGE_DIALOG_TITLE);
			_languageChoiceDialog.setChoiceMode(1);
			_languageChoiceDialog.setOnSelectedValues(_languageSelectedChanged);
			_languageChoiceDialog.setOnCancelClickedListener(_onCancelClickedListener);
			_languageChoiceDialog.setEnableConfirmationMode(true);
			_languageChoiceDialog.setChoiceActionText(READY_TEXT);
			_languageChoiceDialog.setChoiceCancelText(SKIP_TEXT);

		}
		return _languageChoiceDialog;
	}

	private void handleLanguageSelected(final Integer languageId) throws LibraryException {
		LanguageChosenEvent languageChosenEvent = new LanguageChosenEvent(languageId, _languageCount);
		EventBus.getDefault().post(languageChosenEvent);
	}
	
	private void handleSkipLanguageChoice(){
		EventBus.getDefault().post(new SkipLanguageChoiceEvent());
	}
	
	private void setProgressVisible(final boolean visible) {
		// Throws ClassCastException if the context passed to the constructor does not implement
		// IActivity.
		IActivity activity = (IActivity) _context;
		if (visible) {
			activity.showProgress(null, PLEASE_WAIT_TEXT);
		} else {
			activity.dismissProgress();
		}
	}
	
	private void showList() throws Exception {
		ChoiceListCustomDataSourceDialog languageChoiceDialog = getLanguageChoiceDialog();
		languageChoiceDialog.setChoiceCancelButtonVisible(_enableCancel);
		languageChoiceDialog.showList();
	}
}
