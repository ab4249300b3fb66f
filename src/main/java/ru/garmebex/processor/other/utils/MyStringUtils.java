package ru.garmebex.processor.other.utils;

import java.util.List;

public class MyStringUtils {
    /**
     * Генерирует свободное имя.
     * Если такое название уже есть, то добавляет число в конец.
     *
     * @param name - имя, которое пытаемся использовать.
     * @return - имя, которое фактически используется.
     */
    public static String genFirstFreeName(List<String> names, String name) {
        if (CollectionUtils.isEmpty(names)) {
            return name;
        }

        String nameTmp = name;
        // Tries name, then name1, name2 and so on. For example, with [a, a1] and name a, the
        // result is a2.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            if (i > 0) {
                nameTmp = name + i;
            }
            if (!names.contains(nameTmp)) {
                return nameTmp;
            }
        }
        return name;
    }
}
