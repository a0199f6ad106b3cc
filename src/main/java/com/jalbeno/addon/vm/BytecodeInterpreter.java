/*
 * Runs compiled crafting bytecode against the simulated inventory and bookkeeping held in a shared
 * CraftingVM, and returns the crafting plan that the VM builds at the end. The loop in run fetches
 * one opcode per VM tick and executes it on a BigInteger operand stack. Immediate operands are
 * read big-endian from the code that follows the opcode. Calls save the current code, pools and
 * return pc in a CallFrame and load the callee's bytecode, and RET restores them. Some calls
 * capture the aggregation change of one craft as a bundle, cached per key in bundleCache, so later
 * calls to that key can scale and apply the bundle instead of running the pattern's bytecode
 * again.
 */
package com.jalbeno.addon.vm;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.compiler.PatternCompiler;
import com.jalbeno.addon.crafting.DurableInputAdapters;

import java.math.BigInteger;
import java.util.Map;

/**
 * The only field is the VM. The pc, stack pointer, code, pools and flags all live in that
 * CraftingVM, so every method here reads and changes its state directly.
 */
final class BytecodeInterpreter {
    /**
     * Size of a CALL_BY_KEY instruction: one opcode byte plus a two-byte constant index. RET
     * subtracts it from a frame's return pc to land back on that opcode.
     */
    private static final int CALL_BY_KEY_WIDTH = 3;

    private final CraftingVM vm;

    BytecodeInterpreter(CraftingVM vm) {
        this.vm = vm;
    }

