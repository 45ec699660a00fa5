/*
 * Drives the generated config screen through the host's typed commands: opening it with /retrace
 * config open or modmenu, switching groups, editing rows, and closing with Done, Cancel or escape.
 * Edits are kept across group switches until Done applies and saves them; Done is refused while a
 * value does not parse, and Cancel and escape drop the edits. All three tests share one session,
 * so each must end with the screen closed.
 */
package art.arcane.pepsied.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import art.arcane.pepsied.HostSession;
import art.arcane.pepsied.fabric.FabricReTraceClientConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 8: the config screen, opened by /retrace config open or by Mod Menu. Widget numbers are the
 * host's: 1-7 group buttons, then the rows of the selected group, then Done and Cancel.
 */
class ConfigScreenTest {
    /**
     * One host session for the whole class, started once.
     */
    private static HostSession session;

    @BeforeAll
    static void start() throws Exception {
        session = new HostSession();
    }

    @Test
    void doneAppliesAndSavesEditsMadeInSeveralGroups() throws Exception {
        session.run("/retrace config open");
        // The command only asks for the screen; it appears after the next tick, which the
        // following run supplies.
        assertNull(Minecraft.getInstance().screen);
        // With Input selected its button is inactive; rows start at 8, so Input's three rows are 8
        // to 10, making Done 11 and Cancel 12.
        String input = session.run("tick", "screen");
        assertTrue(input.contains("[1] Button \"Input\" (inactive)"));
        assertTrue(input.contains("[7] Button \"Solver\""));
        assertTrue(input.contains("[8] EditBox \"20\""));
        assertTrue(input.contains("[9] CycleButton \"ON\""));

        // Input toggle off, Recording sample interval 9, Rendering marker shape box -> cross.
        session.run("click 9", "click 2", "type 14 9", "click 4", "click 9");
        // Back on Input, the toggled row still reads OFF, so edits survive switching groups.
        String back = session.run("click 1", "screen");
        assertTrue(back.contains("[9] CycleButton \"OFF\""));
        assertTrue(back.contains("Unsaved changes"));
        assertTrue(session.run("click 2", "screen").contains("[14] EditBox \"9\""));
        // Recording has nine rows, 8 to 16, which makes Done 17.
        session.run("click 17");

        assertNull(Minecraft.getInstance().screen);
        assertFalse(FabricReTraceClientConfig.ignoreWhileScreenOpen());
        assertEquals(9, FabricReTraceClientConfig.sampleIntervalTicks());
        assertEquals("cross", FabricReTraceClientConfig.markerShape());
        String file = Files.readString(session.gameDir.resolve("config/retrace-client.json"));
        assertTrue(file.contains("\"sampleIntervalTicks\": 9,"));
        assertTrue(file.contains("\"markerShape\": \"cross\","));
        assertTrue(session.run("/retrace config recording").contains("recording.sample_interval_ticks = 9"));
    }

    @Test
    void invalidValueStopsDoneWithTheErrorAndKeepsTheScreen() {
        session.run("/retrace config open", "tick", "click 2", "type 10 abc");
        // Row 10 of Recording is Merge Radius Blocks; Done with abc there shows the red error line
        // instead of closing.
        String shown = session.run("click 17", "screen");

        assertTrue(shown.contains("color=FFFF5555 Unable to save Merge Radius Blocks = abc"));
        assertInstanceOf(ReTraceGeneratedConfigScreen.class, Minecraft.getInstance().screen);
        // Nothing was applied, so merge radius still reads 2.75.
        assertEquals(2.75D, FabricReTraceClientConfig.mergeRadiusBlocks());
        // Mending the value clears the error, and Done then goes through.
        assertTrue(session.run("type 10 3.5", "screen").contains("color=FFA0A0A0 Unsaved changes"));
        session.run("click 17");
        assertNull(Minecraft.getInstance().screen);
        assertEquals(3.5D, FabricReTraceClientConfig.mergeRadiusBlocks());
    }

    @Test
    void modMenuOpensTheScreenAndCancelOrEscapeDiscards() {
        // Read before opening, since the test checks the value comes back unchanged.
        int holdTicks = FabricReTraceClientConfig.holdDurationTicks();

        session.run("modmenu");
        assertInstanceOf(ReTraceGeneratedConfigScreen.class, Minecraft.getInstance().screen);
        assertTrue(session.run("screen").contains("[8] EditBox \"" + holdTicks + "\""));
        // On Input, 12 is Cancel.
        session.run("type 8 40", "click 12");
        assertNull(Minecraft.getInstance().screen);

        // Escape discards the typed 41 as Cancel discarded the 40.
        session.run("modmenu", "type 8 41", "esc");
        assertNull(Minecraft.getInstance().screen);
        assertEquals(holdTicks, FabricReTraceClientConfig.holdDurationTicks());
    }
}
