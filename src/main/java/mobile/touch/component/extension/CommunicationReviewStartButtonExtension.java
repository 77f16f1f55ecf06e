/*
 * Puts a gate in front of a button's existing click handler, using the Communication read from the
 * container's static data when the extension is built. afterInitialization stores the button's
 * current listener and installs its own listener, which sends each click through
 * handleButtonClick. A click on a non-review communication can fail the audit check and show a
 * message dialog instead. It can also start a geolocation job whose _gpsJobComplete callback runs
 * the stored listener later. Otherwise the stored listener runs at once. The _wasClickButton flag
 * is shared between the click path and the callback, and a window-visibility hook shows or hides a
 * restriction panel.
 */
package mobile.touch.component.extension;

import android.app.Activity;
import android.view.View;

import zallatia.common.GpsJobComplete;
import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.Component;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Panel;
import zallatia.controls.buttons.Button;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.events.OnSingleClickListener;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.communication.CommunicationExecutionRepository;

import neon.core.component.NeoNComponentObjectMediator;

public class CommunicationReviewStartButtonExtension
        extends BaseComponentCustomExtension
{
    /**
     * Text for the dialog shown when the audit check fails, translated once when the class loads.
     */
    private static final String AuditedCommunicationLackMessage = Dictionary.getInstance().translate("3e3cd2c9-7087-470a-9315-dde47f260845", "Brak komunikacji, którą można kontrolować.", ContextType.UserMessage);

    /**
     * Entity key used to pick the Communication out of the container's static component data.
     */
    private static final Entity CommunicationEntity = EntityType.Communication.getEntity();

    private static final String DescriptionTitle = Dictionary.getInstance().translate("9e745233-88c0-4b0b-b799-5cd0606301c3", "Informacja", ContextType.UserMessage);

    private static final String OkText = Dictionary.getInstance().translate("f8a4ab14-ec97-4abd-abe1-ab213a8867bd","OK", ContextType.UserMessage);
    
    /**
     * Id of the container component whose Panel follows the communication's restriction flag; it
     * is looked up in afterInitialization.
     */
    private static final Integer _restrictionButtonPanel = 75890;

    /**
     * Set once in the constructor and may be null; with no communication every check is skipped,
     * so clicks go straight to the stored listener and the restriction panel stays hidden.
     */
    private Communication _communication;

    private zallatia.controls.Panel _panelRestrictionButton;

    /**
     * Created on the first audit lookup and reused for later clicks.
     */
    private CommunicationExecutionRepository _communicationExecutionRepository;

    private zallatia.controls.buttons.Button _control;
    
    /**
     * Makes the listener swap happen once; a second swap would store this extension's own listener
     * as the original, and a click would then call itself.
     */
    private boolean _extensionInitialized;

    /**
     * Built on the first failed check and shown again on later ones.
     */
    private MessageDialog _messageDialog;

    /**
     * Listener the button had before this extension replaced it; it runs after the checks pass,
     * either directly or from _gpsJobComplete.
     */
    private View.OnClickListener _originalOnClickListener;

    /**
     * Set once a geolocation job has started. While it is true, clicks are ignored. complete(),
     * terminate() or an exception during click handling clears it here.
     */
    private boolean _wasClickButton;

    /**
     * Passed to executeGeolocalize; complete() hands the stored listener's work to the UI thread,
     * and terminate() only re-enables clicks.
     */
    private GpsJobComplete _gpsJobComplete = new GpsJobComplete()
    {
        @Override
        public void complete() throws Exception
        {
            // The work is posted with runOnUiThread, so the component's context must be an
            // Activity for the cast below to succeed.
            Runnable runOnUiThread = new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before the stored listener runs, so the button accepts clicks again
                    // even if that listener throws.
                    _wasClickButton = false;

                    if (_originalOnClickListener != null)
                    {
                        // Both branches pass a null view, unlike the direct path in
                        // handleButtonClick, so a stored listener reached through geolocation must
                        // not rely on its view argument.
                        if (_originalOnClickListener instanceof OnSingleClickListener)
                        {
                            ((OnSingleClickListener) _originalOnClickListener).onSingleClick(null);
                        }
                        else
                        {
                            _originalOnClickListener.onClick(null);
                        }
                    }
                }
            };

            ((Activity) _component.getContext()).runOnUiThread(runOnUiThread);
        }

        // The flag stays set here, so clicks are still ignored until complete() or terminate()
        // arrives.
        @Override
        public void continueInBackground() throws Exception
        {
        }

        @Override
        public void terminate() throws Exception
        {
            _wasClickButton = false;
        }
    };

    /**
     * Exceptions from the click path are caught here and sent to ExceptionHandler, so they do not
     * reach the view system.
     */
    private View.OnClickListener _onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                handleButtonClick(view);
            }
            catch (Exception ex)
            {
                _wasClickButton = false;

                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * The communication is looked up during construction, so the container and its static data
     * must already exist at that point.
     */
    public CommunicationReviewStartButtonExtension(IComponent component) throws LibraryException
    {
        super(component);

        this.findCommunicationEntity();
    }

    @Override
    public void afterAction(final EntityData componentData, int actionId) throws Exception {}

    @Override
    public void afterInitialization() throws Exception
    {
        // A null component leaves the button untouched.
        if (_component != null && !_extensionInitialized)
        {
            _extensionInitialized = true;

            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

            if (componentObjectMediator != null)
            {
                // The mediator's object must be a Button, or this cast fails.
                _control = (zallatia.controls.buttons.Button)componentObjectMediator.getObject();

                if (_control != null)
                {
                    // The current listener is read before the replacement is set; in the other
                    // order it would be lost.
                    _originalOnClickListener = _control.getOnClickListener();

                    _control.setOnClickListener(_onClickListener);

                    // Without a component of that id in the container, the panel reference stays
                    // null and the visibility hook skips the panel.
                    final Component component = (Component) _component.getContainer().getOriginalComponent(this._restrictionButtonPanel);
                    this._panelRestrictionButton = component != null ? (Panel) component.getComponentObjectMediator().getObject() : null;

                    // Each time the window becomes visible, rule values are refreshed and the
                    // panel is shown only when a communication exists and its restriction value is
                    // 1; for example, a value of 0 hides it.
                    _control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
                    {
                        @Override
                        public void windowVisibilityChanged(boolean visible) throws Exception
                        {
                            if (visible)
                            {
                                ((NeoNComponentObjectMediator) componentObjectMediator).refreshRuleValues();
                                if (_panelRestrictionButton != null)
                                {
                                    _panelRestrictionButton
                                            .setVisible(_communication != null && _communication.getUIDisplayCommunicationRestriction() == 1);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception {}

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entity) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action) throws Exception {}

    @Override
    public void beforeOnActionsDone(List<Integer> allActionsId) throws Exception {}

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionId) {}

    /**
     * Reads the first Communication element from the container component's static data; if there
     * is none the field is null.
     */
    private void findCommunicationEntity() throws LibraryException
    {
        EntityData containerStaticComponentData = _component.
                getContainer().getContainerComponent().getStaticComponentData();

        _communication = (Communication) containerStaticComponentData.getFirstElement(CommunicationEntity);
    }

    /**
     * For example, a non-review communication with stereotype 5, audited user 12 and no audited
     * communication id queries the repository with its definition id, 12 and its party role. A
     * null result sets isEnable to false, shows the dialog and skips the stored listener.
     */
    private void handleButtonClick(View view) throws Exception
    {
        boolean isBlockGeolocalizeTask = false;

        // While a geolocation job is pending, the click does nothing at all: no dialog and no
        // listener.
        if (!_wasClickButton)
        {
            boolean isEnable = true;

            if (_communication != null)
            {
                // Review communications skip the audit and geolocation checks and go straight to
                // the stored listener.
                if (!_communication.isReview())
                {
                    CommunicationDefinition communicationDefinition = _communication.getCommunicationDefinition();

                    // Stereotype 5 requires an audited user and an audited communication
                    if (communicationDefinition.getActivityStereotypeId() == 5)
                    {
                        Integer communicationDefinitionId = communicationDefinition.getCommunicationDefinitionId();
                        Integer auditedUserId = _communication.getAuditedUserId();
                        Integer auditedCommunicationId = _communication.getAuditedCommunicationId();
                        Integer partyRoleId = _communication.getCustomerPartyRoleId();
                        // A missing audited user fails the check without querying the repository.
                        isEnable = auditedUserId != null;

                        if (isEnable && auditedCommunicationId == null)
                        {
                            if (_communicationExecutionRepository == null)
                            {
                                _communicationExecutionRepository = new CommunicationExecutionRepository(null);
                            }

                            // The repository is asked only when the communication does not already
                            // carry an audited communication id.
                            Integer communicationId = _communicationExecutionRepository.getAuditCommunicationId(communicationDefinitionId, auditedUserId, partyRoleId);

                            isEnable = communicationId != null;
                        }
                    }

                    if (isEnable)
                    {
                        Integer communicationContentDefinitionId = _communication.getCommunicationContentDefinitionId();
                        List<StatusMarkerDefinition> statusMarkerDefinitionList =
                                Communication.getCommunicationStatusMarkerList(_communication.getCommunicationStatusId(),
                                _communication.getCommunicationDefinitionId());

                        // Geolocation is tried only when no content definition is set and the
                        // status markers include neither InProgress nor Executed.
                        if (communicationContentDefinitionId == null
                                && !statusMarkerDefinitionList.contains(StatusMarkerDefinition.InProgress)
                                && !statusMarkerDefinitionList.contains(StatusMarkerDefinition.Executed))
                        {
                            if (_communication.isPossibleContentDefinition())
                            {
                                // A true result means the job started and the callback will invoke
                                // the original handler. Calling it now as well would run it twice.
                                // On false, the handler runs immediately below. The flag is set
                                // first, so a job that completes within the call clears it.
                                _wasClickButton = true;

                                if (_communication.executeGeolocalize(_component.getContext(), _gpsJobComplete))
                                {
                                    isBlockGeolocalizeTask = true;
                                }
                                else
                                {
                                    _wasClickButton = false;
                                }
                            }
                        }
                    }
                }
            }

            if (isEnable)
            {
                // When a job has started, the stored listener is skipped here and runs later from
                // _gpsJobComplete.complete().
                if (!isBlockGeolocalizeTask && _originalOnClickListener != null)
                {
                    _originalOnClickListener.onClick(view);
                }
            }
            else
            {
                this.showAuditedCommunicationLackMessage();
            }
        }
    }

    /**
     * Clicks reach this method only through the listener installed in afterInitialization, so
     * _control is always set when the dialog is first built with its context.
     */
    private void showAuditedCommunicationLackMessage() throws Exception
    {
        if (_messageDialog == null)
        {
            _messageDialog = new MessageDialog();
            _messageDialog.createDialog(_control.getContext(), DescriptionTitle, AuditedCommunicationLackMessage);
            _messageDialog.setCancelButtonText(OkText);
        }
        _messageDialog.showDialog();
    }

}
