package org.ow2.jonas.web.tomcat6.handler.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.ipojo.Pojo;
import org.apache.naming.resources.DirContextURLStreamHandler;
import org.apache.naming.resources.FileDirContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Plays the host's part for the bundle: starts an embedded Felix framework with iPOJO and the
 * bundle named by the "bundle" system property, binds a Tomcat FileDirContext over a folder as a
 * web container does, and prints each named path read through a jndi: URL.
 * Arguments: the folder, then the paths.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static Framework start() throws Exception {
        Map<String, String> config = new HashMap<>();
        // The host and the bundle must share one DirContextURLStreamHandler and its bindings.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.apache.naming.resources");
        // Fresh storage on each run, so bundles are installed anew rather than taken from an
        // earlier run's cache.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        // iPOJO then registers the service before the bundle's start returns.
        config.put("ipojo.processing.synchronous", "true");
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        // iPOJO is installed from the jar holding Pojo and started before the bundle, so it is in
        // place to handle the bundle's components when the bundle starts.
        context.installBundle(Pojo.class.getProtectionDomain().getCodeSource().getLocation().toString()).start();
        // The "bundle" system property must be set; new File(null) throws NullPointerException.
        context.installBundle(new File(System.getProperty("bundle")).toURI().toString()).start();
        return framework;
    }

    public static void bind(String folder) {
        FileDirContext dirContext = new FileDirContext();
        dirContext.setDocBase(new File(folder).getAbsolutePath());
        DirContextURLStreamHandler.bind(dirContext);
    }

    public static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * args[0] must be the folder; with no further arguments nothing is read.
     */
    public static void main(String[] args) throws Exception {
        Framework framework = start();
        try {
            bind(args[0]);
            for (int i = 1; i < args.length; i++) {
                // "a.txt" gives "jndi:/a.txt".
                URL url = new URL("jndi:/" + args[i]);
                System.out.println(url.toExternalForm());
                try {
                    System.out.println(read(url));
                } catch (IOException e) {
                    // A failed read is printed and the remaining paths are still tried.
                    System.out.println(e);
                }
            }
        } finally {
            // waitForStop(0) waits with no time limit, so main returns only after the framework
            // has fully stopped.
            framework.stop();
            framework.waitForStop(0);
        }
    }
}
