/*
 * Wraps the wizard's save handler so that an activity modification from the container's static
 * data gets an extra check and is applied before saving continues. If the check fails, the save
 * button is re-enabled and nothing else happens. If it passes, use() is called; when the
 * modification asks for its list of customers without audit communications, a non-cancelable
 * dialog shows them as bullets and its Close button runs the original save handler. Otherwise the
 * original handler runs at once.
 */
package mobile.touch.component.extension;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.View;

import zallatia.common.CustomColor;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.ScrollPanel;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.Wizard;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.activity.ActivityModification;

public class CreateAuditCommunicationsWizardExtension extends BaseComponentCustomExtension
{
	private static final Entity ActivityModificationEntity = EntityType.ActivityModification.getEntity();
	
	private static final String AuditLackCustomerListMessage = Dictionary.getInstance().translate(
			"8883af0b-eee5-4079-90af-ac2b0022a1ce", 
			"Lista klientów, dla których nie wygenerowano komunikacji kontrolnych:", ContextType.UserMessage);
			
	private static final String CloseMessage = Dictionary.getInstance().translate("d188ac2e-3896-4a6b-94ee-bc284c2c2355", 
			"Zamknij", ContextType.UserMessage);                                                                                           

	private static final String InformationMessage = Dictionary.getInstance().translate("c1e36d06-cb78-47cf-a37f-245d55219fdc",
			"Informacja", ContextType.UserMessage);

	/**
	 * Padding and bullet gap are scaled once from base lengths of 10 and 6 through DisplayMeasure.
	 */
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int BulletGapWidth = DisplayMeasure.getInstance().scalePixelLength(6);
	
	private static final String NewLine = "\n";
	
	private ActivityModification _activityModification;
	private boolean _isInitialized = false;
	private Wizard _control;
	/**
	 * The wizard's save handler captured before the wrapper replaces it. When it is null, saving
	 * stops after use() on both paths.
	 */
	private OnSaveClicked _originalOnSaveClicked = null;

	
	private OnClickListener _actionButtonListener = new OnClickListener() 
	{
		@Override
		public boolean onClick(View v) throws Exception
		{
			// Close resumes the save that was deferred while the customer list was shown.
			if(_originalOnSaveClicked != null)
				_originalOnSaveClicked.saveClicked();

			return true;
		}
	};
	
	public CreateAuditCommunicationsWizardExtension(IComponent component) 
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData currentData, int actionTypeId) throws Exception 
	{
		
	}

	@Override
	public void afterInitialization() throws Exception 
	{
		// The flag stops a repeated call from wrapping the handler again, which would capture the
		// wrapper itself as the original.
		if(_component != null && !_isInitialized)
		{
			_isInitialized = true;
			
			EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
			_activityModification = (ActivityModification) staticData.getFirstElement(ActivityModificationEntity);
			
			
			ComponentObjectMediator mediator = _component.getComponentObjectMediator();
	        _control = (Wizard)mediator.getObject();
			// Captured before setOnSaveClicked replaces it, so the wrapper can still delegate to
			// it.
			_originalOnSaveClicked = _control.getOnSaveClicked();
			
			_control.setOnSaveClicked(new OnSaveClicked()
	    	{				
				@Override
				public void saveClicked() throws Exception 
				{
					if(_activityModification.beforeSaveExtraValidation())
					{
						_activityModification.use();
						
						// The value 1 means the customer list is shown first and saving waits for
						// Close; any other value continues the save immediately.
						if(_activityModification.getUIShowAuditLackCustomerList() == 1)
						{
							CharSequence message = prepareMessage(_activityModification.getAuditLackCustomerList());
							showDialog(message);
						}
						else if(_originalOnSaveClicked != null)
						{
							_originalOnSaveClicked.saveClicked();
						}
					}
					else
					{	
						// When the extra validation fails, the save button is enabled again so the
						// save can be retried.
						_control.setSaveButtonEnabledAfterSave(true);
					}
				}
			});
		}
	}

	@Override
	public void afterInitializeChildren() throws Exception 
	{
		
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception 
	{
		
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData customerData) throws Exception 
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData currentData, Action action) throws Exception 
	{
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> additionalActionIds) throws Exception 
	{
		
	}
	
	@Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData currentData, int actionTypeId)
    {
        
    }
    
    
    
    
    /***     own methods     ***/
    
    private CharSequence prepareMessage(List<String> _auditLackCustomerList)
	{
    	// Starts with the heading on its own line, then adds each customer name as its own line
    	// with a BulletSpan covering the name and its newline. Names A and B give the heading
    	// followed by bulleted lines A and B. An empty list leaves only the heading.
    	SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(AuditLackCustomerListMessage);
    	spannableBuilder.append(NewLine);
    	
    	for(String str : _auditLackCustomerList)
    	{
    		SpannableStringBuilder spannableOption = new SpannableStringBuilder();
    		spannableOption.append(str);
    		spannableOption.append(NewLine);
    		
    		BulletSpan bulletSpan = new BulletSpan(BulletGapWidth);
    		spannableOption.setSpan(bulletSpan, 0, spannableOption.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		
    		spannableBuilder.append(spannableOption);
    	}
    	
    	return spannableBuilder;
	}
    
    
    /**
     * Shows the message in a scroll panel with Close as the action button. The cancel text is
     * cleared and the dialog is not cancelable, so Close is left, and it continues the save.
     */
    private void showDialog(CharSequence message) throws Exception 
	{
		Dialog.Builder builder = new Dialog.Builder(_control.getContext());
		builder.setActionButtonText(CloseMessage);
		builder.setActionButtonStyle(ButtonStyle.Grey);
		builder.setActionButtonListener(_actionButtonListener);
		builder.setTitle(InformationMessage);
		
		Label infoBoxMessage = new Label(_control.getContext());
		infoBoxMessage.setText(message);
		infoBoxMessage.setTextColor(CustomColor.LABEL_TEXT_COLOR);
		infoBoxMessage.setPadding(Padding, Padding, Padding, Padding);
		infoBoxMessage.setEllipsize(TextUtils.TruncateAt.END);
		
        ScrollPanel scrollPanel = new ScrollPanel(_control.getContext());
        scrollPanel.addView(infoBoxMessage);
        builder.setContentView(scrollPanel);
        
        Dialog dialog = builder.create();
        dialog.setCancelButtonText(null);
		dialog.enableHardwareButtonsEventsForwarding(false);
		dialog.setCancelable(false);
		dialog.show();
	}
    
}
