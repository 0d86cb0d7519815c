// Stand-in for the nmss anti-cheat SDK (nmss.app): a protected int value, held here in plain memory.
package nmss.app;

public class NmssSvInt {
    private int value;

    public void set(int v) {
        value = v;
    }

    public void add(int v) {
        value += v;
    }

    public void sub(int v) {
        value -= v;
    }

    public int get() {
        return value;
    }

    public void release() {
        value = 0;
    }
}
