package ru.garmebex.processor.service.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.DummyCommandHolder;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.ICommandPrivate;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.ext.CommandExtTools;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.StringUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.other.utils.ValueUtils;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;
import ru.garmebex.processor.service.utils.StatisticsService;
import ru.garmebex.smc.utils.ModuleUtils;

/**
 * State shared by all callers lives in concurrent collections: per-configuration command queues
 * and position counters, both keyed by configuration id, plus the pending auto-execution batches.
 */
public class CommandServiceImpl implements CommandService {

	private final LoggerObj logger = new LoggerObj(getClass());

	/**
	 * All store reads, writes, counts and deletes in this class go through this helper.
	 */
	private final CommandExtTools tools;

	/**
	 * Set only by setServices; each stays null until it has been called.
	 */
	private ModuleConfigurationService moduleConfigurationService;
	private ExecutionContextService executionContextService;
	private ContextSourceService contextSourceService;
	private ExecutionThreadService executionThreadService;
	private StatisticsService statisticsService;

	/**
	 * Used by isError to judge each action and by getDummyCommands to build the dummy action and
	 * its messages.
	 */
	private ProcessActionService processActionService;
	private ProcessActionMessageService processActionMessageService;

	/**
	 * Unboxed from a Boolean in the constructor, so a null argument throws NullPointerException
	 * there. When neither flag is set, every query answers from memory alone, even for a
	 * configuration with a nonzero save period.
	 */
	private final boolean dbLoadData;
	private final boolean dbSaveData;
	private final Integer threadPeriod;

	/**
	 * A batch of commands together with the scheduler tact from which it may be released.
	 */
	private static class CommandsForAutoExecuting{
		private final List<ICommandBean> commands;
		private final long targetTact;

		public CommandsForAutoExecuting(List<ICommandBean> commands, long targetTact) {
			this.commands = commands;
			this.targetTact = targetTact;
		}

		public List<ICommandBean> getCommands() {
			return commands;
		}

		/**
		 * Due once the scheduler counter has reached the target: a target of 12 is due at 12 and
		 * after, not at 11.
		 */
		public boolean isTime(long currentTact){
			return targetTact <= currentTact;
		}
	}

	/**
	 * Filled by addToAutoExecutingList and drained by findAllNotExecuted, which puts back the
	 * batches that are not yet due.
	 */
	private final ConcurrentLinkedQueue<CommandsForAutoExecuting> autoExecutingList;

	/**
	 * One counter per configuration id, holding the last position handed out; build increments it,
	 * so positions start at 1.
	 */
	private final ConcurrentMap<Long, AtomicLong> newIds;
	/**
	 * Per configuration, commands in the order they were cached, oldest at the head, trimmed to
	 * the configuration's buffer size.
	 */
	private final ConcurrentMap<Long, ConcurrentLinkedQueue<ICommandBean>> elementMap;

	public CommandServiceImpl(CommandExtTools tools, Integer threadPeriod, Boolean dbLoadData, Boolean dbSaveData) {
		this.tools = tools;

		this.threadPeriod = threadPeriod;
		this.dbLoadData = dbLoadData;
		this.dbSaveData = dbSaveData;

		autoExecutingList = new ConcurrentLinkedQueue<>();

		newIds = new ConcurrentHashMap<>();
		elementMap = new ConcurrentHashMap<>();
	}


	/**
	 * Must be called once before init, create or any query that looks up configurations, contexts,
	 * threads or statistics.
	 */
	public void setServices(ModuleConfigurationService moduleConfigurationService, ExecutionContextService executionContextService,
	                        ContextSourceService contextSourceService, ExecutionThreadService executionThreadService, StatisticsService statisticsService,
	                        ProcessActionService processActionService, ProcessActionMessageService processActionMessageService) {
		this.moduleConfigurationService = moduleConfigurationService;
		this.executionContextService = executionContextService;
		this.contextSourceService = contextSourceService;
		this.executionThreadService = executionThreadService;
		this.statisticsService = statisticsService;
		this.processActionService = processActionService;
		this.processActionMessageService = processActionMessageService;
	}

	@Override
	public void init() {
		// Preloading only happens with dbLoadData, and only for configurations that persist data;
		// memory-only configurations start empty.
		if (dbLoadData) {
			List<IModuleConfigurationBean> allWork = moduleConfigurationService.getAllWork();
			allWork.stream()
					.filter(c -> c.getDataSavePeriod() != 0L)
					.forEach(c -> {
						// Asks the store for at most bufferSize rows starting at offset 0, newest
						// first, so the queue starts with the most recent stored commands.
						List<ICommandBean> storedCommands = new ArrayList<>(tools.findByConfigurationIdOrderByPositionDesc(c, 0, c.getBufferSize().intValue()));
						// The store gives the newest first; the buffer keeps the oldest at its head.
						Collections.reverse(storedCommands);
						// The counter is set to the highest loaded position so the next build
						// continues after it: loaded positions 40 to 50 give 51 next. A
						// configuration with nothing stored gets 0, so its first command is 1.
						getOrCreate(c.getId())
								.addAll(storedCommands);
						//set max position
						getPositionCounter(c.getId()).set(storedCommands.stream().mapToLong(ICommandPrivate::getPosition).max().orElse(0L));
					});
		}
	}

	@Override
	public void stop() {
		// Only the queues are dropped; position counters and pending auto-execution batches are
		// kept, so numbering continues after a restart of this service.
		elementMap.clear();
	}


