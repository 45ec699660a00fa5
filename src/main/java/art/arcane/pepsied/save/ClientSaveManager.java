/*
 * Loads and saves each world's route graph and destination state as one compressed NBT file under
 * the game directory, named by a world key derived at login. Static hooks forward login,
 * end-of-tick and logout events to one shared instance, whose fields hold the current key, the
 * save path and a snapshot of what was last saved. Login resolves the path and loads the file.
 * Ticks past the scheduled autosave tick save only when something changed. Logout saves
 * unconditionally and then clears route state and the session.
 */
package art.arcane.pepsied.save;

import art.arcane.pepsied.ReTraceConstants;
import art.arcane.pepsied.client.DestinationState;
import art.arcane.pepsied.route.RouteGraph;
import art.arcane.pepsied.route.RouteManager;
import art.arcane.pepsied.util.MinecraftCompat;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Persists per-world client route/destination state using a single autosave pipeline.
 * Saves are authoritative from logout-triggered flush and periodic autosave only.
 */
public final class ClientSaveManager {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Two hundred game ticks between autosave checks, which is ten seconds at the standard twenty
	 * ticks per second.
	 */
	private static final int AUTOSAVE_INTERVAL_TICKS = 20 * 10;
	private static final String SAVE_DIR = "client_saves";
	private static final String SAVE_FILE_EXTENSION = ".nbt";
	private static final ClientSaveManager INSTANCE = new ClientSaveManager();

	private String currentWorldKey;
	/**
	 * Null outside a session; tick, save and load all check it, so nothing is written before login
	 * or after logout.
	 */
	private Path currentSavePath;
	/**
	 * Long.MIN_VALUE lets the first tick after login pass the interval check at once.
	 */
	private long nextAutosaveTick = Long.MIN_VALUE;
	/**
	 * Snapshot of the state last loaded or written, which shouldSave compares against to skip
	 * unchanged autosaves.
	 */
	private long lastSavedGraphVersion = Long.MIN_VALUE;
	private int lastSavedStateHash;

	private ClientSaveManager() {
	}

	public static void onClientTickEnd() {
		INSTANCE.handleClientTick();
	}

	public static void onClientLoggingIn() {
		INSTANCE.handleClientLoggingIn();
	}

	public static void onClientLoggingOut() {
		INSTANCE.handleClientLoggingOut();
	}

	private void handleClientTick() {
		Minecraft minecraft = Minecraft.getInstance();

		// Runs only with a loaded level, a player and an active save path.
		if (minecraft.level == null || minecraft.player == null || this.currentSavePath == null) {
			return;
		}

		long gameTick = minecraft.level.getGameTime();

		if (gameTick < this.nextAutosaveTick) {
			return;
		}

		// The next check is scheduled before saving, so a failed save is retried after the
		// interval rather than on every tick.
		this.nextAutosaveTick = gameTick + AUTOSAVE_INTERVAL_TICKS;
		this.saveNow(false);
	}

	private void handleClientLoggingIn() {
		Minecraft minecraft = Minecraft.getInstance();
		String worldKey = this.resolveWorldKey(minecraft);

		// Route state is still reset to empty and the session cleared, which leaves autosave idle
		// until the next login.
		if (worldKey == null) {
			LOGGER.warn("ReTrace: unable to resolve world key on login; skipping load");
			RouteManager.getInstance().loadFromPersistenceTag(null);
			this.resetSessionState();
			return;
		}

		this.currentWorldKey = worldKey;
		this.currentSavePath = this.resolveSavePath(minecraft, worldKey);
		// Reset so the first tick after loading compares against the snapshot immediately.
		this.nextAutosaveTick = Long.MIN_VALUE;
		this.loadNow();
	}

	private void handleClientLoggingOut() {
		// A forced save writes even when the snapshot shows no change, and it must come before
		// clearing, or the empty state would be what gets persisted.
		this.saveNow(true);
		RouteManager.getInstance().loadFromPersistenceTag(null);
		this.resetSessionState();
	}

