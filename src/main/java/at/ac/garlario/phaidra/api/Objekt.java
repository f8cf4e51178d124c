package at.ac.garlario.phaidra.api;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.fcrepo.server.access.FedoraAPIA;
import org.fcrepo.server.management.FedoraAPIM;
import org.fcrepo.server.types.gen.DatastreamDef;
import org.fcrepo.server.types.gen.MIMETypedStream;
import org.fcrepo.server.types.gen.ObjectProfile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Basis class for all phaidra objects in the java api. Do not instantiate directly.
 *
 * Job of this class is to reduce boiler plate code for tasks like ingesting (creating) a new object
 * in fedora and loading an existing object.
 *
 * Use Phaidra.create* to create a new object.
 * Use Phaidra.load* to load an existing object.
 */
public class Objekt {

    /** Phaidra instance we belong to. */
    protected Phaidra phaidra;

    /** Our public ID (PID) from fedora. */
    protected String PID;

    /** Does this object exist in fedora, or do we first need to create it. */
    protected boolean existing = false;

    /** Has the rights (getRights()) structure been changed. */
    protected boolean changed_rights = false;

    /** Rights cache (access rights granted to this object). */
    private HashMap<String, Vector<HashMap<String, String>>> rights = null;

    /**
     * Log4j logger.
     */
    static Logger l = Logger.getLogger(Objekt.class);

    /**
     * PID starts null. ingest or load must run before addDatastream, addDatastreamLocation or
     * save, which all throw while PID is null.
     */
    public Objekt(Phaidra pphaidra) {
        phaidra = pphaidra;
        PID = null;
        existing = false;
        changed_rights = false;
        rights = new HashMap<String, Vector<HashMap<String, String>>>();
    }

    /**
     * Internal method to ingest an object.
     *
     * Do not call this directly.
     *
     * @param label Label to give the object new object, this will be shown in fedora.
     * @param model Content Model to assign to the new object.
     * @throws Exception Thrown on error.
     */
    protected void ingest (String label, String model) throws Exception {
        FedoraAPIM apim = phaidra.getFedora().getAPIM();

        // These values end up inside XML attribute values. The escaped model is also what
        // addRelationship receives below.
        label = StringEscapeUtils.escapeXml(label);
        model = StringEscapeUtils.escapeXml(model);
        String user = StringEscapeUtils.escapeXml(phaidra.getUsername());

        // A new object starts Inactive. The first save switches it to state A.
        String foxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><foxml:digitalObject VERSION=\"1.1\" xmlns:foxml=\"info:fedora/fedora-system:def/foxml#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"info:fedora/fedora-system:def/foxml# http://www.fedora.info/definitions/1/0/foxml1-1.xsd\">" +
                       "        <foxml:objectProperties>" +
                       "                <foxml:property NAME=\"info:fedora/fedora-system:def/model#state\" VALUE=\"Inactive\"/>" +
                       "                <foxml:property NAME=\"info:fedora/fedora-system:def/model#label\" VALUE=\"" + label + "\"/>" +
                       "                <foxml:property NAME=\"info:fedora/fedora-system:def/model#ownerId\" VALUE=\"" + user + "\"/>" +
                       "        </foxml:objectProperties>" +
                       "</foxml:digitalObject>";

        String pid = apim.ingest(foxml.getBytes(),
                                 "info:fedora/fedora-system:FOXML-1.1",
                                 "Ingested by Phaidra Java API");
        // existing stays false so that the next save activates the object.
        PID = pid;
        existing = false;

        apim.addRelationship(pid,
                             "info:fedora/fedora-system:def/model#hasModel",
                             "info:fedora/" + model,
                             false,
                             null );

        // Item ID is "oai:" + OAI identifier + ":" + PID. For example, repo.example and o:4000
        // give oai:repo.example:o:4000.
        apim.addRelationship(pid,
                             "http://www.openarchives.org/OAI/2.0/itemID",
                             "oai:" + phaidra.getOAIIdentifier() + ":" + pid,
                             false,
                             null );

        l.info("Ingest success: PID = " + pid);

    }

