/*
 * JAX-RS counterpart of ServletFilter for every incoming resource request. It starts request
 * timing, then reuses the TRANSACTION-SE header as SatelitalesLogger's second token, or uses two
 * fresh tokens when the header is missing. Afterwards it logs the HTTP verb and absolute request
 * path through the injected logger.
 */
package com.tordevel.dti.lib.chassis.filters;

import com.tordevel.dti.lib.chassis.utils.Color;
import com.tordevel.dti.lib.logger.SatelitalesLogger;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.UUID;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.fusesource.jansi.Ansi;

@Provider
public class TransactionRequestFilter implements ContainerRequestFilter {

    @Inject
    private SatelitalesLogger logger;
    @Inject
    private Instance<Color> color;
    @Inject
    private TransactionDataContext dataContext;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        dataContext.init();
        String sessionHeader = requestContext.getHeaders().getFirst("TRANSACTION-SE");
        if (sessionHeader != null) {
            // Colour-coded tokens start with the escape character, which is %1B once URL-encoded,
            // so only those values are decoded.
            if (sessionHeader.startsWith("%1B")) {
                // Se encuentra encodeado
                sessionHeader = URLDecoder.decode(sessionHeader, Charset.defaultCharset());
            }
            SatelitalesLogger.addTokensIdInThreadName(buildToken(), sessionHeader);
        } else {
            String sessionId = buildToken();
            String sessionToken = buildToken();
            SatelitalesLogger.addTokensIdInThreadName(sessionId, sessionToken);
        }

        String httpVerb = requestContext.getMethod();
        // The verb is upper-cased, so a request to /x appears as [GET] followed by its absolute
        // URI.
        logger.info(String.format("Se ejecutó el filtro: [%s] - %s", httpVerb.toUpperCase(), requestContext.getUriInfo().getAbsolutePath()));
    }

    private String buildToken() {
        String result = UUID.randomUUID().toString();
        if (color != null && !color.isUnsatisfied()) {
            return Ansi.ansi().fgRgb(color.get().getRed(), color.get().getGreen(), color.get().getBlue()).a(result).reset().toString();
        }
        return result;
    }
}
