/*
 * Builds a vertical panel of address pickers for an entity that supports address collections.
 * setConnectedEntity loads the address collection definitions assigned to the entity and the item
 * definitions of each, then calls createContent. createContent adds one SignatureCollectionControl
 * per definition that has at least one visible item, fills it with one AddressCollectionComboBox
 * per visible item, and preloads items stored by a previous activity. A combo box either offers a
 * free-text dialog (independent origin) or lists parties, whose action button opens a fullscreen
 * list of that party's addresses; choosing a row or asking for manual entry adds an
 * AddressCollectionItem to the combo box. Columns given to addColumnCollection are read only when
 * combo boxes are created.
 */
package mobile.touch.controls.addresscollectionbag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.buttons.Button;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.list.ListType;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.controls.textbox.TextBox;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mobile.touch.controls.signaturebag.SignatureCollectionControl;
import mobile.touch.core.BusinessBinaryService;
import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItemDefinition;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.addresscollection.AddressCollectionAssignmentRepository;
import mobile.touch.repository.addresscollection.AddressCollectionItemCollectionRepository;
import mobile.touch.repository.addresscollection.AddressCollectionItemDefinitionRepository;
import mobile.touch.repository.addresscollection.AddressesOfPartyListRepository;
import mobile.touch.repository.addresscollection.PartyAddressListRepository;

import neon.core.rules.RulesManager;
import neon.core.service.NeonBinaryService;

