// Stand-in for Minecraft 1.21.1 class_811 (ModelTransformationMode), intermediary names.
package net.minecraft;

/**
 * Only two of Minecraft's display modes are declared here.
 */
public enum class_811 {
    field_4323,
    field_4320
}
