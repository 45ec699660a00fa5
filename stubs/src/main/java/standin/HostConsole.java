// The stand-in host: starts the mods on the class path as Fabric loader does (each fabric.mod.json's
// "main" entrypoints, then "client"), fires the client command registration once, then plays the
// game's part from typed lines, one per line of standard input (see README.md). Everything it
// prints is a line of its own.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.blaze3d.vertex.PoseStack;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class HostConsole {
    /**
     * Blocks below this height are solid ground; the player stands on it.
     */
    private static final int GROUND_Y = 64;
    /**
     * This matches the game's walking speed of about 4.3 blocks a second, but walk moves by
     * exactly this step each tick.
     */
    private static final double WALK_STEP_BLOCKS = 0.2158D;
    private static final double EYE_HEIGHT = 1.62D;

    private final Minecraft minecraft = Minecraft.getInstance();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<ModMenuApi> modMenuEntrypoints = new ArrayList<>();
    private final FabricClientCommandSource commandSource = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(Component message) {
            System.out.println(message.getString());
        }

        @Override
        public void sendError(Component message) {
            System.out.println("[error] " + message.getString());
        }
    };

    public static void main(String[] args) throws IOException {
        HostConsole host = new HostConsole();
        host.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!host.handle(line)) {
                break;
            }
        }
    }

    /**
     * Creates and calls every "main" entrypoint, then every "client" one, keeps the "modmenu"
     * ones, and fires the client command registration with this host's dispatcher.
     */
    public void start() throws IOException {
        List<JsonObject> entrypointLists = new ArrayList<>();
        for (URL url : Collections.list(HostConsole.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject modJson = new Gson().fromJson(reader, JsonObject.class);
                if (modJson.has("entrypoints")) {
                    entrypointLists.add(modJson.getAsJsonObject("entrypoints"));
                }
            }
        }
        for (JsonObject entrypoints : entrypointLists) {
            for (Object entrypoint : createEntrypoints(entrypoints, "main")) {
                ((ModInitializer) entrypoint).onInitialize();
            }
        }
        for (JsonObject entrypoints : entrypointLists) {
            for (Object entrypoint : createEntrypoints(entrypoints, "client")) {
                ((ClientModInitializer) entrypoint).onInitializeClient();
            }
            for (Object entrypoint : createEntrypoints(entrypoints, "modmenu")) {
                modMenuEntrypoints.add((ModMenuApi) entrypoint);
            }
        }
        // This fires once at start, before any world is joined, so the commands exist from the
        // first typed line. Fabric API instead fires this event each time the client receives a
        // server's command tree on joining.
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            callback.register(dispatcher, new CommandBuildContext());
        }
    }

    private static List<Object> createEntrypoints(JsonObject entrypoints, String kind) {
        List<Object> created = new ArrayList<>();
        JsonArray classNames = entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray();
        for (JsonElement className : classNames) {
            try {
                // Each entry is read as a plain class name and built with its no-argument
                // constructor. Fabric loader also accepts entries written as objects with a value
                // and an adapter, and references of the form Class::member.
                created.add(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to create entrypoint " + className, exception);
            }
        }
        return created;
    }

    /**
     * Plays one typed line. Returns false once the line is quit.
     */
    public boolean handle(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        if (trimmed.startsWith("/")) {
            runCommand(trimmed.substring(1));
            return true;
        }
        String[] words = trimmed.split(" +");
        // What follows the second word, as typed: a world name or the text for a text box.
        String[] headAndRest = trimmed.split(" +", 3);
        String rest = headAndRest.length > 2 ? headAndRest[2] : "";
        try {
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "join" -> join(words[1], rest);
                case "leave" -> leave();
                case "walk" -> walk(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "tp" -> requirePlayer().setPosition(new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                case "dim" -> changeDimension(words[1]);
                case "key" -> KeyMappingHelper.registeredMappings().get(0).setDown(words[1].equals("down"));
                case "hud" -> {
                    for (HudElement element : HudElementRegistry.elements()) {
                        element.extractRenderState(new GuiGraphicsExtractor(true), minecraft.getDeltaTracker());
                    }
                }
                case "render" -> render();
                case "screen" -> printScreen();
                case "click" -> widget(Integer.parseInt(words[1])).onClick();
                case "type" -> typeText(Integer.parseInt(words[1]), rest);
                case "esc" -> {
                    if (minecraft.screen != null) {
                        minecraft.screen.onClose();
                    }
                }
                case "modmenu" -> {
                    for (ModMenuApi api : modMenuEntrypoints) {
                        // Every mod's config screen opens in turn, each with the previous screen
                        // as its parent, so the last one stays shown. Mod Menu opens only the
                        // screen of the mod picked in its list.
                        minecraft.setScreen(api.getModConfigScreenFactory().create(minecraft.screen));
                    }
                }
                default -> System.out.println("[error] unknown line: " + trimmed);
            }
        } catch (IllegalStateException | IndexOutOfBoundsException | IllegalArgumentException exception) {
            System.out.println("[error] " + trimmed + ": " + exception.getMessage());
        }
        return true;
    }

    private void runCommand(String command) {
        try {
            dispatcher.execute(command, commandSource);
        } catch (CommandSyntaxException exception) {
            commandSource.sendError(Component.literal(exception.getMessage()));
        }
    }

    /**
     * Each tick runs the tasks handed to Minecraft.execute, advances the level's game time and
     * fires END_CLIENT_TICK.
     */
    private void tick(int count) {
        for (int index = 0; index < count; index++) {
            minecraft.runTasks();
            if (minecraft.level != null) {
                minecraft.level.setGameTime(minecraft.level.getGameTime() + 1);
                minecraft.level.setLoadedCenter(minecraft.player.blockPosition());
            }
            for (ClientTickEvents.EndTick callback : ClientTickEvents.END_CLIENT_TICK.listeners()) {
                callback.onEndTick(minecraft);
            }
        }
    }

    /**
     * A singleplayer world keeps its save folder under the game directory's saves/; a server is
     * known by the typed address. Either way the player enters a flat overworld at 0, 0.
     */
    private void join(String kind, String name) {
        if (name.isEmpty() || !(kind.equals("sp") || kind.equals("mp"))) {
            throw new IllegalArgumentException("expected join sp <world name> or join mp <server address>");
        }
        if (minecraft.level != null) {
            leave();
        }
        if (kind.equals("sp")) {
            Path worldFolder = FabricLoader.getInstance().getGameDir().resolve("saves").resolve(name);
            minecraft.setConnection(new IntegratedServer(worldFolder), null);
        } else {
            minecraft.setConnection(null, new ServerData("Minecraft Server", name));
        }
        minecraft.level = new ClientLevel(Level.OVERWORLD, GROUND_Y);
        minecraft.player = new LocalPlayer(minecraft.level, new Vec3(0.0D, GROUND_Y, 0.0D));
        for (ClientPlayConnectionEvents.Join callback : ClientPlayConnectionEvents.JOIN.listeners()) {
            callback.onPlayReady(new ClientPacketListener(), new PacketSender(), minecraft);
        }
    }

    private void leave() {
        requirePlayer();
        for (ClientPlayConnectionEvents.Disconnect callback : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            callback.onPlayDisconnect(new ClientPacketListener(), minecraft);
        }
        minecraft.level = null;
        minecraft.player = null;
        minecraft.setConnection(null, null);
    }

    /**
     * One walking step per tick along a straight line, facing the way it walks.
     */
    private void walk(double targetX, double targetZ) {
        LocalPlayer player = requirePlayer();
        while (true) {
            Vec3 position = player.position();
            double dx = targetX - position.x;
            double dz = targetZ - position.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance < 1.0E-9D) {
                return;
            }
            player.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
            double step = Math.min(WALK_STEP_BLOCKS, distance);
            // The player moves straight by a fixed step with no acceleration, friction or
            // collision, unlike the game's movement. Walking 1 block takes five ticks: four steps
            // of 0.2158 and a last one of 0.1368.
            player.setPosition(new Vec3(position.x + dx / distance * step, position.y, position.z + dz / distance * step));
            tick(1);
        }
    }

    /**
     * The game makes a new level and a new player for the other dimension; the game time goes on.
     */
    private void changeDimension(String name) {
        LocalPlayer oldPlayer = requirePlayer();
        ResourceKey<Level> dimension = switch (name) {
            case "overworld" -> Level.OVERWORLD;
            case "the_nether" -> Level.NETHER;
            case "the_end" -> Level.END;
            default -> throw new IllegalArgumentException("expected overworld, the_nether or the_end");
        };
        ClientLevel level = new ClientLevel(dimension, GROUND_Y);
        level.setGameTime(minecraft.level.getGameTime());
        LocalPlayer player = new LocalPlayer(level, oldPlayer.position());
        player.setYRot(oldPlayer.getYRot());
        minecraft.level = level;
        minecraft.player = player;
    }

    /**
     * The camera sits at the player's eyes, looking the way the player faces.
     */
    private void render() {
        LocalPlayer player = requirePlayer();
        minecraft.gameRenderer.getMainCamera().setup(player.position().add(0.0D, EYE_HEIGHT, 0.0D), player.getYRot(), player.getXRot());
        PoseStack poseStack = new PoseStack();
        for (LevelRenderEvents.EndMain callback : LevelRenderEvents.END_MAIN.listeners()) {
            callback.endMain(() -> poseStack);
        }
    }

    private void printScreen() {
        if (minecraft.screen == null) {
            System.out.println("no screen is open");
            return;
        }
        System.out.println("screen " + minecraft.screen.getTitle().getString());
        minecraft.screen.extractRenderState(new GuiGraphicsExtractor(true), 0, 0, 0.0F);
    }

    /**
     * Widget n as the screen line numbers it, counted from 1 in drawing order.
     */
    private AbstractWidget widget(int number) {
        if (minecraft.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        GuiGraphicsExtractor extractor = new GuiGraphicsExtractor(false);
        minecraft.screen.extractRenderState(extractor, 0, 0, 0.0F);
        return extractor.widgets().get(number - 1);
    }

    private void typeText(int number, String text) {
        if (!(widget(number) instanceof EditBox editBox)) {
            throw new IllegalArgumentException("widget " + number + " is not a text box");
        }
        editBox.setValue(text);
    }

    private LocalPlayer requirePlayer() {
        if (minecraft.player == null) {
            throw new IllegalStateException("not in a world");
        }
        return minecraft.player;
    }
}
