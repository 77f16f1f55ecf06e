/*
 * Holds the list of synchronization servers and the selected server, and decides whether a
 * synchronization may start now. The constructor rebuilds the selected server from user
 * preferences, and save writes it back. setServers replaces the list and drops the selection.
 * canPerformSynchronization reads application parameter 272 and may check for started but
 * unfinished communications, then either refuses with a message dialog or asks for confirmation.
 * Confirming sets a flag that skips the check once, and the flag is then reset.
 */
package mobile.touch.core;

import android.support.annotation.NonNull;
import android.view.View;

import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationRepository;

import neon.core.service.UserPreferences;
import neon.core.staticcontainers.ReplicationView;
import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.SynchronizationServerHost;
import neon.core.synchronize.SynchronizationServerInfo;
import neon.core.synchronize.translations.LanguageType;

public final class SynchronizationManager implements ISynchronizationManager
{
    /**
     * Filled only by setServers, which copies the given elements into this list.
     */
    private List<SynchronizationServerInfo> _servers = new ArrayList<SynchronizationServerInfo>();

    /**
     * Set when the user confirms the warning dialog. It is cleared at the end of each
     * canPerformSynchronization call that returns, so it skips the unfinished-communication check
     * for one call only.
     */
    private boolean _dontCheckUnblockingCommunications;

    /**
     * Starts as the server loaded from preferences. setServers resets it to null, and save
     * persists it.
     */
    private SynchronizationServerInfo _selectedServer;

    public SynchronizationManager()
    {
        this.loadPreferences();
    }

    /**
     * Returns false and shows a dialog when synchronization must not start now. A null parameter
     * defaults to -3416, which matches neither case, so synchronization is allowed. With -3418,
     * any started and unfinished communication refuses synchronization and shows the block dialog.
     * With -3417 the same finding shows the warning dialog, unless an earlier confirmation set the
     * flag. Any other value allows synchronization without querying communications.
     */
    @Override
    public boolean canPerformSynchronization(final @NonNull View view) throws Exception
    {
        Integer unblockingCommunicationsValue = AppParameterValueManager.getInstance().getParameterValueAsInt(272);

        if (unblockingCommunicationsValue == null)
        {
            unblockingCommunicationsValue = -3416;
        }

        boolean canPerformSynchronization = false;

        switch (unblockingCommunicationsValue)
        {
            case -3418:
            {
                boolean hasAnyStartedAndUnfinishedCommunication = this.hasAnyStartedAndUnfinishedCommunication();
                canPerformSynchronization = !hasAnyStartedAndUnfinishedCommunication;

                if (hasAnyStartedAndUnfinishedCommunication)
                {
                    this.showReplicationBlockDialog(view);
                }

                break;
            }
            case -3417:
            {
                // Short-circuit evaluation means the repository is not queried at all when the
                // flag is set.
                boolean showWarning = !_dontCheckUnblockingCommunications && this.hasAnyStartedAndUnfinishedCommunication();
                canPerformSynchronization = !showWarning;

                if (showWarning)
                {
                    this.showReplicationWarningDialog(view);
                }

                break;
            }
            default:
            {
                canPerformSynchronization = true;
                break;
            }
        }

        // Reset on every path that returns, including refusals, so a confirmation applies only to
        // the call that follows it.
        _dontCheckUnblockingCommunications = false;

        return canPerformSynchronization;
    }

    /**
     * Delegates to UserPreferences.clear; the in-memory server list and the selected server are
     * left as they are.
     */
    @Override
    public void clear()
    {
        UserPreferences.getInstance().clear();
    }

    @Override
    public SynchronizationServerInfo getSelectedServer()
    {
        return _selectedServer;
    }

    @Override
    public void setSelectedServer(SynchronizationServerInfo selectedServer)
    {
        _selectedServer = selectedServer;
    }

    /**
     * An index outside the list makes List.get throw IndexOutOfBoundsException.
     */
    @Override
    public SynchronizationServerInfo getServer(int index)
    {
        SynchronizationServerInfo server = null;

        if (_servers != null)
        {
            server = _servers.get(index);
        }

        return server;
    }

    @Override
    public Iterator<SynchronizationServerInfo> iterator()
    {
        return _servers.iterator();
    }

