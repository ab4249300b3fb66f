/* Stand-in for the maker's module ru.seits.utils.fsm, written from this project's callers. */
package ru.seits.utils.fsm;

import java.util.List;
import java.util.Set;

/**
 * Конечный автомат. No lock is held while a handler runs: a handler may wait for other calls that
 * fire on the same machine or set its state meanwhile.
 */
public class FiniteStateMachineImpl implements FiniteStateMachine {
    private final Set<?> finalStates;
    private final List<Transition> transitions;
    private volatile Object currentState;
    private volatile Throwable lastException;

    public FiniteStateMachineImpl(Object initialState, Set<?> finalStates, List<Transition> transitions) {
        this.currentState = initialState;
        this.finalStates = finalStates;
        this.transitions = transitions;
    }

    @Override
    public void fire(Object event) {
        while (event != null) {
            Transition transition = find(event);
            if (transition == null) {
                return;
            }
            boolean success;
            try {
                success = transition.eventHandler.test(event);
            } catch (Throwable e) {
                lastException = e;
                success = false;
            }
            currentState = success ? transition.targetState : transition.errorState;
            event = transition.eventTransformer == null ? null
                    : transition.eventTransformer.apply(event, success ? transition.targetEvent : transition.errorEvent);
        }
    }

    private Transition find(Object event) {
        Object state = currentState;
        for (Transition transition : transitions) {
            if (transition.sourceState.equals(state) && transition.eventChecker.test(event)) {
                return transition;
            }
        }
        return null;
    }

    @Override
    public Throwable getLastException() {
        return lastException;
    }

    @Override
    public void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }

    @Override
    public boolean isInFinaleState() {
        return finalStates.contains(currentState);
    }

    @Override
    public Object getCurrentState() {
        return currentState;
    }

    @Override
    public void setCurrentState(Object currentState) {
        this.currentState = currentState;
    }
}