/**
 * Vertical panel of address collections; the TreeMaps below keep definitions ordered by ascending
 * definition id, so collections are laid out in that order, and the lint suppression covers using
 * Integer-keyed maps instead of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class AddressCollectionBagListView extends Panel
{
	/* Components. */
	private Map<Integer, List<AddressCollectionItemDefinition>> _addressCollectionDefinitionItems = new TreeMap<Integer, List<AddressCollectionItemDefinition>>();
	/**
	 * Keyed by definition id and replaced whole by setConnectedEntity, while the item map is
	 * cleared and refilled with the same keys; createContent walks the item map and looks each key
	 * up here.
	 */
	private Map<Integer, AddressCollectionDefinition> _addressCollectionDefinitions = new TreeMap<Integer, AddressCollectionDefinition>();
	/**
	 * Every combo box made by createChoiceControl is appended here; createContent clears the list
	 * before each rebuild and first empties the old combo boxes only when the client party role id
	 * has changed.
	 */
	private List<AddressCollectionComboBox> _comboBoxes = new ArrayList<AddressCollectionComboBox>();

	/* Columns data for combo boxes. */
	private ColumnsData _columnsData;

	/* Connected entity */
	private IAddressCollectionSupport _connectedEntity;
	
	/** Boolean indicate that defaultSort is enabled in list */
	private boolean _defaultSortEnabled;

	/** Client's party role id. */
	private Integer _clientPartyRoleId;

	/* Layout params. */
	private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	/**
	 * Scaled for display density like BottomPadding; used around the manual address dialog
	 * content, and the next value under its label.
	 */
	private static final int DialogPadding = DisplayMeasure.getInstance().scalePixelLength(15);
	private static final int DialogLabelPadding = DisplayMeasure.getInstance().scalePixelLength(8);

	/* Labels. */
	private static final String FillInOtherAddress = Dictionary.getInstance()
			.translate("1e159f29-11c2-4112-9af8-ea86f7ec838a", "Podaj inny adres", ContextType.UserMessage);

	/**
	 * Caption of the action button that confirms a typed address.
	 */
	private static final String OtherAddresDialogOK =  Dictionary.getInstance()
			.translate("fdb638aa-8f98-4f1e-81f0-f3be9b94a91d", "Gotowe", ContextType.UserMessage);
	
	private static final String OtherEmailAddress = Dictionary.getInstance()
			.translate("b99c26ac-ec4a-4370-b46d-cc5b7a7254b5", "Adres", ContextType.UserMessage);

	/**
	 * Assigned after initialize in the constructor and used for every view and dialog built later.
	 */
	private final Context _context;

	public AddressCollectionBagListView(Context context)
	{
		super(context);

		// initialize only sets the orientation, so it does not depend on _context being assigned
		// yet.
		this.initialize();
		_context = context;
	}

	/**
	 * Add column collection for combo box.
	 * @param columnsData
	 */
	public void addColumnCollection(ColumnsData columnsData)
	{
		// Only stored; createChoiceControl hands it to each party combo box, so it affects only
		// combo boxes created after this call.
		_columnsData = columnsData;
	}

	/**
	 * Creates address collection controls for the assigned definitions and their visible items.
	 * @throws Exception
	 */
	public void createContent() throws Exception
	{
		// Removes every collection built earlier, so repeated calls rebuild the panel instead of
		// appending to it.
		this.removeAllViews();
		
		Integer addressCollectionClientPartyRoleId = _connectedEntity.getAddressCollectionClientPartyRoleId();

		// On the first call the stored id is still null, so the old combo boxes are emptied unless
		// the entity's id is also null; with no earlier build the list is empty anyway.
		if (!Binding.objectsEqual(addressCollectionClientPartyRoleId, _clientPartyRoleId))
		{
			for (AddressCollectionComboBox comboBox : _comboBoxes)
			{
				comboBox.removeAllItems();
			}
		}

		// Refilled by createChoiceControl during the loop below.
		_comboBoxes.clear();
		_clientPartyRoleId = addressCollectionClientPartyRoleId;

		// itemsViewIndex positions combo boxes inside one collection and is reset per definition;
		// viewIndex positions collections in this panel and doubles as their count for the
		// visibility decision at the end.
		int itemsViewIndex = 0;
		int viewIndex = 0;
		SignatureCollectionControl addresCollection;
		ControlLayoutInfo controlLayoutInfo;
		IControl choiceControl;
		RulesManager rulesManger = RulesManager.getInstance();

		AddressCollectionItemCollectionRepository addressCollectionItemCollectionRepository = new AddressCollectionItemCollectionRepository();
		AddressCollectionItemDefinition itemDefinition;

		Set<Map.Entry<Integer, List<AddressCollectionItemDefinition>>> listsOfItems = _addressCollectionDefinitionItems.entrySet();
		List<AddressCollectionItemDefinition> definitionItems;
		// Iterate through assignments grouped by definition.
		for (Iterator<Map.Entry<Integer, List<AddressCollectionItemDefinition>>> items = listsOfItems.iterator(); items.hasNext();)
		{
			addresCollection = null;
			Map.Entry<Integer, List<AddressCollectionItemDefinition>> item = items.next();

			// Get AddressCollectionDefinition.
			Integer addressCollectionDefinitionId = item.getKey();
			// Keys of both maps come from the same loop in setConnectedEntity, so this lookup
			// finds the definition for every item list.
			AddressCollectionDefinition addressCollectionDefinition = _addressCollectionDefinitions.get(addressCollectionDefinitionId);

			// Get previous items.
			List<AddressCollectionItem> addressCollectionItemsFromPrevious =
					addressCollectionItemCollectionRepository.getAddressCollectionItemsFromPrevious(_connectedEntity, addressCollectionDefinition);

			// Items stored by a previous activity are fetched once per definition above and
			// matched against each item definition in setPreviousValue.
			itemsViewIndex = 0;
			// Create item collection.
			definitionItems = item.getValue();

			for (int i = 0; i < definitionItems.size(); i++)
			{
				itemDefinition = definitionItems.get(i);

				// Check if definition becomes visible.
				Integer availabilityRuleSetId = itemDefinition.getAvailabilityRuleSetId();
				
				// Passes true as the default argument of the availability rule; items whose rule
				// yields false are skipped, so a definition without visible items gets no
				// collection control at all.
				boolean visible = rulesManger.calculateFromRule(availabilityRuleSetId, true, _connectedEntity);
				
				if (!visible)
				{
					continue;
				}

				// The collection control is created lazily on the first visible item, which is
				// what makes hidden-only definitions disappear.
				if (addresCollection == null)
				{
					// Create AddressCollection for signature.
					addresCollection = new SignatureCollectionControl(_context);

					// Requires this panel to have a parent view when createContent runs; if the
					// parent already pads both left and right, the collection gets only bottom
					// padding, otherwise it copies this panel's left, top and right padding.
					View parent = (View)this.getParent();
					if (parent.getPaddingLeft() > 0 && parent.getPaddingRight() > 0)
					{
						addresCollection.setPadding(0, 0, 0, BottomPadding);
					}
					else
					{
						addresCollection
								.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), BottomPadding);
					}

					addresCollection.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					// The collection is captioned with the definition's display name, and each
					// combo box with its item definition's name.
					addresCollection.setLabelText(addressCollectionDefinition.getDisplayName());
				}

				// createChoiceControl returns the new AddressCollectionComboBox it built, which is
				// why the cast below holds.
				choiceControl = createChoiceControl(addressCollectionDefinition, itemDefinition);

				if (choiceControl != null)
				{
					controlLayoutInfo = new ControlLayoutInfo(itemsViewIndex, null);
					addresCollection.addControl(choiceControl, controlLayoutInfo);
					itemsViewIndex++;
					AddressCollectionComboBox addressCollectionComboBox = (AddressCollectionComboBox)choiceControl;
					// Previous items are added after the combo box joins the collection, with the
					// required flag already set by createChoiceControl.
					this.setPreviousValue(addressCollectionComboBox, itemDefinition, addressCollectionItemsFromPrevious);

				}
			}

			// Add AddressCollection to layout.
			if (addresCollection != null)
			{
				// Collections are added in definition id order, skipping definitions with no
				// visible item.
				controlLayoutInfo = new ControlLayoutInfo(viewIndex, null);
				this.addControl(addresCollection, controlLayoutInfo);
				viewIndex++;
			}
		}

		// Hide or show list.
		this.setVisibility(viewIndex > 0 ? VISIBLE : GONE);
	}

	public boolean isDefaultSortEnabled()
	{
		return _defaultSortEnabled;
	}

	public void setDefaultSortEnabled(boolean defaultSortEnabled)
	{
		_defaultSortEnabled = defaultSortEnabled;
	}

	/**
	 * Sets connected entity, loads assigned definitions with their items and creates content.
	 */
	public void setConnectedEntity(IAddressCollectionSupport entity) throws Exception
	{
		// Stored before loading, because the repositories, rules and createContent all read this
		// entity.
		_connectedEntity = entity;

		AddressCollectionAssignmentRepository addressCollectionAssignmentRepository = new AddressCollectionAssignmentRepository(null);

		// The assignment repository yields the definitions keyed by id and replaces the whole map.
		_addressCollectionDefinitions = addressCollectionAssignmentRepository.getAssignedAddressColletionDefinitions(entity);
		_addressCollectionDefinitionItems.clear();

		AddressCollectionItemDefinitionRepository addressColItemDefRepository = new AddressCollectionItemDefinitionRepository(null);

		Set<Integer> addressCollectionDefinitionIds = _addressCollectionDefinitions.keySet();

		// For each assigned definition id the item definitions are loaded and put under the same
		// key, so both maps share one key set.
		for (Iterator<Integer> iterator = addressCollectionDefinitionIds.iterator(); iterator.hasNext();)
		{
			Integer addressCollectionDefinitionId = iterator.next();
			List<AddressCollectionItemDefinition> items = addressColItemDefRepository
					.getAddressCollectionItemDefinitions(addressCollectionDefinitionId);
			_addressCollectionDefinitionItems.put(addressCollectionDefinitionId, items);
		}

		// Content is rebuilt on every entity change, which also re-evaluates every availability
		// and required rule.
		this.createContent();
	}
	
	/**
	 * Leaves the server rule check callback unregistered.
	 */
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
		
	}

	/**
	 * Each call returns a new DataSource with the single selector PartyRoleId; it backs both the
	 * party combo box list and each party's address list.
	 */
	protected DataSource createDataSource()
	{
		List<String> selectors = new ArrayList<String>();
		selectors.add("PartyRoleId");
		DataSource dataSource = new DataSource(null, 0, null, selectors);
		return dataSource;
	}

	/**
	 * Builds, without showing, a dialog with one text box for a typed address. partyRole and
	 * dialog may be null: the independent origin passes both as null, while the address list
	 * passes the chosen party and its dialog so both are closed on confirm.
	 */
	private Dialog createAdditionalAddressDialog(final AddressCollectionDefinition addresCollectionDefinition, final AddressCollectionItemDefinition itemDefinition,
			final AddressCollectionComboBox comboBox, final PartyRole partyRole, final Dialog dialog) throws Exception
	{
		Dialog.Builder builder = new Dialog.Builder(_context);

		builder.setTitle(FillInOtherAddress);

		LinearLayout layout = new LinearLayout(_context);
		layout.setPadding(DialogPadding, DialogPadding, DialogPadding, DialogPadding);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Label description = new Label(_context);
		description.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		description.setText(OtherEmailAddress);
		description.setPadding(0, 0, 0, DialogLabelPadding);
		description.setTextSize(14);

		// Final so the confirm, cancel, text and focus listeners all read the same box.
		final TextBox textBox = new TextBox(_context);
		textBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		layout.addView(description);
		layout.addView(textBox);

		builder.setContentView(layout);

		builder.setActionButtonText(OtherAddresDialogOK);
		builder.setActionButtonStyle(ButtonStyle.Blue);
		builder.setCancelButtonStyle(ButtonStyle.Grey);

		// On confirm, builds a manual item (IsManual 1) whose manual and selected address are both
		// the typed text, copies the party's id and name when a party is given, and copies the
		// combo box's required flag as 1 or 0.
		zallatia.controls.dialog.OnClickListener actionButtonListener = new zallatia.controls.dialog.OnClickListener()
		{

			@Override
			public boolean onClick(View view) throws Exception
			{
				AddressCollectionItem addressCollectionItem = new AddressCollectionItem();

				if(partyRole != null)
				{
					addressCollectionItem.setAddressOfPartyRoleId(partyRole.getId());
					addressCollectionItem.setPartyRoleName(partyRole.getName());
				}

				String address = textBox.getTextValue();
				addressCollectionItem.setManualAddress(address);
				addressCollectionItem.setSelectedAddress(address);
				addressCollectionItem.setAddressCollectionItemDefinitionId(itemDefinition.getAddressCollectionItemDefinitionId());
				addressCollectionItem.setIsManual(1);
				Integer isRequired = comboBox.isRequired() ? 1 : 0;
				addressCollectionItem.setIsRequired(isRequired);

				// Closes the party's address list dialog too when one was passed in.
				if(dialog != null)
				{
					dialog.dismiss();
				}

				// The combo box content is closed first, then the item is added and the shown
				// selection list refreshed.
				comboBox.getManager().closeContentView();
				comboBox.addAddressCollectionItem(addressCollectionItem);
				
				comboBox.updateSelectedItemsList();

				// Clearing the text makes the dialog start empty if it is shown again.
				textBox.setText("");

				return true;
			}
		};

		builder.setActionButtonListener(actionButtonListener);

		// Cancel only clears the typed text, so no item is added.
		zallatia.controls.dialog.OnClickListener cancelButtonListener = new zallatia.controls.dialog.OnClickListener()
		{

			@Override
			public boolean onClick(View view) throws Exception
			{
				textBox.setText("");
				return true;
			}
		};

		builder.setCancelButtonListener(cancelButtonListener);

		final Dialog result = builder.create();

		final Button actionButton = result.getBottomButtons().getActionButton();
		// The action button starts disabled and follows the text: typing "a" enables it and
		// deleting it disables it again, so an empty address cannot be confirmed.
		actionButton.setEnabled(false);

		textBox.setOnTextChanged(new OnTextChanged()
		{
			@Override
			public void changed(String text) throws Exception
			{
				actionButton.setEnabled(!text.isEmpty());
			}
		});

		textBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// On every focus change of the text box the dialog window is set to keep the soft
				// keyboard visible.
				result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		return result;
	}

	/**
	 * Create address collection item combo box.
	 * @param addresCollectionDefinition
	 * @param itemDefinition
	 * @throws Exception 
	 */
	private IControl createChoiceControl(final AddressCollectionDefinition addresCollectionDefinition, final AddressCollectionItemDefinition itemDefinition) throws Exception
	{
		// The address type comes from the collection definition, not the item, and is captured for
		// the address list built in the action button handler.
		final AddressType type = AddressType.getType(addresCollectionDefinition.getAddressTypeId());

		String name = itemDefinition.getName();

		final AddressCollectionComboBox result = new AddressCollectionComboBox(_context, itemDefinition, addresCollectionDefinition, _connectedEntity);

		RulesManager rulesManager = RulesManager.getInstance();
		// Required defaults to false; the value is set on the combo box and also captured for
		// items chosen from the address list.
		boolean isRequired = rulesManager.calculateFromRule(itemDefinition.getRequiredRuleSetId(), false, _connectedEntity);
		result.setRequired(isRequired);

		result.setLabelText(name);

		// If address origin is independent use input in Dialog box.
		if(itemDefinition.getAddressOriginId().intValue() == AddressOrigin.Independent.getValue())
		{
			Dialog independentAddressDialog = this.createAdditionalAddressDialog(addresCollectionDefinition, itemDefinition, result, null, null);
			result.setIndependentAddressEntryDialog(independentAddressDialog);
		}
		else
		{
			// Get ComboBoxManager from ComboBox.
			final ComboBoxManager manager = result.getManager();

			// Create data source for parties.
			IDataSource dataSource = this.createDataSource();
			
			// Manual entry defaults to false and is passed to both the party and the address
			// repositories when they fill their data.
			boolean allowManualEntry = rulesManager.calculateFromRule(itemDefinition.getManualEntryRuleSetId(), false, _connectedEntity);

			if (dataSource != null)
			{
				PartyAddressListRepository addressRepository = new PartyAddressListRepository();
				AddressOrigin origin = AddressOrigin.getType(itemDefinition.getAddressOriginId());
				// Party rows are loaded by origin, address type, entity and the item's activity
				// context filter definition.
				addressRepository.fillDataSource(dataSource, origin, type, _connectedEntity, itemDefinition.getActivityContextFilterDefinitionId(), allowManualEntry);
				// Set dataSource and ColumnsData to ComboBoxManager.
				manager.setDataSource(dataSource);
			}

			// Add columns data and binary provider.
			manager.addColumnCollection(_columnsData);
			manager.setBinaryService(new NeonBinaryService());

			// Set type (list or combo).
			manager.setListType(ComboBoxContentFactory.ListType.MultiRowList);

			manager.setChoiceInDialog(false);
			
			manager.setDisableHandleItemSelectedColumnMapping("DisableSelected");

			// Show content in dialog.
			result.setDialogMode(true);

			// Set value mapping and column mapping. This determines field from
			// dataRow that should be represented in combo box.
			manager.setValueMapping("PartyRoleId");
			// Rows are identified by PartyRoleId, read back in the action button handler, and
			// shown by Name.
			manager.setColumnMapping("Name");

			manager.showActionButton(true);

			result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			manager.setShowDialogBottomButtons(false);

			// The action button of the party row at position opens a fullscreen list of that
			// party's addresses, built fresh on each click.
			manager.setActionButtonItemClicked(new OnItemClicked()
			{

				@Override
				public void itemClicked(int position) throws Exception
				{
					// Build dialog with addresses of the selected party.
					Dialog.Builder builder = new Dialog.Builder(_context);
					
					NeonBinaryService binaryDataProvider = new NeonBinaryService();
					BusinessBinaryService businessBinaryDataProvider = new BusinessBinaryService();
					
					final MultiRowList list = new MultiRowList(_context, binaryDataProvider, businessBinaryDataProvider, ListType.Normal);
					list.setUpdateWindowTitle(false);
					list.setInDialog(false);
					list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

					// Hide sort and filter menu.
					list.hideSortFilterMenu(true);
					list.setBackgroundColor(Color.WHITE);
					list.showHeader(false);
					// Rows are grouped by the Type field, which the first column below maps and
					// marks as indexed.
					list.setGroupBy("Type");
					list.setHeaderStyle(BackgroundStyle.HeaderBright);
					
					list.setActionButtonEnabled(true);
					list.setShowActionButtonSeparator(false);					
					list.setActionButtonInvisibilityMapping("ShowActionButton");
					list.setActionButtonBinaryDataId(1655);
					list.setOnItemActionButtonClicked(null);

					/* Create column data. */
					ColumnsData columnsData;
					columnsData = new ColumnsData();

					IColumnInfo column;
					ColumnAttributes columnAttributes;
					ColumnAttribute columnAttribute;

					column = new TextColumn();
					column.setColumnId(1);
					column.setHeader("Typ");
					column.setFieldMapping("Type");
					column.setWidth(LayoutParams.MATCH_PARENT);
					column.setHeight(LayoutParams.MATCH_PARENT);

					columnAttributes = new ColumnAttributes();
					// Marks the Type column as in the index.
					columnAttribute = new ColumnAttribute(ColumnAttributeType.ColumnIsInIndex.getValue(), "1");
					columnAttributes.add(columnAttribute);
					column.setColumnAttributes(columnAttributes);
					columnsData.addDataGridColumnInfo(column);

					column = new TextColumn();
					column.setColor(0);
					column.setColumnId(2);
					column.setHeader("Nazwa typu adresu");
					column.setFieldMapping("AddressUseName");
					column.setLevel(1);
					column.setWidth(LayoutParams.MATCH_PARENT);
					column.setHeight(LayoutParams.WRAP_CONTENT);
					columnsData.addDataGridColumnInfo(column);

					column = new TextColumn();
					column.setColumnId(3);
					column.setHeader("Adres");
					column.setFieldMapping("Address");
					// Address rows hang under AddressUseName at level 2, below the level 1 address
					// use name column.
					column.setParentMapping("AddressUseName");
					column.setLevel(2);
					column.setWidth(LayoutParams.MATCH_PARENT);
					column.setHeight(LayoutParams.WRAP_CONTENT);
					columnsData.addDataGridColumnInfo(column);

					list.setClickable(true);
					list.showHeader(false);

					// Create data source.
					DataSource dataSource = createDataSource();
					AddressesOfPartyListRepository addressesOfPartyListRepository = new AddressesOfPartyListRepository();
					
					// position indexes the rows of the manager's data source directly, so it must
					// match the row order shown in the combo box.
					DataRowCollection rowCollection = manager.getDataSource().getItems().getData().getRows();

					Integer partyRoleId = rowCollection.get(position).getValueAsInt(manager.getValueMapping());
					// The party is looked up from the row's PartyRoleId and supplies the address
					// list, the dialog title and the stored party name.
					final PartyRole partyRole = PartyRole.find(partyRoleId);
					
					addressesOfPartyListRepository.fillDataSource(dataSource, type, partyRole, allowManualEntry);

					// The sort comes from the columns built above.
					dataSource.setSortSpecification(columnsData.getSortSpecification());

					list.addColumnCollection(columnsData);
					list.setDataSource(dataSource);
					list.refreshAdapter();

					builder.setTitle(partyRole.getDisplayNameText());

					builder.setContentView(list);

					builder.setDialogFullscreen(true);

					final Dialog dialog = builder.create();
					// Buttons are hidden because a row click or row action button closes the
					// dialog, and the dialog is shown before the click listeners are attached.
					dialog.hideButtons(true);

					dialog.show();

					// Handle ListView item click.
					list.setOnItemClicked(new OnItemClicked()
					{

						@Override
						public void itemClicked(int position) throws Exception
						{
							List<DataRow> selectedItem = list.getSelectedItems();
							// Only the first selected row is used.
							DataRow dataRow = selectedItem.get(0);

							Integer hideActionButton = dataRow.getValueAsInt("ShowActionButton");

							// A ShowActionButton value of 0 marks a row that opens the
							// typed-address dialog for this party; any other value is a stored
							// address chosen directly.
							if (hideActionButton == 0)
							{
								// Show dialog for address input.
								Dialog textBoxDialog = createAdditionalAddressDialog(addresCollectionDefinition, itemDefinition, result, partyRole, dialog);
								textBoxDialog.show();
							}
							else
							{
								// Set data and close dialog.
								final String selectedAddress = dataRow.getValueAsString("Address");
								final String addressUseName = dataRow.getValueAsString("AddressUseName");

								AddressCollectionItem addressCollectionItem = new AddressCollectionItem();
								addressCollectionItem.setAddressOfPartyRoleId(partyRoleId);
								addressCollectionItem.setPartyRoleName(partyRole.getName());
								addressCollectionItem.setSelectedAddress(selectedAddress);
								addressCollectionItem.setAddressUseName(addressUseName);

								// Set database id.
								Integer addressId = dataRow.getValueAsInt("AddressId");
								// The stored address id links the item to the party address; such
								// items are not manual (IsManual 0) and copy the required flag
								// computed when the combo box was built.
								addressCollectionItem.setPartyAddressId(addressId);
								addressCollectionItem.setAddressCollectionItemDefinitionId(itemDefinition.getAddressCollectionItemDefinitionId());
								addressCollectionItem.setIsManual(0);
								addressCollectionItem.setIsRequired(isRequired ? 1 : 0);

								result.addAddressCollectionItem(addressCollectionItem);
								
								result.updateSelectedItemsList();

								// The address list closes before the combo box content, mirroring
								// the order used after a typed address.
								dialog.dismiss();

								result.getManager().closeContentView();
							}
						}
					});

					list.setOnItemActionButtonClicked(new OnItemClicked()
					{
						@Override
						public void itemClicked(int position) throws Exception
						{
							// Show dialog for address input.
							Dialog textBoxDialog = createAdditionalAddressDialog(addresCollectionDefinition, itemDefinition, result, partyRole, dialog);
							textBoxDialog.show();
						}
					});
				}
			});
		}

		// Registered so the next createContent can empty it when the client party role changes.
		_comboBoxes.add(result);

		return result;
	}

	/**
	 * Initialize.
	 */
	private void initialize()
	{
		// Vertical so collections stack in the order createContent adds them.
		this.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Sets previously selected values in combo boxes, saved in database in previous activity (previously stored).
	 * @param addressCollectionComboBox
	 * @param definition
	 * @param addressCollectionItemsFromPrevious
	 * @throws Exception 
	 */
	private void setPreviousValue(AddressCollectionComboBox addressCollectionComboBox, AddressCollectionItemDefinition definition,
			List<AddressCollectionItem> addressCollectionItemsFromPrevious) throws Exception
	{
		// Every previous item whose item definition id equals this combo box's is added, so
		// several matches all appear and an empty list adds nothing.
		Integer addressCollectionItemDefinitionId = definition.getAddressCollectionItemDefinitionId();

		for (AddressCollectionItem collectionItem : addressCollectionItemsFromPrevious)
		{
			Integer previousAddressCollectionItemDefinitionId = collectionItem.getAddressCollectionItemDefinitionId();

			if(previousAddressCollectionItemDefinitionId.equals(addressCollectionItemDefinitionId))
			{
				// Each matched item's required flag is overwritten from the current combo box
				// before it is added.
				Integer isRequired = addressCollectionComboBox.isRequired() ? 1 : 0;
				collectionItem.setIsRequired(isRequired);

				addressCollectionComboBox.addAddressCollectionItem(collectionItem);
				// The selection is refreshed after each matched item rather than once at the end.
				addressCollectionComboBox.updateSelectedItems();
			}
		}
	}
}
