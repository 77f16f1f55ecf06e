/*
 * Builds the Android view for one survey question row, picks an input control from the attribute
 * value type, and binds that control to the survey section entry so edits go back into the entity.
 * build() creates a vertical main panel. It holds a horizontal question panel with the title,
 * value control, optional previous-answer control and optional info button. For photo, binary and
 * many-of-many types it also holds a content panel that lists the items kept by a
 * ContentViewBuilder. Listener fields send choice-dialog, photo-pick and deletion events to
 * handler methods, which update the entity and then call refreshContentPanel to bring visibility,
 * padding and photo counts back in line. setEnabled, setRequired and setVisible may be called
 * after build; they touch only views that already exist, and editability always comes from the
 * enabled and done flags together.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlProperties;
import zallatia.common.IPhotoHistoryContext;
import zallatia.common.OnErrorDetected;
import zallatia.common.SpannableTextUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.controller.photo.OnSelectedPhoto;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.files.IBinaryFile;
import zallatia.common.files.IContentItem;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.IApplication;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.Section;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.ViewStateFactory;
import zallatia.controls.barcode.BarcodeTextBox;
import zallatia.controls.binaryedit.IContentView;
import zallatia.controls.binaryedit.OnEntityDeleted;
import zallatia.controls.binaryedit.ViewSettings;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.choicelist.ChoiceButton;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.datetime.DateTimePicker;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.photochoice.PhotoChoiceButton;
import zallatia.controls.radiobuttons.TriStateButton;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.Style;
import zallatia.controls.textbox.TextBox;
import zallatia.controls.timepicker.TimePickerView;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.controls.attributebag.RowBuilder;
import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.core.R;
import mobile.touch.core.staticcontainers.survey.tools.InfoButton;
import mobile.touch.core.staticcontainers.survey.tools.RowInfo;
import mobile.touch.core.staticcontainers.survey.tools.SurveyComparisonResultVizualizator;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.ScannerMode;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinitionAuditMode;

import neon.core.rules.RuleApplier;

/**
 * One instance serves one question row. It keeps references to the views it created so that later
 * state changes can update them in place instead of rebuilding the row.
 */
public class QuestionRowBuilder extends SurveyBaseBuilder
{
	/**
	 * Column names read from the choice-list data rows: the display text, the identifier stored on
	 * the entity, and the colour applied to the description label.
	 */
	private final static String ListChoiceDisplayMapping = "Name";
	private final static String ListChoiceIdMapping = "EntryId";
	private final static String ListChoiceColorRGBMapping = "ColorRGB";
	private final static int NOT_FOR_CONTROL = 4;

	/**
	 * Grey text colour for labels that show the audited (previous) answer.
	 */
	private final static int AuditAnserTextColor = Color.rgb(149, 149, 149);

	/**
	 * Minimum height, scaled for the display, of the button that opens the dialog with the audited
	 * answer's photos.
	 */
	private final static int PreviosuPhotoButtonMinHeight = DisplayMeasure.getInstance().scalePixelLength(42);

	/**
	 * This icon and the next two mark a previous Boolean answer; initializePreviousValueControl
	 * picks them for true, false and null respectively.
	 */
	private final static int PreviousValueYesDrawableId = R.drawable.ico_check_small;
	private final static int PreviousValueNoDrawableId = R.drawable.ico_krzyzyk_small;
	private final static int PreviousValueUnknownDrawableId = R.drawable.ico_znak_zapytania_szary;
	
	/**
	 * Messages are translated once, when the class loads. This one is shown by
	 * handlePhotoSelectedValue when the photo callback delivers null.
	 */
	protected static final String _cannotOpenFileError =
			Dictionary.getInstance().translate("c88c9322-1e20-4c3e-8708-267386ed5337", "Nie udało się otworzyć zdjęcia.", ContextType.UserMessage);
	
	/**
	 * Shown when a date-checked photo is older than the limit date returned for the client
	 * context.
	 */
	protected static final String _photoIsTooOld = 
			Dictionary.getInstance().translate("70532b1a-dec8-4b20-a2b1-f62aff8b1614", "Nie możesz dodać wybranego zdjęcia, gdyż straciło ono swoją ważność! Operacja anulowana.",
					ContextType.UserMessage);
	
	private final static int AuditAnswerLeftPadding = DisplayMeasure.getInstance().scalePixelLength(2);

	private final static int AuditAnswerTextIconPadding = DisplayMeasure.getInstance().scalePixelLength(5);

	/**
	 * Unit suffix placed after both the limit and the actual size in the too-large-file message.
	 */
	private final static String KBTranslate =
			Dictionary.getInstance().translate("8deb295a-eed2-42de-a869-5b7e08c471c9", "kB.", ContextType.UserMessage);

	private final static String ListChoiceTitleText =
			Dictionary.getInstance().translate("4aff71bd-2386-45fe-895a-a6607e6886bb", "Wybór wartości z listy", ContextType.UserMessage);
	
	/**
	 * Introduces the actual file size in the second line of the too-large-file message, after the
	 * limit given by MaximumFileErrorFront.
	 */
	private final static String MaximumFileErrorBack =
			Dictionary.getInstance().translate("654a78cb-e4a7-42e8-81c4-bc9b7fb9602b", "Rozmiar dodawanego pliku to ", ContextType.UserMessage);
	
	private final static String MaximumFileErrorFront =
			Dictionary.getInstance().translate("66d15b10-e98f-4bc4-827a-5b098508ade0", "Nie można dodać pliku większego niż ", ContextType.UserMessage);

	private final static String OriginalPhotosDialogTitleTextListChoiceTitleText =
			Dictionary.getInstance().translate("7a9ff9e1-1cfe-4131-adbe-3a052c6690ea", "Oryginalne zdjęcia", ContextType.UserMessage);
	
	/**
	 * Temporary directory for the entry's binary values, resolved once per builder and given to
	 * every PhotoChoiceButton this class creates.
	 */
	private final File Directory;
	
	// region Private fields
	private final Context _context;
	private final String _name;
	private final String _sectionName;
	private final String _description;
	private final AttributeValueType _valueType;
	/**
	 * Presentation mode of the section, passed unchanged to RowInfo and to the nested row in the
	 * previous-photo dialog.
	 */
	private final Integer _sectionPresentationModeId;
	/**
	 * When true, the history-photo button appears only if the employer-visibility flag is also
	 * set.
	 */
	private final boolean _auditedElement;
	private final boolean _controlEmployerVisibilityAnswerInControlVisit;
	/**
	 * Enables the comparison icon on the previous-answer label, calculated against the entry's
	 * previous audited entry.
	 */
	private final boolean _showComparisonControlledSurveyWithPreviousSurvey;
	/**
	 * Null for rows built inside the previous-photo dialog; then the audit mode falls back to
	 * IS_FOR_CONTROL and Text entries use a plain text box.
	 */
	private final SurveySectionEntryDefinition _surveySectionEntryDefinition;
	/**
	 * Entity that every binding, handler and content builder in this class reads from and writes
	 * to.
	 */
	private SurveySectionEntry _entity;
	private boolean _isRequired;
	/**
	 * Combined with _isDone in isEditControlEditable; it also decides whether the required star is
	 * shown.
	 */
	private boolean _isEnabled;
	private boolean _isDone;
	/**
	 * Width given to the numeric text boxes; their height wraps the content.
	 */
	private int _width;
	@Nullable
	private View _parent;
	private PartyRole _clientContext;
	private VerticalSpacer _divider;
	/**
	 * Custom number format; when null, decimals fall back to the format "VF2" and integers keep
	 * only their zero precision.
	 */
	private String _valueFormat;
	/**
	 * True only when the definition's survey carries an audited survey id; it stays false when
	 * there is no definition.
	 */
	private boolean _isAudit;
	private final IControlProperties _controlProperties = new ControlPropertiesProvider();
	// endregion
	
