/*
 * Builds the view for one group of a communication's goals, either planned or additional: a title,
 * then one row per goal with an accomplishment indicator and an optional delete button, then an
 * optional "add" row. build() creates the title and the content panel and fills the content from
 * the Communication entity. Item clicks toggle the goal and update that row's controls in place.
 * Delete and add change the entity first and then call createContent again, which rebuilds the
 * content panel from the entity. Listeners find their target through view tags: a GoalItem on item
 * and delete views, a GoalType on the append panel.
 */
package mobile.touch.controls.communicationgoal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import zallatia.common.CSVUtil;
import zallatia.common.CustomColor;
import zallatia.common.SortDirection;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.choicelist.ChoiceListRowComparator;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.radiobuttons.GoalTriStateButton;
import zallatia.controls.settings.ListWithAddButtonSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationGoal;
import mobile.touch.repository.communication.CommunicationGoalRepository;

import neon.core.R;

/**
 * Holds one group's builder state between build() and later click handling, so a single instance
 * must stay alive as long as its view does.
 */
public class GoalPanelBuilder
{
  private final Communication _communication;
  private final Context _context;
  /**
   * Stays null until the first append click, then is created once and reused; its data source is
   * replaced on every append.
   */
  private ChoiceListCustomDataSourceDialog _choiceDialog = null;
  /**
   * Assigned only in build(); createContent and setIsInvalidateBackground dereference it, so
   * neither may run before build().
   */
  private Panel _content;
  private GoalType _type;
  private boolean _isEditable;
  private boolean _isAppendable;
  /**
   * Filled as a side effect of getTitle during build(), so getLabelText returns null until build()
   * has run.
   */
  private String _title;
  /**
   * When true, the content gets the dock background and the title is drawn at 14.7 with the
   * settings colour; when false, a clear frame and the smaller alternate size and colour are used.
   */
  private boolean _invisible;    
  private final boolean _defaultSortEnabled;
  /**
   * Marker appended to the title in red superscript when the group is required.
   */
  private String _notificationInfo = "*";
  private boolean _isRequired;
  
  private static final float TitleTextSizeAlt = 12.0f;
  private static final int TitleTextColorAlt = CustomColor.DEFAULT_TEXT_COLOR;
  
  /**
   * These static strings are resolved once, when the class is initialised, so each holds the text
   * returned at that moment.
   */
  private static final String PlannedTitle = Dictionary.getInstance().translate("493e5deb-26bf-4501-b446-ddf9ace9046c", "Cele planowane", ContextType.UserMessage);
  private static final String AddtionalTitle = Dictionary.getInstance().translate("e66495c2-32dc-4052-878b-37eb82f782ad", "Cele dodatkowe", ContextType.UserMessage);

  private static final String NoPlannedText = Dictionary.getInstance().translate("f9919bda-d8ab-4444-bb11-c179de65e8e1", "<Brak>", ContextType.UserMessage);
  private static final String AppendText = Dictionary.getInstance().translate("fb705bdf-7466-453c-9749-fa0bc7465b7b", "Dodaj cel", ContextType.UserMessage);
  
  private static final String ChoiceDialogTitle = Dictionary.getInstance().translate("b30fa9c4-f32b-437d-b09f-946bdff741c6", "Wybór celu", ContextType.UserMessage);
  
  private static final String AccomplishedText = Dictionary.getInstance().translate("5efffd9d-6983-46a1-a8af-87b2501551d3", "Zrealizowany", ContextType.UserMessage); 
  private static final String NotAccomplishedText = Dictionary.getInstance().translate("0b550c7f-63d3-456b-9197-7fd1bfdba991", "Niezrealizowany", ContextType.UserMessage);
  
