/*
 * Builds and parses qualified names of the form path::main.sub, where :: separates the path from
 * the name, dots split path segments and separate the main and sub names, and ;; separates list
 * items. Parsing methods first isolate the path or name part around :: and then split it on dots.
 * Several of them throw ArgumentException for blank or malformed input.
 */
package ru.garmebex.processor.other.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.garmebex.processor.other.exceptions.ArgumentException;

public class NameUtils {
    /**
     * Определяет разделитель между путем и остальным.
     */
    public static final String PATH_SEPARATOR = "::";
    public static final String PATH_SEPARATOR_2 = "__";
    /**
     * Определяет разделитель пути в названии и между именем и субименем.
     */
    public static final String SEPARATOR = ".";
    /**
     * Regex form of SEPARATOR, needed because String.split treats an unescaped dot as any
     * character.
     */
    private static final String SEPARATOR_FOR_REGEXP = "\\.";
    public static final String LIST_ELEMENT_SEPARATOR = ";;";

    public static String genFullName(String path, String mainName, String subName) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(path)) {
            // Any :: inside the path is stripped so the path contributes a single separator; e.g.
            // ("a::b", "m", "s") gives "ab::m.s".
            sb.append(path.trim().replace(PATH_SEPARATOR, ""));
            sb.append(PATH_SEPARATOR);
        }
        if (StringUtils.isNotBlank(mainName)) {
            sb.append(mainName.trim());
            // A sub name is appended only when the main name is present; blank parts are skipped,
            // so all-blank input gives an empty string.
            if (StringUtils.isNotBlank(subName)) {
                sb.append(SEPARATOR);
                sb.append(subName.trim());
            }
        }
        return sb.toString();
    }

    public static String genFullNameWithExt(String path, String mainName, String subName, String ext) {
        return StringUtils.isNotBlank(ext)
                ? genFullName(path, mainName, subName) + SEPARATOR + ext
                : genFullName(path, mainName, subName);
    }

    public static String genName(String mainName, String subName) {
        if (mainName == null || mainName.trim().length() == 0) {
            throw new ArgumentException(mainName);
        }
        if (subName == null || subName.trim().length() == 0) {
            throw new ArgumentException(subName);
        }

        return String.format("%s.%s", mainName.trim(), subName.trim());
    }

    public static List<String> getPath(String name) {
        name = getPathAsString(name);
        // Splits the part before :: on dots, or the whole name when it has no ::; e.g. "a.b::m.s"
        // gives [a, b] and "m.s" gives [m, s].
        return StringUtils.isNotBlank(name)
                ? Arrays.asList(name.split(SEPARATOR_FOR_REGEXP))
                : Collections.EMPTY_LIST;
    }

    public static String getPathAsString(String name) {
        String path = getPathOnly(name);
        if (StringUtils.isBlank(path)) {
            path = name;
        }
        return path;
    }

    public static String getPathOnly(String name) {
        if (StringUtils.isBlank(name)) {
            throw new ArgumentException(name);
        }

        String path = "";
        if (name.contains(PATH_SEPARATOR)) {
            // A name starting with :: gives an empty path, which getPathAsString then replaces
            // with the whole name.
            path = name.split(PATH_SEPARATOR)[0];
        }
        return path;
    }

    /**
     * Tells whether path lies in the container at containerPath: followed by :: (its own
     * configurations) or by . (a sub-container). "a" matches "a::x" and "a.b::x" but not "ab::x".
     */
    public static boolean isInContainer(String path, String containerPath) {
        return path.startsWith(containerPath + PATH_SEPARATOR) || path.startsWith(containerPath + SEPARATOR);
    }

    /**
     * Returns the text between the first and second ::, or the whole name when there is no ::.
     * A name that ends with :: gives an empty name.
     */
    public static String getNameOnly(String name) {
        String nameOnly = name;
        if (name.contains(PATH_SEPARATOR)) {
            nameOnly = name.split(PATH_SEPARATOR, -1)[1];
        }
        return nameOnly;
    }

    public static String getMainName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new ArgumentException(name);
        }

        if (NameUtils.isCorrectName(name)) {
            // Takes the part before the first dot of the name portion; a name without a dot comes
            // back whole, e.g. "p::m.s" gives m and "p::m" gives m.
            return getNameOnly(name).split(SEPARATOR_FOR_REGEXP)[0];
        }
        return getNameOnly(name);
    }

    public static String getSubName(String name) {
        if (!NameUtils.isCorrectName(name)) {
            throw new ArgumentException(name);
        }
        String[] arrStr = getNameOnly(name).split(SEPARATOR_FOR_REGEXP);
        // A name like "m." passes isCorrectName but splits to one element, since split drops
        // trailing empty strings, so it is rejected here.
        if (arrStr.length < 2) {
            throw new ArgumentException(name);
        }
        return arrStr[1];
    }

    public static String getLastPartName(String name) {
        if (StringUtils.isNotBlank(name)) {
            int i = name.lastIndexOf(SEPARATOR);
            // Requires a dot that is neither first nor last; e.g. "a.b.c" gives c, while ".a" and
            // "a." come back unchanged.
            if (i > 0 && (i + 1) < name.length()) {
                return name.substring(i + 1);
            }
        }
        return name;
    }

    public static boolean isCorrectName(String name) {
        String tmpName = name != null ? getNameOnly(name) : null;
        return tmpName != null && !tmpName.trim().isEmpty() && tmpName.contains(SEPARATOR);
    }

    public static List<String> getList(String str) {
        if (StringUtils.isBlank(str)) {
            throw new ArgumentException(str);
        }
        return Arrays.asList(str.split(LIST_ELEMENT_SEPARATOR));
    }

    public static String genList(List<String> list) {
        return String.join(LIST_ELEMENT_SEPARATOR, list);
    }
}
