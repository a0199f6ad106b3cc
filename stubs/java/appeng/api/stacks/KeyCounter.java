// Stand-in for AE2's KeyCounter: amounts per key, in order; zero entries are dropped.
package appeng.api.stacks;

import java.util.*;

public final class KeyCounter implements Iterable<KeyCounter.Entry> {
    private final Map<AEKey, Long> map = new LinkedHashMap<>();

    public long get(AEKey key) { return map.getOrDefault(key, 0L); }
    /**
     * A sum of zero drops the key here; AE2's KeyCounter keeps zero entries until removeZeros.
     */
    public void set(AEKey key, long amount) { if (amount == 0) map.remove(key); else map.put(key, amount); }
    public void add(AEKey key, long amount) { set(key, get(key) + amount); }
    public void addAll(KeyCounter other) { other.map.forEach(this::add); }
    public void remove(AEKey key) { map.remove(key); }
    public boolean isEmpty() { return map.isEmpty(); }
    public Set<AEKey> keySet() { return Collections.unmodifiableSet(map.keySet()); }
    public String toString() { return map.toString(); }

    public Iterator<Entry> iterator() {
        return map.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue())).iterator();
    }

    public record Entry(AEKey getKey, long getLongValue) {}
}
