package neon.core.about;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.ApplicationContext;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.menu.MenuItem;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import neon.core.Configuration;
import neon.core.R;
import neon.core.component.ContainerWindowManager;
import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.SynchronizationServerInfo;

/**
 * Extending ScrollView means the one LinearLayout added in initializeView is the only direct
 * child, and it scrolls when the column is taller than the screen.
 */
public class AboutView extends ScrollView implements IControl, IMenuSupport, IControlContainer
{
	/**
	 * Appended after the Google Play services license notices in the click handler; the two
	 * leading newlines leave a blank line between the two blocks of text.
	 */
	private static final String ANDROID_JS_CORE_LICENSE = "\n\nAndroidJSCore:\n\n" +
			                                              "Copyright (c) 2014-2016 Eric Lange. All rights reserved.\n" +
                                                          "Redistribution and use in source and binary forms, with or without modification, are permitted provided that the following conditions are met:\n" +
                                                          "    Redistributions of source code must retain the above copyright notice, this list of conditions and the following disclaimer.\n" +
                                                          "    Redistributions in binary form must reproduce the above copyright notice, this list of conditions and the following disclaimer in the documentation and/or other materials provided with the distribution.\n" +
                                                          "    THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDER OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES;LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE)ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n";

    private static final String ADRESS_TEXT                      = "www.vendor.example";
    /**
     * All static sizes and texts are computed once, when the class is first loaded, so the
     * DisplayMeasure and Dictionary singletons must already be usable by then, and a later change
     * of scale or language does not reach these values.
     */
    private static final int CONTENT_LAYOUT_TOP_PADDING          = DisplayMeasure.getInstance().scalePixelLength(30);
    private static final String COPYRIGHT_TEXT                   = "Copyright " + "\u00A9 Example Vendor Corp.";
    /**
     * The second argument is the fallback text passed to Dictionary.translate together with the
     * key and the context type.
     */
    private static final String DATABASE_STRING                  = Dictionary.getInstance().translate("20b5a717-72b6-4ae5-bfb2-6b48434ac676", "Baza danych", ContextType.UserMessage);
    private static final int FOOTER_TOP_PADDING                  = DisplayMeasure.getInstance().scalePixelLength(2);
    private static final int LICENSE_BUTTON_PADDING              = DisplayMeasure.getInstance().scalePixelLength(35);
    private static final int MINIMUM_WIDTH                       = DisplayMeasure.getInstance().scalePixelLength(7);
    /**
     * This value is negative, so as top padding it pulls a label up toward the one above it,
     * giving two closely stacked lines.
     */
    private static final int MIN_PADDING_BETWEEN_LABELS          = DisplayMeasure.getInstance().scalePixelLength(-3);
    private static final String OK_TEXT                          = Dictionary.getInstance().translate("9c72be65-d976-422f-9465-3555383a88ce", "OK", ContextType.UserMessage);
    private static final String PROPRIETARY_LONG_TEXT_FIRST_LINE = Dictionary.getInstance().translate("6499ed4a-f5c0-472c-a555-007c9d7527fd", "Nazwa Mobile Touch oraz logo Mobile Touch", ContextType.UserMessage);
    private static final String PROPRIETARY_LONG_TEXT_SECOND_LINE= Dictionary.getInstance().translate("b4ddf81a-b320-4e24-a048-38226e0d0121", "są zastrzeżonymi znakami towarowymi.", ContextType.UserMessage);
    private static final String PROPRIETARY_TEXT                 = Dictionary.getInstance().translate("d107f99c-b04f-44d1-b3b2-3a895a8886ba", "Wszelkie prawa zastrzeżone.", ContextType.UserMessage);
    private static final int PROPRIETARY_TOP_PADDING             = DisplayMeasure.getInstance().scalePixelLength(11);
	private static final int SEPARATOR_PADDING                   = DisplayMeasure.getInstance().scalePixelLength(20);
	private static final int SEPARATOR_WIDTH                     = DisplayMeasure.getInstance().scalePixelLength(280);
    private static final String SOFTWARE_LICENSE_INFO_BUTTON_TEXT= Dictionary.getInstance().translate("32f9c898-bf99-4399-bfe5-162c6b04ecc4", "Informacje prawne", ContextType.UserMessage);
    private static final int SOFTWARE_LICENSE_LAYOUT_VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final int USER_ICON_TOP_PADDING               = DisplayMeasure.getInstance().scalePixelLength(33);
    private static final String VERSION_TEXT                     = Dictionary.getInstance().translate("4c0ab154-3efd-4961-8409-d69f5a1ebad2", "Wersja: ", ContextType.UserMessage);
    private static final int VERSION_TOP_PADDING                 = DisplayMeasure.getInstance().scalePixelLength(35);
    private static final String YOU_ARE_LOGIN                    = Dictionary.getInstance().translate("49332515-17d5-4c0c-afbe-70298237f79d", "Jesteś zalogowany jako:", ContextType.UserMessage);
    private Context _context;
    private LinearLayout _copyrightLayout;
    private LinearLayout _footerLayout;
    private ImageView _logo;
    /**
     * Starts empty and is never filled in this class; getMenuItems hands out this same list, so
     * callers who change it change what this view reports.
     */
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    private LinearLayout _softwareLicenseLayout;
    private Panel _spacerPanel;
    private ImageView _userIcon;
    private LinearLayout _versionLayout;
    private IControl.OnEnabledChanged _enabledChanged;
    /**
     * Null means no hard override; once set through setHardEnabled, ordinary setEnabled calls are
     * ignored.
     */
    private Boolean _hardEnabled;
    /**
     * Null means no hard override; once set through setHardVisible, ordinary setVisible calls are
     * ignored.
     */
    private Boolean _hardVisible;
    private IControl.OnVisibleChanged _visibleChanged;
    /**
     * A new random id is made for each instance, so two AboutView objects never share the value
     * that getObjectId returns.
     */
    private final UUID _guid = java.util.UUID.randomUUID();
    /**
     * Stays null until setMinHeight is called; getMinHeightAsUnit returns it as stored.
     */
    private Unit _minHeight;
    private Unit _minWidth;
    /**
     * Only stored and returned; the value does not affect anything this view draws.
     */
    private Object _value;


