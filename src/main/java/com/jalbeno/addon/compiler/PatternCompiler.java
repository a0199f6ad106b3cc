package com.jalbeno.addon.compiler;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.crafting.DurableInputAdapters;
import com.jalbeno.addon.vm.CraftingBytecode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Compiles patterns to the bytecode BytecodeInterpreter runs, cached per network. A pattern body
 * runs with its craft count on the stack; per plain input k of a per craft it emits
 * {@code DUP, PUSH a, MUL, DUP, CALL_BY_KEY k, EXTRACT k, POP}, then {@code DUP, ADD_CRAFTING p},
 * then {@code DUP, PUSH b, MUL, EMIT o} per output, then {@code POP, RET}.
 */
public final class PatternCompiler {
    public static final int PUSH = 1;
    public static final int MUL = 4;
    public static final int EXTRACT = 6;
    public static final int DUP = 10;
    public static final int POP = 11;
    public static final int ADD_CRAFTING = 13;
    public static final int CALL_PATTERN = 14;
    public static final int RET = 15;
    public static final int CALL_BY_KEY = 16;
    public static final int EMIT = 17;
    public static final int SEED = 18;
    public static final int DURABILITY = 19;
    public static final int FUZZY_SLOT = 20;
    public static final int DURABLE_SLOT = 22;
    public static final int END = 255;

    private static final Map<Object, Map<IPatternDetails, CraftingBytecode>> COMPILED = new WeakHashMap<>();
    private static final Map<Object, Map<AEKey, Set<AEKey>>> FUZZY_GROUPS = new WeakHashMap<>();

    private PatternCompiler() {}

    public static synchronized CraftingBytecode getCompiled(Object network, IPatternDetails pattern) {
        var compiled = COMPILED.get(network);
        return compiled == null || pattern == null ? null : compiled.get(pattern);
    }

    public static synchronized void compileIfAbsent(Object network, IPatternDetails pattern) {
        if (pattern != null) {
            COMPILED.computeIfAbsent(network, n -> new HashMap<>())
                    .computeIfAbsent(pattern, p -> compile(network, p));
        }
    }

    /** The keys one substitute slot accepts together with key; just the key when none. */
    public static synchronized Set<AEKey> getFuzzyGroup(Object network, AEKey key) {
        var groups = FUZZY_GROUPS.get(network);
        var group = groups == null ? null : groups.get(key);
        return group == null ? Set.of(key) : Collections.unmodifiableSet(group);
    }

    /** The request: push the root craft count, call the root pattern as the root capture, end. */
    public static CraftingBytecode compileRequest(IPatternDetails root, long crafts) {
        var out = new Writer();
        out.op(PUSH).longValue(crafts);
        out.op(CALL_PATTERN).shortValue(out.pattern(root));
        out.op(END);
        return out.build(1);
    }

    /** Output amount of key per craft of the pattern, 0 when it does not make the key. */
    public static long outputAmount(IPatternDetails pattern, AEKey key) {
        long amount = 0;
        for (GenericStack output : pattern.getOutputs()) {
            if (output.what().equals(key)) {
                amount += output.amount();
            }
        }
        return amount;
    }

    private static CraftingBytecode compile(Object network, IPatternDetails pattern) {
        var out = new Writer();
        Set<AEKey> selfAdjacent = new LinkedHashSet<>();
        for (var input : pattern.getInputs()) {
            var possible = input.getPossibleInputs();
            AEKey key = possible[0].what();
            long amount = Math.multiplyExact(possible[0].amount(), input.getMultiplier());
            var durable = DurableInputAdapters.slotOf(input);
            if (durable != null) {
                // A tool: flagged call, then its rate; uses are read from each tool unless the
                // slot accepts several kinds.
                long uses = durable.alternatives().size() > 1
                        ? DurableInputAdapters.usesLeft(durable.primary(), durable.wear()) : -1;
                out.op(DUP).op(PUSH).longValue(amount).op(MUL).op(DUP).op(DURABLE_SLOT);
                out.op(CALL_BY_KEY).shortValue(out.constant(key));
                out.op(PUSH).longValue(uses).op(DURABILITY).shortValue(out.durabilitySlot(durable));
            } else if (outputAmount(pattern, key) > 0) {
                // An input the pattern also makes is a seed, needed once and not per craft.
                selfAdjacent.add(key);
                out.op(PUSH).longValue(amount).op(SEED).shortValue(out.constant(key));
            } else {
                out.op(DUP).op(PUSH).longValue(amount).op(MUL).op(DUP);
                if (possible.length > 1) {
                    out.op(FUZZY_SLOT);
                    registerFuzzyGroup(network, possible);
                }
                out.op(CALL_BY_KEY).shortValue(out.constant(key));
                // The first extract claims the key; substitutes take what is still short.
                for (GenericStack substitute : possible) {
                    out.op(EXTRACT).shortValue(out.constant(substitute.what()));
                }
                out.op(POP);
            }
        }
        out.op(DUP).op(ADD_CRAFTING).shortValue(out.pattern(pattern));
        for (GenericStack output : pattern.getOutputs()) {
            if (!selfAdjacent.contains(output.what())) {
                out.op(DUP).op(PUSH).longValue(output.amount()).op(MUL).op(EMIT).shortValue(out.constant(output.what()));
            }
        }
        out.op(POP).op(RET);
        return out.build(pattern.getOutputs().get(0).amount());
    }

    private static void registerFuzzyGroup(Object network, GenericStack[] possible) {
        var group = FUZZY_GROUPS.computeIfAbsent(network, n -> new HashMap<>())
                .computeIfAbsent(possible[0].what(), k -> new LinkedHashSet<>());
        for (GenericStack stack : possible) {
            group.add(stack.what());
        }
    }

    /** Big-endian code with its pools. */
    private static final class Writer {
        private final ByteArrayOutputStream code = new ByteArrayOutputStream();
        private final List<AEKey> constants = new ArrayList<>();
        private final List<IPatternDetails> patterns = new ArrayList<>();
        private final List<DurableInputAdapters.DurabilitySlot> slots = new ArrayList<>();

        Writer op(int opcode) {
            code.write(opcode);
            return this;
        }

        Writer shortValue(int value) {
            code.write(value >>> 8);
            code.write(value);
            return this;
        }

        Writer longValue(long value) {
            for (int shift = 56; shift >= 0; shift -= 8) {
                code.write((int) (value >>> shift));
            }
            return this;
        }

        int constant(AEKey key) {
            return indexOf(constants, key);
        }

        int pattern(IPatternDetails pattern) {
            return indexOf(patterns, pattern);
        }

        int durabilitySlot(DurableInputAdapters.DurabilitySlot slot) {
            return indexOf(slots, slot);
        }

        private static <T> int indexOf(List<T> pool, T value) {
            int index = pool.indexOf(value);
            if (index >= 0) {
                return index;
            }
            pool.add(value);
            return pool.size() - 1;
        }

        CraftingBytecode build(long outputPerCraft) {
            return new CraftingBytecode(code.toByteArray(), constants.toArray(new AEKey[0]),
                    patterns.toArray(new IPatternDetails[0]),
                    slots.toArray(new DurableInputAdapters.DurabilitySlot[0]), outputPerCraft);
        }
    }
}