	/**
	 * Appends, then polls from the head until the queue fits the configuration's buffer size. With
	 * size 3 and queue 5,6,7, adding 8 gives 6,7,8. With size 0 nothing is added and anything left
	 * is polled away. Any failure is rethrown as MainException.
	 */
	private void cacheElement(ICommandBean element){
		ValidateUtils.checkMainMin(element, "element");
		try {
			ConcurrentLinkedQueue<ICommandBean> list = getOrCreate(element.getConfiguration().getId());

			if (element.getConfiguration().getBufferSize() > 0){
				list.add(element);
			}
			while (list.size() > element.getConfiguration().getBufferSize()) {
				list.poll();
			}
		} catch (Exception e) {
			throw new MainException("error", e);
		}
	}
	/**
	 * computeIfAbsent makes creation atomic, so concurrent callers share one queue. Read-only
	 * queries also call this and leave an empty queue behind for the id.
	 */
	private ConcurrentLinkedQueue<ICommandBean> getOrCreate(Long configurationId){
		ValidateUtils.checkId(configurationId);
		return elementMap.computeIfAbsent(configurationId, k -> new ConcurrentLinkedQueue<>());
	}

	@Override
	public void cleanCache() {
		elementMap.clear();
	}

	@Override
	public ICommandBean build(IModuleConfigurationBean configuration, CommandType type, IExecutionContextBean executionContext) {
		// No parent, execution thread or dummy holder.
		return build(configuration, type, executionContext, null,null,null);
	}

	@Override
	public ICommandBean build(IModuleConfigurationBean configuration, CommandType type, IExecutionContextBean executionContext, ICommandBean parentCommand, IExecutionThreadBean executionThread) {
		return build(configuration, type, executionContext, parentCommand, executionThread, null);
	}
	/**
	 * The position is taken with incrementAndGet at build time, so a command that is built but
	 * never passed to create still uses up its number and leaves a gap in the sequence. The
	 * maximum work interval is copied from the execution context when one is given.
	 */
	private ICommandBean build(IModuleConfigurationBean configuration, CommandType type, IExecutionContextBean executionContext, ICommandBean parentCommand, IExecutionThreadBean executionThread, DummyCommandHolder dummyCommandHolder) {
		logger.debug("start build");

		ValidateUtils.checkMainMin(configuration, "configuration");
		ValidateUtils.checkObject(type, "type");
		if(executionContext != null) {
			ValidateUtils.checkMainMin(executionContext, "executionContext");
		}

		CommandBean command = new CommandBean(configuration,
				getPositionCounter(configuration.getId()).incrementAndGet() ,
				type,
				executionContext,
				parentCommand, null,null, null,
				executionContext != null ? executionContext.getMaxWorkInterval(): null, null, null, null,
				executionThread,
				dummyCommandHolder, null);

		logger.debug("create new {}:{}", command.getConfiguration().getId(), command.getPosition());

		logger.debug("stop build");
		return command;
	}

	/**
	 * Runs once per command: a second call finds the creation time already set and returns the
	 * command untouched. Steps run in this order: stamp, queue, thread cache, store, event-driven
	 * triggers, then stopCommand.
	 */
	@Override
	public ICommandBean create(ICommandBean command) {
		logger.debug("start save");

		ValidateUtils.checkMainCreate(command, "command");

		if(command.getRealTimeCreated() != null) {
			return command;
		}

		command.setRealTimeCreated(new Date());
		// Queued before persistence, so the queue and the thread cache hold the instance passed
		// in; if tools.create returns a different object, only that returned object is used for
		// the rest of this method and given back to the caller.
		cacheElement(command);

		if(command.getExecutionThread() != null) {
			command.getExecutionThread().addCommandToCache(command);
		}


		// A save period of 0 marks a memory-only configuration; such commands exist only in the
		// queue and the thread cache.
		if (command.getConfiguration().getDataSavePeriod() != 0L) {
			command = tools.create(command);
		}

		//execute references
		if(CommandType.EXECUTE.equals(command.getType())
				&& command.getReject() == null &&
				command.getProcessActions().stream()
						.filter(a -> a.getActionType() == ActionType.EXECUTE && !a.getDataList().isEmpty())
						.anyMatch(a ->
								a.getDataList().stream().anyMatch(m -> m.getMessageType() == MessageType.DATA || m.getMessageType() == MessageType.ERROR))
		) {
			// Reached only for an unrejected EXECUTE command having at least one EXECUTE action
			// whose messages include DATA or ERROR. Event-driven sources are gathered both for the
			// command's configuration and for its own execution context.
			List<IContextSourceBean> contextSourceBeans = new LinkedList<>(contextSourceService.findByCfgEventDriven(command.getConfiguration().getId()));
			if(command.getExecutionContext() != null) {
				contextSourceBeans.addAll(contextSourceService.findByExecutionContextEventDriven(command.getExecutionContext().getId()));
			}

			// The lambda below needs an effectively final variable, and command may have been
			// reassigned by tools.create above.
			ICommandBean commandTmp = command;
			// distinct stops a context listed by both the configuration sources and the context
			// sources from being triggered twice; ids whose context no longer exists are dropped.
			// Each remaining context gets a new EXECUTE command whose parent is this command,
			// wrapped in a DummyCommandHolder, and run on the same execution thread and
			// application.
			contextSourceBeans.stream()
					.map(IContextSourceBean::getExecutionContextId)
					.distinct()
					.map(ecId -> executionContextService.findOne(ecId).orElse(null))
					.filter(Objects::nonNull)
					.forEach(ec -> {
						// If the context's configuration cannot be found, that context is skipped
						// without error.
						moduleConfigurationService.findOne(ec.getConfigurationId())
								.ifPresent(c -> executionThreadService.execute(List.of(build(c, CommandType.EXECUTE, ec,
												commandTmp, null, new DummyCommandHolder(commandTmp))),
										null, commandTmp.getExecutionThread(), commandTmp.getConfiguration().getApplicationId(), null));
					});


		}

		// Runs for every command that passed the creation-time check, whether or not it was
		// persisted or triggered anything.
		command.stopCommand(false);

		logger.debug("stop save");

		return command;
	}