    /**
     * Loads the request bytecode at pc 0 and runs until END returns, or until pc passes the end of
     * the current code. That second case includes a RET with an empty call stack. The helpers
     * throw IllegalStateException on stack underflow or overflow and on truncated operands.
     */
    ICraftingPlan run(CraftingBytecode requestBytecode, BigInteger requestedAmount, long vmStartNs) {
        loadBytecode(requestBytecode);
        while (vm.pc < vm.code.length) {
            vm.tick();
            // Masking turns the signed byte into 0..255. pc already points past the opcode, so the
            // operand readers start at the operand bytes.
            int op = vm.code[vm.pc++] & 0xFF;
            switch (op) {
                case 0 -> {
                    // scale the top of the stack by an immediate count
                    readShort();
                    // The layout is one opcode, two discarded bytes and an eight-byte count. For
                    // example, a top of 5 with count 3 becomes 15.
                    long cnt = readLong();
                    push(pop().multiply(BigInteger.valueOf(cnt)));
                }
                case PatternCompiler.PUSH -> pushL(readLong());
                // Addition is commutative, so the order of the two pops does not matter here.
                case 2 -> push(pop().add(pop()));
                case 3 -> {
                    // b is the top and a the value below it, so the result is a minus b. For
                    // example, pushing 10 then 3 leaves 7.
                    BigInteger b = pop();
                    BigInteger a = pop();
                    push(a.subtract(b));
                }
                case PatternCompiler.MUL -> push(pop().multiply(pop()));
                case 5 -> {
                    // ceiling division, zero for non-positive operands
                    BigInteger divisor = pop();
                    BigInteger required = pop();
                    if (divisor.signum() <= 0 || required.signum() <= 0) {
                        pushL(0L);
                    } else {
                        push(required.add(divisor).subtract(BigInteger.ONE).divide(divisor));
                    }
                }
                case PatternCompiler.EXTRACT -> {
                    // extract from the simulated inventory, pushing the remaining shortfall
                    int idx = readShort();
                    // The constant pool belongs to whichever bytecode is loaded, so the same index
                    // can name different keys before and after a call.
                    AEKey key = vm.constantPool[idx];
                    BigInteger neededValue = pop();
                    // This early exit skips the simulation and also leaves extractIsClaim
                    // unchanged, unlike the path below.
                    if (neededValue.signum() <= 0) {
                        pushL(0L);
                        break;
                    }
                    long needed = CraftingVM.toLongRequired(neededValue, "extract:" + key);
                    vm.simulation.addStackBytes(key, 1L, needed);
                    vm.nodeCount++;
                    long got = vm.simulation.extract(key, needed, Actionable.MODULATE);
                    if (got > 0) {
                        // The amount taken counts first against items this run put into the
                        // simulation itself, then against the network. For example, got 10 with 4
                        // internal removes 4 from simInternal and leaves 6 from the network.
                        long internal = vm.simInternal.get(key);
                        long fromInternal = Math.min(got, internal);
                        if (fromInternal > 0) {
                            CraftingVM.addExact(vm.simInternal, key, -fromInternal, "internal extract");
                        }
                        long fromNetwork = got - fromInternal;
                        // While extractIsClaim is set, the network part is not counted as used.
                        // The flag covers only this one extract, because it is cleared just below.
                        if (!vm.extractIsClaim && fromNetwork > 0) {
                            CraftingVM.addExact(vm.usedItems, key, fromNetwork, "used item");
                        }
                    }
                    vm.extractIsClaim = false;
                    // Pushes the unmet remainder, never below zero. For example, needing 10 and
                    // getting 7 pushes 3.
                    push(neededValue.subtract(BigInteger.valueOf(got)).max(BigInteger.ZERO));
                }
                case 7 -> {
                    readShort();
                    pop();
                }
                case 8 -> {
                    readShort();
                    pop();
                }
                case 9 -> {
                    int idx = readShort();
                    BigInteger cnt = pop();
                    if (cnt.signum() > 0) {
                        // Only a positive count is recorded, and it must fit in a long.
                        CraftingVM.addExact(vm.missingItems, vm.constantPool[idx],
                                CraftingVM.toLongRequired(cnt, "record-missing"), "missing item");
                    }
                }
                // BigInteger is immutable, so pushing the same reference twice is enough to
                // duplicate the top.
                case PatternCompiler.DUP -> push(peek());
                case PatternCompiler.POP -> pop();
                case 12 -> {
                    // Swaps the top two values.
                    BigInteger b = pop();
                    BigInteger a = pop();
                    push(b);
                    push(a);
                }
                case PatternCompiler.ADD_CRAFTING -> {
                    int idx = readShort();
                    IPatternDetails pat = vm.patternPool[idx];
                    long times = popL();
                    if (times > 0) {
                        // Math::addExact makes an accumulated count beyond Long.MAX_VALUE throw
                        // ArithmeticException instead of wrapping.
                        vm.patternTimes.merge(pat, times, Math::addExact);
                        vm.simulation.addCrafting(pat, times);
                        vm.simulation.addBytes(times);
                    }
                }
                case PatternCompiler.CALL_PATTERN -> {
                    // call into a pattern's compiled bytecode
                    int pidx = readShort();
                    IPatternDetails pat = vm.patternPool[pidx];
                    long ct = popL();
                    if (ct <= 0) {
                        break;
                    }

                    // An empty call stack marks the root call. Its craft count is kept for the
                    // output-stack bytes added at END.
                    boolean isRoot = vm.callStack.isEmpty();
                    if (isRoot) {
                        vm.rootCraftTimes = ct;
                    }

                    // For a root pattern that isUnseededSelfLoop accepts, nothing is crafted.
                    // rootCraftTimes returns to 0, so END adds no output bytes, and the full
                    // requested amount is drawn from stock.
                    if (isRoot && CraftingVM.isUnseededSelfLoop(pat)) {
                        vm.rootCraftTimes = 0;
                        long itemReq = CraftingVM.toLongRequired(requestedAmount, "selfloop");
                        vm.simulation.addStackBytes(vm.outputKey, 1L, itemReq);
                        vm.nodeCount++;
                        long got = vm.simulation.extract(vm.outputKey, itemReq, Actionable.MODULATE);
                        long internal = vm.simInternal.get(vm.outputKey);
                        long fromInternal = Math.min(got, internal);
                        if (fromInternal > 0) {
                            CraftingVM.addExact(vm.simInternal, vm.outputKey, -fromInternal, "internal extract");
                        }
                        long fromNetwork = got - fromInternal;
                        if (fromNetwork > 0) {
                            CraftingVM.addExact(vm.usedItems, vm.outputKey, fromNetwork, "used item");
                        }
                        // The part of the request that stock did not cover becomes missing. For
                        // example, asking for 64 and getting 40 records 24.
                        long shortfall = itemReq - got;
                        if (shortfall > 0) {
                            CraftingVM.addExact(vm.missingItems, vm.outputKey, shortfall, "missing item");
                        }
                        break;
                    }

                    // Compilation happens lazily the first time a pattern is called. If bytecode
                    // is still absent after compiling, the call throws.
                    CraftingBytecode sbc = PatternCompiler.getCompiled(vm.networkKey, pat);
                    if (sbc == null) {
                        PatternCompiler.compileIfAbsent(vm.networkKey, pat);
                        sbc = PatternCompiler.getCompiled(vm.networkKey, pat);
                    }
                    if (sbc == null) {
                        throw new IllegalStateException("Pattern bytecode unavailable: " + pat);
                    }
                    // The call stack is capped at 128 frames.
                    if (vm.callStack.size() >= 128) {
                        throw new IllegalStateException("VM call depth exceeds 128");
                    }

                    if (isRoot) {
                        // The root call snapshots the aggregation and pushes a frame that captures
                        // its bundle under the output key, with ct as the saved request. The
                        // callee then runs one craft, starting with 1 on the stack.
                        CraftingVM.Bundle snap = vm.aggregation.captureDelta();
                        vm.resolvingKeys.add(vm.outputKey);
                        vm.callStack.push(new CraftingVM.CallFrame(vm.pc, vm.code, vm.constantPool, vm.patternPool,
                                vm.durabilitySlotPool, vm.outputKey)
                                .withBundle(vm.outputKey, snap, ct));
                        loadBytecode(sbc);
                        pushL(1L);
                    } else {
                        // A non-root call pushes a plain frame with no resolving key and passes
                        // the full count ct. Its RET then only restores registers.
                        vm.callStack.push(new CraftingVM.CallFrame(vm.pc, vm.code, vm.constantPool, vm.patternPool,
                                vm.durabilitySlotPool, null));
                        loadBytecode(sbc);
                        pushL(ct);
                    }
                }
                case PatternCompiler.RET -> {
                    // return from the current call frame
                    if (vm.callStack.isEmpty()) {
                        vm.pc = vm.code.length;
                        break;
                    }
                    CraftingVM.CallFrame f = vm.callStack.pop();
                    vm.code = f.code();
                    vm.constantPool = f.constantPool();
                    vm.patternPool = f.patternPool();
                    vm.durabilitySlotPool = f.durabilitySlotPool();
                    vm.pc = f.returnPc();
                    // After any return, the caller's next EXTRACT does not record its network
                    // portion as used.
                    vm.extractIsClaim = true;

                    if (f.resolvingKey() != null) {
                        // Frames pushed by beginCapture or by the root call carry the same key as
                        // bundleKey and resolvingKey. For these, the delta is the aggregation
                        // change since the frame's snapshot.
                        if (f.bundleKey() != null && f.bundleKey().equals(f.resolvingKey())) {
                            CraftingVM.Bundle after = vm.aggregation.captureDelta();
                            CraftingVM.Bundle delta = vm.aggregation.diffBundle(after, f.bundleBefore());
                            // Sub-calls recorded during the capture are folded in as needs.
                            // itemNeeds gets the requested amount, and needs gets crafts rounded
                            // up by output per craft. For example, a request of 10 with 4 per
                            // craft gives 1 + 9 / 4 = 3 crafts. Without compiled bytecode, the
                            // output per craft stays 1. Keys in cyclicCraftKeys are skipped.
                            if (f.subCalls() != null && !f.subCalls().isEmpty()) {
                                for (Map.Entry<AEKey, Long> sc : f.subCalls().entrySet()) {
                                    AEKey sk = sc.getKey();
                                    long sreq = sc.getValue();
                                    if (vm.cyclicCraftKeys.contains(sk)) {
                                        continue;
                                    }
                                    long sopc = 1L;
                                    CraftingBytecode sbc = PatternCompiler.getCompiled(vm.networkKey,
                                            vm.patternResolver.apply(sk));
                                    if (sbc != null) {
                                        sopc = sbc.getOutputAmountPerCraft();
                                    }
                                    if (sreq > 0) {
                                        delta.itemNeeds.merge(sk, BigInteger.valueOf(sreq), BigInteger::add);
                                        if (sopc > 0) {
                                            long scts = 1L + ((sreq - 1L) / sopc);
                                            if (scts > 0) {
                                                delta.needs.merge(sk, BigInteger.valueOf(scts), BigInteger::add);
                                            }
                                        }
                                    }
                                }
                            }
                            // Fuzzy sub-calls add only to fuzzyItemNeeds, with no craft count.
                            if (f.fuzzySubCalls() != null && !f.fuzzySubCalls().isEmpty()) {
                                for (Map.Entry<AEKey, Long> sc : f.fuzzySubCalls().entrySet()) {
                                    AEKey sk = sc.getKey();
                                    long sreq = sc.getValue();
                                    if (vm.cyclicCraftKeys.contains(sk) || sreq <= 0) {
                                        continue;
                                    }
                                    delta.fuzzyItemNeeds.merge(sk, BigInteger.valueOf(sreq), BigInteger::add);
                                }
                            }

                            // The delta replaces any earlier bundle for the key, and the key is
                            // released so it can be resolved again.
                            CraftingVM.Bundle[] bundles = vm.bundleCache.computeIfAbsent(f.resolvingKey(),
                                    k -> new CraftingVM.Bundle[1]);
                            bundles[0] = delta;
                            vm.resolvingKeys.remove(f.resolvingKey());

                            // This is computed after the pop, so it asks whether the caller itself
                            // is capturing.
                            boolean enclosingCapture = !vm.callStack.isEmpty()
                                    && vm.callStack.peek().bundleKey() != null;

                            // At the top level, the live effects of the capture are undone, and
                            // only the cached bundle remains.
                            if (vm.callStack.isEmpty()) {
                                vm.aggregation.revertBundle(delta);
                                vm.extractIsClaim = true;
                                break;
                            }

                            // Inside an enclosing capture, the effects are undone too. This call
                            // was already recorded on the enclosing frame by recordSubCall, and it
                            // reaches that frame's bundle as needs when that frame returns.
                            if (enclosingCapture) {
                                vm.aggregation.revertBundle(delta);
                                vm.extractIsClaim = true;
                                break;
                            }

                            // This handles a capture of one craft for a larger request. Take a
                            // request of 10 with 4 per craft: it captured one craft with savedReq
                            // 10. Pushing 10 and rewinding makes dispatch compute 3 crafts and
                            // apply the cached bundle scaled by 3.
                            if (f.savedReq() > 1) {
                                // re-run the calling CALL_BY_KEY with the saved request now that the bundle is cached
                                vm.aggregation.revertBundle(delta);
                                pushL(f.savedReq());
                                // returnPc is just past the two-byte key operand, so subtracting
                                // the width lands on the opcode itself.
                                vm.pc = f.returnPc() - CALL_BY_KEY_WIDTH;
                                break;
                            }

                            // A single-craft capture keeps its effect. The live changes are
                            // swapped for applyBundle of the delta, which now also carries the
                            // sub-call needs folded in above.
                            vm.aggregation.revertBundle(delta);
                            vm.aggregation.applyBundle(delta);
                            vm.extractIsClaim = true;
                            break;
                        }

                        // A frame that resolves a key without capturing its bundle only releases
                        // the key.
                        vm.resolvingKeys.remove(f.resolvingKey());
                        vm.extractIsClaim = true;
                    }
                }
                case PatternCompiler.CALL_BY_KEY -> dispatchCallByKey();
                case PatternCompiler.EMIT -> {
                    int idx = readShort();
                    long amt = popL();
                    if (amt > 0) {
                        // Emitted items go into the simulation and are also counted in
                        // simInternal. A later extract therefore attributes them to this run's own
                        // stock rather than to the network.
                        vm.simulation.insert(vm.constantPool[idx], amt, Actionable.MODULATE);
                        CraftingVM.addExact(vm.simInternal, vm.constantPool[idx], amt, "internal insert");
                        CraftingVM.addExact(vm.emittedItems, vm.constantPool[idx], amt, "emitted item");
                    }
                }
                case PatternCompiler.SEED -> {
                    int idx = readShort();
                    long amt = popL();
                    // A null constant or a non-positive amount records nothing.
                    if (amt > 0 && vm.constantPool[idx] != null) {
                        CraftingVM.addExact(vm.catalystSeedItems, vm.constantPool[idx], amt, "catalyst seed");
                    }
                }
                case PatternCompiler.DURABILITY -> {
                    // record a durability consumption rate for a slot
                    int idx = readShort();
                    // The uses value is on top and the amount below it. longValueExact throws
                    // ArithmeticException if uses does not fit in a long.
                    long uses = pop().longValueExact();
                    long amt = popL();
                    if (idx < 0 || idx >= vm.durabilitySlotPool.length) {
                        throw new IllegalStateException("Invalid durability slot index " + idx);
                    }
                    if (amt > 0 && uses != 0) {
                        DurableInputAdapters.DurabilitySlot slot = vm.durabilitySlotPool[idx];
                        DurableInputAdapters.DurabilityRate current = vm.durabilityItems.get(slot);
                        // Each slot keeps a single uses value. A repeat with the same uses goes
                        // through plusAmount, while a different uses value throws.
                        if (current != null && current.uses() != uses) {
                            throw new IllegalStateException(
                                    "Conflicting durability rates for " + slot.primary());
                        }
                        vm.durabilityItems.put(slot,
                                current == null ? new DurableInputAdapters.DurabilityRate(amt, uses)
                                        : current.plusAmount(amt));
                    }
                    // Clears the claim flag, so the next extract records its network portion as
                    // used.
                    vm.extractIsClaim = false;
                }
                // FUZZY_SLOT and DURABLE_SLOT flag only the next CALL_BY_KEY, which clears them.
                case PatternCompiler.FUZZY_SLOT -> vm.currentSlotFuzzy = true;
                case 21 -> {
                    // no-op
                }
                case PatternCompiler.DURABLE_SLOT -> vm.currentSlotDurability = true;
                case PatternCompiler.END -> {
                    // Each counted node adds 8 bytes. Output-stack bytes are added only for a root
                    // call that actually crafted.
                    vm.simulation.addBytes(vm.nodeCount * 8.0);
                    if (vm.rootCraftTimes > 0 && vm.outputKey != null) {
                        vm.simulation.addStackBytes(vm.outputKey, 1L, vm.rootCraftTimes);
                    }
                    ICraftingPlan plan = vm.buildPlan(requestedAmount);
                    vm.logPerfLine(vmStartNs);
                    return plan;
                }
                default -> throw new IllegalStateException("Unknown VM opcode: " + op);
            }
        }
        // Running off the end of the code builds the plan exactly as END does.
        ICraftingPlan plan = vm.buildPlan(requestedAmount);
        vm.logPerfLine(vmStartNs);
        return plan;
    }

