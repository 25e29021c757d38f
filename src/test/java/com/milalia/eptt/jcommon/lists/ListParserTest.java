/*
 * Tests RealJsonParser's list handling. packListFile writes a list as JSON with its strings
 * HTML-escaped, and parseListFile reads such a file back and unescapes them. parseListResponse
 * reads a server reply, taking the list from "success" and unescaping its strings. For a "failure"
 * reply it returns null and keeps the failure for getLastError. The second argument picks the list
 * kind: 1 goes with GroupList and 0 with contacts here, matching the replies' "type" fields.
 */
package com.milalia.eptt.jcommon.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.jcommon.RealJsonParser;

import org.junit.Test;

/**
 * Lists through the webservice serializer: packed into a list file and read back, and read from
 * a server reply, with every string HTML-escaped on the way out and unescaped on the way in.
 */
public class ListParserTest {
    /**
     * One instance both packs and parses, so getLastError reflects the most recent parse.
     */
    private final RealJsonParser serializer = new RealJsonParser();

    @Test
    public void groupListFileReadsBackWhatWasPacked() {
        // GroupList(2) makes two entry slots, and both are filled by index below.
        GroupList groups = new GroupList(2);
        groups.version = 5;
        GroupList.Entry ops = new GroupList.Entry();
        ops.id = 201;
        ops.name = "Ops & <Dispatch>";
        ops.listenOnly = true;
        groups.entries[0] = ops;
        GroupList.Entry team = new GroupList.Entry();
        team.id = 202;
        team.name = "Team A";
        groups.entries[1] = team;

        String file = serializer.packListFile(groups);
        // Gson reads the packed file directly, to see the name as stored rather than as parsed
        // back.
        String stored = JsonParser.parseString(file).getAsJsonObject().getAsJsonArray("entries").get(0)
                .getAsJsonObject().get("name").getAsString();
        // &, < and > are stored as &amp;, &lt; and &gt;.
        assertEquals("Ops &amp; &lt;Dispatch&gt;", stored);

        // The file keeps the list's version, so 5 comes back along with the GroupList type.
        List read = serializer.parseListFile(file, 1);
        assertTrue(read instanceof GroupList);
        assertEquals(5, read.version);
        // Entries are looked up by group id, so the test does not depend on their order after the
        // round trip.
        GroupList.Entry first = ((GroupList) read).getEntryByGid(201);
        assertEquals("Ops & <Dispatch>", first.name);
        assertTrue(first.listenOnly);
        assertEquals("Team A", ((GroupList) read).getEntryByGid(202).name);
    }

    @Test
    public void contactReplyIsUnescapedAndAFailureReplyIsReported() {
        String reply = "{\"success\":{\"type\":0,\"version\":3,\"name\":\"Contacts\",\"entries\":["
                + "{\"id\":101,\"username\":\"tom&amp;jerry\",\"firstName\":\"Tom\"}]}}";
        List contacts = serializer.parseListResponse(reply, 0);
        assertEquals(3, contacts.version);
        ContactList.Entry tom = (ContactList.Entry) contacts.getEntryById(101);
        assertEquals("tom&jerry", tom.username);
        assertEquals("Tom", tom.firstName);

        // A failure reply gives null instead of a list, and its code 3 is stored as the last
        // error.
        assertNull(serializer.parseListResponse("{\"failure\":{\"code\":3}}", 0));
        assertEquals(3, serializer.getLastError().code);
    }

    @Test
    public void groupTemplateVariablesAreReadAsTheirTypesAndPackedBack() {
        String reply = "{\"success\":{\"type\":1,\"version\":2,\"entries\":[{\"id\":201,\"name\":\"Dispatch\","
                + "\"messageTemplates\":[{\"template\":\"Arriving in <x> minutes\",\"variables\":["
                + "{\"type\":1,\"name\":\"x\",\"min\":1,\"max\":60}]}]}]}}";
        GroupList groups = (GroupList) serializer.parseListResponse(reply, 1);
        MessageTemplate.Variable minutes = groups.getEntryByGid(201).messageTemplates[0].variables[0];
        assertTrue(minutes instanceof MessageTemplate.IntegerVariable);

        // Packing and parsing again must keep the variable's subclass, not only its fields.
        GroupList read = (GroupList) serializer.parseListFile(serializer.packListFile(groups), 1);
        assertTrue(read.getEntryByGid(201).messageTemplates[0].variables[0] instanceof MessageTemplate.IntegerVariable);
    }
}
