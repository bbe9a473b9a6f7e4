/*
 * Serves Tomcat's naming-resources URLs as an OSGi URL stream handler service that can run under
 * an iPOJO instance manager. Each public handler method checks its own flag. When the flag is
 * clear, the method goes straight to the matching private do method, which calls the inherited
 * behaviour. When it is set, the method reports entry, exit or error to the instance manager
 * around that same call. parseURL stores the framework's URLStreamHandlerSetter before parsing,
 * and both setURL overrides pass their fields to that stored setter, so a setter must be in place
 * before any parsing. The flags and the managed-field switch are fixed once, in the private
 * constructor.
 */
package org.ow2.jonas.web.tomcat6.handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.naming.resources.DirContextURLStreamHandler;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.service.url.URLStreamHandlerSetter;

/**
 * Takes its URL handling from DirContextURLStreamHandler and exposes it through the
 * URLStreamHandlerService signatures. Pojo lets the framework reach the instance manager through
 * getComponentInstance.
 */
public class DirContextURLStreamHandlerService extends DirContextURLStreamHandler implements URLStreamHandlerService, Pojo {
    /**
     * Null when the object is built through the public constructor; then every flag below stays
     * false and no callback is ever made.
     */
    private InstanceManager instanceManager;
    /**
     * When true, the realHandler field is bypassed: reads go through onGet and writes through
     * onSet of the instance manager, so the field itself keeps its initial null.
     */
    private boolean realHandlerManaged;
    /**
     * Setter passed in by the last parseURL call. It stays stored after parsing and is replaced by
     * the next call. Volatile, so a setter stored on one thread is visible to setURL on another.
     */
    protected volatile URLStreamHandlerSetter realHandler;
    /**
     * One flag per wrapped method. Each is true only if its signature key was among the manager's
     * registered methods at construction.
     */
    private boolean openConnectionIntercepted;
    private boolean parseURLIntercepted;
    private boolean toExternalFormIntercepted;
    private boolean equalsIntercepted;
    private boolean getDefaultPortIntercepted;
    private boolean getHostAddressIntercepted;
    private boolean hashCodeIntercepted;
    private boolean hostsEqualIntercepted;
    private boolean sameFileIntercepted;
    private boolean setURLIntercepted;
    /**
     * Covers the nine-argument setURL. It is separate from setURLIntercepted because the two
     * overloads are registered under different keys.
     */
    private boolean setURLNineIntercepted;

    /**
     * Every read of the setter goes through here, so a managed field is fetched from the instance
     * manager instead of from the local copy, which stays null in that case.
     */
    URLStreamHandlerSetter getRealHandler() {
        if (!this.realHandlerManaged) {
            return this.realHandler;
        }
        return (URLStreamHandlerSetter) this.instanceManager.onGet(this, "realHandler");
    }

    /**
     * When the field is managed, the value goes only to onSet and the field is left untouched.
     */
    void setRealHandler(URLStreamHandlerSetter realHandler) {
        if (!this.realHandlerManaged) {
            this.realHandler = realHandler;
            return;
        }
        this.instanceManager.onSet(this, "realHandler", realHandler);
    }

    /**
     * Delegates with a null manager, so setInstanceManager returns at once. The object then acts
     * as a plain DirContextURLStreamHandler, except that setURL calls are still forwarded to the
     * setter.
     */
    public DirContextURLStreamHandlerService() {
        this(null);
    }

    /**
     * The only place where the manager, the field switch and the method flags are assigned.
     */
    private DirContextURLStreamHandlerService(InstanceManager instanceManager) {
        setInstanceManager(instanceManager);
    }