    /**
     * Reads the key operand and pops the request, then chooses among several outcomes. Without a
     * pattern, the key is checked as a leaf. For a self-loop, stock is consumed instead. When
     * bytecode is missing or the key is marked circular, the request is recorded as missing. A key
     * already being resolved is treated as a cycle. Otherwise the call captures a bundle, applies
     * a cached one, or runs the pattern's bytecode.
     */
    void dispatchCallByKey() {
        int kidx = readShort();
        AEKey tk = vm.constantPool[kidx];
        long req = popL();
        // Both slot flags are read and cleared before any return, so each flag affects only this
        // one call.
        boolean slotFuzzy = vm.currentSlotFuzzy;
        boolean slotDurability = vm.currentSlotDurability;
        vm.currentSlotFuzzy = false;
        vm.currentSlotDurability = false;
        // A non-positive request still consumes its operand and the flags but does nothing else.
        if (req <= 0) {
            return;
        }
        if (tk == null) {
            throw new IllegalStateException("CALL_BY_KEY has null constant at " + kidx);
        }

        IPatternDetails sub = vm.patternResolver.apply(tk);
        if (sub == null) {
            // A durable slot with no direct pattern is dropped silently, with no missing entry and
            // no fallback.
            if (slotDurability) {
                return;
            }
            // Falls back to the key without its secondary part, but only when that gives a
            // different key.
            AEKey ck = tk.dropSecondary();
            if (!ck.equals(tk)) {
                sub = vm.patternResolver.apply(ck);
            }
        }
        if (sub == null) {
            // A key with no pattern is a leaf, which is checked for availability without consuming
            // stock.
            markLeafAvailability(tk, req, slotFuzzy);
            return;
        }

        if (CraftingVM.isUnseededSelfLoop(sub)) {
            if (!slotDurability) {
                consumeAvailableOrMissing(tk, req, slotFuzzy);
            }
            return;
        }

        PatternCompiler.compileIfAbsent(vm.networkKey, sub);
        CraftingBytecode sbc = PatternCompiler.getCompiled(vm.networkKey, sub);
        // Compilation failed, so the whole request counts as missing. Durable slots are the
        // exception and record nothing.
        if (sbc == null) {
            if (!slotDurability) {
                CraftingVM.addExact(vm.missingItems, tk, req, "missing item");
            }
            return;
        }
        if (vm.callStack.size() >= 128) {
            throw new IllegalStateException("VM call depth exceeds 128");
        }
        // A key that an earlier cycle marked circular is never crafted again. Its request goes
        // straight to missing.
        if (vm.circularCache.contains(tk)) {
            if (!slotDurability) {
                CraftingVM.addExact(vm.missingItems, tk, req, "missing item");
            }
            return;
        }
        // add returns false when the key is already being resolved higher up the call stack, which
        // is a cycle.
        if (!vm.resolvingKeys.add(tk)) {
            if (!slotDurability) {
                consumeCyclicCall(tk, req, slotFuzzy);
            }
            return;
        }

        long opc = sbc.getOutputAmountPerCraft();
        // Crafts are the request rounded up by output per craft. For example, a request of 10 with
        // 4 per craft gives 3. An output per craft of 0 or less gives 0, and the key is released
        // with nothing done.
        long cts = opc <= 0 ? 0 : (1L + (req - 1L) / opc);
        if (cts <= 0) {
            vm.resolvingKeys.remove(tk);
            return;
        }

        // True when the calling frame is capturing a bundle, in which case this call joins that
        // capture.
        boolean capturing = !vm.callStack.isEmpty() && vm.callStack.peek().bundleKey() != null;
        if (!slotDurability && !vm.callStack.isEmpty()) {
            // The caller's frame remembers this request so that a capturing RET can fold it into
            // its bundle as needs.
            vm.callStack.peek().recordSubCall(tk, req);
            if (slotFuzzy) {
                vm.callStack.peek().recordFuzzySubCall(tk, req);
            }
        }

        // Each key gets a one-element holder, created empty the first time the key is seen and
        // filled by a capturing RET.
        CraftingVM.Bundle[] bundles = vm.bundleCache.computeIfAbsent(tk, k -> new CraftingVM.Bundle[1]);
        if (capturing) {
            captureOrReuseSubBundle(tk, sbc, bundles, cts);
            return;
        }

        // A single craft may reuse or run its bundle. Larger counts scale a cached bundle.
        if (cts == 1) {
            applyOrCaptureSingleCraft(tk, sbc, bundles);
            return;
        }

        applyOrCaptureScaledCraft(tk, sbc, bundles, cts, req);
    }

