// Stand-in for the host class net.minecraft.resources.ResourceLocation.
package net.minecraft.resources;

/** A namespaced id, {@code namespace:path}. */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // The game throws ResourceLocationException here and in parse, which is not an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) { return fromNamespaceAndPath("minecraft", path); }

    /** Parses {@code ns:path} (or a bare path in the default namespace); throws when invalid. */
    public static ResourceLocation parse(String s) {
        ResourceLocation id = tryParse(s);
        if (id == null) throw new IllegalArgumentException("Invalid id: " + s);
        return id;
    }

    /** Parses {@code ns:path} (or a bare path in the default namespace); null when invalid. */
    public static ResourceLocation tryParse(String s) {
        int c = s.indexOf(':');
        // A leading colon, as in ":stone", leaves an empty namespace and gives null here; the game
        // reads it as the default namespace.
        String ns = c >= 0 ? s.substring(0, c) : "minecraft";
        String p = c >= 0 ? s.substring(c + 1) : s;
        return validNamespace(ns) && validPath(p) ? new ResourceLocation(ns, p) : null;
    }

    private static boolean validNamespace(String s) { return !s.isEmpty() && s.matches("[a-z0-9_.-]+"); }

    private static boolean validPath(String s) { return !s.isEmpty() && s.matches("[a-z0-9_./-]+"); }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