  public GoalPanelBuilder(Context context, Communication communication, GoalType type,
		  boolean isEditable, boolean isAppendable, Boolean defaultSortEnabled, boolean invisible, boolean isRequired)
  {
    _context = context;
    _communication = communication;
    _type = type;
    _isEditable = isEditable;
    _isAppendable = isAppendable; 
	_invisible = invisible;   
	_isRequired = isRequired;  
    
    // A null argument is treated the same as false, so sorting of the choice list is off by
    // default.
    if (defaultSortEnabled != null)
    {
    	_defaultSortEnabled = defaultSortEnabled.booleanValue();
    }
    else
    {
    	_defaultSortEnabled = false;
    }
  }
  
  /**
   * Returns null instead of the panel when createContent reports nothing to show, so callers must
   * handle a null view. It may also throw, because filling the content queries the repository.
   */
  public View build()
  throws Exception
  {
    Panel result = createMainPanel();
        
    Label title = createTitle(_type);
    result.addView(title);    
    
    _content = createContentPanel();    
    result.addView(_content);
    
    boolean isViewValid = createContent();
    
    // The tag lets the caller tell the planned panel from the additional one.
    result.setTag(_type);
    
    if (false == isViewValid)
  	{
  		result = null;
  	}
    
    return result;  
  }

  /**
   * Exposes the same listener the append panel uses. If it is attached to a view without a
   * GoalType tag, the listener falls back to this builder's type.
   */
  public View.OnClickListener getAppendOnClickListener()
  {
	  return _appendClicked;
  }
  
  public String getLabelText()
  {
	  return _title;
  }
  
  /**
   * Only valid after build(), since _content is null before that.
   */
  public void setIsInvalidateBackground()
  {
	  _content.setBackgroundResource(R.drawable.dock_validate); 
  }

  private ImageView createAddImage()
  {
    ImageView result = new ImageView(_context);
    
    result.setImageResource(R.drawable.add);
    
    return result; 
  }
  
  private Label createAppendLabel()
  {
    Label result = new Label(_context);
    
    result.setText(AppendText);
    result.setTextColor(ListWithAddButtonSettings.ItemTitleTextColor); 
    result.setTextSize(14.7f);     
    result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); 
    result.setGravity(Gravity.END);        
    result.setPadding(0, 0, ListWithAddButtonSettings.ItemHorizontalPadding, 0);
    
