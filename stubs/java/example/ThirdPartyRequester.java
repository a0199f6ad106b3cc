// Stand-in for another mod's crafting requester.
package example;

import appeng.api.networking.security.IActionSource;

public class ThirdPartyRequester implements appeng.api.networking.crafting.ICraftingSimulationRequester {
    public IActionSource getActionSource() { return java.util.Optional::empty; }
}
