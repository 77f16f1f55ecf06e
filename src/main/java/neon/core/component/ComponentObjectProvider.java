/*
 * Builds the UI control for a numeric component type id. createObject first turns the id into a
 * presentation type through getPresentationType, which can refine Button, ComboBox and MultiChoice
 * by reading the component's properties, and then a switch creates the matching control for the
 * given activity. Combo-style controls get their manager set up with binary services and a list
 * type, while several list, calendar, table, planner and chart controls take the services in their
 * constructors. Types this switch does not handle go to an optional dedicated provider, and an
 * exception is thrown if nothing is created.
 */
package neon.core.component;

import android.app.Activity;

import zallatia.common.BooleanTools;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentObjectProperty;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.IComponentObjectProvider;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.CheckBox;
import zallatia.controls.ContainerBox;
import zallatia.controls.ExpandablePanel;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.Portlet;
import zallatia.controls.ScrollPanel;
import zallatia.controls.Section;
import zallatia.controls.ValidationPanel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.attributelist.AttributeListView;
import zallatia.controls.barcode.BarcodeTextBox;
import zallatia.controls.binaryedit.BinaryEditView;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageAndTextButton;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.PanelButton;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.calendar.views.CalendarView;
import zallatia.controls.chart.Chart;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.ComboBoxMulti;
import zallatia.controls.combobox.ComboBoxStyle;
import zallatia.controls.combobox.ComboEditBox;
import zallatia.controls.combobox.FilterItemComboBox;
import zallatia.controls.combobox.IComboBox;
import zallatia.controls.combobox.SequenceWithChoiceComboBox;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.datetime.DateTimePicker;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.gallery.GalleryView;
import zallatia.controls.grid.GridView;
import zallatia.controls.imagereview.ImageReview;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.list.ListType;
import zallatia.controls.list.ListView;
import zallatia.controls.maps.TouchMapView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multiplicator.ControlMultiplicator;
import zallatia.controls.multirowlist.ListButtonRow;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.planner.PlannerView;
import zallatia.controls.progress.ProgressBar;
import zallatia.controls.radiobuttons.RadioButton;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.controls.radiobuttons.TriStateButton;
import zallatia.controls.tab.Tab;
import zallatia.controls.tab.TabPage;
import zallatia.controls.table.FilteredTableView;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.TextBox;
import zallatia.controls.tile.Tile;
import zallatia.controls.tilescrollview.TileScrollView;
import zallatia.controls.timelength.TimeLengthView;
import zallatia.controls.timepicker.TimePickerView;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.Wizard;
import zallatia.controls.wizard.WizardStepsIndicator;

import java.util.Iterator;

import neon.core.service.NeonBinaryService;

/**
 * Tworzenie obiektów komponentów.
 */
public class ComponentObjectProvider implements IComponentObjectProvider
{
	/**
	 * Created by the constructor rather than passed in, then handed to every combo manager and to
	 * each control that takes binary services, so all controls from one provider share this one
	 * instance.
	 */
	private NeonBinaryService _binaryDataProvider;
	/**
	 * Supplied by the caller but passed on only to some controls: the ComboBox and
	 * AutoCompleteTextView managers, both MultiRowList variants, CalendarView, FilteredTableView,
	 * PlannerView and Chart. The filter-item, sequence, multi-choice and ComboBoxMulti managers
	 * and ControlMultiplicator are given only the NeonBinaryService.
	 */
	private IBinaryService _businessBinaryDataProvider;
	/**
	 * May be null; it is used only in the default branch of createObject, for presentation types
	 * this class does not build itself.
	 */
	private final IComponentObjectProvider _dedicatedComponentObjectProvider;
	
