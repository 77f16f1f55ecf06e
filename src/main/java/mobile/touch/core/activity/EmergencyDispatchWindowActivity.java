/*
 * Runs an emergency dispatch as a background task in a full-screen window and shows each of its
 * steps on screen. onCreate builds the view tree once, keeping references to the gauge image, the
 * action button, the progress panel and the info label, then starts an EmergencyDispatchTask. The
 * task reports steps through a listener, and handleEmergencyDispatchStepChanged moves the screen
 * between the generation, sending, success and error layouts by calling the setupUI methods. Those
 * methods also record _viewState, which decides whether the button retries or closes the window,
 * and what finish reports to the manager's completion callback. The cancel button and finish both
 * cancel the running task and drop the reference to it.
 */
package mobile.touch.core.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import zallatia.common.CustomColor;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.ViewStateFactory;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.progress.ProgressBar;

import mobile.touch.core.R;
import mobile.touch.domain.entity.emergencydispatch.FileGeneratorContainer;
import mobile.touch.service.emergencydispatch.EmergencyDispatchManager;
import mobile.touch.service.emergencydispatch.EmergencyDispatchStep;
import mobile.touch.service.emergencydispatch.EmergencyDispatchStepInfo;
import mobile.touch.service.emergencydispatch.EmergencyDispatchTask;
import mobile.touch.service.emergencydispatch.OnEmergencyDispatchStepChanged;
import mobile.touch.service.emergencydispatch.OnFinishEmergencyDispatch;

import neon.core.synchronize.ReplicationViewSettings;
import neon.core.synchronize.SynchViewState;

public class EmergencyDispatchWindowActivity extends BackgroundActivity
{
	//Translates:
	private static final String OkText = Dictionary.getInstance().translate("1cd55178-3d64-4ac5-ac69-383d4f90c275", "OK", ContextType.UserMessage);
	private static final String TryAgainText = Dictionary.getInstance().translate("77550721-75c0-4372-8ca1-c7ffce7a98bb", "Ponów próbę", ContextType.UserMessage);

	public static final String FinishedText = Dictionary.getInstance().translate("091810c9-d09f-4fff-ba0c-eb95d11075c7", "Wysyłka zakończyła się pomyślnie.", ContextType.UserMessage);
	public static final String CancelledText = Dictionary.getInstance().translate("c77e5e43-c24f-4c54-b591-1383fc3f8154", "Wysyłka została anulowana", ContextType.UserMessage);
	public static final String UploadingText = Dictionary.getInstance().translate("46819393-caf0-480b-9064-39a26e10c479", "Wysyłanie", ContextType.UserMessage);
	public static final String UploadErrorText = Dictionary.getInstance().translate("a3090ae6-104a-48a7-a4ba-ee61e8ce08ca", "Wysyłka nie powiodła się.", ContextType.UserMessage);
	public static final String GenerateFileErrorText = Dictionary.getInstance().translate("698cbe10-9986-441e-937f-c72c6e0c0bcf", "Błąd podczas generowania pliku.", ContextType.UserMessage);
	public static final String GenerateFileText = Dictionary.getInstance().translate("9bb6f55c-0e00-444c-b1a6-778def6b63e3", "Trwa generowanie pliku...", ContextType.UserMessage);
	public static final String ConnectingText = Dictionary.getInstance().translate("5e0bfa80-32df-4b45-b406-bea45567e81f", "Trwa łączenie z serwerem...", ContextType.UserMessage);
	public static final String ConnectingErrorText = Dictionary.getInstance().translate("5e0bfa80-32df-4b45-b406-bea45567e81f", "Błąd podczas łączenia z serwerem.", ContextType.UserMessage);	
	public static final String WindowTitle = Dictionary.getInstance().translate("5d636f76-3996-45da-b169-d3e85c11efd1", "Wysyłka awaryjna", ContextType.UserMessage);
	
