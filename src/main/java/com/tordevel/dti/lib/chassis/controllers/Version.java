/*
 * Answers GET /version with the application's manifest. The manifest is found by rewriting the
 * classpath URL of META-INF/openapi.json to point at MANIFEST.MF in the same directory, and its
 * Build-Commit attribute is logged when present.
 */
package com.tordevel.dti.lib.chassis.controllers;

import com.tordevel.dti.lib.logger.SatelitalesLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Publico el MANIFEST anotation.
 *
 */
@Path("version")
public class Version
{
    @Inject
    private SatelitalesLogger logger;

    @GET
    @Produces({"text/vnd.yaml", MediaType.APPLICATION_JSON})
    public Response getVersion(@Context Request request, @Context HttpHeaders headers)
    {
        // Relies on openapi.json being on the classpath. Its location decides which manifest is
        // read.
        URL openapi = getClass().getClassLoader().getResource("META-INF/openapi.json");
        String path = openapi.toString();
        path = path.replace("/openapi.json","/MANIFEST.MF");

        try (InputStream manifestStream = new URL(path).openStream())
        {
            Manifest manifest = new Manifest(manifestStream);

            String attr = manifest.getMainAttributes().getValue("Build-Commit");

            if (attr != null)
            {
                logger.info(attr);
            }

            // The Manifest object itself is the entity, so its JSON form depends on the JSON
            // provider in use.
            return Response.ok(manifest, MediaType.APPLICATION_JSON).build();
        }
        catch (IOException e)
        {
            logger.error( "Error al leer el manifest " + e.getMessage());
        }

        // Reached only after an IOException, and it answers 500 with a plain message.
        return Response.serverError().entity("Error al leer el manifest").build();
    }
}
