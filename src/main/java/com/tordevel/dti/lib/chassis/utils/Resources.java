/*
 * CDI producers for SatelitalesLogger and for one Guava cache shared by the whole application,
 * plus static readers of the application's name and version. Loggers are named after the injecting
 * class and labelled with title and version from a manifest located by getManifest. An injected
 * Color bean sets the logger colour, with green as the fallback. Manifest failures are printed to
 * standard error and give empty strings instead of exceptions.
 */
package com.tordevel.dti.lib.chassis.utils;

import com.tordevel.dti.lib.logger.SatelitalesLogger;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.jar.Manifest;

import javax.ejb.Stateless;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;
import javax.json.JsonArray;

@Stateless
public class Resources {

    /**
     * Static, so every Resources instance hands out the same cache, created lazily under
     * cacheLock.
     */
    private static Cache<String, JsonArray> cache = null;
    private static String cacheLock = "flag";

    @Inject
    private Instance<Color> color;


    @Produces
    public SatelitalesLogger produceSatelitalesLogger(InjectionPoint injectionPoint) {
        return produceSatelitalesLogger(injectionPoint.getMember().getDeclaringClass());
    }

    /**
     * Callable without an injection point, as TransactionDataContext does, though then the color
     * field is unset.
     */
    public SatelitalesLogger produceSatelitalesLogger(Class<?> declaringClass) {
        String name = "";
        String version = "";
        try {
            Manifest manifest = getManifest(declaringClass);
            String attr = manifest.getMainAttributes().getValue("Implementation-Title");
            if (attr != null) {
                name = attr;
            }
            attr = manifest.getMainAttributes().getValue("Implementation-Version");
            if (attr != null) {
                version = attr;
            }
            // Only when With-Timestamp is true does the version grow. Version 1.0 becomes 1.0, a
            // hyphen and the Build-Timestamp converted to the server's local date-time.
            if (manifest.getMainAttributes().getValue("With-Timestamp") != null && manifest.getMainAttributes().getValue("With-Timestamp").trim().equalsIgnoreCase("true")) {
                attr = manifest.getMainAttributes().getValue("Build-Timestamp");
                if (attr != null) {
                    ZonedDateTime zdt = ZonedDateTime.parse(attr);
                    version += "-" + zdt.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
                } else {
                    System.err.println("El timestamp es null");
                }
            }
        } catch (IOException e) {
            System.err.println("Error al leer el manifest " + e.getMessage());
        }
        Color localColor;
        if (color != null && !color.isUnsatisfied()) {
            localColor = color.get();
        } else {
            if (color == null) {
                System.err.println("Color es null");
            } else {
                System.err.println("Color isUnsatisfied");
            }
            // Fallback colour is pure green (0, 255, 0).
            localColor = new Color(0, 255, 0);
        }
        return new SatelitalesLogger(declaringClass, localColor.getRed(), localColor.getGreen(), localColor.getBlue(), name, version);
    }

    @Produces
    public Cache<String, JsonArray> produceCache(InjectionPoint injectionPoint) {
        // Null check inside the lock, so concurrent first calls build only one cache.
        synchronized (cacheLock) {
            if (cache == null) {
                cache = CacheBuilder.newBuilder().build();
            }
        }
        return cache;
    }

    /**
     * Passing null means only an openapi.json on the classpath can supply a manifest; otherwise
     * the result is empty.
     */
    public static String getAppName() {
        String name = "";
        try {
            Manifest manifest = getManifest(null);
            String attr = manifest.getMainAttributes().getValue("Implementation-Title");
            if (attr != null) {
                name = attr;
            }
        } catch (IOException e) {
            System.err.println("Error al leer el manifest " + e.getMessage());
        }
        return name;
    }


    public static String getAppVersion() {
        String version = "";
        try {
            Manifest manifest = getManifest(null);
            String attr = manifest.getMainAttributes().getValue("Implementation-Version");
            if (attr != null) {
                version = attr;
            }
        } catch (IOException e) {
            System.err.println("Error al leer el manifest " + e.getMessage());
        }
        return version;
    }

    /**
     * An openapi.json visible to this class loader takes precedence; its sibling MANIFEST.MF is
     * read. Only otherwise is the manifest found beside the archive holding declaringClass.
     */
    private static Manifest getManifest(Class<?> declaringClass) throws IOException {
        URL openapi = Resources.class.getClassLoader().getResource("META-INF/openapi.json");
        if (openapi == null && declaringClass != null) {
            String className = declaringClass.getSimpleName() + ".class";
            String classPath = declaringClass.getResource(className).toString();
            String manifestPath = "";
            // Inside a jar URL, jar:file:/a.jar!/p/Foo.class becomes
            // jar:file:/a.jar!/META-INF/MANIFEST.MF.
            if (classPath.lastIndexOf("!") != -1) {
                manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            } else if (classPath.lastIndexOf(".ear/") != -1) {
                manifestPath = classPath.substring(0, classPath.lastIndexOf(".ear/") + 5) + "META-INF/MANIFEST.MF";
            } else if (classPath.lastIndexOf(".jar/") != -1) {
                manifestPath = classPath.substring(0, classPath.lastIndexOf(".jar/") + 5) + "META-INF/MANIFEST.MF";
            }
            // If no pattern matched, manifestPath is empty, and this throws MalformedURLException,
            // an IOException that callers catch.
            openapi = new URL(manifestPath);
        }
        if (openapi != null ) {
            String path = openapi.toString();
            // Swaps only the file name, so META-INF/openapi.json becomes META-INF/MANIFEST.MF.
            path = path.replace("/openapi.json", "/MANIFEST.MF");
            try (InputStream manifestStream = new URL(path).openStream()) {
                return new Manifest(manifestStream);
            }
        }
        // Empty manifest returns null attributes, leaving name and version empty.
        return new Manifest();
    }
}
