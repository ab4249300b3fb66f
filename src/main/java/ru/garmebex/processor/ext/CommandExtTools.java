/*
 * Contract for storing and reading command beans, which can be queried by the module configuration
 * or by the execution context they belong to. Reads select commands by a position window, by a
 * created-date range or by an offset/limit page. Each read returns commands in descending or
 * ascending position order, as its method name states. The count methods cover the same position
 * windows as the reads.
 */
package ru.garmebex.processor.ext;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * Interface for <b>CommandService</b> that contains section for access commands of execution context.
 *
 */
public interface CommandExtTools {

    /**
     * Create a command bean into storage.
     *
     * @param command command for get information about command.
     * @return command bean.
     */
    ICommandBean create(ICommandBean command);

    /**
     * Delete all command for selected module configuration.
     *
     * @param configuration configuration for select commands.
     */
    void deleteFor(IModuleConfigurationBean configuration);

    /**
     * In descending order, offset 0 starts the page at the highest position.
     */
    List<ICommandBean> findByConfigurationIdOrderByPositionDesc(IModuleConfigurationBean configuration, int offset, int limit);

    /**
     * By its name, the window excludes positionFrom and includes positionTo, so 10 to 20 yields
     * positions 11 through 20 in ascending order.
     */
    List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long positionFrom, long positionTo);

    List<ICommandBean> findByExecutionContextIdOrderByPositionDesc(IExecutionContextBean executionContext, int offset, int limit);

    int countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(IExecutionContextBean executionContext, long positionFrom,
                                                                                long positionTo);

    int countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(IModuleConfigurationBean configuration, long positionFrom,
                                                                             long positionTo);

    /**
     * Returns a long total, while the windowed counts above return int.
     */
    long count(IModuleConfigurationBean configuration);

    /**
     * Uses the same window as the three-argument overload, further paged by offset and limit.
     */
    List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long positionFrom, long positionTo, int offset, int limit);

    List<ICommandBean> findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IExecutionContextBean executionContext, long positionFrom, long positionTo, int offset, int limit);

    List<ICommandBean> findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(IExecutionContextBean executionContext, Date createdFrom,
                                                                                   Date createdTo);

    List<ICommandBean> findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(IModuleConfigurationBean configuration, Date createdFrom,
                                                                                Date createdTo);
}
