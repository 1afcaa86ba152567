/*
 * Checks that the logger from Resources starts each message with the application name and version
 * taken from the test manifest, together with a build timestamp shown in local time. A
 * java.util.logging handler collects the messages.
 */
package com.tordevel.dti.lib.chassis.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ResourcesTest {

    @Test
    void loggerConNombreYVersionDelManifestYTimestamp() {
        List<String> mensajes = new ArrayList<>();
        // The handler goes on the logger named after the owner class, which is the logger the
        // produced logger writes to.
        Logger.getLogger(ResourcesTest.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                mensajes.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });

        new Resources().produceSatelitalesLogger(ResourcesTest.class).info("hola");

        // The expected timestamp is converted to the system zone as LocalDateTime text, so the
        // test passes whatever the machine's time zone is.
        String local = ZonedDateTime.parse("2026-01-02T03:04:05Z").withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().toString();
        assertTrue(mensajes.get(0).contains("test-app 1.0-" + local), mensajes.get(0));
        // The prefix comes before the text, so the message must end with it.
        assertTrue(mensajes.get(0).endsWith("hola"));
    }
}