	// region Views of control
	private Panel _mainPanel;
	/**
	 * Horizontal panel at the top of the row; refreshContentPanel changes its bottom padding for
	 * many-of-many rows.
	 */
	private Panel _questionPanel;
	/**
	 * Assigned only by createContentPanel, and only for photo, binary and many-of-many types; null
	 * means no content area.
	 */
	private IContentView _contentPanel;
	private Label _nameLabel;
	private Label _descriptionLabel;
	/**
	 * Created in build only for non-many-of-many rows that have a content panel; shown only while
	 * the content list has items.
	 */
	private VerticalSpacer _headerDivider;
	private ChoiceButton _choiceView;
	/**
	 * Created in initializeQuestionPanel and stored as the main panel's tag; setEnabled and
	 * setVisible use it to find the edit control.
	 */
	private RowInfo _rowInfo;
	private OnErrorDetected _onErrorDetected;
	private PhotoChoiceButton _photoChoiceView;
	/**
	 * Non-null only when a content panel exists; the deletion and many-of-many handlers depend on
	 * it.
	 */
	private ContentViewBuilder _builder;
	/**
	 * Null means not yet computed; canOnlyTakeNewPhoto fills it on first use and reuses it
	 * afterwards.
	 */
	private Boolean _onlyNewPhotoCanBeTaken;
	/**
	 * Created lazily, the first time a comparison icon is needed.
	 */
	private SurveyComparisonResultVizualizator _surveyComparisonResultVizualizator;
	// endregion

	// region Events and listeners
	/**
	 * History photo click listener.
	 */
	private View.OnClickListener _historyPhotoClickListener = 
			new OnSingleClickListener()
			{
				@Override
				public void onSingleClick(final View view)
				{
					// Hands the entry's photo-history data to the application under container id
					// 1354 and starts the activity registered under the same id, so both numbers
					// must stay equal.
					IApplication application = (IApplication)_context.getApplicationContext();
					EntityData data = prepareData();
					application.addContainerData(1354, data);
					application.startActivity(1354, null, false);
				}
			};

	/**
	 * Attached to the whole question area of a many-of-many row, so a tap anywhere opens the
	 * dialog. Exceptions are passed to ExceptionHandler so the click callback never throws.
	 */
	private View.OnClickListener _manyOfManyParentClicked = new View.OnClickListener()
	{		
		@Override
		public void onClick(final View v)
		{
			try
			{
				handleOpenChoice();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}			
		}
	};

