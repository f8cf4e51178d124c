/*
 * Ties the generic object to the "cmodel:Video" content model when ingesting and loading. Before
 * the first save it adds stylesheet and thumbnail location datastreams, and addVideo attaches a
 * file as OCTETS.
 */
package at.ac.garlario.phaidra.api.objekt;

import at.ac.garlario.phaidra.api.Objekt;
import at.ac.garlario.phaidra.api.Phaidra;

import java.io.File;

public class Video extends Objekt {

    public Video(Phaidra phaidra) {
        super(phaidra);
    }

    /*
     * convenience method for ingesting a Video into Phaidra
     */
    public void ingest(String label) throws Exception {
        super.ingest(label, "cmodel:Video");
    }
    public void load(String pid) throws Exception {
        super.load(pid, "cmodel:Video");
    }

    @Override
    public void save() throws Exception {
        // The two datastreams are added only while existing is false, and before super.save runs.
        if (!existing) {
            addDatastreamLocation("STYLESHEET", "text/xml", phaidra.getStylesheetURL(), "STYLESHEET label", "E");
            addDatastreamLocation("THUMBNAIL", "image/png", phaidra.getStaticBaseURL() + "/thumbs/video.png", "THUMBNAIL label", "E");
        }
        super.save();
    }

    /*
     * convenience method for adding the OCTETS
     */
    public void addVideo(String filename, String mimetype) throws Exception {
        File f = new File(filename);
        // The label is the file name without its directory, so "/tmp/clip.mp4" gives "clip.mp4".
        addDatastream("OCTETS", mimetype, f, f.getName(), "M");
    }
}
