/*
 * Shows alert, confirmation and information dialogs and blocks the calling thread until one is
 * dismissed. prepareModal finds MessageQueue.next by reflection. doModal then runs a nested loop
 * on the current thread's queue, taking and dispatching messages itself so the dialog keeps
 * working. The button and back listeners set _quitModal to end that loop and _choice to record the
 * answer, which showConfirmDialog returns. These fields belong to the instance, so one instance
 * handles one dialog at a time, and the calling thread must have a Looper.
 */
package zallatia.controls.modalDialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;

import zallatia.common.OnBackButtonPressed;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.R;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ModalDialog 
{
    private static final String ErrorTitle 			= Dictionary.getInstance().translate("45dfe314-76fa-4c05-b952-777d578544e5", "Alert", ContextType.UserMessage);
    private static final String YesText 				= Dictionary.getInstance().translate("459c5867-f207-4711-9961-f9ef9c581667", "Tak", ContextType.UserMessage);
    private static final String NoText 					= Dictionary.getInstance().translate("b9786555-db19-4300-8272-d1b4495b709d", "Nie", ContextType.UserMessage);
    private static final String OK_BUTTON 				= Dictionary.getInstance().translate("c827557a-66fc-4dc6-96a1-00feecb2742c", "OK", ContextType.UserMessage);
    private static final String InfoDialogTitle 		= Dictionary.getInstance().translate("5dd6b234-4e44-4ccb-b7e2-9f8cab93f79d", "Informacja", ContextType.UserMessage);
    /**
     * Unlike the other texts, this one is translated once per instance, not once per class.
     */
    private final String ConfirmDialogTitle = Dictionary.getInstance().translate("ecba8748-c1b9-4d81-bc19-5cdde10c4e2c", "Ostrze\u017cenie", ContextType.UserMessage);
    
	private boolean _choice;
	private boolean _quitModal;
	private MessageDialog _dialog;
	
	private OnClickListener _yesClick = new OnClickListener() {
		
		@Override
		public boolean onClick(View view) throws Exception 
		{
			_quitModal = true;
			_choice = true;
			return true;
		}
	};
	private OnClickListener _noClick = new OnClickListener() {
		
		@Override
		public boolean onClick(View view) throws Exception 
		{
			_quitModal = true;
			_choice = false;
			return true;
		}
	};
	
	/**
	 * Back counts as a No answer, and the dialog is closed here explicitly.
	 */
	private OnBackButtonPressed _backPressed = new OnBackButtonPressed() {
		
		@Override
		public boolean pressed() throws Exception {
			_quitModal = true;
			_choice = false;
			if(_dialog != null)
			{
				_dialog.closeDialog();
			}
			return true;
		}
	};

	private Method _msgQueueNextMethod;

	public void showAlertDialog(Context context, CharSequence info)
	{
		if(prepareModal())
		{
			_dialog = new MessageDialog();
			try 
			{
				_dialog.createDialog(context, ErrorTitle, info, R.drawable.error_white);
				_dialog.setCancelButtonText(OK_BUTTON);
				_dialog.setCancelButtonListener(_yesClick);
				_dialog.setOnBackButtonPressed(_backPressed);
				_dialog.setCancelButtonStyle(ButtonStyle.Blue);
				_dialog.showModalDialog();
			}
			catch (Exception e) 
			{
				// A setup failure is reported and the method returns before doModal, so the thread
				// is not blocked on a dialog that never appeared.
				ExceptionHandler.handleException(e);
				return;
			}
	
			doModal();
		}
	}
	
	public boolean showConfirmDialog(Context context, CharSequence info) throws Exception
	{
		boolean result = false;
		// If the reflective lookup fails, no dialog is shown and the answer is false.
		if(prepareModal())
		{
			// Reset so that an answer left from an earlier dialog cannot be returned.
			_choice = false;
			_dialog = new MessageDialog();
			// Unlike in the other two methods, setup exceptions here propagate to the caller.
			_dialog.createDialog(context, ConfirmDialogTitle, info);
			_dialog.setOnBackButtonPressed(_backPressed);
			_dialog.setActionButtonText(YesText);
			_dialog.setActionButtonStyle(ButtonStyle.Blue);
			_dialog.setActionButtonListener(_yesClick);
			_dialog.setCancelButtonText(NoText);
			_dialog.setCancelButtonStyle(ButtonStyle.Grey);
			_dialog.setCancelButtonListener(_noClick);
			_dialog.showModalDialog();
			doModal();
			result = _choice;
		}
		return result;
	}
	
	public void showInformationDialog(Context context, CharSequence info)
	{
		if(prepareModal())
		{
			_dialog = new MessageDialog();
			try 
			{
				_dialog.createDialog(context, InfoDialogTitle, info);
				_dialog.setCancelButtonText(OK_BUTTON);
				_dialog.setCancelButtonListener(_yesClick);
				_dialog.setOnBackButtonPressed(_backPressed);
				_dialog.setCancelButtonStyle(ButtonStyle.Blue);
				_dialog.showModalDialog();
			}
			catch (Exception e) 
			{
				ExceptionHandler.handleException(e);
				return;
			}
			doModal();
		}
	}
	
	private void doModal()
	{
		// Cleared on entry because the previous dialog's listeners left it true.
		_quitModal = false;
		MessageQueue queue = Looper.myQueue();
		while(!_quitModal)
		{
			Message msg = null;
			try 
			{
				// next() blocks until a message is due. Reflection errors are only printed and
				// leave msg null, so the loop tries again.
				msg = (Message) _msgQueueNextMethod.invoke(queue);
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e) 
			{
				e.printStackTrace();
			}
			
			if(msg != null)
			{
				Handler target = msg.getTarget();
				// A message without a target handler cannot be dispatched, so it ends the loop.
				if(target == null)
				{
					_quitModal = true;
				}
				else
				{
					// Dispatching here is what runs the listeners above, which is how a tap ends
					// the loop.
					target.dispatchMessage(msg);
				}
			}
		}
	}

	private boolean prepareModal() 
	{
		Class<?> clsMsgQueue = null;
		try
		{
			// The lookup runs on every show, and any failure returns false so the caller shows
			// nothing.
			clsMsgQueue = Class.forName("android.os.MessageQueue");
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
			return false;
		}
		try 
		{
			_msgQueueNextMethod = clsMsgQueue.getDeclaredMethod("next");
		} 
		catch (SecurityException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			return false;
		}
		// next() is not public, so access is opened here before doModal invokes it.
		_msgQueueNextMethod.setAccessible(true);
		return true;
	}
}