	/**
	 * The plain get is a fast path that avoids computeIfAbsent once the counter exists. The shared
	 * AtomicLong itself is returned, so whatever a caller sets on it, as init does, changes
	 * numbering for everyone.
	 */
	@Override
	public AtomicLong getPositionCounter (Long id){
		ValidateUtils.checkId(id);

		AtomicLong result = newIds.get(id);
		if (result == null) {
			result = newIds.computeIfAbsent(id, k -> {
				AtomicLong idGenerator = new AtomicLong(0L);
				idGenerator.compareAndSet(Long.MAX_VALUE, 0L);
				return idGenerator;
			});
		}

		return result;
	}

	@Override
	public Long getLastCommandPosition(IModuleConfigurationBean configuration) {
		// The last number handed out by build, which may belong to a command never created or long
		// since evicted.
		return getPositionCounter(configuration.getId()).get();
	}

	@Override
	public Long getLastExistCommandPosition(IModuleConfigurationBean configuration) {
		// ConcurrentLinkedQueue has no tail accessor, so the queue is walked to its last element.
		// An empty queue, including one with buffer size 0, yields 0.
		ValidateUtils.checkMainMin(configuration, "configuration");

		ConcurrentLinkedQueue<ICommandBean> buffer = getOrCreate(configuration.getId());
		Iterator<ICommandBean> iterator = buffer.iterator();
		ICommandBean last = null;
		while (iterator.hasNext()){
			last = iterator.next();
		}

		if(last != null) {
			return last.getPosition();
		}
		return 0L;
	}

	@Override
	public void addToAutoExecutingList(List<ICommandBean> commands, int waitingTacts) {
		logger.debug("start addToAutoExecutingList");
		ValidateUtils.checkCollection(commands, "commands");
		autoExecutingList.add(new CommandsForAutoExecuting(commands, statisticsService.getTriggerSchedulerCounter() + waitingTacts));
		logger.debug("stop addToAutoExecutingList");
	}

	@Override
	public List<List<ICommandBean>> findAllNotExecuted() {
		LinkedList<CommandsForAutoExecuting> autoExecutingListForAdd = new LinkedList<>();
		List<List<ICommandBean>> result = new ArrayList<>();
		CommandsForAutoExecuting commandsForAutoExecuting;
		Long triggerSchedulerCounter = statisticsService.getTriggerSchedulerCounter();
		// The size is read once, so the loop visits each batch present at the start at most once
		// and does not keep polling batches added by other threads meanwhile.
		int size = autoExecutingList.size();
		int counter = 0;
		while (size > counter++ && (commandsForAutoExecuting = autoExecutingList.poll()) != null){
			if(commandsForAutoExecuting.isTime(triggerSchedulerCounter)) {
				result.add(commandsForAutoExecuting.commands);
			} else {
				autoExecutingListForAdd.add(commandsForAutoExecuting);
			}
		}
		List<ICommandBean> forSort = result.stream()
				.filter(list -> list.size() == 1)
				.map(list -> list.get(0))
				.collect(Collectors.toList());
		// Collectors.toMap gives no order guarantee, so the single commands are not returned in
		// queue order.
		Map<IExecutionContextBean, ICommandBean> mapExecutionContext = forSort.stream()
				.filter(c -> CommandType.EXECUTE.equals(c.getType()) && c.getExecutionContext() != null)
				.collect(Collectors.toMap(ICommandBean::getExecutionContext, c -> c, (v1, v2)-> v2));
		Map<IModuleConfigurationBean, ICommandBean> mapCfg = forSort.stream()
				.filter(c -> !CommandType.EXECUTE.equals(c.getType()))
				.collect(Collectors.toMap(ICommandBean::getConfiguration, c -> c, (v1, v2)-> v2));

		List<List<ICommandBean>> resultNew = result.stream()
				.filter(list -> list.size() > 1)
				.collect(Collectors.toList());
		mapCfg.values().forEach(c -> resultNew.add(List.of(c)));
		mapExecutionContext.values().forEach(c -> resultNew.add(List.of(c)));

		// Batches not yet due are put back only after the scan, behind any added concurrently, so
		// they are not polled again in this call.
		autoExecutingList.addAll(autoExecutingListForAdd);
		return resultNew;
	}



	/**
	 * Works on a snapshot copy of the queue. When an external list is given, it is merged in,
	 * duplicates (by equals) are removed and the result is sorted by position; without one, queue
	 * order is kept unsorted.
	 */
	private List<ICommandBean> getOrCreateWithExternalCache(IModuleConfigurationBean configuration, List<ICommandBean> externalCache) {
		ConcurrentLinkedQueue<ICommandBean> commands = getOrCreate(configuration.getId());
		List<ICommandBean> cachedCommands = new ArrayList<>(commands.size() + (externalCache != null ? externalCache.size() : 0) + 1);
		cachedCommands.addAll(commands);
		if (CollectionUtils.isNotEmpty(externalCache)){
			cachedCommands.addAll(externalCache);
			cachedCommands = cachedCommands.stream().distinct().sorted(Comparator.comparing(ICommandPrivate::getPosition)).collect(Collectors.toList());
		}

		return cachedCommands;
	}