    /**
     * Checks availability with SIMULATE only and records any uncovered part as missing. For a
     * fuzzy slot, variants add their simulated stock until the request is covered. For example,
     * with a request of 10, 6 on hand and 3 in a variant, 1 is missing.
     */
    void markLeafAvailability(AEKey tk, long req, boolean slotFuzzy) {
        vm.simulation.addStackBytes(tk, 1L, req);
        vm.nodeCount++;
        long availSim = vm.simulation.extract(tk, req, Actionable.SIMULATE);
        if (slotFuzzy) {
            for (AEKey variant : vm.fuzzyFamilyOf(tk)) {
                if (variant.equals(tk)) {
                    continue;
                }
                if (availSim >= req) {
                    break;
                }
                availSim += vm.simulation.extract(variant, req - availSim, Actionable.SIMULATE);
            }
        }
        long shortfall = req - availSim;
        if (shortfall > 0) {
            CraftingVM.addExact(vm.missingItems, tk, shortfall, "missing item");
        }
    }

    /**
     * Unlike a leaf check, this consumes stock (MODULATE). Whatever stock does not cover is
     * recorded as missing, less what a fuzzy slot's variants offer to the extracts after the call.
     */
    void consumeAvailableOrMissing(AEKey tk, long req, boolean slotFuzzy) {
        // Node and byte accounting match EXTRACT, and so does the split between internal and
        // network stock below.
        vm.simulation.addStackBytes(tk, 1L, req);
        vm.nodeCount++;
        long got = vm.simulation.extract(tk, req, Actionable.MODULATE);
        if (got > 0) {
            long internal = vm.simInternal.get(tk);
            long fromInternal = Math.min(got, internal);
            if (fromInternal > 0) {
                CraftingVM.addExact(vm.simInternal, tk, -fromInternal, "internal extract");
            }
            long fromNetwork = got - fromInternal;
            if (fromNetwork > 0) {
                CraftingVM.addExact(vm.usedItems, tk, fromNetwork, "used item");
            }
            // What was taken stands as this run's own stock, so the EXTRACT right after the call
            // claims it instead of taking as much again.
            vm.simulation.insert(tk, got, Actionable.MODULATE);
            CraftingVM.addExact(vm.simInternal, tk, got, "internal insert");
        }
        long shortfall = req - got;
        // Variants are only simulated, so they reduce what is recorded as missing without being
        // consumed. For example, with a request of 10, 6 taken and 3 in a variant, 1 is missing.
        if (slotFuzzy) {
            for (AEKey variant : vm.fuzzyFamilyOf(tk)) {
                if (shortfall > 0 && !variant.equals(tk)) {
                    shortfall -= vm.simulation.extract(variant, shortfall, Actionable.SIMULATE);
                }
            }
        }
        if (shortfall > 0) {
            CraftingVM.addExact(vm.missingItems, tk, shortfall, "missing item");
        }
    }

