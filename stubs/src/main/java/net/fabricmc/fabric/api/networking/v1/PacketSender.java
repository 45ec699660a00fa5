// Stand-in for Fabric API's PacketSender. Nothing connects anywhere, so it sends nothing.
package net.fabricmc.fabric.api.networking.v1;

public final class PacketSender {
}