    /**
     * Load an existing object from fedora (by PID).
     *
     * @param pPID PID of the object.
     * @param model Content model the object must have; not checked if null or empty.
     * @throws Exception Thrown on error.
     */
    protected void load(String pPID, String model) throws Exception {

        FedoraAPIA apia = phaidra.getFedora().getAPIA();
        ObjectProfile obj = apia.getObjectProfile(pPID, null);

        // check that pPID is an object of the correct type
        if (model != null && ! model.isEmpty()) {
            // Models match by suffix, so any model URI ending in the given model passes. If the
            // profile lists no models, no check is made and loading goes on.
            boolean valid = false;
            ObjectProfile.ObjModels models = obj.getObjModels();

            if (models != null) {
                if (models.getModel() != null) {
                    Iterator<String> iter = models.getModel().iterator();
                    while (iter.hasNext()) {
                        String modelURI = iter.next();
                        if (modelURI.endsWith(model)) {
                            valid = true;
                        }
                    }

                    if (! valid) {
                        throw new Exception("Object is no " + model + " object, can't load: " + obj.getObjModels().toString());
                    }
                }
            }
        }

        // PID is taken from the profile, not from pPID.
        PID = obj.getPid();
        existing = true;

        // Get RIGHTS
        MIMETypedStream rightsds = null;
        try {
            // Without a RIGHTS datastream a failing rights dissemination is ignored. The rights
            // cache then stays empty.
            rightsds = apia.getDissemination(PID, "bdef:Asset", "getRights", null, null);
        }
        catch (Exception _e) {
            // Be silent if getDissemination fails and there are no stored rights. Otherwise the
            // next save would write the empty cache over them.
            for (DatastreamDef d : apia.listDatastreams(PID, null)) {
                if (d.getID().equals("RIGHTS")) {
                    throw new Exception("Error getting rights: " + _e.getMessage(), _e);
                }
            }
        }
        if (rightsds != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document rightsDoc = null;

            // Needed for getElementsByTagNameNS in parseRights; without it, the rights elements
            // would not match their namespace.
            dbf.setNamespaceAware(true);

            try {
                // no DTDs, so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                rightsDoc = db.parse(new InputSource(new ByteArrayInputStream(rightsds.getStream())));
            }
            catch (Exception e) {
                throw new Exception("Error parsing hook XML: " + e.getMessage(), e);
            }

            Element doc = rightsDoc.getDocumentElement();
            // Each kind gets a list, empty if the XML has no such element. Any lists already in
            // the cache are replaced.
            getRights().put("usernames", parseRights(doc, "username"));
            getRights().put("departments", parseRights(doc, "department"));
            getRights().put("faculties", parseRights(doc, "faculty"));
            getRights().put("groups", parseRights(doc, "gruppe"));

            l.debug("rights: " + getRights().toString());
         }

         l.info("load success: PID = " + PID);
    }

    /**
     * Collects every descendant element with this local name in the rights namespace. Each becomes
     * a map with "who" and, if present, "expires".
     */
    private Vector<HashMap<String, String>> parseRights(Element doc, String nodename) {
        Vector<HashMap<String, String>> rval = new Vector<HashMap<String, String>>();

        String ns = "http://phaidra.garlario.ac.at/XML/V1.0/rights";
        NodeList nl = doc.getElementsByTagNameNS(ns, nodename);

        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            Element n = (Element) nl.item(i);

            // The attribute is read without a namespace. DOM returns an empty string when it is
            // absent, so an empty expiry is left out of the map.
            String expires = n.getAttributeNS(null, "expires");
            // An element with no child node has no first child, and this line then throws.
            String value = n.getFirstChild().getNodeValue();

            HashMap<String, String> m = new HashMap<String, String>();
            m.put("who", value);
            if (expires != null && ! expires.isEmpty()) {
                m.put("expires", expires);
            }
            rval.add(m);
        }

