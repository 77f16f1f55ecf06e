/*
 * Times repository calls, commands and component actions against benchmark definitions loaded from
 * BenchmarkDefinitionsRepository, and writes finished benchmarks and steps back through that
 * repository. Before-hooks look up the matching definitions by entity id, merging entries stored
 * under key -1 into every lookup, and pass them to logBenchmark. logBenchmark opens, extends or
 * closes linear benchmarks kept in per-definition stacks, or attaches steps to a per-definition
 * spot header. After-hooks find open steps by UUID, stamp their end date, and write out benchmarks
 * whose steps are all closed, subject to a minimum-time filter. loadDefinitions must run before
 * any hook, because the definition maps and the repository stay null until then.
 */
package neon.core;

import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.IBenchmarkCollector;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponent;
import zallatia.common.validation.Binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.UUID;

import neon.core.component.ActionType;
import neon.core.entity.EntityType;
import neon.core.entity.benchmark.Benchmark;
import neon.core.entity.benchmark.BenchmarkDefinition;
import neon.core.entity.benchmark.BenchmarkStep;
import neon.core.entity.benchmark.BenchmarkStepDefinition;
import neon.core.entity.benchmark.BenchmarkType;
import neon.core.repository.benchmark.BenchmarkDefinitionsRepository;

public class BenchmarkCollector implements IBenchmarkCollector
{
	/**
	 * Maps a command's UUID to its start date, a flag saying whether it is the last command of its
	 * action, and the owning component action. beforeExecuteCommand fills it and
	 * afterExecuteCommand consumes it.
	 */
	HashMap<UUID, Pair<Pair<Date, Boolean>, ComponentActionInfo>> _actionCommandsExecutionInfo;
	/**
	 * Linear benchmarks whose last step was logged while some step still had no end date. They are
	 * written once every step is closed.
	 */
	List<Benchmark> _delayedWriteBenchmarks;
	/**
	 * Spot steps logged without an end date, keyed by the UUID given to logBenchmark, waiting for
	 * an after-hook to close and store them.
	 */
	HashMap<UUID, BenchmarkStep> _delayedWriteSteps;
	/**
	 * One-shot start date for the next Save action. beforeComponentAction uses it and then resets
	 * it to null.
	 */
	Date _additionalActionStartDate;
	
	HashMap<BenchmarkDefinition, List<BenchmarkStepDefinition>> _cachedDefinitions;
	/**
	 * Open linear benchmarks per definition id. A first step pushes a fresh run, intermediate
	 * steps attach to the top, and the last step pops it.
	 */
	HashMap<Integer, Stack<Benchmark>> _benchmarks;
	/**
	 * Keys are repository ids. The list under -1 is appended to every repository lookup.
	 */
	HashMap<Integer, List<BenchmarkDefinition>> _repositoryBenchmarks;
	/**
	 * Outer key is the component's original id and inner key is the action type id. Either key may
	 * be -1, and those entries are merged into every matching lookup.
	 */
	HashMap<Integer, HashMap<Integer, List<BenchmarkDefinition>>> _componentActionBenchmarks;
	HashMap<Integer, List<BenchmarkDefinition>> _commandBenchmarks;
	/**
	 * Spot headers cached per definition id, so repeated spot steps share one stored benchmark id.
	 */
	HashMap<Integer, Benchmark> _spotBenchmarks;
	BenchmarkDefinitionsRepository _definitionsRepository;
	
	String _deviceNumber = Configuration.getDeviceId();
	/**
	 * Component actions that matched at least one definition, keyed by the action's UUID, so that
	 * commands can later be attributed to the action that runs them.
	 */
	HashMap<UUID, ComponentActionInfo> _executedComponentActions;
	int _versionId;
	
