/*
 * Shows a party's registered identifiers as a titled list with an "add" footer, and plugs into the
 * form framework through IControl, validation and control-extension support. refresh finds the
 * Party in the supplied entity data and takes its identifier list; refreshAdapter then rebuilds a
 * TouchPartyIdAdapter over that list and decides whether the control is shown. Adding appends a
 * New identifier to the party, and removing, after a confirmation dialog, either drops a New row
 * or marks an existing one Deleted; both paths then rebuild the adapter and recompute the footer.
 * The footer appears only while the control is enabled and the last identifier has content.
 * Enabled, required and visible states can each be locked by the hard setters, which make later
 * ordinary calls do nothing.
 */
package mobile.touch.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.Application;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.Party;
import mobile.touch.domain.entity.party.RegisteredIdentifier;

import neon.core.R;

/**
 * Kontrolka wyświetlająca listę identyfikatorów strony.
 */
public class TouchPartyId extends LinearLayout implements IControl, IValidationInfoSupport, IControlExtensionSupport
{
  /**
   * White title text and grey text for the footer's add label.
   */
  private static final int DefaultTitleColor = Color.rgb(255, 255, 255);
  private static final int DefaultButtonAddColor = Color.rgb(102, 102, 102);

  //Tłumaczenia:
  private static final String AddRegisteredIdentifier = Dictionary.getInstance().translate("694e5691-c5d8-465b-b5bd-397f21f2ae37","Dodatkowy identyfikator", ContextType.UserMessage);
  private static final String Question = Dictionary.getInstance().translate("28ab13d4-b1f6-4ad2-b0c5-b93492e5b324","Czy chcesz usunąć identyfikator?", ContextType.UserMessage);
  private static final String Title = Dictionary.getInstance().translate("71028737-8afb-409f-ab32-f0941f5c355e","Identyfikatory", ContextType.UserMessage);

  /**
   * Random per instance and returned by getObjectId.
   */
  private final UUID _guid;
  private final int _padding;
  private final int _paddingButtonAdd;
  private final Label _titleLabel;
  private final StaticList _staticList;
  private TouchPartyIdAdapter _adapter;
  private Party _partyEntity;
  private LinearLayout _footerView;
  /**
   * _canBeEnabled gates whether requested enabling is applied at all; _enabled is the state
   * actually applied and is read by showFooterView and refreshAdapter.
   */
  private boolean _canBeEnabled;
  private boolean _enabled;
  /**
   * A null hard value means unlocked; any non-null value makes the matching ordinary setter return
   * without doing anything.
   */
  private Boolean _hardEnabled;
  private Boolean _hardRequired;
  private Boolean _hardVisible;

  private Object _value;

  private Unit _minWidth;
  private Unit _minHeight;

  private IControlExtension _controlExtension;
  private final Context _context;

  private IControl.OnEnabledChanged _enabledChanged;
  private IControl.OnVisibleChanged _visibleChanged;
  /**
   * After refresh this is the party's own identifier list, not a copy, so removeElement edits the
   * party's data directly.
   */
  List<RegisteredIdentifier> _list;

  /**
   * Konstruktor.
   *
   * @param context - kontekst.
   */
  public TouchPartyId(Context context) throws Exception
  {
    super(context);

    _guid = UUID.randomUUID();
    _padding = 7;
    // The footer and title padding is scaled through DisplayMeasure, while _padding stays at a raw
    // 7.
    _paddingButtonAdd = DisplayMeasure.getInstance().scalePixelLength(10);
    _canBeEnabled = true;
    _enabled = true;
    _enabledChanged = null;
    _hardEnabled = null;
    _hardRequired = null;
    _hardVisible = null;
    _minHeight = null;
    _minWidth = null;
    _value = null;
    _visibleChanged = null;
    // The extension keeps the label text, the required flag, validation settings and the requested
    // enabled state on behalf of this control.
    _controlExtension = new ControlExtension(context, this);
    _context = context;
    setOrientation(LinearLayout.VERTICAL);
    _titleLabel = new Label(context);
    _titleLabel.setText(Title);
    _titleLabel.setTypeface(Typeface.BOLD);
    _titleLabel.setTextSize(14f);
    _titleLabel.setTextColor(DefaultTitleColor);
    _titleLabel.setPadding(_paddingButtonAdd, 0, 0, _padding);

    _staticList = new StaticList(context);
    _footerView = footerView();
    // The footer is attached to the list before any adapter is set on it.
    _staticList.addFooterView(_footerView);

    setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The list starts empty with no party set; addElement and refreshAdapter read _partyEntity, so
    // refresh must run before either of them.
    _list = new ArrayList<RegisteredIdentifier>();
    _adapter = new TouchPartyIdAdapter(context, _list, this);
    _staticList.setAdapter(_adapter);

    Drawable background = BackgroundFactory.createBackgroundDrawable(context, BackgroundStyle.Address, 0);
    _staticList.setBackground(background);

    _controlExtension.setLabelText(Title);
    addView(_titleLabel);
    addView(_staticList);

    if (_enabled == false)
    {
      this.setVisible(false);
    }
  }

