package at.ac.garlario.phaidra.api.objekt;

import at.ac.garlario.phaidra.api.Objekt;
import at.ac.garlario.phaidra.api.Phaidra;

import java.util.ArrayList;

import org.fcrepo.server.management.FedoraAPIM;
import org.fcrepo.server.types.gen.RelationshipTuple;

public class Collection extends Objekt {

    /** RELS-EXT predicate from the collection to each member. */
    private static final String MEMBER = "info:fedora/fedora-system:def/relations-external#hasCollectionMember";

    public Collection(Phaidra phaidra) {
        super(phaidra);
    }

    /*
     * convenience method for ingesting a Collection into Phaidra
     */
    public void ingest(String label) throws Exception {
        super.ingest(label, "cmodel:Collection");
    }
    public void load(String pid) throws Exception {
        super.load(pid, "cmodel:Collection");
    }

    @Override
    public void save() throws Exception {
        addViewDatastreams("collection.png");
        super.save();
    }

    /**
     * Add members to the collection (written at once).
     *
     * @param pids PIDs of the members, e.g. o:4000.
     * @throws Exception Thrown on error.
     */
    public void addMembers(String[] pids) throws Exception {
        FedoraAPIM apim = phaidra.getFedora().getAPIM();
        for (String pid : pids) {
            apim.addRelationship(PID, MEMBER, "info:fedora/" + pid, false, null);
        }
    }

    /**
     * Remove members from the collection (written at once).
     *
     * @param pids PIDs of the members, e.g. o:4000.
     * @throws Exception Thrown on error.
     */
    public void removeMembers(String[] pids) throws Exception {
        FedoraAPIM apim = phaidra.getFedora().getAPIM();
        for (String pid : pids) {
            apim.purgeRelationship(PID, MEMBER, "info:fedora/" + pid, false, null);
        }
    }

    /**
     * @return PIDs of the members, e.g. o:4000.
     * @throws Exception Thrown on error.
     */
    public ArrayList<String> getMembers() throws Exception {
        ArrayList<String> rval = new ArrayList<String>();
        for (RelationshipTuple t : phaidra.getFedora().getAPIM().getRelationships(PID, MEMBER)) {
            rval.add(t.getObject().substring("info:fedora/".length()));
        }
        return rval;
    }
}
