/*
 * Builds a dialog for editing the header discount of one basic document. It shows the value before
 * the discount (net and gross), an edit box for the discount percent, and the value after the
 * discount, and each of these controls is tied to a document property through a Binding.
 * initialize checks the context and the component data, takes the first basic-document element and
 * remembers its current discount percent before calling createView, because every factory method
 * that binds reads _document. Save only closes the dialog, while end and back first write the
 * remembered percent back. Closing hides the soft keyboard and finishes the host activity.
 */
package mobile.touch.core.staticcontainers.headerdiscount;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Line;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.ValidationPanel;
import zallatia.controls.drawable.YellowBackgroundDrawable;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.Style;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;

import java.math.BigDecimal;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;

/**
 * Extends ValidationPanel, whose addControl, setOnSaveClicked and setOnEndClicked are used to
 * place the content and receive the wizard's save and end clicks.
 */
public class HeaderDiscountView extends ValidationPanel
{
	/**
	 * Passed to setDigitPrecision on every amount label, before and after the discount alike.
	 */
	private final static int DefaultPrecision = 2;
	private final static float TextSize = 14.7F;
	private final static int BackgroundColor = CustomColor.DefaultDialogBackground;
	/**
	 * Entity key that initialize uses to pull the document elements out of the component data.
	 */
	private final static Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	/**
	 * Each caption below is translated once, when the class is first loaded, so all instances
	 * share the same text for the life of the class.
	 */
	private final static String BruttoText = Dictionary.getInstance().translate("febf2362-0be6-4c21-af25-042c11186640", "brutto:", ContextType.UserMessage);
	private final static String DialogTitleText = Dictionary.getInstance().translate("429eed0f-4532-4215-bcd8-1f5eb1fd47ec", "Rabat nagłówkowy", ContextType.UserMessage);
	private final static String HeaderAfterDiscountValueText = Dictionary.getInstance().translate("07565f3e-e754-4aed-aae8-61df796a0542", "Wartość zamówienia po rabatach", ContextType.UserMessage);
	private final static String HeaderDiscountPercentText = Dictionary.getInstance().translate("52f9e48b-92ba-424f-90b9-dc0a4743a00e", "Wielkość rabatu", ContextType.UserMessage);
	private final static String HeaderValueText = Dictionary.getInstance().translate("03f76d60-2502-4a3f-ae48-c086874b9af1", "Wartość zamówienia przed rabatem", ContextType.UserMessage);
	private final static String NettoText = Dictionary.getInstance().translate("51844ffb-e656-4754-bca2-52e2fef09b5e", "netto:", ContextType.UserMessage);
	/**
	 * Lengths are scaled through DisplayMeasure once at class load. Padding also serves as the
	 * spacer height and as the side padding of the value rows.
	 */
	private final static int Padding = DisplayMeasure.getInstance().scalePixelLength(7);
	private final static int PercentEditBoxWidth = DisplayMeasure.getInstance().scalePixelLength(82);
	private final static int TextColor = CustomColor.LABEL_TEXT_COLOR;
	private final static int TextPadding = DisplayMeasure.getInstance().scalePixelLength(5);
	private final static String UnitText = Dictionary.getInstance().translate("c0e3db99-8692-4cad-ba8f-f0d3342d3e54", "zł", ContextType.UserMessage);
	private final static int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	
	/**
	 * The hosting context cast to IActivity. It is used to set the title, hook the back button and
	 * finish the dialog on close.
	 */
	private IActivity _activity;
	
	/**
	 * Procent rabatu przywracany po anulowaniu zmian.
	 */
	private BigDecimal _defaultHeaderDiscountPercent;

	/**
	 * First basic-document element from the component data. It is the source of every binding and
	 * the object that cancel writes the original percent back to.
	 */
	private BasicDocument _document;
	
	/**
	 * Obtained from the context in initialize. close uses it to hide the keyboard.
	 */
	protected InputMethodManager _inputMethodManager;
	
	/**
	 * Assigned as a side effect of building the percent panel. close takes its window token, so
	 * close only works after createView has run.
	 */
	private NumericTextBox _percentEditBox;
	
	/**
	 * Save restores nothing: the document keeps whatever percent it holds at that moment, and the
	 * dialog closes.
	 */
	private final OnSaveClicked _saveClicked = new OnSaveClicked()
	{
		@Override
		public void saveClicked() throws Exception
		{
			handleSaveClicked();
		}
	};
	
