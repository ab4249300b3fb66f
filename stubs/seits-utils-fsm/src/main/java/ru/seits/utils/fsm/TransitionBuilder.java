/* Stand-in for the maker's module ru.seits.utils.fsm, written from this project's callers. */
package ru.seits.utils.fsm;

import java.util.function.BiFunction;
import java.util.function.Predicate;

/** Построитель перехода: каждый сеттер возвращает построитель */
public class TransitionBuilder {
    private String name;
    private Object sourceState;
    private Predicate<Object> eventChecker;
    private Predicate<Object> eventHandler;
    private Object targetState;
    private Object targetEvent;
    private Object errorState;
    private Object errorEvent;
    private BiFunction<Object, Object, Object> eventTransformer;

    public TransitionBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TransitionBuilder setSourceState(Object sourceState) {
        this.sourceState = sourceState;
        return this;
    }

    /** Accepts or refuses an event in the source state */
    public TransitionBuilder setEventChecker(Predicate<Object> eventChecker) {
        this.eventChecker = eventChecker;
        return this;
    }

    /** Runs the step; false or an exception leads to the error state */
    public TransitionBuilder setEventHandler(Predicate<Object> eventHandler) {
        this.eventHandler = eventHandler;
        return this;
    }

    public TransitionBuilder setTargetState(Object targetState) {
        this.targetState = targetState;
        return this;
    }

    public TransitionBuilder setTargetEvent(Object targetEvent) {
        this.targetEvent = targetEvent;
        return this;
    }

    public TransitionBuilder setErrorState(Object errorState) {
        this.errorState = errorState;
        return this;
    }

    public TransitionBuilder setErrorEvent(Object errorEvent) {
        this.errorEvent = errorEvent;
        return this;
    }

    /** (current event, target or error event) -> next event to fire; null ends the chain */
    public TransitionBuilder setEventTransformer(BiFunction<Object, Object, Object> eventTransformer) {
        this.eventTransformer = eventTransformer;
        return this;
    }

    public Transition build() {
        return new Transition(name, sourceState, eventChecker, eventHandler, targetState, targetEvent, errorState, errorEvent, eventTransformer);
    }
}