    /**
     * Persists only the selected server, and writes nothing when none is selected.
     */
    @Override
    public void save()
    {
        this.savePreferences();
    }

    @Override
    public int serverCount()
    {
        int count = 0;

        if (_servers != null)
        {
            count = _servers.size();
        }

        return count;
    }

    /***
     * Ustawia listę serwerów do synchronizacji
     */
    @Override
    public void setServers(List<SynchronizationServerInfo> servers)
    {
        // The elements are copied, so later changes to the caller's list do not affect this
        // manager. A null argument throws from addAll after the old entries have already been
        // removed.
        _servers.clear();
        _servers.addAll(servers);

        // The selection is dropped on every replacement, so getSelectedServer returns null until
        // setSelectedServer is called.
        _selectedServer = null;
    }

    /**
     * Like the other text getters below, this passes a fixed key, a default text and the
     * UserMessage context to Dictionary.translate for the replication dialogs.
     */
    private String getReplicationDialogTitle()
    {
        return Dictionary.getInstance().translate(
                "3e8a9ddf-c587-45f6-ba8f-cdd61d689a19", "Ostrze\u017cenie", ContextType.UserMessage);
    }

    /**
     * The first lines of the lock and warning dialogs share the same default text but use separate
     * keys.
     */
    private String getReplicationLockMessage1()
    {
        return Dictionary.getInstance().translate(
                "dc8599a7-858f-4f6d-85f8-a1ae2f9f2cfa",
                "Cz\u0119\u015b\u0107 wizyt z dni poprzednich zosta\u0142a otwarta i nie doko\u0144czona.",
                ContextType.UserMessage);
    }

    private String getReplicationLockMessage2()
    {
        return Dictionary.getInstance().translate(
                "b0a2c9fb-f810-4cf9-88c8-c75d3a417b1d",
                "Prosz\u0119 doko\u0144czy\u0107 realizacj\u0119 rozpocz\u0119tych wizyt.",
                ContextType.UserMessage);
    }

    private String getReplicationNoText()
    {
        return Dictionary.getInstance().translate("ce8425ce-ce82-43a2-b944-13a393b1b2c0", "Nie", ContextType.UserMessage);
    }

    private String getReplicationOkText()
    {
        return Dictionary.getInstance().translate("8d02d2e7-8468-4e5c-98f2-891c2a7296a5", "OK", ContextType.UserMessage);
    }

    private String getReplicationWarningMessage1()
    {
        return Dictionary.getInstance().translate(
                "bcc53d3d-beab-437e-95de-61c02b00ec26",
                "Cz\u0119\u015b\u0107 wizyt z dni poprzednich zosta\u0142a otwarta i nie doko\u0144czona.",
                ContextType.UserMessage);
    }

    private String getReplicationWarningMessage2()
    {
        return Dictionary.getInstance().translate(
                "78409845-7c7e-4b88-9eae-2172cd0523a8",
                "Wykonanie replikacji spowoduje automatyczn\u0105 blokad\u0119 tych wizyt i usuni\u0119cie niezablokowanych zada\u0144.",
                ContextType.UserMessage);
    }

    private String getReplicationWarningMessage3()
    {
        return Dictionary.getInstance().translate(
                "c7b4e146-3de2-42a2-aa70-e80769358e11",
                "Czy chcesz kontynuowa\u0107 replikacj\u0119?",
                ContextType.UserMessage);
    }

    private String getReplicationYesText()
    {
        return Dictionary.getInstance().translate("26ff5002-d445-4dda-81fc-768f7393db59", "Tak", ContextType.UserMessage);
    }

    /**
     * Gets the Communication repository from RepositoryFactory and casts it, so the factory must
     * return a CommunicationRepository for that entity type.
     */
    private boolean hasAnyStartedAndUnfinishedCommunication() throws Exception
    {
        CommunicationRepository communicationRepository = (CommunicationRepository)RepositoryFactory.getInstance().getEntityRepository(
                EntityType.Communication.getValue());

        return communicationRepository.hasAnyStartedAndUnfinishedCommunication();
    }

