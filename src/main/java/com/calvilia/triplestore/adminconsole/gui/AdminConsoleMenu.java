/*
 * Builds the console's menu bar with one File menu that holds a save item and an exit item. The
 * save item starts disabled and nothing in this class enables it; callers reach it through the
 * public getter. Saving through the ConfigurationModel singleton disables it again. Exit reads
 * that enabled state as the sign of unsaved changes, so it asks for confirmation before disposing
 * the parent window.
 */
package com.calvilia.triplestore.adminconsole.gui;

import com.calvilia.triplestore.adminconsole.ConfigurationModel;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class AdminConsoleMenu extends JMenuBar {

    private static final long serialVersionUID = 750169856521191649L;

    private JMenu fileMenu = null;

    private JMenuItem saveConfigMenuItem = null;

    private JMenuItem exitMenuItem = null;

    /**
     * Window that Exit disposes; it is never checked for null, so the constructor argument must be
     * a real frame for Exit to work.
     */
    private JFrame parentWindow;

    public AdminConsoleMenu(JFrame mainWindow) {
        super();
        parentWindow = mainWindow;
        add(getFileMenu());
    }
    
    /**
     * This method initializes fileMenu
     * 
     * @return javax.swing.JMenu
     */
    private JMenu getFileMenu() {
        if (fileMenu == null) {
            fileMenu = new JMenu();
            fileMenu.setText("File");
            // VK_UNDEFINED gives the File menu no mnemonic, unlike its two items.
            fileMenu.setMnemonic(KeyEvent.VK_UNDEFINED);
            fileMenu.add(getSaveConfigMenuItem());
            fileMenu.addSeparator();
            fileMenu.add(getExitMenuItem());
        }
        return fileMenu;
    }

    /**
     * This method initializes saveConfigMenuItem
     * 
     * @return javax.swing.JMenuItem
     */
    public JMenuItem getSaveConfigMenuItem() {
        if (saveConfigMenuItem == null) {
            saveConfigMenuItem = new JMenuItem();
            saveConfigMenuItem.setToolTipText("Save config to cmdLineParams");
            saveConfigMenuItem.setMnemonic(KeyEvent.VK_S);
            saveConfigMenuItem.setText("Save config");
            // The enabled state doubles as the dirty flag that the exit handler reads.
            saveConfigMenuItem.setEnabled(false);
            saveConfigMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
            saveConfigMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ConfigurationModel.getInstance().storeConfig();
                        // The item is disabled only after storeConfig returns. On IOException it
                        // stays enabled, so a later Exit still asks before discarding.
                        saveConfigMenuItem.setEnabled(false);
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return saveConfigMenuItem;
    }

    /**
     * This method initializes exitMenuItem
     * 
     * @return javax.swing.JMenuItem
     */
    private JMenuItem getExitMenuItem() {
        if (exitMenuItem == null) {
            exitMenuItem = new JMenuItem();
            exitMenuItem.setText("Exit");
            exitMenuItem.setMnemonic(KeyEvent.VK_X);
            exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
            exitMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Goes through the getter rather than the field. If the user answers No or
                    // closes the dialog, the window stays open.
                    if (getSaveConfigMenuItem().isEnabled()) {
                        int answer = JOptionPane.showConfirmDialog(null, "Discard changes?", "Please confirm", JOptionPane.YES_NO_OPTION);
                        if (answer == JOptionPane.YES_OPTION) {
                            parentWindow.dispose();
                        }
                    } else {
                        parentWindow.dispose();
                    }
                }
            });
        }
        return exitMenuItem;
    }

}
