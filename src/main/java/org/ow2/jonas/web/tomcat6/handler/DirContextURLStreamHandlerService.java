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
 * Exposes Tomcat's DirContextURLStreamHandler as an OSGi URLStreamHandlerService. Each service
 * method either runs the inherited behaviour directly or, when the instance manager has registered
 * it, wraps that behaviour in entry, exit and error callbacks.
 */
public class DirContextURLStreamHandlerService extends DirContextURLStreamHandler implements URLStreamHandlerService, Pojo {
    private InstanceManager instanceManager;
    private boolean realHandlerManaged;
    protected volatile URLStreamHandlerSetter realHandler;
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
    private boolean setURLNineIntercepted;

    URLStreamHandlerSetter getRealHandler() {
        if (!this.realHandlerManaged) {
            return this.realHandler;
        }
        // When the field is managed, its value comes from the instance manager, not from the
        // realHandler field.
        return (URLStreamHandlerSetter) this.instanceManager.onGet(this, "realHandler");
    }

    void setRealHandler(URLStreamHandlerSetter paramURLStreamHandlerSetter) {
        if (!this.realHandlerManaged) {
            this.realHandler = paramURLStreamHandlerSetter;
            return;
        }
        // When managed, the value goes only to the instance manager; the realHandler field is left
        // as it was.
        this.instanceManager.onSet(this, "realHandler", paramURLStreamHandlerSetter);
    }

    /**
     * With a null manager, setInstanceManager returns at once. Every flag stays false, every
     * method takes the direct path, and realHandler is used as a plain field.
     */
    public DirContextURLStreamHandlerService() {
        this(null);
    }

    private DirContextURLStreamHandlerService(InstanceManager paramInstanceManager) {
        setInstanceManager(paramInstanceManager);
    }