	/**
	 * Konstruktor.
	 * @param dedicatedObjectProvider Komponent zapewniający obiekty aplikacyjne.
	 * @param businessBinaryDataProvider Komponent udostępniający obiekty binarne danych biznesowych.
	 */
	public ComponentObjectProvider(IComponentObjectProvider dedicatedObjectProvider,
			IBinaryService businessBinaryDataProvider)
	{
		_dedicatedComponentObjectProvider = dedicatedObjectProvider;
		_binaryDataProvider = new NeonBinaryService();
		_businessBinaryDataProvider = businessBinaryDataProvider;
	}
	
	/**
	 * Tworzy obiekt na podstawie podanego typu.
	 * @param objectTypeId Id typu komponentu.
	 * @param application Aplikacja.
	 * @param parameters Parametry komponentu.
	 * @return Uchwyt do obiektu komponentu.
	 */	
	@Override
	public Object createObject(int objectTypeId, Activity application, ComponentObjectProperties parameters)
			throws Exception
	{
		// Every listed case assigns a new control, and the default branch throws if it is still
		// null, so a normal return is never null.
		Object object = null;
		
		// The id is resolved and possibly refined by the properties before dispatch, which is how
		// cases such as ImageAndTextButton, ComboBoxLikeFilterItem and ComboBoxMulti are reached
		// even when the id names a plain Button, ComboBox or MultiChoice.
		ComponentPresentationType componentType = getPresentationType(objectTypeId, parameters);
		
		switch (componentType)
		{
			case Button:
				object = new Button(application);
				break;		
			
			case ImageAndTextButton:
				object = new ImageAndTextButton(application);
				break;	
			
			case CheckBox:
				object = new CheckBox(application);
				break;		
			
			case ComboBox:
				// Plain single-choice combo: its manager gets both binary services and the simple
				// List content type before the control is returned.
				IComboBox combo = new ComboBox(application);
				ComboBoxManager manager = combo.getManager();
				manager.setBinaryService(_binaryDataProvider);
				manager.setBusinessBinaryService(_businessBinaryDataProvider);
				manager.setListType(ComboBoxContentFactory.ListType.List);
				
				object = combo;
				break;	
				
			case AutoCompleteTextView:
				// The editable combo gets both services, but no list type is set on its manager
				// here.
				IComboBox comboEditBox = new ComboEditBox(application);
				ComboBoxManager comboEditBoxManager = comboEditBox.getManager();
				comboEditBoxManager.setBinaryService(_binaryDataProvider);
				comboEditBoxManager.setBusinessBinaryService(_businessBinaryDataProvider);
				
				object = comboEditBox;
				break;	
					
			case ComboBoxLikeFilterItem:
				// Chosen by getComboBoxType for the FilterItem background style; unlike the plain
				// combo, its manager gets only the NeonBinaryService.
				IComboBox filterItemCombo = new FilterItemComboBox(application);
				ComboBoxManager filterItemComboManager = filterItemCombo.getManager();
				filterItemComboManager.setBinaryService(_binaryDataProvider);
				filterItemComboManager.setListType(ComboBoxContentFactory.ListType.List);
				
				object = filterItemCombo;
				break;	
			// Both sequence styles build the same SequenceWithChoiceComboBox; getComboBoxType maps
			// the keyboard style to ComboBoxSequenceWithChoice, so the first label is hit only
			// when the id resolves to it directly.
			case ComboBoxSequenceWithChoiceKeyboardStyle:	
            case ComboBoxSequenceWithChoice:
            	IComboBox sequenceCombo = new SequenceWithChoiceComboBox(application);
				ComboBoxManager sequenceComboManager = sequenceCombo.getManager();
				sequenceComboManager.setBinaryService(_binaryDataProvider);
				sequenceComboManager.setListType(ComboBoxContentFactory.ListType.List);
				
				object = sequenceCombo;
            	break;
				
			case DatePicker:
				object = new DatePickerView(application);
				break;		
			
			case Label:
				object  = new Label(application);
				break;		
			
			case ListView:
				object = new ListView(application);
				break;		
			
			case NumericTextBox:
				object = new NumericTextBox(application);
				break;		
			
			case Panel:
				object = new Panel(application);
				break;		
			
			case ProgressBar:
				object = new ProgressBar(application);
				break;		
			
			case RadioButton:
				object = new RadioButton(application);
				break;		
			
			case Tab:
				object = new Tab(application);
				break;		
			
			case TabPage:
				object = new TabPage(application);
				break;		
			
			case TextBox:
				object = new TextBox(application);
				break;		
			
			case TimePicker:
				object = new TimePickerView(application);
				break;		
			
			case ImageView:
				object = new ImageView(application);
				break;		
			
			case Gallery:
				object = new GalleryView(application);
				break;		
			
			case ScrollView:
				object = new ScrollPanel(application);
				break;		
			
			// Normal and simple lists (see MultiRowSimpleList below) share the MultiRowList class
			// and differ only in the ListType passed along with both binary services.
			case MultiRowList:
				object = new MultiRowList(application, _binaryDataProvider,
						_businessBinaryDataProvider, ListType.Normal);
				break;
				
			case TileScrollView:
				object = new TileScrollView(application);
				break;

			case MultiRowSimpleList:
				object = new MultiRowList(application, _binaryDataProvider,
						_businessBinaryDataProvider, ListType.Simple);
				break;
			
			case Portlet:
				object = new Portlet(application);
				break;		
			
			case Tile:
				object = new Tile(application);
				break;		
			
			case GridView:
				object = new GridView(application);
				break;		
				
			case MenuItem:
				object = new MenuItem(application);
				break;		
			
			case ContainerBox:
				object = new ContainerBox(application);
				break;		
			
			case Wizard:
				object = new Wizard(application);
				break;		
			
			case Step:
				object = new Step(application);
				break;		
			
			case Calendar:
				object = new CalendarView(application, _binaryDataProvider,
						_businessBinaryDataProvider);
				break;		
			
			case DateTimeRange:
				object = new DateTimeRange(application);
				break;		
			
			case BinaryFileView:
				object = new BinaryFileView(application);
				break;		
			
			case Keyboard:
				object = new Keyboard(application);
				break;		
			
			case ControlMultiplicator:
				// Receives only the NeonBinaryService, not the business service.
				object = new ControlMultiplicator(application, _binaryDataProvider);
				break;
			
			case Section:
				object = new Section(application);
				break;	
				
			case ListButtonRow:
				// The only control here built without the activity.
				object = new ListButtonRow();
				break;	
				
			case PrintView:
				// A print view is built as an ordinary Panel.
				object = new Panel(application);
				break;
				
			case TriStateButton:
				object = new TriStateButton(application);
				break;
				
			case SegmentedControl:
				object = new SegmentedControl(application);
				break;
				
			case VerticalSpacer:
				object = new VerticalSpacer(application);
				break;
				
            case BottomButtons:
                object = new TextBottomButtons(application);
                break;
               
            case MultiChoice:
				// The multi-choice presentation reuses the ComboBox class, but its manager shows
				// content as a MultiRowList and is told not to make the choice in a dialog; it
				// gets only the NeonBinaryService.
				IComboBox multiChoice = new ComboBox(application);
				ComboBoxManager multiChoiceManager = multiChoice.getManager();
				multiChoiceManager.setBinaryService(_binaryDataProvider);
				multiChoiceManager.setListType(ComboBoxContentFactory.ListType.MultiRowList);
				multiChoiceManager.setChoiceInDialog(false);
				
				object = multiChoice;
				break;	
            case Map:
                object = new TouchMapView(application);
                break;
            case ImageReview:
                object = new ImageReview(application);
                break;
            case PanelButton:
            	object = new PanelButton(application);
            	break;
            case HorizontalSpacer:
            	object = new HorizontalSpacer(application);
            	break;
            case TimeLengthPicker:
    			object = new TimeLengthView(application);
    			break;
            case DateTimePicker:
            	object = new DateTimePicker(application);    
                break;
			case ValidationPanel:
				object = new ValidationPanel(application);  
				break;
			case ContextMenu:
				object = new ContextMenu(application);
				break;
			case ContextMenuItem:
				object = new ContextMenuItem(application);
				break;
			case PhotoEditView:
				object = new BinaryEditView(application);
			    break;
			case ComboBoxMulti:
				// Chosen by getComboBoxType when MultiChoiceMode is true and no background style
				// overrides it; its manager gets only the NeonBinaryService.
				IComboBox comboMulti = new ComboBoxMulti(application);
				ComboBoxManager comboMultiManager = comboMulti.getManager();
				comboMultiManager.setBinaryService(_binaryDataProvider);
				comboMultiManager.setListType(ComboBoxContentFactory.ListType.List);
				comboMultiManager.setListType(ComboBoxContentFactory.ListType.MultiRowList);
				
				object = comboMulti;
				break;
			case ExpandablePanel:
				object = new ExpandablePanel(application);
				break;
			case AttributeList:
				object = new AttributeListView(application);
				break;
			case ImageButton:
				object = new ImageButton(application);
				break;		
			case BarcodeTextBox:
				object = new BarcodeTextBox(application);
				break;
			case TableView:
				object = new FilteredTableView(application, _binaryDataProvider,
						_businessBinaryDataProvider);
				break;
			case PlannerView:
				object = new PlannerView(application, _binaryDataProvider,
						_businessBinaryDataProvider);
				break;
			case WizardStepsIndicator:
				object = new WizardStepsIndicator(application);
				break;
			case Chart:
				object = new Chart(application, _binaryDataProvider,
						_businessBinaryDataProvider);
				break;
			default:
				// Any presentation type not listed above falls through to the dedicated provider,
				// which gets the original id, activity and parameters unchanged.
				if (_dedicatedComponentObjectProvider != null)
					object = _dedicatedComponentObjectProvider.createObject(objectTypeId,
							application, parameters);
	
				// Covers both a missing dedicated provider and one that returned null; the message
				// comes from Dictionary.translate with a fixed key, a default text and the Error
				// context.
				if (object == null)
					throw new Exception(Dictionary.getInstance().translate(
							"c6fd8d6f-6891-4011-ba9c-1df63f8bb712",
							"Nieznany typ prezentacji.", ContextType.Error));
		}

		return object;
	}
	
