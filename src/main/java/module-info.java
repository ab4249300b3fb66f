/**
 * Every package is exported, not only ru.garmebex.processor. The Processor getters return service
 * types and the ProcessorImpl constructor takes ext tool types, so other modules must be able to
 * read those packages to use either.
 */
module ru.garmebex.processor {

    // модуль garmebex-api
    requires ru.garmebex.api;

    // модуль seits-utils-fsm
    requires ru.seits.utils.fsm;

    // модуль garmebex-utils
    requires ru.garmebex.utils;

    // модуль java.desktop
    requires java.desktop;

    // модуль jdk.jdi
    requires jdk.jdi;

    // пакеты модели: dto + enum
    exports ru.garmebex.processor.dto;
    exports ru.garmebex.processor.dto.cfg;
    exports ru.garmebex.processor.dto.cfg.filter;
    exports ru.garmebex.processor.dto.command;
    exports ru.garmebex.processor.dto.executions;
    exports ru.garmebex.processor.dto.module;
    exports ru.garmebex.processor.enumeration;

    // пакеты сервисов
    exports ru.garmebex.processor.service;
    exports ru.garmebex.processor.service.cfg;
    exports ru.garmebex.processor.service.command;
    exports ru.garmebex.processor.service.process;
    exports ru.garmebex.processor.service.thread;
    exports ru.garmebex.processor.service.utils;

    // прочие пакеты: события, исключения, утилиты
    exports ru.garmebex.processor.other.events;
    exports ru.garmebex.processor.other.exceptions;
    exports ru.garmebex.processor.other.utils;

    // внешние инструменты
    exports ru.garmebex.processor.ext;

    // интерфейс взаимодействия с обработчиком
    exports ru.garmebex.processor;

}
