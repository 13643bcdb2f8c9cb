// Stand-in for Minecraft 1.21.1 class_1755 (BucketItem), intermediary names; the empty bucket.
package net.minecraft;

public class class_1755 extends class_1792 {
    // Host: the player uses the empty bucket; it raycasts for the fluid source or block it aims at.
    public class_3965 use(class_1937 world, class_1657 player) {
        return method_7872(world, player, class_3959.class_242.field_1345);
    }
}