	public BenchmarkCollector()
	{
		_executedComponentActions = new HashMap<UUID, ComponentActionInfo>();
		_actionCommandsExecutionInfo = new HashMap<UUID, Pair<Pair<Date,Boolean>,ComponentActionInfo>>();
		_benchmarks = new HashMap<Integer, Stack<Benchmark>>();
		_delayedWriteBenchmarks = new ArrayList<Benchmark>();
		_spotBenchmarks = new HashMap<Integer, Benchmark>();
		_delayedWriteSteps = new HashMap<UUID, BenchmarkStep>();
		
		_versionId = Configuration.getApplicationVersionId();
	}
	
	/**
	 * Actions with commands return early, because afterExecuteCommand closes them when their last
	 * command ends. Otherwise the step with this UUID is closed in open linear benchmarks, then in
	 * delayed ones, and finally in the spot step map.
	 */
	@Override
	public void afterComponentAction(UUID uuid, Integer componentId, Integer actionTypeId)
	{
		ComponentActionInfo componentActionInfo = _executedComponentActions.get(uuid);
		if (componentActionInfo == null  || componentActionInfo._hasCommand)
			return;
		
		boolean exit = false;
		// Only the first step with this UUID is closed. The exit flag breaks out of all three
		// nested loops.
		for(Entry<Integer, Stack<Benchmark>> entry : _benchmarks.entrySet())
		{
			for(Benchmark benchmark : entry.getValue())
			{
				for (BenchmarkStep step : benchmark.getBenchmarkStepsList()) 
				{
					if (Binding.objectsEqual(uuid, step.getUuid()))
					{
						Date dateEnd = new Date();
						step.setDateEnd(dateEnd);
						
						exit = true;
						break;
					}
				}
				if (exit)
					break;
			}
			if (exit)
				break;
		}
		
		exit = false;
		for (Benchmark benchmark : _delayedWriteBenchmarks)
		{
			for (BenchmarkStep step : benchmark.getBenchmarkStepsList()) 
				if (Binding.objectsEqual(uuid, step.getUuid()))
				{
					Date dateEnd = new Date();
					step.setDateEnd(dateEnd);
					exit = true;
					
					// A delayed benchmark is written and dropped only when no step is still open
					// and its total time passes the minimum. Otherwise it stays in the delayed
					// list.
					if(!shouldDelayDBWrite(benchmark) && shouldStoreBenchmark(benchmark))
					{
						_definitionsRepository.storeBenchmark(benchmark);
						_delayedWriteBenchmarks.remove(benchmark);
					}
					break;
				}
			if (exit)
				break;
		}
		
		// If the spot step falls below the minimum time it is not written and stays in the map.
		BenchmarkStep spotStep = _delayedWriteSteps.get(uuid);
		
		if (spotStep != null)
		{
			spotStep.setDateEnd(new Date());
			
			if(shouldStoreStep(spotStep))
			{
				_definitionsRepository.storeStep(spotStep);
				_delayedWriteSteps.remove(uuid);
			}
		}
		
		// Removes the first entry equal by component, action and container ids. That entry may be
		// keyed by a different UUID from the one passed in.
		removeExecutedComponentAction(componentActionInfo);
	}