        return rval;
    }

    /**
     * Add metadata.
     *
     * @param content Metadata in xml syntax.
     * @throws Exception Thrown on error.
     */
    public void addMetadata(String content) throws Exception {
         // Stored as datastream UWMETADATA with control group X. Throws if the object has no PID
         // yet.
         addDatastreamContent("UWMETADATA", "text/xml", content, phaidra.getUWLabel(), "X");
    }

    /**
     * Replaces UWMETADATA by value. getBytes() encodes with the platform default charset.
     */
    public void modifyMetadata(String content) throws Exception {
        FedoraAPIM apim = phaidra.getFedora().getAPIM();
        apim.modifyDatastreamByValue(PID,
                                     "UWMETADATA",
                                     null,
                                     phaidra.getUWLabel(),
                                     "text/xml",
                                     "",
                                     content.getBytes(),
                                     "DISABLED",
                                     "none",
                                     "Modified by Phaidra Java API",
                                     false);
    }

    /**
     * Add a datastream.
     *
     * @param dsid ID of the datastream.
     * @param mime MIME type of the datastream.
     * @param file File handle to add.
     * @param label Label of the datastream, as shown in fedora.
     * @param control_group Control group of the datastream.
     * @throws Exception Thrown on error.
     */
    public void addDatastream(String dsid, String mime, File file, String label, String control_group) throws Exception {
        if (PID == null) {
            throw new Exception("PID is null; call ingest first");
        }

        // The file is uploaded first. Fedora then fetches the datastream content from the returned
        // location.
        String location = phaidra.getFedora().uploadFile(file);
        l.debug("Upload file success: " + location);
        addDatastreamLocation(dsid, mime, location, label, control_group);
    }

    /**
     * Add a datastream.
     *
     * @param dsid ID of the datastream.
     * @param mime MIME type of the datastream.
     * @param content Content of the datastream (will be written into a temporary file before uploading).
     * @param label Label of the datastream, as shown in fedora.
     * @param control_group Control group of the datastream.
     * @throws Exception Thrown on error.
     */
    public void addDatastreamContent(String dsid, String mime, String content, String label, String control_group) throws Exception {
        // FileWriter writes with the platform default charset. The temp file is deleted after
        // addDatastream returns or throws.
        File temp = File.createTempFile("phaidraapi", null);
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(temp));
            try {
                out.write(content);
            }
            finally {
                out.close();
            }
            addDatastream(dsid, mime, temp, label, control_group);
        }
        finally {
            temp.delete();
        }
    }

    /**
     * Internal: add a datastream, that has already been uploaded to a temporary location.
     *
     * @param dsid ID of the datastream.
     * @param mime MIME type of the datastream.
     * @param location URL at which the temporary file can be fetched from.
     * @param label Label of the datastream, as shown in fedora.
     * @param control_group Control group of the datastream.
     * @throws Exception Thrown on error.
     */
    public void addDatastreamLocation(String dsid, String mime, String location, String label, String control_group) throws Exception{
        if (PID == null) {
            throw new Exception("PID is null; call ingest first");
        }

        FedoraAPIM apim = phaidra.getFedora().getAPIM();
        // The new datastream is versionable and created in state A. Fedora reads its content from
        // location.
        String res = apim.addDatastream(PID,
                                        dsid,
                                        null,
                                        label,
                                        true,
                                        mime,
                                        "",
                                        location,
                                        control_group,
                                        "A",
                                        "DISABLED",
                                        "none",
                                        "Created by Phaidra Java API");
        l.debug("addDatastream success: " + res);
    }

    /**
     * Internal: add the STYLESHEET and THUMBNAIL datastreams, for a new object only. Typed objects
     * call this in save() before super.save().
     *
     * @param thumbnail File name of the thumbnail under the static base URL's /thumbs/.
     * @throws Exception Thrown on error.
     */
    protected void addViewDatastreams(String thumbnail) throws Exception {
        if (!existing) {
            addDatastreamLocation("STYLESHEET", "text/xml", phaidra.getStylesheetURL(), "STYLESHEET label", "E");
            addDatastreamLocation("THUMBNAIL", "image/png", phaidra.getStaticBaseURL() + "/thumbs/" + thumbnail, "THUMBNAIL label", "E");
        }
    }

    /**
     * Save changes to fedora.
     *
     * @throws Exception Thrown on error.
     */
    public void save () throws Exception {
        if (PID == null) {
            throw new Exception("PID is null; call ingest first");
        }

        FedoraAPIM apim = phaidra.getFedora().getAPIM();

        // Save object status
        if (! existing) {
            // Only the first save after ingest changes the object state. After load, existing is
            // already true, so the state is left as it is.
            String result = apim.modifyObject(PID, "A", null, null, "Changed by Phaidra Java API");
            l.debug("modifyObject success: " + result);
        }

        // The RIGHTS XML is rebuilt from the whole cache, not from the changes alone. The
        // datastream ends up holding exactly what getRights holds, including entries loaded from
        // the old RIGHTS.
        if (changed_rights) {
            // Create Rights xml for this object.
            String rightsXML = "<uwr:rights xmlns:uwr=\"http://phaidra.garlario.ac.at/XML/V1.0/rights\">\n" +
                               "    <uwr:allow>\n";

        // Element names username, faculty, department and gruppe are the ones parseRights reads. A
        // saved object therefore loads back into the same cache keys.
        if (getRights().get("usernames") != null) {
            for (HashMap<String, String> m : getRights().get("usernames")) {
                String expires = "";
                if (m.get("expires") != null && ! m.get("expires").isEmpty()) {
                    // Value and expiry are both XML-escaped. An absent or empty expiry omits the
                    // attribute.
                    expires = " expires=\"" + StringEscapeUtils.escapeXml(m.get("expires")) + "\"";
                }
                rightsXML += "      <uwr:username" + expires + ">" + StringEscapeUtils.escapeXml(m.get("who")) + "</uwr:username>\n";
            }
        }

        if (getRights().get("faculties") != null) {
            for (HashMap<String, String> m : getRights().get("faculties")) {
                String expires = "";
                if (m.get("expires") != null && ! m.get("expires").isEmpty()) {
                    expires = " expires=\"" + StringEscapeUtils.escapeXml(m.get("expires")) + "\"";
                }
                rightsXML += "      <uwr:faculty" + expires + ">" + StringEscapeUtils.escapeXml(m.get("who")) + "</uwr:faculty>\n";
            }
        }

        if (getRights().get("departments") != null) {
            for (HashMap<String, String> m : getRights().get("departments")) {
                String expires = "";
                if (m.get("expires") != null && ! m.get("expires").isEmpty()) {
                    expires = " expires=\"" + StringEscapeUtils.escapeXml(m.get("expires")) + "\"";
                }
                rightsXML += "      <uwr:department" + expires + ">" + StringEscapeUtils.escapeXml(m.get("who")) + "</uwr:department>\n";
            }
        }

        if (getRights().get("groups") != null) {
            for (HashMap<String, String> m : getRights().get("groups")) {
                String expires = "";
                if (m.get("expires") != null && ! m.get("expires").isEmpty()) {
                    expires = " expires=\"" + StringEscapeUtils.escapeXml(m.get("expires")) + "\"";
                }
                rightsXML += "      <uwr:gruppe" + expires + ">" + StringEscapeUtils.escapeXml(m.get("who")) + "</uwr:gruppe>\n";
            }
        }

        rightsXML += "    </uwr:allow>\n" +
                     "</uwr:rights>\n";

            l.debug("Generated Rights XML: " + rightsXML);

            try {
                // If modifying fails for any reason, such as no RIGHTS datastream existing yet,
                // the fallback creates the datastream.
                apim.modifyDatastreamByValue(PID, "RIGHTS", null, "Rights", "text/xml", "", rightsXML.getBytes(), "DISABLED", "none", "Modified by Phaidra Java API", false);
            }
            catch (Exception _e) {
                addDatastreamContent("RIGHTS", "text/xml", rightsXML, "Rights", "X");
            }
            // Cleared only after one of the two writes succeeds. If both throw, the flag stays set
            // and the next save tries again.
            changed_rights = false;
        }

        existing = true;
    }

    /**
     * Get PID from fedora.
     *
     * @return Fedora ID for this object.
     */
    public String getPID () {
        return PID;
    }

    /**
     * Grant access to a given uid.
     *
     * @param username Username (aka uid).
     * @param expires Expiration date for the grant.
     * @throws Exception Thrown on error.
     */
    public void grantUsername(String username, String expires) throws Exception {
        grant("username", username, expires);
    }

    /**
     * Grant access to an organizational unit.
     *
     * @param orgeinheit Organizational unit, e.g. 290
     * @param expires Expiration date for the grant.
     * @throws Exception Thrown on error.
     */
    public void grantOrgEinheit(String orgeinheit, String expires) throws Exception {
        grant("orgeinheit", orgeinheit, expires);
    }

    /**
     * Grant access to an organizational sub-unit.
     *
     * @param subeinheit Organizational sub-unit, e.g. BKMIE
     * @param expires Expiration date for the grant.
     * @throws Exception Thrown on error.
     */
    public void grantSubEinheit(String subeinheit, String expires) throws Exception {
        grant("subeinheit", subeinheit, expires);
    }

    /**
     * Grant access to an LDAP group.
     *
     * @param group LDAP group, e.g. m217001
     * @param expires Expiration date for the grant.
     * @throws Exception Thrown on error.
     */
    public void grantGroup(String group, String expires) throws Exception {
        grant("group", group, expires);
    }

    /**
     * Revoke previously granted access to a user.
     *
     * @param username Username (aka uid).
     * @throws Exception Thrown on error.
     */
    public void revokeUsername(String username) throws Exception {
        revoke("username", username);
    }

    /**
     * Revoke previously granted access to an organizational unit.
     *
     * @param orgeinheit Organizational unit, e.g. 290
     * @throws Exception Thrown on error.
     */
    public void revokeOrgEinheit(String orgeinheit) throws Exception {
        revoke("orgeinheit", orgeinheit);
    }

    /**
     * Revoke previously granted access to an organizational sub-unit.
     *
     * @param subeinheit Organizational sub-unit, e.g. BKMIE
     * @throws Exception Thrown on error.
     */
    public void revokeSubEinheit(String subeinheit) throws Exception {
        revoke("subeinheit", subeinheit);
    }

    /**
     * Revoke previously granted access to an LDAP group.
     *
     * @param group LDAP group, e.g. m217001
     * @throws Exception Thrown on error.
     */
    public void revokeGroup(String group) throws Exception {
        revoke("group", group);
    }

    /**
     * Internal function to grant access.
     *
     * @param what What kind of thing we want to grant (user, group, ...).
     * @param who Who do we want to grant.
     * @param expires Expiration date for the grant.
     * @throws Exception Thrown on error.
     */
    protected void grant(String what, String who, String expires) throws Exception {
        // Kind to cache key: username to usernames, orgeinheit to faculties, subeinheit to
        // departments, group to groups. Any other kind throws.
        String where = "";
        if (what.equals("username")) {
            where = "usernames";
        }
        else if (what.equals("orgeinheit")) {
            where = "faculties";
        }
        else if (what.equals("subeinheit")) {
            where = "departments";
        }
        else if (what.equals("group")) {
            where = "groups";
        }
        else {
            throw new Exception("Internal error: unknown what " + what);
        }

        HashMap<String, String> m = new HashMap<String, String>();
        m.put("who", who);
        if (expires != null && ! expires.isEmpty()) {
            m.put("expires", expires); // todo: validate date!
        }

        if (! getRights().containsKey(where)) {
            getRights().put(where, new Vector<HashMap<String, String>>());
        }
        // Duplicates are not checked. Granting the same who twice adds two entries, and one revoke
        // removes only one of them.
        getRights().get(where).add(m);

        l.debug("grant " + what + " " + who + ": rights now: " + getRights().toString());

        changed_rights = true;
    }

    /**
     * Internal function to revoke previously granted access.
     *
     * @param what What kind of thing we want to revoke (user, group, ...).
     * @param who Who do we want to revoke.
     * @throws Exception Thrown on error.
     */
    protected void revoke(String what, String who) throws Exception {
        String where = "";
        if (what.equals("username")) {
            where = "usernames";
        }
        else if (what.equals("orgeinheit")) {
            where = "faculties";
        }
        else if (what.equals("subeinheit")) {
            where = "departments";
        }
        else if (what.equals("group")) {
            where = "groups";
        }
        else {
            throw new Exception("Internal error: unknown what " + what);
        }

        if (getRights().containsKey(where)) {
            HashMap<String, String> m = null;

            // The whole list is scanned, so when several entries match, the last one found is
            // removed.
            for (HashMap<String, String> i : getRights().get(where)) {
                if (i.get("who").equals(who)) {
                    m = i;
                }
            }

            if (m != null) {
                getRights().get(where).remove(m);
            }
        }

        l.debug("revoke " + what + " " + who + ": rights now: " + getRights().toString());

        // Set even when nothing matched, so the next save still rewrites RIGHTS.
        changed_rights = true;
    }

    /**
     * Get rights currently assigned to object.
     *
     * Usernames, faculties, departments and groups can be assigned access rights.
     *
     * @return Hashmap with keys: usernames, faculties, departments, groups; contains arrays of the assigned rights
     *         See this.grant for enums.
     */
    public HashMap<String, Vector<HashMap<String, String>>> getRights () {
        // Returns the live map. Edits made through it are written by save only once a grant or
        // revoke has set changed_rights.
        return rights;
    }


}
