/*
 * Tests the panel wire format. Snapshots are split into chunks that each fit the bound checked
 * here and reassemble in any order. The assembler keeps a separate buffer per id and expires old
 * ones, and split refuses text too large to send. Requests decode into mutations, with permission
 * checked at dispatch. Replies and the access policy decode to their shapes. Messages carry
 * protocol 5, and unknown fields or other protocol values are refused.
 */
package com.garvelia.tensura_framework_control.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class PanelProtocolTest {
    /**
     * Builds a snapshot that stresses encoding: rule entries plus race and mob policies, and 400
     * skill rows whose names and field values contain quotes, backslashes, a newline, U+2028 and
     * non-ASCII text. That many rows makes the JSON span more than two chunks.
     */
    private static PanelSnapshot snapshot() {
        Rules rules = new Rules(3, 12, Map.of("mob:minecraft:zombie", Map.of("ep_bonus", 200D),
                "skill:tensura:predator", Map.of("cd.0", 4D, "mastery_multiplier", 1.5D)),
                Map.of("race:tensura:human", new RaceSkillPolicy(List.of("tensura:great_sage"), List.of(), List.of(), List.of())),
                Map.of("mob:minecraft:zombie", new RaceSkillPolicy(List.of(), List.of("tensura:x"), List.of("tensura:y"), List.of())));
        List<CatalogEntry> catalog = new ArrayList<>();
        for (int row = 0; row < 400; row++) {
            // Alternates the boolean from row to row, so both values are encoded.
            catalog.add(new CatalogEntry("skill:tensura:s" + row, "skill", "tensura:s" + row, "捕食 \"者\" \\ " + row, row % 2 == 0,
                    "tensura", "UNIQUE", List.of(new CatalogEntry.Field("cd_context.0", "tensura_framework_control.field.cd_context",
                            "scope=pressed; \"stage\"=mastery\n\u2028", "", false, 0, 0, false)), List.of(), "", null));
        }
        // One race row with a numeric field range, a related skill and race skill options, so
        // those record parts take part in the round trip too.
        catalog.add(new CatalogEntry("race:tensura:human", "race", "tensura:human", "race.tensura.human", true, "tensura",
                "EASY", List.of(new CatalogEntry.Field("aura_min", "l", "100.0", "u", true, 0, 1e9, false)),
                List.of(new CatalogEntry.RelatedSkill("tensura:s1", "race_intrinsic", true, "")),
                "tensura_framework_control.related.race_declarations_note",
                new CatalogEntry.RaceSkillOptions(List.of("tensura:s1"), List.of(), true, false)));
        return new PanelSnapshot(rules, true, catalog);
    }

    @Test
    void snapshotSurvivesChunksGivenOutOfOrder() {
        PanelSnapshot sent = snapshot();
        List<String> parts = SnapshotChunks.split(PanelSnapshot.encode(sent));
        assertTrue(parts.size() > 2);
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < parts.size(); index++) {
            order.add(index);
            // Wraps each part in a full chunk message with the largest id and request values, so
            // the worst-case length is what gets held to 30,000 characters.
            JsonObject chunk = new JsonObject();
            chunk.addProperty("protocol", 5);
            chunk.addProperty("request", Long.MAX_VALUE);
            chunk.addProperty("id", Long.MAX_VALUE);
            chunk.addProperty("index", index);
            chunk.addProperty("total", parts.size());
            chunk.addProperty("open", false);
            chunk.addProperty("data", parts.get(index));
            assertTrue(chunk.toString().length() <= 30_000);
        }
        // The fixed seed 3 makes the arrival order the same on every run.
        Collections.shuffle(order, new Random(3));
        SnapshotAssembler assembler = new SnapshotAssembler();
        SnapshotAssembler.Document document = null;
        for (int index : order) {
            // Whatever the order, no document appears before the last chunk.
            assertNull(document);
            // Id 7, request 2, open true and time 0, so no chunk expires while the others arrive.
            document = assembler.accept(7, parts.size(), index, parts.get(index), true, 2, 0L);
        }
        PanelSnapshot received = PanelSnapshot.decode(document.json());
        assertTrue(document.open());
        // Beyond record equality, the rules must serialise to identical JSON text after the round
        // trip.
        assertEquals(sent, received);
        assertEquals(RuleStore.JSON.toJson(sent.rules()), RuleStore.JSON.toJson(received.rules()));
    }

    @Test
    void assemblerKeepsIdsApartAndDropsIncompleteOrMismatchedChunks() {
        SnapshotAssembler assembler = new SnapshotAssembler();
        // Id 1 receives its first half only. Id 2 then completes alone, which shows the buffers
        // are kept apart per id.
        assertNull(assembler.accept(1, 2, 0, "{\"a\"", false, 0, 0L));
        assertNull(assembler.accept(2, 2, 0, "[1", false, 0, 0L));
        assertEquals("[1]", assembler.accept(2, 2, 1, "]", false, 0, 1L).json());
        // Id 1 expired after 10 s, so its second half alone is not a document.
        assertNull(assembler.accept(1, 2, 1, ":1}", false, 0, 11_000_000_000L));
        // Reusing id 1 with a total of 3 instead of 2 is refused, and so is index 2 when the total
        // is 2, since indexes run from 0 to total − 1.
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(1, 3, 0, "x", false, 0, 11_000_000_000L));
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(3, 2, 2, "x", false, 0, 0L));
    }

    @Test
    void aSnapshotTooLargeForTheChannelIsRefused() {
        // The text is made only of quote characters, each of which takes two characters once
        // escaped inside a JSON string, so MAX_PARTS parts cannot carry it.
        String huge = "\"".repeat(SnapshotChunks.MAX_PARTS * 14_600);
        assertThrows(IllegalArgumentException.class, () -> SnapshotChunks.split(huge));
    }

    /**
     * Pairs alternate between key and value. Numbers and booleans stay typed, and any other value
     * is cast to String. Protocol 5 and request 9 are added last, replacing any values for those
     * keys given in pairs.
     */
    private static JsonObject request(String action, Object... pairs) {
        JsonObject message = new JsonObject();
        message.addProperty("action", action);
        for (int index = 0; index < pairs.length; index += 2) {
            if (pairs[index + 1] instanceof Number number) message.addProperty((String) pairs[index], number);
            else if (pairs[index + 1] instanceof Boolean flag) message.addProperty((String) pairs[index], flag);
            else message.addProperty((String) pairs[index], (String) pairs[index + 1]);
        }
        message.addProperty("protocol", 5);
        message.addProperty("request", 9);
        return message;
    }

    private static PanelRequest.Mutation mutation(JsonObject message) throws IOException {
        // Goes through ProtocolJson.object with a 2048-character limit, so the text parsing step
        // is covered as well.
        PanelRequest request = PanelRequest.decode(ProtocolJson.object(message.toString(), 2048));
        assertEquals(9, request.request());
        // A one-slot array lets the lambda store the dispatched mutation. Permission 2 is passed
        // to dispatchMutation.
        PanelRequest.Mutation[] seen = new PanelRequest.Mutation[1];
        request.dispatchMutation(2, mutation -> seen[0] = mutation);
        return seen[0];
    }

    @Test
    void eachActionDecodesToItsMutation() throws IOException {
        assertEquals("query", PanelRequest.decode(request("query")).action());
        // The Mutation fields are action, revision, entry, field, value, kind, operation and
        // skill. An edit leaves the last three null.
        assertEquals(new PanelRequest.Mutation("edit", 4, "mob:minecraft:zombie", "ep_bonus", 200D, null, null, null),
                mutation(request("edit", "revision", 4, "entry", "mob:minecraft:zombie", "field", "ep_bonus", "value", 200)));
        // A reset arrives as a null value.
        assertNull(mutation(request("edit", "revision", 4, "entry", "e", "field", "f", "reset", true)).value());
        assertEquals(new PanelRequest.Mutation("race_skill", 4, "race:tensura:human", null, null, "intrinsic", "include",
                "tensura:great_sage"), mutation(request("race_skill", "revision", 4, "entry", "race:tensura:human",
                "kind", "intrinsic", "operation", "include", "skill", "tensura:great_sage")));
        assertEquals("mob_skill", mutation(request("mob_skill", "revision", 4, "entry", "mob:minecraft:zombie",
                "kind", "learnable", "operation", "exclude", "skill", "tensura:x")).action());
        // Resets carry only a revision and an entry.
        assertEquals("race_skills_reset", mutation(request("race_skills_reset", "revision", 4, "entry", "race:a:b")).action());
        assertEquals("mob_skills_reset", mutation(request("mob_skills_reset", "revision", 4, "entry", "mob:a:b")).action());
    }

    @Test
    void malformedRequestsAreRefused() {
        JsonObject wrongProtocol = request("query");
        // Protocol 4 is refused with the protocol error key.
        wrongProtocol.addProperty("protocol", 4);
        assertEquals("tensura_framework_control.error.protocol",
                assertThrows(IllegalArgumentException.class, () -> PanelRequest.decode(wrongProtocol)).getMessage());
        // A reset without an entry, a query with an extra entry field, an edit with both a value
        // and reset, and a fractional revision are each refused at decode.
        assertThrows(IllegalArgumentException.class, () -> PanelRequest.decode(request("race_skills_reset", "revision", 1)));
        assertThrows(IllegalArgumentException.class, () -> PanelRequest.decode(request("query", "entry", "x")));
        assertThrows(IllegalArgumentException.class, () -> PanelRequest.decode(request("edit", "revision", 1, "entry", "e",
                "field", "f", "value", 2, "reset", true)));
        assertThrows(IllegalArgumentException.class, () -> PanelRequest.decode(request("edit", "revision", 1.5, "entry", "e",
                "field", "f", "value", 2)));
        // A second JSON value after the object is refused, and so is a 7-character text under a
        // limit of 6.
        assertThrows(IllegalArgumentException.class, () -> ProtocolJson.object("{\"a\":1} {}", 2048));
        assertThrows(IllegalArgumentException.class, () -> ProtocolJson.object("{\"a\":1}", 6));
        // Decoding succeeds here. Permission 0 is refused only when the mutation is dispatched.
        assertEquals("tensura_framework_control.error.permission", assertThrows(IllegalArgumentException.class,
                () -> PanelRequest.decode(request("race_skills_reset", "revision", 1, "entry", "e"))
                        .dispatchMutation(0, mutation -> {})).getMessage());
    }

    @Test
    void repliesDecodeToTheirShapeAndTheLegacyPolicyStaysShort() {
        assertEquals("tensura_framework_control.error.busy",
                PanelResponse.decode("{\"protocol\":5,\"request\":3,\"error\":\"tensura_framework_control.error.busy\"}").error());
        // A saved reply exposes the saved revision through saved().
        assertEquals(8L, PanelResponse.decode("{\"protocol\":5,\"request\":3,\"saved\":8}").saved());
        PanelResponse chunk = PanelResponse.decode(
                "{\"protocol\":5,\"request\":0,\"id\":4,\"index\":1,\"total\":2,\"open\":true,\"data\":\"x\"}");
        assertEquals(List.of(4L, 1, 2, true, "x"), List.of(chunk.id(), chunk.index(), chunk.total(), chunk.open(), chunk.data()));
        // An unknown property "x" makes the reply invalid.
        assertThrows(IllegalArgumentException.class, () -> PanelResponse.decode("{\"protocol\":5,\"request\":3,\"saved\":8,\"x\":1}"));

        String policy = UiAccessPolicy.encode(new UiAccessPolicy(false));
        // The encoded policy fits within 128 characters and decodes back to an equal value.
        assertTrue(policy.length() <= 128 && policy.contains("\"keybindEnabled\""));
        assertEquals(new UiAccessPolicy(false), UiAccessPolicy.decode(policy));
    }
}
