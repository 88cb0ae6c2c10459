package net.fabricmc.api;

/** Stand-in for Fabric's client entrypoint type; the host calls it once at startup. */
public interface ClientModInitializer {
    void onInitializeClient();
}