	/**
	 * Same behaviour for one-of-many rows: tapping the question area opens the single-choice
	 * dialog through handleOpenChoice.
	 */
	private View.OnClickListener _oneOfManyParentClicked = new View.OnClickListener() 
	{
		@Override
		public void onClick(final View v)
		{
			try
			{
				handleOpenChoice();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	/**
	 * Registered on the one-of-many ChoiceButton; runs after the user confirms a selection in the
	 * dialog.
	 */
	private OnSelectedChanged _oneOfManySelectedValue = new OnSelectedChanged() 
	{
		@Override
		public void selectedChanged() throws Exception
		{
			handleOneOfManySelectedValue();
		}
	};
	
	/**
	 * Registered on the many-of-many ChoiceButton; it copies the confirmed selection into the
	 * entity and the content list.
	 */
	private OnSelectedChanged _manyOfManySelectedValues = new OnSelectedChanged() 
	{
		@Override
		public void selectedChanged() throws Exception
		{
			handleManyOfManySelectedValues();
		}
	};

	/**
	 * Used for Photo and PhotoCollection rows, where a picked photo must not be older than the
	 * client's limit date.
	 */
	private OnSelectedPhoto _photoSelectedValueWithDateCheck = new OnSelectedPhoto() 
	{
		@Override
		public void selectedPhoto(final PhotoFile photo, final int dialogChoice) throws Exception
		{
			handlePhotoSelectedValue(photo, true);
		}
	};

	/**
	 * Used for Binary and BinaryCollection rows (canAddFile true), which check only the size
	 * limit.
	 */
	private OnSelectedPhoto _photoSelectedValueWithoutDateCheck = new OnSelectedPhoto() 
	{
		@Override
		public void selectedPhoto(final PhotoFile photo, final int dialogChoice) throws Exception
		{
			handlePhotoSelectedValue(photo, false);
		}
	};
	
	/**
	 * Passed to the content panel so that deleting one item or all items updates the entity and
	 * the row.
	 */
	private OnEntityDeleted _entityDeleted = new OnEntityDeleted()
	{
		
		@Override
		public void deleteAll() throws Exception
		{
			handleAllEntityDeleted();
		}
		
		@Override
		public void deleted(final IContentItem entity) throws Exception
		{
			handleEntityDeleted(entity);
		}
	};
	// endregion

	// region Constructor
	public QuestionRowBuilder(final Context context,
			final QuestionParams questionParams,
			@Nullable final View parent,
			final PartyRole clientContext,
			final SurveySectionEntryDefinition surveySectionEntryDefinition)
	{
		// The base builder receives the same entity that this class keeps in _entity.
		super(questionParams.getEntity());
		
		Directory = ExternalFileManager.getInstance().getTempDirectory("dbo_SurveySectionEntryBinaryValue");
		_context = context;
		_name = questionParams.getName();
		_sectionName = questionParams.getSectionName();
		_description = questionParams.getDescription();
		_isRequired = questionParams.isRequired();
		_isEnabled = questionParams.isEnabled();
		_valueType = questionParams.getValueType();
		_entity = questionParams.getEntity();
		_isDone = questionParams.isDone();
		_width = questionParams.getWidth();
		_parent = parent;
		_sectionPresentationModeId = questionParams.getSectionPresentationModeId();
		_clientContext = clientContext;
		_auditedElement = questionParams.isAuditedElement();
		_controlEmployerVisibilityAnswerInControlVisit = questionParams.isControlEmployerVisibilityAnswerInControlVisit();
		_showComparisonControlledSurveyWithPreviousSurvey = questionParams.isComparisonControlledSurveyWithPreviousSurvey();
		_valueFormat = questionParams.getValueFormat();
		_surveySectionEntryDefinition = surveySectionEntryDefinition;

		// Rows built for the previous-photo dialog pass no definition, so their audit flag keeps
		// its default of false.
		if (_surveySectionEntryDefinition != null)
		{
			_isAudit = (surveySectionEntryDefinition.getSurvey().getAuditedSurveyId() != null);
		}
	}
	// endregion
	
	// region Public methods
	@Override
	public View build() throws Exception
	{		
		// Order matters here. The question panel is added before the content panel so it appears
		// above it. The content panel is created before initializeQuestionPanel because
		// createManyOfManyView needs _builder and initializePreviousValueControl checks
		// _contentPanel.
		_mainPanel = new Panel(_context);
		initializeMainPanel(_mainPanel);
				
		_questionPanel = createQuestionPanel(_context);
		_mainPanel.addView(_questionPanel);
		
		IContentView contentPanel = createContentPanel(_context);
		
		if (contentPanel != null)
		{
			// Many-of-many rows get no header divider; instead refreshContentPanel adjusts the
			// question panel's bottom padding.
			if (_valueType != AttributeValueType.ManyOfMany)
			{
				_headerDivider = new VerticalSpacer(_context);
				_mainPanel.addView(_headerDivider);				
			}
			
			_mainPanel.addView((View)contentPanel);
		}
		
		// Builds the title, value control and previous answer. It may also add a previous-answer
		// label straight to the main panel below the content panel.
		Panel question = initializeQuestionPanel(_context, _mainPanel);
		_questionPanel.addView(question);				
		
		// The info button is added only when a description is present; it sits to the right of the
		// question.
		if (_description != null)
		{
			Panel descriptionPanel = new Panel(_context);
			initializeDescriptionPanel(descriptionPanel);			
			_questionPanel.addView(descriptionPanel);				
		}		
		
		// Final pass that sets the content panel's visibility and read-only state to match the
		// entity's current items.
		refreshContentPanel();
		
		return _mainPanel;
	}

	/**
	 * Does nothing for value types that have no content panel. Otherwise it rebuilds the list from
	 * the builder's collection and hides the panel when the list is empty.
	 */
	public void refreshContentPanel()
	{
		if (_contentPanel != null)
		{
			// Read-only follows both the enabled and the done flags, so a completed row cannot
			// have its items deleted.
			_contentPanel.setReadOnly(!isEditControlEditable());
			
			List<? extends IContentItem> collection = _builder.getCollection();			
			int itemIndex = _contentPanel.rebuildContentPanel(_context, collection);
			// A zero result from rebuildContentPanel counts as an empty list; for example, an
			// entry with no photos gives 0 and the panel becomes GONE.
			boolean isAnyElement = itemIndex > 0;
			
			_contentPanel.setVisibility(!isAnyElement ? View.GONE : View.VISIBLE);
			
			if (_valueType == AttributeValueType.ManyOfMany)
			{
				int left = _questionPanel.getPaddingLeft();
				int right = _questionPanel.getPaddingRight();
				int top = _questionPanel.getPaddingTop();
				// With items shown, bottom padding is removed so the list follows the question
				// directly. Without items, the padding set in createQuestionPanel is restored.
				int bottomPadding = isAnyElement ? 0 : SurveyViewSettings.VerticalEntryPadding; 
				
				_questionPanel.setPadding(left, top, right, bottomPadding);
			}
			else
			{
				// The divider between the question and the list is shown only while the list has
				// items.
				int headerDividerVisibility = isAnyElement ? View.VISIBLE : View.GONE;
				_headerDivider.setVisibility(headerDividerVisibility);
			}
			
			// Keeps the photo button's count in step with the entity after any add or delete.
			updatePhotoCollectionSize();
		}
	}
	
	/**
	 * Divider between this row and the next; setVisible shows or hides it together with the row.
	 */
	public void setDivider(VerticalSpacer divider)
	{
		_divider = divider;
	}
	// endregion
	
	// region Base Builder Methods
	@Override
	public void setEnabled(final boolean enabled) throws Exception
	{
		// Stored first because isEditControlEditable and buildNameLabelText both read it.
		_isEnabled = enabled;
		
		if (_mainPanel != null)
		{
			_mainPanel.setEnabled(enabled);
		}
		
		if (_rowInfo != null)
		{
			View editControl = _rowInfo.getEditControl();
			
			if (editControl != null)
			{
				// Uses enabled && !done, so a done row's control stays disabled even when this
				// call passes true.
				boolean editControlEnabled = isEditControlEditable();
				editControl.setEnabled(editControlEnabled);
				
				// Removes focus from a control that has just become non-editable, so it does not
				// keep taking input.
				if (!editControlEnabled && editControl.hasFocus())
				{
					editControl.clearFocus();
				}
			}	
		}		
		
		if (_contentPanel != null)
		{
			// refreshContentPanel overrides this right away with !isEditControlEditable(), so the
			// done flag still wins.
			_contentPanel.setReadOnly(!enabled);
			refreshContentPanel();
		}
				
		if (_nameLabel != null)
		{
			// Rebuilt because whether the required star shows depends on the enabled flag.
			buildNameLabelText(_nameLabel);
		}
	}
	
	/**
	 * Set events handler on error.
	 * @param onErrorDetected Events on error detected.
	 */
	public void setOnErrorDetected(final OnErrorDetected onErrorDetected)
	{
		_onErrorDetected = onErrorDetected;
	}	

	@Override
	public void setRequired(final boolean required) throws Exception
	{
		_isRequired = required;
		
		if (_nameLabel != null)
		{
			// The label text is rebuilt so the required star appears or disappears at once.
			buildNameLabelText(_nameLabel);
		}
	}
	
	@Override
	public void setVisible(final boolean visible) throws Exception
	{
		if (_mainPanel != null)
		{
			_mainPanel.setVisible(visible);
		}

		// Selects the entity's stored element id in the one-of-many list again, so the description
		// label matches the entity even if the value changed while the row was hidden.
		if (_choiceView != null && _descriptionLabel != null)
		{
			Integer value = _entity.getEntityElementId();
			
			if (value != null)
			{
				_choiceView.setSelectedItem(value);
				DataRow selectedItem = _choiceView.getSelectedItem();
				updateDescriptionText(selectedItem);
			}
			else
			{
				updateDescriptionText(null);			
			}
		}
		
		// Restores the many-of-many selection and content list from the entity; an empty element
		// list leaves both as they are.
		if (_valueType == AttributeValueType.ManyOfMany)
		{
			List<Integer> elementList = _entity.getEntityElementList(); 
			
			if (!elementList.isEmpty())
			{
				_choiceView.setSelectedItems(elementList);
				List<DataRow> selectedItems = _choiceView.getSelectedItems();
				updateManyOfManyCollection(selectedItems);				
				refreshContentPanel();
			}
		}		
		
		if (_divider != null)
		{
			_divider.setVisible(visible);
		}
		
		if (_photoChoiceView != null)
		{
			_photoChoiceView.setVisible(visible);
		}
		
		if (_choiceView != null)
		{
			_choiceView.setVisible(visible);
		}
		
		if (_rowInfo != null)
		{
			View editControl = _rowInfo.getEditControl();
			
			if (editControl != null)
			{
				// The edit control is collapsed (GONE) rather than just made invisible, so it
				// takes no space when hidden.
				editControl.setVisibility(visible ? View.VISIBLE : View.GONE);				
			}
		}
	}
	//endregion
	
	// region Handlery
	protected void handleAllEntityDeleted() throws Exception
	{
		// For many-of-many rows, the builder's items and the dialog's selection are both cleared,
		// so reopening the dialog shows nothing checked.
		if (_valueType == AttributeValueType.ManyOfMany)
		{
			_builder.deleteAllManyOfManyEntity();
			_choiceView.setSelectedItems(new ArrayList<Integer>());
		}
		
		refreshContentPanel();
	}
	
	protected void handleEntityDeleted(final IContentItem object) throws Exception
	{
		// After the builder removes the item, a many-of-many dialog selection is reloaded from the
		// entity's element list.
		_builder.deleteEntity(object);		
		
		if (_valueType == AttributeValueType.ManyOfMany)
		{
			_choiceView.setSelectedItems(_entity.getEntityElementList());
		}
		
		refreshContentPanel();
	}	
	
	protected void handleManyOfManySelectedValues() throws Exception
	{
		// Collects the EntryId of every selected row. The content list is refreshed from the rows
		// before the id list is written to the entity.
		List<DataRow> selectedItems = _choiceView.getSelectedItems();
		List<Integer> entityElementList =  new ArrayList<Integer>();
		
		for (DataRow row : selectedItems)
		{
			Integer identifier = row.getValueAsInt(ListChoiceIdMapping);
			entityElementList.add(identifier);
		}

		updateManyOfManyCollection(selectedItems);				
		refreshContentPanel();
		
		_entity.setEntityElementList(entityElementList);
	}
	
	protected void handleOneOfManySelectedValue() throws Exception
	{
		// A null selection stores a null element id and hides the description label.
		DataRow selectedItem = _choiceView.getSelectedItem();
		Integer entityElementId = null;				
		
		if (selectedItem != null)
		{
			entityElementId = selectedItem.getValueAsInt(ListChoiceIdMapping);
		}		
		
		updateDescriptionText(selectedItem);
		_entity.setEntityElementId(entityElementId);
	}
	
	protected void handleOpenChoice()
	{
		// Parent-panel taps open the dialog only on editable rows; on a disabled or done row they
		// do nothing.
		if (isEditControlEditable())
		{
			_choiceView.performClick();
		}
	}
		
	protected void handlePhotoSelectedValue(final PhotoFile photo, final boolean checkDateLimit) throws Exception
	{
		// Checks run in a fixed order: missing photo, then age, then size. Only a photo that
		// passes all three is added to the entity.
		if (photo == null)
		{
			showErrorMessage(_cannotOpenFileError, Toast.LENGTH_SHORT);
		}
		else
		{
			Date photoDate = photo.getLastModificationDate();					
			Date limitDate = SurveyViewHelper.getLimitPhotoDate(_clientContext);
			Integer maxSize = SurveyViewHelper.getMaxFileSize();
			// Size is converted to whole kilobytes by integer division. For example, 2,100,000
			// bytes become 2050 kB, which is rejected by a 2048 kB limit; a size equal to the
			// limit is also rejected.
			long fileSize = photo.getFileSize() / 1024;			
			
			// The age check applies only when the photo has a thumbnail, the caller asked for it
			// and a limit date exists. The photo must be strictly older than the limit to be
			// refused.
			if (photo.getThumbnail() != null && checkDateLimit && limitDate != null && photoDate.compareTo(limitDate) < 0)
			{
				showErrorMessage(_photoIsTooOld, Toast.LENGTH_LONG);
			}
			else if (maxSize != null && fileSize >= maxSize)
			{
				// Builds a two-line message: the limit with its unit, then the actual size with
				// its unit.
				String error = SpannableTextUtils.joinAsText(MaximumFileErrorFront, maxSize, KBTranslate, "\n", MaximumFileErrorBack, fileSize, KBTranslate);
				showErrorMessage(error, Toast.LENGTH_LONG);					
			}
			else
			{
				_entity.addPhoto(photo);
				refreshContentPanel();
			}
		}
	}
	//endregion
	
	// region Private methods
	@Override
	protected void initializeMainPanel(final Panel mainPanel)
	{
		// Makes the row full width, wrapping its height, with children stacked vertically.
		super.initializeMainPanel(mainPanel);
		
		mainPanel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mainPanel.setOrientation(Panel.VERTICAL);
	}

	private void buildNameLabelText(final Label label)
	{
		// Shows the name in bold, 14.7 size, title colour. A red superscript star follows when
		// required.
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpannableString nameText = SpannableTextUtils.createFormatedText(_name, SurveyViewSettings.TitleColor, 14.7f, Typeface.BOLD);
		
		if (nameText != null)
		{
			builder.append(nameText);
		}
		
		// The star also shows on a disabled row whose value is calculated by formula and still
		// validated. A disabled row that is not calculated this way shows no star even when
		// required.
		if (_isRequired && (_isEnabled || (_entity != null && _entity.isCalculateFromFormula() && _entity.isCheckValidation())))
		{
			SpannableString requiredText = SpannableTextUtils.createFormatedText("*", Color.RED, 12f, null);
			SpannableTextUtils.setupSuperscript(requiredText);
			builder.append(' ');
			builder.append(requiredText);
		}
		
		label.setText(builder);
	}
	
	/**
	 * The result is computed once per builder. No limit date means false; a limit date whose time
	 * is 0 means only newly taken photos are allowed.
	 */
	private boolean canOnlyTakeNewPhoto() throws Exception
	{
		if (_onlyNewPhotoCanBeTaken == null)
		{
			_onlyNewPhotoCanBeTaken = false;
			
			final Date limitDate = SurveyViewHelper.getLimitPhotoDate(_clientContext);
			
			if (limitDate != null)
			{
				_onlyNewPhotoCanBeTaken = limitDate.getTime() == 0L;
			}
		}
		
		return _onlyNewPhotoCanBeTaken;
	}
	
	/**
	 * Links the named property of _entity to the named property of the view and registers the
	 * binding on that view.
	 */
	private void createBinding(
			final IBindingSupport view, final String sourcePropertyName, final String destinyPropertyName) throws Exception
	{
		Binding binding = new Binding(_entity, view, sourcePropertyName, destinyPropertyName);
		view.addBinding(binding);
	}

	/**
	 * Mode 1 (one-of-many) with an existing description label gets a button that writes its
	 * display value into that label through a ListDisplayValue binding. Mode 2 always gets a plain
	 * button.
	 */
	private ChoiceButton createChoiceList(final Context context, final int choiceMode) throws Exception 
	{
		ChoiceButton choiceView;
		
		if (_descriptionLabel != null && choiceMode == 1)
		{
			choiceView = new ChoiceButton(context, _descriptionLabel);
			createBinding(choiceView, "ListDisplayValue", "DisplayValue");
		}
		else
		{
			choiceView = new ChoiceButton(context);
		}
		
		choiceView.setImageResource(R.drawable.ico_select);
		choiceView.setChoiceDialogTitle(ListChoiceTitleText);
		choiceView.setIdMapping(ListChoiceIdMapping);
		choiceView.setDisplayMapping(ListChoiceDisplayMapping);		
		choiceView.setDisplayValueColorMapping(ListChoiceColorRGBMapping);
		SurveySectionEntryDefinition surveySectionEntryDefinition = _entity.getSurveySectionEntryDefinition();
		Integer id = surveySectionEntryDefinition.getId();
		// The list data comes from a data source keyed by the definition id, loaded at once;
		// sorting is applied only when both a source and a sort mode exist.
		IDataSource dataSource = SurveyViewHelper.createDataSource(id);
		choiceView.setDataSource(dataSource);
		choiceView.loadList();
		
		Integer sortModeId = surveySectionEntryDefinition.getSortModeId();
		
		if (dataSource != null && sortModeId != null)
		{
			RowBuilder.setSortBySortModeId(sortModeId, dataSource);
		}
		
		// Rules are applied again every time the dialog loads its data, so the list reflects the
		// entity's current values.
		choiceView.getDialog().setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded()
		{
			@Override
			public void afterDataSourceLoaded() throws Exception
			{
				RuleApplier.ApplyRulesOnDataSource(dataSource, _entity);
			}
		});
		
		return choiceView;
	}	

	private IContentView createContentPanel(final Context context)
	{
		// Only these five types get a content panel; for any other type this returns null and
		// _builder stays null.
		if (_valueType == AttributeValueType.Photo ||
				_valueType == AttributeValueType.PhotoCollection ||
				_valueType == AttributeValueType.ManyOfMany ||
				_valueType == AttributeValueType.Binary ||
				_valueType == AttributeValueType.BinaryCollection)
		{
			_builder = new ContentViewBuilder();
			_contentPanel = _builder.build(context, _entity, _valueType);
			String definitionName = _entity.getSurveySectionEntryDefinition().getName();
			// The definition name is passed to the content panel together with the deletion
			// listener and the optional parent.
			_builder.initContentPanel(_contentPanel, _entityDeleted, _parent, definitionName);			
		}
		
		return _contentPanel;
	}
	
	private View createDatePickerView(final Context context) throws Exception
	{
		// A date-only picker bound to the entity's DateValue. The week-number display follows the
		// control properties provider.
		DatePickerView view = new DatePickerView(context);
		view.setEnabled(isEditControlEditable());
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		view.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());

		createBinding(view, "DateValue", "Date");

		return view;
	}
	
	private View createDateTimePickerView(final Context context) throws Exception
	{
		DateTimePicker view = new DateTimePicker(context);
		// Top padding lines the date-time picker up with the name label above it; Text and
		// DateTime rows stack vertically.
		view.setPadding(0, SurveyViewSettings.ReqLabelPadding, 0, 0);
		view.setEnabled(isEditControlEditable());
		view.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());

		createBinding(view, "DateValue", "Date");

		return view;
	}
	
