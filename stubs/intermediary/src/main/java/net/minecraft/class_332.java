// Stand-in for Minecraft's DrawContext (intermediary names): what a screen draws on. The stand-in draws nothing.
package net.minecraft;

public class class_332 {
    public void method_27534(class_327 textRenderer, class_2561 text, int x, int y, int color) {
    }
}
