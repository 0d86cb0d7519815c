// Stand-in for the nmss anti-cheat SDK (nmss.app): a protected byte value, held here in plain memory.
package nmss.app;

public class NmssSvByte {
    private byte value;

    public void set(byte v) {
        value = v;
    }

    public void add(byte v) {
        value += v;
    }

    public void sub(byte v) {
        value -= v;
    }

    public byte get() {
        return value;
    }

    public void release() {
        value = 0;
    }
}
