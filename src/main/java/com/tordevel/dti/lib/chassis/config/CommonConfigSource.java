/*
 * Serves configuration values to MicroProfile Config from a JSON file under the server work
 * directory (falling back to the current directory) and offers static methods that edit, replace,
 * delete and back up that file. The file holds an array of objects, each with an "app" name and a
 * "properties" object. getProperties flattens it into "app.key" entries and caches the map in a
 * static field until reloadConfiguration clears it. Both write paths read the current array,
 * rebuild it, copy the old file to a timestamped sibling and then overwrite the file with
 * pretty-printed JSON. The static synchronized methods and getProperties lock the same class
 * monitor, so these edits and a cache fill never overlap.
 */
package com.tordevel.dti.lib.chassis.config;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParsingException;

import org.eclipse.microprofile.config.spi.ConfigSource;

public class CommonConfigSource implements ConfigSource
{
    /**
     * Resolved once at class load, so a later change to the system property does not move the
     * file.
     */
    private static String fileLocation = System.getProperty("jboss.server.workdir.dir", ".") + File.separator + "Conf" + File.separator + "cco-services.json";
    /**
     * Null means "not loaded yet". getProperties fills it and returns this same mutable map to
     * every caller until the next reload.
     */
    private static Map<String, String> loaded = null;

    /**
     * Recargo la configuración, se vuelve a leer del archivo en el próximo acceso.
     * @return siempre true.
     */
    public static synchronized boolean reloadConfiguration()
    {
        // Only drops the cache, and the file is reread lazily on the next getProperties call.
        loaded = null;
        return true;
    }

    /**
     * Destruyo la configuración borrando el archivo.
     * @return true si el archivo fue borrado.
     */
    public static synchronized boolean destroyConfiguration()
    {
        File propFile = new File(fileLocation);

        if (propFile.exists())
        {
            // Does not clear the cache, so values already loaded stay visible until
            // reloadConfiguration is called.
            return propFile.delete();
        }

        return false;
    }

    /**
     * Método para agregar el valor de app/llave/valor
     */
    public static synchronized boolean addConfiguration(String app, String key, String value)
    {
        File propFile = new File(fileLocation);
        // Creates an empty file when none exists, so the backup copy below always has a source.
        JsonArray original = getArrayFromFile(propFile);

        JsonArrayBuilder nuevo = Json.createArrayBuilder();

        // One-element array so the lambda can assign it. If several entries share the app name,
        // each overwrites the previous one, none of them is kept in the new array, and only the
        // last survives.
        JsonObject[] oApp = new JsonObject[1];

        original.forEach(entry ->
        {
            String name = entry.asJsonObject().getString("app");

            if (name.equals(app))
            {
                oApp[0] = entry.asJsonObject();
            }
            else
            {
                nuevo.add(entry);
            }
        });

        if (oApp[0] == null)
        {
            // An unknown app starts with an empty properties object.
            oApp[0] = Json.createObjectBuilder().add("app", app).add("properties", Json.createObjectBuilder()).build();
        }

        JsonObjectBuilder  properties = Json.createObjectBuilder(oApp[0].getJsonObject("properties"));
        // add replaces an existing key, so a repeated call updates the value. A null value makes
        // the builder throw NullPointerException.
        properties.add(key, value);

        try
        {
            // The updated app entry is appended after all other apps, so its position in the file
            // moves to the end.
            nuevo.add(Json.createObjectBuilder(oApp[0]).add("properties", properties));
            // The backup name is the config file name plus "." plus the current local date-time in
            // ISO form, which is the prefix pattern that scrubBackups and deleteBackup rely on.
            File backup = new File(propFile.getParentFile(), propFile.getName() + "." + LocalDateTime.now().toString());
            // If the copy fails, the IOException skips the write, leaving the original file
            // untouched.
            Files.copy(propFile, backup);
            try (JsonWriter writer = createWriterFactory().createWriter(new FileOutputStream(propFile)))
            {
                writer.writeArray(nuevo.build());
            }

        } catch (IOException e)
        {
            System.out.println("Error al escribir el json al archivo: " +  e.getMessage());
            throw new UncheckedIOException(e);
        }

        // The cache is not reset here, so getValue keeps the old value until reloadConfiguration
        // runs.
        return true;
    }

    /**
     * Creamos un json array a partir de un archivo.
     * @return JsonArray.
     */
    private static JsonArray getArrayFromFile(File propFile)
    {
        // Creation failures are only printed. readFile then fails too and returns "", which
        // becomes an empty array.
        if (!propFile.exists())
        {
            try
            {
                propFile.getParentFile().mkdirs();
                System.out.println("Creo el archivo: " + propFile.createNewFile());
            } catch (IOException e)
            {
                System.out.println("No pude crear el archivo: " + e.getMessage());
            }
        }

        String data = readFile(propFile);
        JsonArray original;

        if (data.isBlank())
        {
            original = Json.createArrayBuilder().build();
        }
        else
        {
            // Content that is not a JSON array makes readArray throw JsonParsingException, which
            // reaches the caller.
            original = Json.createReader(new StringReader(data)).readArray();
        }

        return original;
    }

