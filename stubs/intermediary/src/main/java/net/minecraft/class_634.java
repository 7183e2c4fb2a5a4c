// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary names): the client's connection to the server.
package net.minecraft;

public final class class_634 {
}
