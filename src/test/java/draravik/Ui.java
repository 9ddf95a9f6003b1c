package draravik;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the programs' windows in tests, as a user would. */
final class Ui {
    private Ui() {
    }

    /** Runs a program's main and returns its frame once it shows. */
    static <T extends Window> T start(Class<T> type, Runnable main) {
        // main runs on the calling thread. The frame is then found among the showing windows by
        // its type.
        main.run();
        waitFor(() -> showing(type) != null, 20);
        return showing(type);
    }

    private static <T extends Window> T showing(Class<T> type) {
        // A disposed window no longer shows, so a frame left open by an earlier test could be
        // returned here.
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // Searches depth-first in component order and returns the first match, or null.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button with this text, later on the EDT, as the handlers may open modal dialogs. */
    static void click(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        // A missing button makes this throw NullPointerException. A disabled one is waited for up
        // to 30 s.
        waitFor(button::isEnabled, 30);
        // invokeLater keeps a modal dialog opened by the handler from blocking the test thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Closes the window's serial port where it shows one open, then disposes the window. */
    static void close(Window frame) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton close = find(frame, AbstractButton.class, b -> "关闭串口".equals(b.getText()));
            if (close != null) {
                close.doClick();
            }
            frame.dispose();
        });
    }

    /** Picks the device stand-in's port and clicks 打开串口, then pauses as a user would, so that the
     * port's data listener, which reads the replies, is going before the next click. */
    static void openPort(Container frame) throws Exception {
        select(frame, Stubs.PORT);
        click(frame, "打开串口");
        Thread.sleep(1000);
    }

    /** Selects, in whichever list holds it, the first item that starts with this text. */
    static void select(Container root, String prefix) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // If no list holds the item, combo is null, and invokeAndWait throws
            // InvocationTargetException.
            JComboBox<?> combo = find(root, JComboBox.class, c -> indexOf(c, prefix) >= 0);
            combo.setSelectedIndex(indexOf(combo, prefix));
        });
    }

    private static int indexOf(JComboBox<?> combo, String prefix) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            // String.valueOf lets a null item compare as "null".
            if (String.valueOf(combo.getItemAt(i)).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a message dialog, presses its OK and returns its message. */
    static String dialog(long seconds) {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // The first showing dialog that holds an option pane is taken.
                    pane[0] = find(window, JOptionPane.class, p -> true);
                    if (pane[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        }, seconds);
        // Setting the value closes the pane's dialog as pressing OK does.
        SwingUtilities.invokeLater(() -> pane[0].setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !pane[0].isShowing(), 5);
        return String.valueOf(pane[0].getMessage());
    }

    static void waitFor(BooleanSupplier condition, long seconds) {
        // Uses the wall clock. The condition is polled every 50 ms from the test thread, not the
        // EDT.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not reached within " + seconds + " s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }
}
