/*
 * Starts the desktop application. It applies the platform look and feel, then takes the first
 * command-line argument as the instrument address (null when none is given) and hands it to the
 * main window, which is shown modally.
 */
package jaltanor.bit2100;

import jaltanor.bit2100.frontend.MainWindow;

import javax.swing.UIManager;

public class UserInterface {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        setUiLookAndFeel();

        String cmdLineAddress = getCmdLineAddress(args);
        
        MainWindow mw = new MainWindow();
        mw.showModal(cmdLineAddress);
    }

    private static String getCmdLineAddress(String[] args)
    {
        if (args.length < 1)
        {
            return null;
        }
        return args[0];
    }

    private static void setUiLookAndFeel()
    {
        try
        {
            // Any failure here is swallowed, so the application still starts with the default look
            // and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Throwable th)
        {
        }
    }
}
