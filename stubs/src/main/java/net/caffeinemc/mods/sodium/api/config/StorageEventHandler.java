package net.caffeinemc.mods.sodium.api.config;

/** Stand-in for Sodium's storage handler: called after an option's new value was applied. */
@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