    /**
     * The direct path fires no callbacks. On the intercepted path, onEntry runs before the call
     * and onExit receives the result. onError receives any throwable, which is then rethrown
     * unchanged, so callers still see the original exception.
     */
    @Override
    public URLConnection openConnection(URL paramURL) throws IOException {
        if (!this.openConnectionIntercepted) {
            return doOpenConnection(paramURL);
        }
        try {
            // A method is named by its name followed by "$" and each parameter type, with dots
            // turned into underscores. This string must match the one checked in
            // setInstanceManager, or the method is never intercepted.
            this.instanceManager.onEntry(this, "openConnection$java_net_URL", new Object[]{paramURL});
            URLConnection localURLConnection = doOpenConnection(paramURL);
            this.instanceManager.onExit(this, "openConnection$java_net_URL", localURLConnection);
            return localURLConnection;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "openConnection$java_net_URL", localThrowable);
            throw localThrowable;
        }
    }

    private URLConnection doOpenConnection(URL paramURL) throws IOException {
        return super.openConnection(paramURL);
    }

    public void parseURL(URLStreamHandlerSetter paramURLStreamHandlerSetter, URL paramURL, String paramString, int paramInt1, int paramInt2) {
        if (!this.parseURLIntercepted) {
            doParseURL(paramURLStreamHandlerSetter, paramURL, paramString, paramInt1, paramInt2);
            return;
        }
        try {
            // The arguments array holds objects, so the two int parameters are boxed as Integer.
            // Void methods pass null to onExit.
            this.instanceManager.onEntry(this, "parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int", new Object[]{paramURLStreamHandlerSetter, paramURL, paramString, new Integer(paramInt1), new Integer(paramInt2)});

            doParseURL(paramURLStreamHandlerSetter, paramURL, paramString, paramInt1, paramInt2);
            this.instanceManager.onExit(this, "parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int", null);
            return;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int", localThrowable);

            throw localThrowable;
        }
    }

    private void doParseURL(URLStreamHandlerSetter paramURLStreamHandlerSetter, URL paramURL, String paramString, int paramInt1, int paramInt2) {
        // Remember the framework setter so that the setURL calls made while parsing are forwarded to it
        setRealHandler(paramURLStreamHandlerSetter);
        // The inherited parseURL reports its result by calling setURL on this handler. Those calls
        // land in the overrides below, so realHandler has to be stored before this line runs.
        parseURL(paramURL, paramString, paramInt1, paramInt2);
    }

    @Override
    public String toExternalForm(URL paramURL) {
        if (!this.toExternalFormIntercepted) {
            return doToExternalForm(paramURL);
        }
        try {
            this.instanceManager.onEntry(this, "toExternalForm$java_net_URL", new Object[]{paramURL});
            String str = doToExternalForm(paramURL);
            this.instanceManager.onExit(this, "toExternalForm$java_net_URL", str);
            return str;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "toExternalForm$java_net_URL", localThrowable);

            throw localThrowable;
        }
    }

    private String doToExternalForm(URL paramURL) {
        return super.toExternalForm(paramURL);
    }

    @Override
    public boolean equals(URL paramURL1, URL paramURL2) {
        if (!this.equalsIntercepted) {
            return doEquals(paramURL1, paramURL2);
        }
        try {
            this.instanceManager.onEntry(this, "equals$java_net_URL$java_net_URL", new Object[]{paramURL1, paramURL2});
            boolean bool = doEquals(paramURL1, paramURL2);
            this.instanceManager.onExit(this, "equals$java_net_URL$java_net_URL", new Boolean(bool));
            return bool;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "equals$java_net_URL$java_net_URL", localThrowable);

            throw localThrowable;
        }
    }

    private boolean doEquals(URL paramURL1, URL paramURL2) {
        return super.equals(paramURL1, paramURL2);
    }

    @Override
    public int getDefaultPort() {
        if (!this.getDefaultPortIntercepted) {
            return doGetDefaultPort();
        }
        try {
            // getDefaultPort takes no parameters, so its identifier has no "$" suffix and its
            // argument array is empty.
            this.instanceManager.onEntry(this, "getDefaultPort", new Object[0]);
            int i = doGetDefaultPort();
            // Primitive results are boxed before they are passed to onExit.
            this.instanceManager.onExit(this, "getDefaultPort", new Integer(i));
            return i;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "getDefaultPort", localThrowable);

            throw localThrowable;
        }
    }

    private int doGetDefaultPort() {
        return super.getDefaultPort();
    }

    @Override
    public InetAddress getHostAddress(URL paramURL) {
        if (!this.getHostAddressIntercepted) {
            return doGetHostAddress(paramURL);
        }
        try {
            this.instanceManager.onEntry(this, "getHostAddress$java_net_URL", new Object[]{paramURL});
            InetAddress localInetAddress = doGetHostAddress(paramURL);
            this.instanceManager.onExit(this, "getHostAddress$java_net_URL", localInetAddress);
            return localInetAddress;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "getHostAddress$java_net_URL", localThrowable);

            throw localThrowable;
        }
    }

    private InetAddress doGetHostAddress(URL paramURL) {
        return super.getHostAddress(paramURL);
    }

    @Override
    public int hashCode(URL paramURL) {
        if (!this.hashCodeIntercepted) {
            return doHashCode(paramURL);
        }
        try {
            this.instanceManager.onEntry(this, "hashCode$java_net_URL", new Object[]{paramURL});
            int i = doHashCode(paramURL);
            this.instanceManager.onExit(this, "hashCode$java_net_URL", new Integer(i));
            return i;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "hashCode$java_net_URL", localThrowable);

            throw localThrowable;
        }
    }

    private int doHashCode(URL paramURL) {
        return super.hashCode(paramURL);
    }

    @Override
    public boolean hostsEqual(URL paramURL1, URL paramURL2) {
        if (!this.hostsEqualIntercepted) {
            return doHostsEqual(paramURL1, paramURL2);
        }
        try {
            this.instanceManager.onEntry(this, "hostsEqual$java_net_URL$java_net_URL", new Object[]{paramURL1, paramURL2});
            boolean bool = doHostsEqual(paramURL1, paramURL2);
            this.instanceManager.onExit(this, "hostsEqual$java_net_URL$java_net_URL", new Boolean(bool));
            return bool;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "hostsEqual$java_net_URL$java_net_URL", localThrowable);

            throw localThrowable;
        }
    }

    private boolean doHostsEqual(URL paramURL1, URL paramURL2) {
        return super.hostsEqual(paramURL1, paramURL2);
    }

    @Override
    public boolean sameFile(URL paramURL1, URL paramURL2) {
        if (!this.sameFileIntercepted) {
            return doSameFile(paramURL1, paramURL2);
        }
        try {
            this.instanceManager.onEntry(this, "sameFile$java_net_URL$java_net_URL", new Object[]{paramURL1, paramURL2});
            boolean bool = doSameFile(paramURL1, paramURL2);
            this.instanceManager.onExit(this, "sameFile$java_net_URL$java_net_URL", new Boolean(bool));
            return bool;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "sameFile$java_net_URL$java_net_URL", localThrowable);

            throw localThrowable;
        }
    }

    private boolean doSameFile(URL paramURL1, URL paramURL2) {
        return super.sameFile(paramURL1, paramURL2);
    }

    @Override
    protected void setURL(URL paramURL, String paramString1, String paramString2, int paramInt, String paramString3, String paramString4) {
        if (!this.setURLIntercepted) {
            doSetURL(paramURL, paramString1, paramString2, paramInt, paramString3, paramString4);
            return;
        }
        try {
            this.instanceManager.onEntry(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String", new Object[]{paramURL, paramString1, paramString2, new Integer(paramInt), paramString3, paramString4});

            doSetURL(paramURL, paramString1, paramString2, paramInt, paramString3, paramString4);
            this.instanceManager.onExit(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String", null);
            return;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String", localThrowable);

            throw localThrowable;
        }
    }

    private void doSetURL(URL paramURL, String paramString1, String paramString2, int paramInt, String paramString3, String paramString4) {
        // setURL is protected in URLStreamHandler, so the URL can only be updated through the
        // setter the OSGi framework handed to parseURL. This relies on parseURL having stored that
        // setter on this instance first; before that, getRealHandler() returns null.
        getRealHandler().setURL(paramURL, paramString1, paramString2, paramInt, paramString3, paramString4);
    }

    /**
     * This nine-argument overload carries authority, userInfo, path and query separately, where
     * the six-argument one carries a single file string. Its identifier differs, so it has its own
     * flag.
     */
    @Override
    protected void setURL(URL paramURL, String paramString1, String paramString2, int paramInt, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7) {
        if (!this.setURLNineIntercepted) {
            // This goes to the nine-argument doSetURL, which forwards to the matching overload on
            // the setter.
            doSetURL(paramURL, paramString1, paramString2, paramInt, paramString3, paramString4, paramString5, paramString6, paramString7);
            return;
        }
        try {
            this.instanceManager.onEntry(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", new Object[]{paramURL, paramString1, paramString2, new Integer(paramInt), paramString3, paramString4, paramString5, paramString6, paramString7});

            doSetURL(paramURL, paramString1, paramString2, paramInt, paramString3, paramString4, paramString5, paramString6, paramString7);
            this.instanceManager.onExit(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", null);
            return;
        } catch (Throwable localThrowable) {
            this.instanceManager.onError(this, "setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", localThrowable);

            throw localThrowable;
        }
    }

    private void doSetURL(URL paramURL, String paramString1, String paramString2, int paramInt, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7) {
        getRealHandler().setURL(paramURL, paramString1, paramString2, paramInt, paramString3, paramString4, paramString5, paramString6, paramString7);
    }

    // Records which fields and methods the instance manager wants to intercept
    private void setInstanceManager(InstanceManager paramInstanceManager) {
        if (paramInstanceManager == null) {
            return;
        }
        this.instanceManager = paramInstanceManager;
        Set localSet = this.instanceManager.getRegistredFields();
        // A null field set means no field is managed, and realHandler is then read and written
        // directly.
        if ((localSet != null) && (localSet.contains("realHandler"))) {
            this.realHandlerManaged = true;
        }

        // Whether the field is managed is decided before this point, so a null method set still
        // leaves field management in effect while every method flag stays false.
        localSet = this.instanceManager.getRegistredMethods();
        if (localSet == null) {
            return;
        }
        // Each flag is set once, here, and never cleared by the code shown. Only the methods the
        // manager registered will pay the cost of the callbacks.
        if (localSet.contains("openConnection$java_net_URL")) {
            this.openConnectionIntercepted = true;
        }
        if (localSet.contains("parseURL$org_osgi_service_url_URLStreamHandlerSetter$java_net_URL$java_lang_String$int$int")) {
            this.parseURLIntercepted = true;
        }
        if (localSet.contains("toExternalForm$java_net_URL")) {
            this.toExternalFormIntercepted = true;
        }
        if (localSet.contains("equals$java_net_URL$java_net_URL")) {
            this.equalsIntercepted = true;
        }
        if (localSet.contains("getDefaultPort")) {
            this.getDefaultPortIntercepted = true;
        }
        if (localSet.contains("getHostAddress$java_net_URL")) {
            this.getHostAddressIntercepted = true;
        }
        if (localSet.contains("hashCode$java_net_URL")) {
            this.hashCodeIntercepted = true;
        }
        if (localSet.contains("hostsEqual$java_net_URL$java_net_URL")) {
            this.hostsEqualIntercepted = true;
        }
        if (localSet.contains("sameFile$java_net_URL$java_net_URL")) {
            this.sameFileIntercepted = true;
        }
        if (localSet.contains("setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String")) {
            this.setURLIntercepted = true;
        }
        if (localSet.contains("setURL$java_net_URL$java_lang_String$java_lang_String$int$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
            this.setURLNineIntercepted = true;
        }
    }

    /**
     * This returns null for an instance built with the public no-argument constructor.
     */
    public ComponentInstance getComponentInstance() {
        return this.instanceManager;
    }
}