	/**
	 * The boolean argument is not read, so every end click is treated as a cancel.
	 */
	private final OnEndClicked _cancelClicked = new OnEndClicked()
	{
		@Override
		public void endClicked(boolean arg) throws Exception
		{
			handleCancelClicked();
		}
	};
	
	/**
	 * Obsługa przycisku "Cofnij".
	 */
	private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
    {
		// Back behaves exactly like cancel and returns true after handling it.
		@Override
		public boolean pressed() throws Exception
		{
			handleCancelClicked();
			
			return true;
		}
	};

	/**
	 * The attribute set is not read, so both constructors perform the same setup. Any exception
	 * from initialize propagates to the caller.
	 */
	public HeaderDiscountView(Context context, AttributeSet attrs, EntityData componentData) throws Exception
	{
		super(context);
		
		initialize(context, componentData);
	}

	public HeaderDiscountView(Context context, EntityData componentData) throws Exception
	{
		super(context);
		
		initialize(context, componentData);
	}
	
	/**
	 * Writes back the percent captured in initialize before closing, so the document ends with its
	 * original value. For example, if it held 0 and 5 was typed, it holds 0 again after cancel.
	 */
	protected void handleCancelClicked() throws Exception
	{
		_document.setHeaderDiscountPercent(_defaultHeaderDiscountPercent);
		
		close();
	}
	
	/**
	 * Does not touch the document. The chosen percent is whatever the document holds at this
	 * point.
	 */
	protected void handleSaveClicked()
	{
		close();
	}
	
	private void close()
	{
		// Hides the keyboard that initialize asked to be visible, using the percent box's window
		// token with no extra flags, and then finishes the activity.
		_inputMethodManager.hideSoftInputFromWindow(_percentEditBox.getWindowToken(), 0);
		_activity.finish();
	}
	
	/**
	 * Kontrolka zawierająca powielone wartości: "Netto" oraz "brutto" zmienione po zastosowaniu rabatu.
	 * @param context Context aplikacji.
	 * @return Kontrolka zawierająca powielone wartości: "Netto" oraz "brutto" zmienione po zastosowaniu rabatu.
	 */
	private Panel createAfterDiscountValuePanel(Context context) throws Exception
	{
		// Same layout as createValuePanel but bound to the after-discount properties, so the
		// before and after rows differ only in which totals they show.
		Panel result = new Panel(context);
		result.setOrientation(Panel.VERTICAL);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		result.setPadding(TextPadding, 0, 0, 0);

		Label nettoLabel = createValueLabel(context);
		Label bruttoLabel = createValueLabel(context);

		// Net is added above gross. This order must match the caption column and the unit column
		// that stand beside this one in the same row.
		result.addView(nettoLabel);
		result.addView(bruttoLabel);

		Binding nettoBinding = new Binding(_document, nettoLabel, "NetValueAfterDiscount", "BigDecimalValue");
		nettoLabel.addBinding(nettoBinding);

		Binding bruttoBinding = new Binding(_document, bruttoLabel, "GrossValueAfterDiscount", "BigDecimalValue");
		bruttoLabel.addBinding(bruttoBinding);

		return result;
	}

	/**
	 * Kontrolka tekstowa "brutto:"
	 * @param context Context aplikacji.
	 * @return Kontrolka tekstowa "brutto:"
	 */
	private Label createBruttoLabel(Context context)
	{
		Label result = new Label(context);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setTextSize(TextSize);
		result.setText(BruttoText);
		result.setTextColor(TextColor);
		
		return result;
	}

	/**
	 * Kontener dla kontrolek.
	 * @param context Context aplikacji.
	 * @return Kontener dla kontrolek.
	 */
	private ScrollPanel createContentPanel(Context context)
	{
		ScrollPanel result = new ScrollPanel(context);
		result.setBackgroundColor(BackgroundColor);
		// Fills its parent and stacks the dialog rows vertically, with side and top/bottom padding
		// scaled separately.
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		result.setOrientation(Panel.VERTICAL);
		result.setPadding(Padding, VerticalPadding, Padding, VerticalPadding);
		
		return result;
	}

	/**
	 * Pusty panel rozpychający służący do ustalenia pozycji pod-paneli.
	 * @param context Context aplikacji.
	 * @return Pusty panel rozpychający służący do ustalenia pozycji pod-paneli.
	 */
	private Panel createFakePanel(Context context)
	{
		Panel result = new Panel(context);
		// The weight of 1 lets this empty panel take the leftover width of a horizontal row, which
		// pushes the control after it to the right end.
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		return result;
	}

