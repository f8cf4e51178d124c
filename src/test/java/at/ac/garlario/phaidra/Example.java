package at.ac.garlario.phaidra;

import at.ac.garlario.phaidra.api.Phaidra;
import at.ac.garlario.phaidra.api.objekt.Picture;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example, not a test: creates a picture from the JPEG file named on the command line, grants a
 * username access, loads the picture back and prints its PID, rights and disseminations.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);

        Phaidra phaidra = new Phaidra(System.getProperty("phaidra.baseurl", "localhost:8080"),
                "static.repo-dev.example",
                "http://static.repo.example/stylesheets/externalview.xsl",
                "repo.example",
                "testuser",
                "PASSWORD_PLACEHOLDER");

        Picture picture = phaidra.createPicture("Example picture");
        picture.addPicture(args[0], "image/jpeg");
        picture.addMetadata(new String(Files.readAllBytes(Paths.get("files/uwmetadata.xml")), "UTF-8"));
        picture.grantUsername("exampleuser", null);
        picture.save();

        Picture loaded = new Picture(phaidra);
        loaded.load(picture.getPID());
        System.out.println("PID: " + loaded.getPID());
        System.out.println("Rights: " + loaded.getRights());
        System.out.println("Disseminations: " + phaidra.RIsearch("info:fedora/" + loaded.getPID(),
                "info:fedora/fedora-system:def/view#disseminates", false));
    }
}
