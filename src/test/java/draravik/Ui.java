package draravik;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the programs' windows in tests, as a user would. */
final class Ui {
    private Ui() {
    }

    /** Runs a program's main and returns its frame once it shows. */
    static <T extends Window> T start(Class<T> type, Runnable main) {
        main.run();
        waitFor(() -> showing(type) != null, 20);
        return showing(type);
    }

    private static <T extends Window> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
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
        waitFor(button::isEnabled, 30);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a message or confirm dialog, answers it with the given option and returns its message. */
    static String answer(int option, long seconds) {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    pane[0] = find((JDialog) window, JOptionPane.class, p -> true);
                    if (pane[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        }, seconds);
        SwingUtilities.invokeLater(() -> pane[0].setValue(option));
        waitFor(() -> !pane[0].isShowing(), 5);
        return String.valueOf(pane[0].getMessage());
    }

    static String dialog(long seconds) {
        return answer(JOptionPane.OK_OPTION, seconds);
    }

    static void waitFor(BooleanSupplier condition, long seconds) {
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
