/*
 * Client-side filter that runs on outgoing REST calls. It prints the target URI to standard
 * output, or fixed text for any URI containing sso.example. It then attaches SatelitalesLogger's
 * session id as a URL-encoded TRANSACTION-SE header, which the receiving filters read and decode.
 */
package com.tordevel.dti.lib.chassis.filters;

import com.tordevel.dti.lib.logger.SatelitalesLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class TransactionClientFilter implements ClientRequestFilter {

    public void filter(ClientRequestContext requestContext) throws IOException {
        String uri = requestContext.getUri().toString();
        if(uri.contains("sso.example")) {
            uri = "Solicito token a SSO.";
        }
        System.out.println("TransactionClientFilter -- " + uri);
        String sessionId = SatelitalesLogger.getSessionId();
        // With no session id, the header is left off, and the receiver then makes fresh tokens.
        if (sessionId != null) {
            requestContext.getHeaders().add("TRANSACTION-SE", URLEncoder.encode(sessionId, Charset.defaultCharset()));
        }
    }

}