	private void loadNow() {
		RouteManager routeManager = RouteManager.getInstance();

		// Every path here (no file, version mismatch, read error, success) loads some state and
		// then takes a snapshot, so the next autosave compares against what was just loaded.
		if (this.currentSavePath == null || !Files.exists(this.currentSavePath)) {
			routeManager.loadFromPersistenceTag(null);
			this.captureSavedSnapshot(routeManager);
			return;
		}

		try {
			CompoundTag rootTag = MinecraftCompat.readCompressed(this.currentSavePath);
			// The -1 default stands for a file that has no version field.
			int version = MinecraftCompat.getInt(rootTag, "saveVersion", -1);

			if (version != ReTraceConstants.SAVE_VERSION) {
				LOGGER.warn(
						"ReTrace: incompatible save version {} at {} (expected {}), deleting",
						version,
						this.currentSavePath,
						ReTraceConstants.SAVE_VERSION
				);
				// The file is removed, not migrated, and the route manager starts empty.
				Files.deleteIfExists(this.currentSavePath);
				routeManager.loadFromPersistenceTag(null);
				this.captureSavedSnapshot(routeManager);
				return;
			}

			CompoundTag stateTag = MinecraftCompat.getCompoundOrEmpty(rootTag, "state");
			routeManager.loadFromPersistenceTag(stateTag);
			this.captureSavedSnapshot(routeManager);
		} catch (IOException exception) {
			LOGGER.error("ReTrace: failed to load save {}", this.currentSavePath, exception);
			routeManager.loadFromPersistenceTag(null);
			this.captureSavedSnapshot(routeManager);
		}
	}

	private void saveNow(boolean force) {
		if (this.currentSavePath == null) {
			return;
		}

		RouteManager routeManager = RouteManager.getInstance();

		// force skips the change check.
		if (!force && !this.shouldSave(routeManager)) {
			return;
		}

		try {
			// The new data goes to a temp file that is moved over the target, so the old file is
			// replaced only after the new one is fully written.
			Files.createDirectories(this.currentSavePath.getParent());

			CompoundTag rootTag = new CompoundTag();
			rootTag.putInt("saveVersion", ReTraceConstants.SAVE_VERSION);
			rootTag.putLong("savedAtEpochMs", System.currentTimeMillis());
			rootTag.putString("worldKey", this.currentWorldKey == null ? "" : this.currentWorldKey);
			rootTag.put("state", routeManager.toPersistenceTag());

			// Created in the target's own directory so the move stays on one file system, which
			// ATOMIC_MOVE needs.
			Path tempSavePath = Files.createTempFile(
					this.currentSavePath.getParent(),
					this.currentSavePath.getFileName().toString(),
					".tmp"
			);

			try {
				MinecraftCompat.writeCompressed(rootTag, tempSavePath);
				replaceSaveFile(tempSavePath, this.currentSavePath);
			} finally {
				// After a successful move the temp path no longer exists and this does nothing;
				// after a failed write it removes the partial file.
				Files.deleteIfExists(tempSavePath);
			}

			// The dirty flag and snapshot change only when the write succeeded, so a failed save
			// is attempted again by a later autosave.
			routeManager.markPersistenceClean();
			this.captureSavedSnapshot(routeManager);
		} catch (IOException exception) {
			LOGGER.error("ReTrace: failed to save {}", this.currentSavePath, exception);
		}
	}

