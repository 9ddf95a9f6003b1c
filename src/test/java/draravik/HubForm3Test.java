/*
 * Checks that HubForm3 reads the device once when the port opens and again when 获取设备信息 is clicked,
 * waiting for each reply under its own log prefix; the window and the device process are released
 * in finally.
 */
package draravik;

import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class HubForm3Test {

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void readsTheDeviceOnOpeningAndOnRequest() throws Exception {
        Process device = Stubs.device(Stubs.FIELDS);
        HubForm3 frame = Ui.start(HubForm3.class, () -> HubForm3.main(new String[0]));
        try {
            JTextArea log = Ui.find(frame, JTextArea.class, a -> true);
            Ui.openPort(frame);
            Ui.waitFor(() -> log.getText().contains("收到响应：" + Stubs.REPLY), 10);

            Ui.click(frame, "获取设备信息");
            Ui.waitFor(() -> log.getText().contains("✅ 响应: " + Stubs.REPLY), 20);
        } finally {
            Ui.close(frame);
            Stubs.stop(device);
        }
    }
}