    /**
     * Marks tk as circular so that later calls for it go straight to missing. If the top frame is
     * capturing a different key, that key joins cyclicCraftKeys, and an enclosing capture's RET
     * then skips folding it in as needs. Stock is then consumed for this request.
     */
    void consumeCyclicCall(AEKey tk, long req, boolean slotFuzzy) {
        vm.circularCache.add(tk);
        CraftingVM.CallFrame capFrame = vm.callStack.peek();
        if (capFrame != null && capFrame.bundleKey() != null && !capFrame.bundleKey().equals(tk)) {
            vm.cyclicCraftKeys.add(capFrame.bundleKey());
        }
        consumeAvailableOrMissing(tk, req, slotFuzzy);
    }

    /**
     * If the cached bundle passes subBundlesComplete, the key is only released, and the sub-call
     * already recorded on the capturing frame stands for it. Otherwise the sub-call is captured
     * again with cts as the saved request.
     */
    void captureOrReuseSubBundle(AEKey tk, CraftingBytecode sbc, CraftingVM.Bundle[] bundles, long cts) {
        if (bundles[0] != null && vm.aggregation.subBundlesComplete(bundles[0])) {
            vm.resolvingKeys.remove(tk);
        } else {
            if (bundles[0] != null) {
                vm.resolvingKeys.remove(tk);
            }
            beginCapture(tk, sbc, cts);
        }
    }

