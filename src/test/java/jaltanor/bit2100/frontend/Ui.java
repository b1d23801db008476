/*
 * Helpers that let tests drive Swing windows from the test's thread: private fields are read by
 * reflection, work on components is handed to the event thread, and waits poll a condition every
 * 50 ms for up to 20 seconds before failing the test. Actions that may open a modal dialog, such
 * as menu items, button presses and mouse clicks, are queued with invokeLater, so the test's
 * thread stays free to find the dialog by title and press its buttons. open, connect and answer
 * combine these steps into the sequences the tests repeat, and idle waits until the main window's
 * m_Busy flag is false.
 */
package jaltanor.bit2100.frontend;

import static org.junit.jupiter.api.Assertions.fail;

import jaltanor.bit2100.backend.Bit2100;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's windows as a user would: menu items, mouse clicks on modules, and the
 * dialogs they open, which are answered from the test's thread.
 */
final class Ui
{
    private static final long TimeoutMs = 20000;

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name)
    {
        // getDeclaredField sees only a class's own fields, so the search climbs through the
        // superclasses; a name found nowhere gives IllegalArgumentException, and a wrong T fails
        // only at the caller's use, as the cast is unchecked.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            }
            catch (NoSuchFieldException ex)
            {
                // Look in the superclass.
            }
            catch (IllegalAccessException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void edt(Runnable action) throws Exception
    {
        // From a test thread an empty action serves as a barrier: every event queued before it has
        // been handled when this returns.
        SwingUtilities.invokeAndWait(action);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + TimeoutMs;
        // The deadline is checked only after the condition, so a condition that turns true late
        // still passes; fail throws, which ends the loop.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Opens the main window as UserInterface does and cancels the connect dialog.
     */
    static MainWindow open() throws Exception
    {
        MainWindow mainWindow = new MainWindow();
        // showModal is run on its own thread so this one can cancel the connect dialog it opens.
        new Thread(() -> mainWindow.showModal(null)).start();
        press(dialog("BIT-2100 Connection"), "Cancel");
        idle(mainWindow);
        return mainWindow;
    }

    static void idle(MainWindow mainWindow) throws Exception
    {
        // The empty task lets queued events start their job before m_Busy is polled.
        edt(() -> { });
        waitFor("the main window", () -> !(Boolean) get(mainWindow, "m_Busy"));
    }

    static void close(MainWindow mainWindow) throws Exception
    {
        // Dialogs go first: an open one may hold the instrument lock that disconnect takes.
        edt(() -> {
            for (Window window : Window.getWindows())
            {
                window.dispose();
            }
        });
        // mainWindow is null when a test failed before opening one; the timer is cancelled before
        // disconnecting.
        if (mainWindow != null)
        {
            ((java.util.Timer) get(mainWindow, "m_BackgroundTimer")).cancel();
            mainWindow.disconnect();
        }
    }

    static JFrame frame(MainWindow mainWindow)
    {
        return get(mainWindow, "m_Window");
    }

    static Module[] modules(MainWindow mainWindow)
    {
        return get(mainWindow, "m_SwitchModules");
    }

    static Bit2100 bit2100(MainWindow mainWindow)
    {
        return get(mainWindow, "m_Bit2100");
    }

    static String label(MainWindow mainWindow, String name)
    {
        return Ui.<JLabel>get(mainWindow, name).getText();
    }

    static int path(Module module, int relayIndex)
    {
        // The path the module shows for a relay, from its private m_CurrentPaths.
        return Ui.<int[]>get(module, "m_CurrentPaths")[relayIndex];
    }

    /**
     * Chooses a menu item, on the event thread, without waiting for the dialogs it may open.
     */
    static void choose(JFrame frame, String text) throws Exception
    {
        // Every menu bar in the frame is searched, at the first level of each menu only;
        // separators come back as null items, hence the null check.
        for (JMenuBar bar : find(frame, JMenuBar.class))
        {
            for (int i = 0; i < bar.getMenuCount(); i++)
            {
                JMenu menu = bar.getMenu(i);
                for (int j = 0; j < menu.getItemCount(); j++)
                {
                    JMenuItem item = menu.getItem(j);
                    if (item != null && item.getText().equals(text))
                    {
                        // invokeLater keeps a modal dialog opened by the item from blocking the
                        // test's thread.
                        SwingUtilities.invokeLater(item::doClick);
                        return;
                    }
                }
            }
        }
        fail("No menu item " + text);
    }

    static void connect(MainWindow mainWindow, String address) throws Exception
    {
        choose(frame(mainWindow), "Connect...");
        JDialog dialog = dialog("BIT-2100 Connection");
        // The address is typed into the combo box's editor, not picked from its list.
        edt(() -> setEditorText(find(dialog, JComboBox.class).get(0), address));
        press(dialog, "OK");
    }

    static String editorText(JComboBox<?> comboBox)
    {
        return ((JTextComponent) comboBox.getEditor().getEditorComponent()).getText();
    }

    static void setEditorText(JComboBox<?> comboBox, String text)
    {
        ((JTextComponent) comboBox.getEditor().getEditorComponent()).setText(text);
    }

    /**
     * Clicks a terminal of a module: point 0 is the common terminal.
     */
    static void click(Module module, int relayIndex, int pointIndex) throws Exception
    {
        // Until the module has a width it is not laid out, and the terminal points would be wrong.
        waitFor("the module's layout", () -> module.getWidth() > 0);
        // Painting computes the terminals' places, as the window's own painting does.
        edt(() -> module.paint(new BufferedImage(module.getWidth(), module.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
        // Each relay's Points are read by reflection; index 0 is the common terminal.
        Object relay = Ui.<Object[]>get(module, "m_Relays")[relayIndex];
        Point point = Ui.<Point[]>get(relay, "Points")[pointIndex];
        mouse(module, point.x, point.y);
    }

    static void clickLabel(Module module) throws Exception
    {
        waitFor("the module's layout", () -> module.getWidth() > 0);
        // A point halfway across and 3 pixels from the top falls on the module's label.
        mouse(module, module.getWidth() / 2, 3);
    }

    private static void mouse(Component component, int x, int y) throws Exception
    {
        SwingUtilities.invokeLater(() -> {
            // Pressed, released and clicked are sent in that order, with button 1 and a click
            // count of 1, as a real click would produce.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
            {
                component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
        // Returns once the events have been dispatched, or once a modal dialog they open is
        // pumping events of its own.
        edt(() -> { });
    }

    static void clickLabel(JLabel label) throws Exception
    {
        mouse(label, 1, 1);
    }

    static JDialog dialog(String title) throws Exception
    {
        // A one-element array lets the lambda hand the found dialog out.
        JDialog[] found = new JDialog[1];
        waitFor("dialog " + title, () -> {
            for (Window window : Window.getWindows())
            {
                // Only showing dialogs count, so a closed dialog with the same title is skipped.
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
                {
                    found[0] = (JDialog) window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static String message(JDialog dialog)
    {
        // The message of the first JOptionPane in the dialog, made text with String.valueOf.
        return String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
    }

    static void press(JDialog dialog, String button) throws Exception
    {
        for (AbstractButton candidate : find(dialog, AbstractButton.class))
        {
            if (button.equals(candidate.getText()))
            {
                // The wait until the dialog is hidden keeps a following dialog() call from finding
                // this same dialog again.
                SwingUtilities.invokeLater(candidate::doClick);
                waitFor("dialog to close", () -> !dialog.isShowing());
                return;
            }
        }
        fail("No button " + button);
    }

    /**
     * Waits for a message dialog, closes it with OK and gives its message.
     */
    static String answer(String title) throws Exception
    {
        JDialog dialog = dialog(title);
        // The message is read before OK closes the dialog.
        String message = message(dialog);
        press(dialog, "OK");
        return message;
    }

    /**
     * Depth-first in component order, nested containers included, so get(0) is the first match in
     * that order.
     */
    static <T> List<T> find(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component child : container.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(type.cast(child));
            }
            if (child instanceof Container)
            {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
