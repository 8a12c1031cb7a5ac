package callerid;

/**
 * A thread with a name that runs onRun. Interrupting it (as ChainHelper.removeAll does) also
 * calls onInterrupted on the interrupting thread. A daemon thread does not keep the process alive.
 */
public abstract class NamedThread extends Thread {

    private final String threadName;

    public NamedThread(String threadName, boolean daemon) {
        super(threadName);
        this.threadName = threadName;
        setDaemon(daemon);
    }

    public String getThreadName() {
        return threadName;
    }

    @Override
    public final void run() {
        onRun();
    }

    @Override
    public void interrupt() {
        super.interrupt();
        onInterrupted();
    }

    protected abstract void onRun();

    protected abstract void onInterrupted();
}