	/**
	 * Falls back to a plain replacing move when the file system cannot move atomically.
	 */
	private static void replaceSaveFile(Path tempSavePath, Path targetSavePath) throws IOException {
		try {
			Files.move(
					tempSavePath,
					targetSavePath,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE
			);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(tempSavePath, targetSavePath, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private boolean shouldSave(RouteManager routeManager) {
		// The manager's dirty flag wins; otherwise a changed graph version or destination hash
		// also counts as unsaved edits.
		if (routeManager.isPersistenceDirty()) {
			return true;
		}

		RouteGraph routeGraph = routeManager.getRouteGraph();
		long graphVersion = routeGraph.getGraphVersion();
		int stateHash = this.computeStateHash(routeManager.getDestinationState());

		return graphVersion != this.lastSavedGraphVersion || stateHash != this.lastSavedStateHash;
	}

	private void captureSavedSnapshot(RouteManager routeManager) {
		this.lastSavedGraphVersion = routeManager.getRouteGraph().getGraphVersion();
		this.lastSavedStateHash = this.computeStateHash(routeManager.getDestinationState());
	}

	/**
	 * Combines six destination fields with the usual multiply-by-31 scheme; the forced logout save
	 * never consults this hash.
	 */
	private int computeStateHash(DestinationState destinationState) {
		int hash = Boolean.hashCode(destinationState.isActive());
		hash = 31 * hash + Boolean.hashCode(destinationState.isVisible());
		hash = 31 * hash + Boolean.hashCode(destinationState.isRecordingEnabled());
		hash = 31 * hash + destinationState.getMode().hashCode();
		hash = 31 * hash + Objects.hashCode(destinationState.getDimensionId());
		hash = 31 * hash + Objects.hashCode(destinationState.getDestinationPos());

		return hash;
	}

	private Path resolveSavePath(Minecraft minecraft, String worldKey) {
		// Example: key sp_my_world_<hash> resolves to
		// <gameDir>/retrace/client_saves/sp_my_world_<hash>.nbt.
		return minecraft.gameDirectory.toPath()
				.resolve("retrace")
				.resolve(SAVE_DIR)
				.resolve(worldKey + SAVE_FILE_EXTENSION);
	}

	private String resolveWorldKey(Minecraft minecraft) {
		// Singleplayer keys hash the world's full path, so two worlds with the same folder name in
		// different locations get different files.
		if (minecraft.isLocalServer() && minecraft.getSingleplayerServer() != null) {
			Path worldPath = minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
			String worldName = worldPath.getFileName() == null ? worldPath.toString() : worldPath.getFileName().toString();
			return "sp_" + sanitize(worldName) + "_" + shortHash(worldPath.toString());
		}

		ServerData serverData = minecraft.getCurrentServer();
		// Multiplayer keys use the server address, then its name, then a fixed fallback.
		String serverId = serverData == null ? "unknown_server" : firstNonBlank(serverData.ip, serverData.name, "unknown_server");
		return "mp_" + sanitize(serverId) + "_" + shortHash(serverId);
	}

	private void resetSessionState() {
		this.currentWorldKey = null;
		this.currentSavePath = null;
		this.nextAutosaveTick = Long.MIN_VALUE;
		this.lastSavedGraphVersion = Long.MIN_VALUE;
		this.lastSavedStateHash = 0;
	}

	private static String sanitize(String rawValue) {
		// Example: "My World!" lowercases to "my world!", each run of other characters becomes one
		// underscore giving "my_world_", and trimming gives "my_world".
		String lowered = rawValue == null ? "unknown" : rawValue.toLowerCase(Locale.ROOT);
		String sanitized = lowered.replaceAll("[^a-z0-9._-]+", "_");
		sanitized = sanitized.replaceAll("^_+", "").replaceAll("_+$", "");

		// Input made only of disallowed characters ends up empty and maps to "unknown"; longer
		// results are cut to 48 characters.
		if (sanitized.isEmpty()) {
			return "unknown";
		}

		if (sanitized.length() > 48) {
			return sanitized.substring(0, 48);
		}

		return sanitized;
	}

	private static String shortHash(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hashBytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
			// The first six digest bytes become twelve lowercase hex characters.
			return HexFormat.of().formatHex(hashBytes, 0, 6);
		} catch (NoSuchAlgorithmException exception) {
			// Without SHA-1, falls back to the hex of String.hashCode, at most eight characters.
			return Integer.toHexString(value.hashCode());
		}
	}

	private static String firstNonBlank(String first, String second, String fallback) {
		// Blank means empty or whitespace only, so an address of spaces falls through to the name.
		if (first != null && !first.isBlank()) {
			return first;
		}

		if (second != null && !second.isBlank()) {
			return second;
		}

		return fallback;
	}
}
