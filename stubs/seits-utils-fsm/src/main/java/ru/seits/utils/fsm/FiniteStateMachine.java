/* Stand-in for the maker's module ru.seits.utils.fsm, written from this project's callers. */
package ru.seits.utils.fsm;

/** Конечный автомат: состояния сравниваются по equals, события - произвольные объекты */
public interface FiniteStateMachine {

    /**
     * Runs the transition whose source state is the current state and whose checker accepts the
     * event, then follows the target or error event through the transformer until it gives null.
     * No matching transition is a silent no-op.
     */
    void fire(Object event);

    /** Failure recorded by fire, kept until cleared */
    Throwable getLastException();

    void setLastException(Throwable lastException);

    /** True when the current state is one of the final states */
    boolean isInFinaleState();

    Object getCurrentState();

    void setCurrentState(Object currentState);
}
