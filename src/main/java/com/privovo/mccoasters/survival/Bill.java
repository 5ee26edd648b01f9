package com.privovo.mccoasters.survival;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * An accumulating charge list (key → count) that can also report whether a
 * stock fully covers it, before anything is taken. Key-agnostic; the survival
 * pipeline uses {@code Item} keys.
 */
public final class Bill<K> {
    /**
     * Insertion-ordered, so charges() and shortfall() list keys in first-added order.
     */
    private final Map<K, Integer> charges = new LinkedHashMap<>();

    public void add(K key, int count) {
        // Zero or negative counts are dropped, so every stored charge is positive and a bill built
        // only from such adds stays empty.
        if (count <= 0) return;
        charges.merge(key, count, Integer::sum);
    }

    public Map<K, Integer> charges() { return Collections.unmodifiableMap(charges); }

    public boolean isEmpty() { return charges.isEmpty(); }

    /** Per-key shortfall ({@code charged - stock} ≤ 0 keys omitted); empty = fully affordable. */
    public Map<K, Integer> shortfall(ToIntFunction<K> stock) {
        Map<K, Integer> missing = new LinkedHashMap<>();
        for (Map.Entry<K, Integer> e : charges.entrySet()) {
            // Example: charged 10 with stock 4 leaves 6; stock 12 omits the key.
            int deficit = e.getValue() - stock.applyAsInt(e.getKey());
            if (deficit > 0) missing.put(e.getKey(), deficit);
        }
        return missing;
    }
}