    /**
     * Cambio la configuración reemplazando las aplicaciones que vienen en el JSON.
     */
    public static synchronized void changeConfiguration(String json)
    {
        // The input is parsed before the file is touched, so malformed input throws without
        // writing anything.
        JsonArray ja = Json.createReader(new StringReader(json)).readArray();

        File propFile = new File(fileLocation);
        JsonArray original =  getArrayFromFile(propFile);

        JsonArrayBuilder nuevo = Json.createArrayBuilder();

        Set<String> apps = getApps(ja);

        original.forEach(entry ->
        {
            String name = entry.asJsonObject().getString("app");

            // Every stored entry whose app appears in the input is dropped, whole. For example,
            // input with app "a" replaces all stored "a" entries and keeps "b" as is.
            if (!apps.contains(name))
            {
                nuevo.add(entry);
            }
        });

        // Input entries are appended unchanged, including any duplicates they contain.
        nuevo.addAll(Json.createArrayBuilder(ja));

        try
        {
            // Same backup-then-overwrite sequence as addConfiguration, and it also leaves the
            // cache for the caller to reset.
            File backup = new File(propFile.getParentFile(), propFile.getName() + "." + LocalDateTime.now().toString());
            Files.copy(propFile, backup);
            try (JsonWriter writer = createWriterFactory().createWriter(new FileOutputStream(propFile)))
            {
                writer.writeArray(nuevo.build());
            }

        } catch (IOException e)
        {
            System.out.println("Error al escribir el json al archivo: " +  e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Metodo para dejar el json de manera pretty.
     * @return JsonWriterFactory.
     */
    private static JsonWriterFactory createWriterFactory()
    {
        Map<String, Object> properties = new HashMap<>(1);
        properties.put(JsonGenerator.PRETTY_PRINTING, true);

        return Json.createWriterFactory(properties);
    }

    /**
     * Recorro el JsonArray y obtengo las aplicaciones que tiene.
     */
    private static Set<String> getApps(JsonArray ja)
    {
        Set<String> apps = new HashSet<>();

        ja.forEach(value ->
        {
            JsonObject jo = value.asJsonObject();
            // getString throws if an element lacks a string "app" member, which aborts
            // changeConfiguration before any write.
            apps.add(jo.getString("app"));
        });

        return apps;
    }

    @Override
    public int getOrdinal()
    {
        // Falls back to 200 when the key is absent. A non-numeric stored value makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(getProperties().getOrDefault("config_ordinal", "200"));
    }

    @Override
    public String getValue(String key)
    {
        return getProperties().get(key);
    }

    @Override
    public String getName()
    {
        return "Custom Config Source: file:" + fileLocation;
    }

    @Override
    public Map<String, String> getProperties()
    {
        // Same monitor as the static synchronized methods, so a load cannot interleave with a file
        // rewrite.
        synchronized (CommonConfigSource.class)
        {
            if (loaded != null)
            {
                return loaded;
            }

            Map<String, String> m = new HashMap<>();

            try
            {
                File propFile = new File(fileLocation);

                // A missing file, blank content or a parse error all yield an empty map, and that
                // empty map is cached like a real one.
                if(propFile.exists())
                {
                    String jsonData = readFile(propFile);

                    if (!jsonData.isBlank())
                    {
                        JsonArray array = Json.createReader(new StringReader(jsonData)).readArray();

                        array.forEach(app ->
                        {
                            JsonObject oApp = app.asJsonObject();
                            String name = oApp.getString("app");
                            JsonObject properties = oApp.getJsonObject("properties");
                            // Keys are "app.key". For example, app "svc" with
                            // {"url":"x","timeout":30} gives "svc.url"="x" and "svc.timeout"="30".
                            // Non-string values such as numbers or nested objects are stored as
                            // their JSON text.
                            properties.keySet().forEach(key -> m.put(name + "." + key, properties.get(key) instanceof JsonString ? properties.getString(key) : properties.get(key).toString()));
                        });
                    }
                }
            }
            catch (JsonParsingException e) {
                System.out.println("No pude cargar la configuración, el archivo no es parseable " + e.getMessage());
            }

            // Caching happens even after a JsonParsingException, so a broken file is not retried
            // until reloadConfiguration.
            loaded = m;
            return m;
        }
    }

    /**
     * Leo un archivo devuelvo un string con el contenido.
     * @return string.
     */
    private static String readFile(File file)
    {
        String result = "";

        try (BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8)))
        {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            // Lines are concatenated without separators. JSON parsing tolerates this because
            // whitespace between tokens is optional.
            while (line != null)
            {
                sb.append(line);
                line = br.readLine();
            }

            result = sb.toString();
        }
        catch (Exception e)
        {
            // Any read error is printed and swallowed, and callers receive "".
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Método para listar los backups de cco-services.
     */
    public static List<String> scrubBackups()
    {
        File propFile = new File(fileLocation);
        List<String> result = new ArrayList<>();

        if (propFile.exists())
        {
            File parent = propFile.getParentFile();
            // Matches siblings whose name starts with the config file name but differs from it,
            // which covers the timestamped backups made by the write methods.
            File[] toScrub = parent.listFiles(file -> file.getName().startsWith(propFile.getName()) && !file.getName().equals(propFile.getName()));

            for(File scrub : toScrub)
            {
                result.add(scrub.getName());
            }
        }

        return result;
    }

    /**
     * Método para borrar un backup de cco-services.
     * @return Boolean.
     */
    public static boolean deleteBackup(String fileName)
    {
        File propFile = new File(fileLocation);

        // Refuses to delete the live configuration file itself.
        if (fileName.strip().equals(propFile.getName()))
        {
            return false;
        }

        // Only names carrying the config file name as prefix are accepted, limiting deletion to
        // backup-style names.
        if (!fileName.strip().startsWith(propFile.getName()))
        {
            return false;
        }

        File backup = new File(propFile.getParentFile(), fileName);

        if (!backup.exists())
        {
            return false;
        }

        // Returns false when the file exists but cannot be deleted.
        return backup.delete();
    }

    @Override
    public Set<String> getPropertyNames()
    {
        return getProperties().keySet();
    }
}