	//Ikons indexes:
	private static final int IconNormalIndex = 0; //Ikona synchronizacji.
	/**
	 * Positions in _gaugeDrawables, so each must stay below 4, the array length set in
	 * createGaugeDrawable.
	 */
	private static final int IconOkIndex = 1; //Ikona OK.
	private static final int IconErrorIndex = 2; //Ikona błędu.
	private static final int IconUploadIndex = 3; //Ikona wysyłki danych.
	
	/**
	 * Base spacing of 10, scaled by DisplayMeasure. The top panel uses twice this on its left and
	 * right edges.
	 */
	private static final int ViewPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int GaugeId = 0;
	
	//UI elements:
	private ImageView _gauge;
	private Button _synchButton;
	private LinearLayout _progressBarPanel;
	private ProgressBar _progress;
	private Label _infoText;
	
	//Other:
	private FileGeneratorContainer _fileGeneratorContainer;
	/**
	 * Null before the first start and after a cancel or finish, which lets startDispatch create a
	 * fresh task.
	 */
	private EmergencyDispatchTask _emergencyDispatchTask;
	/**
	 * Four gauge icons, loaded once and read through the Icon*Index constants.
	 */
	private Drawable[] _gaugeDrawables;
	
	/**
	 * OnError makes the action button retry and makes finish report failure. Before and After make
	 * the button close the window.
	 */
	private SynchViewState _viewState = SynchViewState.Before;