	private View createDecimalView(final Context context) throws Exception
	{
		NumericTextBox view = new NumericTextBox(context);
		// An empty box represents no value instead of a default number.
		view.setEmptyDefaultValue(true);
		view.setEnabled(isEditControlEditable());
		view.setStyle(Style.Mini);
		view.setIsDecimal(true);
		view.setLayoutParams(new LinearLayout.LayoutParams(_width, -2));
		view.setSingleLine(false);		
		view.setMaxLines(3);
		view.setEllipsize(TruncateAt.END);
	
		if (_valueFormat != null)
		{
			view.setCustomFormat(_valueFormat);
			// Precision comes from the custom format, and a percent format is flagged. Without a
			// format, the precision of "VF2" is used.
			view.setDigitPrecision(ValueFormatter.getFormatFractionDigits(_valueFormat));
			view.setHasPercentFormat(ValueFormatter.isPercentFormat(_valueFormat));			
		}
		else
		{
			view.setDigitPrecision(ValueFormatter.getFormatFractionDigits("VF2"));
		}

		createBinding(view, "BigDecimalValue", "BigDecimalValue");

		return view;
	}
	
	private ImageButton createHistoryPhotoView(final Context context)
	{
		// A PhotoChoiceButton used here only as an image button; its click opens the photo history
		// instead of a picker.
		ImageButton result = new PhotoChoiceButton(context, Directory);		
		result.setImageResource(R.drawable.historia_zdjec_blue);
		result.setOnClickListener(_historyPhotoClickListener);
		result.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		return result;
	}
	
