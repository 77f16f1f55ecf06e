/*
 * Builds generated commands from a base command: either one Continue command, or, for an
 * OpenWindow command, a list of modal OpenWindow commands, one per element that a multiplication
 * provider in the base entity data offers. Every generated command has result type Done and an
 * ordinal that starts at the base command's ordinal plus the execution ordinal. Generated ids
 * start at -100000; multiplied commands count up from there, while the Continue command always
 * uses -100000. For each multiplied command, window data is fetched from its element, but only
 * when the base command has a business definition id.
 */
package neon.core.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.component.ICommand;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class CommandGenerator {

    /**
     * The ordinal is the base ordinal shifted by executionOrdinal, e.g. base 5 and execution
     * ordinal 2 give 7. The id and the second BigInteger argument are both -100000, and the
     * remaining arguments are null, false or zero.
     */
    @NonNull
    static ICommand createContinueCommand(@NonNull final ICommand baseCommand, final int executionOrdinal){
        final int newCommandId = -100000;
        final int ordinal = baseCommand.getOrdinal() + executionOrdinal;
        final Command continueCommand = new Command(
                BigInteger.valueOf(newCommandId),
                CommandResultType.Done.getValue(),
                CommandType.Continue.getValue(),
                null, null, null, null, null, false, ordinal, BigInteger.valueOf(newCommandId), 0, null, null, null, null);
        return continueCommand;
    }

    /**
     * Returns null when the base command has no business definition id, so the multiplied command
     * then carries null data.
     */
    @Nullable
    private static EntityData getEntityData(@NonNull final ICommand baseCommand, @NonNull final CommandMultiplicationSupport commandMultiplicationSupport){
        EntityData entityData = null;
        if(baseCommand.getContainerBussinessDefinitionId() != null){
            entityData = commandMultiplicationSupport.getDataForOpenBusinessWindow(baseCommand.getContainerBussinessDefinitionId());
        }
        return entityData;
    }

    /**
     * Returns an empty list, never null, in three cases: any command type other than OpenWindow,
     * null entity data, or no element that offers a non-empty multiplication list.
     */
    @NonNull
    static List<ICommand> multiplicateCommand(@NonNull final ICommand baseCommand, @Nullable final EntityData baseEntityData, final int executionOrdinal){
        List<ICommand> commandsList = new ArrayList<ICommand>();
        final CommandType commandType = CommandType.getType(baseCommand.getCommandTypeId());
        switch (commandType){
            case OpenWindow:
                if(baseEntityData != null){
                    final Collection<IEntityElement> entities = baseEntityData.getEntityElementEntryIterator();
                    CommandMultiplicationProvider commandMultiplicationProvider = null;
                    final Iterator<IEntityElement> it = entities.iterator();
                    // Takes the first provider whose list is non-empty; providers with empty lists
                    // are skipped and any later provider is ignored.
                    while(commandMultiplicationProvider == null && it.hasNext()){
                        final IEntityElement entityElement = it.next();
                        if(entityElement instanceof CommandMultiplicationProvider){
                            final CommandMultiplicationProvider tmp = (CommandMultiplicationProvider)entityElement;
                            if(!tmp.getElementsToMultiplication().isEmpty()) {
                                commandMultiplicationProvider = tmp;
                            }
                        }
                    }
                    if(commandMultiplicationProvider != null){
                        final List<CommandMultiplicationSupport> commandMultiplicationSupportList = commandMultiplicationProvider.getElementsToMultiplication();
                        int newCommandId = -100000;
                        int ordinal = baseCommand.getOrdinal() + executionOrdinal;
                        for(CommandMultiplicationSupport commandMultiplicationSupport : commandMultiplicationSupportList){

                            final EntityData data = getEntityData(baseCommand, commandMultiplicationSupport);
                            // Java evaluates arguments left to right, so both BigInteger arguments
                            // read the same id before it is incremented. With base ordinal 3,
                            // execution ordinal 1 and two elements, the commands get id -100000
                            // with ordinal 4, then -99999 with ordinal 5.
                            final Command newCommand = new Command(
                                    BigInteger.valueOf(newCommandId),
                                    CommandResultType.Done.getValue(),
                                    CommandType.OpenWindow.getValue(),
                                    baseCommand.getContainerId(),
                                    ContainerOpenType.Modal.getValue(),
                                    baseCommand.getEntityId(),
                                    null,
                                    null,
                                    false,
                                    ordinal++,
                                    BigInteger.valueOf(newCommandId++),
                                    baseCommand.getContainerBaseViewId(),
                                    baseCommand.getPermissionScopeId(),
                                    baseCommand.getContainerBussinessDefinitionId(),
                                    baseCommand.getContainerBusinessDefinitionParametersList(),
                                    data);
                            commandsList.add(newCommand);
                        }
                    }
                }
                break;
        }
        return commandsList;
    }

}
