/*
 * Checks the static client config directly, without a host: setters clamp to each setting's range
 * and save, a file that does not parse or holds a wrong type is left on disk while defaults are
 * used, load normalises text values and clamps numbers, and setMarkerShape refuses unknown names.
 * All tests share one temporary game directory and one config file, and loadFile replaces the
 * file's contents before reloading.
 */
package art.arcane.pepsied.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules of the client config file: clamping, a broken file, sanitizing on load, and the shape
 * setter that refuses unknown names.
 */
class FabricReTraceClientConfigTest {
    private static Path configFile;

    @BeforeAll
    static void gameDir() throws IOException {
        // The config path is read from FabricLoader when the class loads, so this comes first.
        Path gameDir = Files.createTempDirectory("retrace-config-test");
        System.setProperty("retrace.gameDir", gameDir.toString());
        configFile = gameDir.resolve("config/retrace-client.json");
        FabricReTraceClientConfig.load();
    }

    /**
     * Overwrites the config file with the given text and reloads, so a test controls exactly what
     * load sees.
     */
    private static void loadFile(String json) throws IOException {
        Files.writeString(configFile, json);
        FabricReTraceClientConfig.load();
    }

    @Test
    void settersClampAndNonFiniteDoublesGoToMin() throws IOException {
        // A clamped value still counts as accepted: 0 is raised to 1 and true is returned.
        assertTrue(FabricReTraceClientConfig.setSampleIntervalTicks(0));
        assertEquals(1, FabricReTraceClientConfig.sampleIntervalTicks());
        // 1000 is lowered to the maximum 200, and the clamped value is what gets written.
        FabricReTraceClientConfig.setSampleIntervalTicks(1000);
        assertEquals(200, FabricReTraceClientConfig.sampleIntervalTicks());
        assertTrue(Files.readString(configFile).contains("\"sampleIntervalTicks\": 200,"));

        // Doubles clamp the same way: 100 becomes 64.0.
        FabricReTraceClientConfig.setMinimumMovementDistance(100);
        assertEquals(64.0, FabricReTraceClientConfig.minimumMovementDistance());
        // NaN and both infinities land on the minimum 0.05, not on the nearer bound.
        for (double bad : new double[] {Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}) {
            FabricReTraceClientConfig.setMinimumMovementDistance(bad);
            assertEquals(0.05, FabricReTraceClientConfig.minimumMovementDistance(), String.valueOf(bad));
        }
        // Float settings follow the same rule: positive infinity gives 0.05f.
        FabricReTraceClientConfig.setMarkerAlpha(Double.POSITIVE_INFINITY);
        assertEquals(0.05f, FabricReTraceClientConfig.markerAlpha());
    }

    @Test
    void brokenFileIsKeptWhileDefaultsAreUsed() throws IOException {
        // Setting 10 first shows that load drops to the default 5 instead of keeping the previous
        // value.
        FabricReTraceClientConfig.setSampleIntervalTicks(10);
        // Malformed JSON: defaults are used and the file is not rewritten.
        loadFile("{ \"sampleIntervalTicks\": 12, broken");
        assertEquals(5, FabricReTraceClientConfig.sampleIntervalTicks());
        assertEquals("{ \"sampleIntervalTicks\": 12, broken", Files.readString(configFile));

        // Well-formed JSON with a string where a number belongs is handled the same way.
        loadFile("{ \"sampleIntervalTicks\": \"abc\" }");
        assertEquals(5, FabricReTraceClientConfig.sampleIntervalTicks());
        assertEquals("{ \"sampleIntervalTicks\": \"abc\" }", Files.readString(configFile));
    }

    @Test
    void loadSanitizesValues() throws IOException {
        // Text values are trimmed and lower-cased; out-of-range numbers are clamped, -3 to 1 and 7
        // to 1.0.
        loadFile("{ \"markerShape\": \" Cross \", \"hudStatusAlignment\": \"RIGHT\", \"holdDurationTicks\": -3, \"markerAlpha\": 7 }");
        assertEquals("cross", FabricReTraceClientConfig.markerShape());
        assertEquals("right", FabricReTraceClientConfig.hudStatusAlignment());
        assertEquals(1, FabricReTraceClientConfig.holdDurationTicks());
        assertEquals(1.0f, FabricReTraceClientConfig.markerAlpha());
        // keyDebounceTicks is absent from this file, so it takes its default 2.
        assertEquals(2, FabricReTraceClientConfig.keyDebounceTicks());

        // Unknown names fall back to box and left.
        loadFile("{ \"markerShape\": \"pyramid\", \"hudStatusAlignment\": \"middle\" }");
        assertEquals("box", FabricReTraceClientConfig.markerShape());
        assertEquals("left", FabricReTraceClientConfig.hudStatusAlignment());

        // An empty file loads defaults, giving hold duration 20.
        loadFile("");
        assertEquals(20, FabricReTraceClientConfig.holdDurationTicks());
    }

    @Test
    void unknownMarkerShapeIsRefusedAndFileUnchanged() throws IOException {
        // Accepted names are trimmed and lower-cased.
        assertTrue(FabricReTraceClientConfig.setMarkerShape(" Sphere "));
        assertEquals("sphere", FabricReTraceClientConfig.markerShape());
        String before = Files.readString(configFile);
        // Unknown names and null are refused, leaving the value and the file as they were.
        assertFalse(FabricReTraceClientConfig.setMarkerShape("pyramid"));
        assertFalse(FabricReTraceClientConfig.setMarkerShape(null));
        assertEquals("sphere", FabricReTraceClientConfig.markerShape());
        assertEquals(before, Files.readString(configFile));
    }
}