	@Override
	public synchronized void afterExecuteCommand(UUID bechmarkUUID)
	{
		boolean exit = false;
		// One timestamp is shared by every step this call closes, so they all end at the same
		// instant.
		Date date = new Date();
		for(Entry<Integer, Stack<Benchmark>> entry : _benchmarks.entrySet())
		{
			for(Benchmark benchmark : entry.getValue())
			{
				for (BenchmarkStep step : benchmark.getBenchmarkStepsList()) 
				{
					if (Binding.objectsEqual(bechmarkUUID, step.getUuid()))
					{
						step.setDateEnd(date);
						
						exit = true;
						break;
					}
				}
				if (exit)
					break;
			}
			if (exit)
				break;
		}
		
		exit = false;
		// Command time is credited to a component action only while some action is being tracked.
		if(!_executedComponentActions.isEmpty())
		{
			Pair<Pair<Date, Boolean>, ComponentActionInfo> pair = _actionCommandsExecutionInfo.get(bechmarkUUID);
			if(pair != null)
			{
				ComponentActionInfo cai = pair.second;
				if(cai != null)
				{
					Date startDate = pair.first.first;
					// Example: if startDate.getTime() is 1000 and date.getTime() is 1250, then 250
					// is added to the action's summary time.
					cai._operationSummaryTime += date.getTime() - startDate.getTime();
					_actionCommandsExecutionInfo.remove(bechmarkUUID);
					
					// On the action's last command the action itself is finished. It stops being
					// tracked, and its own step, keyed by the action UUID, is closed in the spot,
					// linear and delayed structures.
					if (pair.first.second)
					{
						removeExecutedComponentAction(cai);
						
						BenchmarkStep spotStep = _delayedWriteSteps.get(cai._uuid);
						
						if (spotStep != null)
						{
							spotStep.setDateEnd(date);
							if(shouldStoreStep(spotStep))
							{
								_definitionsRepository.storeStep(spotStep);
								_delayedWriteSteps.remove(cai._uuid);
							}
						}
						
						
						for(Entry<Integer, Stack<Benchmark>> entry : _benchmarks.entrySet())
						{
							for(Benchmark benchmark : entry.getValue())
							{
								for (BenchmarkStep step : benchmark.getBenchmarkStepsList()) 
								{
									if (Binding.objectsEqual(cai._uuid, step.getUuid()))
									{
										step.setDateEnd(date);
										
										exit = true;
										break;
									}
								}
								if (exit)
									break;
							}
							if (exit)
								break;
						}
						
						List<Benchmark> itemsToRemove= null;
						// Benchmarks that are written are collected and removed only after the
						// loop. A benchmark that still has an open step is skipped by continue and
						// stays delayed.
						for(Benchmark benchmark : _delayedWriteBenchmarks)
							{
								for (BenchmarkStep step : benchmark.getBenchmarkStepsList()) 
									if (Binding.objectsEqual(cai._uuid, step.getUuid()))
									{
										Date dateEnd = new Date();
										step.setDateEnd(dateEnd);
										if(shouldDelayDBWrite(benchmark))
											continue;
										
										if(shouldStoreBenchmark(benchmark))
										{
											if (itemsToRemove== null)
												itemsToRemove= new ArrayList<Benchmark>();
											
											_definitionsRepository.storeBenchmark(benchmark);
											itemsToRemove.add(benchmark);
										}
									}
							}
						if (itemsToRemove!= null)
							_delayedWriteBenchmarks.removeAll(itemsToRemove);
					}
				}
			}
		}
		
		exit = false;
		// Closes the command's own step inside delayed benchmarks.
		for(Benchmark benchmark : _delayedWriteBenchmarks)
		{
			for (BenchmarkStep step : benchmark.getBenchmarkStepsList()) 
				if (Binding.objectsEqual(bechmarkUUID, step.getUuid()))
				{
					Date dateEnd = new Date();
					step.setDateEnd(dateEnd);
					exit = true;
					
					// Once all its steps are closed, the benchmark leaves the delayed list even if
					// shouldStoreBenchmark rejects it.
					if(!shouldDelayDBWrite(benchmark))
					{
						if(shouldStoreBenchmark(benchmark))
							_definitionsRepository.storeBenchmark(benchmark);
						_delayedWriteBenchmarks.remove(benchmark);
					}
					break;
				}
			if (exit)
				break;
		}
		
		// A spot step logged for the command is keyed by the command's UUID.
		BenchmarkStep spotStep = _delayedWriteSteps.get(bechmarkUUID);
		
		if (spotStep != null)
		{
			spotStep.setDateEnd(date);
			
			if(shouldStoreStep(spotStep))
			{
				_definitionsRepository.storeStep(spotStep);
				_delayedWriteSteps.remove(bechmarkUUID);
			}
		}
		
	}
	
