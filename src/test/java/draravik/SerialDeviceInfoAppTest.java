/*
 * Tests SerialDeviceInfoApp against the device process, with a fresh process and window for each
 * test. Reading the device must log its reply in two forms, and a second read must log only its
 * own reply. A baud rate that is not a number must be refused with a dialog and leave the port
 * closed.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class SerialDeviceInfoAppTest {
    private Process device;
    private SerialDeviceInfoApp frame;

    @BeforeEach
    void start() throws Exception {
        device = Stubs.device(Stubs.FIELDS);
        frame = Ui.start(SerialDeviceInfoApp.class, () -> SerialDeviceInfoApp.main(new String[0]));
    }

    @AfterEach
    void stop() throws Exception {
        Ui.close(frame);
        Stubs.stop(device);
    }

    @Test
    void logsTheDevicesReply() throws Exception {
        Ui.openPort(frame);
        Ui.click(frame, "获取设备信息");
        JTextArea log = Ui.find(frame, JTextArea.class, a -> true);
        // -----reslut2=== is matched exactly as the program logs it.
        Ui.waitFor(() -> log.getText().contains("-----reslut2===" + Stubs.REPLY), 30);
        // done() reports the worker's own response, which it reads from the port.
        Ui.waitFor(() -> log.getText().contains("] 响应: " + Stubs.REPLY), 30);

        // A second read logs only its own reply.
        Ui.click(frame, "获取设备信息");
        // Limit -1 keeps a trailing empty part, so two occurrences always give 3 parts, even when
        // the log ends right after the second prefix.
        Ui.waitFor(() -> log.getText().split("-----reslut2===", -1).length == 3, 30);
        // The text from the last prefix on must start with one whole reply line, with no data from
        // the first read mixed in.
        String last = log.getText().substring(log.getText().lastIndexOf("-----reslut2==="));
        assertEquals("-----reslut2===" + Stubs.REPLY, last.lines().findFirst().get());
    }

    @Test
    void refusesABaudRateThatIsNoNumber() throws Exception {
        Ui.select(frame, Stubs.PORT);
        // The only JTextField is taken as the baud-rate field; setText finishes on the EDT before
        // the click is queued.
        SwingUtilities.invokeAndWait(() -> Ui.find(frame, JTextField.class, f -> true).setText("abc"));
        Ui.click(frame, "打开串口");
        assertEquals("波特率格式错误", Ui.dialog(10));
        // 关闭串口 exists only while a port is open, so find returning null shows the port stayed
        // closed.
        assertNull(Ui.find(frame, AbstractButton.class, b -> b.getText().equals("关闭串口")));
        assertFalse(Ui.find(frame, AbstractButton.class, b -> b.getText().equals("获取设备信息")).isEnabled());
    }

}
