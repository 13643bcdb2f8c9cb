// Stand-in for Minecraft 1.21.1 class_2248 (Block), intermediary names; a block kind with its tags and one state.
package net.minecraft;

import java.util.List;

public class class_2248 {
    final List<class_6862<class_2248>> tags;
    final class_2680 state = new class_2680(this);

    class_2248(List<class_6862<class_2248>> tags) {
        this.tags = tags;
    }
}
