/*
 * Runs two searches through Phaidra.RIsearch, one with a wildcard subject pattern and true as the
 * flag, one with a single object URI and false, and requires each to return at least one entry.
 * The results themselves are only logged, not compared against expected values.
 */
package at.ac.garlario.phaidra;

import at.ac.garlario.phaidra.api.Phaidra;

import java.util.ArrayList;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RIsearchTest extends TestCase {

    String username = "testuser";
    String password = "PASSWORD_PLACEHOLDER";
    /**
     * The system property phaidra.baseurl, when set, replaces the default base URL.
     */
    String baseurl = System.getProperty("phaidra.baseurl", "fedora.repo-dev.example");
    String staticBaseURL = "static.repo-dev.example";
    String stylesheetURL = "http://static.repo.example/stylesheets/externalview.xsl";
    String oaiIdentifier = "repo.example";
    
    public void setUp() {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        Logger.getLogger("at.ac.garlario.phaidra").setLevel(Level.DEBUG);
    }
    
    public void tearDown() {
        BasicConfigurator.resetConfiguration();
    }

    public void testRIsearchRight () throws Exception {
        Phaidra phaidra = new Phaidra(this.baseurl,
                this.staticBaseURL,
                this.stylesheetURL,
                this.oaiIdentifier,
                this.username,
                this.password);
        // Passes only if at least one match comes back for the wildcard pattern.
        ArrayList<String> ar = phaidra.RIsearch("info:fedora/*/RIGHTS", "fedora-view:disseminationType", true);
        assertTrue(ar.size() > 0);
        // This logger's name falls under at.ac.garlario.phaidra, which setUp sets to DEBUG, so the
        // debug line below is printed.
        Logger l = Logger.getLogger(RIsearchTest.class);
        l.debug("testRIsearchRight: ArrayList: " + ar.toString());
    }

    public void testRIsearchLeft () throws Exception {
        Phaidra phaidra = new Phaidra(this.baseurl,
                this.staticBaseURL,
                this.stylesheetURL,
                this.oaiIdentifier,
                this.username,
                this.password);
        // Same check with a single object URI as the first argument and false as the flag.
        ArrayList<String> ar = phaidra.RIsearch("info:fedora/o:20", "info:fedora/fedora-system:def/view#disseminates", false);
        assertTrue(ar.size() > 0);
        Logger l = Logger.getLogger(RIsearchTest.class);
        l.debug("testRIsearchLeft: ArrayList: " + ar.toString());
    }

}
