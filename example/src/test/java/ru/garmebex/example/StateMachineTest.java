/*
 * Drives one configuration's process through commands sent to the processor and checks what each
 * command does. Every step records the module methods called, each command's process actions and
 * any reject text, and the process state left afterwards. The tests cover a first command, the
 * working state READY, and modules that throw in start or process.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.executions.Process;
import ru.garmebex.processor.dto.executions.ProcessBean;

/** The process state machine (ProcessDynamicImpl rows) driven by commands through the processor. */
class StateMachineTest {
    /** Test module whose start fails. */
    public static class FailStart extends Fixture.Scripted {
        @Override
        public void start(ConfigurationTool configurationTool) {
            // Makes start throw, so the error path runs before process is ever reached.
            throw new IllegalStateException("boom");
        }
    }

    /** Registers a process in CREATED, as ProcessServiceImpl.createNew does before the first command. */
    static void created(Fixture f, IModuleConfigurationBean cfg) {
        // The process is built for the configuration and given a fixed id, then registered through
        // the dynamic service. This puts a process in place before the first command.
        Process process = new Process(cfg);
        process.setId(100L);
        f.p.getProcessDynamicService().create(new ProcessBean(process));
    }

    /** Runs one command: "module calls, actions, reject text, state after (null: process dropped)". */
    static String step(Fixture f, IExecutionContextBean ec, CommandType type) {
        // CALLS is static and shared by every module instance, so it is cleared to hold only this
        // command's calls.
        Fixture.CALLS.clear();
        IModuleConfigurationBean cfg = f.p.getModuleConfigurationService().findOne(ec.getConfigurationId()).get();
        ICommandBean command = f.run(cfg, ec, type);
        // findWork gives null once the process is dropped, and the state part of the result then
        // reads "null".
        IProcessBean process = f.p.getProcessService().findWork(cfg);
        // Example: "[start:c] [START[ACTION_START, ACTION_STOP]] null READY" means start ran, one
        // START entry with two actions was recorded, there was no reject text, and the process is
        // READY.
        return Fixture.CALLS + " " + Fixture.actions(command) + " " + command.getRejectText() + " "
                + (process == null ? null : process.getState());
    }

    /** CREATED: START and UPDATE run start, EXECUTE runs start then process (READY); STOP runs stop and drops the process. */
    @Test
    void fromCreated() {
        try (Fixture f = new Fixture()) {
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            IExecutionContextBean ec = f.ec(cfg, "a");
            assertEquals("[start:c] [START[ACTION_START, ACTION_STOP]] null READY", step(f, ec, CommandType.START));
            assertEquals("[stop:c] [STOP[ACTION_START, ACTION_STOP]] null null", step(f, ec, CommandType.STOP));
            // With no process, EXECUTE first runs a START entry and then an EXECUTE entry, so
            // start and process are both called in that order.
            assertEquals("[start:c, process:c] [START[ACTION_START], EXECUTE[ACTION_START, ACTION_STOP]] null READY",
                    step(f, ec, CommandType.EXECUTE));
            step(f, ec, CommandType.STOP);
            // The previous STOP dropped the process, so a new one is registered before UPDATE is
            // checked.
            created(f, cfg);
            assertEquals("[start:c] [START[ACTION_START, ACTION_STOP]] null READY", step(f, ec, CommandType.UPDATE));
            step(f, ec, CommandType.STOP);
            created(f, cfg);
            assertEquals("[stop:c] [STOP[ACTION_START, ACTION_STOP]] null null", step(f, ec, CommandType.STOP));
        }
    }

    /** READY: EXECUTE runs process, UPDATE runs update, START is rejected; after STOP the next EXECUTE gets a new process. */
    @Test
    void fromReady() {
        try (Fixture f = new Fixture()) {
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            IExecutionContextBean ec = f.ec(cfg, "a");
            step(f, ec, CommandType.START);
            // The id of the first process is kept to show later that a STOP followed by EXECUTE
            // makes a new process instead of reusing this one.
            long first = f.p.getProcessService().findWork(cfg).getId();
            assertEquals("[process:c] [EXECUTE[ACTION_START, ACTION_STOP]] null READY", step(f, ec, CommandType.EXECUTE));
            assertEquals("[update:c] [UPDATE[ACTION_START, ACTION_STOP]] null READY", step(f, ec, CommandType.UPDATE));
            assertEquals("[stop:c] [STOP[ACTION_START, ACTION_STOP]] null null", step(f, ec, CommandType.STOP));
            step(f, ec, CommandType.EXECUTE);
            assertNotEquals(first, f.p.getProcessService().findWork(cfg).getId());
        }
    }

    /** ERROR: a module failing in start or process gets ACTION_ERROR with the cause, then stop(), and its process is dropped. */
    @Test
    void moduleFails() {
        try (Fixture f = new Fixture()) {
            IModuleConfigurationBean s = f.cfg("s", FailStart.class);
            // start throws, so process is never called. The START entry ends in ACTION_ERROR, a
            // STOP entry follows that calls stop, and no process is left.
            assertEquals("[stop:s] [START[ACTION_START, ACTION_ERROR], STOP[ACTION_START, ACTION_STOP]] null null",
                    step(f, f.ec(s, "a"), CommandType.EXECUTE));
            // The second data entry of the first action of the last command holds the cause as
            // "error:" plus the exception class, "=", and its message.
            assertEquals("error:java.lang.IllegalStateException=boom",
                    f.p.getCommandService().findLast(s, 1).get(0).getProcessActions().get(0).getDataList().get(1).getValue());
            // Here start succeeds and the process lambda throws, so the calls are start, process
            // and then stop.
            IExecutionContextBean p = f.ec(f.cfg("p", (c, e) -> {
                throw new IllegalStateException("boom");
            }), "a");
            assertEquals("[start:p, process:p, stop:p] [START[ACTION_START], EXECUTE[ACTION_START, ACTION_ERROR],"
                    + " STOP[ACTION_START, ACTION_STOP]] null null", step(f, p, CommandType.EXECUTE));
        }
    }
}
