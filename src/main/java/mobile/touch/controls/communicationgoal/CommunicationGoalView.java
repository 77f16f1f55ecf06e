/*
 * Shows a communication's goals as up to two stacked panels made by GoalPanelBuilder: a
 * planned-goals panel and, in some states, an additional-goals panel. setCommunicationEntity
 * stores the entity and asks the repository whether any goal is available. If none is, the view is
 * hidden; otherwise it registers observers so that status, approval or party-role changes rebuild
 * the panels. Each rebuild first works out visibility, edit and append flags from the entity
 * state, its status markers and the current user's party-role ids, and then makes new builders.
 * Validation reports an error when goals are mandatory but none exist, and onError moves focus
 * here and fires an append listener.
 */
package mobile.touch.controls.communicationgoal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.ApplicationContext;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.ControlExtension;
import zallatia.controls.Panel;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.communication.CommunicationGoalRepository;

import neon.core.R;

public class CommunicationGoalView extends Panel implements IValidationInfoSupport, IControlExtensionSupport
{
    /**
     * When setContainerId is given this value, canModifyGoalOutsideCommunicationExecution returns
     * true without asking the entity.
     */
    private final static int CommunicationGoalEditDialogContainerId = 523;
    /**
     * Resolved once, when the class is initialized, through the Dictionary singleton.
     */
    private final static String ControlRequirementErrorMessage = Dictionary.getInstance()
            .translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);
    private ControlExtension _controlExtension;
    private Communication _communication;
    private int _containerId;
    private boolean _isAddtionalVisible;
    private boolean _isPlannedVisible;
    private boolean _isPlannedEditable;
    private boolean _isPlannedAppendable;
    private boolean _isAddtionalEditable;
    private boolean _isAddtionalAppendable;
    /**
     * Holds the builder invalidateView made last: the additional one when that panel is visible,
     * otherwise the planned one. getValidationInfo and onError act on it, and it stays null until
     * the first rebuild.
     */
    private GoalPanelBuilder _builder;

    private boolean _defaultSortEnabled;

    /**
     * The append listener and the view it is called with, both taken from the additional panel's
     * builder; onError uses these before _builder's own listener.
     */
    private View.OnClickListener _appendOnClickListener;
    private View _appendView;

    /**
     * Starts true, so initialize applies the see-through look; it is also passed to every builder.
     */
    private boolean _invisible = true;

    /**
     * All three observers only rebuild the panels, and they are registered only when
     * setCommunicationEntity finds an available goal.
     */
    private OnValueChange _statusChangeObserver = new OnValueChange()
    {
        @Override
        public void changed() throws Exception
        {
            CommunicationGoalView.this.handleValueChanged();
        }
    };

    private OnValueChange _isApprovedChangeObserver = new OnValueChange()
    {
        @Override
        public void changed() throws Exception
        {
            CommunicationGoalView.this.handleValueChanged();
        }
    };

    private OnValueChange _partyRoleChangeObserver = new OnValueChange()
    {
        @Override
        public void changed() throws Exception
        {
            CommunicationGoalView.this.handleValueChanged();
        }
    };

    /**
     * Copied from the entity's mandatory flag in specifyBehaviour and passed only to the planned
     * panel's builder.
     */
    private boolean _isRequired;

    public CommunicationGoalView(Context context)
    {
        super(context);
        this.initialize(context);
    }

    public CommunicationGoalView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initialize(context);
    }

    @Override
    public void afterLostFocus()
    {

    }

    @Override public IControlExtension getControlExtension()
    {
        return _controlExtension;
    }

    @Override public String getLabelText()
    {
        return _controlExtension.getLabelText();
    }

    @Override public void setLabelText(final String value)
    {

    }

    @Override public String getNotificationInfo()
    {
        return _controlExtension.getNotificationInfo();
    }

    @Override public void setNotificationInfo(final String value)
    {

    }

    /**
     * Returns an empty list unless the view is visible, a communication is set and goals are
     * mandatory. In that case it returns one CommunicationGoalList entry: a blank ValidationInfo
     * when any goal exists, or, when none does, an Error one, after also marking the last
     * builder's background as invalid.
     */
    @Override @NonNull public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> propertyValidationList = new ArrayList<>();
        if (isVisible() && _communication != null && (_communication.getCommunicationGoalIsMandatory()))
        {
            PropertyValidation propertyValidation = new PropertyValidation();
            propertyValidation.setPropertyName("CommunicationGoalList");
            List<ValidationInfo> validationInfoCollection = propertyValidation.getValidationInfoCollection();
            boolean propertyValue = _communication.hasAnyCommunicationGoal();
            ValidationInfo info;
            if (propertyValue)
                info = new ValidationInfo();
            else
            {
                info = new ValidationInfo();
                info.setMessage(ControlRequirementErrorMessage);
                info.setValidationType(ValidationType.Error);
                if (_builder != null)
                    _builder.setIsInvalidateBackground();
            }
            validationInfoCollection.add(info);
            propertyValidationList.add(propertyValidation);
        }
        return propertyValidationList;
    }

    @Override public IControl getValidationView()
    {
        return _controlExtension.getValidationView();
    }

    @Override public void setValidationView(final IControl value)
    {

    }

    public boolean isDefaultSortEnabled()
    {
        return _defaultSortEnabled;
    }

    public void setDefaultSortEnabled(boolean defaultSortEnabled)
    {
        this._defaultSortEnabled = defaultSortEnabled;
    }

    @Override public boolean isDialogMode()
    {
        return _controlExtension.isDialogMode();
    }

    @Override public void setDialogMode(boolean dialogMode)
    {

    }

    @Override public boolean isHideValidation()
    {
        return _controlExtension.isHideValidation();
    }

    @Override public void setHideValidation(boolean hideValidation)
    {

    }

    @Override public boolean isRequired()
    {
        return _controlExtension.isRequired();
    }

    @Override public void setRequired(boolean required)
    {

    }

    @Override public void onError(Object o) throws Exception {
        // Make this view and its grandparent focusable so that focus can land on this view.
        final ViewParent viewParent = this.getParent();
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        if (viewParent != null)
        {
            // Focus ends on the grandparent when there is one, because it asks for focus after
            // this view does.
            final View parent = (View)viewParent.getParent();
            if (parent != null)
            {
                parent.setFocusableInTouchMode(true);
                parent.requestFocus();
            }
        }
        // After moving focus, fires the additional panel's captured append listener if there is
        // one, else the last builder's listener, called with this view.
        if (_appendOnClickListener != null)
        {
            _appendOnClickListener.onClick(_appendView);
        }
        else
        {
            if (_builder != null)
            {
                View.OnClickListener clickListener = _builder.getAppendOnClickListener();
                if(clickListener != null)
                    clickListener.onClick(this);
            }
        }
    }

    /**
     * The repository check runs on every call, and observers are attached only when it passes, so
     * a communication with no available goal leaves the view GONE and entity changes never rebuild
     * it.
     */
    public void setCommunicationEntity(Communication entity) throws Exception
    {
        _communication = entity;
        boolean isAnyAvailableGoal = this.isAnyAvailableGoal();
        if(isAnyAvailableGoal)
        {
            _communication.setStatusChangeObserver(_statusChangeObserver);
            _communication.setIsApprovedChangeObserver(_isApprovedChangeObserver);
            _communication.setPartyRoleChangeObserver(_partyRoleChangeObserver);
            this.invalidateView();
            this.setVisibility(VISIBLE);
        }
        else
            this.setVisibility(GONE);
    }

    /**
     * Must be set before setCommunicationEntity, because the rebuild that call starts reads this
     * id.
     */
    public void setContainerId(int containerId)
    {
        _containerId = containerId;
    }

    @Override public void setEnableValidation(boolean enableValidation)
    {

    }

    @Override public void setHardRequired(Boolean hardRequired)
    {

    }

    /**
     * Stores the flag for builders made later and changes the background at once: none when
     * invisible, the dock drawable otherwise. Panels already built keep the old flag until the
     * next rebuild.
     */
    public void setInvisibleBackground(boolean invisible)
    {
        _invisible = invisible;
        if (invisible)
        {
            this.setupInivisibleBackgroundLook();
        }
        else
        {
            this.setupVisibleBackgroundLook();
        }
    }

    @Override public void setOnControlValidation(OnControlValidation onControlValidation)
    {

    }

    @Override public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {

    }

    protected void handleValueChanged() throws Exception
    {
        this.invalidateView();
    }

    /**
     * Example: with _containerId 523 this returns true for any entity; any other id falls back to
     * the entity's UI flag.
     */
    private boolean canModifyGoalOutsideCommunicationExecution(Communication entity) throws Exception
    {
        if(_containerId == CommunicationGoalEditDialogContainerId)
            return true;

        return entity.getUICanModifyGoalOutsideCommunicationExecution();
    }

    /**
     * Called from both constructors; setInvisibleBackground runs before _controlExtension exists,
     * which works because it only changes the background.
     */
    private void initialize(Context context)
    {
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setOrientation(VERTICAL);
        this.setInvisibleBackground(_invisible);
        _controlExtension = new ControlExtension(context, this);
    }

    /**
     * Needs _communication to be set, since specifyBehaviour uses it. Removes every child and the
     * captured append state before rebuilding, so no old panel or listener is kept after a change.
     */
    private void invalidateView() throws Exception
    {
        this.specifyBehaviour(_communication);

        this.removeAllViews();
        _appendOnClickListener = null;
        _appendView = null;

        if (_isPlannedVisible)
        {
            _builder = new GoalPanelBuilder(this.getContext(), _communication, GoalPanelBuilder.GoalType.Planned, _isPlannedEditable, _isPlannedAppendable, _defaultSortEnabled, _invisible, _isRequired);
            View planned = _builder.build();
            if(planned != null)
            {
                this.addView(planned);
                _controlExtension.setLabelText(_builder.getLabelText());
            }
        }

        if (_isAddtionalVisible)
        {
            // The additional panel is always built as not required; only the planned panel gets
            // _isRequired.
            _builder = new GoalPanelBuilder(this.getContext(), _communication, GoalPanelBuilder.GoalType.Addtional, _isAddtionalEditable, _isAddtionalAppendable, _defaultSortEnabled, _invisible, false);
            View addtional = _builder.build();
            // Captured from the current additional panel on each rebuild; cleared above beforehand.
            if (_appendOnClickListener == null)
            {
                _appendOnClickListener = _builder.getAppendOnClickListener();
                _appendView = addtional;
            }
            // The append listener is captured even when build returns null, and then _appendView
            // is null as well.
            if (addtional != null)
                this.addView(addtional);
        }
    }

    private boolean isAnyAvailableGoal() throws Exception
    {
        // Asks a new repository whether the entity's communication definition offers any goal.
        CommunicationGoalRepository communicationGoalRepository = new CommunicationGoalRepository(null);
        Integer communicationDefinitionId = _communication.getCommunicationDefinitionId();
        return communicationGoalRepository.isAnyAvailableGoal(_communication, communicationDefinitionId);
    }

    private void setupInivisibleBackgroundLook()
    {
        this.setBackground(null);
    }

    private void setupVisibleBackgroundLook()
    {
        this.setBackgroundResource(R.drawable.dock);
    }

    /**
     * Sets the six panel flags from three cases, checked in order, so exactly one of them applies.
     */
    private void specifyBehaviour(Communication entity) throws Exception
    {
        boolean isNew = entity.getState() == EntityState.New;
        boolean isApproved = entity.isApproved();
        boolean wasStatusChange = entity.wasStatusChange();
        List<StatusMarkerDefinition> statusMarker = entity.getStatusMarker();

        boolean isExecuted  = statusMarker.contains(StatusMarkerDefinition.Executed);
        boolean isNotRealized = statusMarker.contains(StatusMarkerDefinition.NotRelized);
        boolean isRejected = statusMarker.contains(StatusMarkerDefinition.Rejected);

        // True when none of the Executed, NotRelized or Rejected markers is present; otherwise
        // true only for Executed together with a status change. Example: markers [Rejected] give
        // false, [Executed] with wasStatusChange gives true.
        boolean isNewRealization =  isExecuted || isNotRealized || isRejected  ? isExecuted && wasStatusChange : true;
        boolean isNotNewRealization =  isExecuted || isNotRealized || isRejected  ? isExecuted && wasStatusChange : true;

        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        Integer creatorId = entity.getCreatorPartyRoleId();
        Integer ownerId = entity.getOwnerPartyRoleId();

        // Appending needs the user to be the creator or the owner; editing needs the owner plus
        // the permission to modify outside execution. The user id must not be null, because equals
        // is called on it.
        boolean canBeAppendable = userId.equals(creatorId) || userId.equals(ownerId);
        boolean canBeEditable = userId.equals(ownerId) && this.canModifyGoalOutsideCommunicationExecution(entity);

        _isRequired = entity.getCommunicationGoalIsMandatory();

        // New or unapproved: only the planned panel is shown, and it is editable and appendable as
        // the user's rights allow.
        if((isNew || !isApproved) && isNewRealization)
        {
            //  Możliwość dodawania tematów rozmowy bez wskazania realizacj.
            _isPlannedVisible = true;
            _isPlannedEditable = canBeEditable;
            _isPlannedAppendable = canBeAppendable;
            _isAddtionalVisible = false;
            _isAddtionalEditable = false;
            _isAddtionalAppendable = false;
        }
        else if(!isNew && isApproved && isNotNewRealization)
        {
            //  Możliwość dodawania tematów rozmowy z wskazaniem realizacji
            _isPlannedVisible = true;
            _isPlannedEditable = canBeEditable;
            _isPlannedAppendable = false;
            _isAddtionalVisible = true;
            _isAddtionalEditable = canBeEditable;
            _isAddtionalAppendable = canBeAppendable;
        }
        else
        {
            // Any other state is read-only, and the additional panel shows only if the entity
            // already has additional goals. Example: an approved communication marked Rejected
            // ends up here.
            boolean addtionalVisible = entity.isAnyAddtionalGoal();

            _isPlannedVisible = true;
            _isPlannedEditable = false;
            _isPlannedAppendable = false;
            _isAddtionalVisible = addtionalVisible;
            _isAddtionalEditable = false;
            _isAddtionalAppendable = false;
        }
    }
}
