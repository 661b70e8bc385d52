/*
 * Drives the debug screen against a real TCP peer on loopback: a separate device process in the
 * first test, a ServerSocket inside the test in the second, and a port with no listener in the
 * third. Results are read only from the screen's message text, by waiting for expected lines and
 * by counting send reports.
 */
package com.example.xczczdy;

import static com.example.xczczdy.Screens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Job 6: the debug screen and the tester device, played by the stand-in in stubs/ on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
    private static final String LOOPBACK = "127.1.1.1";

    /**
     * Saves the loopback host and the given port through the main screen's settings, then opens
     * the debug screen from the main screen, so both values reach BdActivity as intent extras.
     */
    private BdActivity openDebug(int port) throws Exception {
        MainActivity main = loggedIn();
        MainScreenTest.saveSettings(main, LOOPBACK, String.valueOf(port), "120", 0);
        click(main, R.id.mainBtnBd);
        return next(main);
    }

    /**
     * Binding to port 0 lets the system pick a free port, and the socket is closed on leaving the
     * try. The port is then free but has no listener, which connectionErrorIsShown relies on.
     */
    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            return probe.getLocalPort();
        }
    }

    @Test
    public void commandsReachTheStandInDevice() throws Exception {
        int port = freePort();
        // Runs the device source file with the same JDK's java launcher and passes it the port.
        // Its stderr is merged into the stdout read below.
        Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/TesterDevice.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
            // The first line must start with "listening", so the screen connects only once the
            // device is ready.
            assertTrue(out.readLine().startsWith("listening"));
            StringBuffer printed = new StringBuffer();
            // The rest of the device output is copied on its own thread into a StringBuffer.
            // StringBuffer is synchronized, so await can read it while lines are still being
            // appended.
            new Thread(() -> out.lines().forEach(line -> printed.append(line).append('\n'))).start();
            BdActivity bd = openDebug(port);
            await(() -> text(bd, R.id.bdTvMsg).contains("连接驻车仪成功！"));
            int[] buttons = {R.id.bdBtnNlTd, R.id.bdBtnQyltd, R.id.bdBtnFwtd, R.id.bdBtnQysj,
                    R.id.bdBtnFwsj, R.id.bdBtnBd, R.id.bdBtnSave};
            // Expected printed bytes, one entry per button in the same order. Matching the string
            // plus "\n" stops it from matching the start of a longer line.
            String[] bytes = {"02 2A 03 01 01 01 00 03", "02 2A 03 03 05 01 00 03", "02 2A 03 03 07 02 00 03",
                    "02 2A 04 04 0F EA 60 00 03", "02 2A 04 04 11 EA 60 00 03", "02 2A 03 01 03 E8 05 03",
                    "02 31 00 CD 03"};
            for (int i = 0; i < buttons.length; i++) {
                click(bd, buttons[i]);
                String sent = bytes[i];
                await(() -> printed.toString().contains(sent + "\n"));
            }
            // After all seven clicks, the screen must report exactly seven successful sends.
            await(() -> sent(bd) == buttons.length);
        } finally {
            device.destroy();
        }
    }

    /** How many sends the screen has reported. */
    private static int sent(BdActivity bd) {
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n+1 parts.
        // For example, text ending in two success messages splits into three parts, and the method
        // returns 2.
        return text(bd, R.id.bdTvMsg).split("发送数据成功！", -1).length - 1;
    }

    /** Presses a command button; once the screen says it was sent, the device answers. */
    private static void answer(BdActivity bd, Socket device, int button, byte[] reply) throws Exception {
        // The count is taken before the click, and the reply is written only after the count
        // rises, so the answer always follows a command that was actually sent.
        int before = sent(bd);
        click(bd, button);
        await(() -> sent(bd) > before);
        device.getOutputStream().write(reply);
    }

    @Test
    public void deviceAnswersAreShown() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            BdActivity bd = openDebug(server.getLocalPort());
            try (Socket device = server.accept()) {
                await(() -> text(bd, R.id.bdTvMsg).contains("连接驻车仪成功！"));
                answer(bd, device, R.id.bdBtnNlTd, new byte[]{0x06, 0x2A, 0x2A, 0x00, 0x2A});
                await(() -> text(bd, R.id.bdTvMsg).contains("设置参数成功"));
                // 标定's answer first comes cut short, then whole.
                answer(bd, device, R.id.bdBtnBd, new byte[]{0x02, 0x0A, 0x03, 0x00, 0x00});
                // The pause gives the five-byte piece time to be read on its own before the full
                // six-byte frame arrives.
                Thread.sleep(200);
                device.getOutputStream().write(new byte[]{0x02, 0x0A, 0x03, 0x00, 0x00, 0x03});
                await(() -> text(bd, R.id.bdTvMsg).contains("标定成功"));
            }
        }
    }

    @Test
    public void connectionErrorIsShown() throws Exception {
        BdActivity bd = openDebug(freePort());
        // With no listener the connect fails and the exception name appears. A later 保存 must give
        // the not-connected message, and no connected line may ever show.
        await(() -> text(bd, R.id.bdTvMsg).contains("ConnectException"));
        click(bd, R.id.bdBtnSave);
        await(() -> text(bd, R.id.bdTvMsg).contains("当前未连接或连接已断开，请重新连接后再发送数据！"));
        assertFalse(text(bd, R.id.bdTvMsg).contains("连接驻车仪成功！"));
    }
}