	/**
	 * Zwraca rozszerzony typ prezentacji.
	 * @param originalPresentationType Podstawowy typ prezentacji.
	 * @param parameters Parametry.
	 * @return Typ prezentacji.
	 */
	private ComponentPresentationType getButtonType(ComponentPresentationType originalPresentationType,
			ComponentObjectProperties parameters)
	{
		// Null means the property was not found; both must be set for the type to change.
		String textBy = null;
		Integer image = null;
		
		Iterator<ComponentObjectProperty> iterator = parameters.getListIterator();
		
		// The scan ends as soon as both values are found, so a repeated attribute overwrites the
		// earlier value only while the other one is still missing.
		while (iterator.hasNext() && (textBy == null || image == null))
		{
			ComponentObjectProperty item = iterator.next();
			
            int attribute = item.getAttribute();
            String attributeValue = item.getValue();

            // The Image value must be an integer string, or Integer.parseInt throws
            // NumberFormatException, which createObject passes on to its caller.
            if (attribute == Attribute.TextValue.getValue())
            	textBy = attributeValue;
            else if (attribute == Attribute.Image.getValue())
            	image = Integer.parseInt(attributeValue);
		}
		
		ComponentPresentationType presentationType = originalPresentationType;
		
		// A button becomes ImageAndTextButton only with non-empty text and an image: TextValue
		// "OK" with Image "3" gives ImageAndTextButton, while TextValue "" or no Image keeps the
		// original type.
		if (textBy != null && !textBy.isEmpty() && image != null)
			presentationType = ComponentPresentationType.ImageAndTextButton;
		
		return presentationType;
	}
	
