/*
 * Validates entities and arguments by the capability interfaces they implement, throwing
 * ArgumentException whose message names the given text or a default when a check fails. isReady
 * first requires a non-null id for IIdGet objects. Unless min is set, it then applies the check of
 * each interface the object implements: enable true, remove and stop unset, version and created
 * set, no reject. The public check methods wrap isReady or simple null and emptiness tests.
 */
package ru.garmebex.processor.other.utils;

import java.util.Collection;
import java.util.Map;

import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IEnableGet;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRejectGet;
import ru.garmebex.processor.dto.IRemoveGet;
import ru.garmebex.processor.dto.IStop;
import ru.garmebex.processor.dto.ITools;
import ru.garmebex.processor.other.exceptions.ArgumentException;

public class ValidateUtils {
    private static final LoggerObj logger = new LoggerObj(ValidateUtils.class);

    private static boolean check(ITools obj) {
        boolean result = false;
        // Casts to IEnableGet and IRemoveGet, so an ITools object must implement both.
        if (obj != null && check((IEnableGet) obj) && check((IRemoveGet) obj)) {
            result = true;
        }
        return result;
    }

    private static boolean check(IIdGet obj) {
        boolean result = false;
        if (obj != null && obj.getId() != null) {
            result = true;
        }
        return result;
    }

    private static boolean check(IDateGet obj) {
        boolean result = false;
        if (obj != null && obj.getVersion() != null && obj.getCreated() != null) {
            result = true;
        }
        return result;
    }

    private static boolean check(IStop obj) {
        boolean result = false;
        // Stop, remove and reject fields act as markers: any non-null value fails the check,
        // whatever it holds.
        if (obj != null && obj.getStop() == null) {
            result = true;
        }
        return result;
    }

    private static boolean check(IEnableGet obj) {
        boolean result = false;
        // The negated isNotTrue means enable must be true for the object to pass.
        if (obj != null && !BooleanUtils.isNotTrue(obj.getEnable())) {
            result = true;
        }
        return result;
    }

    private static boolean check(IRemoveGet obj) {
        boolean result = false;
        if (obj != null && obj.getRemove() == null) {
            result = true;
        }
        return result;
    }

    private static boolean check(IRejectGet obj) {
        boolean result = false;
        // The reject marker and its text must both be null; a reject text set on its own also
        // fails.
        if (obj != null && obj.getReject() == null && obj.getRejectText() == null) {
            result = true;
        }
        return result;
    }

    /**
     * Выполняет проверку на заполнение обязательных полей сущности.
     *
     * @param obj - проверяемая сущность.
     * @param min - выполняет не полную проверку. Проверяет только id.
     * @return - вернет true, если обязательные поля заполнены.
     */
    public static boolean isReady(Object obj, boolean min) {
        boolean result = false;
        if (obj != null) {
            // Objects that are not IIdGet skip the id test, so a plain non-null Object is ready in
            // both modes.
            if (!(obj instanceof IIdGet) || check((IIdGet) obj)) {
                if (min) {
                    result = true;
                } else {
                    // Each clause applies only if obj implements that interface, and one failing
                    // check makes the result false, e.g. an enabled entity with a stop value set.
                    if ((!(obj instanceof ITools) || check((ITools) obj)) &&
                            (!(obj instanceof IEnableGet) || check((IEnableGet) obj)) &&
                            (!(obj instanceof IRemoveGet) || check((IRemoveGet) obj)) &&
                            (!(obj instanceof IStop) || check((IStop) obj)) &&
                            (!(obj instanceof IDateGet) || check((IDateGet) obj)) &&
                            (!(obj instanceof IRejectGet) || check((IRejectGet) obj))) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public static void checkMain(Object obj, String exceptionText) throws ArgumentException {
        if (!isReady(obj, false)) {
            // exceptionText names the failed value in the message; when it is null, defaultString
            // substitutes "obj".
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
        }
    }

    public static void checkMainMin(Object obj, String exceptionText) throws ArgumentException {
        // In min mode, any non-null object passes as long as its id, if it has one, is set.
        if (!isReady(obj, true)) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
        }
    }

    public static void checkMainCreate(Object obj, String exceptionText) throws ArgumentException {
        checkObject(obj, "obj");

        // A null obj fails first with the fixed text "obj", not exceptionText; an IId object that
        // passes check is then rejected.
        if (obj instanceof IId && check((IId) obj)) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
        }
    }

    public static void checkId(Number id) throws ArgumentException {
        // Ids must be at least 1. The test uses longValue, so a fractional id such as 0.5 also
        // fails.
        if (id == null || id.longValue() < 1) {
            throw new ArgumentException("id");
        }
    }

    public static void checkString(String value, String exceptionText) throws ArgumentException {
        if (StringUtils.isBlank(value)) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "value"));
        }
    }

    public static void checkObject(Object obj, String exceptionText) throws ArgumentException {
        if (obj == null) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
        }
    }

    public static void checkCollection(Collection collection, String exceptionText) throws ArgumentException {
        if (CollectionUtils.isEmpty(collection)) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "collection"));
        }
    }

    public static void checkMap(Map map, String exceptionText) throws ArgumentException {
        if (MapUtils.isEmpty(map)) {
            // A failed map check reports the default text "collection", the same as
            // checkCollection.
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "collection"));
        }
    }

}
