/*
 * Audio object tied to cmodel:Audio: ingest and load pass that model to Objekt, addAudio stores a
 * file as the managed (M) OCTETS datastream, and save calls addViewDatastreams with audio.png
 * before the inherited save.
 */
package at.ac.garlario.phaidra.api.objekt;

import at.ac.garlario.phaidra.api.Objekt;
import at.ac.garlario.phaidra.api.Phaidra;

import java.io.File;

public class Audio extends Objekt {

    public Audio(Phaidra phaidra) {
        super(phaidra);
    }

    /*
     * convenience method for ingesting a Audio into Phaidra
     */
    public void ingest(String label) throws Exception {
        super.ingest(label, "cmodel:Audio");
    }
    public void load(String pid) throws Exception {
        super.load(pid, "cmodel:Audio");
    }

    @Override
    public void save() throws Exception {
        addViewDatastreams("audio.png");
        super.save();
    }

    /*
     * convenience method for adding the OCTETS
     */
    public void addAudio(String filename, String mimetype) throws Exception {
        File f = new File(filename);
        // The label is only the file name, so a/b.wav is labelled b.wav.
        addDatastream("OCTETS", mimetype, f, f.getName(), "M");
    }
}