	/**
	 * Definitions come from up to four lookups: this component with this action, this component
	 * with any action (-1), any component with this action, and -1 for both. Each lookup that
	 * yields a list also registers the action once. Lists are copied before addAll, so the
	 * repository's own lists are never appended to.
	 */
	@Override
	public void beforeComponentAction(Date startDate, IComponent component, Integer actionTypeId,
			UUID uuid)
	{
		List<BenchmarkDefinition> list = null;
		HashMap<Integer, List<BenchmarkDefinition>> all = _componentActionBenchmarks.get(component.getOriginalId());
		
		Date date = startDate;
		// Example: if a caller set an additional start date and this action is Save, the step
		// starts at that date instead of startDate, and the override is cleared.
		if (_additionalActionStartDate != null && actionTypeId == ActionType.Save.getValue())
		{
			date = _additionalActionStartDate;
			_additionalActionStartDate = null;
		}
		
		if (all != null)
		{
			list = all.get(actionTypeId);
			
			if (list != null)
			{
				ComponentActionCommandInfo comandInfo = component.getActionsCommands().get(actionTypeId);
				// hasComand is true when the action has a non-empty command list.
				// afterComponentAction then leaves the closing to the action's last command.
				boolean hasComand = comandInfo != null && !comandInfo.getCommandList().isEmpty(); 
				_executedComponentActions.put(uuid, new ComponentActionInfo(component.getComponentId(), actionTypeId, component.getContainer().getContainerId(), uuid, date, hasComand));
			}
			
			List<BenchmarkDefinition> listAllActions = all.get(-1); //-wszystkie akcje
			
			if (listAllActions != null)
			{
				if (list == null)
					list = listAllActions;
				else
				{
					list = new ArrayList<BenchmarkDefinition>(list);
					list.addAll(listAllActions);
				}
				
				// The containsKey check keeps the first registration, so the action is tracked
				// only once per UUID.
				if (!_executedComponentActions.containsKey(uuid))
				{
					ComponentActionCommandInfo comandInfo = component.getActionsCommands().get(actionTypeId);
					boolean hasComand = comandInfo != null && !comandInfo.getCommandList().isEmpty(); 
					_executedComponentActions.put(uuid, new ComponentActionInfo(component.getComponentId(), actionTypeId, component.getContainer().getContainerId(), uuid, date, hasComand));
				}
			}
		}
		
		all = _componentActionBenchmarks.get(-1);//-wszystkie board'y
		
		if (all != null)
		{
			List<BenchmarkDefinition> listAllComponents = all.get(actionTypeId);
			
			if (listAllComponents != null)
			{
				if (list == null)
					list = listAllComponents;
				else
				{
					list = new ArrayList<BenchmarkDefinition>(list);
					list.addAll(listAllComponents);
				}
				
				if (!_executedComponentActions.containsKey(uuid))
				{
					ComponentActionCommandInfo comandInfo = component.getActionsCommands().get(actionTypeId);
					boolean hasComand = comandInfo != null && !comandInfo.getCommandList().isEmpty(); 
					_executedComponentActions.put(uuid, new ComponentActionInfo(component.getComponentId(), actionTypeId, component.getContainer().getContainerId(), uuid, date, hasComand));
				}
			}
			
			List<BenchmarkDefinition> listAllActionsAndComponents = all.get(-1); //-wszystkie akcje i-wszystkie board'y
			
			if (listAllActionsAndComponents != null)
			{
				if (list == null)
					list = listAllActionsAndComponents;
				else
				{
					list = new ArrayList<BenchmarkDefinition>(list);
					list.addAll(listAllActionsAndComponents);
				}
				
				if (!_executedComponentActions.containsKey(uuid))
				{
					ComponentActionCommandInfo comandInfo = component.getActionsCommands().get(actionTypeId);
					boolean hasComand = comandInfo != null && !comandInfo.getCommandList().isEmpty(); 
					_executedComponentActions.put(uuid, new ComponentActionInfo(component.getComponentId(), actionTypeId, component.getContainer().getContainerId(), uuid, date, hasComand));
				}
			}
		}
		
		// If no lookup matched, list is null and logBenchmark does nothing. The uuid ties the step
		// to the matching after-hook.
		logBenchmark(list, EntityType.Component.getValue(), component.getOriginalId(), EntityType.ComponentActionType.getValue(), actionTypeId, date, null, uuid, component);
	}

