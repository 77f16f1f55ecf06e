/*
 * Shows one survey page and lays it out in one of three ways, chosen from the page's presentation
 * and line mode ids: a MultiRowList (list mode), a table with its own keyboard and an overlaid
 * error bar (table mode), or a normal layout built by setupNormalView. Each setSurveyPage call
 * empties _content and rebuilds it for the new page. The _listContent, _tableContent,
 * _tableContentLayout and the data binder are created once and then reused. Validation walks
 * either the RowInfo rows or the filtered data rows, sums problems into _errorCount and fills the
 * shared ErrorBottomBar, and showErrorInfo then shows or hides that bar. The previous, next and
 * back actions validate the page first; when errors exist they ask through one MessageDialog
 * before calling the listener the owner registered. Table rows are revalidated one at a time
 * through the data binder's section-validation callback.
 */
package mobile.touch.core.staticcontainers.survey;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.ColumnsData;
import zallatia.common.Date;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnOrientationChanged;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentObjectProperty;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.files.IBinaryFile;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Header;
import zallatia.controls.IApplication;
import zallatia.controls.Panel;
import zallatia.controls.ShadowPanel;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.columns.ImageColumn;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.imagereview.PhotoHistoryContextType;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardStyle;
import zallatia.controls.list.ListType;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.textbox.BaseTextBox;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.controls.wizard.ErrorItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.BusinessBinaryService;
import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.core.MultimediaVisibilityContextElementIdProvider;
import mobile.touch.core.R;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.core.staticcontainers.survey.builders.HeaderBuilder;
import mobile.touch.core.staticcontainers.survey.tools.ErrorDrawable;
import mobile.touch.core.staticcontainers.survey.tools.RowInfo;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.core.staticcontainers.survey.tools.TableViewDataBinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.OnSurveySectionNeedsValidation;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveyPageDefinition;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;

import neon.core.component.Attribute;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;
import neon.core.entity.PhotoHistoryContext;
import neon.core.service.ComponentService;
import neon.core.service.NeonBinaryService;

/**
 * View of survey page.
 */
public class SurveyPageView extends SurveyBasePageView implements IViewSwitcherChild {

    /**
     * Title of the confirmation dialog built in createDialog. This text and the other five below
     * are translated once, when the class loads, through the Dictionary singleton, with the
     * literal as fallback.
     */
    private static final String AskForBackTitle = Dictionary.getInstance().translate("0fcbeaea-6475-4368-860f-0e820c188032", "Potwierdzenie", ContextType.UserMessage);

    /**
     * Label of the dialog's cancel button. Choosing it runs the cancel listener, so the user stays
     * on the page.
     */
    private static final String AskForBackWithErrorNoText = Dictionary.getInstance().translate("49529bd2-9705-4de2-b742-d91a8a565d4b", "Nie", ContextType.UserMessage);

    /**
     * Question the dialog shows when navigation is requested while the page still has validation
     * errors.
     */
    private static final String AskForBackWithErrorQuestionText = Dictionary.getInstance().translate("0fad17ce-d348-4cb4-a536-fc3f0a211566", "Strona ankiety zawiera b\u0142\u0119dy. Czy chcesz kontynuowa\u0107?", ContextType.UserMessage);

    /**
     * Label of the dialog's action button. Choosing it runs whichever listener askForBackWithError
     * installed most recently.
     */
    private static final String AskForBackWithErrorYesText = Dictionary.getInstance().translate("d0e64eb2-d100-4704-90f8-361de2b34f99", "Tak", ContextType.UserMessage);

    /**
     * Prefix of the action bar title composed in setCurrentPage. A page number and the total
     * follow it, as in prefix + " 3/7".
     */
    private static final String PageTitle = Dictionary.getInstance().translate("990d00af-dc49-4df0-8a58-413a5b37daea", "Strona", ContextType.UserMessage);

    /**
     * Text of the second header row that list mode adds under the page header.
     */
    private static final String PositionHeaderText = Dictionary.getInstance().translate("cd79ef4a-cff3-4128-b9d6-e41575345b78", "Pytania", ContextType.UserMessage);

    /**
     * Created by prepareActionBarView on its first call and reused afterwards; later calls only
     * change its title and clear its subtitle.
     */
    private ActionBarCustomView _actionBarCustomView;

    /**
     * Owner callback that close() runs after bindings are removed. When it is null, closing only
     * removes the bindings.
     */
    private OnBackButtonPressed _backClickedListener;

    /**
     * Holds the previous and next buttons. It is handed to the action bar custom view and is never
     * added to this layout.
     */
    private ShadowPanel _bottomPanel;

    /**
     * Page number and page total from setCurrentPage(int, int). Only the action bar title uses
     * them.
     */
    private int _currentPage;

    /**
     * Created on the first askForBackWithError call and reused afterwards. Its action listener is
     * replaced on every use.
     */
    private MessageDialog _dialog;

    /**
     * The single error bar instance, moved between parents on every setSurveyPage call: into this
     * vertical layout for list and normal pages, and into the table frame for table pages.
     */
    private ErrorBottomBar _errorBottomBar;

    /**
     * Null means nothing has been counted yet, for example on a page not yet visited. isValid maps
     * null to null, 0 to true and any other value to false.
     */
    private Integer _errorCount;

    /**
     * Keyed by survey page definition id. It remembers whether the table's first column was frozen
     * on each page, so the state comes back when the page is shown again.
     */
    private SparseBooleanArray _firstColumnFrozenForPage;

    /**
     * Replaced on every setSurveyPage call by initializeHeaderPanel; it then receives the page
     * name and description.
     */
    private HeaderBuilder _headerBuilder;

    private InputMethodManager _inputMethodManager;

    /**
     * Owner navigation callbacks; either may be null. With a null listener, a valid page does
     * nothing when that button is pressed.
     */
    private zallatia.controls.dialog.OnClickListener _nextClicked;

    private int _pageCount;

    private ImageButton _previousButton;

    private zallatia.controls.dialog.OnClickListener _previousClicked;

    /**
     * Last title composed by setCurrentPage. restored() uses it to rebuild the action bar after a
     * reconfiguration.
     */
    private String _surveyPageTitle;

    /**
     * Created on the first table page. It stacks the table, its selected-items panel and the
     * custom keyboard vertically. Later table pages detach it from its old frame and add it to the
     * new one.
     */
    private LinearLayout _tableContentLayout;

    /**
     * Listener of orientation changed.
     */
    private final OnOrientationChanged _orientationChanged = new OnOrientationChanged() {

        @Override
        public void orientationChanged(int newOrientationType) {
            // Forwards the new orientation type to handleOrientationChanged.
            // initializeOrientationChange registers this listener on the activity.
            SurveyPageView.this.handleOrientationChanged(newOrientationType);
        }
    };

    /**
     * Action button listener.
     */
    private final zallatia.controls.dialog.OnClickListener _dialogActionListener = new zallatia.controls.dialog.OnClickListener() {

        // Runs the close action for the dialog's action button. The click is reported as handled
        // even when an exception occurs; the exception goes to ExceptionHandler and is not thrown
        // back to the dialog.
        @Override
        public boolean onClick(View view) {

            boolean result;

            try {
                SurveyPageView.this.handleActionButton();
                result = true;
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
                result = true;
            }

            return result;
        }
    };

