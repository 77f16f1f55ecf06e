/*
 * A clickable image that opens a ChoiceListDialog for picking rows from a data source. The dialog
 * is created once in initialize, and the data source, mappings, choice mode, title, selection and
 * listener calls are passed straight through to it. An optional Label given to the constructor
 * shows the chosen text through setDisplayValue and getDisplayValue. Clicks and validation errors
 * both lead to handleClick, which shows the list and asks the parent to focus this button.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

public class ChoiceButton extends ImageView implements IValidationInfoSupport, IBindingSupport 
{
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    private Label _descriptionLabel;
    private ChoiceListDialog _dialog;

	/**
	 * Wraps handleClick so that its failures reach ExceptionHandler instead of leaving the click
	 * callback.
	 */
	private OnClickListener _clickListener = new OnClickListener() 
    {
        @Override
        public void onClick(View view) 
        {
            try 
            {
            	handleClick();
            } 
            catch (Exception ex) 
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    public ChoiceButton(Context context) 
    {
        super(context);
        this.initialize(context);
    }

    public ChoiceButton(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.initialize(context);
    }

    public ChoiceButton(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        this.initialize(context);
    }
    
    /**
     * Only this constructor sets a description label; with the other constructors
     * _descriptionLabel stays null.
     */
    public ChoiceButton(Context context, Label label)
    {
    	super(context);
    	this.initialize(context);
    	_descriptionLabel = label;
    }

	@Override
	public void addBinding(Binding binding) 
	{
		// TODO should be implemented		
	}

	@Override
	public void afterLostFocus() 
	{
		// TODO should be implemented
	}

	@Override
	public void clearBindings() 
	{
		// TODO should be implemented		
	}
	
	/**
	 * Every delegating method relies on the dialog created in initialize, which each constructor
	 * calls.
	 */
	public IDataSource getDataSource()
	{
		return _dialog.getDataSource();
	}	

	@Override
	public List<Binding> getBindings() 
	{		
		return null;
	}
	
	public void setDataSource(IDataSource dataSource)
	{
		_dialog.setDataSource(dataSource);
	}
	
	public ChoiceListDialog getDialog()
	{
		return _dialog;
	}

	public String getDisplayValue()
	{
        CharSequence valueText;
        String result = null;
        
		// The result is null when there is no label or the label has no text.
		if (_descriptionLabel != null && _descriptionLabel.getText() != null)
			valueText = _descriptionLabel.getTextValue();
		else
			valueText = null;

		if (valueText != null)
			result = valueText.toString();

		return result;
	}
	
	/**
	 * Metoda ustawia DisplayValue
	 * @param value String
	 * @throws Exception
	 */
	public void setDisplayValue(String value) throws Exception
	{
		// Needs the label from the Label constructor. Null hides the label with GONE; any other
		// value, including "", shows it.
		int visibility;
	    
		if (value != null)
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;

		_descriptionLabel.setVisibility(visibility);

		_descriptionLabel.setTextValue(value);
	}

	@Override
	public PropertyChangeHandler getPropertyHandler()
	{
		return _propertyChangeHandler;
	}

	/**
	 * Pobiera aktualnie zaznaczony obiekt
	 * @return Obiekt wiersza
	 * @throws LibraryException
	 */
	public DataRow getSelectedItem() throws LibraryException
	{
		return _dialog.getSelectedItem();
	}

	/**
	 * Metoda ustawia zaznaczony obiekt
	 * @param value Value
	 * @throws NumberFormatException
	 */
	public void setSelectedItem(Integer value) throws NumberFormatException
	{
		_dialog.setSelectedItem(value);
	}

	 /**
     * Metoda zwraca zaznaczone wiersze
     * @return Obiekty wierszy
     */
   	public List<DataRow> getSelectedItems()
   	{
   		return _dialog.getSelectedItems();
   	}

	/**
	 * Metoda ustawia zaznaczone wiersze
	 * @param selectedItems Identyfikatory wierszy
	 * @throws Exception exception
	 */
	public void setSelectedItems(List<Integer> selectedItems) throws Exception
	{
		_dialog.setSelectedItems(selectedItems);
	}
	
	@Override
	@NonNull
	public List<PropertyValidation> getValidationInfo() throws Exception 
	{
		// Always a new empty list, never null.
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();

		return result;
	}
	
	/**
	 * Odswieza liste
	 * @throws Exception exception
	 */
	public void loadList() throws Exception
	{
		_dialog.loadList();
	}
	
	@Override
	public void onError(Object additionalInfo) throws Exception 
	{
		// On a validation error the button takes focus and, if enabled, opens the list as a click
		// would, so the user can correct the choice.
		this.requestFocus();

		if (this.isEnabled())
			handleClick();		
	}

	@Override
	public void onPropertyChange(String property, Object value) throws Exception 
	{
		// TODO should be implemented
	}
	
	public void setChoiceDialogTitle(String choiceDialogTitle)
	{
		_dialog.setChoiceDialogTitle(choiceDialogTitle);
	}
	
	public void setChoiceMode(int choiceMode)
	{
		_dialog.setChoiceMode(choiceMode);
	}
	
	public void setDisplayMapping(String displayMapping)
	{
		_dialog.setDisplayMapping(displayMapping);
	}
	
	public void setDisplayValueColorMapping(String displayValueColorMapping)
	{
		_dialog.setDisplayValueColorMapping(displayValueColorMapping);
	}
	
	@Override
	public void setEnableValidation(boolean enable) 
	{
		// TODO should be implemented
	}
	
	public void setIdMapping(String idMapping)
	{
		_dialog.setIdMapping(idMapping);
	}
	
	 @Override
	    public void setOnControlValidation(OnControlValidation onControlValidation) 
	    {
	        // TODO should be implemented
	    }

	    public void setOnSelectedValues(OnSelectedChanged selectedChanged)
	    {
	    	_dialog.setOnSelectedValues(selectedChanged);
	    }
	    
	    @Override
	    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) 
	    {
	        // TODO should be implemented
	    }
	        
	protected void handleClick() throws Exception
	{
	    // The list is shown before focus is requested; getParent must be non-null, so the button
	    // has to be attached to a parent.
	    _dialog.showList();
	    
	    ViewParent parent = this.getParent();
	    parent.requestChildFocus(this, this);
	}
	
	private void initialize(Context context)
	{
		_dialog = new ChoiceListDialog(context);
		// Clickable is set so the click listener fires.
		this.setClickable(true);
        this.setOnClickListener(_clickListener);
	}
}
