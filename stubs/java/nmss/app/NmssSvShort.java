// Stand-in for the nmss anti-cheat SDK (nmss.app): a protected short value, held here in plain memory.
package nmss.app;

public class NmssSvShort {
    private short value;

    public void set(short v) {
        value = v;
    }

    public void add(short v) {
        value += v;
    }

    public void sub(short v) {
        value -= v;
    }

    public short get() {
        return value;
    }

    public void release() {
        value = 0;
    }
}
