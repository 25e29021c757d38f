/*
 * Checks how RealJsonParser reads configuration JSON into a Configuration and reports what it
 * cannot read. parseConfigurationFile(config, json) writes over the defaults that a new
 * Configuration already holds and returns null on success. On failure it returns a
 * WebserviceFailureResponse.Failure, which getLastError also returns. The parser from
 * getConfigurationParser reads a whole Configuration or ProvisionInfo back from its own
 * asJsonString output, and returns null for text that is not JSON.
 */
package com.milalia.eptt.jcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import org.junit.Test;

/** The configuration JSON as ConfigUpdater and the service's config.json read it. */
public class RealConfigurationParserTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own parser
     * and its own last error.
     */
    private final RealJsonParser parser = new RealJsonParser();

    @Test
    public void configurationOverlaysTheDefaults() {
        Configuration c = new Configuration();
        // Nested values use a {"version", "use"} wrapper, and only the named leaves are replaced.
        // featureKeys holds one element, so it replaces index 0 only.
        assertNull(parser.parseConfigurationFile(c, "{\"username\":\"alice\",\"userId\":101,\"serverName\":\"127.0.0.1\","
                + "\"serverPort\":8081,\"serverUrl\":\"http://127.0.0.1:8080/webservice\",\"featureKeys\":[false],"
                + "\"pttToggle\":{\"version\":3,\"use\":true},\"emergencyCall\":{\"groupId\":{\"version\":1,\"use\":201}},"
                + "\"defaultSoundProfile\":{\"callVolume\":{\"version\":2,\"use\":7}},\"unknownName\":1}"));
        // The unknown "unknownName" member does not make the result invalid.
        assertTrue(c.isValid());
        assertFalse(c.featureKeys[0]);
        assertTrue(c.featureKeys[1]);                   // the rest of the array keeps its defaults
        assertEquals(22, c.featureKeys.length);
        assertTrue(c.pttToggle.use);
        assertTrue(c.pttToggle.show);                   // left out, kept
        assertEquals(201, c.emergencyCall.groupId.use);
        // holdTimeStart is absent under emergencyCall, so the default 3000 survives next to the
        // overwritten groupId.
        assertEquals(3000, c.emergencyCall.holdTimeStart.use);
        assertEquals(7, c.defaultSoundProfile.callVolume.use);
        assertEquals(100, c.defaultSoundProfile.toneGain.use);
    }

    @Test
    public void brokenJsonAndWrongTypesAreFailures() {
        // JSON cut off after a name cannot be parsed and gives a non-null failure.
        WebserviceFailureResponse.Failure f = parser.parseConfigurationFile(new Configuration(), "{\"serverPort\":");
        assertNotNull(f);
        // The failure that is returned is the same object the parser keeps as its last error.
        assertEquals(f, parser.getLastError());
        f = parser.parseConfigurationFile(new Configuration(), "{\"serverPort\":\"eighty\"}");
        // A string where the port needs a number is a bad parameter, and details.param names the
        // field.
        assertEquals(WebserviceFailureResponse.FAILURE_BAD_REQUEST_PARAM, f.code);
        assertEquals("serverPort", f.details.param);
        f = parser.parseConfigurationFile(new Configuration(), "[1,2]");
        // A top-level array instead of an object is reported as a bad object, not as a bad
        // parameter.
        assertEquals(WebserviceFailureResponse.FAILURE_BAD_REQUEST_OBJECT, f.code);
        // A file that holds a "failure" object gives back that failure as written, keeping code 41
        // and its details.
        f = parser.parseConfigurationFile(new Configuration(),
                "{\"failure\":{\"code\":41,\"details\":{\"param\":\"PublicKey\",\"value\":\"required\"}}}");
        assertEquals(41, f.code);
        assertEquals("required", f.details.value);
    }

    @Test
    public void storedConfigurationAndProvisionInfoReadBack() {
        // This parser's one-argument parse returns a Configuration, or null, instead of a failure.
        RealConfigurationParser p = parser.getConfigurationParser();
        Configuration c = new Configuration();
        c.username = "bob";
        c.userToken = 4242;
        c.qosInfo = new Configuration.QosInfo();
        c.qosInfo.voiceToS = 46;
        // The round trip through asJsonString keeps plain fields and the nested qosInfo object.
        Configuration back = p.parseConfigurationFile(p.asJsonString(c));
        assertEquals("bob", back.username);
        assertEquals(4242, back.userToken);
        assertEquals(46, back.qosInfo.voiceToS);
        assertNull(p.parseConfigurationFile("not json"));

        Configuration.ProvisionInfo info = new Configuration.ProvisionInfo();
        info.configUrl = "http://127.0.0.1:8080/provision/handset.php";
        info.deviceToken = "AB12";
        // ProvisionInfo goes through the same asJsonString and has its own parse method.
        Configuration.ProvisionInfo read = p.parseProvisionConfigFile(p.asJsonString(info));
        assertEquals(info.configUrl, read.configUrl);
        assertEquals("AB12", read.deviceToken);
    }
}