	@Override
	public void beforeExecuteCommand(IComponent component, ICommand command, Date startDate, UUID uuid, boolean isLastActionCommand)
	{
		List<BenchmarkDefinition> list = _commandBenchmarks.get(command.getCommandId().intValue());
		
		List<BenchmarkDefinition> listAll = null;
		if (_commandBenchmarks.containsKey(-1))
			listAll = _commandBenchmarks.get(-1);//-wszystkie
		
		// An empty wildcard list is ignored, so the command's own list is left unchanged.
		if (listAll != null && !listAll.isEmpty())
			if (list == null)
				list = listAll;
			else
			{
				list = new ArrayList<BenchmarkDefinition>(list);
				list.addAll(listAll);
			}
		
		logBenchmark(list, EntityType.Command.getValue(), command.getCommandId().intValue(), null, null, startDate, null, uuid, null);

		// Start time and last-command flag are recorded only when the command belongs to an action
		// that is currently tracked.
		ComponentActionInfo componentActionInfo = getComponentActionInfoForCommand(component, command);
		if (componentActionInfo != null)
		{
			Pair<Date, Boolean> dateIsLastPair = new Pair<Date, Boolean>(startDate, isLastActionCommand);
			Pair<Pair<Date, Boolean>, ComponentActionInfo> pair = new Pair<Pair<Date, Boolean>, BenchmarkCollector.ComponentActionInfo>(dateIsLastPair, componentActionInfo);
			_actionCommandsExecutionInfo.put(uuid, pair);
		}
	}

	/**
	 * Drops all in-memory tracking but keeps the loaded definitions and the repository. Delayed
	 * benchmarks and steps that were not yet written are discarded.
	 */
	@Override
	public void clearCache()
	{
		_actionCommandsExecutionInfo.clear();
		_executedComponentActions.clear();
		_benchmarks.clear();
		_spotBenchmarks.clear();
		_delayedWriteBenchmarks.clear();
		_delayedWriteSteps.clear();
	}
	
	@Override
	public Date getAdditionalActionStartDate() {
		return _additionalActionStartDate;
	}

	@Override
	public void setAdditionalActionStartDate(Date additionalActionStartDate) {
		_additionalActionStartDate = additionalActionStartDate;
	}

	/**
	 * Both dates are known here, so the steps are complete when logged. Spot steps are stored at
	 * once, and no UUID is needed.
	 */
	@Override
	public void handleRepositoryExecution(Date dateStart, Date dateEnd, Integer repositoryId)
	{
		List<BenchmarkDefinition> list = _repositoryBenchmarks.get(repositoryId);
		
		List<BenchmarkDefinition> listAll = null;
		if (_repositoryBenchmarks.containsKey(-1))
			listAll = _repositoryBenchmarks.get(-1);//-wszystkie
		
		if (listAll != null && !listAll.isEmpty())
			if (list == null)
				list = listAll;
			else
			{
				list = new ArrayList<BenchmarkDefinition>(list);
				list.addAll(listAll);
			}
		
		logBenchmark(list, EntityType.Repository.getValue(), repositoryId, null, null, dateStart, dateEnd, null, null);
	}

	/**
	 * The repository is created only if absent. reloadDefinitions clears it first to force a new
	 * instance.
	 */
	@Override
	public void loadDefinitions() throws Exception
	{
		if (_definitionsRepository == null)
			_definitionsRepository = new BenchmarkDefinitionsRepository();
		
		_cachedDefinitions = _definitionsRepository.load(null);
		_repositoryBenchmarks = _definitionsRepository.getBenchmarkDefinitions(EntityType.Repository.getValue());
		_commandBenchmarks = _definitionsRepository.getBenchmarkDefinitions(EntityType.Command.getValue());
		_componentActionBenchmarks = _definitionsRepository.getBenchmarkDefinitionsForComponentAction();
	}
	
