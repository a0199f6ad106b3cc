/*
 * Applies cached per-key crafting bundles to the shared CraftingVM simulation, and builds, diffs
 * and reverts bundle snapshots of the VM's counters. apply() walks the bundle graph from the
 * output key to record each key's distinct parents, then settles keys breadth-first: a key's craft
 * count is fixed only after every parent has added its demand. Real stock, fuzzy substitutes and
 * durability tools change each key's deficit before it is rounded up to whole crafts. Recursive
 * keys are then corrected, and scaled bundles are applied inputs-first. Every method reads and
 * mutates the fields of the one CraftingVM passed in, so the calls share all their state.
 */
package com.jalbeno.addon.vm;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.jalbeno.addon.compiler.PatternCompiler;
import com.jalbeno.addon.crafting.DurableInputAdapters;
import com.jalbeno.addon.crafting.SimulationBytes;
import com.jalbeno.addon.crafting.SimulationCrafts;
import com.jalbeno.addon.mixin.CraftingSimulationStateAccessor;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own; every counter, cache and the simulation belong to the VM it wraps.
 */
final class AggregationEngine {

    /**
     * Shared VM whose maps (usedItems, missingItems, simInternal, patternTimes, stockFromNetwork
     * and others) all methods here mutate in place.
     */
    private final CraftingVM vm;

    AggregationEngine(CraftingVM vm) {
        this.vm = vm;
    }