    /**
     * With no bundle yet, one craft is captured. A cached bundle is applied as a claim when the
     * key has no earlier failure and current stock covers the bundle. Otherwise the key is marked
     * in jitFailCache and the pattern's bytecode runs in a plain frame for one craft, and it keeps
     * running that way on later calls.
     */
    void applyOrCaptureSingleCraft(AEKey tk, CraftingBytecode sbc, CraftingVM.Bundle[] bundles) {
        if (bundles[0] == null) {
            beginCapture(tk, sbc, 1L);
        } else if (!vm.jitFailCache.contains(tk) && bundleSatisfiable(bundles[0])) {
            vm.aggregation.applyBundle(bundles[0]);
            vm.extractIsClaim = true;
            vm.resolvingKeys.remove(tk);
        } else {
            vm.jitFailCache.add(tk);
            vm.resolvingKeys.remove(tk);
            vm.callStack.push(new CraftingVM.CallFrame(vm.pc, vm.code, vm.constantPool, vm.patternPool,
                    vm.durabilitySlotPool, null));
            loadBytecode(sbc);
            pushL(1L);
        }
    }

    /**
     * A cached bundle is scaled by the craft count. It is applied in full when it needs nothing
     * from outside, and through applyBundleDeficit otherwise. Without a bundle, one craft is
     * captured with the full request saved. Because cts > 1 here implies req > 1, the capturing
     * RET re-runs this call.
     */
    void applyOrCaptureScaledCraft(AEKey tk, CraftingBytecode sbc, CraftingVM.Bundle[] bundles,
            long cts, long req) {
        if (bundles[0] != null) {
            CraftingVM.Bundle b0 = bundles[0];
            if (bundleSelfSufficient(b0)) {
                vm.aggregation.applyBundle(b0.scale(cts));
            } else {
                vm.aggregation.applyBundleDeficit(b0.scale(cts));
            }
            vm.resolvingKeys.remove(tk);
        } else {
            beginCapture(tk, sbc, req);
        }
    }

