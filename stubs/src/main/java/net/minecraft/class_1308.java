// Stand-in for Minecraft 1.21.1 class_1308 (MobEntity), intermediary names; a mob that stays put while its AI is off.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private boolean aiDisabled;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    public void method_5977(boolean aiDisabled) {
        this.aiDisabled = aiDisabled;
    }

    @Override
    public void method_6091(class_243 movementInput) {
        if (!aiDisabled) {
            super.method_6091(movementInput);
        }
    }
}
