/*
 * Turns tool-use demands into tools taken. For each slot, plan totals the uses needed, covers them
 * with stock tools of any accepted kind, lowest uses left first, and asks for fresh primary tools
 * only for the rest. applyDurabilityDemands commits that plan to the simulation and the VM's used,
 * internal and missing counters; freshDurabilityToolsRequired only reads the fresh count.
 */
package com.jalbeno.addon.vm;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.crafting.DurableInputAdapters;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plans tools that wear instead of being used up: the crafts a job needs are served first by
 * tools in stock, most worn first, and fresh tools are asked for only for the rest.
 */
final class DurabilityPlanner {
    private final CraftingVM vm;

    DurabilityPlanner(CraftingVM vm) {
        this.vm = vm;
    }

    /** Tool uses a slot needs: crafts times tools per craft, with the crafts a fresh tool lasts when known. */
    static final class DeterministicDurabilityDemand {
        private BigInteger uses = BigInteger.ZERO;
        /**
         * -1 means unknown; plan then falls back to the primary tool's uses left at the slot's
         * wear.
         */
        private long usesPerTool = -1;

        void add(BigInteger crafts, long amount) {
            uses = uses.add(crafts.multiply(BigInteger.valueOf(amount)));
        }

        void add(BigInteger crafts, long amount, long usesPerTool) {
            add(crafts, amount);
            // The last call's rate replaces any earlier one.
            this.usesPerTool = usesPerTool;
        }
    }

    /** Stock tools taken, and the fresh tools still needed. */
    private record ToolPlan(Map<AEKey, Long> fromStock, BigInteger fresh) {}

    BigInteger freshDurabilityToolsRequired(DurableInputAdapters.DurabilitySlot slot,
            DeterministicDurabilityDemand demand, BigInteger fixedTools) {
        return plan(slot, demand, fixedTools).fresh();
    }

    /** Takes the planned tools: stock ones from the network, fresh ones as crafted, or missing. */
    void applyDurabilityDemands(Map<DurableInputAdapters.DurabilitySlot, DeterministicDurabilityDemand> deterministic,
            Map<DurableInputAdapters.DurabilitySlot, BigInteger> fixed) {
        Set<DurableInputAdapters.DurabilitySlot> slots = new LinkedHashSet<>(deterministic.keySet());
        slots.addAll(fixed.keySet());
        for (var slot : slots) {
            // Runs once per slot, so a cancel can stop a long list of slots.
            vm.checkpoint();
            ToolPlan plan = plan(slot, deterministic.get(slot), fixed.get(slot));
            plan.fromStock().forEach((tool, count) -> {
                vm.simulation.extract(tool, count, Actionable.MODULATE);
                CraftingVM.addExact(vm.usedItems, tool, count, "used tool");
            });
            long fresh = CraftingVM.toLongRequired(plan.fresh(), "fresh tools:" + slot.primary());
            if (fresh <= 0) continue;
            long got = vm.simulation.extract(slot.primary(), fresh, Actionable.MODULATE);
            // Fresh tools come first from what the plan crafted internally. Only the rest counts
            // as used from the network, and any shortfall is missing.
            long fromInternal = Math.min(got, vm.simInternal.get(slot.primary()));
            if (fromInternal > 0) CraftingVM.addExact(vm.simInternal, slot.primary(), -fromInternal, "internal extract");
            if (got > fromInternal) CraftingVM.addExact(vm.usedItems, slot.primary(), got - fromInternal, "used tool");
            if (fresh > got) CraftingVM.addExact(vm.missingItems, slot.primary(), fresh - got, "missing tool");
        }
    }

    private ToolPlan plan(DurableInputAdapters.DurabilitySlot slot, DeterministicDurabilityDemand demand,
            BigInteger fixedTools) {
        long perFresh = demand != null && demand.usesPerTool > 0 ? demand.usesPerTool
                : DurableInputAdapters.usesLeft(slot.primary(), slot.wear());
        BigInteger needed = demand == null ? BigInteger.ZERO : demand.uses;
        // Fixed tools are whole fresh tools, turned into uses so they join the same stock-first
        // cover.
        if (fixedTools != null) needed = needed.add(fixedTools.multiply(BigInteger.valueOf(perFresh)));
        List<AEKey> tools = new ArrayList<>();
        for (AEKey key : vm.executeStartStock.keySet()) {
            if (slot.alternatives().contains(key.dropSecondary()) && DurableInputAdapters.usesLeft(key, slot.wear()) > 0) {
                tools.add(key);
            }
        }
        // Ascending uses left, so the most worn tools are spent first.
        tools.sort(Comparator.comparingLong(key -> DurableInputAdapters.usesLeft(key, slot.wear())));
        Map<AEKey, Long> fromStock = new LinkedHashMap<>();
        for (AEKey tool : tools) {
            if (needed.signum() <= 0) break;
            BigInteger left = BigInteger.valueOf(DurableInputAdapters.usesLeft(tool, slot.wear()));
            // Example: needed 10 and left 3 give ceilDiv 4 tools, capped by stock not yet used.
            // With 2 in stock it takes 2, and needed drops to 4.
            long count = Math.min(vm.realStockOf(tool), CraftingVM.toLongRequired(ceilDiv(needed, left), "tools"));
            if (count <= 0) continue;
            fromStock.put(tool, count);
            needed = needed.subtract(left.multiply(BigInteger.valueOf(count)));
        }
        // A perFresh of 0 asks for no fresh tools, even while uses remain uncovered.
        BigInteger fresh = needed.signum() <= 0 || perFresh <= 0 ? BigInteger.ZERO
                : ceilDiv(needed, BigInteger.valueOf(perFresh));
        return new ToolPlan(fromStock, fresh);
    }

    private static BigInteger ceilDiv(BigInteger value, BigInteger divisor) {
        // Rounds up for a positive divisor: 10 over 3 gives (10 + 3 - 1) / 3 = 4. Both callers
        // pass a positive divisor.
        return value.add(divisor).subtract(BigInteger.ONE).divide(divisor);
    }
}
