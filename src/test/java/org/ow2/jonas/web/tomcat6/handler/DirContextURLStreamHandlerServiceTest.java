/*
 * Builds the handler through the constructor that takes an iPOJO InstanceManager, with a Mockito
 * mock in its place. Each case stubs the manager's registered field and method sets first, and
 * then checks the callbacks. A registered method reports onEntry, then onExit or onError. A
 * registered field is written through onSet and read through onGet, and an unregistered one is
 * used directly.
 */
package org.ow2.jonas.web.tomcat6.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Set;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.Test;
import org.osgi.service.url.URLStreamHandlerSetter;

/**
 * The class as iPOJO's instance manager creates it, with the manager's registered sets naming
 * what each case needs.
 */
public class DirContextURLStreamHandlerServiceTest {

    /**
     * Method ids take the form name$type$type, with dots replaced by underscores. This one names
     * parseURL(URLStreamHandlerSetter, URL, String, int, int).
     */
    private static final String PARSE = "parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int";

    /**
     * JUnit makes a new test instance for each case, so each case gets fresh mocks.
     */
    private final InstanceManager manager = mock(InstanceManager.class);

    private final URLStreamHandlerSetter setter = mock(URLStreamHandlerSetter.class);

    /**
     * Both sets are stubbed before the constructor runs, so they are in place when the handler is
     * built with the manager. A null set is passed where a case registers nothing of that kind.
     */
    private DirContextURLStreamHandlerService create(Set<String> fields, Set<String> methods) throws Exception {
        when(manager.getRegistredFields()).thenReturn(fields);
        when(manager.getRegistredMethods()).thenReturn(methods);
        // This constructor is not public, so it is made accessible before use.
        Constructor<DirContextURLStreamHandlerService> constructor = DirContextURLStreamHandlerService.class.getDeclaredConstructor(InstanceManager.class);
        constructor.setAccessible(true);
        return constructor.newInstance(manager);
    }

    @Test
    public void registeredMethodReportsItsArgumentsAndBoxedResultAndOthersFireNothing() throws Exception {
        DirContextURLStreamHandlerService handler = create(null, Set.of("hashCode$java_net_URL"));
        URL url = new URL("file:/a.txt");

        // The int result reaches onExit boxed as an Integer, and the arguments reach onEntry as an
        // Object array.
        int hash = handler.hashCode(url);
        verify(manager).onEntry(handler, "hashCode$java_net_URL", new Object[]{url});
        verify(manager).onExit(handler, "hashCode$java_net_URL", Integer.valueOf(hash));

        // toExternalForm is not in the registered set, so it returns its plain result with no
        // callbacks.
        assertEquals("file:/a.txt", handler.toExternalForm(url));
        verify(manager, never()).onEntry(any(), eq("toExternalForm$java_net_URL"), any());
        verify(manager, never()).onExit(any(), eq("toExternalForm$java_net_URL"), any());
    }

    @Test
    public void registeredVoidMethodBoxesItsIntsAndExitsWithNull() throws Exception {
        DirContextURLStreamHandlerService handler = create(null, Set.of(PARSE));
        URL url = new URL("file:/x");

        // Traced: in "jndi:/a.txt?q", index 5 is just after "jndi:" and 13 is the length. The
        // setter gets path "/a.txt" and query "q", the ints reach onEntry boxed, and the void
        // method exits with null.
        handler.parseURL(setter, url, "jndi:/a.txt?q", 5, 13);
        verify(manager).onEntry(handler, PARSE, new Object[]{setter, url, "jndi:/a.txt?q", 5, 13});
        verify(manager).onExit(handler, PARSE, null);
        verify(setter).setURL(eq(url), any(), any(), anyInt(), any(), any(), eq("/a.txt"), eq("q"), any());
    }

    @Test
    public void registeredMethodHandsItsThrowableToOnErrorAndRethrowsIt() throws Exception {
        DirContextURLStreamHandlerService handler = create(null, Set.of("openConnection$java_net_URL"));
        URL url = new URL("file:/a.txt");

        // No DirContext is bound in this test.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> handler.openConnection(url));
        // onError receives the very throwable that is then rethrown, and onExit is skipped.
        verify(manager).onError(handler, "openConnection$java_net_URL", thrown);
        verify(manager, never()).onExit(any(), anyString(), any());
    }

    @Test
    public void managedRealHandlerGoesThroughOnSetAndOnGetAndAPlainOneIsTheField() throws Exception {
        URLStreamHandlerSetter managed = mock(URLStreamHandlerSetter.class);
        // With realHandler registered, the assignment goes to onSet and reads come from onGet. The
        // stubbed managed setter therefore receives setURL, while the field itself stays null.
        DirContextURLStreamHandlerService handler = create(Set.of("realHandler"), null);
        when(manager.onGet(handler, "realHandler")).thenReturn(managed);
        URL url = new URL("file:/x");

        handler.parseURL(setter, url, "jndi:/a.txt", 5, 11);
        verify(manager).onSet(handler, "realHandler", setter);
        assertNull(handler.realHandler);
        verify(managed).setURL(eq(url), any(), any(), anyInt(), any(), any(), eq("/a.txt"), any(), any());
        verifyNoInteractions(setter);

        // With nothing registered, the field holds the given setter, and the six-argument setURL
        // forwards unchanged to it without calling onGet.
        DirContextURLStreamHandlerService plain = create(null, null);
        plain.parseURL(setter, url, "jndi:/b.txt", 5, 11);
        assertSame(setter, plain.realHandler);
        verify(setter).setURL(eq(url), any(), any(), anyInt(), any(), any(), eq("/b.txt"), any(), any());
        plain.setURL(url, "jndi", "", -1, "/c.txt", "top");
        verify(setter).setURL(url, "jndi", "", -1, "/c.txt", "top");
        verify(manager, never()).onGet(plain, "realHandler");
    }
}
