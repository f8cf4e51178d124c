package at.ac.garlario.phaidra.api.objekt;

import at.ac.garlario.phaidra.api.Objekt;
import at.ac.garlario.phaidra.api.Phaidra;

import java.io.File;

public class Container extends Objekt {

    /** Number of files added so far that are not the default file. */
    private int files = 0;

    public Container(Phaidra phaidra) {
        super(phaidra);
    }

    /*
     * convenience method for ingesting a Container into Phaidra
     */
    public void ingest(String label) throws Exception {
        super.ingest(label, "cmodel:Container");
    }
    public void load(String pid) throws Exception {
        super.load(pid, "cmodel:Container");
    }

    @Override
    public void save() throws Exception {
        addViewDatastreams("container.png");
        super.save();
    }

    /**
     * Add a file, labelled with its bare file name.
     *
     * @param filename Path of the file.
     * @param isDefault The default file becomes OCTETS, the others DS1, DS2, ... in the order added.
     * @param mimetype MIME type of the file.
     * @throws Exception Thrown on error.
     */
    public void addFile(String filename, boolean isDefault, String mimetype) throws Exception {
        File f = new File(filename);
        String dsid = isDefault ? "OCTETS" : "DS" + (++files);
        addDatastream(dsid, mimetype, f, f.getName(), "M");
    }
}
