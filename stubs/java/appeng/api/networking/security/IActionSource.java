// Stand-in for AE2's IActionSource.
package appeng.api.networking.security;

public interface IActionSource {
    java.util.Optional<net.minecraft.world.entity.player.Player> player();
}
