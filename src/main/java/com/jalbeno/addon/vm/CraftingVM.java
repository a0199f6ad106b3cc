package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.CraftingSimulationState;

import com.jalbeno.addon.JALBENOAddon;
import com.jalbeno.addon.compiler.PatternCompiler;
import com.jalbeno.addon.crafting.DurableInputAdapters;
import com.jalbeno.addon.mixin.CraftingSimulationStateAccessor;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * State of one VM run: the interpreter's registers, the simulation over a stock snapshot, the
 * plan's counters and the per-key bundles that AggregationEngine scales over the recipe graph.
 */
public final class CraftingVM {
    static final BigInteger[] BIG_CACHE = new BigInteger[1024];

    static {
        for (int i = 0; i < BIG_CACHE.length; i++) {
            BIG_CACHE[i] = BigInteger.valueOf(i);
        }
    }

    // interpreter registers
    int pc;
    byte[] code;
    AEKey[] constantPool;
    IPatternDetails[] patternPool;
    DurableInputAdapters.DurabilitySlot[] durabilitySlotPool;
    final BigInteger[] stack = new BigInteger[1024];
    int sp;
    final Deque<CallFrame> callStack = new ArrayDeque<>();
    boolean extractIsClaim;
    boolean currentSlotFuzzy;
    boolean currentSlotDurability;
    long nodeCount;
    long rootCraftTimes;
    private long ticks;

    // the request
    final Object networkKey;
    final Function<AEKey, IPatternDetails> patternResolver;
    final AEKey outputKey;
    final BigInteger requestAmount;
    final KeyCounter executeStartStock;
    final CraftingSimulationState simulation;
    private final Checkpoint checkpoint;

    // plan counters
    final KeyCounter usedItems = new KeyCounter();
    final KeyCounter emittedItems = new KeyCounter();
    final KeyCounter missingItems = new KeyCounter();
    final KeyCounter simInternal = new KeyCounter();
    final KeyCounter catalystSeedItems = new KeyCounter();
    final Map<IPatternDetails, Long> patternTimes = new LinkedHashMap<>();
    final Map<DurableInputAdapters.DurabilitySlot, DurableInputAdapters.DurabilityRate> durabilityItems = new HashMap<>();

    // capture and aggregation state
    final Map<AEKey, Bundle[]> bundleCache = new HashMap<>();
    final Set<AEKey> resolvingKeys = new HashSet<>();
    final Set<AEKey> circularCache = new HashSet<>();
    final Set<AEKey> cyclicCraftKeys = new HashSet<>();
    final Set<AEKey> jitFailCache = new HashSet<>();
    final Map<AEKey, BigInteger> stockFromNetwork = new HashMap<>();
    Map<AEKey, Map<AEKey, SelfAdjacency>> selfAdjacentKeys;
    boolean aggregated;

    final AggregationEngine aggregation = new AggregationEngine(this);
    final RecipeGraphAnalysis graph = new RecipeGraphAnalysis(this);
    final DurabilityPlanner durability = new DurabilityPlanner(this);

    /** The stock is the VM's own copy; the simulation draws on it. */
    public CraftingVM(Object networkKey, Function<AEKey, IPatternDetails> patternResolver, KeyCounter stock,
            AEKey outputKey, BigInteger requestAmount, Checkpoint checkpoint) {
        this.networkKey = networkKey;
        this.patternResolver = patternResolver;
        this.executeStartStock = stock;
        this.simulation = new RealtimeNetworkCraftingSimulationState(stock);
        this.outputKey = outputKey;
        this.requestAmount = requestAmount;
        this.checkpoint = checkpoint;
    }

    public ICraftingPlan run(CraftingBytecode request) {
        return new BytecodeInterpreter(this).run(request, requestAmount, System.nanoTime());
    }

    /** Called once per instruction; the checkpoint runs every 1024 instructions. */
    void tick() {
        if ((++ticks & 1023) == 0) {
            checkpoint();
        }
    }

    void checkpoint() {
        if (checkpoint != null) {
            checkpoint.check();
        }
    }

    Set<AEKey> fuzzyFamilyOf(AEKey key) {
        return PatternCompiler.getFuzzyGroup(networkKey, key);
    }

    /** Start stock less what the plan has already taken from the network. */
    long realStockOf(AEKey key) {
        return Math.max(0, RecipeGraphAnalysis.stockOf(executeStartStock, key) - usedItems.get(key));
    }

    ICraftingPlan buildPlan(BigInteger requested) {
        aggregation.apply();
        var crafts = new LinkedHashMap<IPatternDetails, Long>();
        patternTimes.forEach((pattern, times) -> {
            if (times > 0) crafts.put(pattern, times);
        });
        double bytes = ((CraftingSimulationStateAccessor) simulation).getBytes();
        return new Plan((long) Math.ceil(bytes), copy(usedItems), copy(emittedItems), copy(missingItems), crafts);
    }

    void logPerfLine(long vmStartNs) {
        JALBENOAddon.debug("[AE2-VM] planned {} x {}: {} nodes, {} patterns, {} missing keys in {} us",
                requestAmount, outputKey, nodeCount, patternTimes.size(), missingItems.keySet().size(),
                (System.nanoTime() - vmStartNs) / 1000);
    }

