/*
 * Keeps the read state and reading-time log of the message shown on a details screen in step with
 * what the user does. The constructor finds the Message in the container component's static data
 * and caches its time log and status, so that data must already be present when the extension is
 * built. Leaving the screen by the back button or the home menu item stamps an end time on the
 * log, stores the computed reading time, adds it to the status total and persists the status.
 * After the children exist, a menu item is wired to mark the message as not read.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnHomeMenuItemClicked;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.menu.MenuItem;

import java.util.List;

import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.message.Message;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.message.UserMessageStatus;

/**
 * Component extension for message details.
 */
public class MessageDetailsExtension extends BaseComponentCustomExtension
{
    /**
     * Id of the child component holding the mark-as-not-read menu item, looked up in the container
     * after children are initialized.
     */
    private static final int MarkMessageAsNotReadedMenuItemId = 43847;
    private static final Entity MessageEntity = EntityType.Message.getEntity();

    /**
     * Both objects are cached once in the constructor from the same Message, and later handlers
     * change and persist these same instances.
     */
    private UserActivityTimeLog _userMessageTimeLog;
    private UserMessageStatus _userMessageStatus;

    private MenuItem _markMessageAsNotReaded;

    public MessageDetailsExtension(IComponent component) throws LibraryException
    {
        super(component);
        _userMessageTimeLog = findUserMessageTimeLogEntity();
        _userMessageStatus = findUserMessageStatusEntity();

        final ContainerActivity activity = (ContainerActivity)_component.getActivity();
        // The back-button handler and the home handler run the same save sequence, the time log
        // first and then the status, before returning false.
        activity.setOnBackButtonPressed(new OnBackButtonPressed()
        {
            @Override
            public boolean pressed() throws Exception
            {
                setMessageReadingEndDate();
                modifyUserMessageStatus();
                return false;
            }
        });

        activity.setOnHomeMenuItemClicked(new OnHomeMenuItemClicked()
		{
			@Override
			public boolean clicked() throws Exception
			{
			    setMessageReadingEndDate();
			    modifyUserMessageStatus();
				return false;
			}
		});
    }

    @Override
    public void afterAction(EntityData startingEntityData, int actionTypeId) throws Exception
    {

    }

    @Override
    public void afterInitialization()
            throws Exception
    {

    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        if(_component != null)
        {
            // Looks up the child component by its fixed id and takes the control object behind
            // that child's mediator.
            ComponentObjectMediator markMessageAsNotReadedMediator = _component.getContainer()
                    .getOriginalComponent(MarkMessageAsNotReadedMenuItemId).getComponentObjectMediator();
            _markMessageAsNotReaded = (MenuItem)markMessageAsNotReadedMediator.getObject();
            
            if(_markMessageAsNotReaded != null)
            {                 
                _markMessageAsNotReaded.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // onClick cannot throw checked exceptions, so any failure while saving is
                        // passed to the shared exception handler.
                        try
                        {
                            markMessageAsNotReaded();
                        }
                        catch(Exception ex)
                        {
                            ExceptionHandler.handleException(ex);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        return null;
    }
    
    @Override
    public boolean isReplaceAction(int actionTypeId) 
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData startingEntityData, int actionTypeId) 
    { 
        
    } 
    
    @Override
    public void beforeOnActionsDone(List<Integer> listOnActionsDoneForIds) throws Exception
    {
        
    }

    @Override
    public void beforeAction(EntityData startingEntityData, Action action) throws Exception
    {

    }

    
    private EntityData findEntityData()
            throws LibraryException
    {
        // Reads the static data of the container component, not of this component.
        final EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        return componentData;
    }

    private UserMessageStatus findUserMessageStatusEntity() throws LibraryException
    {
        final Message message = getMessage();
        return message.getUserMessageStatus();
    }

    private UserActivityTimeLog findUserMessageTimeLogEntity()
        throws LibraryException
    {
        final Message message = getMessage();
        return message.getUserMessageTimeLog();
    }

    private Message getMessage()
        throws LibraryException
    {
        final EntityData entityData = findEntityData();
        // Takes only the first Message element; getMessage runs twice in the constructor, once for
        // each cached object.
        final Message message = (Message)entityData.getFirstElement(MessageEntity);
        return message;
    }

    private void markMessageAsNotReaded() throws Exception
    {
        // Clears the read flag, disables the menu item so it cannot be used again on this screen,
        // then saves the status.
        _userMessageStatus.setIsRead(0);
        _markMessageAsNotReaded.setEnabled(false);
        modifyUserMessageStatus();
    }

    private void modifyUserMessageStatus() throws Exception
    {
        _userMessageStatus.persist();
    }

    private void setMessageReadingEndDate()
        throws Exception
    {
        // Without a time log nothing is written, and the status total is not updated either.
        if (_userMessageTimeLog != null)
        {
            // Milliseconds are dropped from the end time before the activity time is calculated
            // from the log.
            final Date endDate = DateCalculator.getCurrentTimeWithoutMilliseconds();
            _userMessageTimeLog.setEndDate(endDate);
            final Integer messageReadingTime = _userMessageTimeLog.calculateActivityTime();
            _userMessageTimeLog.setActivityTime(messageReadingTime);
            _userMessageTimeLog.persist();
            // The status total grows by the same value that was just stored on the log, and then
            // the status is persisted.
            _userMessageStatus.updateTotalTimeSpent(messageReadingTime);
            modifyUserMessageStatus();
        }
    }
}