    /**
     * Listener for image column list clicked.
     */
    private OnSingleClickListener _imageColumnListClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {

            try {

                // Opens the image viewer for an image column in list mode. Each missing piece
                // returns silently without showing anything: the list, the binary provider, the
                // column tag, the mapping and the selection.
                if (SurveyPageView.this._listContent == null) {
                    return;
                }

                IBinaryService businessBinaryDataProvider = SurveyPageView.this._listContent.getBusinessBinaryDataProvider();

                if (businessBinaryDataProvider == null) {
                    return;
                }

                // The clicked view's parent carries the ImageColumn as its tag. A tag of any other
                // type raises a ClassCastException, which the catch below reports.
                View mappedView = (View) view.getParent();
                ImageColumn imageColumn = (ImageColumn) mappedView.getTag();

                if (imageColumn == null) {
                    return;
                }

                String mapping = imageColumn.getBusinessElementObjectMapping();

                if (mapping == null) {
                    return;
                }

                List<DataRow> selectedItems = SurveyPageView.this._listContent.getDataSource().getSelectedItems();

                if (selectedItems == null || selectedItems.isEmpty()) {
                    return;
                }

                // Only the first selected row is used, even when several rows are selected.
                DataRow selectedDataRow = selectedItems.get(0);

                // The lookup key for the binary collection combines three parts: the row's value
                // under the column mapping (the element id), the column's type, element and object
                // ids, and the survey's client party role id.
                Integer valueEntityElementId = selectedDataRow.getValueAsInt(mapping);
                Integer entityTypeId = imageColumn.getBusinessElementType();
                Integer entityElementId = imageColumn.getBusinessElementId();
                Integer valueEntityId = imageColumn.getBusinessElementObject();

                BinaryFileCollection collection = businessBinaryDataProvider.getCollection(entityTypeId, entityElementId, valueEntityId, valueEntityElementId, _survey.getClientPartyRoleId());

                // The viewer gets the whole collection and starts at its first file, which also
                // provides the displayed name.
                if (collection != null && collection.hasElements()) {

                    IApplication context = (IApplication) _listContent.getContext().getApplicationContext();
                    IBinaryFile firstFile = collection.getFirstFile();
                    context.showImage(_listContent.getContext(), collection.getCollection(), firstFile, firstFile.getName(), null);
                }

            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Listener for image column table clicked.
     */
    private OnSingleClickListener _imageColumnTableClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {

            try {

                // Table counterpart of the list listener. It differs in that it reads the row's
                // EntityId and can swap the value entity id before the lookup.
                if (SurveyPageView.this._tableContent == null) {
                    return;
                }

                IBinaryService businessBinaryDataProvider = SurveyPageView.this._tableContent.getBusinessBinaryDataProvider();

                if (businessBinaryDataProvider == null) {
                    return;
                }

                View mappedView = (View) view.getParent();
                ImageColumn imageColumn = (ImageColumn) mappedView.getTag();

                if (imageColumn == null) {
                    return;
                }

                String mapping = imageColumn.getBusinessElementObjectMapping();

                if (mapping == null) {
                    return;
                }

                List<DataRow> selectedItems = SurveyPageView.this._tableContent.getDataSource().getSelectedItems();

                if (selectedItems == null || selectedItems.isEmpty()) {
                    return;
                }

                DataRow selectedDataRow = selectedItems.get(0);

                Integer valueEntityElementId = selectedDataRow.getValueAsInt(mapping);
                Integer businessElementObjectId = selectedDataRow.getValueAsInt("EntityId");

                Integer entityTypeId = imageColumn.getBusinessElementType();
                Integer entityElementId = imageColumn.getBusinessElementId();
                Integer valueEntityId = imageColumn.getBusinessElementObject();

                // Applies only when the column's object id is ProductType. A row whose EntityId is
                // ProductCatalogEntry is looked up under ProductCatalog, and any other row is
                // looked up under the column's business element type. For example, a column object
                // of ProductType on a ProductCatalogEntry row uses ProductCatalog as the value
                // entity id.
                if (businessElementObjectId != null && valueEntityId != null && valueEntityId.intValue() == EntityType.ProductType.getValue()) {
                    if (businessElementObjectId.intValue() == EntityType.ProductCatalogEntry.getValue()) {
                        valueEntityId = Integer.valueOf(EntityType.ProductCatalog.getValue());
                    } else {
                        valueEntityId = imageColumn.getBusinessElementType();
                    }
                }

                BinaryFileCollection collection = businessBinaryDataProvider.getCollection(entityTypeId, entityElementId, valueEntityId, valueEntityElementId, _survey.getClientPartyRoleId());

                if (collection != null && collection.hasElements()) {

                    IApplication context = (IApplication) _tableContent.getContext().getApplicationContext();
                    IBinaryFile firstFile = collection.getFirstFile();
                    context.showImage(_tableContent.getContext(), collection.getCollection(), firstFile, firstFile.getName(), null);
                }

            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * List action button clicked listener.
     */
    private OnItemClicked _listActionButtonClicked = new OnItemClicked() {

        @Override
        public void itemClicked(int position) throws Exception {
            // The action button on a list row is handled exactly like a long click on that row.
            SurveyPageView.this.handleListLongItemClicked(position);
        }
    };

    /**
     * List item clicked listener.
     */
    private OnItemClicked _listItemClicked = new OnItemClicked() {

        @Override
        public void itemClicked(int position) throws Exception {
            SurveyPageView.this.handleListItemClicked(position);
        }
    };

    /**
     * Listener for value of _isFirstColumnFrozen property is changed.
     */
    private OnValueChanged _onFirstColumnFrozenValueChanged = new OnValueChanged() {

        @Override
        public void valueChanged() throws Exception {

            // Records the table's current first-column frozen state under the current page
            // definition id. Nothing is recorded when no page or no table is present.
            Boolean isFirstColumnFrozen;

            // Created on the first toggle. Until then, setupTableView(SurveyPage) leaves the
            // table's frozen state unchanged.
            if (_firstColumnFrozenForPage == null) {
                _firstColumnFrozenForPage = new SparseBooleanArray();
            }

            if (_currentSurveyPage != null && _tableContent != null) {
                isFirstColumnFrozen = _tableContent.isFirstColumnFrozen();
                // For a key that already exists, SparseBooleanArray.append falls back to put, so
                // repeated toggles on the same page overwrite the earlier value.
                _firstColumnFrozenForPage.append(_currentSurveyPage.getSurveyPageDefinitionId(), isFirstColumnFrozen);
            }
        }
    };

    /**
     * Dialog cancel listener.
     */
    private final zallatia.controls.dialog.OnClickListener _dialogCancelListener = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View view) {

            boolean result;

            try {
                // Default cancel action of the dialog: it shows the error info again and rebuilds
                // the title. Like the action listener, it reports the click as handled even when
                // an exception occurs.
                SurveyPageView.this.handleCancelButton();
                result = true;
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
                result = true;
            }

            return result;
        }
    };

    /**
     * Cancel button clicked listener.
     */
    private final View.OnClickListener _cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // Back arrow of the action bar custom view. It follows the same
                // validate-then-close path as the hardware back button.
                SurveyPageView.this.handleBackClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Previous button clicked listener.
     */
    private View.OnClickListener _previousClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {

            try {
                // OnSingleClickListener delivers one click for each tap. The handler validates
                // first and then moves to the previous page or asks for confirmation.
                SurveyPageView.this.handlePreviousClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Next button clicked listener.
     */
    private View.OnClickListener _nextClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {

            try {
                SurveyPageView.this.handleNextClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Survey section validation listener.
     */
    private OnSurveySectionNeedsValidation _surveySectionValidation = new OnSurveySectionNeedsValidation() {

        @Override
        public void notifySectionNeedValidation(SurveySection surveySection, DataRow dataRow) {
            try {
                // Called by the table data binder when one row's section needs revalidation,
                // typically after its values change. Errors are reported and not thrown.
                SurveyPageView.this.handleNotifySectionNeedValidation(surveySection, dataRow);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context Context.
     * @param attrs Attributes.
     * @param survey Survey.
     * @throws Exception
     */
    @SuppressWarnings("UnusedDeclaration")
    public SurveyPageView(Context context, AttributeSet attrs, Survey survey) throws Exception {
        // initialize casts the context to IActivity to register for orientation changes, so the
        // context must implement that interface.
        super(context, attrs, survey);
        this.initialize(context);
    }

    /**
     * Constructor.
     *
     * @param context Context.
     * @param survey Survey.
     * @throws Exception
     */
    public SurveyPageView(Context context, Survey survey) throws Exception {
        super(context, survey);
        this.initialize(context);
    }

    @Override
    public void backButtonClicked() throws Exception {
        // The hardware back button follows the same path as the action bar back arrow.
        this.handleBackClicked();
    }

    /**
     * Updates action bar menuItem info.
     */
    public void childrenUpdateActionbarInfo() {
        // Walks the whole view tree below this page and lets every IActionBarUpdate control
        // refresh its action bar entries.
        this.childrenUpdateActionbarInfo(this);
    }

    /**
     * Returns action bar view.
     *
     * @return Instance of class extending ActionBarCustomView.
     */
    public ActionBarCustomView getActionBarCustomView() {
        return this._actionBarCustomView;
    }

    /**
     * @return Error count.
     */
    public Integer getErrorCount() {
        return this._errorCount;
    }

    @Override
    public void handleActionButton() throws Exception {
        // Runs when the user confirms leaving from the back path: the page closes despite its
        // errors.
        this.close();
    }

    /**
     * Handles back clicked - close page.
     *
     * @throws Exception
     */
    @Override
    public void handleBackClicked() throws Exception {

        Boolean isValid;

        // A list page has neither the normal flag nor the table flag. Its filter dialog is closed
        // before validation, and validation replaces the list filters.
        if (!this._isNormal && !this._isTable) {
            this._listContent.closeFilterDialog();
        }
        isValid = this.validatePage();

        // A null result means nothing was counted, and it is treated like a valid page: the page
        // closes without asking.
        if (isValid != null && !isValid) {
            this.askForBackWithError(this._dialogActionListener);
        } else {
            this.close();
        }
    }

    /**
     * Restore fire after reconfigurations.
     */
    @Override
    public void restored() {

        // Called after a reconfiguration. It puts the action bar view back, makes the activity
        // rebuild its options menu, lets child controls refresh their action bar entries and
        // redraws the table header details.
        this.prepareActionBarView(this._surveyPageTitle);
        ((Activity) getContext()).invalidateOptionsMenu();
        this.childrenUpdateActionbarInfo(this);
        if (this._isTable && this._tableContent != null) {
            this._tableContent.updateHeaderDetails();
        }

        try {
            // Errors from the refresh are reported and not thrown, so the rest of the restore is
            // not undone.
            this.refreshAfterContentChanged();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Sets current and total page count.
     *
     * @param current Current page number.
     * @param count Pages count.
     */
    @Override
    public void setCurrentPage(int current, int count) {
        this._currentPage = current;
        this._pageCount = count;
        // Only rebuilds the title and the table header; it does not switch content.
        this.setCurrentPage();
    }

    /**
     * Sets listener for back button clicked event.
     *
     * @param onBackButtonPressed Listener for back button clicked event.
     */
    public void setOnBackClickListener(OnBackButtonPressed onBackButtonPressed) {
        this._backClickedListener = onBackButtonPressed;
    }

    /**
     * Sets listener for next button clicked event.
     *
     * @param onNextClicked Listener for next button clicked event.
     */
    public void setOnNextClickListener(zallatia.controls.dialog.OnClickListener onNextClicked) {
        this._nextClicked = onNextClicked;
    }

    /**
     * Sets listener for previous button clicked event.
     *
     * @param onPreviousClicked Listener for previous button clicked event.
     */
    public void setOnPreviousClickListener(zallatia.controls.dialog.OnClickListener onPreviousClicked) {
        this._previousClicked = onPreviousClicked;
    }

    @Override
    public void setSurveyPage(SurveyPage surveyPage, boolean isDone, boolean wasVisited) throws Exception {

        // The base class runs its own setup first. The survey and done flag are then taken from
        // the page and the arguments.
        super.setSurveyPage(surveyPage, isDone, wasVisited);

        this._survey = surveyPage.getSurvey();
        this._isDone = isDone;

        Integer presentationModeId;
        Integer lineModeId;
        List<SurveySection> sectionCollection;

        Context context = this.getContext();

        SurveyPageDefinition pageDefinition = surveyPage.getSurveyPageDefinition();
        String title = pageDefinition.getName();
        String surveyPageDescription = pageDefinition.getDescription();
        presentationModeId = this.getPresentationModeForPage(surveyPage);
        lineModeId = this.getLineModeForPage(surveyPage);
        sectionCollection = surveyPage.getSurveySection();

        // The old page's views are removed. The error bar is detached from whichever parent the
        // previous page gave it. Its layout params are reset to this layout's type, because table
        // mode gave it FrameLayout params.
        this._content.removeAllViews();
        ViewGroup errorParentView = (ViewGroup) this._errorBottomBar.getParent();
        if (errorParentView != null) {
            errorParentView.removeView(this._errorBottomBar);
        }
        this._errorBottomBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Cleared so that onAttachedToWindow only focuses a control that the new page's setup sets
        // again.
        this._editableControl = null;
        View header = this.initializeHeaderPanel(context);

        this._headerBuilder.setName(title);
        this._headerBuilder.setDescription(surveyPageDescription);

        // Presentation mode 2 gives a list. Mode 3 with line mode 2 or higher gives a table. Every
        // other combination, including mode 3 with line mode 1, gives the normal layout. If either
        // id is missing, only the header and the error bar are added.
        if (presentationModeId != null && lineModeId != null) {

            if (presentationModeId.equals(2)) {
                this.setupListView(context, surveyPage, header);
                this._isNormal = false;
                this._isTable = false;
                // In list and normal modes the bar goes at the bottom of this vertical layout. In
                // table mode, setupTableView places it inside the table frame instead.
                this.addView(this._errorBottomBar);
            } else if (presentationModeId.equals(3) && lineModeId >= 2) {
                this.setupTableView(context, surveyPage, lineModeId, header);
                this._isNormal = false;
                this._isTable = true;
            } else {
                this.setupNormalView(isDone, context, sectionCollection, header);
                this._isNormal = true;
                this._isTable = false;
                this.addView(this._errorBottomBar);
            }
        } else {
            this._content.addView(header);
            this.addView(this._errorBottomBar);
        }

        // A page that was visited before is validated at once, so its errors show again. A first
        // visit resets the count to null, which keeps the bar hidden.
        if (wasVisited) {
            this.checkValidation();
        } else {
            this._errorCount = null;
        }

        this.showErrorInfo();
    }

    /**
     * Validates page.
     *
     * @return Result of validation. If true then everything is ok.
     * @throws Exception
     */
    public Boolean validatePage() throws Exception {

        // Takes focus onto this page view, which initializeMainPanel made focusable in touch mode,
        // before validation starts.
        this.requestFocus();

        // For a list, all filters are replaced by VisibilityColumn equal to 1, so the filtered
        // iteration in checkValidation sees only visible rows. For a table, only the filter on
        // VisibilityColumn is cleared.
        if (this._listContent != null) {
            this._listContent.clearFilters();
            FilterValue visibilityFilterValue = new FilterValue(1);
            this._listContent.setFilterValue("VisibilityColumn", FilterOperation.IsEqualTo, visibilityFilterValue);
        }
        if (this._tableContent != null) {
            ((TableViewAdapter) this._tableContent.getAdapter()).clearFilters("VisibilityColumn");
        }
        // Setting the visited flag makes checkPropertiesValidation count errors. The validating
        // flag stops setCurrentPage from reloading the table header and filters while the cancel
        // path runs during validation.
        this._wasVisited = true;

        this._isValidating = true;
        this.checkValidation();
        this._isValidating = false;

        return this.isValid();
    }

    /**
     * Called when cancel button on dialog was clicked
     */
    protected void handleCancelButton() {
        // Default response to choosing cancel in the dialog: the error bar is refreshed and the
        // title is rebuilt.
        this.showErrorInfo();
        this.setCurrentPage();
    }

    /**
     * Called when next button was clicked. Checks validation.
     */
    protected void handleNextClicked() throws Exception {
        // Unlike the back path, validation runs here before the list filter dialog is closed. On
        // errors, the dialog's action button runs the next listener itself, so confirming still
        // moves forward.
        Boolean isValid = this.validatePage();

        if (!this._isNormal && !this._isTable) {
            this._listContent.closeFilterDialog();
        }
        if (isValid != null && !isValid) {
            this.askForBackWithError(this._nextClicked);
        } else if (this._nextClicked != null) {
            this._nextClicked.onClick(this);
        }
    }

    /**
     * Called when previous button was clicked. Checks validation.
     *
     * @throws Exception
     */
    protected void handlePreviousClicked() throws Exception {
        // Mirror of the next handler for the previous listener.
        Boolean isValid = this.validatePage();

        if (!this._isNormal && !this._isTable) {
            this._listContent.closeFilterDialog();
        }

        if (isValid != null && !isValid) {
            this.askForBackWithError(this._previousClicked);
        } else if (this._previousClicked != null) {
            this._previousClicked.onClick(this);
        }
    }

    /**
     * Initializes of header panel.
     *
     * @param context Context.
     * @return Layout.
     */
    protected View initializeHeaderPanel(Context context) {
        // A new header builder is created for each page, so the name and description set
        // afterwards always belong to the current page.
        this._headerBuilder = new HeaderBuilder(context, R.drawable.ico_ankieta);
        return this._headerBuilder.build();
    }

    @Override
    protected void onAttachedToWindow() {
        // Focus and the soft keyboard are posted, so they run after attachment completes. The
        // keyboard opens only while the survey is not done; otherwise it is hidden.
        super.onAttachedToWindow();
        if (this._editableControl != null) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    _editableControl.requestFocus();
                    showKeyboard(!_isDone);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the soft keyboard through the window token when the page leaves the window.
        this.showKeyboard(false);
    }

    /**
     * Runs action after asking for back but page has errors.
     *
     * @throws Exception
     */
    private void askForBackWithError(zallatia.controls.dialog.OnClickListener clicked) throws Exception {

        // The dialog is created only once. Its texts and default cancel listener come from
        // createDialog.
        if (this._dialog == null) {
            this.createDialog();
        }

        // The action is replaced on each call, so the Yes button runs the listener of the
        // navigation that opened the dialog (close, next or previous).
        this._dialog.setActionButtonListener(clicked);
        // With a current page, cancel becomes a full refresh: revalidate, rebuild the title, show
        // errors and redraw the list or table adapter so row icons update. Without a current page,
        // the cancel listener set most recently stays in place.
        if (this._currentSurveyPage != null) {
            this._dialog.setCancelButtonListener(new zallatia.controls.dialog.OnClickListener() {
                @Override
                public boolean onClick(View view) throws Exception {
                    checkValidation();
                    setCurrentPage();
                    showErrorInfo();
                    if (!_isNormal) {
                        if (_isTable) {
                            _tableContent.refreshAdapter();
                        } else {
                            _listContent.refreshAdapter();
                        }
                    }
                    return true;
                }
            });
        }

        this._dialog.showDialog();
    }

    /**
     * Check validation of properties.
     *
     * @param container Container of property.
     * @param propertiesCollection Collection of properties to check.
     */
    private void checkPropertiesValidation(RowInfo container, List<PropertyValidation> propertiesCollection) {

        // Checks every property's validation infos against the same row container. The result is
        // applied to that row's background and edit control.
        for (PropertyValidation property : propertiesCollection) {
            List<ValidationInfo> info = property.getValidationInfoCollection();
            this.checkValidationInfo(container, info);
        }
    }

    /**
     * Check validation of properties for table.
     *
     * @param surveySection
     * @param dataRow
     * @param filteredErrorList
     */
    private void checkPropertiesValidation(SurveySection surveySection, DataRow dataRow, List<ErrorItem> filteredErrorList) throws Exception {

        // Tri-state result for the whole section row. It takes the first returned value, even
        // null, while it is still null. Once it is false it stays false, and a true becomes false
        // when any later entry returns false.
        Boolean isValidCountValueChanged;

        // Gives the section a reference back to this view before its entries are validated.
        surveySection.setSurveyPageView(this);
        isValidCountValueChanged = null;

        int errorCount = 0;
        List<SurveySectionEntry> surveySectionEntryCollection = surveySection.getSurveySectionEntry();
        for (SurveySectionEntry surveySectionEntry : surveySectionEntryCollection) {

            List<PropertyValidation> propertyValidationCollection = surveySectionEntry.validate();
            if (propertyValidationCollection != null) {

                for (PropertyValidation propertyValidation : propertyValidationCollection) {
                    List<ValidationInfo> info = propertyValidation.getValidationInfoCollection();
                    // Nothing is counted or listed until the page has been visited. Such a row
                    // keeps a null state and gets the empty icon.
                    if (this._wasVisited) {
                        Boolean returned = this.checkValidationInfo(info);

                        if (isValidCountValueChanged == null) {
                            isValidCountValueChanged = returned;
                        } else if (isValidCountValueChanged == true) {
                            if (returned != null && returned == false) {
                                isValidCountValueChanged = returned;
                            }
                        }

                        // error on return
                        if (returned != null && returned == false) {
                            errorCount++;
                            if (this._isTable) {
                                String mapping = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(surveySectionEntry.getSurveySectionEntryDefinition(), false);
                                Integer surveySectionEntryRowNumber = this._tableContent.getAdapter().getPosition(dataRow);
                                Pair<Integer, String> errorTouple = new Pair<Integer, String>(surveySectionEntryRowNumber, mapping);
                                String surveySection1Name = surveySection.getName();

                                for (ValidationInfo property : info) {
                                    ValidationType validInfo = property.getValidationType();
                                    if (validInfo.equals(ValidationType.Error)) {
                                        StringBuilder error = new StringBuilder();
                                        error.append(surveySectionEntry.getSurveySectionEntryDefinition().getName());
                                        error.append(" - ");
                                        error.append(property.getMessage());
                                        // With no list given, items go straight into the bar
                                        // during a full checkValidation pass, between the begin
                                        // and end calls. With a list, they are collected for
                                        // handleNotifySectionNeedValidation to insert at a chosen
                                        // index.
                                        if (filteredErrorList == null) {
                                            this._errorBottomBar.appendToList(dataRow.getItemId(), this._tableContent, surveySection1Name, error.toString(), errorTouple);
                                        } else {
                                            ErrorItem item = new ErrorItem(dataRow.getItemId(), this._tableContent, surveySection1Name, error.toString(), errorTouple);
                                            filteredErrorList.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Row icon: null state gives an empty drawable, true gives a grey check, and false gives
        // an ErrorDrawable built with the failing property count. Both non-null states make sure
        // the page count is at least 0.
        Drawable drawable;
        if (isValidCountValueChanged == null) {
            drawable = BitmapManager.getInstance().getEmptyDrawable();
        } else if (isValidCountValueChanged == true) {
            drawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.grey_check);
            if (this._errorCount == null) {
                this._errorCount = 0;
            }
        } else {
            if (this._errorCount == null) {
                this._errorCount = 0;
            }
            // A table row revalidated alone adds one per collected error item. A table row in a
            // full pass adds one per failing property. A list row adds one in total. For example,
            // three invalid list rows add 3.
            if (this._isTable && filteredErrorList != null) {
                this._errorCount = this._errorCount + filteredErrorList.size();
            } else if (this._isTable && filteredErrorList == null) {
                this._errorCount = this._errorCount + errorCount;
            } else {
                this._errorCount = this._errorCount + 1;
            }
            drawable = new ErrorDrawable(getContext(), errorCount);
        }

        // The row's change listener, which in table mode is the data binder, is detached while the
        // icon and background are written. This keeps those writes from being reported as data
        // changes, and the listener is restored afterwards.
        IDataRowChanged changed = dataRow.getDataRowChanged();
        dataRow.setDataRowChanged(null);
        dataRow.setValue("IconColumn", drawable);
        // Rows with at least one failing property get the error background color. All other rows
        // get null, which clears it.
        dataRow.setValue("FrozenColumnBackground", errorCount > 0 ? SurveyBasePageView.ErrorBackgroundColor : null);
        dataRow.setDataRowChanged(changed);
    }

    /**
     * Checks page validation.
     *
     * @throws Exception
     */
    private void checkValidation() throws Exception {

        // Starts a full recount. The count goes back to null, and all bar items are appended
        // between beginAppendToList and endAppendToList.
        this._errorCount = null;

        this._errorBottomBar.beginAppendToList();
        if (this._isNormal) {

            for (RowInfo row : this._rows) {

                SurveySectionEntry entry = row.getEntry();
                List<PropertyValidation> validationResult = entry.validate();
                this.checkPropertiesValidation(row, validationResult);
            }
        } else {

            Iterable<DataRow> collection;

            // The table's rows are used when the page is a table or when no list exists; otherwise
            // the list's rows are used. The same choice is made again below to find the column
            // index.
            if (this._tableContent != null && (this._isTable || this._listContent == null)) {
                collection = this._tableContent.getDataSource().getDataRowCollection().filteredIterator();
            } else {
                collection = this._listContent.getDataSource().getDataRowCollection().filteredIterator();
            }

            DataRowCollection datarows;

            if (this._tableContent != null && (this._isTable || this._listContent == null)) {
                datarows = this._tableContent.getDataSource().getDataRowCollection();
            } else {
                datarows = this._listContent.getDataSource().getDataRowCollection();
            }

            // The section column index is looked up once and used for every row. Each row keeps
            // its SurveySection object in that column.
            int section_idx = datarows.getColumnIndex("SectionColumn");

            for (DataRow dataRow : collection) {
                SurveySection surveySection = (SurveySection) dataRow.getValueAsObject(section_idx);

                this.checkPropertiesValidation(surveySection, dataRow, null);
            }
            // The table adapter is refreshed so the new row icons and backgrounds are drawn. In
            // list mode the refresh is left to the caller.
            if (this._tableContent != null) {
                this._tableContent.refreshAdapter();
            }
        }
        this._errorBottomBar.endAppendToList();
        this.showErrorInfo();
    }

    /**
     * Sets correct background for control after validation.
     *
     * @param container Container of property.
     * @param info Validation info.
     */
    private void checkValidationInfo(RowInfo container, List<ValidationInfo> info) {

        Panel row;
        View editView;

        // Every info on the entry updates the same row. When several infos exist, the last one
        // decides the row background and the valid flag of the text box.
        for (ValidationInfo validationInfo : info) {

            // Get containers
            row = container.getRow();
            editView = container.getEditControl();

            // Validate
            boolean isError;
            ValidationType validationType;

            validationType = validationInfo.getValidationType();

            // Ok and OkWithoutValue both count as success, and every other type counts as an
            // error.
            isError = validationType != ValidationType.Ok && validationType != ValidationType.OkWithoutValue;

            if (isError) {

                // Each error info adds one to the count. OkWithoutValue alone never initializes
                // the count, so a page whose infos are all OkWithoutValue keeps a null count and
                // shows no error bar.
                if (this._errorCount == null) {
                    this._errorCount = 0;
                }
                // Add error mark
                this._errorCount++;
                row.setBackgroundColor(SurveyViewSettings.ErrorBackground);

                // Bottom bar
                String containerTitle = container.getTitle();
                Integer sectionPresentationModeId = container.getSectionPresentationModeId();

                // Entries of a section whose presentation mode is 2 are listed in the bar under
                // the section title; all others are listed under their own title.
                if (sectionPresentationModeId != null && sectionPresentationModeId.equals(2)) {
                    String sectionTitle = container.getSectionTitle();
                    this._errorBottomBar.appendToList(editView, sectionTitle, validationInfo.getMessage());
                } else {
                    this._errorBottomBar.appendToList(editView, containerTitle, validationInfo.getMessage());
                }
            } else {

                // Remove error mark
                row.setBackground(null);
                if (validationType == ValidationType.Ok) {
                    if (this._errorCount == null) {
                        this._errorCount = 0;
                    }
                }
            }

            // Set bad value in edit control
            if (editView instanceof BaseTextBox) {
                BaseTextBox baseEditableControl = (BaseTextBox) editView;
                baseEditableControl.setIsValid(!isError);
            }
        }
    }

    /**
     * Sets correct background for control after validation.
     *
     * @param info Validation info.
     */
    private Boolean checkValidationInfo(List<ValidationInfo> info) {

        // Starts as null. OkWithoutValue keeps null only while the result is still null; Ok sets
        // true and any other type sets false. Examples: [OkWithoutValue] gives null, [Ok, Error]
        // gives false, [Error, Ok] gives true, [Ok, OkWithoutValue] gives false.
        Boolean isValued = null;

        for (ValidationInfo validationInfo : info) {

            // Validate
            ValidationType validationType;

            validationType = validationInfo.getValidationType();

            if (isValued == null && validationType == ValidationType.OkWithoutValue) {
                isValued = null;
            } else {
                if (validationType == ValidationType.Ok) {
                    isValued = true;
                } else {
                    isValued = false;
                }
            }
        }
        return isValued;
    }

    /**
     * Children update actionbar info for edit controls inside view.
     *
     * @param view View.
     */
    private void childrenUpdateActionbarInfo(View view) {

        // Depth-first: a group's children are updated before the group itself.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                this.childrenUpdateActionbarInfo(group.getChildAt(i));
            }
        }

        if (view instanceof IActionBarUpdate) {
            ((IActionBarUpdate) view).updateActionBarInfo();
        }
    }

    /**
     * Closes form.
     *
     * @throws Exception
     */
    private void close() throws Exception {

        // Bindings to this view are removed before the owner is told, so the owner receives a page
        // that is already unbound.
        TouchActivity.removeBindings(this);

        if (this._backClickedListener != null) {
            this._backClickedListener.pressed();
        }
    }

    /**
     * Creates bottom arrow button.
     *
     * @param context Context.
     * @return ImageButton object.
     */
    private ImageButton createBottomArrowButton(Context context) {

        ImageButton result = new ImageButton(context);
        // Each arrow button gets weight 0.5, so the two buttons share the width of the panel.
        result.setLayoutParams(new LayoutParams(SurveyBasePageView.BottomButtonWidth, SurveyBasePageView.BottomButtonHeight, 0.5f));

        return result;
    }

    /**
     * Initializes dialog.
     *
     * @throws Exception
     */
    private void createDialog() throws Exception {
        // Sets the texts and the default cancel listener. The action listener is set later, for
        // each use, in askForBackWithError.
        this._dialog = new MessageDialog();

        this._dialog.createDialog(this.getContext(), AskForBackTitle, AskForBackWithErrorQuestionText);
        this._dialog.setActionButtonText(AskForBackWithErrorYesText);
        this._dialog.setCancelButtonListener(this._dialogCancelListener);
        this._dialog.setCancelButtonText(AskForBackWithErrorNoText);
    }

    /**
     * Creates photo history context object.
     *
     * @return Photo history context.
     */
    private PhotoHistoryContext createPhotoHistoryContext() throws Exception {

        PhotoHistoryContext photoHistoryContext;

        // Builds a photo history context for the survey. It uses the survey entity type, the
        // survey context type, the survey definition id and the client party role id and short
        // name; the short name is null when there is no party role.
        SurveyDefinition surveyDefinition = this._survey.getSurveyDefinition();
        Integer clientPartyRoleId = this._survey.getClientPartyRoleId();
        PartyRole partyRole = this._survey.getClientPartyRole();
        String partyRoleShortName = partyRole != null ? partyRole.getShortName() : null;

        photoHistoryContext = new PhotoHistoryContext(
                EntityType.Survey.getValue(),
                null,
                null,
                PhotoHistoryContextType.Survey.getValue(),
                surveyDefinition.getId(),
                null,
                true,
                clientPartyRoleId,
                partyRoleShortName);

        return photoHistoryContext;
    }

    /**
     * Section entry needs validation.
     *
     * @param surveySection
     * @param dataRow
     * @throws Exception
     */
    private void handleNotifySectionNeedValidation(SurveySection surveySection, DataRow dataRow) throws Exception {

        List<ErrorItem> filteredErrorList;

        // Row-level revalidation. The bar removes the row's old items and returns their count and
        // the index of the first one removed. The new items are inserted at that index, so the
        // order of the list is kept.
        int itemId = dataRow.getItemId();

        // clear data from error bottom bar
        Pair<Integer, Integer> deletedItemsDetails = this._errorBottomBar.clearItemsById(itemId);
        int count = deletedItemsDetails.first;
        int firstIndeks = deletedItemsDetails.second;
        // The removed items are subtracted from the count first. checkPropertiesValidation then
        // adds the new ones. For example, a row that had 2 entries and now has 1 lowers the count
        // by 1 overall.
        if (this._errorCount != null) {
            this._errorCount -= count;
        }

        filteredErrorList = new ArrayList<ErrorItem>();
        // check validation for section entry
        this.checkPropertiesValidation(surveySection, dataRow, filteredErrorList);

        // set new data to error bottom bar
        this._errorBottomBar.addItemsAtIndex(filteredErrorList, firstIndeks);
        // Closes the append batch and rebuilds next/previous error navigation, because the indexes
        // have shifted.
        this._errorBottomBar.endAppendToList();
        this._errorBottomBar.setupNextAndPreviousErrorId();
        this.showErrorInfo();
    }

    /**
     * Initializes view.
     */
    private void initialize(Context context) {

        // The error bar must exist before the panels are built, because initializeErrorBottomBar
        // configures it. Orientation registration comes last and casts the context to IActivity.
        this._inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this._errorBottomBar = new ErrorBottomBar(context);

        this.initializeMainPanel();
        this.initializeContentPanel(context);
        this.initializeBottomPanel(context);
        this.initializeErrorBottomBar();
        this.initializeOrientationChange(context);
    }

    /**
     * Initializes bottom panel with navigation buttons and sets it into action
     * bar custom view.
     *
     * @param context Context.
     */
    private void initializeBottomPanel(Context context) {

        // The bottom panel is built here, but prepareActionBarView places it inside the action bar
        // custom view rather than in this layout.
        this._bottomPanel = new ShadowPanel(context);
        this._bottomPanel.setOrientation(LinearLayout.HORIZONTAL);
        this._bottomPanel.setPadding(SurveyBasePageView.BottomPanelPadding, SurveyBasePageView.BottomPanelPadding, SurveyBasePageView.BottomPanelPadding, SurveyBasePageView.BottomPanelPadding);
        this._bottomPanel.setBackgroundColor(SurveyBasePageView.BottomPanelBackgroundColor);

        ImageButton nextButton;
        LinearLayout spaceLayout;

        this._previousButton = this.createBottomArrowButton(context);
        this._previousButton.setButtonStyle(ButtonStyle.Grey);
        this._previousButton.setImageResource(R.drawable.wstecz);
        this._previousButton.setOnClickListener(this._previousClickListener);

        this._bottomPanel.addView(this._previousButton);

        spaceLayout = new LinearLayout(context);
        // A spacer as wide as the panel padding separates the two arrow buttons.
        spaceLayout.setLayoutParams(new LayoutParams(SurveyBasePageView.BottomPanelPadding, LayoutParams.WRAP_CONTENT));

        this._bottomPanel.addView(spaceLayout);

        nextButton = this.createBottomArrowButton(context);
        nextButton.setButtonStyle(ButtonStyle.Blue);
        nextButton.setImageResource(R.drawable.dalej);
        nextButton.setOnClickListener(this._nextClickListener);

        this._bottomPanel.addView(nextButton);
    }

    /**
     * Initializes error bottom bar.
     */
    private void initializeErrorBottomBar() {
        // The bar starts hidden; showErrorInfo makes it visible only when errors have been
        // counted.
        this._errorBottomBar.setVisibility(View.GONE);
        this._errorBottomBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Initializes main panel.
     */
    private void initializeMainPanel() {
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(SurveyViewSettings.BackgroundColor);
        // Focusable in touch mode, so validatePage can take focus onto the page view itself.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Initializes orientation change listener.
     *
     * @param context Context.
     */
    private void initializeOrientationChange(Context context) {
        // Throws ClassCastException if the context is not an IActivity.
        IActivity activity = (IActivity) context;
        activity.setOnOrientationChanged(this._orientationChanged);
    }

    /**
     * Returns true if page has valid questions.
     *
     * @return True if page has valid questions.
     */
    private Boolean isValid() {

        // Null when nothing has been counted; otherwise true only when the count is exactly 0.
        return this._errorCount == null ? null : this._errorCount == 0;
    }

    /**
     * Prepare actionbar view if necessary. Set title parameters if actionbar is
     * already created.
     *
     * @param title Title for table header.
     */
    private void prepareActionBarView(String title) {

        if (this._actionBarCustomView == null) {
            // Created with the navigation panel inside it and with the back arrow wired to the
            // cancel listener. Later calls only change the title.
            this._actionBarCustomView = new ActionBarCustomView(this.getContext(), null, true, false, true, title, null, this._bottomPanel, 1f, -2f);
            this._actionBarCustomView.setOnClickBackButtonClickListener(this._cancelClickListener);
            this._actionBarCustomView.setHomeBackButtonHardVisible(true);
        } else {
            this._actionBarCustomView.setTitle(title);
            this._actionBarCustomView.setSubTitle(null);
        }
        this._actionBarCustomView.setShowMenuOnLeftInRightPanel(true);

        // The view is set on the activity's action bar on every call, including restores after a
        // reconfiguration.
        ActionBar act = ((Activity) this.getContext()).getActionBar();
        act.setCustomView(this._actionBarCustomView);
    }

    /**
     * Reload table content filters.
     */
    private void reloadTableContentFilters() {
        // Filter reload errors are reported rather than thrown, so setCurrentPage does not throw.
        try {
            this._tableContent.reloadFilterData();
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Sets current page by setting text in actionbar.
     */
    private void setCurrentPage() {

        // For example, current 2 and count 5 give the prefix followed by " 2/5".
        this._surveyPageTitle = SurveyPageView.PageTitle + " " + this._currentPage + "/" + this._pageCount;

        this.prepareActionBarView(this._surveyPageTitle);
        // The table header and filters are reloaded only outside validation, so a cancel that runs
        // during validation does not reload filters in the middle of the pass.
        if (this._isTable && this._tableContent != null && !_isValidating) {
            this._tableContent.updateHeaderDetails();
            reloadTableContentFilters();
        }
    }

    /**
     * Internal list view initialization.
     *
     * @param context Context.
     * @param surveyPage Current SurveyPage.
     * @param header Header panel.
     * @throws Exception
     */
    private void setupListView(Context context, SurveyPage surveyPage, View header) throws Exception {

        // The list is created once and reused for every list page. resetListProperties below
        // clears per-page settings before new component attributes are applied.
        if (this._listContent == null) {

            this._listContent = new MultiRowList(context, new NeonBinaryService(), new BusinessBinaryService(), ListType.Normal);
            this._listContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this._listContent.showHeader(false);
            this._listContent.setUpdateWindowTitle(false);
            View headerLayout = this._listContent.getHeaderView();
            // Removes the header view's top padding and keeps its other sides.
            headerLayout.setPadding(
                    headerLayout.getPaddingLeft(),
                    0,
                    headerLayout.getPaddingRight(),
                    headerLayout.getPaddingBottom());

            this._listContent.setOnItemClicked(this._listItemClicked);
            this._listContent.setOnLongItemClicked(this._listLongItemClicked);
            this._listContent.setOnItemActionButtonClicked(this._listActionButtonClicked);
            this._listContent.setActionButtonEnabled(false);
            this._listContent.setScannedCodeNotFound(this.scannedCodeNotFound());
            this._listContent.setScannedCodeFound(this.scannedCodeFound());
        }

        this._listContent.resetListProperties();
        Integer componentId = surveyPage.getComponentId();
        // A page with a component id passes each of its stored attributes to the list through the
        // mediator, except GroupByMapping, which is skipped.
        if (componentId != null) {

            if (this._listMediator == null) {
                this._listMediator = new ComponentMultiRowListMediator(new MultimediaVisibilityContextElementIdProvider(), new ControlPropertiesProvider());

                this._listMediator.setObject(this._listContent);
                this._listMediator.setActivity((Activity) context);
            }

            boolean isOriginalComponentId = surveyPage.isOriginalComponentId();

            ComponentObjectProperties list = ComponentService.loadComponentAttribute(componentId, isOriginalComponentId);
            List<ComponentObjectProperty> componentObjectList = list.getList();

            for (ComponentObjectProperty componentObjectProperty : componentObjectList) {
                int attributeId = componentObjectProperty.getAttribute();
                String attributeValue = componentObjectProperty.getValue();

                if (attributeId != Attribute.GroupByMapping.getValue()) {
                    this._listMediator.setObjectProperty(attributeId, attributeValue);
                }
            }
        }

        // The header views are rebuilt for every page: the page header first, then the questions
        // header.
        this._listContent.clearHeaderViews();
        this._listContent.addHeaderView(header);

        Header positionHeader = new Header(context);
        positionHeader.setTextValue(SurveyPageView.PositionHeaderText);
        positionHeader.setStyle(BackgroundStyle.HeaderBright);
        this._listContent.addHeaderView(positionHeader);

        this.setupListView(surveyPage);
        this._listContent.showList();

        this._content.addView(this._listContent);
    }

    /**
     * List view attributes.
     *
     * @param surveyPage SurveyPage.
     * @throws Exception
     */
    private void setupListView(SurveyPage surveyPage) throws Exception {

        // The columns are replaced and the available filters are recomputed before the page's data
        // source is bound, and the adapter is refreshed last.
        this._listContent.clearColumnCollection();
        this._listContent.addColumnCollection(surveyPage.getColumnsData());

        this._listContent.updateAvailableFilters();
        this._listContent.setDataSource(surveyPage.getDataSource());

        this._listContent.setOnImageColumnClicked(this._imageColumnListClickListener);

        this._listContent.refreshAdapter();
    }

    /**
     * Internal table view initialization.
     *
     * @param context Context.
     * @param surveyPage Current SurveyPage.
     * @param lineMode Line mode.
     * @param header Header panel.
     * @throws Exception
     */
    private void setupTableView(Context context, SurveyPage surveyPage, Integer lineMode, View header)
            throws Exception {

        // The first table page creates the table and configures it fully, including the data
        // binder. Later pages only reconfigure the columns, the data source and the binder.
        if (this._tableContent == null) {

            this._tableContent = this.createTableView(context);

            // first setup of attributes
            this.setupTableView(lineMode, surveyPage);

            this._tableContent.setOnFirstColumnFrozenValueChanged(this._onFirstColumnFrozenValueChanged);
        } else {
            this.setupTableView(surveyPage);
        }

        FrameLayout tableContentFrameLayout;
        Keyboard tableKeyboard;
        FrameLayout.LayoutParams errorBottomBarLayoutParams;
        Panel descriptionLayout;
        SurveySection surveySection;
        SurveySection clearedSurveySection;
        ColumnsData columnsData;

        tableContentFrameLayout = new FrameLayout(context);
        tableContentFrameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        // On first use, a custom keyboard hidden at start is created and attached to the table.
        // The stack of table, selected panel and keyboard is then built around it.
        if (this._tableContentLayout == null) {
            tableKeyboard = new Keyboard(context);
            tableKeyboard.setVisible(false); //hide keyboard
            tableKeyboard.setKeyboardStyle(KeyboardStyle.SOMETIMES_VISIBLE);
            tableKeyboard.setControlIdentifier("SURVEY_KEYBOARD");
            this._tableContent.setKeyboard(tableKeyboard);

            LinearLayout.LayoutParams desciprionPanelLayoutParams;
            // table, selection panel and keyboard stacked vertically in one layout
            this._tableContentLayout = new LinearLayout(context);
            desciprionPanelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            desciprionPanelLayoutParams.gravity = Gravity.BOTTOM;
            this._tableContentLayout.setOrientation(LinearLayout.VERTICAL);
            this._tableContentLayout.addView(this._tableContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
            this._tableContentLayout.addView(this._tableContent.getBottomSelectedPanel(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this._tableContentLayout.addView(tableKeyboard, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this._tableContentLayout.setLayoutParams(desciprionPanelLayoutParams);
        } else {
            // On later pages, the stack is detached from the previous page's frame before being
            // added to the new one.
            ViewGroup tableLayoutParent = (ViewGroup) this._tableContentLayout.getParent();
            if (tableLayoutParent != null) {
                tableLayoutParent.removeView(this._tableContentLayout);
            }
        }

        columnsData = surveyPage.getColumnsData();
        // set max number of lines for user controls to avoid to many lines in 
        // cell view
        this.updateMaxTextLines(columnsData);

        // The error bar sits at the bottom of the frame, on top of the table. showErrorInfo gives
        // the table a bottom margin of the bar's height, so the bar does not hide the last rows.
        errorBottomBarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        errorBottomBarLayoutParams.gravity = Gravity.BOTTOM;
        this._errorBottomBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        descriptionLayout = new Panel(context);
        // Only the first section's description is shown, through a new section that carries
        // nothing but that description. An empty section list leaves the description panel empty.
        if (!surveyPage.getSurveySection().isEmpty()) {
            descriptionLayout.setOrientation(LinearLayout.VERTICAL);
            surveySection = surveyPage.getSurveySection().get(0);
            clearedSurveySection = new SurveySection();
            if (surveySection.getSurveySectionDefinition() != null) {
                clearedSurveySection.setDescription(surveySection.getSurveySectionDefinition().getDescription());
            }
            this.createDescriptionPanel(context, clearedSurveySection, descriptionLayout, null, true);
        }
        tableContentFrameLayout.addView(this._tableContentLayout);
        tableContentFrameLayout.addView(this._errorBottomBar, errorBottomBarLayoutParams);

        // Final order in the content: page header, description panel, then the frame with the
        // table and the error bar.
        this._content.addView(header);
        this._content.addView(descriptionLayout);
        this._content.addView(tableContentFrameLayout);
    }

    /**
     * First setup of table view.
     *
     * @param surveyPage Current SurveyPage.
     * @param lineMode Line mode.
     * @throws Exception
     */
    private void setupTableView(Integer lineMode, SurveyPage surveyPage) throws Exception {

        Boolean onlyNewPhotoCanBeTaken;
        Integer maximumFileSize;

        // Edit mode is turned on, and files captured in cells are written to the temporary
        // directory named for the binary value table.
        this._tableContent.setIsEditMode(true);
        // tell edit control to write files to SurveySectionEntryBinaryValue
        this._tableContent.setDirectory(ExternalFileManager.getInstance().getTempDirectory("dbo_SurveySectionEntryBinaryValue"));
        this.setupTableViewAttributes(surveyPage);

        // apply photo limit properties and maximum file size
        Date photoLimitDate = SurveyViewHelper.getLimitPhotoDate(this._survey.getClientPartyRoleId());
        maximumFileSize = SurveyViewHelper.getMaxFileSize();

        // A limit date whose time is 0 means only new photos may be taken. Any other date is
        // passed on as the photo limit, and a null date disables both.
        onlyNewPhotoCanBeTaken = photoLimitDate != null && photoLimitDate.getTime() == 0;
        this._tableContent.setOnlyNewPhotoCanBeTaken(onlyNewPhotoCanBeTaken);
        this._tableContent.setPhotoLimitDate(photoLimitDate);
        this._tableContent.setMaximumFileSize(maximumFileSize);

        this._tableContent.setRowBackgroundColorMapping("FrozenColumnBackground");

        // The history photo button is shown when the survey has no audited survey id, or when the
        // audit visibility flag is set.
        this._tableContent.setShowHistoryPhotoButton(this._survey.getAuditedSurveyId() == null || this._survey.isControlEmployerVisibilityAnswerInAuditVisit() ? true : false);

        ColumnsData columnsData = surveyPage.getColumnsData();

        this.updateColumnsVisibility(columnsData, surveyPage);
        this._tableContent.addColumnCollection(columnsData);

        DataSource dataSource = surveyPage.getDataSource();
        // The default filter is applied before binding, so the table first shows the filtered
        // rows.
        dataSource.applyDefaultFilter();

        this._tableContent.setMarkedSelector(true);
        this._tableContent.setDataSource(dataSource);

        TableViewAdapter adapter = (TableViewAdapter) this._tableContent.getAdapter();
        // The data binder is created only here and reused on later pages through setupBinder. It
        // receives the data row change notifications and fills the table cells, and it forwards
        // section-validation requests to this view.
        this._dataBinder = new TableViewDataBinder(dataSource, this._tableContent, adapter);

        this._dataBinder.setCurrentSurveyPage(surveyPage);
        this._dataBinder.setOnSurveyNeedsValidation(this._surveySectionValidation);

        dataSource.setDataRowChanged(this._dataBinder);
        this._tableContent.setOnFillTableCell(this._dataBinder);

        this._tableContent.refreshAdapter();

        this._tableContent.setOnItemClicked(this._listItemClicked);
        this._tableContent.setOnLongItemClicked(this._tableLongItemClicked);
        this._tableContent.setOnImageColumnClicked(this._imageColumnTableClickListener);

        this._tableContent.setScannedCodeNotFound(this.scannedCodeNotFound());
        this._tableContent.setScannedCodeFound(this.scannedCodeFound());
    }

    /**
     * Reconfigurates table view.
     *
     * @param surveyPage Current SurveyPage.
     * @throws Exception
     */
    private void setupTableView(SurveyPage surveyPage) throws Exception {


        // Column visibility is updated before the columns are replaced. The rest follows the first
        // setup without recreating the binder.
        ColumnsData columnsData = surveyPage.getColumnsData();
        this.updateColumnsVisibility(columnsData, surveyPage);
        this.setupTableViewAttributes(surveyPage);
        this._tableContent.clearColumnCollection();
        this._tableContent.addColumnCollection(columnsData);

        DataSource dataSource = surveyPage.getDataSource();
        dataSource.applyDefaultFilter();

        this._tableContent.setMarkedSelector(true);
        this._tableContent.setDataSource(dataSource);

        TableViewAdapter adapter = (TableViewAdapter) this._tableContent.getAdapter();

        // Restores this page's frozen state; pages never toggled default to frozen. Before any
        // toggle the array is null, and the table keeps whatever state it already has.
        if (this._firstColumnFrozenForPage != null) {
            boolean isFirstColumnFrozen = this._firstColumnFrozenForPage.get(surveyPage.getSurveyPageDefinitionId(), true);
            this._tableContent.setFirstColumnFrozen(isFirstColumnFrozen);
        }
        this._dataBinder.setupBinder(dataSource, adapter);
        this._dataBinder.setCurrentSurveyPage(surveyPage);

        dataSource.setDataRowChanged(this._dataBinder);
        this._tableContent.setOnFillTableCell(this._dataBinder);

        this._tableContent.refreshAdapter();
    }

    /**
     * Sets visibility.
     *
     */
    private void showErrorInfo() {

        Boolean isValid;

        // List pages always hide the bar. Normal and table pages show it only when the count is
        // positive.
        if (!this._isNormal && !this._isTable) {
            if (this._errorBottomBar != null && this._errorBottomBar.isVisible()) {
                this._errorBottomBar.setVisibility(View.GONE);
            }
        } else {
            isValid = this.isValid();
            if (isValid != null && !isValid) {
                this._errorBottomBar.setVisibility(View.VISIBLE);
            } else {
                this._errorBottomBar.setVisibility(View.GONE);
            }
            if (this._isTable && this._tableContentLayout != null) {
                // When errors are shown, the table stack gets a bottom margin equal to the bar's
                // standard height; otherwise the margin is 0.
                android.widget.FrameLayout.LayoutParams frameLayoutParams = (android.widget.FrameLayout.LayoutParams) this._tableContentLayout.getLayoutParams();
                frameLayoutParams.bottomMargin = (isValid != null && !isValid) ? this._errorBottomBar.getStandardHeight() : 0;
                this._tableContentLayout.setLayoutParams(frameLayoutParams);
            }
        }
    }

    /**
     * Shows Android keyboard.
     *
     * @param show True if Android soft keyboard should be displayed.
     */
    private void showKeyboard(boolean show) {

        if (this._inputMethodManager != null) {
            // The keyboard opens only for a known editable control. Any other call hides it using
            // this view's window token.
            if (show && this._editableControl != null) {
                this._inputMethodManager.showSoftInput(this._editableControl, InputMethodManager.SHOW_IMPLICIT);
            } else {
                this._inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
    }
}