	/**
	 * Only cancels and forgets the task. Any change to the screen after a cancel comes from the
	 * steps the task reports.
	 */
	private final View.OnClickListener _cancelListener = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View v)
		{
			try
			{
				if (_emergencyDispatchTask != null)
				{
					_emergencyDispatchTask.cancel(true);
					_emergencyDispatchTask = null;
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Back navigation is hidden before the content exists, so the user cannot leave while the
		// file is generated.
		super.onCreate(savedInstanceState);
		
		this.setShowHomeBackActionBarButton(false);
		
		// If building the view or starting the task throws, the exception goes to ExceptionHandler
		// and the activity stays open without a running task.
		try
		{
			View view = this.prepareContent();
			this.setContentView(view);
			
			this.startDispatch();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	@Override
	public void finish()
	{
		// The task is cancelled before the callback runs, so it cannot report further steps to a
		// closing window.
		if (_emergencyDispatchTask != null)
		{
			_emergencyDispatchTask.cancel(true);
			_emergencyDispatchTask = null;
		}
		
		OnFinishEmergencyDispatch onFinishEmergencyDispatch = EmergencyDispatchManager.getInstance().getOnFinishEmergencyDispatch();
		
		if (onFinishEmergencyDispatch != null)
		{
			try
			{
				// Reports success unless the error layout was the last one applied. A step handled
				// with an error or a Cancelled step passes false, while closing after Finished
				// passes true.
				onFinishEmergencyDispatch.afterEmergencyDispatch((this._viewState != SynchViewState.OnError));
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

		// Still reached when the callback throws, because that exception is caught above.
		super.finish();
	}
	
	protected View prepareContent()
			throws Exception
	{
		// Must run first: it assigns the view fields and loads the gauge drawables that
		// setupUIDuringFileGeneration dereferences.
		LinearLayout topPanel = this.createTopPanel(this);
		
		/*
		 * Onscreen content preparation, state while the file is being generated.
		 */
		this.setupUIDuringFileGeneration();
		
		return topPanel;
	}

	private ImageButton createCancelButton(Context context)
	{
		ImageButton cancelButton = new ImageButton(context);

		Resources resources = context.getResources();

		Drawable progressDefault = resources.getDrawable(R.drawable.repl_cancel_0);
		Drawable progressFocused = resources.getDrawable(R.drawable.repl_cancel_pressed_0);
		// Combines the default and pressed images into one state-dependent background.
		Drawable background = ViewStateFactory.createStates(progressDefault, progressFocused);
		cancelButton.setBackground(background);

		cancelButton.setOnClickListener(this._cancelListener);

		Drawable cancelButtonDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.repl_cancel_cross);
		cancelButton.setImageDrawable(cancelButtonDrawable);

		return cancelButton;
	}
	
	private void createGaugeDrawable(Context context)
	{
		Resources resources = context.getResources();
		
		// Guard so that repeated calls reuse the drawables already loaded.
		if (this._gaugeDrawables == null)
		{
			this._gaugeDrawables = new Drawable[4];
			
			this._gaugeDrawables[IconNormalIndex] = resources.getDrawable(R.drawable.rep_ico1);
			this._gaugeDrawables[IconOkIndex] = resources.getDrawable(R.drawable.rep_ico2);
			this._gaugeDrawables[IconErrorIndex] = resources.getDrawable(R.drawable.error_icon_big);
			this._gaugeDrawables[IconUploadIndex] = resources.getDrawable(R.drawable.upload_icon_big);
		}
	}

	private ImageView createGaugeImage(Context context)
	{
		ImageView image = new ImageView(context);
		
		image.setId(GaugeId);
		image.setScaleType(ScaleType.CENTER);
		
		this.createGaugeDrawable(context);
		
		image.setImageDrawable(this._gaugeDrawables[IconNormalIndex]);

		image.setPadding(ViewPadding, ViewPadding, ViewPadding, ViewPadding);

		return image;
	}
	
	private Label createInfoLabel(Context context)
	{
		Label infoText = new Label(context);
		
		infoText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Left blank here; setupUIDuringFileGeneration and later steps fill it.
		infoText.setText(null);
		infoText.setTextColor(Color.WHITE);
		infoText.setPadding(0, ViewPadding, 0, ViewPadding);
		
		return infoText;
	}
	
	private ProgressBar createProgressBar(Context context)
	{
		ProgressBar progressBar = new ProgressBar(context);
		
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT));
		
		progressBar.setShowPercentValue(true);
		
		Resources resources = context.getResources();
		
		Drawable background = resources.getDrawable(R.drawable.repl_prog_bg_0);
		progressBar.setBackgroundDrawable(background);
		
		Drawable progress = resources.getDrawable(R.drawable.repl_prog_full_0);
		progressBar.setProgressDrawable(progress);
		progressBar.setBackgroundHeight(ReplicationViewSettings.PROGRESS_BAR_HEIGHT);
		
		progressBar.setPercentLabelColor(Color.WHITE);
		progressBar.setPercentLabelShadowColor(CustomColor.WINDOW_BACKGROUND_COLOR);
		
		// The bar's maximum is 100, so a step progress of 45 fills 45% of the bar and shows 45%.
		progressBar.setMax(100.0);
		progressBar.setVisibility(View.VISIBLE);
		
		return progressBar;
	}
	
	private LinearLayout createProgressBarPanel(Context context)
	{
		LinearLayout progressBar = new LinearLayout(context);
		
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.MATCH_PARENT));
		
		progressBar.setPadding(0, ViewPadding, 0, ViewPadding);
		
		progressBar.setGravity(Gravity.CENTER_VERTICAL);
		
		return progressBar;
	}
	
	private Button createSynchButton(Context context)
	{
		Button button = new Button(context);
		
		button.setButtonStyle(ButtonStyle.Blue);
		button.setTextValue(OkText);
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT));
		
		// The listener field is declared further down but is assigned during construction, before
		// onCreate reaches this method, so it is set here.
		button.setOnClickListener(this._clickListener);
		
		button.setEnabled(true);
		
		return button;
	}
	
	private Panel createSynchButtonPanel(Context context)
	{
		Panel panel = new Panel(context);
		
		panel.setLayoutParams(
			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		panel.setPadding(0, ViewPadding, 0, ViewPadding);
		
		panel.setOrientation(LinearLayout.VERTICAL);
		
		return panel;
	}
	
	private LinearLayout createTopPanel(Context context)
	{
		LinearLayout mainLayout = new LinearLayout(this);
		
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER);
		
		mainLayout.setLayoutParams(
			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mainLayout.setPadding(ViewPadding * 2, ViewPadding, ViewPadding * 2, ViewPadding);
		
		setWindowTitle(WindowTitle);
		
		mainLayout.setBackgroundColor(CustomColor.WINDOW_BACKGROUND_COLOR);
		
		this._gauge = this.createGaugeImage(context);
		
		mainLayout.addView(this._gauge,
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		Panel synchButtonPanel = this.createSynchButtonPanel(context);
		
		this._synchButton = this.createSynchButton(context);
		synchButtonPanel.addView(this._synchButton);
		
		mainLayout.addView(synchButtonPanel,
			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		this._progressBarPanel = this.createProgressBarPanel(context);
		
		this._progress = this.createProgressBar(context);
		
		ImageButton cancelButton = this.createCancelButton(context);
		
		// Square cancel button sized to the bar height and placed before the bar in the horizontal
		// panel.
		this._progressBarPanel.addView(cancelButton,
			new FrameLayout.LayoutParams(ReplicationViewSettings.PROGRESS_BAR_HEIGHT,
				ReplicationViewSettings.PROGRESS_BAR_HEIGHT));
		
		this._progressBarPanel.addView(this._progress,
			new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mainLayout.addView(this._progressBarPanel,
			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		this._infoText = this.createInfoLabel(context);
		
		mainLayout.addView(this._infoText,
			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		return mainLayout;
	}
	
	private FileGeneratorContainer getFileGeneratorContainer()
			throws Exception
	{
		// Looked up once and reused by every retry.
		if (this._fileGeneratorContainer == null)
			this._fileGeneratorContainer = FileGeneratorContainer.find(this.getContainerId());

		return this._fileGeneratorContainer;
	}
	
	private void handleEmergencyDispatchStepChanged(
			EmergencyDispatchStepInfo emergencyDispatchStepInfo)
	{
		// Stays null for steps that set no text, such as ConnectionCheck, so the label is cleared
		// for them.
		String infoText = null;

		boolean hasError = emergencyDispatchStepInfo.hasError();

		// Touches views directly, so the step must be delivered on the thread that owns them.
		switch (emergencyDispatchStepInfo.getDispatchStep())
		{
			case FileGeneration:
				{
					if (hasError)
						infoText = GenerateFileErrorText;
					else
						infoText = GenerateFileText;
					
					break;
				}
			case ConnectionCheck:
				{
					/*
					 * Before upload.
					 */
					this.setupUIBeforeSending();

					break;
				}
			case Connecting:
				{
					/*
					 * Before upload.
					 */
					if (hasError)
						infoText = ConnectingErrorText;
					else
						infoText = ConnectingText;
					
					// The shared setup shows the OK icon; the next line replaces it with the
					// upload icon for this step.
					this.setupUIBeforeSending();

					this._gauge.setImageDrawable(this._gaugeDrawables[IconUploadIndex]);

					break;
				}
			case Sending:
				{
					/*
					 * In progress state.
					 */
					infoText = UploadingText;
					// The reported progress is passed to the bar unchanged; only this step updates
					// the bar.
					this._progress.setProgress(emergencyDispatchStepInfo.getProgress());

					break;
				}
			case Finished:
				{
					infoText = FinishedText;
					
					this.setupUIAfterSuccesfulUpload();

					break;
				}
			// Only sets the text. The error layout is applied below, and only when the step
			// carries the error flag.
			case Error:
				{
					infoText = UploadErrorText;
					
					break;
				}
			case Cancelled:
				{
					infoText = CancelledText;

					this.setupUIAfterError();
					
					break;
				}
			default:
				break;
		}

		// Runs after the switch so that any step flagged with an error ends in the error layout.
		// For example, a failed Connecting step keeps ConnectingErrorText but replaces the upload
		// icon and hides the progress panel set above.
		if (hasError)
			this.setupUIAfterError();

		this._infoText.setText(infoText);
	}
	
	/**
	 * Shows the action button as a retry button, which _clickListener acts on because of the
	 * OnError state, and allows back navigation again.
	 */
	private void setupUIAfterError()
	{
		/*
		 * Error state.
		 */
		this._viewState = SynchViewState.OnError;
		
		this._gauge.setImageDrawable(this._gaugeDrawables[IconErrorIndex]);

		this._synchButton.setVisibility(View.VISIBLE);
		this._synchButton.setTextValue(TryAgainText);

		this._progressBarPanel.setVisibility(View.GONE);

		this.setShowHomeBackActionBarButton(true);
	}
	
	/**
	 * The action button reads OK and, since the state is not OnError, closes the window when
	 * pressed.
	 */
	private void setupUIAfterSuccesfulUpload()
	{
		/*
		 * After replication state.
		 */
		this._viewState = SynchViewState.After;
		
		this._gauge.setImageDrawable(this._gaugeDrawables[IconOkIndex]);

		this._synchButton.setVisibility(View.VISIBLE);
		this._synchButton.setTextValue(OkText);

		this._progressBarPanel.setVisibility(View.GONE);

		this.setShowHomeBackActionBarButton(true);
	}
	
	/**
	 * Hides the action button and shows the progress panel; the back button is left as it was.
	 */
	private void setupUIBeforeSending()
	{
		/*
		 * Before replication state.
		 */
		this._viewState = SynchViewState.After;
		
		this._gauge.setImageDrawable(this._gaugeDrawables[IconOkIndex]);

		this._synchButton.setVisibility(View.GONE);
		this._synchButton.setTextValue(OkText);

		this._progressBarPanel.setVisibility(View.VISIBLE);
	}
	
	private void setupUIDuringFileGeneration()
	{
		/*
		 * Onscreen content preparation, state while loading.
		 */
		this._viewState = SynchViewState.Before;
		
		this._gauge.setImageDrawable(this._gaugeDrawables[IconNormalIndex]);
		
		this._synchButton.setVisibility(View.GONE);
		this._synchButton.setTextValue(OkText);

		// INVISIBLE keeps the panel's space in the layout, so the screen does not shift when
		// sending makes it visible. The other layouts use GONE.
		this._progressBarPanel.setVisibility(View.INVISIBLE);

		this._infoText.setText(GenerateFileText);
		
		this.setShowHomeBackActionBarButton(false);
	}
	
	private void startDispatch()
			throws Exception
	{
		// A new task starts when there is none, or the previous one was cancelled or has ended (a
		// retry after an error). The cancel button clears the field.
		if (this._emergencyDispatchTask == null || this._emergencyDispatchTask.isCancelled()
				|| this._emergencyDispatchTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			// Fetched again on each start, so a retry receives fresh container data while the
			// container object itself is cached.
			EntityData fileGeneratorContainerData = EmergencyDispatchManager.getInstance()
					.getFileGeneratorContainerData(this.getContainerId());

			this._emergencyDispatchTask = new EmergencyDispatchTask(this.getFileGeneratorContainer(),
					fileGeneratorContainerData, this._onEmergencyDispatchStepChanged);
			this._emergencyDispatchTask.execute();

			// Resets the screen, so a retry from the error layout hides the retry button and shows
			// the generation text again.
			this.setupUIDuringFileGeneration();

			this.setShowHomeBackActionBarButton(false);
		}
	}

	/**
	 * Forwards each step report to handleEmergencyDispatchStepChanged.
	 */
	private OnEmergencyDispatchStepChanged _onEmergencyDispatchStepChanged = new OnEmergencyDispatchStepChanged()
	{
		@Override
		public void onChanged(EmergencyDispatchStepInfo emergencyDispatchStepInfo)
		{
			handleEmergencyDispatchStepChanged(emergencyDispatchStepInfo);
		}
	};
	
	private final View.OnClickListener _clickListener = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View v)
		{
			try
			{
				// In the error layout the button restarts the dispatch. In every other state it
				// closes the window, which also reports the outcome.
				if (_viewState == SynchViewState.OnError)
					startDispatch();
				else
					finish();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
}
