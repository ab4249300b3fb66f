/* Stand-in for the maker's module ru.seits.utils.fsm, written from this project's callers. */
package ru.seits.utils.fsm;

import java.util.function.BiFunction;
import java.util.function.Predicate;

/** Переход автомата, собирается через TransitionBuilder */
public final class Transition {
    final String name;
    final Object sourceState;
    final Predicate<Object> eventChecker;
    final Predicate<Object> eventHandler;
    final Object targetState;
    final Object targetEvent;
    final Object errorState;
    final Object errorEvent;
    final BiFunction<Object, Object, Object> eventTransformer;

    Transition(String name, Object sourceState, Predicate<Object> eventChecker, Predicate<Object> eventHandler, Object targetState, Object targetEvent,
               Object errorState, Object errorEvent, BiFunction<Object, Object, Object> eventTransformer) {
        this.name = name;
        this.sourceState = sourceState;
        this.eventChecker = eventChecker;
        this.eventHandler = eventHandler;
        this.targetState = targetState;
        this.targetEvent = targetEvent;
        this.errorState = errorState;
        this.errorEvent = errorEvent;
        this.eventTransformer = eventTransformer;
    }

}