	private View createIntegerView(final Context context) throws Exception
	{
		NumericTextBox view = new NumericTextBox(context);
		view.setEmptyDefaultValue(true);
		// Left padding sets the integer box apart from the name label in the horizontal row.
		view.setPadding(ViewSettings.HorizontalPadding, 0, 0, 0);
		view.setEnabled(isEditControlEditable());
		view.setStyle(Style.Mini);
		view.setIsDecimal(false);
		view.setLayoutParams(new LinearLayout.LayoutParams(_width, -2));
		view.setSingleLine(false);		
		view.setMaxLines(3);
		view.setEllipsize(TruncateAt.END);

		if (_valueFormat != null)
		{
			view.setCustomFormat(_valueFormat);			
			view.setHasPercentFormat(ValueFormatter.isPercentFormat(_valueFormat));			
		}
		
		// Set after the custom format so an integer row never shows fraction digits, whatever the
		// format says.
		view.setDigitPrecision(0);

		createBinding(view, "IntegerValue", "IntegerValue");		
		
		return view;
	}

	private View createManyOfManyView(final Context context, final Panel parent) throws Exception
	{
		// _choiceView must exist before refreshContentPanel runs below. _builder already exists
		// because build creates the content panel first.
		_choiceView = createChoiceList(context, 2);
		_choiceView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		
		_choiceView.setOnSelectedValues(_manyOfManySelectedValues);
		_choiceView.setPadding(ViewSettings.HorizontalPadding, 0, SurveyViewSettings.ListIconPadding, 0);
		_choiceView.setEnabled(isEditControlEditable());
		_choiceView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		parent.setClickable(true);
		parent.setOnClickListener(_manyOfManyParentClicked);
		
		List<Integer> elementList = _entity.getEntityElementList();
		_choiceView.setSelectedItems(elementList);
		List<DataRow> selectedItems = _choiceView.getSelectedItems();
		updateManyOfManyCollection(selectedItems);					
		// Shows the entity's existing many-of-many items in the content panel right away.
		refreshContentPanel();
		
		return _choiceView;
	}	
	
	private View createOneOfManyView(final Context context, final Panel parent) throws Exception
	{
		// By this point initializeTilePanel has created _descriptionLabel, so the label-aware
		// button and its display binding are used.
		_choiceView = createChoiceList(context, 1);		
		_choiceView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		_choiceView.setOnSelectedValues(_oneOfManySelectedValue);
		_choiceView.setPadding(ViewSettings.HorizontalPadding, 0, SurveyViewSettings.ListIconPadding, 0);
		_choiceView.setEnabled(isEditControlEditable());
		_choiceView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		parent.setClickable(true);
		parent.setOnClickListener(_oneOfManyParentClicked);
		
		IDataSource listDataSource = _choiceView.getDataSource();
		// Rules are applied once now so the first selection is restored against the filtered list;
		// the dialog applies them again on each load.
		RuleApplier.ApplyRulesOnDataSource(listDataSource, _entity);
		
		Integer value = _entity.getEntityElementId();
		
		if (value != null)
		{
			_choiceView.setSelectedItem(value);
			DataRow selectedItem = _choiceView.getSelectedItem();
			updateDescriptionText(selectedItem);				
		}
		else
		{
			updateDescriptionText(null);				
		}

		return _choiceView;
	}	
	
