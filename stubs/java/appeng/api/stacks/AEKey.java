// Stand-in for AE2's AEKey: an item id, with wear for tools.
package appeng.api.stacks;

import java.util.Objects;

/**
 * In AE2, AEKey is abstract and getId returns a resource location; this stub is one final class
 * with a string id.
 */
public final class AEKey {
    private final String id;
    private final int damage, maxDamage;

    private AEKey(String id, int damage, int maxDamage) { this.id = id; this.damage = damage; this.maxDamage = maxDamage; }

    public static AEKey of(String id) { return new AEKey(id, 0, 0); }
    public static AEKey of(String id, int damage, int maxDamage) { return new AEKey(id, damage, maxDamage); }
    public String getId() { return id; }
    public int getDamage() { return damage; }
    public int getMaxDamage() { return maxDamage; }
    public AEKey dropSecondary() { return new AEKey(id, 0, maxDamage); }

    public boolean equals(Object o) {
        return o instanceof AEKey k && k.id.equals(id) && k.damage == damage && k.maxDamage == maxDamage;
    }

    public int hashCode() { return Objects.hash(id, damage, maxDamage); }
    public String toString() { return damage > 0 ? id + "@" + damage : id; }
}
