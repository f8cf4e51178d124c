package at.ac.garlario.phaidra;

import org.apache.log4j.Logger;

/**
 * Phaidra API for Java.
 */
public class PhaidraAPI {
    
    /**
     * Class-wide logger. The class declares nothing else.
     */
    static Logger l = Logger.getLogger(PhaidraAPI.class);

}
