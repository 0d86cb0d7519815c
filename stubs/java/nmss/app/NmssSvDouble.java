// Stand-in for the nmss anti-cheat SDK (nmss.app): a protected double value, held here in plain memory.
package nmss.app;

public class NmssSvDouble {
    private double value;

    public void set(double v) {
        value = v;
    }

    public void add(double v) {
        value += v;
    }

    public void sub(double v) {
        value -= v;
    }

    public double get() {
        return value;
    }

    public void release() {
        value = 0;
    }
}