	private View createPhotoReviewView(final Context context, final SurveySectionEntry entry) throws Exception
	{
		// The dialog, including its nested read-only row, is built when the button is created, not
		// when it is tapped.
		final Dialog previousPhotoDialog = createPreviousPhotoDialog(context, entry);

		ImageButton button = new ImageButton(context);
		button.setButtonStyle(ButtonStyle.Silver);		
		button.setMinimumHeight(PreviosuPhotoButtonMinHeight);
		
		Drawable normal = context.getResources().getDrawable(R.drawable.ico_przycisk_chmurka);
		Drawable image = ViewStateFactory.createStatesWithAlpha(normal);		
		button.setImageDrawable(image);
		
		button.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(final View v)
			{
				try
				{
					previousPhotoDialog.show();
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		
		return button;
	}
	
	/**
	 * singlePhoto limits the picker to one file. canAddFile is true for binary types, which
	 * switches the icon and chooses the callback without the date check.
	 */
	private View createPhotoView(final Context context, final boolean singlePhoto, final boolean canAddFile) throws Exception
	{
		Panel result = new Panel(context);
		result.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		result.setOrientation(Panel.HORIZONTAL);
				
		_photoChoiceView = new PhotoChoiceButton(context, Directory);		
		_photoChoiceView.setOnErrorDetected(_onErrorDetected);
		_photoChoiceView.canAddFile(canAddFile);
		_photoChoiceView.setButtonStyle(ButtonStyle.Silver);
		// Binary rows skip the age check; Photo rows go through the date-checked callback.
		_photoChoiceView.setOnSelectedPhoto(canAddFile ? _photoSelectedValueWithoutDateCheck : _photoSelectedValueWithDateCheck);
		
		boolean enabled = isEditControlEditable();
		_photoChoiceView.setEnabled(enabled);
		_photoChoiceView.setClickable(enabled);
		
		Drawable stateDrawable;
		Drawable tmpDrawable;
		
		if (canAddFile)
		{
			tmpDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.default_icon);
		} else
		{
			tmpDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.button_foto);
		}
		
		stateDrawable = ViewStateFactory.createStatesWithAlpha(tmpDrawable);
		_photoChoiceView.setImageDrawable(stateDrawable);		
		_photoChoiceView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_photoChoiceView.setSinglePhoto(singlePhoto);
		
		// Only photo types can be limited to taking new pictures, depending on the client's limit
		// date.
		if (!canAddFile)
		{
			boolean newPhotoOnly = canOnlyTakeNewPhoto();
			_photoChoiceView.setOnlyTakePhotoActionAvailable(newPhotoOnly);
		}
		
		// Sets the initial count from the entity before any picks happen.
		updatePhotoCollectionSize();
		
		boolean isResourceContainer = _valueType == AttributeValueType.Photo ||
				_valueType == AttributeValueType.PhotoCollection;
		
		// The history button appears for photo types when the element is not audited, or when the
		// employer-visibility flag allows it. It is placed left of the picker.
		if (isResourceContainer && ((!_auditedElement) || isControlEmployerVisibilityAnswerInAuditVisit()))
		{				
			ImageButton historyPhotoView = createHistoryPhotoView(context);
			result.addView(historyPhotoView);			
		}
		
		result.addView(_photoChoiceView);
		
		return result;
	}
	
	private Label createPreviousAnswerLabel(final Context context)
	{
		Label result = new Label(context);
		result.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		result.setTextColor(AuditAnserTextColor);
		// Uses font index 2 from the FontManager at a smaller size, so the previous answer reads
		// as secondary text.
		result.setTypeface(FontManager.getInstance().getFont(2));
		result.setCompoundDrawablePadding(AuditAnswerTextIconPadding);
		result.setTextSize(12f);
		
		return result;
	}
	
	/**
	 * Creates a fullscreen dialog presenting the photos of the audited answer.
	 *
	 * @param context The current context for dialog.
	 * @param entry The audited answer.
	 * @return Created dialog.
	 * @throws Exception Exception.
	 */
	private Dialog createPreviousPhotoDialog(final Context context, final SurveySectionEntry entry) throws Exception
	{
		Dialog.Builder dialogBuilder = new Dialog.Builder(context);
		dialogBuilder.setHideButtons(true);	
		dialogBuilder.setDialogFullscreen(true);
		dialogBuilder.setActionBarIconVisible(false);
		
		dialogBuilder.setTitle(OriginalPhotosDialogTitleTextListChoiceTitleText);
		
		View content = createPreviousPhotoDialogContent(context, entry);
		
		dialogBuilder.setContentView(content);
		Dialog dialog = dialogBuilder.create();
		// Hardware button events are not forwarded while this dialog is open.
		dialog.enableHardwareButtonsEventsForwarding(false);
		
		return dialog;
	}

	private View createPreviousPhotoDialogContent(final Context context, final SurveySectionEntry entry) throws Exception
	{
		Section section = new Section(context);
		section.setHeaderStyle(BackgroundStyle.HeaderBright);
		section.setHeaderText(_sectionName);
		
		LinearLayout layout = new LinearLayout(context);
		section.addView(layout);
		
		// Passes the audited entry as the entity and three literal flags for a display-only copy
		// of this question. The definition is null, so audit-mode filtering and barcode input do
		// not apply.
		QuestionParams params = new QuestionParams(_name,
				_sectionName,
				_description,
				false,
				false,
				_valueType,
				entry,
				true,
				_width,
				_sectionPresentationModeId,
				true,
				_controlEmployerVisibilityAnswerInControlVisit,
				_showComparisonControlledSurveyWithPreviousSurvey);
		
		// The nested row gets the dialog's layout as its parent and builds its own controls from
		// the audited entry.
		QuestionRowBuilder rowBuilder = new QuestionRowBuilder(context, params, layout, _clientContext, null);
		Panel rowView = (Panel)rowBuilder.build();
		
		section.addView(rowView);
		
		return section;
	}
	
	private Panel createQuestionPanel(final Context context)
	{
		Panel result = new Panel(context);
		result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		result.setOrientation(Panel.HORIZONTAL);
		// The same vertical padding is restored by refreshContentPanel when a many-of-many row has
		// no items.
		result.setPadding(ViewSettings.HorizontalPadding, SurveyViewSettings.VerticalEntryPadding, ViewSettings.HorizontalPadding, SurveyViewSettings.VerticalEntryPadding);
		result.setGravity(Gravity.CENTER_VERTICAL);
		
		return result;
	}
	
	private View createTextView(final Context context) throws Exception
	{
		TextBox view = new TextBox(context);
		view.setEnabled(isEditControlEditable());
		view.setStyle(Style.Mini);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.setSingleLine(false);
		view.setMaxLines(3);
		// Free text is limited to 500 characters and shown on at most 3 lines, with an ellipsis at
		// the end.
		view.setMaxLength(500);
		view.setEllipsize(TruncateAt.END);
		createBinding(view, "TextValue", "TextValue");
		
		return view;
	}
	
	private View createTimePickerView(final Context context) throws Exception
	{
		TimePickerView view = new TimePickerView(context);
		view.setEnabled(isEditControlEditable());
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		createBinding(view, "DateValue", "Date");
		
		return view;
	}
	
	private View createTriStateView(final Context context) throws Exception
	{
		TriStateButton view = new TriStateButton(context);		
		view.setPadding(ViewSettings.HorizontalPadding, 0, 0, 0);
		view.setEnabled(isEditControlEditable());
		
		Survey survey = _entity.getSurvey();

		// Turns off the third state only when the survey allows two logical answers and the button
		// is currently three-state.
		if (survey != null && survey.isSurveyLogicalAnswersTwoStateModeOnly() && view.isThreeState())
		{
			view.setIsThreeState(false);
		}
		
		createBinding(view, "BooleanValue", "IsChecked");
				
		return view;
	}
	
