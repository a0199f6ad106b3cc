package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.crafting.DurableInputAdapters;

/** One compiled unit: code with its constant, pattern and durability-slot pools. */
public record CraftingBytecode(byte[] code, AEKey[] constants, IPatternDetails[] patterns,
        DurableInputAdapters.DurabilitySlot[] durabilitySlots, long outputPerCraft) {
    /** Primary output amount of one craft; 1 for a request. */
    public long getOutputAmountPerCraft() {
        return outputPerCraft;
    }
}
