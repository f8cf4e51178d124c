/*
 * Picture object tied to cmodel:Picture: ingest and load pass that model to Objekt, addPicture
 * stores a file as the managed (M) OCTETS datastream, and save calls addViewDatastreams with
 * picture.png before the inherited save.
 */
package at.ac.garlario.phaidra.api.objekt;

import at.ac.garlario.phaidra.api.Objekt;
import at.ac.garlario.phaidra.api.Phaidra;

import java.io.File;

public class Picture extends Objekt {

    public Picture(Phaidra phaidra) {
        super(phaidra);
    }

    /*
     * convenience method for ingesting a Picture into Phaidra
     */
    public void ingest(String label) throws Exception {
        super.ingest(label, "cmodel:Picture");
    }
    public void load(String pid) throws Exception {
        super.load(pid, "cmodel:Picture");
    }

    @Override
    public void save() throws Exception {
        addViewDatastreams("picture.png");
        super.save();
    }

    /*
     * convenience method for adding the OCTETS
     */
    public void addPicture(String filename, String mimetype) throws Exception {
        File f = new File(filename);
        // The label is only the file name, so a/b.jpg is labelled b.jpg.
        addDatastream("OCTETS", mimetype, f, f.getName(), "M");
    }
}
