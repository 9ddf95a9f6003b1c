/*
 * End-to-end tests of Demo1. Each test starts the serial device process and, where asked, the
 * warehousing server process, then launches the window, opens the port, clicks 设备入库 and checks the
 * message dialog that follows. The success tests then pick TestPrinter and check the printed QR
 * text. The nested ErrorPaths tests check the messages for a reply without MU, a refused empty MU
 * and an unreachable server. Every process a test starts goes into stubs, so the shared @AfterEach
 * stops it and closes the window even when the test fails.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson2.JSONObject;

/**
 * Bounds every test, the nested ones included, at 90 s, so a dialog that never shows fails the run
 * instead of blocking it.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class Demo1Test {
    /**
     * Processes started by the current test; cleared only with the instance, as JUnit makes one
     * per test.
     */
    private final List<Process> stubs = new ArrayList<>();
    private Demo1 frame;

    @AfterEach
    void stop() throws Exception {
        if (frame != null) {
            Ui.close(frame);
        }
        for (Process process : stubs) {
            Stubs.stop(process);
        }
    }

    /** Starts Demo1 against the stand-ins, opens the port, clicks 设备入库 and returns the dialog's message. */
    String warehouse(String fields, boolean server) throws Exception {
        stubs.add(Stubs.device(fields));
        if (server) {
            stubs.add(Stubs.server());
        } else {
            // Nothing listens on a port that was free a moment ago, so the request cannot connect
            // and the program must report 请求超时.
            System.setProperty("warehousing.url", "http://127.0.0.1:" + Stubs.freePort() + "/api/equipment/warehousing");
        }
        frame = Ui.start(Demo1.class, () -> Demo1.main(new String[0]));
        Ui.openPort(frame);
        Ui.click(frame, "设备入库");
        return Ui.dialog(30);
    }

    String log() {
        return Ui.find(frame, JTextArea.class, a -> true).getText();
    }

    @Test
    void registersTheDeviceAndPrintsItsLabel() throws Exception {
        TestPrinter printer = TestPrinter.INSTANCE;
        printer.pages.clear();
        assertEquals("入库成功！请打印二维码", warehouse(Stubs.FIELDS, true));
        // The server's JSON answer is the first line after 入库返回数据： in the log; its data.deviceId
        // must open the printed label.
        String reply = log().substring(log().indexOf("入库返回数据：") + "入库返回数据：".length()).lines().findFirst().get();
        String deviceId = JSONObject.parseObject(reply).getJSONObject("data").getString("deviceId");

        Ui.select(frame, TestPrinter.NAME);
        Ui.click(frame, "打印二维码");
        Ui.waitFor(() -> !printer.pages.isEmpty(), 20);
        // Leaves time for a second page, were one printed, before the count is checked.
        Thread.sleep(500);
        assertEquals(1, printer.pages.size());
        // With a fresh server process, the first registration gives deviceId SB000000001, so the
        // label reads SB000000001|0A1B2C3D||1.0.
        assertEquals(deviceId + "|0A1B2C3D||1.0", TestPrinter.decode(printer.pages.get(0)));
    }

    @Test
    void cancelledPrintDialogPrintsNothing() throws Exception {
        TestPrinter printer = TestPrinter.INSTANCE;
        printer.pages.clear();
        assertEquals("入库成功！请打印二维码", warehouse(Stubs.FIELDS, true));
        Ui.select(frame, TestPrinter.NAME);
        Ui.click(frame, "显示打印对话框");
        Ui.click(frame, "打印二维码");

        // Any showing Dialog counts as the print dialog; the last one Window.getWindows() lists
        // wins.
        Dialog[] print = new Dialog[1];
        Ui.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing()) {
                    print[0] = (Dialog) window;
                }
            }
            return print[0] != null;
        }, 10);
        // Closing the dialog as a window close must make the program log 用户取消打印 and print nothing.
        SwingUtilities.invokeLater(() ->
                print[0].dispatchEvent(new WindowEvent(print[0], WindowEvent.WINDOW_CLOSING)));
        Ui.waitFor(() -> log().contains("用户取消打印"), 10);
        assertEquals(0, printer.pages.size());
    }

    @Nested
    class ErrorPaths {
        @AfterEach
        void sendIsEnabledAgain() {
            AbstractButton send = Ui.find(frame, AbstractButton.class, b -> b.getText().equals("设备入库"));
            Ui.waitFor(send::isEnabled, 5);
        }

        @Test
        void replyWithoutMu() throws Exception {
            // The reply lacks the MU field, which must give the device-info failure message rather
            // than a server one.
            assertEquals("获取设备信息失败，请重试", warehouse("UN1001|HW1.0|SW2.1|BTAA:BB|CF3", true));
        }

        @Test
        void serverRefusesAnEmptyMu() throws Exception {
            // An MU field with nothing after it reaches the server as an empty mu, which the
            // server answers with rescode 400.
            assertEquals("入库失败，请稍后重试", warehouse("MU|UN1001|HW1.0|SW2.1|BTAA:BB|CF3", true));
        }

        @Test
        void noServer() throws Exception {
            assertEquals("请求超时，请检查网络是否正常！", warehouse(Stubs.FIELDS, false));
        }
    }
}
