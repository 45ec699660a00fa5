// Stand-in for the game's LocalPlayer: a player on foot in a level, alive, not flying,
// spectating, gliding or riding. Action-bar messages are printed as "[action bar] <text>".
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    private final Abilities abilities = new Abilities();
    private Level level;
    private Vec3 position;
    private float yRot;
    private float xRot;

    public LocalPlayer(Level level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getPosition(float partialTick) {
        // The partial tick is ignored and the current position is returned, whereas the game
        // interpolates between the previous and current tick positions.
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isAlive() {
        return true;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[action bar] " + message.getString());
    }
}
