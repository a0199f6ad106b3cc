// Stand-in for Applied Enhancements' InfinitePlanningInventory.
package com.appliedenhancements.storage;

public interface InfinitePlanningInventory {
    java.util.Collection<appeng.api.stacks.AEKey> appliedenhancements$infiniteKeys();
}
