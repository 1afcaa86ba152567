/*
 * Unit tests for the request, servlet and client filters, with the logger and
 * TransactionDataContext mocked and injected. The incoming filters rename the current thread so
 * that it ends with "<sessionId> <token>", and the helper reads those two parts back from the
 * thread name. The client filter sends the thread's id in the TRANSACTION-SE header,
 * percent-encoded.
 */
package com.tordevel.dti.lib.chassis.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.tordevel.dti.lib.logger.SatelitalesLogger;

import java.net.URI;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

class FiltersTest {

    @Mock
    private SatelitalesLogger logger;
    @Mock
    private TransactionDataContext dataContext;
    @InjectMocks
    private TransactionRequestFilter requestFilter;
    @InjectMocks
    private ServletFilter servletFilter;

    @BeforeEach
    void init() {
        MockitoAnnotations.openMocks(this);
    }

    /**
     * Passing null leaves the TRANSACTION-SE header out, so the filter has to make up a token
     * itself.
     */
    private String[] filtrar(String header) throws Exception {
        ContainerRequestContext ctx = mock(ContainerRequestContext.class, RETURNS_DEEP_STUBS);
        MultivaluedHashMap<String, String> headers = new MultivaluedHashMap<>();
        if (header != null) {
            headers.add("TRANSACTION-SE", header);
        }
        when(ctx.getHeaders()).thenReturn(headers);
        // The method is given in lower case, as a caller might send it.
        when(ctx.getMethod()).thenReturn("get");
        requestFilter.filter(ctx);
        String[] partes = Thread.currentThread().getName().split(" ");
        // The part before the last space must be the id the logger keeps for this thread.
        assertEquals(SatelitalesLogger.getSessionId(), partes[partes.length - 2]);
        return new String[] {partes[partes.length - 2], partes[partes.length - 1]};
    }

    @Test
    void requestFilterTomaElTokenDelHeader() throws Exception {
        String[] tokens = filtrar("token-del-llamador");
        // fromString throws if the id is not a UUID, so this line is itself the assertion.
        UUID.fromString(tokens[0]);
        assertEquals("token-del-llamador", tokens[1]);

        String id = tokens[0];
        // Each request gets a new id, and the percent-encoded header is decoded, so %1B%5B becomes
        // ESC and [.
        tokens = filtrar("%1B%5B31mcolor");
        assertNotEquals(id, tokens[0]);
        assertEquals("\u001B[31mcolor", tokens[1]);

        // With no header, the token is a second generated UUID, different from the id.
        tokens = filtrar(null);
        UUID.fromString(tokens[0]);
        UUID.fromString(tokens[1]);
        assertNotEquals(tokens[0], tokens[1]);
    }

    @Test
    void servletFilterTomaElTokenDelHeader() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("TRANSACTION-SE")).thenReturn("%1B%5B31mcolor");
        servletFilter.doFilter(request, null, mock(FilterChain.class));
        // The thread name must end with the id followed by the decoded token.
        assertTrue(Thread.currentThread().getName().endsWith(SatelitalesLogger.getSessionId() + " \u001B[31mcolor"));
    }

    @Test
    void clientFilterEnviaElIdSoloSiElHiloTiene() throws Exception {
        ClientRequestContext ctx = mock(ClientRequestContext.class);
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        when(ctx.getUri()).thenReturn(URI.create("http://sso.example/token"));
        when(ctx.getHeaders()).thenReturn(headers);

        // A new thread has no session id, because the id is held per thread, so nothing may be
        // added to the headers.
        Thread sinId = new Thread(() -> {
            try {
                new TransactionClientFilter().filter(ctx);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sinId.start();
        sinId.join();
        assertFalse(headers.containsKey("TRANSACTION-SE"));

        // Once this thread has an id, it is sent encoded, with ESC as %1B and [ as %5B.
        SatelitalesLogger.addTokensIdInThreadName("\u001B[32mid", "token");
        new TransactionClientFilter().filter(ctx);
        assertEquals("%1B%5B32mid", headers.getFirst("TRANSACTION-SE"));
    }
}
