/** Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
module ru.garmebex.api {
    exports ru.garmebex.api.dto;
    exports ru.garmebex.api.enumeration;
    exports ru.garmebex.api.exceptions;
    exports ru.garmebex.api.module;
    exports ru.garmebex.api.tools;
    exports ru.garmebex.api.tools.execution;
}