	/**
	 * Etykieta "Warość zamówienia po rabatach".
	 * @param context Context aplikacji.
	 * @return Etykieta "Warość zamówienia po rabatach".
	 */
	private Label createHeaderAfterDiscountValueLabel(Context context)
	{
		Label result = new Label(context);
		// Full width with top padding, so it sits as a caption directly above the yellow
		// after-discount row that follows it.
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setTextSize(TextSize);
		result.setText(HeaderAfterDiscountValueText);
		result.setTextColor(TextColor);
		result.setPadding(0, Padding, 0, 0);
		
		return result;
	}

	/**
	 * Kontrolka zwierająca wartość dokumentu po zastosowaniu rabatu. 
	 * @param context Context aplikacji.
	 * @return Kontrolka zwierająca wartość dokumentu po zastosowaniu rabatu.
	 */
	private Panel createHeaderAfterDiscountValuePanel(Context context) throws Exception
	{
		Panel result = new Panel(context);
		result.setOrientation(Panel.HORIZONTAL);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		result.setPadding(Padding, Padding, Padding, VerticalPadding);

		// The yellow background marks this row, in the same way as the before-discount row.
		Drawable drawable = new YellowBackgroundDrawable();
		result.setBackground(drawable);

		// Three columns side by side: the net/gross captions, the bound amounts and the unit
		// labels. Each column holds two rows, net above gross.
		Panel labelPanel = createLabelPanel(context);
		Panel valuePanel = createAfterDiscountValuePanel(context);
		Panel unitPanel = createUnitPanel(context);
		
		result.addView(labelPanel);
		result.addView(valuePanel);		
		result.addView(unitPanel);

		return result;
	}

	/**
	 * Etykieta "Wielkość rabatu".
	 * @param context Context aplikacji.
	 * @return Etykieta "Wielkość rabatu".
	 */
	private Label createHeaderDiscountPercentLabel(Context context)
	{
		Label result = new Label(context);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setTextSize(TextSize);
		result.setText(HeaderDiscountPercentText);
		result.setTextColor(TextColor);
		
		return result;
	}

	/**
	 * Kontrolka zawierająca etykietę i pole edycyjne pozwalające wprowadzić procent rabatu.
	 * @param context Context aplikacji.
	 * @return Kontrolka zawierająca etykietę i pole edycyjne pozwalające wprowadzić procent rabatu.
	 */
	private Panel createHeaderDiscountPercentPanel(Context context) throws Exception
	{
		Panel result = new Panel(context);
		result.setOrientation(Panel.HORIZONTAL);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER);
		result.setPadding(0, Padding, 0, VerticalPadding);

		Label headerDiscountPercentLabel = createHeaderDiscountPercentLabel(context);
		Panel fakePanel = createFakePanel(context);
		_percentEditBox = createPercentEditBox(context);

		// The order is label, stretching spacer, edit box. The spacer must sit between the other
		// two for the box to end up at the right edge.
		result.addView(headerDiscountPercentLabel);
		result.addView(fakePanel);		
		result.addView(_percentEditBox);
		
