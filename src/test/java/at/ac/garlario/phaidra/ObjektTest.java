/*
 * JUnit 3 tests against a live Fedora repository reached through Phaidra; the host comes from the
 * phaidra.baseurl system property if set. Each test creates fresh objects, saves them, then
 * reloads them or reads Fedora directly through the APIA and APIM clients. They cover rights
 * through save, reload and revoke, loads that must fail, a datastream refused without a PID,
 * metadata replacement and Container datastream ids.
 */
package at.ac.garlario.phaidra;

import at.ac.garlario.phaidra.api.Phaidra;
import at.ac.garlario.phaidra.api.objekt.Container;
import at.ac.garlario.phaidra.api.objekt.Video;

import java.io.File;
import java.util.HashMap;

import junit.framework.TestCase;

import org.fcrepo.server.management.FedoraAPIM;
import org.fcrepo.server.types.gen.DatastreamDef;

/**
 * Rules of Objekt and the typed objects, against a live repository.
 */
public class ObjektTest extends TestCase {

    Phaidra phaidra;

    public void setUp() throws Exception {
        phaidra = new Phaidra(System.getProperty("phaidra.baseurl", "fedora.repo-dev.example"),
                "static.repo-dev.example",
                "http://static.repo.example/stylesheets/externalview.xsl",
                "repo.example",
                "testuser",
                "PASSWORD_PLACEHOLDER");
    }

    private Video loadVideo(String pid) throws Exception {
        Video v = new Video(phaidra);
        v.load(pid);
        return v;
    }

    /**
     * The rights of one kind are compared through their printed form, a list of maps such as
     * [{who=290}].
     */
    private String rights(Video v, String kind) {
        return v.getRights().get(kind).toString();
    }

    public void testRightsRoundTrip() throws Exception {
        Video video = phaidra.createVideo("rights");
        // A null or empty expiry comes back as a map with only who, as the asserts below show;
        // only alice keeps an expires entry.
        video.grantUsername("alice", "2030-01-01");
        video.grantOrgEinheit("290", null);
        video.grantSubEinheit("BKMIE", "");
        video.grantGroup("m217001", null);
        video.save();

        Video loaded = loadVideo(video.getPID());
        // The expected text is printed from a HashMap rather than written out, so its key order is
        // the order HashMap gives these two keys.
        HashMap<String, String> alice = new HashMap<String, String>();
        alice.put("who", "alice");
        alice.put("expires", "2030-01-01");
        assertEquals("[" + alice + "]", rights(loaded, "usernames"));
        assertEquals("[{who=290}]", rights(loaded, "faculties"));
        assertEquals("[{who=BKMIE}]", rights(loaded, "departments"));
        assertEquals("[{who=m217001}]", rights(loaded, "groups"));

        // Revoking takes only the who value; the reload checks that the faculty is gone and the
        // other three kinds were written back unchanged.
        loaded.revokeOrgEinheit("290");
        loaded.save();
        loaded = loadVideo(video.getPID());
        assertEquals("[]", rights(loaded, "faculties"));
        assertEquals("[" + alice + "]", rights(loaded, "usernames"));
        assertEquals("[{who=BKMIE}]", rights(loaded, "departments"));
        assertEquals("[{who=m217001}]", rights(loaded, "groups"));

        // RIGHTS is stored but the rights dissemination can't read it: the load must fail, else
        // a grant and save would write the empty cache over the stored grants.
        FedoraAPIM apim = phaidra.getFedora().getAPIM();
        // Purging first frees the RIGHTS id, so addDatastream can create it again as an external
        // (E) datastream.
        apim.purgeDatastream(video.getPID(), "RIGHTS", null, null, "test", false);
        apim.addDatastream(video.getPID(), "RIGHTS", null, "Rights", true, "text/xml", "",
                "http://localhost:1/rights", "E", "A", "DISABLED", "none", "test");
        try {
            loadVideo(video.getPID());
            // fail throws an AssertionFailedError, which is an Error, so the catch below does not
            // swallow it.
            fail("loaded with an empty rights cache");
        }
        catch (Exception e) {
            // The message prefix separates the rights failure from any other exception the load
            // could throw.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error getting rights"));
        }
    }

    public void testContentModelCheck() throws Exception {
        Video video = phaidra.createVideo("cmodel");
        video.save();
        assertEquals(video.getPID(), loadVideo(video.getPID()).getPID());
        try {
            // The PID belongs to a Video, so the cmodel:Collection check in loadCollection must
            // refuse it.
            phaidra.loadCollection(video.getPID());
            fail("a video loaded as a collection");
        }
        catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Object is no cmodel:Collection"));
        }
    }

    public void testNotIngestedRefusesDatastream() throws Exception {
        try {
            // The Video comes straight from the constructor without ingest, so it has no PID yet.
            new Video(phaidra).addDatastream("OCTETS", "video/mpeg", new File("files/video.mpg"), "video.mpg", "M");
            fail("datastream added to an object without PID");
        }
        catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("PID is null"));
        }
    }

    public void testModifyMetadata() throws Exception {
        Video video = phaidra.createVideo("metadata");
        video.addMetadata("<meta><title>first</title></meta>");
        video.save();
        // The new metadata is written after save; the dissemination read from Fedora must hold the
        // second title and not the first.
        video.modifyMetadata("<meta><title>second</title></meta>");
        String md = new String(phaidra.getFedora().getAPIA()
                .getDatastreamDissemination(video.getPID(), "UWMETADATA", null).getStream(), "UTF-8");
        assertTrue(md, md.contains("second") && ! md.contains("first"));
    }

    public void testSaveDatastreams() throws Exception {
        Container container = phaidra.createContainer("files");
        // The default file is added second, yet DS numbers count only non-default files: audio.wav
        // gets DS1, document.pdf OCTETS, video.mpg DS2.
        container.addFile("files/audio.wav", false, "audio/x-wav");
        container.addFile("files/document.pdf", true, "application/pdf");
        container.addFile("files/video.mpg", false, "video/mpeg");
        container.save();
        HashMap<String, String> labels = new HashMap<String, String>();
        // The IDs and labels are read from Fedora itself, so the check covers what save stored.
        for (DatastreamDef d : phaidra.getFedora().getAPIA().listDatastreams(container.getPID(), null)) {
            labels.put(d.getID(), d.getLabel());
        }
        assertEquals("document.pdf", labels.get("OCTETS"));
        assertEquals("audio.wav", labels.get("DS1"));
        assertEquals("video.mpg", labels.get("DS2"));
        // Only the key is checked: save adds view datastreams, and here they include THUMBNAIL.
        assertTrue(labels.containsKey("THUMBNAIL"));

        Video video = phaidra.createVideo("twice");
        // Saving the same object twice must not throw, so save, view datastreams included, can be
        // repeated.
        video.save();
        video.save();
    }
}
