// Stand-in for the game's ResourceKey: a registry id and a location. One instance exists per
// registry and location, so keys can be compared with ==.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/**
 * Interns every key in a concurrent map under the text "registry / id", so create and
 * createRegistryKey hand back one shared instance per pair, with registry keys filed under
 * minecraft:root.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier identifier) {
        return (ResourceKey<T>) intern(registryKey.identifier, identifier);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryName) {
        return (ResourceKey<Registry<T>>) intern(Identifier.fromNamespaceAndPath("minecraft", "root"), registryName);
    }

    private static ResourceKey<?> intern(Identifier registryName, Identifier identifier) {
        return VALUES.computeIfAbsent(registryName + " / " + identifier, ignored -> new ResourceKey<>(registryName, identifier));
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