    /**
     * Snapshots the aggregation, pushes a frame that both resolves and captures tk, and starts the
     * callee on one craft. The frame keeps savedReq for RET.
     */
    void beginCapture(AEKey tk, CraftingBytecode sbc, long savedReq) {
        CraftingVM.Bundle snap = vm.aggregation.captureDelta();
        vm.callStack.push(new CraftingVM.CallFrame(vm.pc, vm.code, vm.constantPool, vm.patternPool,
                vm.durabilitySlotPool, tk)
                .withBundle(tk, snap, savedReq));
        loadBytecode(sbc);
        pushL(1L);
    }

    /**
     * For each used key, the net drain is used minus internal per call. That drain must be covered
     * by simulated stock that did not come from this run. For example, used 8 and internal 3 need
     * 5. A simulated total of 6 with 2 internal gives only 4, so the result is false.
     */
    boolean bundleSatisfiable(CraftingVM.Bundle b0) {
        for (Map.Entry<AEKey, BigInteger> e : b0.used.entrySet()) {
            long usedPerCall = CraftingVM.toLongRequired(e.getValue(), "sat:" + e.getKey());
            long internalPerCall = CraftingVM.toLongRequired(
                    b0.internal.getOrDefault(e.getKey(), BigInteger.ZERO), "jit-internal:" + e.getKey());
            long netDrain = Math.max(0L, usedPerCall - internalPerCall);
            if (netDrain == 0L) {
                continue;
            }
            long totalAvail = vm.simulation.extract(e.getKey(), netDrain, Actionable.SIMULATE);
            long realAvail = Math.max(0L, totalAvail - vm.simInternal.get(e.getKey()));
            if (realAvail < netDrain) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every used amount is covered by the bundle's own internal amount, meaning it draws
     * nothing net. An empty used map gives true.
     */
    boolean bundleSelfSufficient(CraftingVM.Bundle b0) {
        for (Map.Entry<AEKey, BigInteger> e : b0.used.entrySet()) {
            long internal = CraftingVM.toLongRequired(
                    b0.internal.getOrDefault(e.getKey(), BigInteger.ZERO), "jit-internal:" + e.getKey());
            if (CraftingVM.toLongRequired(e.getValue(), "jit") > internal) {
                return false;
            }
        }
        return true;
    }

    void push(BigInteger v) {
        // Depth is bounded by the length of the VM's stack array.
        if (vm.sp >= vm.stack.length) {
            throw new IllegalStateException("VM operand stack overflow");
        }
        vm.stack[vm.sp++] = v;
    }

    void pushL(long v) {
        // Small non-negative values reuse instances from BIG_CACHE instead of allocating new ones.
        push(v >= 0 && v < CraftingVM.BIG_CACHE.length ? CraftingVM.BIG_CACHE[(int) v] : BigInteger.valueOf(v));
    }

    BigInteger pop() {
        if (vm.sp <= 0) {
            throw new IllegalStateException("VM operand stack underflow");
        }
        return vm.stack[--vm.sp];
    }

    /**
     * Pops a value that must be convertible to a long.
     */
    long popL() {
        return CraftingVM.toLongRequired(pop(), "VM operand");
    }

    BigInteger peek() {
        if (vm.sp <= 0) {
            throw new IllegalStateException("VM operand stack underflow");
        }
        return vm.stack[vm.sp - 1];
    }

    /**
     * Overwrites the code, all three pools and pc, so callers must save them in a CallFrame first.
     * sp is left alone: the operand stack is shared across frames, which is how the pushed craft
     * count reaches the callee.
     */
    void loadBytecode(CraftingBytecode bc) {
        vm.code = bc.code();
        vm.constantPool = bc.constants();
        vm.patternPool = bc.patterns();
        vm.durabilitySlotPool = bc.durabilitySlots();
        vm.pc = 0;
    }

    void requireBytes(int count) {
        // Throws before any byte is read when fewer than count bytes remain.
        if (vm.pc + count > vm.code.length) {
            throw new IllegalStateException("Truncated operand at pc=" + vm.pc + ", code length=" + vm.code.length);
        }
    }

    int readShort() {
        requireBytes(2);
        // Big-endian and unsigned, giving 0..65535.
        return ((vm.code[vm.pc++] & 0xFF) << 8) | (vm.code[vm.pc++] & 0xFF);
    }

    long readLong() {
        requireBytes(8);
        // Big-endian, assembling eight bytes from most to least significant.
        return ((long) (vm.code[vm.pc++] & 0xFF) << 56)
                | ((long) (vm.code[vm.pc++] & 0xFF) << 48)
                | ((long) (vm.code[vm.pc++] & 0xFF) << 40)
                | ((long) (vm.code[vm.pc++] & 0xFF) << 32)
                | ((long) (vm.code[vm.pc++] & 0xFF) << 24)
                | ((long) (vm.code[vm.pc++] & 0xFF) << 16)
                | ((long) (vm.code[vm.pc++] & 0xFF) << 8)
                | (vm.code[vm.pc++] & 0xFF);
    }
}