	/**
	 * After reloading, the stored benchmark tables are truncated.
	 */
	@Override
	public void reloadDefinitions() throws Exception
	{
		
		_definitionsRepository = null;
		loadDefinitions();
		truncateDatabaseBenchmarkData();
	}

	/**
	 * Writes every open and delayed linear benchmark that passes the time filter, without removing
	 * any of them from memory.
	 */
	@Override
	public void storeUnclosedLineBenchmarks()
	{
		for (Entry<Integer, Stack<Benchmark>> entry : _benchmarks.entrySet())
			for(Benchmark benchmark : entry.getValue())
				if(shouldStoreBenchmark(benchmark))
					_definitionsRepository.storeBenchmark(benchmark);
		
		for (Benchmark benchmark : _delayedWriteBenchmarks)
			if(shouldStoreBenchmark(benchmark))
				_definitionsRepository.storeBenchmark(benchmark);
	}

	/**
	 * Stamps the current user, device, release name and version id, with start date now and no end
	 * date. logBenchmark then replaces the start date.
	 */
	private Benchmark createBenchmark(BenchmarkDefinition definition)
	{
		Benchmark benchmark = new Benchmark(getUserId(), definition.getBenchmarkDefinitionId(), new Date(), null, _deviceNumber, getReleaseVersion(), _versionId, definition);
		return benchmark;
	}
	
	private BenchmarkStep createStep(BenchmarkStepDefinition definition, Date dateStart, Date dateEnd,
			Benchmark benchmark, int entityElementId, Integer featureEntityElId, UUID uuid)
	{
		BenchmarkStep benchmarkStep = new BenchmarkStep(null, definition.getBenchmarkStepDefinitionId(), null, dateStart, dateEnd, 
				entityElementId, featureEntityElId, benchmark, uuid);
		return benchmarkStep;
	}

	/**
	 * Matches on component id and action type id only, and returns the first tracked action
	 * whatever its UUID. Returns null when the command belongs to no action or the action is not
	 * tracked.
	 */
	private ComponentActionInfo getComponentActionInfoForCommand(IComponent component, ICommand command)
	{
		ComponentActionInfo componentActionInfo = null;
		int componentActionTypeForCommand = getComponentActionTypeIdForCommand(component, command);
		
		for (Entry<UUID, ComponentActionInfo> entry : _executedComponentActions.entrySet())
			if (entry.getValue()._componentId == component.getComponentId() && entry.getValue()._actionId == componentActionTypeForCommand)
			{
				componentActionInfo = entry.getValue();
				break;
			}
		
		return componentActionInfo;
	}

	/**
	 * Returns the action type id whose command list contains the command's component action
	 * command id, or -1 if none does.
	 */
	private int getComponentActionTypeIdForCommand(IComponent component, ICommand command)
	{
		int componentActionTypeId = -1;
		
		for (Entry<Integer, ComponentActionCommandInfo> entry : component.getActionsCommands().entrySet())
			if (entry.getValue().getCommandList().contains(command.getComponentActionCommandId()))
			{
				componentActionTypeId = entry.getKey();
				break;
			}

		return componentActionTypeId;
	}

	private String getReleaseVersion()
	{
		return Configuration.getCodeVersionName();
	}

	/**
	 * On first use for a definition, asks the repository for an existing benchmark id for the
	 * current date and reuses it. Otherwise it stores a new header and takes the returned id. The
	 * header stays cached until clearCache.
	 */
	private synchronized Benchmark getSpotBenchmarkHeader(BenchmarkDefinition definition)
	{
		Integer definitionId = definition.getBenchmarkDefinitionId();
		
		Benchmark benchmark = _spotBenchmarks.get(definitionId);
		
		if (benchmark == null)
		{
			Integer benchmarkId = _definitionsRepository.getBenchmark(definitionId, new Date());
			
			if (benchmarkId != null)
			{
				benchmark = createBenchmark(definition);
				benchmark.setBenchmarkId(benchmarkId);
				_spotBenchmarks.put(definitionId, benchmark);
			}
			else
			{
				benchmark = createBenchmark(definition);
				Integer newBenchmarkId = _definitionsRepository.storeBenchmark(benchmark);
				
				_spotBenchmarks.put(definitionId, benchmark);
				
				benchmark.setBenchmarkId(newBenchmarkId);
			}
		}
		
		return benchmark;
	}

