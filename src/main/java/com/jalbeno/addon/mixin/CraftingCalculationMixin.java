/*
 * Lets the VM plan a crafting calculation's top-level root request instead of AE2's recursive
 * tree. The constructor hook records the grid and, for non-player requests that pass the gate,
 * takes a live stock snapshot. When runCraftAttempt calls the root node's request, the wrapper
 * checks the gate and the snapshot, asks the VM for a plan and writes it into the simulation
 * state. After a write, the next getNodeCount call returns 1. A decline or failure runs the
 * original request with a thread-local set, so requests nested inside it also stay native.
 */
package com.jalbeno.addon.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.CraftBranchFailure;
import appeng.crafting.CraftingCalculation;
import appeng.crafting.CraftingTreeNode;
import appeng.crafting.inv.CraftingSimulationState;

import com.jalbeno.addon.JALBENOAddon;
import com.jalbeno.addon.api.JALBENOCrafting;
import com.jalbeno.addon.api.JALBENOCraftingRegistry;
import com.jalbeno.addon.config.JALBENOConfig;
import com.jalbeno.addon.crafting.CraftAttemptGate;
import com.jalbeno.addon.crafting.SimulationStock;
import com.jalbeno.addon.crafting.SimulationTranscript;
import com.jalbeno.addon.vm.CraftingVM;
import com.jalbeno.addon.vm.RealtimeNetworkCraftingSimulationState;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingCalculation.class, priority = CraftingCalculationHook.PRIORITY, remap = false)
public abstract class CraftingCalculationMixin {
    /** Set while the current thread runs a native root request, so nested requests stay native. */
    @Unique
    private static final ThreadLocal<Boolean> jalbeno$IN_NATIVE =
            ThreadLocal.withInitial(() -> false);

    /**
     * Captured at construction; a null grid makes every root request fall back to native.
     */
    @Unique
    private IGrid jalbeno$grid;

    /** Null live stock means the live snapshot could not be taken. */
    @Unique
    private KeyCounter jalbeno$liveStock;

    /** Inventory the live stock snapshot was taken from. */
    @Unique
    private MEStorage jalbeno$liveInventory;

    /**
     * True only when the constructor attempted a live snapshot. Together with null live stock it
     * forces native crafting, whereas false lets SimulationStock use the network state's list.
     */
    @Unique
    private boolean jalbeno$liveStockRequired;

    /** A written VM plan replaces the single root-request node count. */
    @Unique
    private boolean jalbeno$vmPlanWritten;

    @Shadow
    @Final
    ICraftingSimulationRequester simRequester;

    @Shadow
    @Final
    private CalculationStrategy strategy;

    /**
     * Set to true when the written VM plan reports anything missing.
     */
    @Shadow
    private boolean simulate;

    /**
     * Passed as the missing-item callback to SimulationTranscript.write.
     */
    @Shadow
    abstract void addMissing(AEKey key, long amount);

    /**
     * Called from the VM checkpoint so the VM pauses and is cancelled the way a native calculation
     * would be.
     */
    @Shadow
    abstract void handlePausing() throws InterruptedException;