    /**
     * Shows the shape every wrapped method shares: onEntry with the arguments, then the real call,
     * then onExit with the result. If the call throws, onError runs instead of onExit and the same
     * throwable is rethrown. Rethrowing a caught Throwable compiles because Java's precise rethrow
     * narrows it to what the try block can throw, here IOException and unchecked throwables.
     */
    @Override
    public URLConnection openConnection(URL url) throws IOException {
        if (!this.openConnectionIntercepted) {
            return doOpenConnection(url);
        }
        try {
            // The key is the method name followed by its parameter types, dots turned into
            // underscores and joined by dollar signs. It must match the string tested in
            // setInstanceManager exactly.
            this.instanceManager.onEntry(this, "openConnection$java_net_URL", new Object[]{url});
            URLConnection connection = doOpenConnection(url);
            this.instanceManager.onExit(this, "openConnection$java_net_URL", connection);
            return connection;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "openConnection$java_net_URL", throwable);
            throw throwable;
        }
    }

    private URLConnection doOpenConnection(URL url) throws IOException {
        return super.openConnection(url);
    }

    /**
     * Entry point the OSGi framework calls with its setter; that setter is what finally writes the
     * parsed parts into the URL object.
     */
    public void parseURL(URLStreamHandlerSetter realHandler, URL url, String spec, int start, int limit) {
        if (!this.parseURLIntercepted) {
            doParseURL(realHandler, url, spec, start, limit);
            return;
        }
        try {
            // The primitive start and limit are boxed so they fit in the argument array.
            this.instanceManager.onEntry(this, "parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int", new Object[]{realHandler, url, spec, new Integer(start), new Integer(limit)});

            doParseURL(realHandler, url, spec, start, limit);
            // Void method, so null is reported as the result.
            this.instanceManager.onExit(this, "parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int", null);
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int", throwable);

            throw throwable;
        }
    }

    private void doParseURL(URLStreamHandlerSetter realHandler, URL url, String spec, int start, int limit) {
        // Remember the framework setter so that the setURL calls made while parsing are forwarded to it
        setRealHandler(realHandler);
        // Calls the inherited four-argument parseURL. In java.net.URLStreamHandler that method
        // stores its result through the nine-argument setURL, which this class overrides, so the
        // setter stored above receives the parsed parts.
        parseURL(url, spec, start, limit);
    }

    @Override
    public String toExternalForm(URL url) {
        if (!this.toExternalFormIntercepted) {
            return doToExternalForm(url);
        }
        try {
            this.instanceManager.onEntry(this, "toExternalForm$java_net_URL", new Object[]{url});
            String externalForm = doToExternalForm(url);
            this.instanceManager.onExit(this, "toExternalForm$java_net_URL", externalForm);
            return externalForm;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "toExternalForm$java_net_URL", throwable);

            throw throwable;
        }
    }

    private String doToExternalForm(URL url) {
        return super.toExternalForm(url);
    }

    @Override
    public boolean equals(URL url1, URL url2) {
        if (!this.equalsIntercepted) {
            return doEquals(url1, url2);
        }
        try {
            this.instanceManager.onEntry(this, "equals$java_net_URL$java_net_URL", new Object[]{url1, url2});
            boolean equal = doEquals(url1, url2);
            // The boolean result is boxed for onExit, as the int results are in getDefaultPort and
            // hashCode.
            this.instanceManager.onExit(this, "equals$java_net_URL$java_net_URL", new Boolean(equal));
            return equal;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "equals$java_net_URL$java_net_URL", throwable);

            throw throwable;
        }
    }

    private boolean doEquals(URL url1, URL url2) {
        return super.equals(url1, url2);
    }

    @Override
    public int getDefaultPort() {
        if (!this.getDefaultPortIntercepted) {
            return doGetDefaultPort();
        }
        try {
            // No arguments, so onEntry gets an empty array rather than null.
            this.instanceManager.onEntry(this, "getDefaultPort", new Object[0]);
            int port = doGetDefaultPort();
            this.instanceManager.onExit(this, "getDefaultPort", new Integer(port));
            return port;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "getDefaultPort", throwable);

            throw throwable;
        }
    }

    private int doGetDefaultPort() {
        return super.getDefaultPort();
    }

    @Override
    public InetAddress getHostAddress(URL url) {
        // The inherited lookup returns null when the host cannot be resolved, and that null is
        // passed to onExit as is.
        if (!this.getHostAddressIntercepted) {
            return doGetHostAddress(url);
        }
        try {
            this.instanceManager.onEntry(this, "getHostAddress$java_net_URL", new Object[]{url});
            InetAddress address = doGetHostAddress(url);
            this.instanceManager.onExit(this, "getHostAddress$java_net_URL", address);
            return address;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "getHostAddress$java_net_URL", throwable);

            throw throwable;
        }
    }

    private InetAddress doGetHostAddress(URL url) {
        return super.getHostAddress(url);
    }

    @Override
    public int hashCode(URL url) {
        if (!this.hashCodeIntercepted) {
            return doHashCode(url);
        }
        try {
            this.instanceManager.onEntry(this, "hashCode$java_net_URL", new Object[]{url});
            int hash = doHashCode(url);
            // The boxed hash is only reported; the returned value is the unboxed one computed by
            // the inherited method.
            this.instanceManager.onExit(this, "hashCode$java_net_URL", new Integer(hash));
            return hash;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "hashCode$java_net_URL", throwable);

            throw throwable;
        }
    }

    private int doHashCode(URL url) {
        return super.hashCode(url);
    }

    @Override
    public boolean hostsEqual(URL url1, URL url2) {
        if (!this.hostsEqualIntercepted) {
            return doHostsEqual(url1, url2);
        }
        try {
            this.instanceManager.onEntry(this, "hostsEqual$java_net_URL$java_net_URL", new Object[]{url1, url2});
            boolean equal = doHostsEqual(url1, url2);
            this.instanceManager.onExit(this, "hostsEqual$java_net_URL$java_net_URL", new Boolean(equal));
            return equal;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "hostsEqual$java_net_URL$java_net_URL", throwable);

            throw throwable;
        }
    }

    private boolean doHostsEqual(URL url1, URL url2) {
        return super.hostsEqual(url1, url2);
    }

    @Override
    public boolean sameFile(URL url1, URL url2) {
        if (!this.sameFileIntercepted) {
            return doSameFile(url1, url2);
        }
        try {
            this.instanceManager.onEntry(this, "sameFile$java_net_URL$java_net_URL", new Object[]{url1, url2});
            // The comparison is the inherited one, unchanged; only the reporting around it depends
            // on the flag.
            boolean same = doSameFile(url1, url2);
            this.instanceManager.onExit(this, "sameFile$java_net_URL$java_net_URL", new Boolean(same));
            return same;
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "sameFile$java_net_URL$java_net_URL", throwable);

            throw throwable;
        }
    }

    private boolean doSameFile(URL url1, URL url2) {
        return super.sameFile(url1, url2);
    }

    /**
     * Overrides the protected URLStreamHandler.setURL. The standard version rejects a URL whose
     * handler is a different object, and under OSGi URL handlers the URL's handler is the
     * framework's proxy, so the fields are written through the stored setter instead.
     */
    @Override
    protected void setURL(URL url, String protocol, String host, int port, String file, String ref) {
        if (!this.setURLIntercepted) {
            doSetURL(url, protocol, host, port, file, ref);
            return;
        }
        try {
            this.instanceManager.onEntry(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String", new Object[]{url, protocol, host, new Integer(port), file, ref});

            doSetURL(url, protocol, host, port, file, ref);
            this.instanceManager.onExit(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String", null);
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String", throwable);

            throw throwable;
        }
    }

    private void doSetURL(URL url, String protocol, String host, int port, String file, String ref) {
        // Throws NullPointerException if no setter is stored yet. That happens when parseURL with
        // a setter was not called first, or when a managed field yields null.
        getRealHandler().setURL(url, protocol, host, port, file, ref);
    }

    /**
     * Nine-argument overload, with authority, user info, path and query given separately. It
     * forwards the same way as the six-argument form.
     */
    @Override
    protected void setURL(URL url, String protocol, String host, int port, String authority, String userInfo, String path, String query, String ref) {
        if (!this.setURLNineIntercepted) {
            doSetURL(url, protocol, host, port, authority, userInfo, path, query, ref);
            return;
        }
        try {
            this.instanceManager.onEntry(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", new Object[]{url, protocol, host, new Integer(port), authority, userInfo, path, query, ref});

            doSetURL(url, protocol, host, port, authority, userInfo, path, query, ref);
            this.instanceManager.onExit(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", null);
        } catch (Throwable throwable) {
            this.instanceManager.onError(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", throwable);

            throw throwable;
        }
    }

    private void doSetURL(URL url, String protocol, String host, int port, String authority, String userInfo, String path, String query, String ref) {
        // Carries the same precondition as the six-argument form: a setter must already be stored.
        getRealHandler().setURL(url, protocol, host, port, authority, userInfo, path, query, ref);
    }

    // Records which fields and methods the instance manager wants to intercept
    private void setInstanceManager(InstanceManager instanceManager) {
        if (instanceManager == null) {
            return;
        }
        this.instanceManager = instanceManager;
        // The field check comes first and does not depend on method registration, so a manager
        // with no registered methods still has realHandler redirected.
        Set registered = this.instanceManager.getRegistredFields();
        // A null field set leaves realHandler unmanaged.
        if (registered != null && registered.contains("realHandler")) {
            this.realHandlerManaged = true;
        }

        registered = this.instanceManager.getRegistredMethods();
        // A null method set leaves all eleven flags false, so every method runs without callbacks.
        if (registered == null) {
            return;
        }
        // Each flag is set once, here, and never cleared. Only the methods the manager registered
        // pay the cost of the callbacks.
        if (registered.contains("openConnection$java_net_URL")) {
            this.openConnectionIntercepted = true;
        }
        if (registered.contains("parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int")) {
            this.parseURLIntercepted = true;
        }
        if (registered.contains("toExternalForm$java_net_URL")) {
            this.toExternalFormIntercepted = true;
        }
        if (registered.contains("equals$java_net_URL$java_net_URL")) {
            this.equalsIntercepted = true;
        }
        if (registered.contains("getDefaultPort")) {
            this.getDefaultPortIntercepted = true;
        }
        if (registered.contains("getHostAddress$java_net_URL")) {
            this.getHostAddressIntercepted = true;
        }
        if (registered.contains("hashCode$java_net_URL")) {
            this.hashCodeIntercepted = true;
        }
        if (registered.contains("hostsEqual$java_net_URL$java_net_URL")) {
            this.hostsEqualIntercepted = true;
        }
        if (registered.contains("sameFile$java_net_URL$java_net_URL")) {
            this.sameFileIntercepted = true;
        }
        // Example: if the registered set holds only this six-argument key, setURLIntercepted turns
        // on while the nine-argument overload keeps running without callbacks.
        if (registered.contains("setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String")) {
            this.setURLIntercepted = true;
        }
        if (registered.contains("setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
            this.setURLNineIntercepted = true;
        }
    }

    /**
     * Returns the manager given to the constructor, or null for an object built with the public
     * constructor.
     */
    public ComponentInstance getComponentInstance() {
        return this.instanceManager;
    }
}
