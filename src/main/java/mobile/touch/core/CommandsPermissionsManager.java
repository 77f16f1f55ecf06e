/*
 * Checks whether a command or a component action may run, using the Security singleton. When the
 * action is denied, it shows the user a dialog. The dialog texts are translated once, in the
 * static initializer, through the Dictionary, by key with fallback text. Both checks return true
 * when no permission data applies.
 */
package mobile.touch.core;

import android.util.Pair;

import zallatia.common.component.Action;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.util.List;

import mobile.touch.domain.entity.permission.Security;

import neon.core.NotificationManager;

public class CommandsPermissionsManager
{
    //region Static Fields

    private static final String Title;

    private static final String NoPermissionMessage;
    private static final String NoPermissionInRange;

    //endregion

    static
    {
        // The translations are resolved when the class first loads, so the dialog texts follow the
        // dictionary language at that moment.
        Dictionary dictionary = Dictionary.getInstance();

        Title = dictionary.translate("6ca07ff9-d9f4-4d36-994e-69fd3c7d2690", "Brak uprawnień.",
                ContextType.UserMessage);

        NoPermissionMessage = dictionary.translate(
                "E964C1F9-76DC-47EE-8C46-85CD8557397E", "Nie masz uprawnień do wykonania komendy",
                ContextType.UserMessage);

        NoPermissionInRange = dictionary.translate(
                "c8cd2bb7-0771-4c8d-bd29-9228f4760e2d", "Nie masz uprawnień do wykonania komendy w zakresie:\n",
                ContextType.UserMessage);
    }

    //region Public Methods

    public static boolean checkCommandPermission(ICommand command, IComponent component)
            throws Exception
    {
        // A command without a permission scope id is allowed without any check.
        boolean result = true;

        Integer permissionScopeId = command.getPermissionScopeId();

        if (permissionScopeId != null)
        {
            String errorMessage = null;

            try
            {
                // A SecurityException is treated as denial, and its message is kept to describe
                // the scope in the dialog.
                result = Security.getInstance().checkPermissionAccess(permissionScopeId, true).isAllowed();
            }
            catch (SecurityException ex)
            {
                result = false;
                errorMessage = ex.getMessage();
            }

            // The dialog is shown whether access was refused by the result or by an exception.
            if (!result)
            {
                StringBuilder stringBuilder;

                // A non-empty exception message is appended after the in-range prefix; otherwise
                // the generic message is used. For example, an exception with message "X" gives
                // the prefix followed by "X".
                if (errorMessage != null && !errorMessage.isEmpty())
                {
                    stringBuilder = new StringBuilder(CommandsPermissionsManager.NoPermissionInRange);
                    stringBuilder.append(errorMessage);
                }
                else
                {
                    stringBuilder = new StringBuilder(CommandsPermissionsManager.NoPermissionMessage);

                }

                String message = stringBuilder.toString();

                NotificationManager.notifyUserByDialog(component.getContext(), Title, message);
            }
        }

        return result;
    }

    public static boolean checkCommandsPermission(Action action, IComponent component)
            throws Exception
    {
        boolean result = true;

        int componentActionTypeId = action.getActionTypeId();
        // The permissions are looked up for the action's type id; a null list means no
        // restriction, and the method returns true.
        List<Pair<Integer, Integer>> componentActionPermissions = component.getActionPermissions(componentActionTypeId);

        if (componentActionPermissions != null)
        {
            Integer containerBaseViewId = null;

            try
            {
                // The container's base view id is passed only if the component has a container;
                // otherwise null is passed.
                if (component.getContainer() != null)
                {
                    containerBaseViewId = component.getContainer().getContainerBaseViewId();
                }

                // Unlike checkCommandPermission, a plain false result here returns false without a
                // dialog; only a SecurityException leads to the dialog.
                result = Security.getInstance().checkPermissionAccess(componentActionPermissions, true, containerBaseViewId).isAllowed();
            }
            catch (SecurityException ex)
            {
                result = false;

                String errorMessage = ex.getMessage();
                StringBuilder stringBuilder;

                if (errorMessage != null && !errorMessage.isEmpty())
                {
                    stringBuilder = new StringBuilder(CommandsPermissionsManager.NoPermissionInRange);
                    stringBuilder.append(errorMessage);
                }
                else
                {
                    stringBuilder = new StringBuilder(CommandsPermissionsManager.NoPermissionMessage);

                }

                String message = stringBuilder.toString();

                NotificationManager.notifyUserByDialog(component.getContext(), Title, message);
            }
        }

        return result;
    }

    //endregion
}
