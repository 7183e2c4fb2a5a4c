// Stand-in host: what the Minecraft stand-ins' widgets share: a label, and a press for buttons or a value for
// sliders.
package standin.world;

public abstract class Widget {
    public abstract String label();

    public boolean isSlider() {
        return false;
    }

    public void press() {
    }

    public void slide(double value) {
    }
}