	@Override
	public List<ICommandBean> find(IModuleConfigurationBean configuration, long startPosition, long endPosition) {
		return find(configuration, startPosition, endPosition, null);
	}

	/**
	 * Positions form a half-open range: start is exclusive and end inclusive, as applied by
	 * filter; start equal to end is accepted and selects nothing.
	 */
	@Override
	public List<ICommandBean> find(IModuleConfigurationBean configuration, long startPosition, long endPosition,
								   List<ICommandBean> externalCache) {
		ValidateUtils.checkObject(configuration, "configuration");

		if (startPosition < 0 || endPosition < 0 || endPosition < startPosition) {
			throw new ArgumentException("wrong positions");
		}

		List<ICommandBean> cachedCommands = filter(getOrCreateWithExternalCache(configuration, externalCache), startPosition, endPosition, null);

		// The cache alone answers when the configuration is memory-only or it holds a command at
		// or below start+1, meaning it reaches back to the first position of the range: for start
		// 10, end 20, a cache holding 11..20 answers, one holding 15..20 sends the query to the
		// store.
		if (configuration.getDataSavePeriod() == 0L ||
				cachedCommands.stream().anyMatch(c -> c.getPosition() <= startPosition + 1)) {
			return cachedCommands;
		}

		// Without either db flag the partial cache result is returned even though earlier
		// positions are missing.
		if (!dbLoadData && !dbSaveData) {
			return cachedCommands;
		}

		logger.debug("get data from db");
		// With useForSave true, cached commands already saved are dropped and only those still
		// unsaved are merged with the store rows.
		List<ICommandBean> result = tools.findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
				configuration, startPosition, endPosition);

