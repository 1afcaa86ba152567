/*
 * Exercises the static configuration API of CommonConfigSource against a Conf folder under
 * jboss.server.workdir.dir: adding keys per app, replacing apps from JSON, reloading, listing and
 * deleting backups, and destroying the file. Values are read through an instance as "app.key".
 * Because the loaded values are static, each test first empties the folder and reloads, so no
 * state carries over between tests.
 */
package com.tordevel.dti.lib.chassis.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.ServiceLoader;

import org.eclipse.microprofile.config.spi.ConfigSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommonConfigSourceTest
{
    private final File conf = new File(System.getProperty("jboss.server.workdir.dir"), "Conf");
    private final CommonConfigSource source = new CommonConfigSource();

    @BeforeEach
    void limpiar()
    {
        // Cada test empieza sin la carpeta Conf, como un servidor nuevo
        for (File f : conf.exists() ? conf.listFiles() : new File[0])
        {
            f.delete();
        }
        conf.delete();
        // Drops values cached by an earlier test so the empty folder is what gets read.
        CommonConfigSource.reloadConfiguration();
    }

    @Test
    void agregarMantieneOtrasAppsYDejaBackup()
    {
        CommonConfigSource.addConfiguration("otra", "x", "1");
        // The first key is expected to be readable straight away, while the later key below stays
        // null until reloadConfiguration.
        assertEquals("1", source.getValue("otra.x"));
        CommonConfigSource.addConfiguration("app", "key", "value");

        assertNull(source.getValue("app.key"), "sin reload se usan los valores ya cargados");
        CommonConfigSource.reloadConfiguration();
        assertEquals("value", source.getValue("app.key"));
        assertEquals("1", source.getValue("otra.x"));
        // Each of the two writes leaves one backup of the file it replaced.
        assertEquals(2, CommonConfigSource.scrubBackups().size());
    }

    @Test
    void changeConfigurationReemplazaSoloLasAppsNombradas()
    {
        CommonConfigSource.addConfiguration("a", "k1", "viejo");
        CommonConfigSource.addConfiguration("b", "k", "queda");
        // Numbers, booleans and non-ASCII text are given as JSON values and are read back as
        // strings, e.g. 5 as "5".
        CommonConfigSource.changeConfiguration("[{\"app\":\"a\",\"properties\":{\"k2\":\"nuevo\",\"n\":5,\"t\":true,\"s\":\"canci\u00f3n\"}}]");
        CommonConfigSource.reloadConfiguration();

        // Replacing app "a" drops its old key k1, while app "b", which is not named in the JSON,
        // keeps its keys.
        assertNull(source.getValue("a.k1"));
        assertEquals("nuevo", source.getValue("a.k2"));
        assertEquals("5", source.getValue("a.n"));
        assertEquals("true", source.getValue("a.t"));
        assertEquals("canci\u00f3n", source.getValue("a.s"));
        assertEquals("queda", source.getValue("b.k"));
        assertEquals(200, source.getOrdinal());
        assertTrue(ServiceLoader.load(ConfigSource.class).stream().anyMatch(p -> p.type() == CommonConfigSource.class));
    }

    @Test
    void escribirCierraElArchivoYAvisaSiFalla()
    {
        // The cast works only on a Unix-like JVM; on other systems it throws ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        CommonConfigSource.addConfiguration("a", "k", "v");
        // The baseline is taken after the first write, so the file's creation does not count.
        long abiertos = os.getOpenFileDescriptorCount();

        for (int i = 0; i < 20; i++)
        {
            CommonConfigSource.addConfiguration("a", "k", "v" + i);
            CommonConfigSource.changeConfiguration("[{\"app\":\"b\",\"properties\":{}}]");
        }
        // Forty writes must not leave close to one descriptor open per round.
        assertTrue(os.getOpenFileDescriptorCount() < abiertos + 20);

        // Si el archivo no se puede escribir no se responde como cambiado
        new File(conf, "cco-services.json").delete();
        // A directory in the file's place makes the next writes fail, and each call must throw
        // instead of reporting a change.
        new File(conf, "cco-services.json").mkdir();
        assertThrows(UncheckedIOException.class, () -> CommonConfigSource.addConfiguration("a", "k", "v"));
        assertThrows(UncheckedIOException.class, () -> CommonConfigSource.changeConfiguration("[]"));
    }

    @Test
    void backupsSoloListaYBorraBackups() throws Exception
    {
        CommonConfigSource.addConfiguration("a", "k", "v");
        // A file that is not a backup must not be listed or deleted.
        new File(conf, "otro.json").createNewFile();
        List<String> backups = CommonConfigSource.scrubBackups();

        assertEquals(1, backups.size());
        // deleteBackup refuses the live file, unrelated files and names that do not exist.
        assertFalse(CommonConfigSource.deleteBackup("cco-services.json"));
        assertFalse(CommonConfigSource.deleteBackup("otro.json"));
        assertFalse(CommonConfigSource.deleteBackup("cco-services.json.no-existe"));
        assertTrue(CommonConfigSource.deleteBackup(backups.get(0)));
        assertTrue(CommonConfigSource.scrubBackups().isEmpty());
        assertTrue(CommonConfigSource.destroyConfiguration());
        // The second destroy finds no file and answers false.
        assertFalse(CommonConfigSource.destroyConfiguration());
    }
}
