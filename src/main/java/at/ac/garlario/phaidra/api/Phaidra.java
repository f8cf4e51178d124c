package at.ac.garlario.phaidra.api;

import at.ac.garlario.phaidra.api.objekt.Audio;
import at.ac.garlario.phaidra.api.objekt.Collection;
import at.ac.garlario.phaidra.api.objekt.Container;
import at.ac.garlario.phaidra.api.objekt.Picture;
import at.ac.garlario.phaidra.api.objekt.Video;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.fcrepo.client.FedoraClient;

/**
 * Entry point of the java api: connects to a phaidra (fedora) repository, creates and loads
 * objects and searches the resource index.
 */
public class Phaidra {

    /** Connection to fedora. */
    private FedoraClient fedora;

    private String staticBaseURL;

    private String stylesheetURL;

    private String oaiIdentifier;

    private String username;

    /**
     * Log4j logger.
     */
    static Logger l = Logger.getLogger(Phaidra.class);

    /**
     * Connect to a phaidra instance.
     *
     * @param baseurl Host (and port) of fedora, e.g. fedora.repo.example.
     * @param pstaticBaseURL Host of the static files (thumbnails), e.g. static.repo.example.
     * @param pstylesheetURL URL of the stylesheet added to new objects.
     * @param poaiIdentifier OAI repository identifier, e.g. repo.example.
     * @param pusername Fedora username.
     * @param password Fedora password.
     * @throws Exception Thrown on error.
     */
    public Phaidra(String baseurl, String pstaticBaseURL, String pstylesheetURL, String poaiIdentifier, String pusername, String password) throws Exception {
        fedora = new FedoraClient("http://" + baseurl + "/fedora", pusername, password);
        staticBaseURL = pstaticBaseURL;
        stylesheetURL = pstylesheetURL;
        oaiIdentifier = poaiIdentifier;
        username = pusername;
    }

    public FedoraClient getFedora() {
        return fedora;
    }

    public String getStaticBaseURL() {
        return "http://" + staticBaseURL;
    }

    public String getStylesheetURL() {
        return stylesheetURL;
    }

    public String getOAIIdentifier() {
        return oaiIdentifier;
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return Label of the UWMETADATA datastream.
     */
    public String getUWLabel() {
        return "UWMETADATA";
    }

    /**
     * Create a new container.
     *
     * @param label Label of the new object.
     * @return The ingested container, not yet saved.
     * @throws Exception Thrown on error.
     */
    public Container createContainer(String label) throws Exception {
        Container o = new Container(this);
        o.ingest(label);
        return o;
    }

    /**
     * Create a new video.
     *
     * @param label Label of the new object.
     * @return The ingested video, not yet saved.
     * @throws Exception Thrown on error.
     */
    public Video createVideo(String label) throws Exception {
        Video o = new Video(this);
        o.ingest(label);
        return o;
    }

    /**
     * Create a new audio.
     *
     * @param label Label of the new object.
     * @return The ingested audio, not yet saved.
     * @throws Exception Thrown on error.
     */
    public Audio createAudio(String label) throws Exception {
        Audio o = new Audio(this);
        o.ingest(label);
        return o;
    }

    /**
     * Create a new picture.
     *
     * @param label Label of the new object.
     * @return The ingested picture, not yet saved.
     * @throws Exception Thrown on error.
     */
    public Picture createPicture(String label) throws Exception {
        Picture o = new Picture(this);
        o.ingest(label);
        return o;
    }

    /**
     * Create a new collection.
     *
     * @param label Label of the new object.
     * @return The ingested collection, not yet saved.
     * @throws Exception Thrown on error.
     */
    public Collection createCollection(String label) throws Exception {
        Collection o = new Collection(this);
        o.ingest(label);
        return o;
    }

    /**
     * Load an existing collection.
     *
     * @param pid PID of the collection.
     * @return The collection.
     * @throws Exception Thrown on error, or if the object is no collection.
     */
    public Collection loadCollection(String pid) throws Exception {
        Collection o = new Collection(this);
        o.load(pid);
        return o;
    }

    /**
     * Search the resource index (iTQL).
     *
     * @param resource Resource URI, e.g. info:fedora/o:20.
     * @param predicate Predicate URI or alias, e.g. fedora-view:disseminationType.
     * @param right True if resource is the object of the triple, false if it is the subject.
     * @return The values found for the other side.
     * @throws Exception Thrown on error.
     */
    public ArrayList<String> RIsearch(String resource, String predicate, boolean right) throws Exception {
        String where = right ? "$x <" + predicate + "> <" + resource + ">"
                             : "<" + resource + "> <" + predicate + "> $x";
        String query = "select $x from <#ri> where " + where;
        String csv = fedora.getResponseAsString("/risearch?type=tuples&lang=itql&format=CSV&query="
                                                + URLEncoder.encode(query, "UTF-8"), true, true);
        l.debug("RIsearch " + query + ": " + csv);

        ArrayList<String> rval = new ArrayList<String>(Arrays.asList(csv.split("\r?\n")));
        // first line is the header
        rval.remove(0);
        return rval;
    }
}
