/*
 * End-to-end tests of HubForm's Print button, run with the device and warehousing server
 * processes. One click reads the device, registers it and prints labels, and the Output text is
 * taken once the program logs that the port closed. The tests then check the printed QR text, or
 * that a refused registration prints nothing.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.print.PrintServiceLookup;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class HubFormTest {
    private final TestPrinter printer = TestPrinter.INSTANCE;
    private final List<Process> stubs = new ArrayList<>();
    private HubForm frame;

    @AfterEach
    void stop() throws Exception {
        Ui.close(frame);
        for (Process process : stubs) {
            Stubs.stop(process);
        }
    }

    /** Starts HubForm against the stand-ins, clicks Print and returns the Output text once the port is closed. */
    String print(String fields) throws Exception {
        // No printer is selected in this window, so pages can reach TestPrinter only when it is
        // the default service; otherwise the test stops here.
        assertSame(printer, PrintServiceLookup.lookupDefaultPrintService(), "the test printer must be the default one");
        printer.pages.clear();
        stubs.add(Stubs.device(fields));
        stubs.add(Stubs.server());
        frame = Ui.start(HubForm.class, () -> HubForm.main(new String[0]));
        Ui.select(frame, Stubs.PORT);
        Ui.click(frame, "Print");
        JTextArea output = Ui.find(frame, JTextArea.class, a -> true);
        // Serial port closed ends the whole Print run, so Output is complete once it appears.
        Ui.waitFor(() -> output.getText().contains("Serial port closed"), 30);
        return output.getText();
    }

    @Test
    void registersTheDeviceAndPrintsHubqtyLabels() throws Exception {
        String output = print(Stubs.FIELDS);
        // The serial is the first word after Device serial:, e.g. SB000000001 from the first
        // registration on a fresh server process.
        String serial = output.substring(output.indexOf("Device serial: ") + "Device serial: ".length()).split(" ")[0];
        assertTrue(serial.startsWith("SB"), output);
        // app.ini: hubqty=1
        assertEquals(1, printer.pages.size());
        // For SB000000001, the expected text is SB000000001|MU0A1B2C3D|AA:BBQRv1.0.
        assertEquals(serial + "|MU0A1B2C3D|AA:BBQRv1.0", TestPrinter.decode(printer.pages.get(0)));
    }

    @Test
    void printsNothingWhenTheServerRefuses() throws Exception {
        String output = print("MU|UN1001|HW1.0|SW2.1|BTAA:BB|CF3");
        // The server's rescode 400 answer for the empty mu shows up in the log, and no label may
        // follow.
        assertTrue(output.contains("Device registration failed: {\"rescode\":400"), output);
        assertEquals(0, printer.pages.size());
    }
}
