/*
 * Swaps the calling thread's context class loader for the length of a task and puts the old loader
 * back afterwards. The Runnable and Supplier forms share one implementation.
 */
package ru.garmebex.processor.other.utils;

import java.util.function.Supplier;

public class ThreadUtils {
    /**
     * Runs the task on the calling thread with the given context class loader. The previous
     * loader is restored afterwards, and exceptions pass through.
     */
    public static void runInClassLoader(ClassLoader classLoader, Runnable runnable) {
        // Wrapping the Runnable as a Supplier that returns null keeps the swap and the restore in
        // a single method.
        runInClassLoader(classLoader, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Same as the Runnable form, returning what the supplier returns.
     */
    public static <T> T runInClassLoader(ClassLoader classLoader, Supplier<T> supplier) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            return supplier.get();
        } finally {
            // Restoring in finally means a thrown exception cannot leave the thread holding the
            // task's loader for whatever runs on it next.
            thread.setContextClassLoader(previous);
        }
    }
}
