package velrifen.common.utils.misc;

/**
 * Runs work on a pool thread under a readable name, so thread dumps and profilers show what the
 * thread is doing.
 */
public class ThreadUtil {
    public static void runNamed(String name, Runnable task) {
        Thread thread = Thread.currentThread();
        String old = thread.getName();
        thread.setName(old + " [" + name + "]");
        try {
            task.run();
        } finally {
            thread.setName(old);
        }
    }

    public static Runnable createNamed(String name, Runnable task) {
        return () -> runNamed(name, task);
    }
}
