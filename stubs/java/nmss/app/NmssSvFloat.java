// Stand-in for the nmss anti-cheat SDK (nmss.app): a protected float value, held here in plain memory.
package nmss.app;

public class NmssSvFloat {
    private float value;

    public void set(float v) {
        value = v;
    }

    public void add(float v) {
        value += v;
    }

    public void sub(float v) {
        value -= v;
    }

    public float get() {
        return value;
    }

    public void release() {
        value = 0;
    }
}
