// Stand-in for AE2's requesters: a terminal (with a player) or a machine (without).
package appeng.me;

import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import java.util.Optional;
import net.minecraft.world.entity.player.Player;

public record StandInRequester(Player player) implements ICraftingSimulationRequester {
    public IActionSource getActionSource() { return () -> Optional.ofNullable(player); }
}
