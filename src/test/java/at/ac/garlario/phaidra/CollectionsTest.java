/*
 * Exercises collection membership end to end: a collection is created, given metadata and saved,
 * then loaded back by its PID, after which members are added and removed and getMembers is checked
 * after each change. The steps depend on one another, since the load uses the PID of the saved
 * collection and each membership check assumes the state left by the step before.
 */
package at.ac.garlario.phaidra;

import at.ac.garlario.phaidra.api.Phaidra;
import at.ac.garlario.phaidra.api.objekt.Collection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CollectionsTest extends TestCase {

    String username = "testuser";
    String password = "PASSWORD_PLACEHOLDER";
    /**
     * The system property phaidra.baseurl, when set, replaces the default base URL, so the test
     * can target another server without code changes.
     */
    String baseurl = System.getProperty("phaidra.baseurl", "fedora.repo-dev.example");
    String staticBaseURL = "static.repo-dev.example";
    String stylesheetURL = "http://static.repo.example/stylesheets/externalview.xsl";
    String oaiIdentifier = "repo.example";
    
    public void setUp() {
        // configure adds a console appender; the package logger is raised to DEBUG so debug lines
        // from the API classes print while everything else stays at INFO.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        Logger.getLogger("at.ac.garlario.phaidra").setLevel(Level.DEBUG);
    }
    
    public void tearDown() {
        // Resetting removes the appender added in setUp; without it each test would add one more
        // appender and repeat every log line.
        BasicConfigurator.resetConfiguration();
    }
    
    public void testCollections () throws Exception {
        Phaidra phaidra = new Phaidra(this.baseurl,
                this.staticBaseURL,
                this.stylesheetURL,
                this.oaiIdentifier,
                this.username,
                this.password);
        Collection c = phaidra.createCollection("testcollection");
        BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream("files/uwmetadata.xml"), "UTF-8"));
        StringBuffer xml = new StringBuffer();
        String line = "";
        try {
            // readLine strips line ends, so the metadata is passed on as one joined line.
            while ((line = rd.readLine()) != null) {
                xml.append(line);
            }
        }
        finally {
            rd.close();
        }
        c.addMetadata(xml.toString());
        c.save();

        Collection col = phaidra.loadCollection(c.getPID());
        ArrayList<String> pids = col.getMembers();
        // A newly created and saved collection is expected to have no members.
        assertTrue(pids.isEmpty());

        String[] ps = { "o:4000", "o:4001", "o:4002", "o:4003" };
        col.addMembers(ps);
        pids = col.getMembers();
        assertTrue(! pids.isEmpty());
        assertTrue(pids.size() == 4);
        assertTrue(pids.contains("o:4000"));
        assertTrue(pids.contains("o:4001"));
        assertTrue(pids.contains("o:4002"));
        assertTrue(pids.contains("o:4003"));

        String[] ps2 = { "o:4001", "o:4002" };
        // Removing o:4001 and o:4002 from the four added PIDs should leave exactly two, o:4000 and
        // o:4003.
        col.removeMembers(ps2);
        pids = col.getMembers();
        assertTrue(! pids.isEmpty());
        assertTrue(pids.size() == 2);
        assertTrue(pids.contains("o:4000"));
        assertTrue(pids.contains("o:4003"));
    }

}
