/*
 * Shows a searchable single-choice dialog of users and remembers the login of the one picked.
 * setUserList sorts the given users with UserIdentityComparator and turns each into a row. The
 * row's display text shows the user's names and full login, and its value holds the login.
 * Selecting a row stores that login, then fires a listener that carries no data. The caller must
 * therefore read getSelectedUserLogin from inside the callback. The constructor creates the
 * dialog, so setUserList should be called before show to give it rows.
 */
package neon.core.synchronize;

import android.content.Context;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserChoiceListDialog
{
	/**
	 * Resolved once per instance with the given text as fallback; setTitle can override it.
	 */
	private String TitleText = Dictionary.getInstance().translate("05e01063-b0ca-4da7-aa2b-7aa16c3485ba", "Wybierz użytkownika", ContextType.UserMessage);

	private ChoiceListCustomDataSourceDialog _choiceDialog;
	
	/**
	 * Null until the first selection; never cleared afterwards.
	 */
	private String _selectedUserLogin;
	
	private OnUserIdentityChoosed _onUserIdentityChoosed;
	
	private List<UserIdentity> _users;
	
	private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{			
			ChoiceListRow selectedRow = _choiceDialog.getSelectedItem();
			
			// The cast holds because createRow always puts the login string in the row value.
			_selectedUserLogin = (String)selectedRow.getValue();
			
			// The listener gets no argument; it is expected to call getSelectedUserLogin.
			if(_onUserIdentityChoosed != null)
				_onUserIdentityChoosed.userChoosed();
		}
	};
	
	/***
	 * Konstruktor klasy
	 * @param context
	 */
	public UserChoiceListDialog(Context context) throws Exception
	{
		initialize(context);
	}
	
	public String getSelectedUserLogin()
	{
		return _selectedUserLogin;
	}
	
	/***
	 * Ustawienie tekstu na przycisku "OK"
	 * @param text
	 */
	public void setActionButtonText(String text)
	{
		_choiceDialog.setChoiceActionText(text);
	}
	
	/***
	 * Ustawienie tekstu na przycisku "Anuluj"
	 * @param text
	 */
	public void setCancelButtonText(String text)
	{
		_choiceDialog.setChoiceCancelText(text);
	}

	/***
	 * Ustawienie listenera
	 * @param onUserIdentityChoosed
	 */
	public void setOnUserIdentityChoosed(OnUserIdentityChoosed onUserIdentityChoosed)
	{
		_onUserIdentityChoosed = onUserIdentityChoosed;
	}
	
	/***
	 * Ustawienie tekstu tytulu dialogu
	 * @param title
	 */
	public void setTitle(String title) throws Exception
	{
		_choiceDialog.setChoiceDialogTitle(title);
	}
	
	/**
	 * The given list is kept and sorted in place, so the caller's list order changes; null
	 * produces an empty dialog.
	 */
	public void setUserList(List<UserIdentity> items)
	{
		_users = items;
		fillListWithData();
	}
	
	/***
	 * Wyswietlenie okienka dialogowego
	 */
	public void show() throws Exception
	{		
		_choiceDialog.showList();
	}
	
	/**
	 * Example: last name Lee, first name Ann and full login ann.lee give the two-line display "Lee
	 * Ann" then "ann.lee", while the login is kept as the row value.
	 */
	private ChoiceListRow createRow(int id, UserIdentity userIdentity) 
	{	
		String value = userIdentity.getLogin();
		
		StringBuilder displayValue = new StringBuilder();
		displayValue.append(userIdentity.getLastName());
		displayValue.append(" ");
		displayValue.append(userIdentity.getFirstName());
		displayValue.append("\n");
		displayValue.append(userIdentity.getFullLogin());
		
		ChoiceListRow result = new ChoiceListRow(id, displayValue.toString(), value);
		return result;
	}
	
	/***
	 * Uzupelnia ChoiceList danymi
	 */
	private void fillListWithData()
	{
		List<ChoiceListRow> choiceRows = new ArrayList<ChoiceListRow>();
		
		if(_users != null) 
		{
			// Ids are positions after sorting, 0 to n-1, so they are not stable identifiers across
			// calls.
			int id = 0;
			
			Collections.sort(_users, new UserIdentityComparator());
			
			for(UserIdentity user : _users)
			{
				ChoiceListRow row = createRow(id, user);
				choiceRows.add(row);
				id++;
			}
		}
		
		// Replaces any earlier rows on every call.
		_choiceDialog.setDataSource(choiceRows);
	}
	
	/***
	 * Inicjalizacja dialogu ChoiceList
	 * @throws Exception
	 */
	private void initUserListDialog(Context context) throws Exception
	{
		_choiceDialog = new ChoiceListCustomDataSourceDialog(context);
		//Wybor pojedynczy
		_choiceDialog.setChoiceMode(1);
		_choiceDialog.setOnSelectedValues(_selectedChanged);
		_choiceDialog.setEnableSearch(true);
		_choiceDialog.setEnableSingleSelector(true);
		_choiceDialog.setChoiceDialogTitle(TitleText);
	}
	
	/***
	 * Inicjalizacja klasy UserChoiceListDialog
	 * @param context
	 * @throws Exception
	 */
	private void initialize(Context context) throws Exception
	{
		initUserListDialog(context);
	}
}
