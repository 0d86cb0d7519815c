// Stand-in for the nmss anti-cheat SDK (nmss.app): a protected long value, held here in plain memory.
package nmss.app;

public class NmssSvLong {
    private long value;

    public void set(long v) {
        value = v;
    }

    public void add(long v) {
        value += v;
    }

    public void sub(long v) {
        value -= v;
    }

    public long get() {
        return value;
    }

    public void release() {
        value = 0;
    }
}
