/*
 * Checks under Robolectric that the socket service is declared in the manifest and that its binder
 * delivers text to a local TCP peer. The test binds the service, connects it to a loopback server
 * socket, then resends until bytes arrive and decodes the first line.
 */
package com.example.xczczdy;

import static com.example.xczczdy.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Job 10: the socket service's binder connects and sends text lines in GB2312. */
@RunWith(RobolectricTestRunner.class)
public class ScoketServiceTest {

    @Test
    public void binderSendsLinesInGb2312() throws Exception {
        Intent intent = new Intent(app(), ScoketService.class);
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        assertNotNull("ScoketService is not in the manifest", info);
        // The cast fails the test if onBind returns a different binder type.
        ScoketService.SocketBinder binder =
                (ScoketService.SocketBinder) Robolectric.setupService(ScoketService.class).onBind(intent);
        // Port 0 lets the system pick a free port, and the backlog of 1 admits the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            binder.send("驻车制动检测"); // before any connect: nothing is sent
            binder.connectServer(server.getInetAddress().getHostAddress(), server.getLocalPort());
            try (Socket peer = server.accept()) {
                // Resends every 10 ms until the peer has bytes waiting; the loop has no time limit
                // of its own.
                while (peer.getInputStream().available() == 0) {
                    binder.send("驻车制动检测");
                    Thread.sleep(10);
                }
                // readLine takes only the first line, so extra copies from the resend loop don't
                // affect the check.
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "GB2312"));
                assertEquals("驻车制动检测", in.readLine());
            }
        }
    }
}
