/*
 * Checks that PrintDemo, with TestPrinter picked and 打印 clicked, prints exactly one page whose QR
 * code reads hello; the pause after the first page lets any extra page arrive before the count is
 * checked.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class PrintDemoTest {

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void printsQrCodeOfHello() throws Exception {
        TestPrinter printer = TestPrinter.INSTANCE;
        printer.pages.clear();
        PrintDemo frame = Ui.start(PrintDemo.class, () -> PrintDemo.main(new String[0]));
        try {
            Ui.select(frame, TestPrinter.NAME);
            Ui.click(frame, "打印");
            Ui.waitFor(() -> !printer.pages.isEmpty(), 20);
            Thread.sleep(500);
            assertEquals(1, printer.pages.size());
            assertEquals("hello", TestPrinter.decode(printer.pages.get(0)));
        } finally {
            frame.dispose();
        }
    }
}