    /**
     * Field initializers, including the click listener and the menu list, run after super and
     * before initialize, so every field the initializers read is already set.
     */
    public AboutView(final Context context)
    {
        super(context);
        initialize(context);
    }

    public AboutView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public void addControl(final IControl control, final ControlLayoutInfo controlLayoutInfo) throws LibraryException
    {
    }

    @Override
    public void clear()
    {
    }

    @Override
    public Unit getControlHeight()
    {
        // getMeasuredHeight is zero until the first measure pass, so this gives a zero-length Unit
        // when called before layout.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier()
    {
        // The identifier is kept as a view tag under Application.ControlIdentifierTag rather than
        // in a field; getTag returns null when it was never set.
        return (String)getTag(Application.ControlIdentifierTag);
    }

    @Override
    public void setControlIdentifier(final String controlIdentifier)
    {
        setTag(Application.ControlIdentifierTag, controlIdentifier);
    }

    @Override
    public IControl getControlParent()
    {
        // Only the direct parent is checked; if it does not implement IControl the result stays
        // null and no further ancestors are searched.
        IControl result = null;
        final ViewParent parent = getParent();

        if (parent instanceof IControl)
            result = (IControl)parent;

        return result;
    }

    @Override
    public Unit getControlWidth()
    {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public List<MenuItem> getMenuItems()
    {
        return _menuItems;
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
    public UUID getObjectId()
    {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged()
    {
        return null;
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    @Override
    public void setValue(final Object value)
    {
        _value = value;
    }

    @Override
    public boolean isVisible()
    {
        // True only for VISIBLE; both GONE and INVISIBLE count as not visible.
        return (getVisibility() == VISIBLE);
    }

    @Override
    public void setVisible(final boolean value)
    {
        // Read once into a local so the whole call uses one value of the override.
        final Boolean hardVisible = _hardVisible;

        try
        {
            // Once a hard visibility is set, ordinary visibility changes are ignored.
            if (hardVisible == null)
            {
                // Hiding uses GONE rather than INVISIBLE, so a hidden view takes no room in its
                // parent's layout.
                if (value == true)
                    setVisibility(VISIBLE);
                else
                    setVisibility(GONE);

                // The listener is told about every call that passes the override check, even when
                // the visibility was already the requested value.
                if (_visibleChanged != null)
                    _visibleChanged.visibleChanged(value);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    private String getUserName()
    {
        // Read from the shared application info each time it is called; initializeFooter calls it
        // once, so the footer keeps the name it had when the view was built.
        return ApplicationContext.getInstance().getApplicationInfo().getUserNameText();
    }

    private void initialize(final Context context)
    {
        // Order matters: _context has to be assigned before initializeView, because every
        // initializer creates its views with _context.
        this.setBackgroundColor(CustomColor.DefaultDialogBackground);
        _context = context;
        initializeView();
    }

    private void initializeCopyRight()
    {
        // One LayoutParams object is shared by the layout and three of its labels, so changing it
        // for one of them changes it for all.
        final FrameLayout.LayoutParams copyrightLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                            LayoutParams.WRAP_CONTENT);
        _copyrightLayout = new LinearLayout(_context);

        _copyrightLayout.setLayoutParams(copyrightLayoutParams);
        // The top padding is the same size as the gap below the database line, so the separator
        // sits in the middle between the two sections.
        _copyrightLayout.setPadding(0, SEPARATOR_PADDING,0,0);
        _copyrightLayout.setOrientation(LinearLayout.VERTICAL);
        _copyrightLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        final Label copyRightTv = new Label(_context);

        copyRightTv.setLayoutParams(copyrightLayoutParams);
        copyRightTv.setTextSize(11);
        copyRightTv.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        copyRightTv.setText(COPYRIGHT_TEXT);

        final Label adressTv = new Label(_context);

        adressTv.setPadding(0, MIN_PADDING_BETWEEN_LABELS,0,0);
        adressTv.setLayoutParams(copyrightLayoutParams);
        adressTv.setTextSize(11);
        adressTv.setTextColor(CustomColor.TEXT_COLOR_BLUE);
        adressTv.setTypeface(Typeface.BOLD);
        adressTv.setText(ADRESS_TEXT);

        final Label proprietaryTV = new Label(_context);

        proprietaryTV.setLayoutParams(copyrightLayoutParams);
        proprietaryTV.setPadding(0, PROPRIETARY_TOP_PADDING,0,0);
        proprietaryTV.setTextSize(11);
        proprietaryTV.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        proprietaryTV.setTypeface(Typeface.BOLD);
        proprietaryTV.setText(PROPRIETARY_TEXT);

        final Label proprietaryLongTv = new Label(_context);

        proprietaryLongTv.setGravity(Gravity.CENTER_HORIZONTAL);
        proprietaryLongTv.setPadding(0, MIN_PADDING_BETWEEN_LABELS,0,0);
        proprietaryLongTv.setLayoutParams(copyrightLayoutParams);
        proprietaryLongTv.setTextSize(11);
        proprietaryLongTv.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        // Two translated strings are joined with a newline, and the horizontal gravity set above
        // centers both lines inside the label.
        proprietaryLongTv.setText(PROPRIETARY_LONG_TEXT_FIRST_LINE + '\n' + PROPRIETARY_LONG_TEXT_SECOND_LINE);

        _copyrightLayout.addView(copyRightTv);
        _copyrightLayout.addView(adressTv);
        _copyrightLayout.addView(proprietaryTV);
        _copyrightLayout.addView(proprietaryLongTv);
    }

    private LinearLayout initializeDatabase()
    {
        final FrameLayout.LayoutParams versionLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                                          FrameLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout result;

        // Unlike the other sections, this layout is returned rather than stored in a field,
        // because initializeView builds and adds it only in one branch.
        result = new LinearLayout(_context);
        result.setLayoutParams(versionLayoutParams);
        // The bottom padding separates the database line from the spacer that initializeView adds
        // right after it.
        result.setPadding(0,0,0, SEPARATOR_PADDING);
        result.setOrientation(LinearLayout.HORIZONTAL);

        final Label versionTv = new Label(_context);

        versionTv.setTextSize(13);
        versionTv.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        // The caption is the translated word followed by ": ", ready for the server name in the
        // bold label beside it.
        final StringBuilder databaseBuilder = new StringBuilder(DATABASE_STRING);
        databaseBuilder.append(": ");
        versionTv.setText(databaseBuilder.toString());

        final ISynchronizationManager manager = ContainerWindowManager.getInstance().getSynchManager();
        // The selected server can be null, for instance before one is chosen; the branch below
        // then shows an empty name rather than calling getName on null.
        final SynchronizationServerInfo server = manager.getSelectedServer();
        String serverName;

        if(server != null)
        {
            serverName = server.getName();
        }
        else
        {
            serverName = "";
        }

        final Label currentVersionTv = new Label(_context);

        currentVersionTv.setTextSize(13);
        currentVersionTv.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        currentVersionTv.setTypeface(Typeface.BOLD);
        currentVersionTv.setText(serverName);

        // Long server names scroll as a marquee instead of wrapping.
        currentVersionTv.setSingleLine();
        // Together with setSingleLine, this makes a long server name scroll sideways in one line
        // instead of wrapping or being cut off.
        currentVersionTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 keeps the marquee running without end rather than stopping after a
        // fixed number of passes.
        currentVersionTv.setMarqueeRepeatLimit(-1);
        // A TextView runs its marquee only while it is focused or selected, so the label must be
        // focusable, also in touch mode, for the scrolling to start.
        currentVersionTv.setFocusable(true);
        currentVersionTv.setFocusableInTouchMode(true);

        result.addView(versionTv);
        result.addView(currentVersionTv);

        return result;
    }

    private void initializeFooter()
    {
        final FrameLayout.LayoutParams footerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                            LayoutParams.WRAP_CONTENT);
        _footerLayout = new LinearLayout(_context);

        _footerLayout.setLayoutParams(footerLayoutParams);
        _footerLayout.setPadding(0,FOOTER_TOP_PADDING,0,0);
        _footerLayout.setOrientation(LinearLayout.VERTICAL);
        _footerLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        final Label youAreLoginTv = new Label(_context);

        youAreLoginTv.setLayoutParams(footerLayoutParams);
        youAreLoginTv.setTextSize(13);
        youAreLoginTv.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        youAreLoginTv.setText(YOU_ARE_LOGIN);

        // The name is read once, so the label keeps it until the view is rebuilt.
        final String youLogin = getUserName();
        final Label youLoginTv = new Label(_context);

        youLoginTv.setPadding(0, MIN_PADDING_BETWEEN_LABELS,0,0);
        youLoginTv.setLayoutParams(footerLayoutParams);
        youLoginTv.setTextSize(13);
        youLoginTv.setTypeface(Typeface.BOLD);
        youLoginTv.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        youLoginTv.setText(youLogin);

        final View space = new View(_context);

        space.setMinimumWidth(MINIMUM_WIDTH);
        // Unlike the other sizes, this minimum height of 12 is in raw pixels and is not passed
        // through scalePixelLength.
        space.setMinimumHeight(12);

        _footerLayout.addView(youAreLoginTv);
        _footerLayout.addView(youLoginTv);
        _footerLayout.addView(space);
    }

    private void initializeImages()
    {
        _logo = new ImageView(_context);
        // The top padding leaves space above the logo, which is the first item in the column.
        _logo.setPadding(0, CONTENT_LAYOUT_TOP_PADDING, 0, 0);

        _userIcon = new ImageView(_context);

        // Both drawables come from BitmapManager rather than straight from resources; the padding
        // set on the user icon separates it from the license button above it.
        _logo.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.about_logo));
        _userIcon.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.about_ico_users));
        _userIcon.setPadding(0, USER_ICON_TOP_PADDING, 0, 0);
    }

    private void initializeSoftwareLicenseInfo()
    {
        final FrameLayout.LayoutParams softwareLicenseInfoLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                                         LayoutParams.WRAP_CONTENT);
        _softwareLicenseLayout = new LinearLayout(_context);

        _softwareLicenseLayout.setLayoutParams(softwareLicenseInfoLayoutParams);
        // Only top padding is set, so the gap under the button comes from the user icon's own top
        // padding.
        _softwareLicenseLayout.setPadding(0, SOFTWARE_LICENSE_LAYOUT_VERTICAL_PADDING, 0, 0);

        final Button button = new Button(_context);

        button.setButtonStyle(ButtonStyle.Grey);
        // The horizontal padding widens the grey button on both sides of its text.
        button.setPadding(LICENSE_BUTTON_PADDING, 0, LICENSE_BUTTON_PADDING, 0);
        button.setText(SOFTWARE_LICENSE_INFO_BUTTON_TEXT);
        // The listener field is already assigned here because field initializers run before the
        // constructor body calls initialize.
        button.setOnClickListener(_softwareLicenseClicked);

        _softwareLicenseLayout.addView(button);
    }

    private void initializeSpacer()
    {
        _spacerPanel = new Panel(_context);
        // A fixed width of SEPARATOR_WIDTH keeps the divider line the same length whatever the
        // screen width.
        _spacerPanel.setLayoutParams(new ViewGroup.LayoutParams(SEPARATOR_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
        _spacerPanel.setOrientation(Panel.VERTICAL);
        _spacerPanel.setGravity(Gravity.CENTER_VERTICAL);

        final VerticalSpacer spacer = new VerticalSpacer(_context);

        // The style picks the divider drawn by the VerticalSpacer inside the panel.
        spacer.setStyle(DividerStyle.LightGreyAboutProgramSeparatorLine);

        _spacerPanel.addView(spacer);
    }

    private void initializeVersion()
    {
        final FrameLayout.LayoutParams versionLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                            LayoutParams.WRAP_CONTENT);
        _versionLayout = new LinearLayout(_context);

        _versionLayout.setLayoutParams(versionLayoutParams);
        _versionLayout.setPadding(0, VERSION_TOP_PADDING,0,0);
        _versionLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Label versionTv = new Label(_context);

        versionTv.setTextSize(13);
        versionTv.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        versionTv.setText(VERSION_TEXT);

        // The version shown is whatever Configuration.getCodeVersionName returns, placed in bold
        // after the translated "version" caption.
        final String currentVersion = Configuration.getCodeVersionName();
        final Label currentVersionTv = new Label(_context);

        currentVersionTv.setTextSize(13);
        currentVersionTv.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        currentVersionTv.setTypeface(Typeface.BOLD);
        currentVersionTv.setText(currentVersion);

        _versionLayout.addView(versionTv);
        _versionLayout.addView(currentVersionTv);
    }

    private void initializeView()
    {
        final LinearLayout contentLayout = new LinearLayout(_context);

        // The content layout is the ScrollView's only child; every section below is added to it,
        // not to this view.
        this.addView(contentLayout);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        // Images and spacer are created before anything is added, because the logo goes in first
        // and the spacer may be needed in the branch below.
        initializeImages();
        initializeSpacer();

        contentLayout.addView(_logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        initializeVersion();
        contentLayout.addView(_versionLayout);

        // The database (server) line is shown only in internal deployments.
        if(Configuration.isExternalDeployment() == false)
        {
            final LinearLayout databaseLayout = initializeDatabase();
            contentLayout.addView(databaseLayout);
            contentLayout.addView(_spacerPanel);
        }

        initializeCopyRight();
        contentLayout.addView(_copyrightLayout);
        initializeSoftwareLicenseInfo();
        contentLayout.addView(_softwareLicenseLayout);
        contentLayout.addView(_userIcon);
        initializeFooter();
        contentLayout.addView(_footerLayout);
    }

    @Override
    public void removeControl(final IControl control)
    {
    }

    @Override
    public void setCanBeEnabled(final boolean value)
    {
    }

    @Override
    public void setEnabled(final boolean value)
    {
        // When a hard value is set, the call returns at once: neither the view state nor the
        // listener changes.
        if (_hardEnabled == null)
        {
            super.setEnabled(value);

            try
            {
                if (_enabledChanged != null)
                    _enabledChanged.enabledChanged(value);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public void setHardEnabled(final Boolean value)
    {
        // setEnabled runs before the field is stored, so the value takes effect only while no hard
        // value was set; after that, this call only replaces the stored value and leaves the
        // view's state as it is.
        this.setEnabled(value);
        _hardEnabled = value;
    }

    @Override
    public void setHardVisible(final Boolean value)
    {
        // Same order as setHardEnabled: the visibility is applied only when no hard value existed
        // yet, and then the override is stored.
        this.setVisible(value);
        _hardVisible = value;
    }

    @Override
    public void setMinHeight(final Unit minHeight)
    {
        _minHeight = minHeight;

        // The Unit is kept for getMinHeightAsUnit, and its length is turned into pixels by
        // DisplayMeasure before it becomes the view's minimum height.
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(final Unit minWidth)
    {
        _minWidth = minWidth;

        // Same conversion as setMinHeight, applied to the view's minimum width.
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(final IControl.OnEnabledChanged onEnabledChanged)
    {
        _enabledChanged = onEnabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(final OnServerRuleCheck value)
    {
    }

    @Override
    public void setOnVisibleChanged(final IControl.OnVisibleChanged onVisibleChanged)
    {
        _visibleChanged = onVisibleChanged;
    }

    /**
     * Shown on every click of the legal information button; a new dialog is built each time, so
     * the text is read fresh on each click.
     */
    private View.OnClickListener _softwareLicenseClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            try
            {
                final MessageDialog dialog = new MessageDialog();
                // The license text starts with the notices returned by GoogleApiAvailability for
                // this context and then has the extra license block appended.
                final StringBuilder openSourceSoftwareLicenseInfo = new StringBuilder(GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(getContext()));
                openSourceSoftwareLicenseInfo.append(ANDROID_JS_CORE_LICENSE);

                // The dialog title reuses the button caption, and its only button is labeled with
                // the translated OK text.
                dialog.createDialog(_context, SOFTWARE_LICENSE_INFO_BUTTON_TEXT, openSourceSoftwareLicenseInfo);
                dialog.setCancelButtonText(OK_TEXT);
                dialog.showDialog();
            }
            catch (final Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
}
