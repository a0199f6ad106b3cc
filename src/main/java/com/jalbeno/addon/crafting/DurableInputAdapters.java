package com.jalbeno.addon.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognises pattern inputs that are tools: they stay in the crafting grid and only wear by some
 * damage each craft, as the input's remaining key tells.
 */
public final class DurableInputAdapters {
    private DurableInputAdapters() {}

    /** A tool slot: its primary tool and every tool it accepts, in their fresh form. */
    public record DurabilitySlot(AEKey primary, List<AEKey> alternatives, long wear) {}

    /** Tools per craft and crafts per fresh tool (-1 when read from each tool's own wear). */
    public record DurabilityRate(long amount, long uses) {
        public DurabilityRate plusAmount(long more) {
            return new DurabilityRate(Math.addExact(amount, more), uses);
        }

        public DurabilityRate minusAmount(long less) {
            return new DurabilityRate(Math.subtractExact(amount, less), uses);
        }
    }

    /** The tool slot this input is, or null when the input is used up by the craft. */
    public static DurabilitySlot slotOf(IPatternDetails.IInput input) {
        List<AEKey> tools = new ArrayList<>();
        long wear = 0;
        for (var possible : input.getPossibleInputs()) {
            AEKey tool = possible.what();
            AEKey left = input.getRemainingKey(tool);
            // Only the same tool, damaged further, counts as worn rather than used.
            if (left == null || left.getMaxDamage() <= 0 || !left.dropSecondary().equals(tool.dropSecondary())
                    || left.getDamage() <= tool.getDamage()) {
                return null;
            }
            if (tools.isEmpty()) {
                wear = left.getDamage() - tool.getDamage();
            }
            tools.add(tool.dropSecondary());
        }
        return tools.isEmpty() ? null : new DurabilitySlot(tools.get(0), List.copyOf(tools), wear);
    }

    /** Crafts a tool can still do at the given wear per craft. Example: max 8, damage 5, wear 1 gives 3. */
    public static long usesLeft(AEKey tool, long wear) {
        return wear <= 0 ? 0 : (tool.getMaxDamage() - tool.getDamage()) / wear;
    }
}