  /**
   * Metoda dodająca nowy element do listy.
   * @throws Exception - wyjątek.
   */
  public void addElement(String value) throws Exception
  {
    // The new identifier is tied to the current party by its id, marked New, and handed to the
    // party; the list is then rebuilt from the party's identifiers, so the new row appears only if
    // the party adds it to the list returned by getRegisteredIdentifiers.
    RegisteredIdentifier entity = new RegisteredIdentifier(0, new Date(), null, null, null, null, _partyEntity.getPartyId(), null, null, null, null, true, null);

    entity.setState(EntityState.New);

    _partyEntity.addRegisteredIdentifier(entity);

    this.refreshAdapter();
    this.setFooterViewVisibility();
  }

  @Override
  public void afterLostFocus() {}

  @Override
  public IControlExtension getControlExtension()
  {
    return _controlExtension;
  }

  @Override
  public Unit getControlHeight()
  {
    // Wraps the last measured height, passed through scaleDipLength, in a Unit; it is zero until
    // the view has been measured.
    return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight()));
  }

  @Override
  public String getControlIdentifier()
  {
    return (String) this.getTag(Application.ControlIdentifierTag);
  }

  @Override
  public void setControlIdentifier(String id)
  {
    this.setTag(Application.ControlIdentifierTag, id);
  }

  @Override
  public IControl getControlParent()
  {
    IControl result = null;

    ViewParent parent = getParent();

    // Only a direct parent that implements IControl counts; any other parent gives null.
    if (parent instanceof IControl)
    {
      result = (IControl) parent;
    }

    return result;
  }

  @Override
  public Unit getControlWidth()
  {
    return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredWidth()));
  }

  @Override
  public String getLabelText()
  {
    return _controlExtension.getLabelText();
  }

  @Override
  public void setLabelText(String text)
  {
    _controlExtension.setLabelText(text);
  }

  @Override
  public Unit getMinHeightAsUnit()
  {
    return _minHeight;
  }

  @Override
  public Unit getMinWidthAsUnit()
  {
    return _minWidth;
  }

  @Override
  public String getNotificationInfo()
  {
    return _controlExtension.getNotificationInfo();
  }

  @Override
  public void setNotificationInfo(String notification)
  {
    _controlExtension.setNotificationInfo(notification);
  }

  @Override
  public UUID getObjectId()
  {
    return _guid;
  }

  @NonNull
  @Override
  public List<PropertyValidation> getValidationInfo() throws Exception
  {
    List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();

    // When validation is off, an empty list is returned rather than null, so callers can always
    // iterate the result.
    if (_controlExtension.isValidationEnabled())//uruchamianie walidacji
    {
      List<PropertyValidation> collection = _adapter.validate();
      propertyValidationList.addAll(collection);
    }

    return propertyValidationList;
  }

  @Override
  public IControl getValidationView()
  {
    return _controlExtension.getValidationView();
  }

  @Override
  public void setValidationView(IControl view)
  {
    _controlExtension.setValidationView(view);
  }

  @Override
  public Object getValue()
  {
    // The stored value is never shown; the displayed identifiers come only from refresh.
    return _value;
  }

  @Override
  public void setValue(Object value)
  {
    _value = value;
  }

  @Override
  public boolean isDialogMode()
  {
    return _controlExtension.isDialogMode();
  }

  @Override
  public void setDialogMode(boolean mode)
  {
    _controlExtension.setDialogMode(mode);
  }

  @Override
  public boolean isEnabled()
  {
    return _enabled;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // While a hard value is locked, the call is ignored entirely; otherwise the request is stored
    // in the extension and applied to the view only if _canBeEnabled allows it.
    if (_hardEnabled == null)
    {
      _controlExtension.setEnabled(enabled);

      if (_canBeEnabled == true)
      {
        this.enable(enabled);
      }
    }
  }

  @Override
  public boolean isHideValidation()
  {
    return _controlExtension.isHideValidation();
  }

  @Override
  public void setHideValidation(boolean hide)
  {
    _controlExtension.setHideValidation(hide);
  }

  @Override
  public boolean isRequired()
  {
    return _controlExtension.isRequired();
  }

  @Override
  public void setRequired(boolean required)
  {
    // The required flag is changed only while no hard required value is locked.
    if (_hardRequired == null)
    {
      _controlExtension.setRequired(required);
    }
  }

  @Override
  public boolean isVisible()
  {
    return this.getVisibility() == View.VISIBLE;
  }

  @Override
  public void setVisible(boolean visible)
  {
    // The visible-changed callback fires only when visibility is actually applied, and exceptions
    // from it go to ExceptionHandler instead of propagating.
    Boolean hardVisible = _hardVisible;

    try
    {
      if (hardVisible == null)
      {
        if (visible == true)
        {
          this.setVisibility(View.VISIBLE);
        }
        else
        {
          this.setVisibility(View.GONE);
        }

        if (_visibleChanged != null)
        {
          _visibleChanged.visibleChanged(visible);
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleException(ex);
    }
  }

  @Override
  public void onError(Object additionalInfo) throws Exception
  {
    this.requestFocus();
  }

  /**
   * Odswiezanie danych kontrolki.
   *
   * @param data - dane encji.
   */
  public void refresh(EntityData data) throws Exception
  {
    // The Party is looked up under the PartyRole key first and under the Party key second; if
    // neither key is present, _partyEntity keeps whatever it held before.
    Entity entity = EntityType.PartyRole.getEntity();

    if (data.entityCollectionContainKey(entity))
    {
      _partyEntity = (Party)data.getFirstElement(entity);
    }
    else
    {
      entity = EntityType.Party.getEntity();

      if (data.entityCollectionContainKey(entity))
      {
        _partyEntity = (Party) data.getFirstElement(entity);
      }
    }

    // A null identifier list is rejected, while an empty one is accepted.
    if (_partyEntity.getRegisteredIdentifiers() == null)
    {
      throw new LibraryException(Dictionary.getInstance().translate("19fb6a7d-2d97-48c5-a911-9ed3f517b616", "Lista identyfikatorów nie może być pusta", ContextType.Error));
    }

    _list = _partyEntity.getRegisteredIdentifiers();

    this.refreshAdapter();
  }

  /**
   * Odswiezanie danych adaptera.
   */
  public void refreshAdapter() throws Exception
  {
    // A new adapter is built on every call instead of updating the old one, so it always reflects
    // the party's current list.
    _list = _partyEntity.getRegisteredIdentifiers();
    _adapter = new TouchPartyIdAdapter(_context, _list, TouchPartyId.this);
    _staticList.setAdapter(_adapter);

    // The control is hidden only when it has no rows and is disabled; for example, a disabled
    // control with two identifiers stays visible, and an enabled empty one is shown so rows can be
    // added.
    if (_adapter.getCount() <= 0 && _enabled == false)
    {
      setVisible(false);
    }
    else
    {
      setVisible(true);
    }
  }

  /**
   * Wyświetla dialog zatwierdzający kasowanie.
   *
   * @param id - Id elementu, który ma zostać skasowany.
   * @throws Exception Wyjatek.
   */
  public void removeConfirmation(final int id) throws Exception
  {
    // The dialog is closed only after removeElement returns; if removal throws, the exception is
    // handled and the dialog stays open.
    final ConfirmationDialog dialog = new ConfirmationDialog();

    dialog.createDialog(this.getContext(), Question);

    dialog.setActionListener(new zallatia.controls.dialog.OnClickListener()
    {
      @Override
      public boolean onClick(View v)
      {
        try
        {
          removeElement(id);
          dialog.closeDialog();
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleException(ex);
        }

        return true;
      }
    });

    dialog.showDialog();
  }

  /**
   * Metoda usuwająca wiersz o zadanym Id.
   * @param id - pozycja wiersza na liście.
   */
  public void removeElement(int id) throws Exception
  {
    // The id is a list index. Rows never saved (New) are removed outright, while existing rows
    // stay in the list with state Deleted.
    if (_list != null)
    {
      if (_list.get(id).getState().equals(EntityState.New))
      {
        _list.remove(id);
      }
      else
      {
        _list.get(id).setState(EntityState.Deleted);
      }

      this.refreshAdapter();
    }
    // The footer is recomputed even when there is no list, in which case isLastIdentifierFilledIn
    // gives false and the footer is hidden.
    this.setFooterViewVisibility();
  }

  @Override
  public void setCanBeEnabled(boolean value)
  {
    _canBeEnabled = value;

    if (_canBeEnabled == true)
    {
      // Re-allowing enabling restores the state last requested through setEnabled, as kept in the
      // extension.
      this.enable(_controlExtension.getEnabled());
    }
    else
    {
      this.enable(false);
    }
  }

  @Override
  public void setEnableValidation(boolean enable)
  {
    _controlExtension.setValidationEnabled(enable);
  }

  /**
   * Metoda ustawiająca widoczność stopki listy.
   */
  public void setFooterViewVisibility()
  {
    // Any change to the list or to the enabled state must be followed by this call, because
    // nothing else updates the footer's visibility.
    this._footerView.setVisibility(showFooterView() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setHardEnabled(Boolean enabled)
  {
    // The lock is cleared first so that the ordinary setter's guard lets the value through, and
    // only then is the new lock stored; the same order is used for required and visible.
    _hardEnabled = null;
    this.setEnabled(enabled);
    _hardEnabled = enabled;
  }

  @Override
  public void setHardRequired(Boolean required)
  {
    _hardRequired = null;
    this.setRequired(required);
    _hardRequired = required;
  }

  @Override
  public void setHardVisible(Boolean visible)
  {
    _hardVisible = null;
    this.setVisible(visible);
    _hardVisible = visible;
  }

  @Override
  public void setMinHeight(Unit minHeight)
  {
    _minHeight = minHeight;
    // The Unit length is converted through scaleDipLength before it becomes the view's minimum
    // height.
    this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
  }

  @Override
  public void setMinWidth(Unit minWidth)
  {
    _minWidth = minWidth;
    this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
  }

  /**
   * Callbacks for control validation and server-rule checks are accepted but not stored.
   */
  @Override
  public void setOnControlValidation(OnControlValidation onControlValidation) {}

  @Override
  public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged)
  {
    _enabledChanged = enabledChanged;
  }

  @Override
  public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {}

  @Override
  public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged)
  {
    _visibleChanged = visibleChanged;
  }

  /**
   * Pokaż footer view.
   * @return true jeśli control jest enable i ostatni identyfikator wypełniony.
   */
  public boolean showFooterView()
  {
    // For example, an enabled control with an empty list shows the footer, while one whose last
    // row has no type and no filled field hides it until that row is filled in.
    return isLastIdentifierFilledIn() && _enabled;
  }

  /**
   * Ustawia kontrolkę w trybie enabled / disabled.
   *
   * @param enabled - czy włączona.
   */
  private void enable(boolean enabled)
  {
    // _enabled is set before the footer is recomputed, because showFooterView reads it.
    super.setEnabled(enabled);

    _enabled = enabled;
    this.setFooterViewVisibility();

    try
    {
      if (_enabledChanged != null)
      {
        _enabledChanged.enabledChanged(enabled);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Tworzy footer view.
   *
   * @return Rezultat - element listy.
   */
  private LinearLayout footerView() throws Exception
  {
    LinearLayout footerView = new LinearLayout(_context);

    footerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    Label spacer = new Label(_context);
    spacer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Label label = new Label(_context);
    label.setTextValue(AddRegisteredIdentifier);
    label.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    label.setTextSize(12f);
    label.setTextColor(DefaultButtonAddColor);
    label.setGravity(Gravity.CENTER_VERTICAL);
    label.setPadding(0, 0, _paddingButtonAdd, 0);

    ImageView buttonAdd = new ImageView(_context);
    // The add image and the whole footer row both add an empty identifier, so a tap anywhere on
    // the footer adds a row.
    buttonAdd.setOnClickListener(new OnSingleClickListener()
    {
      @Override
      public void onSingleClick(View v)
      {
        try
        {
          addElement("");
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleException(ex);
        }
      }
    });

    footerView.setOnClickListener(new OnSingleClickListener()
    {
      @Override
      public void onSingleClick(View v)
      {
        try
        {
          addElement("");
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleException(ex);
        }
      }
    });

    footerView.addView(spacer);
    footerView.addView(label);
    footerView.addView(buttonAdd);
    footerView.setGravity(Gravity.CENTER_VERTICAL);
    // The vertical padding is the scaled add padding plus the raw _padding, on both top and
    // bottom.
    footerView.setPadding(_paddingButtonAdd, _paddingButtonAdd + _padding, _paddingButtonAdd, _paddingButtonAdd + _padding);
    buttonAdd.setImageResource(R.drawable.add);
    buttonAdd.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
    // The add button is a square whose side is the framework's minimum normal control height.
    buttonAdd.setLayoutParams(new LayoutParams(ControlsConstant.MinimumNormalControlHeight, ControlsConstant.MinimumNormalControlHeight));

    return footerView;
  }

  /**
   * Sprawdza czy ostatni indentyfikatora na liście jest wypełniony.
   *
   * @return True/False.
   */
  private boolean isLastIdentifierFilledIn()
  {
    boolean result = false;

    if (_list != null)
    {
      // With three identifiers, index 2 is checked; an empty list counts as filled so the add
      // footer can be offered, and a null list gives false.
      int lastIdentifierIndex = _list.size() - 1;

      if (lastIdentifierIndex >= 0)
      {
        RegisteredIdentifier item = _list.get(lastIdentifierIndex);

        // A set identifier type is enough to count as filled; otherwise the row's own
        // isAnyFieldFilledIn decides.
        if (item.getRegisteredIdentifierTypeId() != null)
        {
          result = true;
        }
        else
        {
          result = item.isAnyFieldFilledIn();
        }
      }
      else
      {
        result = true;
      }
    }

    return result;
  }
}
