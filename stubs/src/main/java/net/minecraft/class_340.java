// Stand-in for Minecraft 1.21.1 class_340 (DebugHud), intermediary names; the F3 screen, closed in the stand-in host.
package net.minecraft;

public class class_340 {
    private boolean showDebugHud;

    /**
     * Always false here, as nothing sets it; in the game F3 toggles it.
     */
    public boolean method_53536() {
        return showDebugHud;
    }
}