		return updateListFromDb(configuration, null, result, cachedCommands, true, startPosition, endPosition);
	}

	/**
	 * Cached commands go first and store rows after, so distinct keeps the cached instance when
	 * both hold an equal command. The sort is stable and by position ascending. When a context is
	 * given, rows of other contexts are removed.
	 */
	private List<ICommandBean> updateListFromDb(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, List<ICommandBean> list,
			List<ICommandBean> cachedCommands, boolean useForSave, Long startPosition, Long endPosition) {
		cachedCommands = useForSave ? cachedCommands.stream().filter(c -> !c.getSaved()).collect(Collectors.toList()) : new ArrayList<>(cachedCommands);

		List<ICommandBean> result = new ArrayList<>(list.size() + cachedCommands.size() + 1);
		result.addAll(cachedCommands);
		result.addAll(list);

		if(executionContext != null) {
			result = result.stream()
					.filter(c -> Objects.equals(executionContext, c.getExecutionContext()))
					.collect(Collectors.toList());
		}

		result = result.stream().distinct().collect(Collectors.toList());
		result.sort(Comparator.comparing(ICommandPrivate::getPosition));

		return result;
	}

	@Override
	public List<ICommandBean> find(IExecutionContextBean executionContext, long startPosition,
	                               long endPosition) {
		return find(executionContext, startPosition, endPosition, null);
	}

	/**
	 * Optional.get throws NoSuchElementException when the context's configuration is missing. The
	 * cache coverage check and any store query run at configuration level; the context filter is
	 * applied only to the final list.
	 */
	@Override
	public List<ICommandBean> find(IExecutionContextBean executionContext, long startPosition,
	                               long endPosition, List<ICommandBean> externalCache) {
		return find(moduleConfigurationService.findOne(executionContext.getConfigurationId()).get(), startPosition, endPosition, externalCache)
				.stream()
				.filter(c -> Objects.equals(executionContext, c.getExecutionContext()))
				.collect(Collectors.toList());
	}

	@Override
	public List<ICommandBean> findLast(IModuleConfigurationBean configuration, int count) {
		return findLast(configuration, count, null);
	}

	@Override
	public List<ICommandBean> findLast(IModuleConfigurationBean configuration, int count, List<ICommandBean> externalCache) {
		return findLast(configuration, null, count, externalCache);
	}

	@Override
	public List<ICommandBean> findLast(IExecutionContextBean executionContext, int count) {
		return findLast(executionContext, count, null);
	}

	@Override
	public List<ICommandBean> findLast(IExecutionContextBean executionContext, int count, List<ICommandBean> externalCache) {
		return findLast(moduleConfigurationService.findOne(executionContext.getConfigurationId()).get(), executionContext, count, externalCache);
	}

	/**
	 * With fewer cached commands than count, the store is asked for its newest count rows of the
	 * configuration or context.
	 */
	private List<ICommandBean> findLast(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, int count, List<ICommandBean> externalCache) {
		ValidateUtils.checkObject(configuration, "configuration");

		List<ICommandBean> cachedCommands = getOrCreateWithExternalCache(configuration, externalCache);
		if(executionContext != null) {
			cachedCommands = cachedCommands.stream().filter(c -> Objects.equals(executionContext, c.getExecutionContext())).collect(Collectors.toList());
		}

		if (configuration.getDataSavePeriod() == 0 || count <= cachedCommands.size()) {
			// Returns the last count cached commands: with 8 cached and count 5 these are entries
			// 3 to 7; count 0 gives an empty list.
			return cachedCommands.isEmpty() ? cachedCommands : cachedCommands.subList(Math.max(0, cachedCommands.size() - count), cachedCommands.size());
		}

		// Without either db flag, everything cached is returned, which here is fewer than count.
		if (!dbLoadData && !dbSaveData) {
			return cachedCommands;
		}

		logger.debug("get data from db");

		List<ICommandBean> dbCommands = executionContext != null ?
				tools.findByExecutionContextIdOrderByPositionDesc(executionContext, 0, count) :
				tools.findByConfigurationIdOrderByPositionDesc(configuration, 0, count);

		// Store rows and unsaved cached commands are merged and sorted ascending, then cut to the
		// last count: store 16..20 plus unsaved 21 and 22 with count 5 give 18..22.
		List<ICommandBean> result = updateListFromDb(configuration, executionContext, dbCommands, cachedCommands, true, null, null);
		if (result.size() > count) {
			result = result.subList(result.size() - count, result.size());
		}

		return result;
	}

	@Override
	public int count(IModuleConfigurationBean configuration, long startPosition, long endPosition, List<ICommandBean> externalCache) {
		return count(configuration, null, startPosition, endPosition, externalCache);
	}

	@Override
	public int count(IExecutionContextBean executionContext, long startPosition, long endPosition, List<ICommandBean> externalCache) {
		return count(moduleConfigurationService.findOne(executionContext.getConfigurationId()).get(), executionContext, startPosition, endPosition, externalCache);
	}

	/**
	 * Same range rules and cache coverage check as the position find. When the store is used, the
	 * result is the store's count for the range plus the cached commands in range whose saved flag
	 * is false: a store count of 7 and one unsaved cached command give 8.
	 */
	private int count(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, long startPosition, long endPosition, List<ICommandBean> externalCache) {
		ValidateUtils.checkObject(configuration, "configuration");

		if (startPosition < 0 || endPosition < 0 || endPosition < startPosition) {
			throw new ArgumentException("wrong positions");
		}

		List<ICommandBean> cachedCommands = filter(getOrCreateWithExternalCache(configuration, externalCache), startPosition, endPosition, executionContext);

		if (configuration.getDataSavePeriod() == 0L ||
				cachedCommands.stream().anyMatch(c -> c.getPosition() <= startPosition + 1)) {
			return cachedCommands.size();
		}

		if (!dbLoadData && !dbSaveData) {
			return cachedCommands.size();
		}

		logger.debug("get data from db");

		int count = executionContext != null ?
				tools.countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(
						executionContext, startPosition, endPosition) :
				tools.countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(
						configuration, startPosition, endPosition);

		count += (int) cachedCommands.stream().filter(c -> !c.getSaved()).count();

		return count;
	}

	/**
	 * Without dbSaveData every cached command is counted; with it only unsaved ones. With either
	 * flag the store's total for the configuration is added. The save period is not checked here.
	 */
	@Override
	public int count(IModuleConfigurationBean configuration, List<ICommandBean> externalCache) {
		List<ICommandBean> cachedCommands = getOrCreateWithExternalCache(configuration, externalCache);
		long count = cachedCommands.size();
		if (dbSaveData) {
			count = cachedCommands.stream().filter(c -> !c.getSaved()).count();
		}
		if (dbLoadData || dbSaveData) {
			count += tools.count(configuration);
		}

		return (int)count;
	}

	@Override
	public List<ICommandBean> findByPositionInResultList(IModuleConfigurationBean configuration, long startPosition, long endPosition, int fromIndex, int toIndex, List<ICommandBean> externalCache) {
		return findByPositionInResultList(configuration, null, startPosition, endPosition, fromIndex, toIndex, externalCache);
	}

	@Override
	public List<ICommandBean> findByPositionInResultList(IExecutionContextBean executionContext, long startPosition, long endPosition, int fromIndex, int toIndex, List<ICommandBean> externalCache) {
		return findByPositionInResultList(moduleConfigurationService.findOne(executionContext.getConfigurationId()).get(),
				executionContext, startPosition, endPosition, fromIndex, toIndex, externalCache);
	}

	/**
	 * Clamps a requested index window to the list: with 10 entries, from 8 to 15 gives entries 8
	 * and 9, and a negative from is treated as 0. An empty input is returned as is; from at or
	 * past to, or past the end, gives a new empty list.
	 */
	private List<ICommandBean> getFromCachedCommands(List<ICommandBean> cachedCommands, int fromIndex, int toIndex) {
		if (cachedCommands.isEmpty()) {
			return cachedCommands;
		}

		if(fromIndex >= toIndex || fromIndex >= cachedCommands.size()) {
			return new ArrayList<>();
		}

		return cachedCommands.subList(Math.max(fromIndex, 0), Math.min(toIndex, cachedCommands.size()));
	}

	/**
	 * Returns entries fromIndex (inclusive) to toIndex (exclusive) of the ascending result for the
	 * position range. The cache is treated as the tail of that result, and the store is read only
	 * for the part before it.
	 */
	private List<ICommandBean> findByPositionInResultList(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, long startPosition, long endPosition, int fromIndex, int toIndex, List<ICommandBean> externalCache) {
		ValidateUtils.checkObject(configuration, "configuration");

		List<ICommandBean> cachedCommands = filter(getOrCreateWithExternalCache(configuration, externalCache), startPosition, endPosition, executionContext);


		if (configuration.getDataSavePeriod() == 0L ||
				cachedCommands.stream().anyMatch(c -> c.getPosition() <= startPosition + 1)) {
			return getFromCachedCommands(cachedCommands, fromIndex, toIndex);
		}

		if (!dbLoadData && !dbSaveData) {
			return getFromCachedCommands(cachedCommands, fromIndex, toIndex);
		}

		// total count of records, used to locate the cache inside the whole result
		int countAll = count( configuration, executionContext, startPosition, endPosition , externalCache);

		// With 100 results in total and 20 cached, the cache covers indices 80 to 99, so from 85
		// to 95 is served from cache entries 5 to 15.
		int startIndexInCache = countAll - cachedCommands.size();
		if (fromIndex >= startIndexInCache) {
			// find in cachedCommands
			return getFromCachedCommands(cachedCommands, fromIndex - startIndexInCache, toIndex - startIndexInCache);
		}

		logger.debug("get data from db");

		long maxPosition;
		// When the page straddles the cache boundary, the cached part up to offset is kept and the
		// smallest position after it becomes the cut-off, so later cached rows are excluded. With
		// from 75, to 85 and the cache starting at 80, offset is 5.
		if (toIndex > startIndexInCache) {
			int offset = toIndex - startIndexInCache;
			maxPosition = getFromCachedCommands(cachedCommands, offset, cachedCommands.size()).stream().mapToLong(ICommandPrivate::getPosition).min().orElse(Long.MAX_VALUE);
			cachedCommands = getFromCachedCommands(cachedCommands, fromIndex - startIndexInCache, offset);
		} else { // toIndex <= startIndexInCache
			// The whole page lies before the cache, so no cached row is used and the cache's
			// lowest position is the cut-off.
			maxPosition = cachedCommands.stream().mapToLong(ICommandPrivate::getPosition).min().orElse(Long.MAX_VALUE);
			cachedCommands = new ArrayList<>();
		}
		// Requires toIndex greater than fromIndex; equal indices make count zero and the next
		// division throws ArithmeticException.
		int count = toIndex - fromIndex;
		// Two store pages of count rows are read, starting at the page containing fromIndex, so a
		// window crossing a page boundary is still covered: from 75 to 85 gives count 10, pages at
		// offsets 70 and 80, and rows 5 to 14 of the 20 fetched.
		int firstPageId = fromIndex / count;
		List<ICommandBean> fromDb = new LinkedList<>();

		if (executionContext != null) {
			fromDb.addAll(tools.findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
					executionContext, startPosition, endPosition, firstPageId * count, count));
			fromDb.addAll(tools.findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
					executionContext, startPosition, endPosition, (firstPageId + 1) * count, count));
		} else {
			fromDb.addAll(tools.findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
					configuration, startPosition, endPosition, firstPageId * count, count));
			fromDb.addAll(tools.findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
					configuration, startPosition, endPosition, (firstPageId + 1) * count, count));
		}

		int startPositionInList = fromIndex - firstPageId * count;
		int lastPositionInList = Math.min(startPositionInList + count, fromDb.size());
		fromDb = fromDb.subList(Math.min(Math.max(startPositionInList, 0), lastPositionInList), lastPositionInList);
		// Rows are filtered to the range again before merging.
		fromDb = fromDb.stream().filter(c -> c.getPosition() > startPosition && c.getPosition() <= endPosition).collect(Collectors.toList());

		// useForSave is false here, so cached rows are kept even when already saved.
		List<ICommandBean> result = updateListFromDb(configuration, executionContext, fromDb, cachedCommands, false, startPosition, endPosition);
		result = result.stream().filter(c -> c.getPosition() < maxPosition).collect(Collectors.toList()); // отфильтровываем из кэша записи с позициями большими чем maxPosition

		// Keeps at most a page of rows, dropping the lowest positions first.
		if (result.size() > count) {
			result = result.subList(result.size() - count, result.size());
		}

		return result;
	}

	@Override
	public List<ICommandBean> find(IModuleConfigurationBean configuration, Date startDate, Date endDate,
			boolean needStrEquals, String strValue, Double minValue, Double maxValue,
			String path) {
		return find(configuration, null, startDate, endDate, needStrEquals, strValue, minValue, maxValue, path);
	}

	@Override
	public List<ICommandBean> find(IExecutionContextBean executionContext, Date startDate, Date endDate,
			boolean needStrEquals, String strValue, Double minValue, Double maxValue,
			String path) {

		return find(moduleConfigurationService.findOne(executionContext.getConfigurationId()).get(), executionContext, startDate, endDate,
				needStrEquals, strValue, minValue, maxValue,
				path);
	}

	/**
	 * Both dates must be non-null on this path, since their getTime is read while matching. A
	 * command matches when it is unrejected, of type EXECUTE, and has an EXECUTE action whose
	 * first message is dated in [startDate, endDate) and whose messages meet the string and number
	 * conditions.
	 */
	private List<ICommandBean> find(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, Date startDate, Date endDate,
			boolean needStrEquals, String strValue, Double minValue, Double maxValue,
			String path) {
		ValidateUtils.checkObject(configuration, "configuration");

		List<ICommandBean> cachedCommands =
				filter(getOrCreateWithExternalCache(configuration, null), null, null, executionContext)
						;


		// Memory-only configurations, or no db flags, are searched only in the cache, without
		// asking the store.
		if (configuration.getDataSavePeriod() == 0L || (!dbLoadData && !dbSaveData)) {
			return cachedCommands.stream()
					.filter(c -> CollectionUtils.isNotEmpty(c.getProcessActions()))
					.filter(c -> c.getReject() == null)
					.filter(c -> c.getType() == CommandType.EXECUTE)
					.filter(c -> c.getProcessActions().stream()
							.filter(a -> a.getActionType() == ActionType.EXECUTE && !a.getDataList().isEmpty())
							.map(IProcessActionBean::getDataList)
							.filter(lst -> lst.get(0).getDate().getTime() >= startDate.getTime() && lst.get(0).getDate().getTime() < endDate.getTime())
							.filter(lst -> {
								// With a path, only the first message whose object array has a
								// field at that path is used, and both the string and the number
								// condition apply to that field. Without a path, any message's
								// string and any message's number may satisfy them. Number bounds
								// are min inclusive, max exclusive: with 10 and 20, 10 matches and
								// 20 does not.
								boolean found = false;
								if (path != null) {
									// first field found by path in the object arrays of the messages
									Optional<ObjectField> optionalObjectField = lst.stream()
											.map(ModuleUtils::getObjectArray)
											.filter(Objects::nonNull)
											.map(oa -> ModuleUtils.findFields(oa, List.of(path)).get(0))
											.filter(lst2 -> !lst2.isEmpty())
											.map(lst2 -> lst2.get(0))
											.findFirst();
									if (strValue != null) {
										found = optionalObjectField.map(ModuleUtils::getString)
												.filter(s -> (needStrEquals && Objects.equals(s, strValue)) ||
														(!needStrEquals && StringUtils.contains(s, strValue)))
												.isPresent();
										// A failed string test ends the check early, so a command
										// must meet both the string and the number condition when
										// both are given.
										if (!found) {
											return found;
										}
									}
									if (minValue != null || maxValue != null) {
										found = optionalObjectField.map(ModuleUtils::getNumber)
												.filter(n -> (minValue == null || n.doubleValue() >= minValue) &&
														(maxValue == null || n.doubleValue() < maxValue))
												.isPresent();
									}
								} else {
									if (strValue != null) {
										found = lst.stream().map(ModuleUtils::getString).filter(Objects::nonNull)
												.anyMatch(s -> (needStrEquals && Objects.equals(s, strValue)) ||
														(!needStrEquals && StringUtils.contains(s, strValue)));
										if (!found) {
											return found;
										}
									}
									if (minValue != null || maxValue != null) {
										found = lst.stream().map(ModuleUtils::getNumber).filter(Objects::nonNull)
												.anyMatch(n -> (minValue == null || n.doubleValue() >= minValue) &&
														(maxValue == null || n.doubleValue() < maxValue));
									}
								}
								return found;
							})
							.findAny().orElse(null) != null
					)
					.collect(Collectors.toList());
		}

		logger.debug("get data from db");

		// Store rows created between the dates are merged with unsaved cached commands. This
		// branch ignores path: strings are matched only on STRING-typed messages, and numbers on
		// messages ModuleUtils.isNumber accepts.
		List<ICommandBean> fromDb = executionContext != null ?
				tools.findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(executionContext, startDate, endDate) :
				tools.findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(configuration, startDate, endDate);

		List<ICommandBean> result = updateListFromDb(configuration, executionContext, fromDb, cachedCommands, true, null, null);
		return result.stream()
				.filter(c -> CollectionUtils.isNotEmpty(c.getProcessActions()))
				.filter(c -> c.getReject() == null)
				.filter(c -> c.getType() == CommandType.EXECUTE)
				.filter(c -> c.getProcessActions().stream()
						.filter(a -> a.getActionType() == ActionType.EXECUTE && !a.getDataList().isEmpty())
						.map(IProcessActionBean::getDataList)
						.filter(lst -> lst.get(0).getDate().getTime() >= startDate.getTime() && lst.get(0).getDate().getTime() < endDate.getTime())
						.filter(lst ->
								strValue == null || lst.stream()
										.anyMatch(m -> m.getType() == ValueType.STRING &&
												((needStrEquals && Objects.equals(m.getValue(), strValue)) ||
														(!needStrEquals && StringUtils.contains(m.getValue().toString(), strValue)))))
						.filter(lst ->
								(minValue == null && maxValue == null) ||
										lst.stream().anyMatch(m -> ModuleUtils.isNumber(m) &&
												(minValue == null || ModuleUtils.getNumber(m).doubleValue() >= minValue) &&
												(maxValue == null || ModuleUtils.getNumber(m).doubleValue() < maxValue)))
						.findAny().orElse(null) != null
				)
				.collect(Collectors.toList());
	}

	/**
	 * Keeps commands with start less than position and position at most end, and of the given
	 * context; a null bound or context disables that test. For start 10 and end 12, positions 10
	 * to 13 reduce to 11 and 12. A null list gives the shared immutable empty list.
	 */
	@Override
	public List<ICommandBean> filter(List<ICommandBean> commands, Long startPosition, Long endPosition, IExecutionContextBean executionContext) {
		return commands != null ?
				commands.stream()
						.filter(c -> startPosition == null || c.getPosition() > startPosition)
						.filter(c -> endPosition == null || c.getPosition() <= endPosition)
						.filter(c -> executionContext == null || Objects.equals(executionContext, c.getExecutionContext()))
						.collect(Collectors.toList()) : Collections.EMPTY_LIST;
	}

	@Override
	public List<ICommandBean> find(IModuleConfigurationBean configuration, Date startDate, Date endDate) {
		return findPrivate(configuration, null, startDate, endDate, null);
	}

	@Override
	public List<ICommandBean> find(IExecutionContextBean executionContext, Date startDate, Date endDate) {
		return findPrivate(moduleConfigurationService.findOne(executionContext.getConfigurationId()).get(), executionContext, startDate, endDate, null);
	}

	/**
	 * Creation-date search: both bounds are strict, and a null bound is open.
	 */
	private List<ICommandBean> findPrivate(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, Date startDate, Date endDate, List<ICommandBean> externalCache) {
		ValidateUtils.checkObject(configuration, "configuration");

		List<ICommandBean> cachedCommands = getOrCreateWithExternalCache(configuration, externalCache);
		if(executionContext != null) {
			cachedCommands = cachedCommands.stream().filter(c -> Objects.equals(executionContext, c.getExecutionContext())).collect(Collectors.toList());
		}

		List<ICommandBean> partialResult = cachedCommands.stream()
				.filter(c -> startDate == null || c.getCreated().after(startDate))
				.filter(c -> endDate == null || c.getCreated().before(endDate))
				.collect(Collectors.toList());

		// When the last cached command was created before startDate, the range begins after
		// everything buffered, so the cache answer is returned without a store query.
		if (configuration.getDataSavePeriod() == 0L ||
				(!cachedCommands.isEmpty() && startDate != null &&
						cachedCommands.get(cachedCommands.size() - 1).getCreated().before(startDate))) {
			return partialResult;
		}

		if (!dbLoadData && !dbSaveData) {
			return partialResult;
		}

		logger.debug("get data from db");

		List<ICommandBean> dbCommands = executionContext != null ?
				tools.findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(executionContext, startDate, endDate) :
				tools.findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(configuration, startDate, endDate);

		// Only unsaved cached commands inside the dates are merged with the store rows.
		return updateListFromDb(configuration, executionContext, dbCommands, partialResult, true, null, null);
	}

	/**
	 * A rejected command is always an error, and so is one without actions; the result is false
	 * only when there are actions and processActionService reports none of them as an error.
	 */
	@Override
	public boolean isError(ICommandBean command){
		ValidateUtils.checkObject(command, "command");

		boolean result = true;

		if(command.getReject() != null){
			return result;
		}

		if(!CollectionUtils.isEmpty(command.getProcessActions())
				&& !command.getProcessActions().stream()
				.anyMatch(a -> processActionService.isError(command.getConfiguration(), a))){
			result = false;
		}

		return result;
	}

	/**
	 * Builds one dummy command from the holder's parent with a single action of the holder's type,
	 * whose messages are ACTION_START, the holder's raw values, then ACTION_STOP, all with the
	 * same date. The result is an immutable one-element list.
	 */
	@Override
	public List<ICommandBean> getDummyCommands(DummyCommandHolder dummyCommandHolder){
		CommandBean dummyData = new CommandBean(dummyCommandHolder.getCommandParentForDummy(), true);
		IProcessActionBean dummyProcessAction = processActionService.buildAndAdd(dummyData, dummyCommandHolder.getActionType());

		Date date = new Date();
		processActionMessageService.buildAndAdd(dummyCommandHolder.getModuleConfiguration(), dummyProcessAction, MessageType.ACTION_START, 1, date);
		dummyCommandHolder.getRawValues().forEach(value -> processActionMessageService.buildAndAdd(dummyCommandHolder.getModuleConfiguration(), dummyProcessAction, value, date));
		processActionMessageService.buildAndAdd(dummyCommandHolder.getModuleConfiguration(), dummyProcessAction, MessageType.ACTION_STOP, 1, date);

		return List.of(dummyData);
	}

	/**
	 * The queue and the stored rows are removed, but the position counter stays in newIds, so a
	 * configuration with the same id would continue its old numbering.
	 */
	@Override
	public void handleModuleConfigurationRemove(ModuleConfigurationRemoveEvent moduleConfigurationRemoveEvent) {
		elementMap.remove(moduleConfigurationRemoveEvent.getModuleConfigurationBean().getId());

		tools.deleteFor(moduleConfigurationRemoveEvent.getModuleConfigurationBean());
	}

	/**
	 * Each configuration contributes up to count of its latest commands; the combined list is
	 * ordered by creation time before the last count are collected.
	 */
	@Override
	public List<ICommandBean> findLast(IContainerBean containerBean, int count) {
		return moduleConfigurationService.find(containerBean)
				.stream()
				.flatMap(c -> findLast(c, count).stream())
				.sorted(Comparator.comparing(ICommandBean::getCreated))
				.collect(ValueUtils.lastN(count));
	}

	/**
	 * Sums the per-configuration totals; the same external list is passed to each configuration.
	 */
	@Override
	public int count(IContainerBean containerBean, List<ICommandBean> externalCache) {
		return moduleConfigurationService.find(containerBean)
				.stream()
				.mapToInt(c -> count(c, externalCache))
				.sum();
	}

	/**
	 * Applies the same half-open position range to every configuration of the container, then
	 * orders the combined result by creation time rather than position.
	 */
	@Override
	public List<ICommandBean> find(IContainerBean containerBean, long startPosition, long endPosition, List<ICommandBean> externalCache) {
		return moduleConfigurationService.find(containerBean)
				.stream()
				.flatMap(c -> find(c, startPosition, endPosition, externalCache).stream())
				.sorted(Comparator.comparing(ICommandBean::getCreated))
				.collect(Collectors.toList());
	}
}
