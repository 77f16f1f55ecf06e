/*
 * Presents a photo-source chooser that also shows and edits the photos already attached. The
 * attached photos live in an IBinaryFileCollection, and removal only sets isDeleted on each entry,
 * so every count and renumbering skips deleted entries. createContentView stacks the error panel,
 * source list, a section header, the ContentView of photos and an optional history button.
 * Deleting one photo, clearing all photos or opening the list calls refreshContentPanel, which
 * redraws the photos and updates the visibility of the header, photo view and clear button. A
 * single-photo mode has no clear-all button, hides the source list once a photo exists, and closes
 * the dialog after a choice or deletion.
 */
package zallatia.controls.photochoice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.IPhotoHistoryContext;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.common.files.IContentItem;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Header;
import zallatia.controls.IApplication;
import zallatia.controls.R;
import zallatia.controls.binaryedit.ContentView;
import zallatia.controls.binaryedit.IBinaryFileCollection;
import zallatia.controls.binaryedit.OnEntityDeleted;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.gallery.GalleryView;
import zallatia.controls.table.cell.ImageCollectionCell;

import java.io.File;
import java.util.List;

public class PhotoSourceChoiceDialogWithPhotoReview extends PhotoSourceChoiceDialog
    {
    /**
     * Key under which history data is stored with the application and the id of the activity
     * started for it.
     */
    public static final int HistoryPhotoListContainerId = 1354;

    private static final String AttachedPicturesTranslate = Dictionary.getInstance().translate("b8a2548c-9de4-4202-94a9-64f3b5544824", "Załączone zdjęcia", ContextType.UserMessage);
    private static final String CancelTextTranslate = Dictionary.getInstance().translate("ddcba91d-7926-4a87-a825-763090f16756", "Anuluj", ContextType.UserMessage);
    private static final String CloseTextTranslate = Dictionary.getInstance().translate("292d088c-7fa7-463e-8b71-e8c11ba613e8", "Zamknij", ContextType.UserMessage);
    private static final String TitleName = Dictionary.getInstance().translate("b1e8c275-4541-458b-acd9-a3101f054c82", "Plik", ContextType.UserMessage);

    /**
     * Fills a new EntityData from the collection's photo history context, registers it with the
     * application under HistoryPhotoListContainerId, then starts the activity with that same id.
     * It needs setPhotoCollection to have been called first.
     */
    private OnSingleClickListener _onHistoryClickListener = new OnSingleClickListener()
	{

	@Override
	public void onSingleClick(View view)
	    {
	    IPhotoHistoryContext historyContext = _photoCollection.getPhotoHistoryContext();
	    IApplication application = (IApplication) _context.getApplicationContext();
	    EntityData componentData = new EntityData();
	    historyContext.fillEntityData(componentData);
	    application.addContainerData(HistoryPhotoListContainerId, componentData);
	    application.startActivity(HistoryPhotoListContainerId, null, false);
	    }

	};

    /**
     * Applied to the photo view on each refresh, and used to hide the source list and the clear
     * button; changing it takes effect only on the next refresh or showList.
     */
    private boolean _readOnly;
    private Header _sectionHeader;
    private ContentView _photoView;
    private IBinaryFileCollection _photoCollection;
    private View.OnClickListener _onClearPhotoClick;

    public PhotoSourceChoiceDialogWithPhotoReview(Context context, File cameraOutputDirectory,
					 boolean addOnlyTakePhotoAction,
					 boolean singlePhoto,
					 boolean showHistoryPhotoButton)
	{
	super(context, cameraOutputDirectory, addOnlyTakePhotoAction);
	_singlePhoto = singlePhoto;
	_showHistoryPhotoButton = showHistoryPhotoButton;
	// Field initializers run before this body, so _clearAllPhotosClickListener is already set when
	// the button gets it. No collection is set yet, so the count is 0 and the button starts
	// hidden.
	_clearButton = _singlePhoto ? null : createClearAllButton();
	}

    public boolean isReadOnly()
	{
	return _readOnly;
	}

    public void setReadOnly(boolean readOnly)
	{
	_readOnly = readOnly;
	}

    public void refreshContent()
	{
	if (!_singlePhoto)
	    refreshContentPanel();
	}

    public void setOnClearPhotoClik(View.OnClickListener onClearAllPhotoClik)
	{
	_onClearPhotoClick = onClearAllPhotoClik;
	}

    public void setPhotoCollection(IBinaryFileCollection photoCollection)
	{
	_photoCollection = photoCollection;
	}

    @Override
    public void showList(ImageCollectionCell imageCollectionCell) throws Exception
	{
	// Redraws the photos only when both the view and the collection exist, because
	// refreshContentPanel dereferences both.
	if (_photoView != null && _photoCollection != null)
	    {
	    refreshContentPanel();
	    }

	int collectionSize = getCollectionSize();

	// The source list shows only when the dialog is editable and either several photos are allowed
	// or none is present. For example, in single-photo mode with one live photo the list is gone,
	// so a second photo cannot be added.
	_listView.setVisibility(!_readOnly && (!_singlePhoto || (collectionSize <= 0)) ? View.VISIBLE : View.GONE);

	super.showList(imageCollectionCell);
	}

    @Override
    protected View createContentView(Context context)
	{
	ScrollView result = new ScrollView(context);

	LinearLayout linearLayout = new LinearLayout(context);
	linearLayout.setOrientation(LinearLayout.VERTICAL);

	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	linearLayout.setLayoutParams(layoutParams);

	initializeErrorPanel(context, linearLayout);

	linearLayout.addView(_listView);
	// The photo view and header are built once per dialog instance, and the header is added only
	// in the call that creates it.
	if (_photoView == null)
	    {
	    _photoView = new ContentView(context);
	    _photoView.initParams(_photoDeleted, _photoView, TitleName);
	    }
	if (_sectionHeader == null)
	    {
	    _sectionHeader = new Header(context);
	    _sectionHeader.setTextValue(AttachedPicturesTranslate);
	    _sectionHeader.setStyle(BackgroundStyle.HeaderBright);
	    _sectionHeader.setEllipsize(TextUtils.TruncateAt.END);
	    linearLayout.addView(_sectionHeader);
	    }
	// Without a collection, refreshContentPanel would fail, so the panel keeps its default
	// visibility until showList or a deletion refreshes it.
	if (_photoCollection != null)
	    refreshContentPanel();

	linearLayout.addView(_photoView);

	if (_showHistoryPhotoButton)
	    {
	    Button button = GalleryView.createHistoryPhotoButton(context);
	    button.setOnClickListener(_onHistoryClickListener);
	    linearLayout.addView(button);
	    }
	result.addView(linearLayout);
	return result;
	}

    @Override
    protected void createDialog() throws Exception
	{
	super.createDialog();

	// Only multi-photo mode has a clear button; it is placed at the left of the bottom bar.
	if (!_singlePhoto)
	    {
	    TextBottomButtons bottomButtons = _dialog.getBottomButtons();

	    bottomButtons.setAdditionalContent(_clearButton);
	    bottomButtons.setAdditionalContentLocation(AdditionalContentLocation.Left);
	    }
	}

    /**
     * Marks the photo deleted, then numbers the remaining live photos from 1 in collection order.
     * For example, with photos 1, 2, 3 and the second deleted, the others become 1 and 2. The
     * listener then gets a null view, unlike clear-all, which passes the clear button.
     */
    protected void handlePhotoDeleted(IBinaryFile photo) throws Exception
	{
	photo.setIsDeleted(true);

	int sequence = 1;

	for (IBinaryFile binaryFile : _photoCollection.getCollection())
	    {
	    boolean deleted = binaryFile.isDeleted();

	    if (!deleted)
		{
		binaryFile.setSequence(sequence);
		sequence++;
		}
	    }
	refreshContentPanel();

	_photoCollection.updateDeletedMarker();

	if (_singlePhoto)
	    _dialog.dismiss();

	if (_onClearPhotoClick != null)
	    {
	    _onClearPhotoClick.onClick(null);
	    }

	}

    @Override
    protected void handleSingleChoice(int itemPos)
	{
	// Stores the choice before closing so the chosen row stays available. In single-photo mode the
	// dialog closes before the source action starts.
	ChoiceListRow listRow = DataSource.get(itemPos);
	_selectedItem = listRow;
	if (_singlePhoto)
	    _dialog.dismiss();

	int selectedItemId = listRow.getId();
	// Row ids 0, 1 and 2 start file, camera and gallery selection; any other id does nothing
	// beyond closing in single-photo mode.
	switch (selectedItemId)
	    {
	    case 0:
		selectFile();
		break;
	    case 1:
		takePhoto();
		break;
	    case 2:
		selectPhoto();
		break;
	    default:
		break;
	    }
	}

    @Override
    protected void initializeSingleChoiceList(Dialog.Builder builder)
	{
	super.initializeSingleChoiceList(builder);
	// The cancel button's text depends on the mode: CancelTextTranslate in single-photo mode,
	// CloseTextTranslate otherwise.
	builder.setCancelButtonText(_singlePhoto ? CancelTextTranslate : CloseTextTranslate);
	}

    /**
     * Needs _photoView, _sectionHeader and _photoCollection to be set. It rebuilds the photo panel
     * from the whole collection, deleted entries included, and leaves ContentView to handle them.
     */
    protected void refreshContentPanel()
	{
	_photoView.setReadOnly(_readOnly);
	_photoView.rebuildContentPanel(_context, _photoCollection.getCollection());

	int collectionSize = getCollectionSize();
	boolean photoPresent = collectionSize > 0;

	if (_clearButton != null)
	    {
	    // The button is visible only when editable and at least one live photo exists, and enabled
	    // whenever a live photo exists, even in read-only mode where it stays hidden.
	    _clearButton.setVisibility(!_readOnly && collectionSize != 0 ? View.VISIBLE : View.GONE);
	    _clearButton.setEnabled(photoPresent);
	    }

	// With no live photos, both the header and the photo panel collapse.
	int visibility = photoPresent ? View.VISIBLE : View.GONE;

	_photoView.setVisibility(visibility);
	_sectionHeader.setVisibility(visibility);
	}

    private final ImageButton _clearButton;
    private final boolean _singlePhoto;
    private final boolean _showHistoryPhotoButton;
    /**
     * Wraps clear-all so that its checked exceptions go to ExceptionHandler instead of leaving the
     * click callback.
     */
    private final View.OnClickListener _clearAllPhotosClickListener = new View.OnClickListener()
	{
	@Override
	public void onClick(View deleteWidget)
	    {
	    try
		{
		handleDeleteAllPhoto();
		}
	    catch (Exception e)
		{
		ExceptionHandler.handleException(e);
		}
	    }
	};

    private ImageButton createClearAllButton()
	{
	ImageButton hideButton = new ImageButton(_context);

	hideButton.setButtonStyle(ButtonStyle.RedSand);
	hideButton.setLayoutParams(new LinearLayout.LayoutParams(BottomButtons.ClearButtonWidth, BottomButtons.ClearButtonHeight));
	Drawable indicatorDrawable = BackgroundFactory.createStateDrawable(R.drawable.clear_on, R.drawable.clear_off);
	hideButton.setImageDrawable(indicatorDrawable);
	hideButton.setOnClickListener(_clearAllPhotosClickListener);

	int collectionSize = getCollectionSize();

	hideButton.setVisible(!_readOnly && collectionSize != 0);

	return hideButton;
	}

    /**
     * Counts only entries not marked deleted, and returns 0 while no collection is set.
     */
    private int getCollectionSize()
	{
	int result = 0;

	if (_photoCollection != null)
	    {
	    List<? extends IBinaryFile> collection = _photoCollection.getCollection();

	    for (IBinaryFile binaryFile : collection)
		{
		if (!binaryFile.isDeleted())
		    {
		    result++;
		    }
		}
	    }

	return result;
	}

    /**
     * Only single-item deletion is handled; deleteAll does nothing here, and clear-all runs
     * through handleDeleteAllPhoto instead.
     */
    private final OnEntityDeleted _photoDeleted = new OnEntityDeleted()
	{
	@Override
	public void deleteAll() throws Exception
	    {

	    }

	@Override
	public void deleted(IContentItem entity) throws Exception
	    {
	    handlePhotoDeleted((IBinaryFile) entity);
	    }
	};

    private void handleDeleteAllPhoto() throws Exception
	{
	// Marks every live photo deleted without renumbering sequences, then refreshes, updates the
	// marker, always closes the dialog and notifies the listener with the clear button as the
	// view.
	List<? extends IBinaryFile> collection = _photoCollection.getCollection();

	for (IBinaryFile binaryFile : collection)
	    {
	    boolean deleted = binaryFile.isDeleted();

	    if (!deleted)
		{
		binaryFile.setIsDeleted(true);
		}
	    }
	refreshContentPanel();

	_photoCollection.updateDeletedMarker();

	_dialog.dismiss();

	if (_onClearPhotoClick != null)
	    {
	    _onClearPhotoClick.onClick(_clearButton);
	    }
	}
    }
