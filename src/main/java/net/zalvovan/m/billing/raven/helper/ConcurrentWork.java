package net.zalvovan.m.billing.raven.helper;

/** One step of a ConcurrentWorkHelper group: run() starts it, and its callback calls finish() once it is done. */
public abstract class ConcurrentWork {
    private Runnable onFinish;

    public abstract void run();

    public void finish() {
        Runnable done = onFinish;
        onFinish = null;
        if (done != null) {
            done.run();
        }
    }

    void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }
}
