/** Stand-in for the maker's module ru.seits.utils.fsm, written from this project's callers. */
module ru.seits.utils.fsm {
    exports ru.seits.utils.fsm;
}