    return result; 
  }
  
  /**
   * The type stored as the tag is what _appendClicked reads to decide which goals to offer.
   */
  private Panel createAppendPanel(GoalType type)
  {
    Panel result = new Panel(_context);

    result.setOrientation(LinearLayout.HORIZONTAL);
    result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    result.setClickable(true);
    result.setOnClickListener(_appendClicked);    
    
    result.setPadding(ListWithAddButtonSettings.ItemHorizontalPadding, ListWithAddButtonSettings.ItemVerticalPadding, 
                      ListWithAddButtonSettings.ItemHorizontalPadding, 0);
    
    result.setTag(type);
    
    Label appendLabel = createAppendLabel();
    result.addView(appendLabel);
        
    ImageView addImage = createAddImage();
    result.addView(addImage);
    
    return result;
  }
  
  /**
   * Multiple choice lets several goals be picked at once; _selectedValues receives the selection
   * and adds the goals to the communication.
   */
  private void createChoiceDialog() 
  throws Exception
  {
    _choiceDialog = new ChoiceListCustomDataSourceDialog(_context);
    _choiceDialog.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);  
    _choiceDialog.setChoiceDialogTitle(ChoiceDialogTitle);  
    _choiceDialog.setOnSelectedValues(_selectedValues); 
  }
  
  /**
   * Returns true when anything is shown. For a planned group with no goals it always shows the
   * "<Brak>" label and returns true. Otherwise it returns true if at least one goal row or the
   * append row is added. Example: an additional group with no goals, or with isAppendable false,
   * or with no goal left, returns false, and build() then returns null.
   */
  private boolean createContent() 
  throws Exception  
  {    
	boolean result = false;
	  
    // Called again after each delete or add, so old rows must be cleared before the rows are
    // rebuilt from the entity.
    _content.removeAllViews();
        
    boolean isPlanned;
        
    if (_type == GoalType.Planned)
    {
      isPlanned = true;
    }
    else
    {
      isPlanned = false;
    }
        
    List<CommunicationGoal> communicationGoalCollection = _communication.getCommunicationGoalCollection(isPlanned);
    
    // Queries the repository on every rebuild, so the append row disappears as soon as no further
    // goals can be added.
    boolean isAnyAvailableGoalLeft = isAnyAvailableGoalLeft();
    
    if ((isPlanned) && (communicationGoalCollection.isEmpty()))
    {
      Label noPlanned = createNoPlannedInfo();
      _content.addView(noPlanned); 
      
      if ((_isAppendable) && (isAnyAvailableGoalLeft))
      {
        View spacer = createVSpacer();
        _content.addView(spacer);
        
        Panel appendPanel = createAppendPanel(_type);
        _content.addView(appendPanel); 
      }
      
      result = true;
    }
    else
	{
		// Spacers go only between rows. Example: three goals give goal, spacer, goal, spacer,
		// goal, with no leading spacer.
		boolean first = true;
		for (CommunicationGoal item : communicationGoalCollection)
		{
			if (false == first)
			{
				View spacer = createVSpacer();
				_content.addView(spacer);
			}

			View itemView = createItemView(item, _isEditable, _isAppendable);
			_content.addView(itemView);

			first = false;

			result = true;
		}

		if ((_isAppendable) && (isAnyAvailableGoalLeft))
		{
			// A spacer before the append row is needed only when at least one goal row precedes
			// it.
			if (!first)
			{
				View spacer = createVSpacer();
				_content.addView(spacer);
			}

			Panel appendPanel = createAppendPanel(_type);
			_content.addView(appendPanel);
			
			result = true;
		}
	}
	  
  	return result;
  }
  
  private Panel createContentPanel()
  {
    Panel result = new Panel(_context);
        
    result.setOrientation(LinearLayout.VERTICAL);
    result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));  
    
    result.setBackgroundResource(_invisible ? R.drawable.dock : R.drawable.clear_frame);
    
    return result;
  }
    
  private ImageView createDeleteButton(GoalItem goalItem)
  {
    ImageView result = new ImageView(_context);
    
    result.setImageResource(R.drawable.remove);
    result.setClickable(true);
    result.setOnClickListener(_deleteClicked);
    // The GoalItem tag is how _deleteClicked knows which goal to remove.
    result.setTag(goalItem);
    result.setPadding(ListWithAddButtonSettings.ItemHorizontalPadding, 0, 0, 0); 
     
    return result; 
  }
  
  private Panel createDeletePanel(GoalItem goalItem)
  {
    Panel result = new Panel(_context);
    
    result.setOrientation(LinearLayout.HORIZONTAL);
    result.setPadding(ListWithAddButtonSettings.ItemHorizontalPadding, 0, 0, 0); 
    result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    result.setGravity(Gravity.CENTER_VERTICAL);
        
    HorizontalSpacer spacer = createHSpacer();    
    result.addView(spacer);
    
    ImageView deleteButton = createDeleteButton(goalItem);
    result.addView(deleteButton);
    
    return result;
  }
  
  private HorizontalSpacer createHSpacer()
  {
    HorizontalSpacer result = new HorizontalSpacer(_context);
    
    return result; 
  }
  
  private Label createItemDescription(String description)
  {
    Label result = new Label(_context);
    
    result.setText(description);
    result.setTextColor(ListWithAddButtonSettings.ItemDescriptionTextColor);
    result.setTextSize(12.0f);
     
    return result; 
  }
  
  /**
   * The panel is disabled when not editable, and Android does not deliver clicks to a disabled
   * view, so _valueClicked then never fires for this row.
   */
  private Panel createItemPanel(GoalItem goalItem, boolean isEditable)
  {
    Panel result = new Panel(_context);
    
    result.setOrientation(LinearLayout.HORIZONTAL);
    result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    result.setPadding(ListWithAddButtonSettings.ItemHorizontalPadding, ListWithAddButtonSettings.ItemVerticalPadding, 
                      ListWithAddButtonSettings.ItemHorizontalPadding, ListWithAddButtonSettings.ItemVerticalPadding);
    result.setEnabled(isEditable);     
    result.setOnClickListener(_valueClicked);
    result.setTag(goalItem);
    result.setGravity(Gravity.CENTER_VERTICAL);   

    return result; 
  }
  
  private Label createItemTitle(String name)
  {
    Label result = new Label(_context);
    
    result.setText(name);
    result.setTextColor(ListWithAddButtonSettings.ItemTitleTextColor);
    result.setTextSize(14.7f);
    result.setTypeface(Typeface.BOLD);    
     
    return result; 
  }
  
  /**
   * The description label is stored in goalItem so that a value click can rewrite its text without
   * rebuilding the list.
   */
  private Panel createItemTitleContent(String titleText, String descriptionText, GoalItem goalItem)
  {
    Panel result = new Panel(_context);
    
    result.setOrientation(LinearLayout.VERTICAL);
    result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        
    Label title = createItemTitle(titleText);
    result.addView(title);
       
    Label description = createItemDescription(descriptionText);
    result.addView(description);
    
    // handleValueClicked reads this label back through the GoalItem.
    goalItem.setDescriptionLabel(description);
    
    return result;
  }
  
  /**
   * The delete panel is added only for appendable groups, so goals can be removed only where goals
   * can also be added.
   */
  private Panel createItemView(CommunicationGoal item, boolean isEditable, boolean isAppendable)
  {
    GoalItem goalItem = new GoalItem(item);
    Panel result = createItemPanel(goalItem, isEditable);    
    
    String name = item.getName();
    
    Boolean isAccomplished = item.isAccomplished(); 
    String description = getDescription(isAccomplished); 
    
    Panel titleContent = createItemTitleContent(name, description, goalItem);
    result.addView(titleContent);
       
    GoalTriStateButton value = createValueContent(isAccomplished, goalItem);
    result.addView(value);
    
    if (isAppendable)
    {
      Panel deletePanel = createDeletePanel(goalItem);
      result.addView(deletePanel);  
    }
    
    return result;
  }
  
  private Panel createMainPanel()
  {
    Panel result = new Panel(_context);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));  
   
    return result;
  }
  
  private Label createNoPlannedInfo()
  {
    Label result = new Label(_context);
    
    result.setText(NoPlannedText);
    result.setPadding(ListWithAddButtonSettings.ItemHorizontalPadding, ListWithAddButtonSettings.ItemVerticalPadding, 
                      ListWithAddButtonSettings.ItemHorizontalPadding, ListWithAddButtonSettings.ItemVerticalPadding);
    result.setTextColor(ListWithAddButtonSettings.ItemTitleTextColor);
    result.setTextSize(14.7f);
     
    return result; 
  }

  /**
   * Wraps the entity with its id and name. handleSelectedGoals casts the selected rows back to
   * GoalListRow to get the entity.
   */
  private GoalListRow createRow(CommunicationGoal item)
  {
    Integer id = item.getCommunicationGoalId();
    String name = item.getName();    
    
    GoalListRow result = new GoalListRow(id, name, item);
    
    return result; 
  }
  
  private Label createTitle(GoalType type)
  {
    Label result = new Label(_context);
    
    String title = getTitle(type);

    SpannableStringBuilder builder = new SpannableStringBuilder();

    if (title != null)
    {
    	builder.append(title);
    }

    // The same size is used for the required marker, so the star scales with the title.
    float textSize = _invisible ? 14.7f : TitleTextSizeAlt;

    if (_isRequired)
    {
        SpannableString reqText = SpannableTextUtils.createFormatedText(_notificationInfo, Color.RED, textSize, null);
        SpannableTextUtils.setupSuperscript(reqText);
        
        builder.append(" ");
        builder.append(reqText);
    }
        
    result.setText(builder);
    
    result.setPadding(ListWithAddButtonSettings.TitleHorizontalPadding, 0, ListWithAddButtonSettings.TitleHorizontalPadding, 0);
    result.setTextColor(_invisible ? ListWithAddButtonSettings.TitleTextColor : TitleTextColorAlt);    
    result.setTextSize(textSize);
     
    return result;
  }
  
  private View createVSpacer()
  {
    VerticalSpacer result = new VerticalSpacer(_context);
    
    return result;
  }
  
  /**
   * The button is made non-clickable so that touches fall through to the item panel, whose
   * _valueClicked does the toggling. It is stored in goalItem for in-place updates.
   */
  private GoalTriStateButton createValueContent(Boolean isAccomplished, GoalItem goalItem)
  {
    GoalTriStateButton result = new GoalTriStateButton(_context);
    result.setIsChecked(isAccomplished);
    result.setClickable(false);
    
    goalItem.setValueControl(result);
    
    return result;
  }
  
  /**
   * A null state means the goal has not been assessed yet, and it shows an empty description. true
   * gives the accomplished text and false the not-accomplished text.
   */
  private String getDescription(Boolean isAccomplished)
  {
    String result;
    
    if (isAccomplished == null)
    {
      result = "";
    }
    else if (isAccomplished)
    {
      result = AccomplishedText;
    }
    else
    {
      result = NotAccomplishedText;
    }
    
    return result;    
  }
  
  /**
   * Also stores the chosen title in _title, which is how getLabelText gets its value.
   */
  private String getTitle(GoalType type)
  {
    _title = null;
        
    switch (type)
    {
      case Planned:
        _title = PlannedTitle;
        break;
      case Addtional:
        _title = AddtionalTitle;
        break;
    }
    
    return _title;
  }

  /**
   * Passes the communication, its definition id, and the ids of the goals already attached (joined
   * into a string by CSVUtil) to the repository, which decides whether any goal can still be
   * added.
   */
  private boolean isAnyAvailableGoalLeft() 
  throws Exception
  {    
    CommunicationGoalRepository repository = new CommunicationGoalRepository(null);
    
    Integer communicationDefinitionId = _communication.getCommunicationDefinitionId();    
    List<Integer> goalCollection = _communication.getCommunicationGoalIdCollection(); 
    String collection = CSVUtil.arrayListToString(goalCollection);

    return repository.isAnyAvailableGoalLeft(_communication, communicationDefinitionId, collection);
  }
  
  /**
   * Requires _choiceDialog to exist; handleAppendGoal creates it before calling this. The method
   * fetches the available goals for the group's planned flag and drops those whose id is already
   * on the communication. It sorts by ascending order only when default sorting is enabled, then
   * replaces the dialog's data source.
   */
  private void updateAvailableGoals(GoalType type) 
  throws Exception
  {
    CommunicationGoalRepository repository = new CommunicationGoalRepository(null);
    
    Integer communicationId = _communication.getCommunicationId();
    Integer communicationDefinitionId = _communication.getCommunicationDefinitionId();
    Boolean isPlanned = type == GoalType.Planned;
    
    List<CommunicationGoal> availableGoalCollection = 
                            repository.findAvailableGoalCollection(_communication, communicationId, communicationDefinitionId, isPlanned);
    
    List<ChoiceListRow> dataSource = new ArrayList<ChoiceListRow>();
    List<Integer> goalCollection = _communication.getCommunicationGoalIdCollection(); 
        
    for (CommunicationGoal item : availableGoalCollection)
    {
      Integer id = item.getCommunicationGoalId();
      // Compares the Integer ids with equals, through contains, so ids are matched by value.
      if (!goalCollection.contains(id))
      {
        GoalListRow row = createRow(item);    
        dataSource.add(row);
      }
    }
    
    if (_defaultSortEnabled)
    {
      Collections.sort(dataSource, new ChoiceListRowComparator(SortDirection.Ascending));
    }
               
    _choiceDialog.setDataSource(dataSource);
  }
  
  private View.OnClickListener _deleteClicked = new OnSingleClickListener()
  {
    @Override
    public void onSingleClick(View view)
    {
      try
      {
        // The tag was set by createDeleteButton, so the view is expected to carry a GoalItem.
        GoalItem goalItem = (GoalItem)view.getTag();
        
        handleDeleteGoal(goalItem);
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }
  };
  
  /**
   * Marks the entity as Deleted instead of removing it from the list, then rebuilds the content
   * from the communication's goal collection.
   */
  protected void handleDeleteGoal(GoalItem goalItem) 
  throws Exception
  {
    CommunicationGoal communicationGoal = goalItem.getItem();
    communicationGoal.setState(EntityState.Deleted);
    
    createContent();
  }
  
  private OnSelectedChanged _selectedValues = new OnSelectedChanged()
  {
    @Override
    public void selectedChanged()
    throws Exception
    {
      handleSelectedGoals();
    }
  };
  
  /**
   * The cast to GoalListRow holds for rows built by updateAvailableGoals, the only place the
   * dialog's data source is set. Each selected goal is added to the communication, then
   * updateGoalsByStatus runs once before the list is rebuilt.
   */
  protected void handleSelectedGoals() 
  throws Exception
  {
    List<ChoiceListRow> selectedItems = _choiceDialog.getSelectedItems();
      
    for (ChoiceListRow item : selectedItems)
    {
      GoalListRow row = (GoalListRow)item;
      CommunicationGoal goal = row.getGoal();
      _communication.addCommunicationGoal(goal);
    }
  
    _communication.updateGoalsByStatus();
    
    createContent();
  }
     
  private View.OnClickListener _appendClicked = new OnSingleClickListener()
  {
    @Override
    public void onSingleClick(View view)
    {
      try
      {
        GoalType type = (GoalType)view.getTag();
        
        // Covers external views given this listener through getAppendOnClickListener that carry no
        // GoalType tag.
        if ((type == null) && (_type != null))
        {
        	type = _type;
        }
        
        handleAppendGoal(type);
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }
  };

  /**
   * The order matters: the dialog must exist before its data source is refreshed, and the refresh
   * must happen before showList so that goals added since the last time are excluded.
   */
  protected void handleAppendGoal(GoalType type)
  throws Exception
  {
    if (_choiceDialog == null)
    {
      createChoiceDialog();
    }
    
    updateAvailableGoals(type);
    
    _choiceDialog.showList();
  }
  
  private View.OnClickListener _valueClicked = new OnSingleClickListener()
  {
    @Override
    public void onSingleClick(View view)
    {
      try
      {
        GoalItem goalItem = (GoalItem)view.getTag();
        
        CommunicationGoal goal = goalItem.getItem();
        Label description = goalItem.getDescriptionLabel();
        GoalTriStateButton value = goalItem.getValueControl();
        
        handleValueClicked(goal, description, value);
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }
  };
  
  /**
   * Cycles the state on each click: null becomes true, true becomes false, false becomes true. A
   * goal therefore never returns to the unassessed state. The entity, the indicator and the
   * description are all updated in place, with no rebuild.
   */
  protected void handleValueClicked(CommunicationGoal goal, Label description, GoalTriStateButton value) 
  throws Exception
  {
    Boolean isAccomplished = goal.isAccomplished();
    
    if (isAccomplished == null)
    {
    	isAccomplished = true;
    }
    else if (isAccomplished.equals(true))
    {
    	isAccomplished = false;
    }
    else
    {
    	isAccomplished = true;
    }
    
    goal.setIsAccomplished(isAccomplished);    
    value.setIsChecked(isAccomplished);
    
    String descriptionText = getDescription(isAccomplished);
    description.setText(descriptionText);
  }
  
  /**
   * Chosen per builder and also used as the view tag on the main panel and the append panel.
   */
  enum GoalType
  {
      Planned,
      Addtional      
  }
}
