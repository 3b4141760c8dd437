/*
 * Builds and shows the console's main window on the Swing event thread. It sets the system look
 * and feel, creates the menu bar, builds the main pane around that menu bar, fixes the window size
 * and registers a listener that stops status polling when the window closes. If the look and feel
 * cannot be applied, the exception is thrown before the frame is built, so an error dialog appears
 * and no window is created.
 */
package com.calvilia.triplestore.adminconsole;

import com.calvilia.triplestore.adminconsole.gui.AdminConsoleMenu;
import com.calvilia.triplestore.adminconsole.gui.AdminConsolePane;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class AdminConsole
{
    public static void main(String[] args)
    {
        // All Swing setup lives in this runnable so that invokeLater at the end runs it on the
        // event dispatch thread instead of the main thread.
        Runnable guiCreator = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Set before any component is created, so the components built below pick up
                    // the system look and feel; each of the four checked exceptions it declares is
                    // caught below.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

                    final JFrame mainWindow = new JFrame("Triplestore Basic Administration Console");
                    mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    mainWindow.setIconImage(AdminConsolePane.createImageIcon("/TSLogo32.png").getImage());
                    // The menu bar is built first because the pane's constructor takes it; it is
                    // attached to the frame only later, by setJMenuBar.
                    final AdminConsoleMenu menuBar = new AdminConsoleMenu(mainWindow);
                    final JComponent pane = new AdminConsolePane(menuBar).getPane();
                    
                    mainWindow.getContentPane().add(pane);
                    // A fixed 357 by 695 pixel size, kept fixed by setResizable(false) below, so
                    // the layout is never stretched.
                    mainWindow.setSize(357, 695);
                    mainWindow.setLocationByPlatform(true);
                    mainWindow.setResizable(false);
                    mainWindow.setJMenuBar(menuBar);
                    mainWindow.setVisible(true);
                    // Stops the status polling timer of StatusControl when the window is being
                    // closed, before the exit-on-close operation ends the JVM, or once it has
                    // been disposed (the Exit menu item).
                    mainWindow.addWindowListener(new WindowAdapter()
                    {

                        @Override
                        public void windowClosing(WindowEvent e)
                        {
                            StatusControl.getInstance().dispose();
                        }

                        @Override
                        public void windowClosed(WindowEvent e)
                        {
                            // dispose is reached from both closing and closed events; a second
                            // cancel on a java.util.Timer has no effect, so the double call does
                            // nothing extra.
                            StatusControl.getInstance().dispose();
                        }
                    });
                }
                            
                catch (ClassNotFoundException e)
                {
                    // The dialog has no parent because the frame does not exist yet; each of the
                    // four handlers shows the same kind of message dialog.
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                catch (InstantiationException e)
                {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                catch (IllegalAccessException e)
                {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                catch (UnsupportedLookAndFeelException e)
                {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            
        };

        SwingUtilities.invokeLater(guiCreator);
    }
}
