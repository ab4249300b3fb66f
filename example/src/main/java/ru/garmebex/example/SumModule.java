/*
 * Adds the numeric message values from every input source of the execution context and writes the
 * total back as one message. start, update and stop do nothing, because the module keeps no state
 * between runs.
 */
package ru.garmebex.example;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.module.Module;
import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.api.tools.execution.ExecutionContextTool;

/** Sample module: each run adds up the numbers of all its input sources and emits the sum as one DATA message. */
public class SumModule implements Module {

    @Override
    public void start(ConfigurationTool configurationTool) {
    }

    @Override
    public void process(ConfigurationTool configurationTool, ExecutionContextTool executionContextTool) {
        // A long accumulator: each Number is cut by longValue(), so 2.7 adds 2, and a BigInteger
        // outside long range keeps only its low bits.
        long sum = 0;
        for (int i = 0; i < executionContextTool.countSource(); i++) {
            for (IAction action : executionContextTool.getMessages(i)) {
                for (IMessage message : action.getMessages()) {
                    // Non-numeric values are skipped, and so are nulls, since instanceof is false
                    // for null.
                    if (message.getValue() instanceof Number) {
                        sum += ((Number) message.getValue()).longValue();
                    }
                }
            }
        }
        executionContextTool.addMessage(sum);
    }

    @Override
    public void update(ConfigurationTool configurationTool) {
    }

    @Override
    public void stop(ConfigurationTool configurationTool) {
    }
}
