/*
 * Declares a start and stop lifecycle plus a call that executes new commands.
 */
package ru.garmebex.processor.service;

public interface MyScheduler {

    void init();

    void stop();

    void executeNewCommands();

}