    private static KeyCounter copy(KeyCounter counter) {
        var copy = new KeyCounter();
        for (var entry : counter) {
            if (entry.getLongValue() > 0) copy.add(entry.getKey(), entry.getLongValue());
        }
        return copy;
    }

    static void addExact(KeyCounter counter, AEKey key, long delta, String what) {
        try {
            counter.set(key, Math.addExact(counter.get(key), delta));
        } catch (ArithmeticException overflow) {
            throw new ArithmeticException(what + " overflows for " + key);
        }
    }

    static long toLongRequired(BigInteger value, String what) {
        if (value.bitLength() > 63) {
            throw new ArithmeticException(what + " does not fit a long: " + value);
        }
        return value.longValue();
    }

    static double toBytesDouble(BigInteger bytes) {
        return bytes.doubleValue();
    }

    /** A pattern whose primary output is also its input with no gain, so it cannot add any. */
    static boolean isUnseededSelfLoop(IPatternDetails pattern) {
        AEKey primary = pattern.getOutputs().get(0).what();
        long out = PatternCompiler.outputAmount(pattern, primary);
        for (var input : pattern.getInputs()) {
            var possible = input.getPossibleInputs()[0];
            if (possible.what().equals(primary) && out <= possible.amount() * input.getMultiplier()) {
                return true;
            }
        }
        return false;
    }

    /** Called while the VM runs; throws CancelledException to stop it. */
    @FunctionalInterface
    public interface Checkpoint {
        void check();
    }

    public static final class CancelledException extends RuntimeException {
        public CancelledException(InterruptedException cause) {
            super("Crafting calculation cancelled", cause);
        }
    }

    /** Per craft: seed amount in and output amount out of an input the pattern also makes. */
    record SelfAdjacency(long in, long out) {}

    /** The VM's data plan. */
    record Plan(long bytes, KeyCounter usedItems, KeyCounter emittedItems,
            KeyCounter missingItems, Map<IPatternDetails, Long> patternTimes) implements ICraftingPlan {}

    /** What one craft (or a scaled number of crafts) of a key does to the counters. */
    static final class Bundle {
        BigInteger bytes = BigInteger.ZERO;
        final Map<AEKey, BigInteger> used = new HashMap<>();
        final Map<AEKey, BigInteger> emitted = new HashMap<>();
        final Map<AEKey, BigInteger> missing = new HashMap<>();
        final Map<AEKey, BigInteger> internal = new HashMap<>();
        final Map<AEKey, BigInteger> seeds = new HashMap<>();
        final Map<IPatternDetails, BigInteger> patterns = new HashMap<>();
        final Map<DurableInputAdapters.DurabilitySlot, DurableInputAdapters.DurabilityRate> durability = new HashMap<>();
        /** Per craft: craftable inputs by amount, by crafts, and the part asked through substitute slots. */
        final Map<AEKey, BigInteger> itemNeeds = new HashMap<>();
        final Map<AEKey, BigInteger> needs = new HashMap<>();
        final Map<AEKey, BigInteger> fuzzyItemNeeds = new HashMap<>();

        Bundle scale(long times) {
            return scale(BigInteger.valueOf(times));
        }

        /**
         * Seeds are not carried: they are needed once per job, and applyOrdered charges them as
         * used. Needs are read from the per-craft bundle only. Durability rates stay per craft.
         */
        Bundle scale(BigInteger times) {
            var b = new Bundle();
            b.bytes = bytes.multiply(times);
            scaleInto(used, b.used, times);
            scaleInto(emitted, b.emitted, times);
            scaleInto(missing, b.missing, times);
            scaleInto(internal, b.internal, times);
            scaleInto(patterns, b.patterns, times);
            b.durability.putAll(durability);
            return b;
        }

        private static <K> void scaleInto(Map<K, BigInteger> from, Map<K, BigInteger> to, BigInteger times) {
            from.forEach((key, amount) -> to.put(key, amount.multiply(times)));
        }
    }

    /** A return point with the pools to restore, and the capture it belongs to, if any. */
    record CallFrame(int returnPc, byte[] code, AEKey[] constantPool, IPatternDetails[] patternPool,
            DurableInputAdapters.DurabilitySlot[] durabilitySlotPool, AEKey resolvingKey, AEKey bundleKey,
            Bundle bundleBefore, long savedReq, Map<AEKey, Long> subCalls, Map<AEKey, Long> fuzzySubCalls) {
        CallFrame(int returnPc, byte[] code, AEKey[] constantPool, IPatternDetails[] patternPool,
                DurableInputAdapters.DurabilitySlot[] durabilitySlotPool, AEKey resolvingKey) {
            this(returnPc, code, constantPool, patternPool, durabilitySlotPool, resolvingKey, null, null, 0,
                    new LinkedHashMap<>(), new LinkedHashMap<>());
        }

        CallFrame withBundle(AEKey key, Bundle before, long savedRequest) {
            return new CallFrame(returnPc, code, constantPool, patternPool, durabilitySlotPool, resolvingKey, key,
                    before, savedRequest, subCalls, fuzzySubCalls);
        }

        void recordSubCall(AEKey key, long request) {
            subCalls.merge(key, request, Math::addExact);
        }

        void recordFuzzySubCall(AEKey key, long request) {
            fuzzySubCalls.merge(key, request, Math::addExact);
        }
    }
}
