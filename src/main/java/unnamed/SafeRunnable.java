/*
 * Adapts a subclass's execute method to Runnable.
 */
package unnamed;

public abstract class SafeRunnable implements Runnable {
    public abstract void execute();

    // any failure is swallowed
    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
        }
    }
}
