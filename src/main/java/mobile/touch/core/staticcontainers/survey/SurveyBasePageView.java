/*
 * Provides the shared base for survey page views that show a page's sections in one of three
 * forms: a scrolling panel of question rows, a multi-row list or a table, chosen by the page's
 * presentation mode (1, 2 and 3 in the code). This abstract class reads the list and table fields
 * but leaves assigning them to subclasses. setSurveyPage binds the page and subscribes to its
 * section removals, after which the builders create headers, descriptions, delete buttons and
 * question rows tagged with their section. Manual additions start from the Add menu item or an
 * unmatched scanned code, pass through the line-type and row choice dialogs, and end in
 * handleManualRowsSelected, which creates sections for the chosen rows and inserts them into
 * whichever container the mode uses. Scanned codes for existing rows update answers in place and
 * set a validation icon in the row.
 */
package mobile.touch.core.staticcontainers.survey;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import zallatia.common.ColumnsData;
import zallatia.common.IColumnInfo;
import zallatia.common.IControlProperties;
import zallatia.common.RoundUtils;
import zallatia.common.SpannableTextUtils;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentObjectProperty;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.Application;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.barcodescanner.util.BarcodeMatch;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.OnScannedCodeFound;
import zallatia.controls.multirowlist.OnScannedCodeNotFound;
import zallatia.controls.table.TableView;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.textbox.BaseTextBox;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.BusinessBinaryService;
import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;
import mobile.touch.core.staticcontainers.survey.builders.IBuilder;
import mobile.touch.core.staticcontainers.survey.builders.QuestionParams;
import mobile.touch.core.staticcontainers.survey.builders.QuestionRowBuilder;
import mobile.touch.core.staticcontainers.survey.builders.SurveyButtonPanelBuilder;
import mobile.touch.core.staticcontainers.survey.builders.SurveyCardPanelBuilder;
import mobile.touch.core.staticcontainers.survey.builders.SurveyPageDescriptionBuilder;
import mobile.touch.core.staticcontainers.survey.builders.SurveySectionBuilder;
import mobile.touch.core.staticcontainers.survey.tools.ErrorDrawable;
import mobile.touch.core.staticcontainers.survey.tools.InfoDialog;
import mobile.touch.core.staticcontainers.survey.tools.RowInfo;
import mobile.touch.core.staticcontainers.survey.tools.SurveyComparisonResultVizualizator;
import mobile.touch.core.staticcontainers.survey.tools.SurveyUtils;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.core.staticcontainers.survey.tools.TableViewDataBinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.BarcodeScannerActionMode;
import mobile.touch.domain.entity.survey.OnSurveyPageContentChanged;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryComparator;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinitionAuditMode;
import mobile.touch.domain.entity.survey.SurveySectionLineDefinition;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.survey.SurveySectionRepository;

import neon.core.component.Attribute;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;
import neon.core.service.ComponentService;
import neon.core.service.NeonBinaryService;

public abstract class SurveyBasePageView extends Panel implements ISurveyPageView {

    private static final String ConsumerAddress = "Address";
    /**
     * Key under which every header, description, delete panel, question row and divider stores its
     * SurveySection. removeViewsForSection reads the same key (R.id.section) to find a section's
     * block of views. The plain tag stays free for other data, such as the description text.
     */
    private static final int SectionTag = R.id.section;

    protected static final int BackButtonDrawableId = R.drawable.wstecz;
    protected static final int CancelButtonDrawableId = R.drawable.wstecz;
    protected static final int CloseButtonDrawableId = R.drawable.ico_zamknij;
    protected static final int NextButtonDrawableId = R.drawable.dalej;
    protected static final int SaveButtonDrawableId = R.drawable.ico_zapisz;

    public static final float TABLE_NAME_TEXT_SIZE = 12f;

    public static final String PeriodLabel = Dictionary.getInstance().translate("c8d1d3c5-f7b4-41c6-ab5c-b53a871b41fa", "Period: ", ContextType.UserMessage);
    public static final String YearLabel = Dictionary.getInstance().translate("86f2bb3c-ef86-40b4-ae8d-867fc23218e6", "Rok: ", ContextType.UserMessage);

    /**
     * Pixel sizes are scaled once through DisplayMeasure, when the class is loaded.
     */
    protected static final int BottomArrowPanelPadding = DisplayMeasure.getInstance().scalePixelLength(15);
    protected static final int BottomButtonHeight = DisplayMeasure.getInstance().scalePixelLength(34);
    protected static final int BottomButtonWidth = DisplayMeasure.getInstance().scalePixelLength(48);
    protected static final int BottomPanelBackgroundColor = Color.rgb(18, 29, 48);
    protected static final int BottomPanelPadding = DisplayMeasure.getInstance().scalePixelLength(7);
    protected static final int ErrorBackgroundColor = Color.rgb(254, 236, 236);
    protected static final String Title = Dictionary.getInstance().translate("7c33f12c-bea2-4c28-b29a-bb0322773a1a", "Wykonanie ankiety", ContextType.UserMessage);

    private static final String AddMenuItemName = Dictionary.getInstance().translate("fc10380d-a0ef-48ff-9808-eee5fd981d35", "Dodaj", ContextType.UserMessage);
    private static final String ManualRowTypeChoiceListDialogTitle = Dictionary.getInstance().translate("0df4bd1b-c0ab-4f76-b7a1-93ed3f54a838", "Nowy element", ContextType.UserMessage);

    // Aktualnie wybrana strona
    protected SurveyPage _currentSurveyPage;

    protected TableViewDataBinder _dataBinder;

    // Czy ankieta jest wykonana
    protected boolean _isDone;

    protected MultiRowList _listContent;
    protected ComponentMultiRowListMediator _listMediator;
    protected ScrollPanel _scrollContent;

    protected Panel _sectionPanel;
    protected TableView _tableContent;

