// Stand-in for the game's CommandBuildContext: the registry access handed to command
// registration. The stand-in game has no registries to offer through it.
package net.minecraft.commands;

public final class CommandBuildContext {
}
