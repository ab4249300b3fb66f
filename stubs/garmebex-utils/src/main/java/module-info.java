/** Stand-in for the maker's module ru.garmebex.utils, written from this project's callers. */
module ru.garmebex.utils {
    requires transitive ru.garmebex.api;
    exports ru.garmebex.smc.utils;
}
