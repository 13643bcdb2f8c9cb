// Stand-in for Minecraft 1.21.1 class_1755 (BucketItem), intermediary names; the empty bucket.
package net.minecraft;

public class class_1755 extends class_1792 {
}
