/*
 * Servlet filter for requests under /proxy/ that starts request timing and hands SatelitalesLogger
 * a pair of tokens before passing the request down the chain. A TRANSACTION-SE header, as
 * TransactionClientFilter sends it, is reused as the second token next to a fresh one. Without
 * that header, both tokens are fresh. Tokens come from buildToken, which wraps a random UUID in
 * ANSI colour codes whenever a Color bean can be resolved.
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
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.fusesource.jansi.Ansi;

@WebFilter(urlPatterns = "/proxy/*")
public class ServletFilter implements Filter {

    @Inject
    private Instance<Color> color;
    @Inject
    private TransactionDataContext dataContext;

    @Override

    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain)
            throws IOException, ServletException {
        // This runs before the chain so that the request-scoped context's destroy callback
        // measures time from this point.
        dataContext.init();
        String sessionHeader = null;
        if (request instanceof HttpServletRequest) {
            sessionHeader = ((HttpServletRequest) request).getHeader("TRANSACTION-SE");
        }
        if (sessionHeader != null) {
            // A token from buildToken begins with the ANSI escape character, which URL-encodes to
            // %1B, so only values that look encoded this way are decoded. Other header values are
            // used as received.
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
        chain.doFilter(request, response);
    }

    private String buildToken() {
        String result = UUID.randomUUID().toString();
        // If no Color bean resolves, the token is the bare UUID with no escape codes.
        if (color != null && !color.isUnsatisfied()) {
            return Ansi.ansi().fgRgb(color.get().getRed(), color.get().getGreen(), color.get().getBlue()).a(result).reset().toString();
        }
        return result;
    }
}