	private Integer getUserId()
	{
		return ApplicationContext.getInstance().getApplicationInfo().getUserId();
	}

	/**
	 * Linear definitions pass false and spot definitions pass true when resolving the step
	 * definition. Definitions with no matching step are skipped.
	 */
	private synchronized void logBenchmark(List<BenchmarkDefinition> benchmarkDefinitions, int entityId, int entityElementId,
			Integer featureType, Integer featureTypeId, Date startDate, Date endDate, UUID uuid, IComponent component)
	{
		if (benchmarkDefinitions == null)
			return;

		int benchmarkTypeId;
		BenchmarkStep step;
		BenchmarkStepDefinition stepDefinition;
		Stack<Benchmark> list;
		Benchmark benchmark;

		for (BenchmarkDefinition definition : benchmarkDefinitions)
		{
			benchmarkTypeId = definition.getBenchmarkTypeId();
			
			if (benchmarkTypeId == BenchmarkType.Linear.getValue())
			{
				stepDefinition = definition.getStepDefinition(entityId, entityElementId, featureType, featureTypeId,
						false, component);
				
				if (stepDefinition == null)
					continue;

				list = _benchmarks.get(definition.getBenchmarkDefinitionId());
				benchmark = null;
	
				// Example: the first step starts a new run on the stack. A later step attaches to
				// the top run, and a non-first step with an empty stack is dropped.
				if (stepDefinition.isFirst())
				{
					benchmark = createBenchmark(definition);
	
					benchmark.setDateStart(startDate);
	
					if (list == null)
					{
						list = new Stack<Benchmark>();
						_benchmarks.put(definition.getBenchmarkDefinitionId(), list);
					}
					list.push(benchmark);
				}
				else if (list != null && !list.isEmpty())
				{
					benchmark = list.peek();
				}
	
				if (benchmark != null)
				{
					step = createStep(stepDefinition, startDate, endDate, benchmark, entityElementId, featureTypeId, uuid);
					benchmark.addStep(step);
	
					if (stepDefinition.isLast())
					{
						// The write is delayed while any step lacks an end date, for example a
						// component action step whose after-hook has not yet run.
						if(shouldDelayDBWrite(benchmark))
							_delayedWriteBenchmarks.add(benchmark);
						else
						{
							if(shouldStoreBenchmark(benchmark))
								_definitionsRepository.storeBenchmark(benchmark);
						}
						
						// The run is popped even when its write is delayed. From then on only the
						// delayed list holds it.
						list.pop();
					}
				}
			}
			else if (benchmarkTypeId == BenchmarkType.Spot.getValue())
			{
				stepDefinition = definition.getStepDefinition(entityId, entityElementId, featureType, featureTypeId,
						true, component);
				
				if (stepDefinition == null)
					continue;

				benchmark = getSpotBenchmarkHeader(definition);
				
				step = createStep(stepDefinition, startDate, endDate, benchmark, entityElementId, featureTypeId, uuid);
				step.setBenchmarkId(benchmark.getBenchmarkId());
				
				// Steps from the component and command hooks have no end date, so they wait in
				// _delayedWriteSteps under their uuid. Repository steps are stored immediately if
				// they pass the filter.
				if(endDate == null)
					_delayedWriteSteps.put(uuid, step);
				else if (shouldStoreStep(step))
					_definitionsRepository.storeStep(step);
			}
		}
	}