    /**
     * Builds a server from the stored name, language, flags, id and web service password, plus one
     * host entry with the stored host and port, and selects it. It runs on every construction,
     * whether or not anything was saved before.
     */
    private void loadPreferences()
    {
        UserPreferences userPreferences = UserPreferences.getInstance();

        String name = userPreferences.getSynchronizationServerName();
        Integer lang = userPreferences.getSynchronizationServerLang();
        Integer port = userPreferences.getSynchronizationServerPort();
        String host = userPreferences.getSynchronizationServerHost();
        Boolean superUser = userPreferences.getSynchronizationServerSuperUser();
        Boolean trainingUser = userPreferences.getSynchronizationServerTrainingUser();
        Integer memorySynchId = userPreferences.getSynchronizationServerSystemId();
        String passwordWebService = userPreferences.getSynchronizationServerPasswordWebService();

        SynchronizationServerInfo server = new SynchronizationServerInfo();
        server.setName(name);
        server.setLanguageType(LanguageType.getType(lang));
        server.setIsSuperUser(superUser);
        server.setId(memorySynchId);
        server.setIsTrainingUser(trainingUser);
        server.setPasswordWebService(passwordWebService);

        SynchronizationServerHost synchronizationServerHost = new SynchronizationServerHost();
        synchronizationServerHost.setHost(host);
        synchronizationServerHost.setPort(port);

        List<SynchronizationServerHost> hostsList = new ArrayList<SynchronizationServerHost>();
        hostsList.add(synchronizationServerHost);
        server.setHostsList(hostsList);

        _selectedServer = server;
    }

    /**
     * Writes the selected server's fields in the order saveSynchronizationServer takes them. Only
     * the first host in its list is stored, which matches the single host that loadPreferences
     * rebuilds.
     */
    private void savePreferences()
    {
        if (_selectedServer != null)
    {
        String name = _selectedServer.getName();
        Integer lang = _selectedServer.getLanguageType().getValue();
        SynchronizationServerHost serviceURL = _selectedServer.getHostsList().get(0);
        String host = serviceURL.getHost();
        Integer port = serviceURL.getPort();
        Boolean superUser = _selectedServer.isSuperUser();
        Boolean trainingUser = _selectedServer.isTrainingUser();
        Integer id = _selectedServer.getId();
        String passwordWebService = _selectedServer.getPasswordWebService();

        UserPreferences userPreferences = UserPreferences.getInstance();
        userPreferences.saveSynchronizationServer(lang, name, host, port, superUser, trainingUser, id, passwordWebService);
    }
    }

    /**
     * Only the cancel button text is set and no action listener is registered; the current
     * canPerformSynchronization call has already returned false.
     */
    private void showReplicationBlockDialog(final @NonNull View view) throws Exception
    {
        MessageDialog replicationBlockedDialog = new MessageDialog();

        String dialogContent = SpannableTextUtils.joinAsText(
                this.getReplicationLockMessage1(), '\n',this.getReplicationLockMessage2());

        replicationBlockedDialog.createDialog(view.getContext(), this.getReplicationDialogTitle(), dialogContent);
        replicationBlockedDialog.setCancelButtonText(this.getReplicationOkText());

        replicationBlockedDialog.showDialog();
    }

    /**
     * Asks for confirmation in a dialog that is not cancelable, with a Yes action button and a No
     * cancel button.
     */
    private void showReplicationWarningDialog(final @NonNull View view) throws Exception
    {
        MessageDialog replicationWarningDialog = new MessageDialog();

        String dialogContent = SpannableTextUtils.joinAsText(
                this.getReplicationWarningMessage1(), '\n', this.getReplicationWarningMessage2(), "\n\n", this.getReplicationWarningMessage3());

        replicationWarningDialog.createDialog(view.getContext(), this.getReplicationDialogTitle(), dialogContent);
        replicationWarningDialog.setActionButtonText(this.getReplicationYesText());
        replicationWarningDialog.setActionButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View v) throws Exception
            {
                // Setting the flag before triggering the synchronize button again lets the next
                // canPerformSynchronization call skip the unfinished-communication check. The view
                // passed in must be a ReplicationView, or this cast throws ClassCastException.
                _dontCheckUnblockingCommunications = true;
                ((ReplicationView)view).performButtonSynchronizeClick();

                return true;
            }
        });
        replicationWarningDialog.setCancelButtonText(this.getReplicationNoText());
        replicationWarningDialog.setCancelable(false);

        replicationWarningDialog.showDialog();
    }
}