    /**
     * Pushes one bundle into the simulation in a fixed order: bytes, then emitted outputs, then
     * used, missing and seed inputs, then pattern counts. Emitting comes first, so extractions of
     * the same key in this bundle can draw on what it just produced.
     */
    void applyBundleDirect(CraftingVM.Bundle b) {
        // Runs before any simulation change, as it does on every loop pass in apply().
        vm.checkpoint();
        SimulationBytes.add(vm.simulation, CraftingVM.toBytesDouble(b.bytes));
        for (Map.Entry<AEKey, BigInteger> e : b.emitted.entrySet()) {
            // Each BigInteger amount is narrowed to a long; the label string names the bucket and
            // key of the amount being converted.
            long val = CraftingVM.toLongRequired(e.getValue(), "emit:" + e.getKey());
            vm.simulation.insert(e.getKey(), val, Actionable.MODULATE);
            // Emitted amounts are also counted in simInternal. Later extractions use that count to
            // split what they got into crafted items and network items.
            CraftingVM.addExact(vm.simInternal, e.getKey(), val, "internal insert");
        }
        for (Map.Entry<AEKey, BigInteger> e : b.used.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "used:" + e.getKey());
            long got = vm.simulation.extract(e.getKey(), val, Actionable.MODULATE);
            long internal = vm.simInternal.get(e.getKey());
            // Internal stock is charged first. Example: need 10, extract returns 7, internal 4 → 4
            // from internal, 3 counted as used network items, 3 recorded missing.
            long fromInternal = Math.min(got, internal);
            if (fromInternal > 0) CraftingVM.addExact(vm.simInternal, e.getKey(), -fromInternal, "internal extract");
            long fromNetwork = got - fromInternal;
            if (fromNetwork > 0) CraftingVM.addExact(vm.usedItems, e.getKey(), fromNetwork, "used item");
            long shortfall = val - got;
            if (shortfall > 0) CraftingVM.addExact(vm.missingItems, e.getKey(), shortfall, "missing item");
        }
        for (Map.Entry<AEKey, BigInteger> e : b.missing.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "miss:" + e.getKey());
            // Zero or negative missing amounts are skipped. Positive ones still try the simulation
            // before being booked as missing.
            if (val <= 0) continue;
            long got = vm.simulation.extract(e.getKey(), val, Actionable.MODULATE);
            if (got > 0) {
                long internal = vm.simInternal.get(e.getKey());
                long fromInternal = Math.min(got, internal);
                if (fromInternal > 0) CraftingVM.addExact(vm.simInternal, e.getKey(), -fromInternal, "internal extract");
                long fromNetwork = got - fromInternal;
                if (fromNetwork > 0) CraftingVM.addExact(vm.usedItems, e.getKey(), fromNetwork, "used item");
            }
            long shortfall = val - got;
            if (shortfall > 0) CraftingVM.addExact(vm.missingItems, e.getKey(), shortfall, "missing item");
        }
        for (Map.Entry<AEKey, BigInteger> e : b.seeds.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "seed:" + e.getKey());
            if (val <= 0) continue;
            // A seed charges stack bytes for one stack of its amount and counts one extra node,
            // even if the extraction below finds nothing.
            vm.simulation.addStackBytes(e.getKey(), 1, val);
            vm.nodeCount++;
            long got = vm.simulation.extract(e.getKey(), val, Actionable.MODULATE);
            if (got > 0) {
                long internal = vm.simInternal.get(e.getKey());
                long fromInternal = Math.min(got, internal);
                if (fromInternal > 0) CraftingVM.addExact(vm.simInternal, e.getKey(), -fromInternal, "internal extract");
                long fromNetwork = got - fromInternal;
                if (fromNetwork > 0) CraftingVM.addExact(vm.usedItems, e.getKey(), fromNetwork, "used item");
            }
            // When the exact key runs short, the rest is taken from other members of its fuzzy
            // family in iteration order. Example: seed 8, got 5, variant A gives 2, variant B
            // gives 1 → got 8, no shortfall.
            if (got < val) {
                long remaining = val - got;
                for (AEKey variant : vm.fuzzyFamilyOf(e.getKey())) {
                    if (variant.equals(e.getKey())) continue;
                    long vgot = vm.simulation.extract(variant, remaining, Actionable.MODULATE);
                    if (vgot <= 0) continue;
                    long vint = vm.simInternal.get(variant);
                    long vfromInt = Math.min(vgot, vint);
                    if (vfromInt > 0) CraftingVM.addExact(vm.simInternal, variant, -vfromInt, "internal extract");
                    long vfromNet = vgot - vfromInt;
                    if (vfromNet > 0) CraftingVM.addExact(vm.usedItems, variant, vfromNet, "used item");
                    // Variant extractions add to got, so the shortfall below is booked against the
                    // seed key, not a variant.
                    got += vgot;
                    remaining -= vgot;
                    if (remaining <= 0) break;
                }
            }
            long shortfall = val - got;
            // Only what neither the key nor its family could supply is recorded as missing.
            if (shortfall > 0) CraftingVM.addExact(vm.missingItems, e.getKey(), shortfall, "missing item");
        }
        for (Map.Entry<IPatternDetails, BigInteger> e : b.patterns.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "pat:" + e.getKey());
            // Zero counts are skipped. Math::addExact throws ArithmeticException if the merged
            // pattern count overflows a long.
            if (val != 0) {
                vm.patternTimes.merge(e.getKey(), val, Math::addExact);
                vm.simulation.addCrafting(e.getKey(), val);
            }
        }
    }

    /**
     * Delegates unchanged to applyBundleDirect; the deficit variant below does exactly the same.
     */
    void applyBundle(CraftingVM.Bundle b) {
        applyBundleDirect(b);
    }

    void applyBundleDeficit(CraftingVM.Bundle b) {
        applyBundleDirect(b);
    }

    /**
     * Aggregates the whole plan in one pass. Phase one maps the graph, phase two settles craft
     * counts, and later steps apply bundles and adjust missing items for recursion, feedback loops
     * and conversion rings.
     */
    void apply() {
        // The aggregated flag makes any later call a no-op, so the VM's counters are not charged
        // twice.
        if (vm.aggregated) return;
        vm.aggregated = true;
        // Start-of-execution stock is read by the recursion, feedback-loop and conversion-ring
        // checks, not the live simulation.
        KeyCounter initialStock = vm.executeStartStock;
        Map<AEKey, BigInteger> total = new HashMap<>();
        Map<AEKey, Set<AEKey>> children = new HashMap<>();
        Map<AEKey, Integer> parentCount = new HashMap<>();
        // Phase one: depth-first walk from the output key over each key's first cached bundle,
        // filling children and parentCount.
        Deque<AEKey> stack = new ArrayDeque<>();
        Set<AEKey> seen = new HashSet<>();
        stack.push(vm.outputKey);
        seen.add(vm.outputKey);
        while (!stack.isEmpty()) {
            vm.checkpoint();
            AEKey k = stack.pop();
            CraftingVM.Bundle[] arr = vm.bundleCache.get(k);
            // Keys without a cached first bundle are leaves and get no children.
            if (arr == null || arr[0] == null) continue;
            Set<AEKey> subs = children.computeIfAbsent(k, x -> new HashSet<>());
            for (Map.Entry<AEKey, BigInteger> e : arr[0].itemNeeds.entrySet()) {
                AEKey sub = e.getKey();
                // A key listing itself as an input is not its own parent; self-use is handled
                // through selfAdjacentKeys instead.
                if (sub.equals(k)) continue;
                // A sub that appears both as an item need and as a durability tool is counted
                // once. This keeps parentCount equal to the number of distinct parents.
                if (!subs.add(sub)) continue;
                parentCount.merge(sub, 1, Integer::sum);
                // The seen set pushes each key at most once, so cycles in the graph do not loop
                // forever.
                if (seen.add(sub)) stack.push(sub);
            }
            for (DurableInputAdapters.DurabilitySlot slot : arr[0].durability.keySet()) {
                AEKey sub = slot.primary();
                if (sub.equals(k)) continue;
                if (!subs.add(sub)) continue;
                parentCount.merge(sub, 1, Integer::sum);
                if (seen.add(sub)) stack.push(sub);
            }
        }
        Map<AEKey, BigInteger> itemDemand = new HashMap<>();
        Map<AEKey, BigInteger> fuzzyItemDemand = new HashMap<>();
        Map<DurableInputAdapters.DurabilitySlot, DurabilityPlanner.DeterministicDurabilityDemand> deterministicDurability = new HashMap<>();
        Map<DurableInputAdapters.DurabilitySlot, BigInteger> fixedDurability = new HashMap<>();
        Deque<AEKey> queue = new ArrayDeque<>();
        // Phase two starts from the root with rootCraftTimes crafts and settles children in queue
        // order.
        total.put(vm.outputKey, BigInteger.valueOf(vm.rootCraftTimes));
        queue.add(vm.outputKey);
        while (!queue.isEmpty()) {
            vm.checkpoint();
            AEKey p = queue.poll();
            BigInteger pCrafts = total.getOrDefault(p, BigInteger.ZERO);
            CraftingVM.Bundle[] pArr = vm.bundleCache.get(p);
            if (pArr == null || pArr[0] == null) continue;
            for (AEKey c : children.getOrDefault(p, Set.of())) {
                // A child already in total is settled and takes no further demand. Self-references
                // are skipped here as in phase one.
                if (c.equals(p) || total.containsKey(c)) continue;
                BigInteger perCraftDemand = pArr[0].itemNeeds.getOrDefault(c, BigInteger.ZERO);
                // Child demand is parent crafts times per-craft need. Example: 6 crafts needing 3
                // each add 18.
                BigInteger added = pCrafts.multiply(perCraftDemand);
                if (added.signum() != 0) {
                    itemDemand.merge(c, added, BigInteger::add);
                }
                // The fuzzy share of the need is tracked on its own so substitutes can cover it
                // later.
                BigInteger fuzzyPerCraft = pArr[0].fuzzyItemNeeds.getOrDefault(c, BigInteger.ZERO);
                if (fuzzyPerCraft.signum() != 0) {
                    BigInteger fuzzyAdded = pCrafts.multiply(fuzzyPerCraft);
                    if (fuzzyAdded.signum() != 0) {
                        fuzzyItemDemand.merge(c, fuzzyAdded, BigInteger::add);
                    }
                }
                for (Map.Entry<DurableInputAdapters.DurabilitySlot, DurableInputAdapters.DurabilityRate> durabilityEntry : pArr[0].durability.entrySet()) {
                    DurableInputAdapters.DurabilitySlot slot = durabilityEntry.getKey();
                    if (!slot.primary().equals(c)) {
                        continue;
                    }
                    DurableInputAdapters.DurabilityRate durability = durabilityEntry.getValue();
                    if (durability.amount() <= 0) continue;
                    long amount = durability.amount();
                    long uses = durability.uses();
                    // A uses value of -1 and multi-alternative slots go to the deterministic
                    // planner. A single-alternative slot gets a fixed count. Uses of 0 or other
                    // negative values add no demand.
                    if (uses == -1L) {
                        deterministicDurability.computeIfAbsent(slot, ignored -> new DurabilityPlanner.DeterministicDurabilityDemand()).add(pCrafts, amount);
                    } else if (uses > 0) {
                        if (slot.alternatives().size() > 1) {
                            deterministicDurability.computeIfAbsent(slot, ignored -> new DurabilityPlanner.DeterministicDurabilityDemand()).add(pCrafts, amount, uses);
                        } else {
                            // Fixed tool units are ceil(crafts / uses) × amount. Example: 10
                            // crafts, 4 uses, amount 2 → 13 / 4 = 3, times 2 = 6.
                            BigInteger units = pCrafts
                                    .add(BigInteger.valueOf(uses - 1))
                                    .divide(BigInteger.valueOf(uses))
                                    .multiply(BigInteger.valueOf(amount));
                            fixedDurability.merge(slot, units, BigInteger::add);
                        }
                    }
                }
                // Merging 0 reads the current parent count. Every child in children got a count in
                // phase one, and it drops by one per settled parent. At zero all parents have
                // contributed, so the child's total can be computed and queued.
                int rem = parentCount.merge(c, 0, Integer::sum) - 1;
                parentCount.put(c, rem);
                if (rem == 0) {
                    BigInteger demand = itemDemand.getOrDefault(c, BigInteger.ZERO);
                    CraftingVM.Bundle[] cArr = vm.bundleCache.get(c);
                    // A child with no bundle cannot be crafted, so its whole demand is recorded as
                    // missing and it is not queued.
                    if (cArr == null || cArr[0] == null) {
                        if (demand.signum() > 0) CraftingVM.addExact(vm.missingItems, c, CraftingVM.toLongRequired(demand, "agg-miss:" + c), "missing item");
                        continue;
                    }
                    long opc = outputPerCraftOf(c, cArr[0]);
                    Set<AEKey> replacementGroup = PatternCompiler.getFuzzyGroup(vm.networkKey, c);
                    // A group holding only the key itself means no substitutes exist.
                    boolean hasReplacement = replacementGroup.size() > 1;

                    long primaryStock = vm.realStockOf(c);
                    long substituteStock = 0;
                    if (hasReplacement) {
                        for (AEKey v : replacementGroup) {
                            if (v.equals(c)) continue;
                            substituteStock = Math.addExact(substituteStock, vm.realStockOf(v));
                        }
                    }

                    // Fuzzy demand is clamped to [0, demand], and the rest of the demand must be
                    // met by the exact key.
                    BigInteger fuzzyDemand = fuzzyItemDemand.getOrDefault(c, BigInteger.ZERO);
                    if (fuzzyDemand.signum() < 0) {
                        fuzzyDemand = BigInteger.ZERO;
                    }
                    if (fuzzyDemand.compareTo(demand) > 0) {
                        fuzzyDemand = demand;
                    }
                    BigInteger exactDemand = demand.subtract(fuzzyDemand);
                    long fromStock = 0;
                    long primaryForFuzzy = 0;
                    // Primary stock covers exact demand first, and any leftover covers fuzzy
                    // demand. Example: demand 10, fuzzy 4, primary 8 → 6 exact and 2 fuzzy; 2
                    // fuzzy remain for substitutes.
                    if (primaryStock > 0 && demand.signum() > 0) {
                        long primaryForExact = Math.min(primaryStock, CraftingVM.toLongRequired(exactDemand, "prim-exact:" + c));
                        primaryForFuzzy = Math.min(primaryStock - primaryForExact, CraftingVM.toLongRequired(fuzzyDemand, "prim-fuzzy:" + c));
                        long consumedPrimary = primaryForExact + primaryForFuzzy;
                        if (consumedPrimary > 0) {
                            long remaining = consumedPrimary;
                            // The primary is drawn only from the key itself. Each take is also
                            // added to stockFromNetwork, so subtractStockFromNetwork can later
                            // remove it from scaled bundles' used amounts.
                            List<AEKey> primaries = List.of(c);
                            for (AEKey v : primaries) {
                                long s = vm.realStockOf(v);
                                if (s <= 0) continue;
                                long take = Math.min(remaining, s);
                                if (take <= 0) continue;
                                CraftingVM.addExact(vm.usedItems, v, take, "used item");
                                vm.simulation.extract(v, take, Actionable.MODULATE);
                                vm.stockFromNetwork.merge(v, BigInteger.valueOf(take), BigInteger::add);
                                remaining -= take;
                            }
                            fromStock += consumedPrimary;
                        }
                    }
                    long remainingFuzzy = Math.max(0, CraftingVM.toLongRequired(fuzzyDemand.subtract(BigInteger.valueOf(primaryForFuzzy)), "rem-fuzzy:" + c));
                    // Substitutes cover the remaining fuzzy demand, drawn in the group's iteration
                    // order up to their combined stock.
                    if (remainingFuzzy > 0 && substituteStock > 0) {
                        long substituteForFuzzy = Math.min(remainingFuzzy, substituteStock);
                        long remaining = substituteForFuzzy;
                        for (AEKey v : replacementGroup) {
                            if (v.equals(c)) continue;
                            long s = vm.realStockOf(v);
                            if (s <= 0) continue;
                            long take = Math.min(remaining, s);
                            if (take <= 0) continue;
                            CraftingVM.addExact(vm.usedItems, v, take, "used item");
                            vm.simulation.extract(v, take, Actionable.MODULATE);
                            remaining -= take;
                        }
                        fromStock += substituteForFuzzy;
                    }

                    // Every other member of the group gets the full fuzzy demand added to its
                    // stockFromNetwork pool. That pool later lowers the used amount for that key
                    // in scaled bundles.
                    if (hasReplacement) {
                        long poolAdd = CraftingVM.toLongRequired(fuzzyDemand, "pool:" + c);
                        if (poolAdd > 0) {
                            for (AEKey v : replacementGroup) {
                                if (v.equals(c)) {
                                    continue;
                                }
                                vm.stockFromNetwork.merge(v, BigInteger.valueOf(poolAdd), BigInteger::add);
                            }
                        }
                    }
                    // Stock taken above reduces the deficit, floored at zero when stock exceeds
                    // demand.
                    BigInteger netDeficit = demand.subtract(BigInteger.valueOf(fromStock));
                    if (netDeficit.signum() < 0) netDeficit = BigInteger.ZERO;
                    // Fresh tools for durability slots whose primary is this key are added on top.
                    // The slot's fixed demand, if any, is passed along with its deterministic
                    // demand.
                    for (Map.Entry<DurableInputAdapters.DurabilitySlot, DurabilityPlanner.DeterministicDurabilityDemand> durabilityEntry : deterministicDurability.entrySet()) {
                        if (durabilityEntry.getKey().primary().equals(c)) {
                            netDeficit = netDeficit.add(vm.durability.freshDurabilityToolsRequired(
                                    durabilityEntry.getKey(),
                                    durabilityEntry.getValue(),
                                    fixedDurability.get(durabilityEntry.getKey())
                            ));
                        }
                    }
                    // Slots with only fixed demand are handled here so no slot is counted twice.
                    for (Map.Entry<DurableInputAdapters.DurabilitySlot, BigInteger> fixedEntry : fixedDurability.entrySet()) {
                        if (fixedEntry.getKey().primary().equals(c) && !deterministicDurability.containsKey(fixedEntry.getKey())) {
                            netDeficit = netDeficit.add(vm.durability.freshDurabilityToolsRequired(fixedEntry.getKey(), null, fixedEntry.getValue()));
                        }
                    }
                    // Ceiling division by output per craft. Example: deficit 10, 4 per craft → (10
                    // + 3) / 4 = 3 crafts.
                    BigInteger crafts = netDeficit.add(BigInteger.valueOf(opc - 1)).divide(BigInteger.valueOf(opc));
                    total.put(c, crafts);
                    queue.add(c);
                }
            }
        }
        // Keys whose bundles feed themselves get their totals recomputed before anything is
        // applied.
        vm.selfAdjacentKeys = vm.graph.computeSelfKeys(total);
        if (vm.selfAdjacentKeys != null && !vm.selfAdjacentKeys.isEmpty()) {
            correctRecursion(total, initialStock);
        }
        // The applied set is shared by all calls, so each key's bundle is applied at most once
        // however many parents reach it.
        Set<AEKey> applied = new HashSet<>();
        for (AEKey k : total.keySet()) {
            applyOrdered(k, applied, total);
        }
        // Durability demands are applied after every bundle, using the maps built during phase
        // two.
        vm.durability.applyDurabilityDemands(deterministicDurability, fixedDurability);
        // Feedback-loop results replace any earlier missing count for those keys; a zero or
        // negative value leaves the key cleared.
        Map<AEKey, Long> loopMissing = vm.graph.computeFeedbackLoopMissing(total, initialStock);
        if (!loopMissing.isEmpty()) {
            for (Map.Entry<AEKey, Long> e : loopMissing.entrySet()) {
                vm.missingItems.remove(e.getKey());
                if (e.getValue() > 0) CraftingVM.addExact(vm.missingItems, e.getKey(), e.getValue(), "missing item");
            }
        }
        // Conversion-ring shortfalls are added on top of existing missing counts rather than
        // replacing them.
        Map<AEKey, Long> ringMissing = vm.graph.computeConversionRingMissing(total, initialStock);
        if (!ringMissing.isEmpty()) {
            for (Map.Entry<AEKey, Long> e : ringMissing.entrySet()) {
                CraftingVM.addExact(vm.missingItems, e.getKey(), e.getValue(), "missing item");
            }
        }
    }

    /**
     * Recomputes totals for self-adjacent keys. If the start stock cannot supply any seed input,
     * the key is zeroed and the shortfall recorded. For the output key with a positive net yield
     * per craft, crafts are sized to the requested amount.
     */
    void correctRecursion(Map<AEKey, BigInteger> total, KeyCounter initialStock) {
        for (Map.Entry<AEKey, Map<AEKey, CraftingVM.SelfAdjacency>> en : vm.selfAdjacentKeys.entrySet()) {
            AEKey k = en.getKey();
            Map<AEKey, CraftingVM.SelfAdjacency> self = en.getValue();
            BigInteger cur = total.getOrDefault(k, BigInteger.ZERO);
            if (cur.signum() <= 0) continue;
            long t = CraftingVM.toLongRequired(cur, "rec-total:" + k);
            if (t <= 0) continue;
            for (Map.Entry<AEKey, CraftingVM.SelfAdjacency> se : self.entrySet()) {
                long in = se.getValue().in();
                if (in <= 0) continue;
                long s = RecipeGraphAnalysis.stockOf(initialStock, se.getKey());
                if (s < in) {
                    CraftingVM.addExact(vm.missingItems, se.getKey(), in - s, "missing recursion seed");
                    // t is zeroed but the loop goes on, so every short seed is reported, not just
                    // the first.
                    t = 0;
                }
            }
            if (t <= 0) {
                total.put(k, BigInteger.ZERO);
                continue;
            }
            for (Map.Entry<AEKey, CraftingVM.SelfAdjacency> se : self.entrySet()) {
                if (!se.getKey().equals(k)) continue;
                long in = se.getValue().in();
                long out = se.getValue().out();
                long net = out - in;
                if (net > 0 && k.equals(vm.outputKey) && vm.requestAmount != null) {
                    long s = RecipeGraphAnalysis.stockOf(initialStock, k);
                    long req = CraftingVM.toLongRequired(vm.requestAmount, "rec-req:" + k);
                    // Crafts needed are ceil((request − stock) / net). Example: request 20, stock
                    // 5, in 1, out 4 → net 3, 1 + 14 / 3 = 5 crafts yielding 15.
                    t = req > s ? 1 + (req - s - 1) / net : 0;
                    break;
                }
            }
            total.put(k, BigInteger.valueOf(t));
        }
    }

    /**
     * Returns 1 when the key is not emitted or its amount is not positive, so the ceiling division
     * in apply() never divides by zero.
     */
    static long outputPerCraftOf(AEKey key, CraftingVM.Bundle b) {
        BigInteger out = b.emitted.get(key);
        if (out == null || out.signum() <= 0) return 1;
        long v = CraftingVM.toLongRequired(out, "output-per-craft:" + key);
        return v > 0 ? v : 1;
    }

    /**
     * Post-order walk: a key's inputs and tool primaries are applied before the key itself. Their
     * emitted items are then in the simulation when this bundle extracts them. Adding to applied
     * first stops cycles.
     */
    void applyOrdered(AEKey k, Set<AEKey> applied, Map<AEKey, BigInteger> total) {
        if (!applied.add(k)) return;
        CraftingVM.Bundle[] arr = vm.bundleCache.get(k);
        if (arr != null && arr[0] != null) {
            for (Map.Entry<AEKey, BigInteger> e : arr[0].itemNeeds.entrySet()) {
                applyOrdered(e.getKey(), applied, total);
            }
            for (DurableInputAdapters.DurabilitySlot slot : arr[0].durability.keySet()) {
                applyOrdered(slot.primary(), applied, total);
            }
        }
        BigInteger t = total.getOrDefault(k, BigInteger.ZERO);
        // Keys with a zero total still recurse into their inputs above but apply nothing
        // themselves.
        if (t.signum() == 0) return;
        if (arr != null && arr[0] != null) {
            CraftingVM.Bundle scaled = arr[0].scale(t);
            Map<AEKey, CraftingVM.SelfAdjacency> self = vm.selfAdjacentKeys != null ? vm.selfAdjacentKeys.get(k) : null;
            if (self != null && !self.isEmpty()) {
                for (Map.Entry<AEKey, CraftingVM.SelfAdjacency> se : self.entrySet()) {
                    // Self-adjacent seeds replace the scaled used amount with the fixed per-chain
                    // seed, which does not grow with the craft count.
                    long seed = se.getValue().in();
                    if (seed > 0) scaled.used.put(se.getKey(), BigInteger.valueOf(seed));
                }
            }
            // Stock already charged in apply() is removed from used before the bundle is applied,
            // so it is not extracted twice.
            subtractStockFromNetwork(scaled);
            applyBundleDirect(scaled);
        } else {
            // A key with crafts but no bundle has its whole total recorded as missing.
            CraftingVM.addExact(vm.missingItems, k, CraftingVM.toLongRequired(t, "agg-miss:" + k), "missing item");
        }
    }

    /**
     * Lowers each used amount by the matching stockFromNetwork pool and lowers the pool by the
     * same amount. Example: used 10, pool 4 → used 6, pool removed; used 3, pool 5 → entry
     * dropped, pool 2.
     */
    void subtractStockFromNetwork(CraftingVM.Bundle b) {
        if (vm.stockFromNetwork == null || vm.stockFromNetwork.isEmpty()) return;
        // An explicit iterator lets entries used up entirely be removed during the walk.
        var it = b.used.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            BigInteger pool = vm.stockFromNetwork.get(e.getKey());
            if (pool == null || pool.signum() <= 0) continue;
            BigInteger used = e.getValue();
            BigInteger sub = used.min(pool);
            BigInteger rem = used.subtract(sub);
            if (rem.signum() <= 0) it.remove(); else e.setValue(rem);
            BigInteger poolRem = pool.subtract(sub);
            if (poolRem.signum() <= 0) vm.stockFromNetwork.remove(e.getKey());
            else vm.stockFromNetwork.put(e.getKey(), poolRem);
        }
    }

    /**
     * True only when every item need has a cached first bundle. Durability tools block only when
     * patternResolver resolves them and their bundle is not yet cached.
     */
    boolean subBundlesComplete(CraftingVM.Bundle b0) {
        for (var e : b0.itemNeeds.entrySet()) {
            CraftingVM.Bundle[] sub = vm.bundleCache.get(e.getKey());
            if (sub == null || sub[0] == null) return false;
        }
        for (DurableInputAdapters.DurabilitySlot slot : b0.durability.keySet()) {
            AEKey tool = slot.primary();
            if (vm.patternResolver != null && vm.patternResolver.apply(tool) != null) {
                CraftingVM.Bundle[] sub = vm.bundleCache.get(tool);
                if (sub == null || sub[0] == null) return false;
            }
        }
        return true;
    }

    /**
     * Undoes a bundle's effect on bytes, pattern counts, missing, used, emitted, seeds and
     * durability. Counters that reach zero are removed so the maps hold only nonzero entries.
     */
    void revertBundle(CraftingVM.Bundle b) {
        SimulationBytes.add(vm.simulation, -CraftingVM.toBytesDouble(b.bytes));
        for (var e : b.patterns.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "pat-revert:" + e.getKey());
            long newVal = vm.patternTimes.merge(e.getKey(), -val, Math::addExact);
            if (newVal == 0) vm.patternTimes.remove(e.getKey());
            SimulationCrafts.add(vm.simulation, e.getKey(), -val);
        }
        for (var e : b.missing.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "miss-revert:" + e.getKey());
            CraftingVM.addExact(vm.missingItems, e.getKey(), -val, "missing item revert");
            if (vm.missingItems.get(e.getKey()) == 0) vm.missingItems.remove(e.getKey());
        }
        for (var e : b.used.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "used-revert:" + e.getKey());
            vm.simulation.insert(e.getKey(), val, Actionable.MODULATE);
            // The used amount is split into internal and network parts against the current
            // simInternal count, the same min rule applyBundleDirect applies.
            long internal = vm.simInternal.get(e.getKey());
            long fromInternal = Math.min(val, internal);
            long fromNetwork = val - fromInternal;
            if (fromNetwork > 0) CraftingVM.addExact(vm.usedItems, e.getKey(), -fromNetwork, "used item revert");
            if (vm.usedItems.get(e.getKey()) == 0) vm.usedItems.remove(e.getKey());
        }
        for (var e : b.emitted.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "emit-revert:" + e.getKey());
            vm.simulation.extract(e.getKey(), val, Actionable.MODULATE);
            CraftingVM.addExact(vm.emittedItems, e.getKey(), -val, "emitted item revert");
            if (vm.emittedItems.get(e.getKey()) == 0) vm.emittedItems.remove(e.getKey());
            CraftingVM.addExact(vm.simInternal, e.getKey(), -val, "internal item revert");
            if (vm.simInternal.get(e.getKey()) == 0) vm.simInternal.remove(e.getKey());
        }
        for (var e : b.seeds.entrySet()) {
            long val = CraftingVM.toLongRequired(e.getValue(), "seed-revert:" + e.getKey());
            CraftingVM.addExact(vm.catalystSeedItems, e.getKey(), -val, "catalyst seed revert");
            if (vm.catalystSeedItems.get(e.getKey()) == 0) vm.catalystSeedItems.remove(e.getKey());
        }
        for (var e : b.durability.entrySet()) {
            DurableInputAdapters.DurabilityRate current = vm.durabilityItems.get(e.getKey());
            // Durability entries whose uses value differs from the current one are left untouched.
            if (current == null || current.uses() != e.getValue().uses()) continue;
            DurableInputAdapters.DurabilityRate remaining = current.minusAmount(e.getValue().amount());
            if (remaining.amount() == 0) {
                vm.durabilityItems.remove(e.getKey());
            } else {
                vm.durabilityItems.put(e.getKey(), remaining);
            }
        }
    }

    /**
     * Snapshots the VM's cumulative counters into a new bundle, dropping zero entries. Key sets
     * are copied to lists before each map is read.
     */
    CraftingVM.Bundle captureDelta() {
        CraftingVM.Bundle b = new CraftingVM.Bundle();
        // The simulation's byte count is read through the mixin accessor and cast to a long.
        b.bytes = BigInteger.valueOf((long) ((CraftingSimulationStateAccessor) vm.simulation).getBytes());
        if (!vm.usedItems.isEmpty()) {
            var ks = new ArrayList<>(vm.usedItems.keySet());
            for (AEKey k : ks) {
                long v = vm.usedItems.get(k);
                if (v != 0) b.used.put(k, BigInteger.valueOf(v));
            }
        }
        if (!vm.emittedItems.isEmpty()) {
            var ks = new ArrayList<>(vm.emittedItems.keySet());
            for (AEKey k : ks) {
                long v = vm.emittedItems.get(k);
                if (v != 0) b.emitted.put(k, BigInteger.valueOf(v));
            }
        }
        if (!vm.missingItems.isEmpty()) {
            var ks = new ArrayList<>(vm.missingItems.keySet());
            for (AEKey k : ks) {
                long v = vm.missingItems.get(k);
                if (v != 0) b.missing.put(k, BigInteger.valueOf(v));
            }
        }
        if (!vm.simInternal.isEmpty()) {
            var ks = new ArrayList<>(vm.simInternal.keySet());
            for (AEKey k : ks) {
                long v = vm.simInternal.get(k);
                if (v != 0) b.internal.put(k, BigInteger.valueOf(v));
            }
        }
        if (!vm.catalystSeedItems.isEmpty()) {
            var ks = new ArrayList<>(vm.catalystSeedItems.keySet());
            for (AEKey k : ks) {
                long v = vm.catalystSeedItems.get(k);
                if (v != 0) b.seeds.put(k, BigInteger.valueOf(v));
            }
        }
        if (!vm.durabilityItems.isEmpty()) {
            // Durability rates are copied as they stand, zero amounts included.
            b.durability.putAll(vm.durabilityItems);
        }
        if (!vm.patternTimes.isEmpty()) {
            var ks = new ArrayList<>(vm.patternTimes.keySet());
            for (IPatternDetails k : ks) {
                long v = vm.patternTimes.get(k);
                if (v != 0) b.patterns.put(k, BigInteger.valueOf(v));
            }
        }
        return b;
    }

    /**
     * Returns what grew between two snapshots: only positive differences per key are kept.
     * Example: before used {A:3}, after {A:5, B:2} → {A:2, B:2}. The bytes difference is kept even
     * when negative.
     */
    CraftingVM.Bundle diffBundle(CraftingVM.Bundle after, CraftingVM.Bundle before) {
        CraftingVM.Bundle b = new CraftingVM.Bundle();
        b.bytes = after.bytes.subtract(before.bytes);
        for (Map.Entry<AEKey, BigInteger> e : after.used.entrySet()) {
            BigInteger bv = before.used.getOrDefault(e.getKey(), BigInteger.ZERO);
            BigInteger d = e.getValue().subtract(bv);
            if (d.signum() > 0) b.used.put(e.getKey(), d);
        }
        for (Map.Entry<AEKey, BigInteger> e : after.emitted.entrySet()) {
            BigInteger bv = before.emitted.getOrDefault(e.getKey(), BigInteger.ZERO);
            BigInteger d = e.getValue().subtract(bv);
            if (d.signum() > 0) b.emitted.put(e.getKey(), d);
        }
        for (Map.Entry<AEKey, BigInteger> e : after.missing.entrySet()) {
            BigInteger bv = before.missing.getOrDefault(e.getKey(), BigInteger.ZERO);
            BigInteger d = e.getValue().subtract(bv);
            if (d.signum() > 0) b.missing.put(e.getKey(), d);
        }
        for (Map.Entry<AEKey, BigInteger> e : after.internal.entrySet()) {
            BigInteger bv = before.internal.getOrDefault(e.getKey(), BigInteger.ZERO);
            BigInteger d = e.getValue().subtract(bv);
            if (d.signum() > 0) b.internal.put(e.getKey(), d);
        }
        for (Map.Entry<AEKey, BigInteger> e : after.seeds.entrySet()) {
            BigInteger bv = before.seeds.getOrDefault(e.getKey(), BigInteger.ZERO);
            BigInteger d = e.getValue().subtract(bv);
            if (d.signum() > 0) b.seeds.put(e.getKey(), d);
        }
        // New durability slots are copied whole. Slots with the same uses value keep only a
        // positive amount increase, and slots whose uses value changed are dropped.
        for (Map.Entry<DurableInputAdapters.DurabilitySlot, DurableInputAdapters.DurabilityRate> e : after.durability.entrySet()) {
            DurableInputAdapters.DurabilityRate previous = before.durability.get(e.getKey());
            if (previous == null) {
                b.durability.put(e.getKey(), e.getValue());
            } else if (previous.uses() == e.getValue().uses()) {
                DurableInputAdapters.DurabilityRate delta = e.getValue().minusAmount(previous.amount());
                if (delta.amount() > 0) {
                    b.durability.put(e.getKey(), delta);
                }
            }
        }
        for (Map.Entry<IPatternDetails, BigInteger> e : after.patterns.entrySet()) {
            BigInteger bv = before.patterns.getOrDefault(e.getKey(), BigInteger.ZERO);
            BigInteger d = e.getValue().subtract(bv);
            if (d.signum() > 0) b.patterns.put(e.getKey(), d);
        }
        return b;
    }
}
