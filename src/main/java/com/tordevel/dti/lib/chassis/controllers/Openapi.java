/*
 * Serves META-INF/openapi.json from the classpath with a "basePath" member added. The base path
 * comes from the first segment of the request's base URI. When that cannot be found, it comes from
 * the Implementation-Title attribute in the MANIFEST.MF that sits beside openapi.json. The result
 * is always written as pretty-printed JSON.
 */
package com.tordevel.dti.lib.chassis.controllers;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Publico el openapi.json con el basePath de la aplicación.
 *
 */
@Path ("openapi")
public class Openapi
{
    @GET
    @Produces ({"text/vnd.yaml", MediaType.APPLICATION_JSON})
    public Response getOpenapi(@Context Request request, @Context HttpHeaders headers, @Context UriInfo uriInfo)
    {
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("META-INF/openapi.json");

        JsonReader jReader = Json.createReader(inputStream);
        JsonObject jObject = jReader.readObject();
        jReader.close();
        JsonObjectBuilder builder = Json.createObjectBuilder();
        String name = "";
        URL openapi = getClass().getClassLoader().getResource("META-INF/openapi.json");
        String path = openapi.toString();
        // Turns the resource URL of META-INF/openapi.json into the URL of META-INF/MANIFEST.MF in
        // the same location.
        path = path.replace("/openapi.json","/MANIFEST.MF");

        try
        {
            System.out.println( uriInfo.getBaseUri().getPath().split("/")[1]);
            // For example, base path "/myapp/api/" splits into "", "myapp" and "api", giving
            // "myapp". A path of "/" splits to an empty array, so indexing throws, name stays ""
            // and the manifest fallback runs.
            name = uriInfo.getBaseUri().getPath().split("/")[1];

        } catch (Exception e)
        {
            System.err.println("Error al buscar el name " + e.getMessage());
        }

        if (name.isEmpty())
        {
            try (InputStream manifestStream = new URL(path).openStream())
            {
                Manifest manifest = new Manifest(manifestStream);
                String attr = manifest.getMainAttributes().getValue("Implementation-Title");

                if (attr != null)
                {
                    name = attr;
                }
            }
            catch (IOException e)
            {
                System.err.println("Error al leer el manifest " + e.getMessage());
            }
        }

        // If both sources fail, basePath becomes "/".
        builder.add("basePath", Json.createValue("/" + name));

        // Copied after basePath, so an existing "basePath" in the source document replaces the
        // computed one, because add overwrites an existing name.
        jObject.entrySet().forEach(e -> builder.add(e.getKey(), e.getValue()));

        StringWriter sw = new StringWriter();
        Map<String, Object> properties = new HashMap<>(1);
        properties.put(JsonGenerator.PRETTY_PRINTING, true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(properties);
        JsonWriter jsonWriter = writerFactory.createWriter(sw);
        jsonWriter.writeObject(builder.build());
        jsonWriter.close();

        // The type is always JSON, even when the client asked for the YAML media type.
        return Response.ok(sw.toString(), MediaType.APPLICATION_JSON).build();
    }
}
