// Stand-in for the game's Camera: where the level is seen from, and its rotation.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /**
     * Yaw 0 faces +Z; the rotation turns the camera to face along its yaw and pitch.
     */
    public void setup(Vec3 position, float yaw, float pitch) {
        this.position = position;
        this.rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0.0F);
    }
}