    /**
     * Runs the gate with topLevel true, since no tree node exists yet, so only config, third-party
     * status and strategy filter here.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jalbeno$captureGridAndStock(Level level, IGrid grid,
            ICraftingSimulationRequester requester,
            GenericStack output, CalculationStrategy strategy, CallbackInfo ci) {
        jalbeno$grid = grid;
        boolean unregisteredThirdParty = requester != null
                && JALBENOCraftingRegistry.isUnregisteredThirdParty(requester.getClass().getName());
        if (!CraftAttemptGate.useVm(JALBENOConfig.isProxyEnabled(), unregisteredThirdParty,
                strategy, true)) {
            return;
        }

        // A null requester gives a null source, which still proceeds to the live snapshot.
        var source = requester == null ? null : requester.getActionSource();
        if (source != null && source.player().isPresent()) {
            // Player-sourced requests take no live stock snapshot.
            return;
        }

        // Set before the snapshot attempt, so a failed snapshot leaves this true with null stock
        // and later root requests run natively.
        jalbeno$liveStockRequired = true;
        try {
            var inventory = grid.getStorageService().getInventory();
            jalbeno$liveStock =
                    RealtimeNetworkCraftingSimulationState.snapshotOf(grid.getStorageService());
            jalbeno$liveInventory = inventory;
        } catch (RuntimeException failure) {
            jalbeno$liveStock = null;
            jalbeno$liveInventory = null;
            JALBENOAddon.LOGGER.warn(
                    "[AE2-VM] Could not snapshot live crafting stock, using native crafting", failure);
        }
    }

    /**
     * Plans top-level root requests with the VM and writes the plan into AE2's
     * simulation state; every other request runs natively.
     */
    @WrapOperation(method = "runCraftAttempt", at = @At(value = "INVOKE",
            target = CraftingCalculationHook.REQUEST_TARGET))
    private void jalbeno$planRootRequest(CraftingTreeNode tree,
            CraftingSimulationState inventory, long requestedAmount, KeyCounter containerItems,
            Operation<Void> original) throws CraftBranchFailure, InterruptedException {
        // Cleared on every attempt so a previous VM write cannot alter the node count of a native
        // attempt.
        jalbeno$vmPlanWritten = false;
        // A request counts as top-level only with no container items, no parent process, and no
        // enclosing native request on this thread.
        boolean topLevel = containerItems == null
                && ((CraftingTreeNodeAccessor) tree).jalbeno$getParent() == null
                && !jalbeno$IN_NATIVE.get();
        boolean unregisteredThirdParty = simRequester != null
                && JALBENOCraftingRegistry.isUnregisteredThirdParty(simRequester.getClass().getName());
        if (!CraftAttemptGate.useVm(JALBENOConfig.isProxyEnabled(), unregisteredThirdParty, strategy,
                topLevel)) {
            jalbeno$native(tree, inventory, requestedAmount, containerItems, original);
            return;
        }

        var grid = jalbeno$grid;
        boolean stockUnavailable = jalbeno$liveStockRequired && jalbeno$liveStock == null;
        // The snapshot is also null when SimulationStock finds no network state or throws.
        var snapshot =
                grid == null || stockUnavailable ? null : jalbeno$snapshot(inventory);
        if (grid == null || snapshot == null) {
            jalbeno$native(tree, inventory, requestedAmount, containerItems, original);
            return;
        }
        var what = ((CraftingCalculation) (Object) this).getOutput();
        ICraftingPlan plan;
        try {
            plan = JALBENOCrafting.calculateFromSnapshot(grid, what, requestedAmount,
                    strategy, snapshot, jalbeno$checkpoint());
        } catch (CraftingVM.CancelledException cancelled) {
            // The checkpoint wraps InterruptedException in CancelledException; unwrapping it lets
            // the calculation see a normal interruption.
            if (cancelled.getCause() instanceof InterruptedException interrupted) {
                throw interrupted;
            }
            throw cancelled;
        } catch (Exception failure) {
            if (failure instanceof InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw interrupted;
            }
            jalbeno$logDecline(what, requestedAmount, failure);
            jalbeno$native(tree, inventory, requestedAmount, containerItems, original);
            return;
        }

        // Each positive missing item reaches addMissing; simulate is only ever raised here, never
        // cleared.
        if (SimulationTranscript.write(inventory, plan, this::addMissing)) {
            simulate = true;
        }
        // Consumed by the getNodeCount wrapper right after this request returns.
        jalbeno$vmPlanWritten = true;
    }

    @WrapOperation(method = "runCraftAttempt", at = @At(value = "INVOKE",
            target = "Lappeng/crafting/CraftingTreeNode;getNodeCount()J"))
    private long jalbeno$unexpandedRootCharge(CraftingTreeNode tree,
            Operation<Long> original) {
        // Returns 1 once per VM write and clears the flag, so any later call reports the tree's
        // own count.
        if (jalbeno$vmPlanWritten) {
            jalbeno$vmPlanWritten = false;
            return 1;
        }
        return original.call(tree);
    }

    @Unique
    private CraftingVM.Checkpoint jalbeno$checkpoint() {
        // Converts the checked InterruptedException from handlePausing into an unchecked
        // CancelledException, which the root wrapper unwraps.
        return () -> {
            try {
                handlePausing();
            } catch (InterruptedException cancelled) {
                throw new CraftingVM.CancelledException(cancelled);
            }
        };
    }

    @Unique
    private KeyCounter jalbeno$snapshot(CraftingSimulationState inventory) {
        // Any runtime failure while copying stock yields null, which sends the request to native
        // crafting.
        try {
            return SimulationStock.copy(inventory, jalbeno$liveStock, jalbeno$liveInventory);
        } catch (RuntimeException failure) {
            return null;
        }
    }

    // Expected declines are logged at debug level; other failures are warned about.
    @Unique
    private static void jalbeno$logDecline(AEKey what, long requestedAmount, Exception failure) {
        // IllegalStateException and IllegalArgumentException count as expected declines.
        if (failure instanceof IllegalStateException || failure instanceof IllegalArgumentException) {
            JALBENOAddon.debug("[AE2-VM] VM declined {} x {} ({}), using native crafting",
                    requestedAmount, what, failure.toString());
            return;
        }
        JALBENOAddon.LOGGER.warn(
                "[AE2-VM] VM failed for {} x {} ({}), falling back to native crafting",
                requestedAmount, what, failure.toString());
    }

    @Unique
    private void jalbeno$native(CraftingTreeNode tree, CraftingSimulationState inventory,
            long requestedAmount, KeyCounter containerItems, Operation<Void> original) {
        // Only the outermost native call sets and clears the marker; nested calls leave it in
        // place until the outermost one finishes, and remove() fully resets the thread-local.
        boolean outer = !jalbeno$IN_NATIVE.get();
        if (outer) {
            jalbeno$IN_NATIVE.set(Boolean.TRUE);
        }
        try {
            original.call(tree, inventory, requestedAmount, containerItems);
        } finally {
            if (outer) {
                jalbeno$IN_NATIVE.remove();
            }
        }
    }
}
