/*
 * Drives NStatHelper against a loopback ServerSocket that acts as the stat server: answer accepts
 * and reads each send, and param pulls single query values out of the captured request line. The
 * first test checks an event's request line and User-Agent. It then checks that each later event
 * carries the previous event's nt value as bt, even after the client is closed and replaced. The
 * second test builds an AceClient directly with a login cookie and checks only the first byte the
 * server receives.
 */
package com.linecorp.bravo.infra.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.linecorp.bravo.BravoApplication;
import com.nhncorp.nstatlog.ClientInfo;
import com.nhncorp.nstatlog.StatLogClientFactory;
import com.nhncorp.nstatlog.ace.AceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NStatHelperTest {

    @Test
    public void eventsAreSentAsAceGetsThatCarryTheLastEventTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // If a send never arrives, accept throws after ten seconds instead of hanging the
            // test.
            server.setSoTimeout(10000);
            String host = "127.0.0.1:" + server.getLocalPort();
            NStatHelper.setAceClient(new StatLogClientFactory(app, BravoApplication.APP_ID).createAceClient(host));

            NStatHelper.sendEvent("Main", "tab", "select", "doc 1");
            List<String> first = answer(server);
            // The first event in this test carries bt=-1, ni and np may be absent, and the value
            // "doc 1" arrives form-encoded as doc+1; the request line itself is the failure
            // message.
            assertTrue(first.get(0), first.get(0).matches("GET /m\\?sn=Main&t=nclick&app=YOUR_NSTAT_APP_ID(&ni=[^&]+)?"
                    + "&bt=-1&nt=\\d+&sr=\\d+x\\d+&ln=[^&]+&e_cat=tab&e_act=select&e_val=doc\\+1"
                    + "&wi=[01](&np=[^&]*)?&va=2\\.1\\.2 HTTP/1\\.1"));
            assertTrue(first.toString(), first.contains("User-Agent: aceApps (" + Build.VERSION.RELEASE + "; "
                    + Build.MODEL + "; " + BravoApplication.APP_ID + "; 1.0.0)"));

            // the previous event's time goes out as bt, also after the client is closed and made anew
            NStatHelper.sendEvent("Main", "tab", "shoot");
            List<String> second = answer(server);
            // The times chain: if the first line had nt=1000, the second must carry bt=1000.
            assertEquals(param(first, "nt"), param(second, "bt"));
            NStatHelper.close();
            NStatHelper.setAceClient(new StatLogClientFactory(app, BravoApplication.APP_ID).createAceClient("http://" + host));
            // The app-start event goes out under the screen name Application, checked below, and
            // still continues the bt chain.
            NStatHelper.sendAppStartEventBravoApp();
            List<String> third = answer(server);
            assertEquals(param(second, "nt"), param(third, "bt"));
            assertEquals("Application", param(third, "sn"));
        }
    }

    @Test
    public void aClientWithTheLoginCookieSendsOverTlsWhenTheHostHasNoScheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            AceClient client = new AceClient(app, "127.0.0.1:" + server.getLocalPort(),
                    new ClientInfo(app, BravoApplication.APP_ID), Executors.newSingleThreadExecutor(), true);
            // The cookie repository answers with a session cookie, and the host is given without a
            // scheme.
            client.setCookieRepository(() -> "NID_SES=session");
            client.site("Main");
            // The socket is read before any reply; 0x16 is the TLS record type for a handshake, so
            // a plain-text GET fails this check.
            try (Socket socket = server.accept()) {
                assertEquals("a TLS handshake, not a plain GET", 0x16, socket.getInputStream().read());
            }
        }
    }

    /** Reads one request's head and answers it. */
    private static List<String> answer(ServerSocket server) throws Exception {
        try (Socket socket = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            List<String> head = new ArrayList<String>();
            // Reading stops at the blank line that ends the header block, or at end of stream; any
            // body is left unread, and element 0 is the request line.
            for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
                head.add(line);
            }
            // The 204 with Connection: close ends the exchange, so the next send needs a new
            // connection for the next answer call to accept.
            socket.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            return head;
        }
    }

    private static String param(List<String> head, String name) {
        // The value runs up to the next & or the space before HTTP/1.1: for "GET
        // /m?sn=Main&t=nclick HTTP/1.1" and name t, group 1 is nclick. A missing parameter fails
        // with the request line as the message.
        Matcher matcher = Pattern.compile("[?&]" + name + "=([^& ]*)").matcher(head.get(0));
        assertTrue(head.get(0), matcher.find());
        return matcher.group(1);
    }
}
