/*
 * Shows a container inside a dialog-styled activity. onCreate checks the application state, then
 * builds a vertical layout: a themed rounded background, a title panel with icon and label, the
 * container view from ContainerWindowManager, and a bar with action and cancel buttons. Button
 * clicks run any listener set through setActionButtonListener or setCancelButtonListener, then
 * finish the activity. finish and finishAndUnblockTouchEvents both run dialogFinished, which
 * restores refreshing, removes bindings, clears focus, unblocks touch and reports the result to
 * the application. The options menu is rebuilt each time it is prepared, splitting items between
 * the action bar and _elementsMenuItemList.
 */
package mobile.touch.core.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import zallatia.common.BenchmarkManager;
import zallatia.common.Debug;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.RefreshManager;
import zallatia.common.SpannableTextUtils;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.Container;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;

import neon.core.StaticContainer;
import neon.core.component.ContainerWindowManager;

public class ContainerDialogActivity extends TouchActivity implements
		IContainerWindow
{
	/**
	 * Style id passed to ThemeManager in onCreate; the background, header and button bar colours
	 * all come from the style it returns.
	 */
	private static final int DIALOG_STYLE_ID = 1;

	/**
	 * Longer titles are cut with an ellipsis after the second line.
	 */
	private static final int MaxTitleLines = 2;
	/**
	 * These sizes are scaled through DisplayMeasure once, when the class is initialised, not per
	 * dialog.
	 */
	private static final int IconLeftPadding = DisplayMeasure.getInstance()
			.scalePixelLength(12);
	private static final float RoundValue = DisplayMeasure.getInstance()
			.scaleDipLength(10);
	private static final int TitleLabelTopPadding = DisplayMeasure
			.getInstance().scalePixelLength(10);
	private static final int TitleLeftPadding = DisplayMeasure.getInstance()
			.scalePixelLength(10);

	/**
	 * Caption for the cancel button, translated once when the class is initialised.
	 */
	private static final String CancelText = Dictionary
			.getInstance()
			.translate(
					"4aae815e-7fa4-43c2-911e-e1df09525eac",
					"Anuluj", ContextType.UserMessage);

	/**
	 * RoundRectShape takes eight radii, an x/y pair for each corner, so all four corners are
	 * rounded by RoundValue.
	 */
	private static final float[] UpDownCorners = new float[] { ContainerDialogActivity.RoundValue,
			ContainerDialogActivity.RoundValue, ContainerDialogActivity.RoundValue,
			ContainerDialogActivity.RoundValue, ContainerDialogActivity.RoundValue,
			ContainerDialogActivity.RoundValue, ContainerDialogActivity.RoundValue,
			ContainerDialogActivity.RoundValue };

	private ControlStyle _controlStyle;
	protected LinearLayout _titlePanel;
	private Label _titleLabel;
	private ImageView _iconView;
	protected TextBottomButtons _bottomButtons;

	private View.OnClickListener _actionClickListener;
	private View.OnClickListener _cancelClickListener;
	
	private Container _container;

	/**
	 * Identifier given to the action button in createButtonsPanel, built from CONTAINER_, the id
	 * and _ACTION_BUTTON; for id 42 the parts are those three joined around 42.
	 */
	public static String buildContainerActionButtonControlIdentifier(int containerId)
	{
		return SpannableTextUtils.joinAsText("CONTAINER_", containerId, "_ACTION_BUTTON");
	}

	public static String buildContainerCancelButtonControlIdentifier(int containerId)
	{
		return SpannableTextUtils.joinAsText("CONTAINER_", containerId, "_CANCEL_BUTTON");
	}
	
	/**
	 * The base finish runs first, then the dialog cleanup, so the cleanup also runs on the early
	 * finishes in onCreate.
	 */
	@Override
	public void finish()
	{
		super.finish();
		dialogFinished();
	}
	
	/**
	 * Same cleanup as finish, after the base variant.
	 */
	@Override
	public void finishAndUnblockTouchEvents()
	{
		super.finishAndUnblockTouchEvents();
		dialogFinished();
	}
	
	public Container getContainer()
	{
		return this._container;
	}
	
	@Override
	public void setContainer(Container container)
	{
		this._container = container;
		//Wzglednymi parametrami jest tytul okna, jezeli w tym miejscu jest ustawiany kontener
		//to wartosc titlu byla juz zmieniona, trzeba ja ustawic ponownie z uwzglednieniem
		//Id kontenera.
		if(Debug.isDebug())
		{
			// Passes the stored plain title, so the id prefix is added once rather than stacked;
			// the title label must already exist, which holds only after onCreate.
			this.setWindowTitle(this._title);
		}
	}

	@Override
	public String getWindowTitle()
	{
		// Returns the label text, which in debug mode with a container carries the "(id) " prefix,
		// unlike _title.
		return this._titleLabel.getText().toString();
	}

	@Override
	public void setWindowTitle(String title)
	{
		// Keeps the unprefixed title so setContainer can rebuild the label later.
		this._title = title;
		
		// In debug mode with container id 7 and title "Orders" the label shows "(7) Orders";
		// before a container is set the plain title is shown.
		if(Debug.isDebug() && this._container != null)
		{
			Integer containerId = this._container.getContainerId();
			this._titleLabel.setText("(" + containerId + ") " + this._title);
		}
		else
		{
			this._titleLabel.setText(title);
		}
	}
	
	@Override
	public void hideButtons(Boolean hide)
	{
		// GONE removes the bar from the layout so it takes no space; a null argument fails when
		// unboxed.
		this._bottomButtons.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean isDialog()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is added, so this comes first; the
		// dialog draws its own title panel instead.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		TouchApplication application = (TouchApplication) this.getApplication();
		
		// Three outcomes: a closed application just finishes, an initialized one builds the
		// dialog, and otherwise the splash screen is started and this activity closes.
		if(application.isClosed())
		{
			this.finish();
		}
		else if(application.isInitialized())
		{
			try
			{
				if (this._actionBar != null)
				{
					this._actionBar.hide();
				}

				// Loaded before the create helpers below, because each of them reads colours from
				// _controlStyle.
				this._controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Dialog, DIALOG_STYLE_ID);

				LinearLayout dialogLayout = this.createDialogLayout(this);
				Drawable background = this.createDialogBackgroundDrawable();
				dialogLayout.setBackground(background);

				this._titlePanel = this.createTitlePanel(this);
				// Needs the title label that createTitlePanel has just created.
				this.setupDialogTitle();

				this._bottomButtons = this.createButtonsPanel(this);
				
				int containerId = this.getContainerId();
				int uniqueContainerId = this.getUniqueContainerId();
				int containerBaseViewId = this.getContainerBaseViewId();
				
				// Failures surface as a LibraryException, caught below, which closes the dialog.
				View content = this.prepareContent(containerId, uniqueContainerId, containerBaseViewId);

				// Add order fixes the layout: title on top, content in the middle, buttons at the
				// bottom.
				dialogLayout.addView(this._titlePanel);
				dialogLayout.addView(content);
				dialogLayout.addView(this._bottomButtons);

				this.setHideHomeMenuItem(true);

				this.setContentView(dialogLayout);
				// Touches outside the window do not dismiss the dialog.
				this.setFinishOnTouchOutside(false);
			}
			catch (Exception ex)
			{
				// Any failure while building is reported and the dialog closed; the benchmark
				// below is still recorded.
				ExceptionHandler.handleException(ex);
				this.finish();
			}

			// Runs whether building succeeded or failed, but not when the application was closed
			// or uninitialized.
			BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(this.getBenchmarkUUID());
		}
		else
		{
			Intent intent = new Intent(application, SplashScreenActivity.class);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			application.startActivity(intent);
			this.finish();
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        // If the base handler throws, the error is reported and false is returned.
        boolean result = false;

        try
        {
            item.getItemId();

            result = super.onOptionsItemSelected(item);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return result;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Both the native menu and the overflow list are cleared, so items from an earlier pass
		// never stay behind.
		menu.clear();
		_elementsMenuItemList.clear();

		List<zallatia.controls.menu.MenuItem> menuItemList = new ArrayList<zallatia.controls.menu.MenuItem>();
		View contentView = this.getContentView();
		this.collectMenuItems(contentView, menuItemList);

		int maxActionBarItemsCount = getMaxActionButtons();
		int actionBarItemsCount = this.getMenuItemsForActionBarCount(menuItemList);

		// With no hardware menu key and more candidates than slots, one slot is given up; for a
		// limit of 4 and 6 candidates, 3 go to the action bar and the rest go to the list.
		if(actionBarItemsCount > maxActionBarItemsCount && !Application.getInstance().getApplication().hasPermanentMenuKey())
		{
			maxActionBarItemsCount--;
		}

		int counter = 0;

		for (zallatia.controls.menu.MenuItem item : menuItemList)
		{
			try
			{
				Drawable image = item.getImage();

				if (image != null)
				{
					// Disabled items are dimmed to alpha 80 out of 255; enabled ones are reset to
					// full opacity.
					image.setAlpha(item.isEnabled() ? 255 : 80);
				}

				if (item.isShowInAcionBar() && counter < maxActionBarItemsCount)
				{
					MenuItem menuItem = menu.add(0, item.getMenuId(), 0, item.getName());
					menuItem.setIcon(item.getImage());
					menuItem.setEnabled(item.isEnabled());
					menuItem.setVisible(item.isVisible());
					menuItem.setOnMenuItemClickListener(item.getOnMenuItemClickListener());
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					
					counter++;
				}
				else
				{
					// Items not flagged for the action bar, or past the limit, are kept only if
					// visible; invisible ones are dropped.
					if (item.isVisible())
					{
						_elementsMenuItemList.add(item);
					}
				}
			}
			catch (Exception ex)
			{
				// A failing item is reported and skipped without stopping the rest of the loop.
				ExceptionHandler.handleException(ex);
			}
		}

		int containerId = this.getContainerId();
		int dashboardId = StaticContainer.Dashboard.getValue();

		//usuniety element Home dla dashboarda i HomeScreena
		if(!this._hideHomeMenuItem && containerId != dashboardId)
		{
			// The home entry goes only into the overflow list, never the action bar, and is
			// skipped on the dashboard container.
			zallatia.controls.menu.MenuItem menuItem = new zallatia.controls.menu.MenuItem(getApplicationContext());
			menuItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.home));
			menuItem.setEnabled(true);
			menuItem.setVisible(true);
			menuItem.setOnClickListener(this._homeClicked);
			_elementsMenuItemList.add(menuItem);
		}

		createFakeMenu(menu);
		// Returning true lets the menu be displayed.
		return true;
	}
    
	public void setActionButtonListener(View.OnClickListener actionClickListener)
	{
		this._actionClickListener = actionClickListener;
	}

	@Override
	public void setActionButtonText(String text)
	{
		this._bottomButtons.setActionButtonText(text);
	}

	public void setCancelButtonListener(View.OnClickListener cancelClickListener)
	{
		this._cancelClickListener = cancelClickListener;
	}

	@Override
	public void setCancelButtonText(String text)
	{
		this._bottomButtons.setCancelButtonText(text);
	}
	
	@Override
	public void setWindowBackground(Drawable drawable)
	{
		this.getWindow().setBackgroundDrawable(drawable);
	}

	@Override
	public void setWindowIcon(Drawable icon)
	{
		this._iconView.setImageDrawable(icon);
	}
	
	@Override
	public void showTitle(boolean show)
	{
		int i = (show) ? View.VISIBLE : View.GONE;
		this._titlePanel.setVisibility(i);
	}
	
	protected void handleHomeClicked()
	{
		TouchApplication application = ((TouchApplication)this.getApplicationContext());
		application.showDashboard();
	}
	
	protected void handleLeftButtonClick(View v)
	{
		// Success is set before the listener runs, so dialogFinished reports true to
		// removeActivity.
		this.setSuccess(true);

		if(this._actionClickListener != null)
		{
			this._actionClickListener.onClick(v);
		}

		this.finish();
	}
	
	protected void handleRightButtonClick(View v)
	{
		// Cancel leaves the success flag unchanged before finishing.
		if(this._cancelClickListener != null)
		{
			this._cancelClickListener.onClick(v);
		}

		this.finish();
	}

	protected View prepareContent(int containerId, int uniqueContainerId, int containerBaseViewId) throws Exception
	{
		EntityData componentData = ((TouchApplication)this.getApplication()).getContainerData(containerId);
		IControlContainer controlContainer;

		try
		{
			controlContainer = ContainerWindowManager.getInstance().getControlContainer(containerId,
					uniqueContainerId, this, this, componentData, containerBaseViewId);

			// Registers the container's callback so it is notified of the activity's state
			// changes.
			OnActivityStateChanged activityStateChanged = controlContainer.getOnActivityStateChanged();
			this.addOnActivityStateChanged(activityStateChanged);
		}
		catch (Exception ex)
		{
			// The failure is rethrown as a LibraryException carrying the container id and the
			// original exception as its cause.
			String message = SpannableTextUtils.joinAsText("Błąd podczas wczytywania kontenera o id: ", containerId, "\n");
			throw new LibraryException(
					Dictionary.getInstance().translate("4afa5239-57f0-46f6-a91f-d7ec013a73be",
							"Niepoprawne parametry dla wywołania dynamicznego okna.", ContextType.Error),
					message, ex);
		}

		// The control container is expected to be a View.
		View view = (View)controlContainer;
		view.requestFocus();

		LinearLayout.LayoutParams newLayoutParams;
		ViewGroup.LayoutParams origParams = view.getLayoutParams();

		// Keeps the container's own size but adds weight 1 so it fills the height left between
		// title and buttons; without params it gets full width, wrapped height and no weight.
		if (origParams != null)
		{
			newLayoutParams = new LinearLayout.LayoutParams(origParams.width, origParams.height,
					1.0f);
		}
		else
		{
			newLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		view.setLayoutParams(newLayoutParams);

		return view;
	}
	
	private TextBottomButtons createButtonsPanel(Context context)
	{
		TextBottomButtons result = new TextBottomButtons(context);
		result.setActionButtonStyle(ButtonStyle.Blue);
		// The click listener fields are set during construction, so they exist by the time
		// onCreate calls this.
		result.setOnActionButtonClickListener(this._leftButtonClick);
		
		result.setActionButtonControlIdentifier(ContainerDialogActivity.buildContainerActionButtonControlIdentifier(this.getContainerId()));
		result.setCancelButtonStyle(ButtonStyle.Grey);
		result.setCancelButtonText(ContainerDialogActivity.CancelText);
		result.setOnCancelButtonClickListener(this._rightButtonClick);
		result.setCancelButtonControlIdentifier(ContainerDialogActivity.buildContainerCancelButtonControlIdentifier(this.getContainerId()));

		// The style property is read as an Integer colour; a missing or differently typed value
		// would fail here.
		int backgroundColor = (Integer)this._controlStyle.getProperty(PropertyType.BackgroundColor);
		result.setBackgroundColor(backgroundColor);

		return result;
	}

	private Drawable createDialogBackgroundDrawable()
	{
		// Null inset arguments give a filled rounded rectangle with no hole.
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(UpDownCorners, null, null));

		Paint defaultPaint = background.getPaint();
		int backgroundColor = (Integer) this._controlStyle.getProperty(PropertyType.BackgroundColor);

		defaultPaint.setColor(backgroundColor);

		return background;
	}

	private LinearLayout createDialogLayout(Context context)
	{
        LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		View decorView = this.getWindow().getDecorView();

		int left = decorView.getPaddingLeft();
		int right = decorView.getPaddingRight();
		// Uses the shorter screen side minus decor padding, so the width is the same in both
		// orientations; 1080x1920 with 16 px on each side gives 1048.
		int width = Math.min(metrics.widthPixels, metrics.heightPixels) - left - right;

		dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialogLayout.setMinimumWidth(width);

		return dialogLayout;
	}

	private void createTitleIcon(Context context)
	{
		this._iconView = new ImageView(context);
		// Only left padding, so the icon sits IconLeftPadding from the panel edge.
		this._iconView.setPadding(IconLeftPadding, 0, 0, 0);
		Drawable defaultIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_dial_default);
		this._iconView.setImageDrawable(defaultIcon);
	}

	private void createTitleLabel(Context context)
	{
		this._titleLabel = new Label(context);
		int textColor = (Integer)this._controlStyle.getProperty(PropertyType.HeaderTextColor);
		this._titleLabel.setTextColor(textColor);
		this._titleLabel.setTextSize(14);
		// Right padding reuses the icon padding value.
		this._titleLabel.setPadding(TitleLeftPadding, TitleLabelTopPadding, IconLeftPadding, TitleLabelTopPadding);
		this._titleLabel.setMaxLines(MaxTitleLines);
		this._titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		this._titleLabel.setTypeface(Typeface.BOLD);
		// Gives the label the platform title id so it can be looked up as android.R.id.title.
		this._titleLabel.setId(android.R.id.title);
	}

	private LinearLayout createTitlePanel(Context context)
	{
		LinearLayout titlePanel = new LinearLayout(context);
		titlePanel.setGravity(Gravity.CENTER_VERTICAL);
		int backgroundColor = (Integer) this._controlStyle.getProperty(PropertyType.HeaderBackgroundColor);

		titlePanel.setBackgroundColor(backgroundColor);
		this.createTitleIcon(context);
		this.createTitleLabel(context);

		titlePanel.addView(this._iconView);
		titlePanel.addView(this._titleLabel);

		return titlePanel;
	}
	
	private void dialogFinished()
	{
		// Reactivates RefreshManager before bindings are removed.
		RefreshManager.getInstance().setActive(true);
		removeBindings(this._contentView);
		removeControlsBindings();
		
		View focused = this.getCurrentFocus();
		
		if(focused != null)
		{
			focused.clearFocus();
		}

		try
		{
			IApplication app = (IApplication)getApplicationContext();
			
			// Touch events are unblocked if they were blocked.
			if (app.isBlockTouchEvent())
			{
				app.setBlockTouchEvent(false);
			}

			// Reports this dialog's unique id and success flag; errors are reported rather than
			// thrown, so finishing always completes.
			app.removeActivity(_uniqueContainerId, _success);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}	
	}
	
	/**
	 * Wraps the overridable handleHomeClicked so any exception is reported instead of propagating.
	 */
	public View.OnClickListener _homeClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				handleHomeClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Routes to handleLeftButtonClick, which subclasses can override.
	 */
	private View.OnClickListener _leftButtonClick = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View v)
		{
			handleLeftButtonClick(v);
		}
	};

	private View.OnClickListener _rightButtonClick = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View v)
		{
			handleRightButtonClick(v);
		}
	};
	
	private void setupDialogTitle()
	{
		String title;

		// With no title set before onCreate, the application name resource is used.
		if (this._title == null)
		{
			title = getResources().getString(R.string.app_name);
		}
		else
		{
			title = this._title;
		}

		this.setWindowTitle(title);
	}
}
