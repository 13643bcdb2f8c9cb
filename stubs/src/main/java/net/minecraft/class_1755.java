// Stand-in for Minecraft 1.21.1 class_1755 (BucketItem), intermediary names; an empty bucket aimed at a fluid source.
package net.minecraft;

public class class_1755 extends class_1792 {
    // Host: the player uses the bucket; SUCCESS when its ray meets a block or a fluid.
    public class_1269 use(class_1937 world, class_1657 user) {
        class_3965 hit = method_7872(world, user, class_3959.class_242.field_1345);
        return hit.method_17783() == class_239.class_240.field_1333 ? class_1269.field_5811 : class_1269.field_5812;
    }
}