    // Zmienna oznaczajaca czy na danej stronie przegladano wczesniej zwiazane z nia informacje
    protected boolean _wasVisited;
    protected LinearLayout _content;
    private SurveySectionRepository _sectionRepository;
    private SurveyComparisonResultVizualizator _surveyComparisonResultVizualizator;
    private ChoiceListCustomDataSourceDialog _manualRowTypeChoiceListDialog;
    private ComboBox _manualRowChoiceListDialog;
    protected final View.OnClickListener _goToConsumerPromotionCardViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SurveyBasePageView.this.handleGoToConsumerPromotionViewClicked(v);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    protected final View.OnClickListener _goToFactCardViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SurveyBasePageView.this.handleGoToFactViewClicked(v);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    protected final View.OnClickListener _goToProductCardViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                SurveyBasePageView.this.handleGoToProductCardViewClicked(view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Holds one RowInfo per question row built by createQuestions. setupNormalView clears it
     * before rebuilding, and handleOrientationChanged walks it to resize numeric edit controls.
     * Rows added later through addViewsForSection are appended without clearing.
     */
    protected final List<RowInfo> _rows = new ArrayList<RowInfo>();
    private final View.OnClickListener _descriptionViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                SurveyBasePageView.this.handleDescriptionViewClicked(view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private final View.OnClickListener _openPartyRoleContextMenuViewClicked = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            try {
                SurveyBasePageView.this.handleOpenPartyRoleContextMenuViewClicked(view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    // referencja do edytowanej kontrolki (jest nullem jesli na stronie nie ma kontrolek)
    protected BaseTextBox _editableControl;
    // Ankieta
    protected Survey _survey;
    // Klient ankety
    protected PartyRole _clientContext = null;
    // Stan strony normal - w jakiej wersji jest wyswietlana strona
    protected boolean _isNormal = true;
    // Czy strona typu tabela
    protected boolean _isTable = false;
    // Czy w trakcie walidacji
    protected boolean _isValidating = false;
    protected OnItemClicked _listLongItemClicked = new OnItemClicked() {

        @Override
        public void itemClicked(int position) throws Exception {
            handleListLongItemClicked(position);

        }
    };
    protected OnItemClicked _tableLongItemClicked = new OnItemClicked() {
        @Override
        public void itemClicked(int i) throws Exception {
            handleTableLongItemClicked(i);
        }
    };
    /**
     * Reads the section from the clicked view's plain tag, and does nothing when that tag is null.
     * Only the model is touched here. Views and data rows are dropped in
     * handleSurveyPageSectionRemoved when the page's onSectionRemoved callback fires.
     */
    private final View.OnClickListener _removeSectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SurveySection section = (SurveySection) v.getTag();
                if (section != null) {
                    section.remove();
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Created once by initializeAddMenu during construction. getMenuItems offers it only while the
     * survey is not done and the page allows new sections.
     */
    private MenuItem _addLineMenuItem = null;
    // Pozycja aktualnej sekcji
    private int _position;
    // Nowe wiersze
    private List<DataRow> _newRows;

    /**
     * Overwritten for each entry in createQuestions and read in the same iteration to decide
     * whether the row is forced visible. After the loop it holds the last entry's audit mode.
     */
    private Integer _surveySectionEntryAuditModeId;

    /**
     * Lazy cache for isControlEmployerVisibilityAnswerInAuditVisit. Null means the value has not
     * been read yet, so the parameter lookup and the communication query run at most once per view
     * instance.
     */
    @Nullable
    private Boolean _controlEmployerVisibilityAnswerInControlVisit = null;

    /**
     * Line definition chosen in the type dialog or matched by a scan. handleManualRowsSelected
     * needs it set beforehand, because it builds the definition map for the new sections from this
     * field alone.
     */
    private SurveySectionLineDefinition _currentlySelectedLineDefinition = null;

    /**
     * Cancelling either manual-row dialog turns scanner listening back on, because
     * handleAddMenuItemClicked switched it off before the dialogs opened.
     */
    private View.OnClickListener _manualRowChoiceListSelectedCancelClikListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchScannerListener(true);
        }
    };
    private View.OnClickListener _manualRowTypeChoiceCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchScannerListener(true);
        }
    };
    /**
     * Passed to each SurveySectionContentView opened from the list, so its next and previous
     * buttons step through the filtered list rows around _position.
     */
    private zallatia.controls.dialog.OnClickListener _nextSectionClicked = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            handleNextSectionClicked();
            return true;
        }
    };
    private zallatia.controls.dialog.OnClickListener _previousSectionClicked = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            handlePreviousSectionClicked();
            return true;
        }
    };
    // Zdarzenia
    private OnSelectedChanged _manualRowTypeChoiceSelectedChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {

            // Each choice row carries the SurveySectionLineDefinition itself as its value, set by
            // setupManulRowTypeChoiceListSource, so no lookup by id is needed.
            ChoiceListRow selectedRow = _manualRowTypeChoiceListDialog.getSelectedItem();
            SurveySectionLineDefinition definition = (SurveySectionLineDefinition) selectedRow.getValue();

            handleManualRowTypeSelected(definition);
        }
    };
    private final View.OnClickListener _addLineMenuItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleAddMenuItemClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private final OnSelectedChanged _manualRowChoiceListSelectedChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            // Selected rows come from the multi-choice combo built by createManualRowListDialog.
            // The scanner is re-enabled only after the rows have been inserted.
            List<DataRow> selectedRows = _manualRowChoiceListDialog.getSelectedItems();
            handleManualRowsSelected(selectedRows);
            switchScannerListener(true);
        }
    };

    /**
     * Receives the section content view opened from a list row. When no handler is set,
     * handleListItemClicked builds the view but nothing shows it.
     */
    private OnChangeView _changeView;

    // Metoda do tworzenia odpowiedniego ukladu kontrolek w zaleznosci od tego czy jestesmy w buiznesie czy w audytach
    public static boolean updateColumnsVisibility(ColumnsData columns, SurveyPage page) throws Exception {

        // Returns true when at least one column's hidden flag was changed, so callers know whether
        // the columns need rebuilding. Example: an entry whose visibility rule passes, in a
        // non-audit survey with the survey column field visible, yields isHidden false; if its
        // column was hidden it is shown and the result becomes true.
        boolean visibilityChanged = false;

        Survey survey = page.getSurvey();
        // A survey counts as an audit whenever it references an audited survey id.
        final boolean isAudit = (survey.getAuditedSurveyId() != null) ? true : false;
        boolean isHidden;
        List<SurveySectionEntryDefinition> entries = page.getSectionEntryDefinitionCollection();

        for (SurveySectionEntryDefinition entry : entries) {

            // The visibility rule is evaluated first. Business or audit column flags are consulted
            // only for entries the rule leaves visible.
            if (!SurveyUtils.calculateRuleAndFormula(entry.getVisibleRuleSetId(), entry.getVisibleTransformedFormula(),
                    survey, null)) {
                isHidden = true;
            } else {
                isHidden = false;
            }

            if (!isHidden) {
                if (!isAudit) {
                    isHidden = !entry._isSurveyColumnFieldVisible;
                } else {
                    // In an audit, entries marked NOT_FOR_CONTROL are hidden in this column even
                    // when their audited field flag is visible.
                    isHidden = !entry._isAuditedColumnFieldVisible
                            || entry.getSurveySectionEntryAuditModeId().equals(SurveySectionEntryDefinitionAuditMode.NOT_FOR_CONTROL.getValue());
                }
            }

            // The false flag picks the entry's first column mapping. A column that is not found is
            // skipped without error.
            String columnMapping = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(entry, false);

            IColumnInfo column = columns.getFirstColumnByMapping(columnMapping);

            if (column != null && column.isHidden() != isHidden) {
                column.setIsHidden(isHidden);
                visibilityChanged = true;
            }

            boolean controlEmployerVisibilityAnswerInAuditVisit = survey.isControlEmployerVisibilityAnswerInAuditVisit();

            //Jeżeli to nie jest normalna wizyta to podmieniamy określenie widoczności na widoczność dla standardowej wizyty
            if (isAudit && controlEmployerVisibilityAnswerInAuditVisit) {

                // With the flag on, the true flag picks the entry's second column mapping.
                // NOT_FOR_CONTROL entries show that column with the entry name as its header,
                // VISIBLE_ONLY_FOR_CONTROLER entries hide it, and any other mode reuses isHidden
                // from the first pass.
                columnMapping = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(entry, true);
                column = columns.getFirstColumnByMapping(columnMapping);

                if (entry.getSurveySectionEntryAuditModeId().equals(SurveySectionEntryDefinitionAuditMode.NOT_FOR_CONTROL.getValue())) {
                    isHidden = false;
                    if (column != null) {
                        column.setShowName(true);
                        column.setHeader(entry.getName());
                    }
                } else if (entry.getSurveySectionEntryAuditModeId().equals(SurveySectionEntryDefinitionAuditMode.VISIBLE_ONLY_FOR_CONTROLER.getValue())) {
                    isHidden = true;
                }


                if (column != null && column.isHidden() != isHidden) {
                    column.setIsHidden(isHidden);
                    visibilityChanged = true;
                }
            }
        }

        return visibilityChanged;
    }

    /**
     * Both constructors store the survey before initialize, so the add menu item exists before
     * getMenuItems can be called. The page itself arrives later through setSurveyPage.
     */
    public SurveyBasePageView(Context context, AttributeSet attributeSet, Survey survey) throws Exception {
        super(context, attributeSet);

        _survey = survey;

        this.initialize(context);
    }

    public SurveyBasePageView(Context context, Survey survey) throws Exception {
        super(context);

        _survey = survey;

        this.initialize(context);
    }


    /**
     * Panel's own items come first. The add item is appended only when the survey is not done and
     * the current page can take a section. setSurveyPage must have been called before, because the
     * page is read without a null check.
     */
    @Override
    public List<MenuItem> getMenuItems() {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        List<MenuItem> superMenuItems = super.getMenuItems();

        if (superMenuItems != null) {
            menuItems.addAll(superMenuItems);
        }

        if (!_isDone && _currentSurveyPage.canAddSection()) {
            menuItems.add(_addLineMenuItem);
        }

        return menuItems;
    }

    /**
     * The result is computed on the first call and cached in the field. The parameter is looked up
     * with the communication definition of the page's survey, or with null when the survey has no
     * communication. A null parameter value or a null integer gives true. Only an integer equal to
     * 0 gives false: 0 gives false, while 1 or 5 give true.
     */
    public boolean isControlEmployerVisibilityAnswerInAuditVisit() throws Exception {
        if (_controlEmployerVisibilityAnswerInControlVisit == null) {
            Integer communicationDefinitionId = null;
            if (_currentSurveyPage.getSurvey().getCommunicationId() != null) {
                CommunicationRepository communicationRepository = new CommunicationRepository(null);
                communicationDefinitionId = communicationRepository.getCommunicationDefinitionId(_currentSurveyPage.getSurvey().getCommunicationId());
            }
            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance()
                    .getAppParameterValue(Integer.valueOf(217), communicationDefinitionId, this);
            if (appParameterValue.getValue() != null) {
                Integer value = appParameterValue.getValueAsInt();
                _controlEmployerVisibilityAnswerInControlVisit = value == null || value.compareTo(0) != 0;
            } else _controlEmployerVisibilityAnswerInControlVisit = true;
        }
        return _controlEmployerVisibilityAnswerInControlVisit;
    }

    @Override
    public boolean isValidating() {
        return this._isValidating;
    }

    /**
     * Only the list and table paths need refreshing. When neither _isNormal nor _isTable holds,
     * the list reloads its filter and adapter. When _isTable is set and _isNormal is not, the
     * table reloads and schedules a delayed adapter refresh. In the plain normal state nothing
     * happens, since section views are inserted and removed directly.
     */
    @Override
    public void refreshAfterContentChanged() throws Exception {
        if (_isNormal || _isTable) {
            if (_isTable && !_isNormal) {
                _tableContent.reloadFilterData();
                _tableContent.sheduleDelayedRefreshAdapter();
            }
        } else {
            _listContent.reloadFilterData();
            _listContent.refreshAdapter();
        }
    }

    public void setOnChangeView(OnChangeView changeView) {
        _changeView = changeView;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    /**
     * The content-changed listener is removed from the previous page before switching, so section
     * removals on a page no longer shown do not reach this view. The new page must not be null,
     * because the listener is set on it unconditionally.
     */
    @Override
    public void setSurveyPage(SurveyPage surveyPage, boolean isDone, boolean wasVisited) throws Exception {
        if (_currentSurveyPage != null) {
            _currentSurveyPage.setOnPageContentChanged(null);
        }

        _currentSurveyPage = surveyPage;
        _isDone = isDone;
        _wasVisited = wasVisited;

        _currentSurveyPage.setOnPageContentChanged(_surveyPageContentChanged);
    }


    /**
     * Main columns without an explicit line limit get 2 lines when they take part in a
     * parent/child column relation, and 3 lines otherwise. setupMainColumn runs before the loop so
     * the main-column flags are in place when they are checked.
     */
    public void updateMaxTextLines(ColumnsData columnsData) {
        Collection<IColumnInfo> columns = columnsData.getColumnColumnInfoList();
        //dodajemy mainColumne
        columnsData.setupMainColumn();
        for (IColumnInfo item : columns) {
            if (item.isMainColumn() && item.getMaxLines() == null) {
                if (this.columnHasChild(item, columns)) {
                    item.setMaxLines(2);
                } else item.setMaxLines(3);
            }
        }
    }

    /**
     * The section kind is tested in a fixed order, party role first, so a section reporting
     * several kinds gets the first matching icon and click handler. A section of none of these
     * kinds yields null, which createQuestionsForSections passes to Header as its control.
     */
    protected View createCardPanel(Context context, SurveySection section)
            throws Exception {
        SurveyCardPanelBuilder cardPanelBuilder = null;

        if (section.isPartyRole()) {
            cardPanelBuilder = new SurveyCardPanelBuilder(context, R.drawable.ankieta_naglowek_karta_klienta,
                    section, _openPartyRoleContextMenuViewClicked);
        } else if (section.isProduct()) {
            cardPanelBuilder = new SurveyCardPanelBuilder(context, R.drawable.ankieta_naglowek_karta_produktu,
                    section, _goToProductCardViewClicked);
        } else if (section.isAdditionalFact()) {
            cardPanelBuilder = new SurveyCardPanelBuilder(context, R.drawable.ankieta_naglowek_karta_faktu,
                    section, _goToFactCardViewClicked);
        } else if (section.isConsumerPromotion()) {
            cardPanelBuilder = new SurveyCardPanelBuilder(context, R.drawable.ankieta_naglowek_karta_promocji,
                    section, _goToConsumerPromotionCardViewClicked);
        }

        if (cardPanelBuilder != null) {
            cardPanelBuilder.build().setTag(SectionTag, section);

            boolean isSectionVisible = section.isVisible();
            cardPanelBuilder.setVisible(isSectionVisible);
        }

        return cardPanelBuilder != null ? cardPanelBuilder.build() : null;
    }

    /**
     * Delete buttons are offered only for manually filled sections of an unfinished survey. Both
     * the button panel and its divider carry the section tag, so removeViewsForSection removes
     * them together with the rest of the section.
     */
    protected void createDeletePanel(Context context, SurveySection section, ViewGroup parentView, List<IBuilder> buildersCollection)
            throws Exception {
        if (!section.isSurveyDone() && section.isManualFillMode()) {
            SurveyButtonPanelBuilder builder = new SurveyButtonPanelBuilder(context, section, _removeSectionListener);

            View descriptionDescriptionView = builder.build();
            descriptionDescriptionView.setTag(SectionTag, section);
            parentView.addView(descriptionDescriptionView);
            VerticalSpacer dividerDescription = new VerticalSpacer(context);
            builder.setDivider(dividerDescription);

            final boolean isSectionVisible = section.isVisible();
            builder.setVisible(isSectionVisible);

            dividerDescription.setTag(SectionTag, section);
            parentView.addView(dividerDescription);

            buildersCollection.add(builder);
        }
    }

    /**
     * Nothing is added when the section's description is null or empty. The description text goes
     * into the view's plain tag, where handleDescriptionViewClicked reads it back, while the keyed
     * tag holds the section. With insertFirst the divider precedes the description; otherwise it
     * follows it. The builders collection may be null.
     */
    protected void createDescriptionPanel(Context context, SurveySection section, ViewGroup panel,
                                          List<IBuilder> buildersCollection, boolean insertFirst) {
        String descriptionText = section.getDescription();

        if (descriptionText != null && !descriptionText.isEmpty()) {
            SurveyPageDescriptionBuilder builder = new SurveyPageDescriptionBuilder(section, context, R.drawable.ico_i,
                    descriptionText);

            View descriptionDescriptionView = builder.build();
            descriptionDescriptionView.setClickable(true);
            descriptionDescriptionView.setOnClickListener(_descriptionViewClicked);
            descriptionDescriptionView.setTag(descriptionText);

            VerticalSpacer dividerDescription = new VerticalSpacer(context);
            descriptionDescriptionView.setTag(SectionTag, section);
            dividerDescription.setTag(SectionTag, section);

            builder.setDivider(dividerDescription);

            if (insertFirst) {
                panel.addView(dividerDescription);
                panel.addView(descriptionDescriptionView);
            } else {
                panel.addView(descriptionDescriptionView);
                panel.addView(dividerDescription);
            }

            if (buildersCollection != null) {
                buildersCollection.add(builder);
            }
        }

    }


    /**
     * Entries are sorted in place with SurveySectionEntryComparator, so the section's own list
     * order changes too. Each row gets the value control width, the comparison flag for the page's
     * survey, and the client party role. That role is taken from the first section processed and
     * then kept for the lifetime of the view.
     */
    protected void createQuestions(Context context, SurveySection section, ViewGroup panel, boolean isDone,
                                   boolean editableIsFirst, List<IBuilder> buildersCollection)
            throws Exception {
        final int width = recalculateValueControlWidth();

        List<SurveySectionEntry> entries = section.getSurveySectionEntry();

        Collections.sort(entries, new SurveySectionEntryComparator());

        boolean editableControlSetted = false;

        if(_surveyComparisonResultVizualizator == null) {
            _surveyComparisonResultVizualizator = new SurveyComparisonResultVizualizator();
        }

        for (SurveySectionEntry entry : entries) {
            _surveySectionEntryAuditModeId = entry.getSurveySectionEntryDefinition().getSurveySectionEntryAuditModeId();
            boolean entryIsEnabled = entry.isEnabled();
            boolean entryIsVisible = entry.isVisible();

            boolean changeVisibilityAudited = false;

            // Audited suggested answers are shown only when the cached parameter allows it.
            // Otherwise the flag stays false for every entry.
            if (isControlEmployerVisibilityAnswerInAuditVisit()) {
                changeVisibilityAudited = entry.getSurveySectionEntryDefinition()._isAuditedSuggestedAnswersVisible;
            }
            QuestionParams params = QuestionParams.createFromEntry(entry, isDone, width, false, changeVisibilityAudited,
                    _surveyComparisonResultVizualizator.isComparisonControlledSurveyWithPreviousSurvey(_currentSurveyPage.getSurvey()));

            if (_clientContext == null) {
                _clientContext = section.getSurvey().getClientPartyRole();
            }

            QuestionRowBuilder builderQuestion = new QuestionRowBuilder(context, params, this, _clientContext, entry.getSurveySectionEntryDefinition()
            );

            Panel questionRow = (Panel) builderQuestion.build();

            RowInfo rowInfo = (RowInfo) questionRow.getTag();

            // Only the first visible, enabled entry is considered for focus, and only when
            // editableIsFirst is set. The flag is set even when the edit control is not a
            // BaseTextBox, so later entries never replace it and _editableControl keeps its
            // previous value.
            if (editableIsFirst && entryIsVisible && entryIsEnabled && !editableControlSetted) {
                editableControlSetted = true;
                View editControl = rowInfo.getEditControl();

                if (editControl instanceof BaseTextBox) {
                    _editableControl = (BaseTextBox) editControl;
                }
            }

            questionRow.setTag(SectionTag, section);
            panel.addView(questionRow);
            _rows.add(rowInfo);

            VerticalSpacer divider = new VerticalSpacer(context);
            builderQuestion.setDivider(divider);

            // Entries in NOT_FOR_CONTROL audit mode are always shown, whatever their own
            // visibility.
            if (_surveySectionEntryAuditModeId.equals(SurveySectionEntryDefinitionAuditMode.NOT_FOR_CONTROL.getValue())) {
                builderQuestion.setVisible(true);
            } else
                builderQuestion.setVisible(entryIsVisible);

            divider.setTag(SectionTag, section);
            panel.addView(divider);

            buildersCollection.add(builderQuestion);
        }
    }

    /**
     * Both binary services are handed to the table at construction. Week numbers follow the
     * control properties. The checkbox two-state switch is set only when the survey restricts
     * logical answers to two states; otherwise the table's default is kept.
     */
    protected TableView createTableView(Context context) throws Exception {
        TableView table = new TableView(context, new NeonBinaryService(), new BusinessBinaryService());
        IControlProperties _controlPropertiesProvider = new ControlPropertiesProvider();

        boolean displayWeekNumbers = _controlPropertiesProvider.isDisplayWeeksNumbersEnabled();
        table.setDisplayWeekNumbers(displayWeekNumbers);

        if(_survey.isSurveyLogicalAnswersTwoStateModeOnly()) table.setCheckBoxTwoStateOnlySwitch(true);

        return table;
    }

    /**
     * Metoda do pobierania LineMode z SectionRepository
     *
     * @param surveyPage - strona aktualna
     * @return Metoda do pobierania LineMode z SectionRepository
     * @throws Exception
     */
    protected Integer getLineModeForPage(SurveyPage surveyPage) throws Exception {
        // Both mode lookups go through the lazily created section repository, so they also work
        // before any page is set, using a repository created with null.
        return this.getSectionRepository().getLineModeId(surveyPage);
    }

    /**
     * Metoda do pobierania PresentationMode z SectionRepository
     *
     * @param surveyPage - strona aktualna
     * @return Metoda do pobierania PresentationMode z SectionRepository
     * @throws Exception
     */
    protected Integer getPresentationModeForPage(SurveyPage surveyPage) throws Exception {
        return this.getSectionRepository().getPresentationModeId(surveyPage);
    }

    /**
     * Scanner listening is switched off before a dialog opens. The cancel and selection listeners
     * switch it back on. Nothing happens when there is no current page.
     */
    protected void handleAddMenuItemClicked() throws Exception {

        if (_currentSurveyPage != null) {
            switchScannerListener(false);

            List<SurveySectionLineDefinition> definitions = _currentSurveyPage.getManualLineDefinitions();

            this.showManualRowTypeChoiceDialog(definitions);
        }
    }

    /**
     * The description comes from the plain tag set in createDescriptionPanel. Each of these click
     * handlers requests focus back to this view after showing its card or dialog.
     */
    protected void handleDescriptionViewClicked(View view) throws Exception {
        String description = (String) view.getTag();

        InfoDialog.showDialog(this.getContext(), description);

        requestFocus();
    }

    protected void handleGoToConsumerPromotionViewClicked(View view) throws Exception {
        final SurveySection section = (SurveySection) view.getTag();

        SurveyViewHelper.showConsumerPromotionCard(view.getContext(), section);

        requestFocus();
    }

    protected void handleGoToFactViewClicked(View view) throws Exception {
        final SurveySection section = (SurveySection) view.getTag();

        SurveyViewHelper.showFactCard(view.getContext(), section);

        requestFocus();
    }

    protected void handleGoToProductCardViewClicked(View view) throws Exception {
        final SurveySection section = (SurveySection) view.getTag();

        SurveyViewHelper.showProductCardViewForSection(view.getContext(), section);

        requestFocus();
    }

    /**
     * Uses the first selected row rather than the index passed in. The row's SectionColumn holds
     * its SurveySection. An address is passed only for party-role sections whose row has an
     * Address column; otherwise it stays null.
     */
    protected void handleListItemClicked(int selectedItem) throws Exception {
        final DataRow row = this._listContent.getSelectedItems().get(0);

        SurveySection section = (SurveySection) row.getValueAsObject("SectionColumn");
        String address = null;

        if (section.isPartyRole()) {
            if (row.containsColumn(ConsumerAddress)) {
                address = row.getValueAsString(ConsumerAddress);
            }
        }

        DataSource dataSource = (DataSource) _listContent.getDataSource();
        DataRowCollection items = dataSource.getDataRowCollection();
        // _position is the index in the full, unfiltered row collection. The next and previous
        // handlers read the row at this index and then walk the filtered rows to find its
        // neighbour.
        _position = items.indexOf(row);

        SurveySectionContentView contentView = new SurveySectionContentView(this.getContext());
        // Ustawienie zaleznosci zmienionych definicji dla sekcji
        contentView.setSurveySection(section, address, _isDone, _wasVisited, row, dataSource);
        // Ustawienie tytulu na pasku dla sekcji ankietowych
        contentView.updateSectionTitleAndButtons();
        // Obsluga przyciskow nawigacyjnych poprzedni / nastepny
        contentView.setOnPreviousClickListener(_previousSectionClicked);
        contentView.setOnNextClickListener(_nextSectionClicked);

        if (_changeView != null) {
            _changeView.change(contentView);
        }

        // Scanner listening stays off while the section content view is open.
        switchScannerListener(false);
    }

    /**
     * Long clicks on list rows open the section context menu for the first selected row, not for
     * the clicked index.
     */
    protected void handleListLongItemClicked(int i) throws Exception {
        DataRow selected = _listContent.getSelectedItems().get(0);
        SurveySection section = (SurveySection) selected.getValueAsObject("SectionColumn");
        handleSectionLongClick(_listContent.getContext(), section);
    }

    /**
     * A new multi-choice combo is built for every chosen definition, and performClick opens it at
     * once. Its selection handler continues in handleManualRowsSelected.
     */
    protected void handleManualRowTypeSelected(SurveySectionLineDefinition definition) throws Exception {
        _currentlySelectedLineDefinition = definition;

        _manualRowChoiceListDialog = this.createManualRowListDialog(definition);

        this._manualRowChoiceListDialog.performClick();
    }

    /**
     * Only _currentlySelectedLineDefinition is placed in the definition map, so every selected row
     * becomes a section of that one line definition. The container is chosen by presentation mode:
     * 3 for the table, 2 for the list, 1 for the section panel; any other value adds nothing. The
     * table and list branches read the first new row to scroll to it, so they need at least one
     * selected row.
     */
    protected void handleManualRowsSelected(List<DataRow> selectedRows) throws Exception {
        List<SurveySection> sectionCollection = new ArrayList<SurveySection>();

        Map<Integer, SurveySectionLineDefinition> lineDefinitionMap = new HashMap<Integer, SurveySectionLineDefinition>();

        lineDefinitionMap.put(_currentlySelectedLineDefinition.getSurveySectionLineDefinitionId(), _currentlySelectedLineDefinition);

        int presentationMode = getCurrentPagePresentationMode();

        if (presentationMode == 3) {
            IDataSource dataSource = _tableContent.getDataSource();
            IData dataSourceData = dataSource.getItems();
            DataTable table = dataSourceData.getData();

            // Rows are copied into the table's own data. The returned copies, not the dialog's
            // rows, are the ones that receive sections, icons and selection.
            List<DataRow> newItems = table.addRowsFromOtherSource(selectedRows);

            _newRows = newItems;
            setupSectionForRows(sectionCollection, newItems, lineDefinitionMap, true);
            setRowsManualAdded(newItems);

            ColumnsData columns = _currentSurveyPage.getColumnsData();

            // New sections can change which entries are visible, so column visibility is
            // recomputed. The whole column set is then reloaded and the recycler rebuilt before
            // the data is refreshed.
            updateColumnsVisibility(columns, _currentSurveyPage);

            _tableContent.clearColumnCollection();
            _tableContent.addColumnCollection(columns);
            _tableContent.initializeRecycler();

            _tableContent.resetTableSettings(true);
            _tableContent.reloadFilterData();

            _tableContent.refreshAdapter();

            final DataRow row = newItems.get(0);

            final Integer rowId = row.getItemId();

            // Scrolls to the first added row by its item id.
            this._tableContent.scrollToItemId(rowId, null);

        } else if (presentationMode == 2) {
            IDataSource dataSource = _listContent.getDataSource();
            IData dataSourceData = dataSource.getItems();
            DataTable table = dataSourceData.getData();

            List<DataRow> newItems = table.addRowsFromOtherSource(selectedRows);
            _newRows = newItems;
            setupSectionForRows(sectionCollection, newItems, lineDefinitionMap, false);
            setRowsManualAdded(newItems);

            _listContent.reloadFilterData();

            final DataRow row = newItems.get(0);

            final Integer rowId = row.getItemId();

            _listContent.scrollToItemId(rowId);
        } else if (presentationMode == 1) {
            // In panel mode the dialog rows are used directly, with no copy into a table, and
            // their views are appended to the end of _sectionPanel. Focus goes to the panel's last
            // child, which belongs to the last added section.
            setupSectionForRows(sectionCollection, selectedRows, lineDefinitionMap, false);
            addViewsForSection(sectionCollection);

            final View view = _sectionPanel.getChildAt(_sectionPanel.getChildCount() - 1);

            view.requestFocus();
        }
    }

    /**
     * Finds the row after the current one among the filtered rows. Example: with filtered rows A,
     * B, C and _position pointing at B, the loop flags B, takes C on the next turn and clicks C's
     * display position. If the current row is C or is filtered out, no index is found and nothing
     * is clicked. The index must also lie within the displayed item count.
     */
    protected void handleNextSectionClicked() throws Exception {
        IDataSource dataSource = _listContent.getDataSource();
        DataSource concreteDataSource = (DataSource) dataSource;

        DataRowCollection dataRowCollection = concreteDataSource.getDataRowCollection();
        DataRow selectedRow = dataRowCollection.get(_position);
        final int listCount;

        if (selectedRow != null) {
            Iterable<DataRow> iterable = dataRowCollection.filteredIterator();
            boolean nextElement = false;
            Iterator<DataRow> iterator = iterable.iterator();

            Integer nextRowIndex = null;

            while (iterator.hasNext()) {
                DataRow row = iterator.next();

                if (nextElement) {
                    nextRowIndex = _listContent.findPositionOfDataRow(row);

                    break;
                }

                if (row.equals(selectedRow)) {
                    nextElement = true;
                }
            }

            listCount = getListItemCount();

            if (nextRowIndex != null && nextRowIndex < listCount && nextRowIndex >= 0) {
                _listContent.clickListPosition(nextRowIndex);
            }
        }
    }

    protected void handleOpenPartyRoleContextMenuViewClicked(View view) throws Exception {
        final SurveySection section = (SurveySection) view.getTag();

        SurveyViewHelper.showPartyContextMenu(view.getContext(), section);

        requestFocus();
    }

    /**
     * Only landscape and portrait trigger a resize. Integer and Decimal edit controls get the new
     * third-of-screen width; other value types keep theirs.
     */
    protected void handleOrientationChanged(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                || orientation == Configuration.ORIENTATION_PORTRAIT) {
            final int width = recalculateValueControlWidth();

            for (RowInfo item : _rows) {
                AttributeValueType valueType = item.getValueType();

                switch (valueType) {
                    case Integer:
                    case Decimal:
                        View control = item.getEditControl();

                        this.setControlViewWidth(control, width);

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tracks the row seen just before the current one in the filtered sequence. Example: filtered
     * rows A, B, C with B current gives A. When A is current there is no previous row and nothing
     * happens. The loop runs on past the match, but previousRow is only read at the match.
     */
    protected void handlePreviousSectionClicked() throws Exception {
        IDataSource dataSource = _listContent.getDataSource();
        DataSource concreteDataSource = (DataSource) dataSource;

        DataRowCollection dataRowCollection = concreteDataSource.getDataRowCollection();
        DataRow selectedRow = dataRowCollection.get(_position);
        final int listCount;
        if (selectedRow != null) {
            DataRow previousRow = null;

            Iterable<DataRow> iterable = dataRowCollection.filteredIterator();
            Iterator<DataRow> iterator = iterable.iterator();

            Integer nextRowIndex = null;

            while (iterator.hasNext()) {
                DataRow row = iterator.next();

                if (row.equals(selectedRow)) {
                    if (previousRow != null) {
                        nextRowIndex = _listContent.findPositionOfDataRow(previousRow);
                    }
                }

                previousRow = row;
            }
            listCount = getListItemCount();

            if (nextRowIndex != null && nextRowIndex < listCount && nextRowIndex >= 0) {
                _listContent.clickListPosition(nextRowIndex);
            }
        }

    }

    /**
     * The long-clicked index is not used. The section comes from the first selected item of the
     * table's data source.
     */
    protected void handleTableLongItemClicked(int i) throws Exception {
        IDataSource dataSource = this._tableContent.getDataSource();

        final DataRow selectedRow = dataSource.getSelectedItems().get(0);

        SurveySection section = (SurveySection) selectedRow.getValueAsObject("SectionColumn");

        this.handleSectionLongClick(this._tableContent.getContext(), section);
    }

    /**
     * _content fills this panel with weight 1 and stacks its children vertically. setupNormalView
     * adds the scroll panel to it, so this must run first.
     */
    protected void initializeContentPanel(Context context) {
        _content = new LinearLayout(context);
        _content.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                1));

        _content.setOrientation(LinearLayout.VERTICAL);

        this.addView(_content);
    }

    /**
     * Creates a fresh section panel on every call and places it into _scrollContent, which must
     * already exist. setupNormalView creates the scroll panel before calling this.
     */
    protected void initializeSectionsPanel(Context context) {
        _sectionPanel = new Panel(context);
        _sectionPanel.setOrientation(LinearLayout.VERTICAL);
        _sectionPanel.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                1));

        _scrollContent.addView(_sectionPanel);
    }

    /**
     * Width for value controls is a third of the default display width, truncated. Example: a
     * 1080-pixel display gives 1080 × 0.33 = 356.4, so 356.
     */
    protected int recalculateValueControlWidth() {
        WindowManager windowManager = (WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();
        final int width = (int) (display.getWidth() * 0.33f);

        return width;
    }

    /**
     * Metoda do tworzenia eventu po znalezionym zeskanowanym kodzie
     *
     * @return event po znalezionym zeskanowanym kodzie
     */
    protected OnScannedCodeFound scannedCodeFound() {
        // Scanned product updates are applied only when the survey is not done. The table
        // follow-up for mode 3 runs in either case. The listener always returns true.
        return new OnScannedCodeFound() {

            @Override
            public boolean scannedCodeFound(List<Integer> selectedItemIdList) throws Exception {

                int currentPageId = getCurrentPagePresentationMode();

                if (!_isDone) {
                    doOperationOnScannedProduct(selectedItemIdList);
                }

                // In table mode the first found id drives the follow-up. The selection is cleared,
                // the row's display position is looked up, and a cell click is performed after
                // layout in the last selected column. When the item is not displayed, or no column
                // was selected, -1 is passed for that coordinate.
                if (currentPageId == 3) {

                    SurveyBasePageView.this._tableContent.invokeRelayout();

                    if (!selectedItemIdList.isEmpty()) {
                        TableViewAdapter tableAdapter = (TableViewAdapter) SurveyBasePageView.this._tableContent.getAdapter();
                        if (tableAdapter != null) {
                            tableAdapter.clearSelection();

                            int targetRow = -1;

                            Integer foundItemId = selectedItemIdList.get(0);

                            if (tableAdapter.findDisplayItemPositionById(foundItemId) != null) {
                                targetRow = tableAdapter.findDisplayItemPositionById(foundItemId);
                            }

                            int columnIndex = tableAdapter.getLastSelectedColumnIndex() != null ? tableAdapter.getLastSelectedColumnIndex() : -1;

                            SurveyBasePageView.this._tableContent.performCellClickAfterLayout(targetRow, columnIndex);
                        }
                    }

                    SurveyBasePageView.this.refreshAfterContentChanged();
                }

                return true;
            }
        };
    }

    /**
     * Metoda do tworzenia eventu po nieztalezionym zeskanowanym kodzie
     *
     * @return event po nieztalezionym zeskanowanym kodzie
     */
    protected OnScannedCodeNotFound scannedCodeNotFound() {
        // Returns true at once when the page cannot take sections or the survey is done. Otherwise
        // candidate rows of the manual line definitions are matched against the scanned code,
        // using the scanner columns of the current list or table, and any match is added as new
        // rows. Returns false when something matched and true when nothing did.
        return new OnScannedCodeNotFound() {

            @Override
            public boolean scannedCodeNotFound(final ScannedCodeSearchResult codeSearchResult) throws Exception {
                if (!_currentSurveyPage.canAddSection() || _isDone) {
                    return true;
                }

                // In panel mode, or in an unknown mode, the scanner column set stays empty.
                HashSet<IColumnInfo> scannerColumns = new HashSet<IColumnInfo>();

                int currentPageId = getCurrentPagePresentationMode();

                if (currentPageId == 2) {
                    scannerColumns = _listContent.getScannerColumns();
                } else if (currentPageId == 3) {
                    scannerColumns = _tableContent.getScannerColumns();
                }

                boolean found = false;

                List<DataRow> selectedItems = new ArrayList<DataRow>();

                List<SurveySectionLineDefinition> manualLineDefinitions = _currentSurveyPage.getManualLineDefinitions();

                // With more than one line definition, the candidates come from the type choice
                // dialog. If that dialog has not been created yet, it is created and filled here.
                // The first definition whose possible rows match the code becomes the selected
                // definition.
                if (manualLineDefinitions.size() > 1) {
                    if (_manualRowTypeChoiceListDialog == null) {
                        initializeManualRowTypeChoiceListDialog();
                        setupManulRowTypeChoiceListSource(manualLineDefinitions);
                    }
                    List<ChoiceListRow> choiceRows = _manualRowTypeChoiceListDialog.getDataSource();
                    for (ChoiceListRow item : choiceRows) {
                        SurveySectionLineDefinition definition = (SurveySectionLineDefinition) item.getValue();
                        // A fresh data source and column set are created for each definition, and
                        // definitions are tried in dialog order until one yields a match.
                        SurveySectionRepository sectionRepository = getSectionRepository();
                        Pair<ColumnsData, IDataSource> columnsDataPair = sectionRepository.createDataSourceAndColumns(_currentSurveyPage, definition);
                        found = searchProduct(codeSearchResult, scannerColumns, found, selectedItems, columnsDataPair);
                        if (found) {
                            _currentlySelectedLineDefinition = definition;
                            break;
                        }
                    }
                } else if (manualLineDefinitions.size() == 1) {
                    SurveySectionLineDefinition definition = manualLineDefinitions.get(0);

                    SurveySectionRepository sectionRepository = getSectionRepository();
                    Pair<ColumnsData, IDataSource> columnsDataPair = sectionRepository.createDataSourceAndColumns(_currentSurveyPage, definition);
                    found = searchProduct(codeSearchResult, scannerColumns, found, selectedItems, columnsDataPair);
                    if (found) {
                        _currentlySelectedLineDefinition = definition;
                    }
                }

                // All rows matched under the chosen definition are inserted, because searchProduct
                // collects every matching row, not just the first.
                if (found && !selectedItems.isEmpty()) {
                    handleManualRowsSelected(selectedItems);

                    // _newRows is only assigned by the table and list branches of
                    // handleManualRowsSelected. When it is set, the scanned code is replayed
                    // against the updated list or table.
                    if (_newRows != null) {
                        final ScannedCodeSearchResult codeSearch = codeSearchResult;

                        // The replay is posted, so it runs after the current call finishes,
                        // including the refreshAfterContentChanged below. The list or table
                        // therefore searches its reloaded rows.
                        if (currentPageId == 2) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        _listContent.doBarcodeScanned(codeSearch.getScannedCode().getCode(), codeSearch.getScannedCode().getCodeFormat());
                                    } catch (Exception e) {
                                        ExceptionHandler.handleException(e);
                                    }
                                }
                            });

                        } else if (currentPageId == 3) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        _tableContent.doBarcodeScanned(codeSearch.getScannedCode().getCode(), codeSearch.getScannedCode().getCodeFormat());
                                    } catch (Exception e) {
                                        ExceptionHandler.handleException(e);
                                    }
                                }
                            });
                        }

                        refreshAfterContentChanged();
                    }
                }

                return !found;
            }

            // found is passed in and returned, so matches accumulate across calls; the method
            // never resets it to false. All rows are scanned through the full iterator, ignoring
            // filters, and each row gets its own fresh search result object. A data source with no
            // row collection leaves found unchanged.
            protected boolean searchProduct(ScannedCodeSearchResult codeSearchResult, HashSet<IColumnInfo> scannerColumns, boolean found, List<DataRow> selectedItems, Pair<ColumnsData, IDataSource> columnsDataPair) throws LibraryException {
                IDataSource possibleItems = columnsDataPair.second;
                DataRowCollection dataRowCollection = possibleItems.getDataRowCollection();
                if (dataRowCollection != null) {
                    Iterator<DataRow> iterator = dataRowCollection.fullIterator();

                    while (iterator.hasNext()) {
                        DataRow currentRow = iterator.next();

                        ScannedCodeSearchResult tmpCodeSearchResult = new ScannedCodeSearchResult(codeSearchResult.getScannedCode());

                        final boolean itemFound = BarcodeMatch.isItemMatch(currentRow, scannerColumns, codeSearchResult.getScannedCode(), tmpCodeSearchResult);
                        if (itemFound) {
                            found = true;
                            selectedItems.add(currentRow);
                        }
                    }
                }
                return found;
            }
        };
    }


    /**
     * Rebuilds the normal scrolling layout from scratch. The scroll panel is created once and
     * reused; it is emptied, given the header and a new section panel, added to _content, and
     * scrolled to the top. _rows is cleared so only rows of these sections stay tracked. The first
     * editable text box of the first section becomes _editableControl.
     */
    protected void setupNormalView(boolean isReadOnly, Context context, List<SurveySection> sectionCollection,
                                   View headerView) throws Exception {
        if (_scrollContent == null) {
            _scrollContent = new ScrollPanel(context);

            _scrollContent.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    1));

            _scrollContent.setOrientation(LinearLayout.VERTICAL);

            _scrollContent.setFillViewport(true);
        }

        _scrollContent.removeAllViews();

        _scrollContent.addView(headerView);

        this.initializeSectionsPanel(context);

        _content.addView(_scrollContent);
        _scrollContent.scrollTo(0, 0);

        _sectionPanel.removeAllViews();

        _rows.clear();

        this.createQuestionsForSections(context, _sectionPanel, sectionCollection, isReadOnly, true);
    }

    /**
     * The column layout mapping is reset first, so a page without a component, or without the
     * attribute, does not keep the previous page's mapping. When several attributes match, the
     * last one wins.
     */
    protected void setupTableViewAttributes(SurveyPage surveyPage) throws Exception {

        _tableContent.setColumnLayoutColumnMapping(null);

        final Integer surveyPageComponentId = surveyPage.getComponentId();

        //Atrybuty grida budowane są z komponentu
        if (surveyPageComponentId != null) {
            boolean isOriginalComponentId = surveyPage.isOriginalComponentId();

            ComponentObjectProperties attribtues = ComponentService.loadComponentAttribute(surveyPageComponentId, isOriginalComponentId);

            List<ComponentObjectProperty> attributesList = attribtues.getList();

            for (ComponentObjectProperty attributeItem : attributesList) {
                int attribute = attributeItem.getAttribute();
                String value = attributeItem.getValue();

                if (attribute == Attribute.ColumnLayoutColumnMapping.getValue()) {
                    _tableContent.setColumnLayoutColumnMapping(value);
                }
            }
        }
    }

    /**
     * With several definitions, the type dialog is created once and its list is refilled on every
     * call. With exactly one, the dialog is skipped and the row dialog opens directly. With none,
     * nothing opens.
     */
    protected void showManualRowTypeChoiceDialog(List<SurveySectionLineDefinition> manualLineDefinitions) throws Exception {
        if (manualLineDefinitions.size() > 1) {
            if (_manualRowTypeChoiceListDialog == null) {
                this.initializeManualRowTypeChoiceListDialog();
            }

            this.setupManulRowTypeChoiceListSource(manualLineDefinitions);
            this._manualRowTypeChoiceListDialog.showList();
        } else if (manualLineDefinitions.size() == 1) {
            final SurveySectionLineDefinition definition = manualLineDefinitions.get(0);
            this.handleManualRowTypeSelected(definition);
        }
    }

    /**
     * Appends views for newly added sections without requesting editable focus. Skipped when no
     * page is set.
     */
    private void addViewsForSection(List<SurveySection> section) throws Exception {
        if (_currentSurveyPage != null) {
            this.createQuestionsForSections(this.getContext(), _sectionPanel, section, _isDone, false);
        }
    }

    /**
     * Returns true when the column has a parent mapping, or when some column names this column's
     * field mapping as its parent. A collection holding a single column always gives false.
     * Example: columns Name and Code, where Code's parent mapping equals Name's field mapping,
     * give true for both.
     */
    private boolean columnHasChild(IColumnInfo columnInfo, Collection<IColumnInfo> columnInfoCollection) {
        boolean result = false;
        if (columnInfoCollection.size() == 1) return false;

        if (columnInfo.getParentMapping() != null) {
            result = true;
        } else {
            String columnInfoMapping = columnInfo.getFieldMapping();
            for (IColumnInfo item :
                    columnInfoCollection) {
                String columnItemParentMapping = item.getParentMapping();
                if (result || columnItemParentMapping == null) {
                    continue;
                } else {
                    if (columnItemParentMapping.equals(columnInfoMapping)) {
                        result = true;
                        break;
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Builds a multi-choice combo shown as a dialog, listing the rows and columns the repository
     * creates for this page and line definition. Rows display the Name column and use
     * SurveySectionId as their value, and clearing is disabled. The selection handler inserts the
     * rows; the cancel handler re-enables the scanner.
     */
    private ComboBox createManualRowListDialog(SurveySectionLineDefinition definition) throws Exception {

        ComboBox listDialog;

        listDialog = new ComboBox(this.getContext());
        ComboBoxManager listManager = listDialog.getManager();
        listManager.setBinaryService(new NeonBinaryService());
        listManager.setBusinessBinaryService(new BusinessBinaryService());
        listManager.setListType(ComboBoxContentFactory.ListType.MultiRowList);
        listManager.setMultiChoice(true);



        IControlProperties controlPropertiesProvider = new ControlPropertiesProvider();
        listManager.setMinItemsCount(controlPropertiesProvider.getMinItemCountForQuickSearchDisplay());
        listDialog.setDialogMode(true);


        String name = definition.getName();
        listDialog.setLabelText(name);

        listManager.setChoiceInDialog(true);
        listDialog.addOnSelectedChanged(this._manualRowChoiceListSelectedChanged);

        listDialog.setOnCancelClikListener(this._manualRowChoiceListSelectedCancelClikListener);

        listManager.setEnableClear(false);
        listManager.setColumnMapping("Name");
        listManager.setValueMapping("SurveySectionId");

        SurveySectionRepository sectionRepository = this.getSectionRepository();

        Pair<ColumnsData, IDataSource> columnsDataPair = sectionRepository.createDataSourceAndColumns(_currentSurveyPage, definition);

        ColumnsData columnsData = columnsDataPair.first;
        IDataSource dataSource = columnsDataPair.second;

        String columnLayoutColumnMapping = columnsData.getColumnLayoutColumnMapping();

        listManager.setColumnLayoutColumnMapping(columnLayoutColumnMapping);
        listManager.addColumnCollection(columnsData);
        listManager.setDataSource(dataSource);

        return listDialog;
    }


    //Tworzenie wszystkich kontrolek dla sekcji
    private void createQuestionsForSections(Context context, ViewGroup panel, List<SurveySection> sectionCollection,
                                            boolean isReadOnly, boolean editableControlIsFirst) throws Exception {
        // Each section is laid out in order: header, delete panel, description, then question rows
        // with their dividers. The header goes straight into _sectionPanel while the other parts
        // go to panel; both callers pass _sectionPanel, so everything ends up in one container.
        // Only the first section may set the editable control, since isFirstSection is cleared
        // after each pass.
        if (sectionCollection != null) {
            boolean isFirstSection = editableControlIsFirst;
            Resources res = context.getResources();
            for (SurveySection item : sectionCollection) {
                String sectionName = item.getName();

                View headerControl = this.createCardPanel(context, item);

                Header sectionHeader = new Header(context, headerControl, 2);
                sectionHeader.setTag(SectionTag, item);

                int secondLinePaddingLeft = 0;

                if (item.isManualFillMode()) {
                    Drawable iconPlus = res.getDrawable(R.drawable.ico_plus_formularz);
                    sectionHeader.setTextIcons(iconPlus, null, null, null);
                    // The second-line text is indented past the plus icon by its width plus 9
                    // pixels. Example: a 40-pixel icon gives 49.
                    secondLinePaddingLeft = iconPlus.getIntrinsicWidth() + 9;
                }

                initializeHeaderSecondLineText(item, sectionHeader, secondLinePaddingLeft);

                sectionHeader.setTextValue(sectionName);
                sectionHeader.setStyle(BackgroundStyle.HeaderBright);

                _sectionPanel.addView(sectionHeader);

                List<IBuilder> buildersCollection = new ArrayList<IBuilder>();

                this.createDeletePanel(context, item, panel, buildersCollection);

                this.createDescriptionPanel(context, item, panel, buildersCollection, false);

                this.createQuestions(context, item, _sectionPanel, isReadOnly, isFirstSection, buildersCollection);

                // The section builder gathers the header and every part builder, so the section's
                // visibility is applied through one builder.
                SurveySectionBuilder sectionBuilder = new SurveySectionBuilder(item);
                sectionBuilder.addBuilders(buildersCollection);
                sectionBuilder.setHeader(sectionHeader);


                boolean isSectionVisible = item.isVisible();
                sectionBuilder.setVisible(isSectionVisible);

                isFirstSection = false;
            }
        }
    }

    /**
     * Only sections whose row item id is among the scanned ids are changed. MarkPresence sets
     * visible, enabled Boolean entries to 1. IncreaseAmount adds one to visible, enabled Integer
     * entries, starting from 1 when the value is empty, so 4 becomes 5; the existing value must be
     * a BigDecimal for the cast. Each changed entry is validated and its row icon updated. Other
     * action modes leave entries untouched.
     */
    private void doOperationOnScannedProduct(List<Integer> selectedItemIdList) throws Exception {
        List<SurveySection> sections = _currentSurveyPage.getSurveySection();
        for (SurveySection section :
                sections) {
            DataRow row = section.getDataRow();
            //Dla każdego zeskanowanego produktu wykonaj operacje
            if (selectedItemIdList.contains(row.getItemId())) {

                List<SurveySectionEntry> surveySectionEntryList = section.getSurveySectionEntry();

                for (SurveySectionEntry surveySectionEntry : surveySectionEntryList) {

                    //Pobranie akcji jaką należy wykonać na danym polu
                    BarcodeScannerActionMode barcodeScanerAction = surveySectionEntry.getSurveySectionEntryDefinition().getBarcodeScanerAction();


                    switch (barcodeScanerAction) {
                        case MarkPresence:
                            //Dla widocznych i aktywnych pól ustaw wartość 1
                            if (surveySectionEntry.getValueType().equals(AttributeValueType.Boolean) && surveySectionEntry.isVisible() && surveySectionEntry.isEnabled()) {
                                surveySectionEntry.setValue(1);

                                validateScannedSection(surveySectionEntry, row);
                            }
                            break;
                        case IncreaseAmount:
                            //Dla widocznych i aktywnych pól zwiększ o 1
                            if (surveySectionEntry.getValueType().equals(AttributeValueType.Integer) && surveySectionEntry.isVisible() && surveySectionEntry.isEnabled()) {

                                surveySectionEntry.setValue(surveySectionEntry.getValue() == null ? 1 : ((BigDecimal) surveySectionEntry.getValue()).add(BigDecimal.ONE, RoundUtils.RoundMathContext));

                                validateScannedSection(surveySectionEntry, row);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads the mode from the first section, so all sections of a page are treated as sharing it.
     * For a page without sections, the repository's page mode is used. -1 is returned when no page
     * is set, and it matches none of the branches that check for 1, 2 or 3.
     */
    private int getCurrentPagePresentationMode() throws Exception {
        int mode = -1;

        if (_currentSurveyPage != null) {
            List<SurveySection> sections = _currentSurveyPage.getSurveySection();

            if (!sections.isEmpty()) {
                SurveySection section = sections.get(0);
                mode = section.getSurveySectionPresentationModeId();
            } else {
                SurveySectionRepository sectionRepository = this.getSectionRepository();
                mode = sectionRepository.getPresentationModeId(_currentSurveyPage);
            }
        }

        return mode;
    }

    /**
     * Counts displayed list items, so next and previous only click positions present in the list's
     * display.
     */
    private int getListItemCount() {
        int result = _listContent.getDisplayItemCount();
        return result;
    }

    /**
     * Created once and cached. With a page set, it is the repository of that page's survey;
     * otherwise it is a repository created with null. Later page changes do not replace it.
     */
    private SurveySectionRepository getSectionRepository() throws Exception {
        if (_sectionRepository == null) {
            if (_currentSurveyPage != null) {
                _sectionRepository = _currentSurveyPage.getSurvey().getPageRepository().getSectionRepository();
            } else {
                _sectionRepository = new SurveySectionRepository(null);
            }
        }

        return _sectionRepository;
    }

    /**
     * Shared by list and table long clicks. Focus is requested back after the context menu is
     * shown.
     */
    private void handleSectionLongClick(Context ctx, SurveySection section) throws Exception {
        SurveyViewHelper.showSurveySectionContextMenu(ctx, section);

        requestFocus();

    }

    /**
     * Registered on each page by setSurveyPage and removed from the previous one.
     */
    private OnSurveyPageContentChanged _surveyPageContentChanged = new OnSurveyPageContentChanged() {
        @Override
        public void onSectionRemoved(SurveySection secion) throws Exception {
            handleSurveyPageSectionRemoved(secion);
        }
    };

    /**
     * In table or list mode the section's row is removed from the underlying data, then the
     * adapter and filter are refreshed. In panel mode the section's tagged views are removed
     * instead.
     */
    private void handleSurveyPageSectionRemoved(SurveySection secion) throws Exception {
        final int presentationMode = getCurrentPagePresentationMode();

        DataRow row = secion.getDataRow();

        if (presentationMode == 3) {
            IDataSource dataSource = _tableContent.getDataSource();
            IData dataSourceData = dataSource.getItems();
            DataTable table = dataSourceData.getData();

            table.removeRow(row);
            _tableContent.refreshAdapter();
            _tableContent.reloadFilterData();
        } else if (presentationMode == 2) {
            IDataSource dataSource = _listContent.getDataSource();
            IData dataSourceData = dataSource.getItems();
            DataTable table = dataSourceData.getData();
            table.removeRow(row);

            _listContent.refreshAdapter();
            _listContent.reloadFilterData();
        } else if (presentationMode == 1) {
            this.removeViewsForSection(secion);
        }
    }

    private void initialize(Context context) throws Exception {
        initializeAddMenu(context);
    }

    /**
     * The image is loaded from the binary service by id and wrapped as a drawable with this
     * context's resources. The item is flagged to show in the action bar.
     */
    private void initializeAddMenu(Context ctx) throws Exception {
        NeonBinaryService binaryService = new NeonBinaryService();

        _addLineMenuItem = new MenuItem(ctx);
        _addLineMenuItem.setName(AddMenuItemName);
        _addLineMenuItem.setOnClickListener(_addLineMenuItemListener);
        _addLineMenuItem.setShowInAcionBar(true);

        Bitmap bitmap = binaryService.getBitmap(1647);

        Drawable addDrawable = new BitmapDrawable(ctx.getResources(), bitmap);
        _addLineMenuItem.setImage(addDrawable);
    }

    /**
     * Only consumer promotion activity sections get a second line. It joins the period label and
     * name with the year label and year, and places the bullet separator only when both parts are
     * present. With neither part present, the second line is left untouched.
     */
    private void initializeHeaderSecondLineText(SurveySection section, Header sectionHeader, int padding) {
        final Integer cpEntityId = section.getEntityId();

        if (cpEntityId != null && cpEntityId == EntityType.ConsumerPromotionActivity.getValue()) {
            SpannableStringBuilder headerSecondLineText = new SpannableStringBuilder();

            if (section.getPeriodName() != null) {
                SpannableStringBuilder periodText = new SpannableStringBuilder(PeriodLabel);
                periodText.append(section.getPeriodName());

                headerSecondLineText.append(SpannableTextUtils.createFormatedText(periodText,
                        Color.rgb(187, 204, 223), 14f, null));
            }

            if (section.getPeriodYear() != null) {
                if (headerSecondLineText.length() > 0) {
                    headerSecondLineText.append(SpannableTextUtils.createFormatedText(" \u25CF ",
                            Color.rgb(125, 170, 207), 12f, null));
                }

                SpannableStringBuilder yearText = new SpannableStringBuilder(YearLabel);
                yearText.append(section.getPeriodYear());

                headerSecondLineText.append(SpannableTextUtils.createFormatedText(yearText,
                        Color.rgb(187, 204, 223), 14f, null));
            }

            if (headerSecondLineText.length() > 0) {
                sectionHeader.getSecondTextView().setPadding(padding, 0, 0, 0);
                sectionHeader.setSecondLineTextValue(headerSecondLineText);
            }
        }
    }

    /**
     * Configures the line-type dialog: a fixed title, its choice mode, selection handled by
     * _manualRowTypeChoiceSelectedChanged, confirmation mode off, and cancel re-enabling the
     * scanner.
     */
    private void initializeManualRowTypeChoiceListDialog() throws Exception {
        _manualRowTypeChoiceListDialog = new ChoiceListCustomDataSourceDialog(this.getContext());
        this._manualRowTypeChoiceListDialog.setChoiceDialogTitle(SurveyBasePageView.ManualRowTypeChoiceListDialogTitle);
        this._manualRowTypeChoiceListDialog.setChoiceMode(1);
        this._manualRowTypeChoiceListDialog.setOnSelectedValues(_manualRowTypeChoiceSelectedChanged);
        this._manualRowTypeChoiceListDialog.setEnableConfirmationMode(false);
        this._manualRowTypeChoiceListDialog.setOnCancelClickedListener(this._manualRowTypeChoiceCancelClicked);
    }

    /**
     * Walks the panel from the last child backward, removing every view tagged with this section.
     * After the first removal, reaching a view tagged with another section stops the walk, since a
     * section's views are contiguous; views with no section tag are skipped. Example: children
     * tagged A, B, B, C are checked as C, B, B, A, so both B views go and A ends the loop.
     */
    private void removeViewsForSection(SurveySection sectionToRemove) {

        int childCount = _sectionPanel.getChildCount();

        boolean found = false;
        boolean removeEnabled = true;

        for (int i = childCount - 1; removeEnabled && i >= 0; i--) {
            View child = _sectionPanel.getChildAt(i);
            Object tag = child.getTag(R.id.section);
            if (tag instanceof SurveySection) {
                SurveySection existingSection = (SurveySection) tag;
                if (existingSection == sectionToRemove) {
                    found = true;
                    _sectionPanel.removeViewAt(i);
                } else {
                    if (found) {
                        removeEnabled = false;
                    }
                }
            }
        }
    }

    /**
     * Keeps the control's height but replaces its layout params with new LinearLayout params of
     * the given width, so margins and weight return to their defaults. The control's current
     * params must be LinearLayout params for the cast.
     */
    private void setControlViewWidth(View control, int width) {
        ViewGroup.LayoutParams layoutParams = control.getLayoutParams();
        LinearLayout.LayoutParams linearLayoutparams = (LinearLayout.LayoutParams) layoutParams;

        control.setLayoutParams(new LinearLayout.LayoutParams(width, linearLayoutparams.height));
    }


    /**
     * Column ids are looked up once from the first row, so all rows are expected to share one
     * schema. Each row gets the fixed added-row value in IsAddedIconColumn and an empty drawable
     * in IconColumn, which clears any validation icon. Columns a row lacks are skipped, and a null
     * list does nothing.
     */
    private void setRowsManualAdded(List<DataRow> rowsList) throws Exception {
        if (rowsList != null) {
            final Iterator<DataRow> iterator = rowsList.iterator();
            //Indeksy kolumn przechowywane po pierwszej iteracji, ponieważ index kolumn się nie zmienia
            int isAddedIconColumnId = 0;
            int iconColumnId = 0;
            boolean indexesSetted = false;

            while (iterator.hasNext()) {
                DataRow item = iterator.next();

                if (!indexesSetted) {
                    isAddedIconColumnId = item.getColumnId("IsAddedIconColumn");
                    iconColumnId = item.getColumnId("IconColumn");
                    indexesSetted = true;
                }

                if (item.containsColumn("IsAddedIconColumn")) {
                    item.setValue(isAddedIconColumnId, 1777);
                }

                if (item.containsColumn("IconColumn")) {
                    item.setValue(iconColumnId, BitmapManager.getInstance().getEmptyDrawable());
                }
            }
        }
    }

    /**
     * Metoda przypisująca dane z definicji linii do ChoiceListCustomDataSourceDialog
     *
     * @param definitions - Definicje linii
     */
    private void setupManulRowTypeChoiceListSource(List<SurveySectionLineDefinition> definitions) {
        // Ids are assigned 0, 1, 2 in list order, and each row keeps the definition itself as its
        // value.
        List<ChoiceListRow> dataSource = new ArrayList<ChoiceListRow>();

        int id = 0;

        for (SurveySectionLineDefinition item : definitions) {
            String definitionName = item.getName();

            ChoiceListRow row = new ChoiceListRow(id++, definitionName, item);

            dataSource.add(row);
        }

        _manualRowTypeChoiceListDialog.setDataSource(dataSource);

    }

    // Stworzenie odpowiedniej sekcji dla dodanych wierszy
    private void setupSectionForRows(List<SurveySection> sectionCollection, List<DataRow> dataRowList,
                                     Map<Integer, SurveySectionLineDefinition> definitionsForRowsMap,
                                     boolean forTable) throws Exception {
        // Each row becomes a section through the repository with the given definition map. When
        // the row has a VisibilityColumn, it is set to 1 or 0 from the new section's visibility,
        // using the column id taken from the first row. All new sections are then added to the
        // page in one call.
        final Iterator<DataRow> iterator = dataRowList.iterator();

        Integer hiddenColumnTableId = null;

        while (iterator.hasNext()) {
            DataRow item = iterator.next();

            if (hiddenColumnTableId == null) {
                hiddenColumnTableId = item.getColumnId("VisibilityColumn");
            }

            SurveySectionRepository repository = this.getSectionRepository();
            SurveySection newSection = repository.createSectionFromRow(item, _currentSurveyPage,
                    definitionsForRowsMap);

            if (item.containsColumn("VisibilityColumn")) {
                boolean sectionVisibility = newSection.isVisible();
                item.setValue(hiddenColumnTableId, sectionVisibility ? 1 : 0);
            }

            sectionCollection.add(newSection);
        }

        if (_currentSurveyPage != null) {
            _currentSurveyPage.addSurveySections(sectionCollection);
        }

        // For the table, each section's row is made the only selected item in turn and has its
        // entries filled in. After the loop the last section's row stays selected, and the first
        // row of the list is added to the selection as well.
        if(forTable) {
            final Iterator<SurveySection> collectionIterator = sectionCollection.iterator();

            IDataSource dataSource = _tableContent.getDataSource();

            while (collectionIterator.hasNext()) {
                SurveySection section = collectionIterator.next();

                dataSource.clearSelectedItems();

                DataRow row = section.getDataRow();
                dataSource.addSelectedItem(row);

                if (row != null) {
                    SurveySectionRepository sectionRepository = this.getSectionRepository();

                    sectionRepository.fillEntriesInRow(row, section);
                }
            }

            if(!dataRowList.isEmpty()) {
                DataRow row = dataRowList.get(0);
                dataSource.addSelectedItem(row);
            }
        }

    }

    /**
     * Sets the application-wide scanner listening flag on TouchApplication. It is switched off
     * while manual-row dialogs or section views are open, and back on after a selection or cancel.
     */
    private void switchScannerListener(boolean value) {
        TouchApplication app = (TouchApplication) Application.getInstance().getApplication();
        app.setListenningForScaner(value);
    }

    /**
     * Counts validation results that are neither Ok nor OkWithoutValue. No counted problems plus
     * at least one Ok gives a grey check. Only OkWithoutValue results, or no results, give an
     * empty icon. Any problems give an ErrorDrawable carrying the count. Example: one Ok and two
     * errors give 2 and an error icon. Returns false only in the error case.
     */
    private boolean validateScannedSection(SurveySectionEntry surveySectionEntry, DataRow row) throws Exception {
        List<PropertyValidation> validationResult = surveySectionEntry.validate();
        Integer ok = null;

        for (PropertyValidation item : validationResult) {
            List<ValidationInfo> validationInfoCollection = item.getValidationInfoCollection();
            for (ValidationInfo validationInfoItem : validationInfoCollection) {
                ValidationType validationType = validationInfoItem.getValidationType();
                boolean comparisonControl = validationType != ValidationType.Ok && validationType != ValidationType.OkWithoutValue;
                if (comparisonControl) {
                    if (ok == null) {
                        ok = 0;
                    }
                    ok++;
                } else {
                    if (validationType == ValidationType.Ok) {
                        ok = (ok == null) ? 0 : ok;
                    }
                }
            }
        }
        Boolean verificationResult = ok == null ? null : ok == 0;
        Drawable drawable;
        if (verificationResult == null) {
            drawable = BitmapManager.getInstance().getEmptyDrawable();
        } else if (verificationResult) {
            drawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.grey_check);
        } else {
            drawable = new ErrorDrawable(getContext(), ok);
        }
        row.setValue("IconColumn", drawable);
        return verificationResult == null || verificationResult;
    }
}
