/*
 * Shows a searchable single-choice dialog listing the synchronization servers held by an
 * ISynchronizationManager, and passes the user's pick back to that manager. The constructor reads
 * the manager's current server and builds the rows, marking the current one selected. A row named
 * TouchDev is pinned first and the rest are sorted ascending. When a row is chosen, its id is
 * matched against the manager's servers. The match goes into _selectedServer, is handed to the
 * manager and saved, and the optional listener is then notified.
 */
package neon.core.synchronize;

import android.content.Context;

import zallatia.common.SortDirection;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.choicelist.ChoiceListRowComparator;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SynchronizationConfigDialog 
{
	/**
	 * Row name that is pinned to the top of the list; matched with an exact, case-sensitive
	 * equals.
	 */
	private static final String TouchDevDBName = "TouchDev"; 
	
	/**
	 * Resolved through the dictionary once per instance, with the given text as fallback; setTitle
	 * can override it after construction.
	 */
	private String TitleText = Dictionary.getInstance().translate("5dd2e66b-036a-437e-af9e-79435d093f2b", "Wybierz system.", ContextType.UserMessage);
					
	/**
	 * Local copy of the choice, read from the manager while the list is built, replaced on every
	 * selection and nulled by clearConfig.
	 */
	private SynchronizationServerInfo _selectedServer;
	
	private OnSynchronizationServerSet _serverSetListener;
	
	private ChoiceListCustomDataSourceDialog _choiceDialog;
	
	private final ISynchronizationManager _synchronizationServerList;
	
	/**
	 * Selection path: row id to getServerById to savePreferences. If no server carries that id,
	 * null is stored and saved.
	 */
	private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{			
			ChoiceListRow selectedRow = _choiceDialog.getSelectedItem();
			int systemId = selectedRow.getId();
			_selectedServer = getServerById(systemId);
			savePreferences();
		}
	};
	
	/***
	 * Konstruktor klasy
	 * @param context
	 */
	public SynchronizationConfigDialog(Context context, ISynchronizationManager synchronizationServerList) throws Exception
	{
		// Must be assigned before initialize, because building the rows iterates this manager.
		_synchronizationServerList = synchronizationServerList;
		initialize(context);
	}
	
	/***
	 * Czysci aktualna konfiguracje
	 */
	public void clearConfig()
	{
		// Unlike savePreferences, this neither calls save on the manager nor notifies the
		// listener.
		_synchronizationServerList.setSelectedServer(null);
		_selectedServer = null;
	}
	
	/**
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
	 * Ustawienie listenera OnSynchronizationServerSet
	 * @param listener
	 */
	public void setOnSynchServerSet(OnSynchronizationServerSet listener)
	{
		_serverSetListener = listener;
	}
	
	/***
	 * Ustawienie tekstu tytulu dialogu
	 * @param title
	 */
	public void setTitle(String title) throws Exception
	{
		_choiceDialog.setChoiceDialogTitle(title);
	}
	
	/***
	 * Wyswietlenie okienka dialogowego
	 */
	public void show() throws Exception
	{		
		_choiceDialog.showList();
	}
	
	/***
	 * Wczytuje poprzednie ustawienia dla aplikacji
	 */
	protected void loadPreferences() 
	{
		// Overwrites the local choice with whatever the manager currently reports.
		_selectedServer = _synchronizationServerList.getSelectedServer();
	}	
	
	/**
	 * Order matters: the manager gets the value before save runs, and the listener fires only
	 * after saving, receiving the same object (possibly null).
	 */
	protected void savePreferences() throws Exception 
	{
		//Przekazuje aktualne ustawienia do obsluzenia przez SynchronizationServerList
		_synchronizationServerList.setSelectedServer(_selectedServer);
		
		_synchronizationServerList.save();
		
		if(_serverSetListener != null)
			_serverSetListener.serverSet(_selectedServer);
	}
	
	/**
	 * Linear scan that stops at the first id match, so with ids 3, 7, 7 a lookup of 7 returns the
	 * first 7; returns null when nothing matches.
	 */
	private SynchronizationServerInfo getServerById(int id)
	{
		SynchronizationServerInfo result = null;
		
		Iterator<SynchronizationServerInfo> iterator = _synchronizationServerList.iterator();
		
		while(iterator.hasNext() && result == null)
		{
			SynchronizationServerInfo server = iterator.next();
			int systemId = server.getId();
			if(systemId == id)
				result = server;
		}
		
		return result;
	}
	
	private void initialize(Context context) throws Exception
	{
		// The dialog is fully configured, including the selection callback, before the rows are
		// given to it as the last step.
		_choiceDialog = new ChoiceListCustomDataSourceDialog(context);
		//Wybor pojedynczy
		_choiceDialog.setChoiceMode(1);
		_choiceDialog.setOnSelectedValues(_selectedChanged);
		_choiceDialog.setEnableSearch(true);
		_choiceDialog.setChoiceDialogTitle(TitleText);
		_choiceDialog.setEnableSingleSelector(true);		
		
		List<ChoiceListRow> databaseList = initializeDatabaseList();
		_choiceDialog.setDataSource(databaseList);
	}
	
	private List<ChoiceListRow> initializeDatabaseList()
	{
		//Pobieranie domyslnje systemu
		_selectedServer = _synchronizationServerList.getSelectedServer();
		
		// Preselection is done by name, so a null selection leaves every row unselected.
		String selectedServerName = _selectedServer == null ? null : _selectedServer.getName();
		
		//Pobieranie wszystkich serwerow
		List<ChoiceListRow> choiceListRows = new ArrayList<ChoiceListRow>();
		Iterator<SynchronizationServerInfo> iterator = _synchronizationServerList.iterator();
		int touchDevRecordIndex = -1;
		ChoiceListRow touchDevRecord = null;
		
		while(iterator.hasNext())
		{
			SynchronizationServerInfo server = iterator.next();
			String name = server.getName();
			
			int id = server.getId();
			
			ChoiceListRow row = new ChoiceListRow(id, name);
						
			if(selectedServerName != null)
			{
				// Any server whose name equals the selected one is marked, so duplicate names
				// would mark several rows.
				if(selectedServerName.equals(name))
					row.setSelected(true);
			}
			
			// Overwritten on each match, so if several rows are named TouchDev only the last is
			// pinned and the others are sorted normally.
			if(name.equals(TouchDevDBName))
				touchDevRecordIndex = choiceListRows.size();
			
			choiceListRows.add(row);		
		}
		
		// Example: names B, TouchDev, A give index 1. That row is removed, A and B are sorted, and
		// TouchDev is reinserted at 0, giving TouchDev, A, B.
		if(touchDevRecordIndex != -1)
		{
			touchDevRecord = choiceListRows.get(touchDevRecordIndex);
			choiceListRows.remove(touchDevRecordIndex);
		}
		
		Collections.sort(choiceListRows, new ChoiceListRowComparator(SortDirection.Ascending));
		
		if(touchDevRecord != null)
			choiceListRows.add(0, touchDevRecord);
		
		return choiceListRows;
	}
}