	/**
	 * Counts binary values not marked deleted. For example, three stored photos with one deleted
	 * give 2.
	 */
	private int getCollectionSize()
	{
		int result = 0;
		List<? extends IBinaryFile> collection = _entity.getSurveySectionEntryBinaryValue();

		for (IBinaryFile item : collection)
		{
			if (item.isDeleted())
			{
				continue;				
			}
			
			result++;
		}
		
		return result;
	}
	
	private void initializeDescriptionLabel(Label label)
	{
		label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		label.setTextSize(12f);
		label.setTextColor(ViewSettings.DescriptionColor);
		// One line with an ellipsis, so a long choice name cannot push the row taller.
		label.setSingleLine();
		label.setEllipsize(TruncateAt.END);
	}
	
	private void initializeDescriptionPanel(Panel descriptionPanel)
	{
		// The panel fills the row's height so the spacer and info button span the full row on the
		// right.
		descriptionPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		descriptionPanel.setPadding(ViewSettings.HorizontalPadding, 0, 0, 0);
		descriptionPanel.setGravity(Gravity.CENTER_VERTICAL);
					
		HorizontalSpacer spacer = new HorizontalSpacer(_context, ViewSettings.HorizontalSpacerColor);
		descriptionPanel.addView(spacer);
		
		InfoButton infoButton = new InfoButton(_context);
		initializeInfoButton(infoButton);
		descriptionPanel.addView(infoButton);			
	}
	
	private void initializeInfoButton(InfoButton infoButton)
	{
		infoButton.setInfoMessage(_description);
		infoButton.setPadding(ViewSettings.HorizontalPadding, 0, 0, 0);
	}

	private void initializeNameLabel(Label label)
	{
		// Weight 1 makes the label take the width left over by the value control beside it.
		label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		buildNameLabelText(label);
		label.setMaxLines(3);
		label.setEllipsize(TruncateAt.END);
		
		if (_valueType == AttributeValueType.Text)
		{
			// Text rows stack the text box under the name, so extra bottom padding separates the
			// two.
			label.setPadding(0, 0, 0, SurveyViewSettings.VerticalTextValuePadding);
		}
	}
	
	private View initializePreviousValueControl(Context context) throws Exception
	{
		View result = null;
		SurveySectionEntry auditedAnswer = _entity.getAuditedSurveySectionEntry();
		
		// Shown only when an audited answer exists and the employer-visibility flag is set;
		// otherwise this returns null.
		if (auditedAnswer != null && isControlEmployerVisibilityAnswerInAuditVisit())
		{
			boolean hasContentPanel = _contentPanel != null;
			boolean createLabel = true;
			// Default icon for text-style answers. Boolean answers replace it with a yes, no or
			// unknown icon and show no text.
			Integer imageId = R.drawable.ico_chmurka;
			String text = null;
			
			switch (_valueType)
			{
			case Text:
				text = auditedAnswer.getValueAsString();
				break;
			case Integer:
			case Decimal:
				text = ValueFormatter.formatNumberValue(auditedAnswer.getBigDecimalValue(), auditedAnswer.getValueFormat());
				break;
			case Boolean:
				Boolean previousValue = auditedAnswer.getBooleanValue();
				imageId = previousValue == null ? PreviousValueUnknownDrawableId :
					previousValue ? PreviousValueYesDrawableId : PreviousValueNoDrawableId;
				break;
			case OneOfMany:
			case ManyOfMany:
				text = auditedAnswer.getListDisplayValue();
				break;
			case DateTime:
				Date dateTime = auditedAnswer.getDateValue();
				text = DateFormatter.getInstance().formatDateTime(dateTime);
				break;
			case Binary:
			case BinaryCollection:
			case Photo:
			case PhotoCollection:
				createLabel = false;
				// Photo and binary answers show a button that opens a dialog with the audited
				// entry rendered read-only.
				result = createPhotoReviewView(context, auditedAnswer);
				break;
			case ShortDate:
				Date date = auditedAnswer.getDateValue();
				text = DateFormatter.getInstance().formatDate(date);
				break;
			case Time:
				Date time = auditedAnswer.getDateValue();
				text = DateFormatter.getInstance().formatTime(time);
				break;
			default:
				break;
			}
						
			if (createLabel)
			{
				Label label = createPreviousAnswerLabel(context);
				Drawable compareImage = null;
				
				// The comparison icon goes on the right of the label. It stays empty when the
				// visualiser returns no image id.
				if (this._showComparisonControlledSurveyWithPreviousSurvey)
				{
					if (_surveyComparisonResultVizualizator == null)
					{
						_surveyComparisonResultVizualizator = new SurveyComparisonResultVizualizator();
					}
					
					Integer signImageId = _surveyComparisonResultVizualizator.getCompareImageId
								(auditedAnswer, _entity.getPrevAuditedSurveySectionEntry(), _valueType);
					
					if (signImageId != null)
					{
						compareImage = BitmapManager.getInstance().getResourceDrawable(signImageId);						
					}					
				}

				Drawable image = BitmapManager.getInstance().getResourceDrawable(imageId);
				label.setCompoundDrawablesWithIntrinsicBounds(image, null, compareImage, null);
				label.setText(text);
				
				int topPadding = label.getPaddingTop();
				int rightPadding = label.getPaddingRight();
				
				// Without a content panel, the label is returned so the caller can place it. With
				// one, it is appended to the main panel below the list and null is returned.
				if (!hasContentPanel)
				{
					label.setPadding(AuditAnswerLeftPadding, topPadding, rightPadding, SurveyViewSettings.VerticalTextValuePadding);
					result = label;
				}
				else
				{
					label.setPadding(ViewSettings.HorizontalPadding, topPadding, rightPadding, SurveyViewSettings.VerticalTextValuePadding);						
					_mainPanel.addView(label);
				}
			}
		}
		
		return result;
	}
	
	private Panel initializeQuestionPanel(final Context context, final Panel mainPanel) throws Exception
	{
		Panel result = new Panel(context);
		result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		result.setGravity(Gravity.CENTER_VERTICAL);
		result.setMinimumHeight(SurveyViewSettings.MinRowHeight);
		// Text and DateTime rows stack the title above the value; all other types put them side by
		// side.
		int orientation = _valueType == AttributeValueType.Text || _valueType == AttributeValueType.DateTime ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
		result.setOrientation(orientation);
		
		Panel titlePanel = new Panel(_context);
		initializeTilePanel(_context, titlePanel);
		result.addView(titlePanel);
		
		View valueControl = initializeValueControl(_context, result);
		View previousValueControl = initializePreviousValueControl(_context);
		
		if (valueControl != null && previousValueControl != null)
		{
			// Photo controls and their review button sit next to each other. One-of-many puts the
			// previous answer under the title. Other types stack the value above the previous
			// answer.
			if (isPhotoOrBinary())
			{				
				result.addView(valueControl);
				result.addView(previousValueControl);
			}
			else
			{
				if (_valueType == AttributeValueType.OneOfMany)
				{
					result.addView(valueControl);
					titlePanel.addView(previousValueControl);
				}
				else
				{
					LinearLayout layout = new LinearLayout(_context);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					layout.addView(valueControl);
					layout.addView(previousValueControl);
					result.addView(layout);
				}
			}			
		}
		else if (valueControl != null)
		{
			result.addView(valueControl);
			
			// The control identifier is set only in this branch, where the row has no
			// previous-answer control.
			if (valueControl instanceof IControl)
			{
				((IControl)valueControl).setControlIdentifier(_name);
			}
		}
		else if (previousValueControl != null)
		{
			result.addView(previousValueControl);
		}		
		
		if (isPhotoOrBinary())
		{
			// RowInfo points at the photo button for photo and binary rows, because the value
			// control there is a wrapping panel. For other rows the value control may be null when
			// audit mode dropped it.
			_rowInfo = new RowInfo(mainPanel, _name, _sectionName, _photoChoiceView, _entity, _valueType, _sectionPresentationModeId);
			
		}
		else
		{
			_rowInfo = new RowInfo(mainPanel, _name, _sectionName, valueControl, _entity, _valueType, _sectionPresentationModeId);
			
		}		
		
		mainPanel.setTag(_rowInfo);
		
		return result;
	}
	
