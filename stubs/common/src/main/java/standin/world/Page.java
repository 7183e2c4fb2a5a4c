// Stand-in host: what the Minecraft stand-ins' screens share: a title and the widgets added while it initialises.
package standin.world;

import java.util.ArrayList;
import java.util.List;

public abstract class Page {
    private final List<Widget> widgets = new ArrayList<>();

    final void open(int width, int height) {
        widgets.clear();
        opened(width, height);
    }

    /**
     * Sets the flavour's size fields and runs the screen's init.
     */
    protected abstract void opened(int width, int height);

    public abstract String heading();

    public final List<Widget> widgets() {
        return widgets;
    }

    protected final void attach(Widget widget) {
        widgets.add(widget);
    }
}