	/**
	 * If no entry is equal, uuid stays null and the HashMap remove does nothing.
	 */
	private void removeExecutedComponentAction(ComponentActionInfo componentActionInfo)
	{
		UUID uuid = null;
		
		for (Entry<UUID, ComponentActionInfo> entry : _executedComponentActions.entrySet())
			if (entry.getValue().equals(componentActionInfo))
			{
				uuid = entry.getKey();
				break;
			}
		
		_executedComponentActions.remove(uuid);
	}

	/**
	 * Returns true as soon as any step has a null end date.
	 */
	private boolean shouldDelayDBWrite(Benchmark benchmark)
	{
		boolean should = false;
		
		for(BenchmarkStep benchmarkStep : benchmark.getBenchmarkStepsList())
			if(benchmarkStep.getDateEnd() == null)
			{
				should = true;
				break;
			}
		
		return should;
	}
	
	/**
	 * Example: with logAll 0, a minimum of 100 and a total of 80, nothing is stored. If the total
	 * or the minimum is null, the benchmark is stored.
	 */
	private boolean shouldStoreBenchmark(Benchmark benchmark)
	{
		boolean should = true;
		
		if (benchmark.getBenchmarkDefinition().getLogAll() == 0)
		{
			Integer benchmarkcheckOperationTime = benchmark.getTotalOperationTime();
			Integer minOperationTime = benchmark.getBenchmarkDefinition().getMinOperationTime();
			if (benchmarkcheckOperationTime != null && minOperationTime != null)
				if (benchmarkcheckOperationTime < minOperationTime)
					should = false;
		}
		
		return should;
	}
	
	/**
	 * Same rule as shouldStoreBenchmark, applied to the single step's operation time.
	 */
	private boolean shouldStoreStep(BenchmarkStep benchmarkStep)
	{
		boolean should = true;
		
		Benchmark benchmark = benchmarkStep.getBenchmark();
		
		if (benchmark.getBenchmarkDefinition().getLogAll() == 0)
		{
			Integer stepOperationTime = benchmarkStep.getOperationTime();
			Integer minOperationTime = benchmark.getBenchmarkDefinition().getMinOperationTime();
			if (stepOperationTime != null && minOperationTime != null)
				if(stepOperationTime < minOperationTime)
					should = false;
		}
		
		return should;
	}
	
	private void truncateDatabaseBenchmarkData() throws Exception
	{
		_definitionsRepository.truncateBenchmarkTables();
	}
	
	public static class ComponentActionInfo
	{
		/**
		 * Cached hash, where 0 means it is not yet computed.
		 */
		public int _hashCode;
		public int _componentId;
		public int _actionId;
		public int _containerId;
		/**
		 * Running total of the durations of this action's commands, added in afterExecuteCommand.
		 */
		public int _operationSummaryTime = 0;
		public UUID _uuid;
		public Date _startDate;
		public boolean _hasCommand;
		
		public ComponentActionInfo(int componentId, int actionId, int containerId, UUID uuid, Date starDate, boolean hasCommand)
		{
			this._componentId = componentId;
			this._actionId = actionId;
			this._containerId = containerId;
			this._uuid = uuid;
			this._startDate = starDate;
			this._hasCommand = hasCommand;
		}
		
		/**
		 * Equality ignores the UUID, start date, command flag and summary time. Two runs of the
		 * same action on the same component and container are therefore equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ComponentActionInfo other = (ComponentActionInfo) obj;
			if (_actionId != other._actionId)
				return false;
			if (_componentId != other._componentId)
				return false;
			if (_containerId != other._containerId)
				return false;
			return true;
		}
		
		/**
		 * Example: action 1, component 2 and container 3 give 31+1=32, then 31*32+2=994, then
		 * 31*994+3=30817. A result of 0 is recomputed on every call.
		 */
		@Override
		public int hashCode()
		{
			if (_hashCode == 0)
			{
				final int prime = 31;
				_hashCode = 1;
				
				_hashCode = prime * _hashCode + _actionId;
				_hashCode = prime * _hashCode + _componentId;
				_hashCode = prime * _hashCode + _containerId;
			}
			
			return _hashCode;
		}	
	}
}
