/*
 * Runs the built bundle in Felix through ExampleHost, once for the whole class. Setup writes two
 * files into a temporary folder, starts the framework and binds a context over the folder.
 * Teardown unbinds the context and stops the framework. The tests share that framework and the
 * static binding in DirContextURLStreamHandler. The one test that unbinds restores the binding
 * before it returns, so the other tests pass whatever order they run in.
 */
package org.ow2.jonas.web.tomcat6.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;

import org.apache.naming.resources.DirContextURLStreamHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.url.URLStreamHandlerService;
import org.ow2.jonas.web.tomcat6.handler.example.ExampleHost;

/**
 * The built bundle in Felix with iPOJO, started by the example host.
 */
public class DirContextURLStreamHandlerServiceIT {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static Framework framework;

    @BeforeClass
    public static void start() throws Exception {
        // The contents "first" and "second" are what readsTheBoundContextThroughJndiUrls expects
        // back from jndi:/a.txt and jndi:/b.txt.
        Files.writeString(FOLDER.newFile("a.txt").toPath(), "first");
        Files.writeString(FOLDER.newFile("b.txt").toPath(), "second");
        framework = ExampleHost.start();
        ExampleHost.bind(FOLDER.getRoot().getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        // The binding is static, so it is cleared here and does not outlive this class.
        DirContextURLStreamHandler.unbind();
        framework.stop();
        framework.waitForStop(0);
    }

    @Test
    public void iPojoRegistersTheComponentAsTheJndiHandler() throws Exception {
        BundleContext context = framework.getBundleContext();
        // The filter picks the service by its url.handler.protocol property, and exactly one such
        // registration is expected.
        ServiceReference<?>[] references = context.getServiceReferences(URLStreamHandlerService.class.getName(), "(url.handler.protocol=jndi)");
        assertEquals(1, references.length);
        Object service = context.getService(references[0]);
        // The class is checked by name, and the next line calls by reflection, so both checks hold
        // even when the service class comes from the bundle's class loader rather than the test's.
        assertEquals(DirContextURLStreamHandlerService.class.getName(), service.getClass().getName());
        // Created by the instance manager, not by the public constructor.
        assertNotNull(service.getClass().getMethod("getComponentInstance").invoke(service));
    }

    @Test
    public void readsTheBoundContextThroughJndiUrls() throws Exception {
        assertEquals("first", read("jndi:/a.txt"));
        assertEquals("second", read("jndi:/b.txt"));
        // A path the folder lacks surfaces as FileNotFoundException from openStream.
        assertThrows(FileNotFoundException.class, () -> read("jndi:/missing.txt"));
    }

    @Test
    public void openingWithNoBoundContextFails() throws Exception {
        // Building the URL only parses it and needs no context, so it is made while the context is
        // still bound; only openConnection fails afterwards.
        URL url = new URL("jndi:/a.txt");
        DirContextURLStreamHandler.unbind();
        try {
            assertThrows(IllegalStateException.class, url::openConnection);
        } finally {
            // Rebinding here restores the shared state even when the assertion fails.
            ExampleHost.bind(FOLDER.getRoot().getPath());
        }
    }

    @Test
    public void parsesFormatsAndComparesJndiUrls() throws Exception {
        // Traced: path "/dir/a.txt", query "x=1" and ref "top", and the external form rebuilds the
        // same string.
        URL url = new URL("jndi:/dir/a.txt?x=1#top");
        assertEquals("/dir/a.txt", url.getPath());
        assertEquals("x=1", url.getQuery());
        assertEquals("top", url.getRef());
        assertEquals("jndi:/dir/a.txt?x=1#top", url.toExternalForm());

        URL same = new URL("jndi:/dir/a.txt?x=1#top");
        assertEquals(url, same);
        assertEquals(url.hashCode(), same.hashCode());
        // equals compares the ref but sameFile ignores it, so "#end" is unequal yet the same file,
        // while another path is neither.
        URL otherRef = new URL("jndi:/dir/a.txt?x=1#end");
        assertNotEquals(url, otherRef);
        assertTrue(url.sameFile(otherRef));
        assertFalse(url.sameFile(new URL("jndi:/dir/b.txt?x=1#top")));
    }

    private static String read(String spec) throws Exception {
        return ExampleHost.read(new URL(spec));
    }
}
