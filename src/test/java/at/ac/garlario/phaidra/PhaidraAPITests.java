/*
 * Creates one object of each kind (container, video, audio and picture) through the Phaidra
 * factory methods. Each helper adds its file or files and the shared metadata, saves, and returns
 * the new PID. Each test builds its own Phaidra instance and passes as long as no step throws; the
 * returned PID is not checked. File paths are relative to the working directory, so the tests must
 * run where the files folder can be found.
 */
package at.ac.garlario.phaidra;

import at.ac.garlario.phaidra.api.Phaidra;
import at.ac.garlario.phaidra.api.objekt.Audio;
import at.ac.garlario.phaidra.api.objekt.Container;
import at.ac.garlario.phaidra.api.objekt.Picture;
import at.ac.garlario.phaidra.api.objekt.Video;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PhaidraAPITests extends TestCase {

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
        // Root logging stays at INFO while the package logger is set to DEBUG, so only the API's
        // debug lines are added to the output.
        Logger.getRootLogger().setLevel(Level.INFO);
        Logger.getLogger("at.ac.garlario.phaidra").setLevel(Level.DEBUG);
    }

    public void tearDown() {
        // Removes the console appender added in setUp, so repeated test runs do not print each
        // line several times.
        BasicConfigurator.resetConfiguration();
    }

    /**
     * Reads a file as UTF-8 and joins its lines with no separator, because readLine strips line
     * ends; a multi-line XML file thus becomes one line.
     */
    private String XMLtoSTRING (String path) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        StringBuffer xml = new StringBuffer();
        String line = "";
        try {
            while ((line = rd.readLine()) != null) {
                xml.append(line);
            }
        }
        finally {
            rd.close();
        }
        return xml.toString();
    }

    private String createContainer (Phaidra phaidra) throws Exception {
        // Three files of different MIME types go into one container; only the PDF gets true as the
        // second argument.
        Container container = phaidra.createContainer("blalabel Java");
        container.addFile("files/audio.wav", false, "audio/x-wav");
        container.addFile("files/video.mpg", false, "video/mpeg");
        container.addFile("files/document.pdf", true, "application/pdf");
        // The same metadata file is used by every helper in this class.
        container.addMetadata(XMLtoSTRING("files/uwmetadata.xml"));
        container.save();
        // The PID is read after save so that it refers to the stored object; the test methods
        // discard it.
        return container.getPID();
    }

    private String createVideo (Phaidra phaidra) throws Exception {
        Video video = phaidra.createVideo("blalabel Java");
        video.addVideo("files/video.mpg", "video/mpeg");
        video.addMetadata(XMLtoSTRING("files/uwmetadata.xml"));
        video.save();
        return video.getPID();
    }

    private String createAudio (Phaidra phaidra) throws Exception {
        Audio audio = phaidra.createAudio("blalabel Java");
        audio.addAudio("files/audio.wav", "audio/x-wav");
        audio.addMetadata(XMLtoSTRING("files/uwmetadata.xml"));
        audio.save();
        return audio.getPID();
    }

    private String createPicture (Phaidra phaidra) throws Exception {
        Picture picture = phaidra.createPicture("blalabel Java");
        // The MIME type is passed in explicitly rather than derived from the file name.
        picture.addPicture("files/picture.jpg", "image/jpeg");
        picture.addMetadata(XMLtoSTRING("files/uwmetadata.xml"));
        picture.save();
        return picture.getPID();
    }

    public void testCreateContainer() throws Exception {
        Phaidra phaidra = new Phaidra(this.baseurl,
                this.staticBaseURL,
                this.stylesheetURL,
                this.oaiIdentifier,
                this.username,
                this.password);
        createContainer(phaidra);
    }

    public void testCreateVideo() throws Exception {
        Phaidra phaidra = new Phaidra(this.baseurl,
                this.staticBaseURL,
                this.stylesheetURL,
                this.oaiIdentifier,
                this.username,
                this.password);
        createVideo(phaidra);
    }

    public void testCreateAudio() throws Exception {
        Phaidra phaidra = new Phaidra(this.baseurl,
                this.staticBaseURL,
                this.stylesheetURL,
                this.oaiIdentifier,
                this.username,
                this.password);
        createAudio(phaidra);
    }

    public void testCreatePicture() throws Exception {
        Phaidra phaidra = new Phaidra(this.baseurl,
                this.staticBaseURL,
                this.stylesheetURL,
                this.oaiIdentifier,
                this.username,
                this.password);
        createPicture(phaidra);
    }

}
