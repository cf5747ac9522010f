/*
 * Runs HostExample end to end, once through main with redirected standard streams and once through
 * start, command and stop. The snapshot helper decodes every sent payload, feeds the chunk replies
 * to a SnapshotAssembler and decodes the finished document, so the test sees what a client would
 * receive. The FrameworkControl statics are checked after main returns to confirm that stopping
 * clears them.
 */
package com.garvelia.tensura_framework_control.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.PanelResponse;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.SnapshotAssembler;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the mod as the example starts it: through the entry class and the payload channel. */
class ExampleJobsTest {
    @TempDir
    Path folder;

    /**
     * Pairs the decoded snapshot with the open flag carried by its chunks.
     */
    private record Received(PanelSnapshot snapshot, boolean open) {}

    /** Runs the example as a user would, with the lines as standard input; returns all it printed. */
    private String run(Path world, int permission, String lines) throws Exception {
        // Saves the real streams so the finally block can restore them even if main throws.
        // Without this, later tests would keep writing into this buffer.
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
        System.setOut(capture);
        System.setErr(capture);
        try {
            // Arguments are the world folder and the permission level.
            HostExample.main(new String[] {world.toString(), Integer.toString(permission)});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Replies without data are skipped. The document stays null until the last chunk arrives, so
     * this helper expects the sent payloads to complete one document.
     */
    private static Received snapshot(List<FrameworkControlPayload> sent) {
        SnapshotAssembler assembler = new SnapshotAssembler();
        SnapshotAssembler.Document document = null;
        for (FrameworkControlPayload payload : sent) {
            PanelResponse chunk = PanelResponse.decode(payload.json());
            if (chunk.data() != null)
                document = assembler.accept(chunk.id(), chunk.total(), chunk.index(), chunk.data(), chunk.open(), chunk.request(), 0L);
        }
        return new Received(PanelSnapshot.decode(document.json()), document.open());
    }

    @Test
    void startWritesRulesAndLogsTheCatalogAndStopClearsTheState() throws Exception {
        // Empty input, permission 2. The log must report 8 catalog entries at revision 0, and the
        // rules file must exist under world/serverconfig.
        String printed = run(folder, 2, "");
        assertTrue(printed.contains("Tensura Framework Control ready: 8 catalog entries, rule revision 0"), printed);
        assertTrue(Files.isRegularFile(folder.resolve("world/serverconfig/tensura_framework_control/rules.json")));
        // After main returns, FrameworkControl holds no server and only empty rules.
        assertNull(FrameworkControl.server());
        assertEquals(Rules.empty(), FrameworkControl.rules());
    }

    @Test
    void theCommandSendsAnOpenSnapshotInChunks() {
        HostExample host = HostExample.start(folder, 0);
        // Clears the payloads sent during start, so the helper decodes only the command's reply.
        host.sent().clear();
        // The command's result is empty, and its answer goes out as payloads instead.
        assertTrue(host.command("tensuracontrol").isEmpty());
        var received = snapshot(host.sent());
        assertTrue(received.open());
        assertEquals(8, received.snapshot().catalog().size());
        // The host was started with permission 0, so the snapshot does not allow editing.
        assertFalse(received.snapshot().canEdit());
        host.stop();
    }
}