    /**
     * Zwraca rozszerzony typ prezentacji.
     * @param originalPresentationType Podstawowy typ prezentacji.
     * @param parameters Parametry.
     * @return Typ prezentacji.
     */
    private ComponentPresentationType getComboBoxType(ComponentPresentationType originalPresentationType,
            ComponentObjectProperties parameters)
    {
        // Null means the property was absent; as in getButtonType, the scan stops once both are
        // found.
        Boolean multiChoiceModeEnabled = null;
        ComboBoxStyle backgroundStyle = null;
        
        Iterator<ComponentObjectProperty> iterator = parameters.getListIterator();
        
        while (iterator.hasNext() && (multiChoiceModeEnabled == null || backgroundStyle == null))
        {
            ComponentObjectProperty item = iterator.next();
            
            int attribute = item.getAttribute();
            String attributeValue = item.getValue();

            // The raw strings are converted by BooleanTools.getBooleanValue and
            // ComboBoxStyle.getType; ComboBoxBackgroundStyle must parse as an integer, or
            // Integer.parseInt throws.
            if (attribute == Attribute.MultiChoiceMode.getValue())
            	multiChoiceModeEnabled = BooleanTools.getBooleanValue(attributeValue);
            else if (attribute == Attribute.ComboBoxBackgroundStyle.getValue())
                backgroundStyle = ComboBoxStyle.getType(Integer.parseInt(attributeValue));
        }
        
        ComponentPresentationType presentationType = originalPresentationType;
        
        // Background style wins over multi-choice mode: FilterItem gives ComboBoxLikeFilterItem
        // and both sequence styles give ComboBoxSequenceWithChoice. Only when no such style is set
        // does MultiChoiceMode true give ComboBoxMulti. For example, MultiChoiceMode true with
        // style FilterItem still yields ComboBoxLikeFilterItem, and with neither property the
        // original type is kept.
        if(backgroundStyle != null && backgroundStyle == ComboBoxStyle.FilterItem)
            presentationType = ComponentPresentationType.ComboBoxLikeFilterItem;
        else if(backgroundStyle != null && backgroundStyle == ComboBoxStyle.SequenceWithChoice)
            presentationType = ComponentPresentationType.ComboBoxSequenceWithChoice;
        else if(backgroundStyle != null && backgroundStyle == ComboBoxStyle.SequenceWithChoiceKeyboardStyle)
            presentationType = ComponentPresentationType.ComboBoxSequenceWithChoice;
        else if (multiChoiceModeEnabled != null && multiChoiceModeEnabled)
            presentationType = ComponentPresentationType.ComboBoxMulti;
        
        return presentationType;
    }
	
    /**
     * Zwraca rozszerzony typ prezentacji.
     * @param objectTypeId Id typu komponentu.
     * @param parameters Parametry przekazane komponentowi.
     * @return Typ prezentacji.
     */
    @SuppressWarnings("incomplete-switch")
    private ComponentPresentationType getPresentationType(int objectTypeId, ComponentObjectProperties parameters)
    {     
        // The switch below refines only Button, ComboBox and MultiChoice and returns every other
        // type as getType produced it, hence the suppressed incomplete-switch warning.
        ComponentPresentationType type = ComponentPresentationType.getType(objectTypeId);
        
        switch(type)
        {
            case Button:
            	type = getButtonType(type, parameters);
            	break;
            case ComboBox:
            // MultiChoice shares the combo refinement, so a MultiChoice id with MultiChoiceMode
            // true becomes ComboBoxMulti instead of taking the MultiChoice branch of createObject.
            case MultiChoice:
            	type = getComboBoxType(type, parameters);
                break;
        }
        
    	return type;
    }
}
