// Example: runs a world file's crafting calculation and prints the plan.
package example;

import java.nio.file.*;

public final class Main {
    public static void main(String[] args) throws Exception {
        var result = World.parse(Files.readString(Path.of(args.length > 0 ? args[0] : "examples/world.txt"))).run();
        var plan = result.plan();
        System.out.println("used:      " + plan.usedItems());
        System.out.println("missing:   " + plan.missingItems());
        plan.patternTimes().forEach((pattern, times) -> System.out.println("crafts:    " + pattern + " x" + times));
        System.out.println("bytes:     " + plan.bytes());
        System.out.println("simulated: " + result.simulated());
        System.out.println("summary:");
        result.summary().forEach(entry -> System.out.println("  " + entry));
    }
}
