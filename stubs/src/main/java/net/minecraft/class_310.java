// Stand-in for Minecraft 1.21.1 class_310 (MinecraftClient), intermediary names; the one client of the stand-in host.
package net.minecraft;

import standin.Console;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_239 field_1765;
    public class_634 standinNetworkHandler;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_309 field_1774 = new class_309(this);
    public final class_312 field_1729 = new class_312(this);
    private final class_1041 window = new class_1041(854, 480, 2.0D);
    private final class_1144 soundManager = new class_1144();
    private final class_918 itemRenderer = new class_918();
    private final class_898 entityRenderDispatcher = new class_898(field_1773.method_19418());
    private final class_340 debugHud = new class_340();
    // The host draws once at the end of each tick, so a frame is always a whole tick ahead.
    private final class_9779 renderTickCounter = ignoreFreeze -> 1.0F;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /**
     * Runs the task at once on the calling thread; Minecraft queues it for the render thread when
     * called from another thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Unlike Minecraft, this stub never calls the old screen's removed hook, and null stays null
     * instead of becoming the title or death screen.
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        field_1755 = screen;
        if (old != null) {
            Console.print("screen", "closed " + old.getClass().getSimpleName());
        }
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
            Console.print("screen", "opened " + screen.getClass().getSimpleName());
        }
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_634 method_1562() {
        return standinNetworkHandler;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_340 method_53526() {
        return debugHud;
    }

    public class_9779 method_60646() {
        return renderTickCounter;
    }
}
