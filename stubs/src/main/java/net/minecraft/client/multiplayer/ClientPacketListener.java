// Stand-in for the game's ClientPacketListener: the connection handed to connection events.
// Nothing connects anywhere.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}
