/*
 * Exposes REST endpoints under /configuration that set the log level and drive CommonConfigSource:
 * add one key, replace whole app entries, delete the file, clear the cache, and list or delete
 * backups. Outcomes are reported through ErrorResponse bodies, where code 0 means success and 100
 * or 500 signal failure. Several failures are still sent with HTTP 200 and carry the error only in
 * that code. Only the replace endpoint also clears the cache, so other edits become visible after
 * a call to the reload endpoint.
 */
package com.tordevel.dti.lib.chassis.controllers;

import com.tordevel.dti.lib.chassis.config.CommonConfigSource;
import com.tordevel.dti.lib.chassis.models.ErrorResponse;
import com.tordevel.dti.lib.chassis.models.LogModel;
import com.tordevel.dti.lib.chassis.utils.Resources;
import com.tordevel.dti.lib.logger.SatelitalesLogger;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * API Rest para administrar la configuración y el nivel de log.
 */
@Path("/configuration")
@ApplicationScoped
public class ConfigurationController
{
    @Inject
    private SatelitalesLogger logger;

    /**
     * API Rest para poner nivel de logger.
     */
    @PUT
    @Path("/log")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setLogLevel(LogModel model)
    {
        try
        {
            // Success answers 204 with no body. An IllegalArgumentException from setLevel is
            // turned into a 304 response carrying the message.
            SatelitalesLogger.setLevel(model.getLevel());
            return Response.ok().status(Response.Status.NO_CONTENT).build();
        }
        catch (IllegalArgumentException error)
        {
            return Response.notModified(error.getMessage()).build();
        }
    }

    /**
     * Método para alterar la configuración a través del local file.Se sabe el nombre del archivo
     * por eso se piden 2 parametros Key y Value.
     * @return Response.
     */
    @PUT
    @Path("/config/{key}/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addToConfig(@PathParam("key") String key, @HeaderParam("value") String value, @HeaderParam("namespace") String namespace)
    {
        try
        {
            // Without a usable namespace header, the application name from Resources is used as
            // the app, and if that is also blank the request fails with 500.
            if (namespace == null || namespace.isBlank())
            {
                namespace = Resources.getAppName();

                if (namespace == null || namespace.isBlank())
                {
                    logger.error("Error al alterar la configuración el namespace no se pudo definir");
                    ErrorResponse er = new ErrorResponse(500, "Error al alterar la configuracion el namespace no se pudo definir");
                    return Response.serverError().entity(er).type(MediaType.APPLICATION_JSON).build();
                }
            }

            // Writes the file but leaves the cached values in place until /config/reload is
            // called.
            CommonConfigSource.addConfiguration(namespace, key, value);

            ErrorResponse er = new ErrorResponse(0, "Se altero la configuracion");
            return Response.ok(er, MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            logger.error("Error al alterar la configuración " + e.getMessage());
            ErrorResponse er = new ErrorResponse(500, "Error al alterar la configuracion " + e.getMessage());
            return Response.serverError().entity(er).type(MediaType.APPLICATION_JSON).build();
        }
    }


    /**
     * Api Rest para borrar el CCO-services.
     * @return Response.
     */
    @DELETE
    @Path("/config/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response destroyConfig()
    {
        try
        {
            boolean destroyed = CommonConfigSource.destroyConfiguration();
            ErrorResponse er;

            // A missing file or a failed delete is reported as code 100 with HTTP 200.
            if (destroyed)
            {
                er = new ErrorResponse(0, "Se borro la configuracion");
            }
            else
            {
                er = new ErrorResponse(100, "No se borro la configuración");
            }

            return Response.ok(er, MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            logger.error("Error al borrar la configuración " + e.getMessage());
            ErrorResponse er = new ErrorResponse(500, "Error al recargar la configuracion " + e.getMessage());
            return Response.serverError().entity(er).type(MediaType.APPLICATION_JSON).build();
        }
    }


    /**
     * Api Rest para recargar la configuración.
     * @return Response.
     */
    @GET
    @Path("/config/reload")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response reloadConfig()
    {
        try
        {
            // Only empties the cache, and the next configuration read reparses the file.
            boolean reloaded = CommonConfigSource.reloadConfiguration();
            ErrorResponse er;

            if (reloaded)
            {
                er = new ErrorResponse(0, "Se recargo la configuracion");

            }
            else
            {
                er = new ErrorResponse(100, "No se recargo la configuración");
            }

            return Response.ok(er, MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            logger.error("Error al recargar la configuración " + e.getMessage());
            ErrorResponse er = new ErrorResponse(500, "Error al recargar la configuracion " + e.getMessage());
            return Response.serverError().entity(er).type(MediaType.APPLICATION_JSON).build();
        }
    }


    /**
     * Api Rest para cambiar el CCO-Services.
     */
    @POST
    @Path("/file")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeConfiguration(String json)
    {
        ErrorResponse er = new ErrorResponse(0, "Configuracion Cambiada");
        // Not wrapped in try, so a parse or write failure propagates to the JAX-RS runtime. The
        // reload after it makes the new file visible on the next read.
        CommonConfigSource.changeConfiguration(json);
        CommonConfigSource.reloadConfiguration();
        return Response.ok(er).build();
    }

    /**
     * Método para listar los archivos de backups.
     * @return Response
     */
    @DELETE
    @Path("/backup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response listBackups()
    {
        // Returns only file names, not paths, and these names are what deleteBackup expects in its
        // fileName header.
        List<String> archivos  = CommonConfigSource.scrubBackups();
        return Response.ok(archivos).build();
    }

    /**
     * Método para borrar un archivo de backup.
     * @return Response
     */
    @DELETE
    @Path("/file")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBackup(@HeaderParam("fileName") String fileName)
    {
        ErrorResponse er = new ErrorResponse(0, "Backups depurado");
        boolean result  = CommonConfigSource.deleteBackup(fileName);

        // A rejected or failed delete is signaled by code 500 in the body while the HTTP status
        // stays 200.
        if (!result)
        {
            er = new ErrorResponse(500, "No se pudo borrar el backup " + fileName);
        }

        return Response.ok(er).build();
    }
}