	private void initializeTilePanel(final Context context, final Panel panel)
	{
		panel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		panel.setOrientation(Panel.VERTICAL);
		panel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		_nameLabel = new Label(context);
		initializeNameLabel(_nameLabel);		
		panel.addView(_nameLabel);
		
		// Only one-of-many rows get a description label; updateDescriptionText depends on it
		// existing.
		if (_valueType == AttributeValueType.OneOfMany)
		{
			_descriptionLabel = new Label(context);
			initializeDescriptionLabel(_descriptionLabel);
			panel.addView(_descriptionLabel);
		}
	}

	private View initializeValueControl(final Context context, Panel parent) throws Exception
	{
		View view = null;		
		Integer auditModeId;

		if (_surveySectionEntryDefinition != null)
		{
			auditModeId = _surveySectionEntryDefinition.getSurveySectionEntryAuditModeId();
		}
		else
		{
			// Without a definition, the row is treated as being for control.
			auditModeId = SurveySectionEntryDefinitionAuditMode.IS_FOR_CONTROL.getValue();
		}

		switch (_valueType)
		{
		case Text:
			// Text uses a barcode box unless the scanner mode is manual-only.
			if (_surveySectionEntryDefinition != null && _surveySectionEntryDefinition.getScannerModeId() != ScannerMode.ONLY_MANUAL.getValue())
			{
				view = createBarcodeTextBox(context);
			}
			else
			{
				view = createTextView(context);
			}
			
			break;
		case Integer:
			view = createIntegerView(context);
			break;
		case Decimal:
			view = createDecimalView(context);
			break;
		case Boolean:
			view = createTriStateView(context);
			break;
		case OneOfMany:
			view = createOneOfManyView(context, parent);
			break;
		case ManyOfMany:
			view = createManyOfManyView(context, parent);
			break;
		case DateTime:
			view = createDateTimePickerView(context);
			break;
		case Binary:
			view = createPhotoView(context, true, true);			
			break;
		case BinaryCollection:
			view = createPhotoView(context, false, true);
			break;
		case Photo:
			view = createPhotoView(context, true, false);			
			break;
		case PhotoCollection:
			view = createPhotoView(context, false, false);
			break;
		case ShortDate:
			view = createDatePickerView(context);
			break;
		case Time:
			view = createTimePickerView(context);
			break;
		}
		
		// In an audited survey, a definition marked NOT_FOR_CONTROL hides its value control. The
		// control is still created first, so its bindings and side effects already happened.
		if (_isAudit && auditModeId.equals(SurveySectionEntryDefinitionAuditMode.NOT_FOR_CONTROL.getValue()))
		{
			view = null;
		}
		
		return view;
	}
	
	private View createBarcodeTextBox(final Context context) throws Exception
	{
		final BarcodeTextBox view = new BarcodeTextBox(context);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.setEnabled(isEditControlEditable());
		
		// In scanner-only mode the scan button is enabled and manual typing is turned off.
		if (_surveySectionEntryDefinition.getScannerModeId() == ScannerMode.ONLY_SCANNER.getValue())
		{
			view.setEnableScanButton(true);
			view.setEditable(false);			
		}
		
		// Gives the inner text box the same style and limits as the plain text box.
		TextBox enterCodeTextBox = view.getEnterCodeTextBox();
		
		enterCodeTextBox.setStyle(Style.Mini);
		enterCodeTextBox.setSingleLine(false);
		enterCodeTextBox.setMaxLines(3);
		enterCodeTextBox.setMaxLength(500);
		enterCodeTextBox.setEllipsize(TruncateAt.END);
				
		createBinding(view, "TextValue", "TextValue");
		
		return view;
	}
	
	private boolean isControlEmployerVisibilityAnswerInAuditVisit()
	{
		return _controlEmployerVisibilityAnswerInControlVisit;
	}

	private boolean isEditControlEditable()
	{
		// A row is editable only while it is enabled and not done.
		return _isEnabled && !_isDone;
	}
	
	private boolean isPhotoOrBinary()
	{
		return _valueType == AttributeValueType.Photo ||
				_valueType == AttributeValueType.PhotoCollection ||
				_valueType == AttributeValueType.Binary ||
				_valueType == AttributeValueType.BinaryCollection;
	}

	private EntityData prepareData()
	{
		// Returns an empty EntityData when there is no entity or no photo-history context.
		EntityData result = new EntityData();
		
		if (_entity != null)
		{
			IPhotoHistoryContext photoHistoryContext = _entity.getPhotoHistoryContext();
			
			if (photoHistoryContext != null)
			{
				photoHistoryContext.fillEntityData(result);
			}
		}
		
		return result;
	}
	
	private void showErrorMessage(String message, int duration)
	{
		// Uses the application context so the toast does not depend on the row's own context.
		Toast.makeText(_context.getApplicationContext(), message, duration).show();
	}
	
	private void updateDescriptionText(final DataRow selectedItem)
	{
		String description = null;
		Integer colorRGB = null;
		
		// A null row hides the label. Otherwise the name is shown in the row's ColorRGB value with
		// alpha added by CustomColor.
		if (selectedItem != null)
		{
			description = selectedItem.getValueAsString(ListChoiceDisplayMapping);
			colorRGB = CustomColor.addAlpha(selectedItem.getValueAsInt(ListChoiceColorRGBMapping)); 
		}
		
		int descriptionVisibility = description == null ? View.GONE : View.VISIBLE;
		_descriptionLabel.setVisibility(descriptionVisibility);
		_descriptionLabel.setText(description);
		_descriptionLabel.setBehaviorTextColor(colorRGB);
	}

	private void updateManyOfManyCollection(List<DataRow> selectedItems)
	{
		// Replaces the builder's whole collection with one item per selected row, keeping the
		// selection order.
		List<ManyOfManyItem> collection = new ArrayList<ManyOfManyItem>(selectedItems.size());	
		
		for (DataRow item : selectedItems)
		{
			Integer id = item.getValueAsInt(ListChoiceIdMapping);					
			String name = item.getValueAsString(ListChoiceDisplayMapping);
			ManyOfManyItem manyItem = new ManyOfManyItem(id, name);
	
			collection.add(manyItem);
		}
		
		_builder.setCollection(collection);
	}
		
	private void updatePhotoCollectionSize()
	{
		// Has an effect only on photo and binary rows, which own a photo choice button.
		if (_photoChoiceView != null)
		{
			int size = getCollectionSize();
			_photoChoiceView.setPhotoCollectionSize(size);
		}
	}
	// endregion
	
}
