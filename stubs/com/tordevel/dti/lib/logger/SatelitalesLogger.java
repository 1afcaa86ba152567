package com.tordevel.dti.lib.logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fusesource.jansi.Ansi;

/**
 * STAND-IN: reemplazo pequeño de la librería de logging del fabricante, que ningún registro publica.
 * Delega en java.util.logging, un logger por clase dueña; cada mensaje empieza con el nombre y la
 * versión de la aplicación en su color RGB.
 */
public class SatelitalesLogger {

    private static final Set<Logger> LOGGERS = ConcurrentHashMap.newKeySet();
    private static final ThreadLocal<String> BASE_NAME = new ThreadLocal<>();
    private static final ThreadLocal<String> SESSION_ID = new ThreadLocal<>();
    private static volatile Level level = Level.INFO;

    private final Logger logger;
    private final String prefix;

    public SatelitalesLogger(Class<?> owner, int red, int green, int blue, String name, String version) {
        logger = Logger.getLogger(owner.getName());
        logger.setLevel(level);
        LOGGERS.add(logger);
        prefix = Ansi.ansi().fgRgb(red, green, blue).a(name + " " + version).reset().toString() + " ";
    }

    public void info(String message) {
        logger.info(prefix + message);
    }

    public void error(String message) {
        logger.severe(prefix + message);
    }

    public void debug(String message) {
        logger.fine(prefix + message);
    }

    /**
     * Pone el nivel de todos los SatelitalesLogger: DEBUG, INFO o ERROR.
     * @throws IllegalArgumentException si el nivel no existe.
     */
    public static void setLevel(String name) {
        switch (String.valueOf(name)) {
            case "DEBUG":
                level = Level.FINE;
                break;
            case "INFO":
                level = Level.INFO;
                break;
            case "ERROR":
                level = Level.SEVERE;
                break;
            default:
                throw new IllegalArgumentException("Nivel de log desconocido: " + name);
        }
        LOGGERS.forEach(l -> l.setLevel(level));
    }

    /**
     * Renombra el hilo actual con su nombre base, el id y el token; los tokens de un request anterior
     * en el mismo hilo se reemplazan.
     */
    public static void addTokensIdInThreadName(String sessionId, String sessionToken) {
        if (BASE_NAME.get() == null) {
            BASE_NAME.set(Thread.currentThread().getName());
        }
        SESSION_ID.set(sessionId);
        Thread.currentThread().setName(BASE_NAME.get() + " " + sessionId + " " + sessionToken);
    }

    public static String getSessionId() {
        return SESSION_ID.get();
    }
}
