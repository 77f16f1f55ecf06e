package zallatia.controls.wizard;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.events.OnSingleItemClickListener;
import zallatia.controls.multirowlist.TouchSlidingDrawer;

import java.util.Collection;
import java.util.List;

/**
 * Komponent wyœwietaj¹cy listê b³êdów
 * 
 */
public class ErrorListPanel extends LinearLayout
{
	/** Drawer, w ktorym umieszczona jest lista. */
	private final TouchSlidingDrawer _drawer;
	/** Obsluga zdarzenia wybrania bledu. */
    private OnErrorItemSelected _errorItemSelected ;
	/** Lista bledow. */
	private ListView _errorList;
	/** Adapter do listy. */
	private ErrorListAdapter _adapter;
	
	/** Listener zdarzenia klikniecia na ListView. */
	private final AdapterView.OnItemClickListener _itemClickListener = new OnSingleItemClickListener()
	{
		/**
		 * Funkcja wywolywana po kliknieciu elementu listy.
		 * @param parent Za³¹cznik do widoku, na który przekazywane jest zdarzenie.
		 * @param view Widok, na którym zosta³o wywo³ane zdarzenie.
		 * @param position Pozycja na adapterze, dla której wywo³ane zostalo zdarzenie.
		 * @param id Id wiersza z listy, dla którego wywo³ane zosta³a akcja.
		 */
		@Override
		public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try 
			{
				// Each row view carries its ErrorItem as its tag. A row without one makes the
				// calls below throw, and the catch at the end reports it.
				ErrorItem ev = (ErrorItem)view.getTag();
	
				// The drawer is closed first, so the control the error points at is uncovered
				// before it gets focus or its error handling runs.
				_drawer.setOpen(false, true);
				
				View control = ev.getControl();
				
				//jezeli jest jakas obsluga bledu to wykonaj ja a w przeciwnym wypadku ustaw focus na kontrolce
				if ( (control instanceof IValidationInfoSupport) )
				{
					IValidationInfoSupport controlItem = (IValidationInfoSupport)control;
					// Controls with their own error handling get onError only when visible and
					// enabled. Otherwise nothing happens, and there is no focus fallback.
					boolean isVisible = ((IValidationInfoSupport)control).isVisible();
					boolean isEnabled = control.isEnabled();
					
					if(isVisible && isEnabled)
					{
						controlItem.onError(ev.getAdditionalInfo());
					}					
				}
				else
				{
					// Plain views take focus only when enabled.
					if (control.isEnabled())
					{
						control.requestFocus();
					}
				}
				//dodatkowa obsluga bledu funkcja uzytkownika
				if(_errorItemSelected != null)
				{
					_errorItemSelected.selected(ev);
				}
			} 
			catch (Exception ex) 
			{
				// Any exception here, including one from the user listener, is reported and not
				// rethrown.
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	/** Tryb wyswietlania ikon obok kontrolek z bladami. */
	private boolean _showItemIcons = true;
	
	/**
	 * Konstruktor.
	 * @param context Kontekst.
	 * @param drawer Drawer, ktory jest zamykany po wybraniu bledu.
	 */
	public ErrorListPanel(Context context, TouchSlidingDrawer drawer)
	{
		super(context);
		
        setOrientation(VERTICAL);
		_drawer = drawer;
		initialize(context);
	}
	
	/**
	 * Metoda dodaje na wskazane miejsce listê b³êdów.
	 * @param errors Lista b³êdów do dodania.
	 * @param index Indeks, na którym maj¹ byæ dodane elementy.
	 */
	public void addItemsAtIndex(List<ErrorItem> errors, int index)
	{
		List<ErrorItem> oldErrors = _adapter.getItems();
		
		// An index inside the list inserts there. Any other index appends. With 3 items, index 1
		// inserts before the second item, while index 3 or -1 appends.
		if(index > -1 && index < oldErrors.size())
		{
			oldErrors.addAll(index, errors);
		}
		else
		{
			oldErrors.addAll(errors);
		}
	}
	
	/**
	 * Do³¹cza elementy do b³êdu z kontrolki.
	 * @param cntr Kontrolka.
	 * @param controlText Nagwe³ek b³êdu.
	 * @param text Opis b³êdu.
	 */
	public void appendToList(View cntr, String controlText, String text)
    {
		_adapter.addItem(cntr, controlText, text);
	}
	
	public void appendToList(int errorId, View cntr, String controlText, String text, Object additionalInfo)
    {
		_adapter.addItem(cntr, errorId, controlText, text, additionalInfo);
	}
	
	/** Rozpoczêcie dopisywania b³êdów do listy.*/
	public void beginAppendToList()
    {
		// This empties the list. Nothing is redrawn until endAppendToList notifies the adapter.
		_adapter.clearItems();
	}
	
	/**
	 * Czysci bledy o podanym id
	 * @param errorID Id usuwanego bledu.
	 * @return Para zawierajaca wiadomosc o skasowanym errorze.
	 */
	public Pair<Integer, Integer> clearItemsById(int errorID)
	{
		return _adapter.clearItemsById(errorID);
	}
	
	/** Zakoñczenie dopisywania b³êdów do listy.*/
	public void endAppendToList()
    {
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Zwraca error item z adaptera.
	 * @param pos Pozycja.
	 * @return Obiekt typu ErrorItem.
	 */
	public ErrorItem getErrorItem(int pos)
	{
		// A position at or past the count gives null.
		ErrorItem ret = _adapter.getCount() > pos ? (ErrorItem)_adapter.getItem(pos) : null;
		
		return ret;
	}
	
	/**
	 * Zwraca pozycje w adapterze dla zadanego itema.
	 * @param item Obiekt typu ErrorItem.
	 * @return Numer pozycji.
	 */
	public int getErrorItemPosition(ErrorItem item)
	{
		int ret = _adapter.getErrorItemPosition(item);
		
		return ret;
	}
	
	/**
	 * Zwraca liste obiektow ErrorItem.
	 * @return Lista obiektow ErrorItem.
	 */
	public List<ErrorItem> getErrorItems()
	{
		return _adapter.getItems();
	}
	
	/**
	 * Zwraca liczbe bledow znajdujaca sie na liscie.
	 * @return Liczba bledow.
	 */
	public int getErrorsCount()
	{
		return _adapter.getCount();
	}
	
	/**
	 * OdŒwie¿a listê z elementami.
	 * @param controls Kontrolki zawieraj¹ce b³êdy.
	 */
	public void refreshList(List<IValidationInfoSupport> controls) throws Exception
	{
		// Each refresh rebuilds the list from scratch and applies the current icon mode.
		_adapter.clearItems();
		_adapter.setShowIcons(_showItemIcons);
		
		for (int i = 0; i < controls.size(); i++)
		{
			IValidationInfoSupport control = controls.get(i);
			
			// Every entry in controls must also be a View, or this cast throws.
			View positiveControlForError = (View)control;
			
			List<PropertyValidation> valInfoItems = control.getValidationInfo();
			
			if (valInfoItems != null)
			{
				for (PropertyValidation controlValidationInfos : valInfoItems)
				{
					// For each PropertyValidation, the label starts again from the owning
					// control's label.
					String labelText = null;
					positiveControlForError = (View)control;
					
					if (control instanceof IControlExtensionSupport)
					{
						IControlExtensionSupport controlExt = (IControlExtensionSupport)control;
						labelText = controlExt.getLabelText();
					}
					
					// kontrolka wskazana w PropertyValidation ma pierwszenstwo, wraz z jej etykieta
					IControl localControl = controlValidationInfos.getControl();
					
					if (localControl != null)
					{
						// This applies to this entry only. Later PropertyValidations of the same
						// control without their own control go back to the owning control.
						positiveControlForError = (View)localControl;
						
						if (localControl instanceof IControlExtensionSupport)
						{
							IControlExtensionSupport controlCntrlExt = (IControlExtensionSupport)localControl;
							
							String tmpLabelText = controlCntrlExt.getLabelText();
							
							// A null label on the specific control keeps the owning control's
							// label.
							if (tmpLabelText != null)
							{
								labelText = tmpLabelText;
							}
						}
					}
					
					Collection<ValidationInfo> validationInfoCollection = controlValidationInfos.getValidationInfoCollection();
					for (ValidationInfo validationInfo : validationInfoCollection)
					{
						ValidationType validationType = validationInfo.getValidationType();
						
						// Only Error entries are listed. Other validation types are ignored.
						if (validationType.equals(ValidationType.Error))
						{
							_adapter.addItem(positiveControlForError, labelText, validationInfo.getMessage());
						}	
					}			
				}
			}
		}
		// The adapter is notified once, after the whole rebuild.
		_adapter.notifyDataSetChanged();
	}
	
	public void setClickable(boolean clickable)
	{
		super.setClickable(clickable);
		
		this._errorList.setClickable(false);
	}
	
	/**
	 * Ustawia nasluche na zdarzenie wybrania elementu b³êdu.
	 * @param errorItemSelected Listener zdarzenia wybrania elementu.
	 */
	public void setOnErrorItemSelected(OnErrorItemSelected errorItemSelected)
	{
		_errorItemSelected = errorItemSelected;
	}

	/**
	 * Ustawia tryb wyswitlania ikon obok kontrlk z bledami.
	 * @param enable true lub false. 
	 */
	public void setShowItemIcons(boolean enable)
	{
		_showItemIcons = enable;
	}
	
	/** Aktualizuje widocznoœæ komponentu. */
    public void updateVisibility()
    {
    	int errorsCount = _adapter.getCount();
    	
    	// GONE, unlike INVISIBLE, makes the empty panel take no space.
    	setVisibility(errorsCount > 0 ? View.VISIBLE : View.GONE);
    }
	
	/**
	 * Inicjalizuje komponent.
	 * @param context Kontekst.
	 */
	private void initialize(Context context)
	{
		_errorList = new ListView(context); 
		_errorList.setCacheColorHint(CustomColor.ErrorListBackground);
		_errorList.setBackgroundColor(CustomColor.ErrorListBackground);
		_errorList.setOnItemClickListener(_itemClickListener);
		ShapeDrawable differentDrawable = new ShapeDrawable(new RectShape());
		differentDrawable.getPaint().setColor(CustomColor.ErrorsListDividerLine);
		_errorList.setDivider(differentDrawable);
		// The divider is a one-pixel line in the divider colour.
		_errorList.setDividerHeight(1);
		
		_adapter = new ErrorListAdapter(getContext());
		_errorList.setAdapter(_adapter);
		
		addView(_errorList);
	}
}
