// Stand-in for the game's Identifier: a namespace and a path, written "namespace:path".
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /**
     * Text without a colon is in the minecraft namespace. Returns null for invalid text.
     */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        // Text that starts with a colon gives an empty namespace and so null here, while the
        // game's Identifier reads it as minecraft. This stub also refuses an empty path, which the
        // game allows.
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            return null;
        }
        return new Identifier(namespace, path);
    }

    private static boolean isValidNamespace(String namespace) {
        return namespace != null && !namespace.isEmpty() && namespace.matches("[a-z0-9_.-]+");
    }

    private static boolean isValidPath(String path) {
        return path != null && !path.isEmpty() && path.matches("[a-z0-9_./-]+");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier identifier && namespace.equals(identifier.namespace) && path.equals(identifier.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