		return result;
	}
	
	/**
	 * Etykieta "Wartość zamówienia przed rabatem".
	 * @param context Context aplikacji.
	 * @return Etykieta "Wartość zamówienia przed rabatem".
	 */
	private Label createHeaderValueLabel(Context context)
	{
		Label result = new Label(context);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setTextSize(TextSize);
		result.setText(HeaderValueText);
		result.setTextColor(TextColor);
		result.setPadding(0, Padding, 0, 0);
		
		return result;
	}
	
	/**
	 * Kontrolka zawierająca wartość całkowitą dokumentu przed rabatem.
	 * @param context Context aplikacji.
	 * @return Kontrolka zawierająca wartość całkowitą dokumentu przed rabatem.
	 */
	private Panel createHeaderValuePanel(Context context) throws Exception
	{
		// Same three-column row as the after-discount panel. Only the middle column differs, being
		// bound to the totals before the discount.
		Panel result = new Panel(context);
		result.setOrientation(Panel.HORIZONTAL);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		result.setPadding(Padding, Padding, Padding, VerticalPadding);

		Drawable drawable = new YellowBackgroundDrawable();
		result.setBackground(drawable);

		Panel labelPanel = createLabelPanel(context);
		Panel valuePanel = createValuePanel(context);
		Panel unitPanel = createUnitPanel(context);
		
		result.addView(labelPanel);
		result.addView(valuePanel);		
		result.addView(unitPanel);

		return result;
	}

	/**
	 * Kontrolka zawierająca etykiety "Netto" oraz "brutto".
	 * @param context Context aplikacji.
	 * @return Kontrolka zawierająca etykiety "Netto" oraz "brutto".
	 */
	private Panel createLabelPanel(Context context)
	{
		// Provides the left caption column for both value rows, with net above gross to line up
		// with the amount column.
		Panel result = new Panel(context);
		result.setOrientation(Panel.VERTICAL);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		
		Label nettoLabel = createNettoLabel(context);
		Label bruttoLabel = createBruttoLabel(context);
		
		result.addView(nettoLabel);
		result.addView(bruttoLabel);

		return result;
	}

	/**
	 * Kontrolka tekstowa "netto:"
	 * @param context Context aplikacji.
	 * @return Kontrolka tekstowa "netto:"
	 */
	private Label createNettoLabel(Context context)
	{
		Label result = new Label(context);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setTextSize(TextSize);
		result.setText(NettoText);
		result.setTextColor(TextColor);
		
		return result;
	}

	/**
	 * Tworzy pole edycyjne pozwalające wprowadzić procent rabatu.
	 * @param context Context aplikacji.
	 * @return Pole edycyjne pozwalające wprowadzić procent rabatu.
	 */
	private NumericTextBox createPercentEditBox(Context context) throws Exception
	{
		NumericTextBox result = new NumericTextBox(context);
		// The box has a fixed width, scaled from PercentEditBoxWidth, and its text is
		// right-aligned.
		result.setLayoutParams(new FrameLayout.LayoutParams(PercentEditBoxWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		result.setStyle(Style.Mini);
		result.setIsDecimal(true);
		result.setOnlyNatural(true);

		// Bound to HeaderDiscountPercent, the same document value that cancel restores from
		// _defaultHeaderDiscountPercent.
		Binding binding = new Binding(_document, result, "HeaderDiscountPercent", "BigDecimalValue");
		result.addBinding(binding);

		return result;
	}

	/**
	 * Pusty panel rozpychający służący do ustalenia odstępu pomiędzy pod-panelami.
	 * @param context Context aplikacji.
	 * @return Pusty panel rozpychający służący do ustalenia odstępu pomiędzy pod-panelami.
	 */
	private Panel createSpacer(Context context)
	{
		Panel result = new Panel(context);
		// The height equals Padding, which gives a fixed gap between the before-discount row and
		// the percent row.
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Padding));

		return result;
	}

	/**
	 * Linia podkreślająca.
	 * @param context Context aplikacji.
	 * @return Linia podkreślająca.
	 */
	private Line createSumLine(Context context)
	{
		Line result = new Line(context);
		// MATCH_PARENT is passed through setWidth, so the rule spans the content panel.
		result.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
		
		return result;
	}
	
	/**
	 * Kontrolka tekstowa "zł".
	 * @param context Context aplikacji.
	 * @return Kontrolka tekstowa "zł".
	 */
	private Label createUnitLabel(Context context)
	{
		Label result = new Label(context);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setTextSize(TextSize);
		result.setTypeface(Typeface.BOLD);
		result.setTextColor(TextColor);
		result.setText(UnitText);
		
		return result;
	}

	/**
	 * Panel z oznaczeniem waluty.
	 * @param context Context aplikacji.
	 * @return Panel z oznaczeniem waluty.
	 */
	private Panel createUnitPanel(Context context)
	{
		Panel result = new Panel(context);
		result.setOrientation(Panel.VERTICAL);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		result.setPadding(TextPadding, 0, 0, 0);

		// Two identical unit labels, so the unit appears beside both the net and the gross amount.
		Label nettoLabel = createUnitLabel(context);
		Label bruttoLabel = createUnitLabel(context);

		result.addView(nettoLabel);
		result.addView(bruttoLabel);

		return result;
	}

	/**
	 * Kontrolka tekstowa wyświetlająca wymaganą precyzję.
	 * @param context Context aplikacji.
	 * @return Kontrolka tekstowa wyświetlająca wymaganą precyzję.
	 */
	private Label createValueLabel(Context context)
	{
		Label result = new Label(context);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setTextSize(TextSize);
		result.setTypeface(Typeface.BOLD);
		result.setTextColor(TextColor);
		// No text is set here. The caller binds each label to a document value, and the label
		// receives DefaultPrecision (2) as its digit precision.
		result.setDigitPrecision(DefaultPrecision);
		
		return result;
	}

	/**
	 * Kontrolka zawierająca wartość netto (lub brutto) dokumentu przed zastosowaniem rabatu.
	 * @param context Context aplikacji.
	 * @return Kontrolka zawierająca wartość netto (lub brutto) dokumentu przed zastosowaniem rabatu.
	 */
	private Panel createValuePanel(Context context) throws Exception
	{
		Panel result = new Panel(context);
		result.setOrientation(Panel.VERTICAL);
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		result.setPadding(TextPadding, 0, 0, 0);

		Label nettoLabel = createValueLabel(context);
		Label bruttoLabel = createValueLabel(context);

		result.addView(nettoLabel);
		result.addView(bruttoLabel);

		// Bound to the totals before the discount, NetValue and GrossValue, in the same
		// net-then-gross order as the caption column.
		Binding nettoBinding = new Binding(_document, nettoLabel, "NetValue", "BigDecimalValue");
		nettoLabel.addBinding(nettoBinding);

		Binding bruttoBinding = new Binding(_document, bruttoLabel, "GrossValue", "BigDecimalValue");
		bruttoLabel.addBinding(bruttoBinding);

		return result;
	}
	
	private void createView(Context context) throws Exception
	{
		// All factory methods run before any view is added. The percent panel's factory also sets
		// _percentEditBox at this point.
		ScrollPanel contentPanel = createContentPanel(context);

		Label headerValueLabel = createHeaderValueLabel(context);
		Panel headerValuePanel = createHeaderValuePanel(context);
		Panel spacer = createSpacer(context);
		Panel headerDiscountPercentPanel = createHeaderDiscountPercentPanel(context);
		Line sumLine = createSumLine(context);
		Label headerAfterDiscountValueLabel = createHeaderAfterDiscountValueLabel(context);
		Panel headerAfterDiscountValuePanel = createHeaderAfterDiscountValuePanel(context);
		
		_activity.setWindowTitle(DialogTitleText);
		
		// The order of adding is the top-to-bottom order on screen: caption, before-discount row,
		// spacer, percent row, rule, caption, after-discount row.
		contentPanel.addView(headerValueLabel);
		contentPanel.addView(headerValuePanel);
		contentPanel.addView(spacer);
		contentPanel.addView(headerDiscountPercentPanel);
		contentPanel.addView(sumLine);
		contentPanel.addView(headerAfterDiscountValueLabel);
		contentPanel.addView(headerAfterDiscountValuePanel);
		
		// The whole scroll panel is added to the ValidationPanel as a single control.
		addControl(contentPanel, new ControlLayoutInfo(0, null));
		
		// Save and end handlers are registered only after the content is in place.
		setOnSaveClicked(_saveClicked);
		setOnEndClicked(_cancelClicked);
	}
	
	private void initialize(Context context, EntityData componentData) throws Exception
	{
		// The host must implement IActivity. Otherwise construction stops with a configuration
		// error before any field is set.
		if (!(context instanceof IActivity))
		{
			String message = Dictionary.getInstance().translate("c2b3221b-135f-4022-b51d-e1ada77b09bc", "Błąd w konfiguracji aplikacji.", ContextType.Error);
			
			throw new LibraryException(message, "Kontekst nie jest typu IActivity! a powinien być...");
		}
		
		_activity = (IActivity)context;
		
		// Null component data, or a null or empty list of basic-document elements, aborts
		// construction with a LibraryException.
		if (componentData == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("6e5e4dde-c3c9-4ac3-81ab-7b902d1a9651", "Nie przekazano danych komponentu", ContextType.Error));
		}
		
    	List<IEntityElement> entityList = componentData.getEntityElementList(BasicDocumentEntity);
    	
    	if (entityList == null || entityList.isEmpty())
    	{
    		throw new LibraryException(Dictionary.getInstance().translate("76e15705-fc2b-4af6-a9a1-a5f1fc118d07", "Nie przekazano encji: Podstawowy dokument", ContextType.Error)); 
    	}
    	
    	_inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	
		// Only the first element is used. Any further basic documents in the list are ignored.
		_document = (BasicDocument)entityList.get(0);
		
		_activity.setOnBackButtonPressed(_backButtonPressed);
		
		// Captured before the view and its bindings are built, so it holds the percent from before
		// any edit in this dialog. Cancel and back write it back.
		_defaultHeaderDiscountPercent = _document.getHeaderDiscountPercent();
		
		// Requires _document and _activity to be set already, because the bindings and the window
		// title use them.
		createView(context);
		
		((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
