// Example world (also for tests): a grid, its patterns and one request, from plain text.
package example;

import appeng.api.crafting.IPatternDetails.IInput;
import appeng.api.networking.crafting.*;
import appeng.api.stacks.*;
import appeng.crafting.CraftingCalculation;
import appeng.crafting.pattern.StandInPattern;
import appeng.me.*;
import appeng.menu.me.crafting.*;
import com.appliedenhancements.runtime.ManualCraftingInventoryLock;
import com.appliedenhancements.storage.InfinitePlanningNetworkState;
import com.jalbeno.addon.api.JALBENOCraftingRegistry;
import java.nio.file.*;
import java.util.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.StandInLoader;

public final class World {
    public final StandInGrid grid = new StandInGrid();
    private final Map<String, Integer> tools = new HashMap<>();
    private final List<String> mods = new ArrayList<>();
    private final KeyCounter arrived = new KeyCounter();
    private String config = "";
    private ICraftingSimulationRequester requester;
    private GenericStack request;

    public record Result(ICraftingPlan plan, boolean simulated, List<CraftingPlanSummaryEntry> summary) {}

    public static World parse(String text) {
        var world = new World();
        var lines = text.lines().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty()).toList();
        for (String line : lines) {
            if (line.startsWith("tool ")) world.tools.put(line.split("\\s+")[1], Integer.parseInt(line.split("\\s+")[2]));
        }
        lines.forEach(world::read);
        world.grid.refresh();
        world.grid.live().addAll(world.arrived);
        return world;
    }

    private void read(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "stock" -> grid.live().add(key(w[2]), Long.parseLong(w[1]));
            case "arrive" -> arrived.add(key(w[2]), Long.parseLong(w[1]));
            case "tool" -> { }
            case "pattern" -> grid.addPattern(pattern(line.substring(7).split("<-")));
            case "infinite" -> InfinitePlanningNetworkState.addInfiniteSource(grid.getInventory(), key(w[1]));
            case "reserve" -> ManualCraftingInventoryLock.reserve(grid.getInventory(), key(w[2]), Long.parseLong(w[1]));
            case "mod" -> mods.add(w[1]);
            case "config" -> config += w[1] + " = " + w[2] + "\n";
            case "request" -> {
                request = new GenericStack(key(w[2]), Long.parseLong(w[1]));
                requester = switch (w[4]) {
                    case "player" -> new StandInRequester(new Player("player"));
                    case "automation" -> new StandInRequester(null);
                    case "thirdparty" -> new ThirdPartyRequester();
                    case "registered" -> {
                        JALBENOCraftingRegistry.registerRequester(ThirdPartyRequester.class);
                        yield new ThirdPartyRequester();
                    }
                    default -> throw new IllegalArgumentException(line);
                };
            }
            default -> throw new IllegalArgumentException(line);
        }
    }

    private AEKey key(String text) {
        String[] p = text.split("@");
        return AEKey.of(p[0], p.length > 1 ? Integer.parseInt(p[1]) : 0, tools.getOrDefault(p[0], 0));
    }

    private StandInPattern pattern(String[] sides) {
        var outputs = Arrays.stream(sides[0].split(",")).map(s -> stacks(s)[0]).toList();
        return new StandInPattern(outputs, Arrays.stream(sides[1].split(","))
                .map(s -> new StandInPattern.Input(stacks(s), s.trim().endsWith("*"))).toArray(IInput[]::new));
    }

    private GenericStack[] stacks(String item) {
        String[] s = item.trim().replace("*", "").split("\\s+");
        return Arrays.stream(s[1].split("\\|")).map(k -> new GenericStack(key(k), Long.parseLong(s[0])))
                .toArray(GenericStack[]::new);
    }

    public Result run() throws Exception {
        Path gameDir = Files.createTempDirectory("jalbeno-game");
        Path file = Files.createDirectory(gameDir.resolve("config")).resolve("jalbeno-common.toml");
        for (Path p : List.of(gameDir, file.getParent(), Files.writeString(file, config))) p.toFile().deleteOnExit();
        StandInLoader.start(gameDir, mods.toArray(String[]::new));
        var calculation = new CraftingCalculation(new Level(), grid, requester, request,
                CalculationStrategy.REPORT_MISSING_ITEMS);
        var plan = calculation.run();
        var summary = CraftingPlanSummary.fromJob(grid, requester.getActionSource(), plan).getEntries();
        return new Result(plan, calculation.isSimulation(), summary);
    }
}
