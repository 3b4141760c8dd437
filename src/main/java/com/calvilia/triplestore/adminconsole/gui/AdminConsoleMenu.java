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

    private JMenu jMenu = null;

    private JMenuItem jMenuItem = null;

    private JMenuItem jMenuItem1 = null;

    private JFrame parentWindow;

    public AdminConsoleMenu(JFrame mainWindow) {
        super();
        parentWindow = mainWindow;
        add(getJMenu());
    }
    
    /**
     * This method initializes jMenu
     * 
     * @return javax.swing.JMenu
     */
    private JMenu getJMenu() {
        if (jMenu == null) {
            jMenu = new JMenu();
            jMenu.setText("File");
            jMenu.setMnemonic(KeyEvent.VK_UNDEFINED);
            jMenu.add(getSaveConfigMenuItem());
            jMenu.addSeparator();
            jMenu.add(getJMenuItem1());
        }
        return jMenu;
    }

    /**
     * This method initializes jMenuItem
     * 
     * @return javax.swing.JMenuItem
     */
    public JMenuItem getSaveConfigMenuItem() {
        if (jMenuItem == null) {
            jMenuItem = new JMenuItem();
            jMenuItem.setToolTipText("Save config to cmdLineParams");
            jMenuItem.setMnemonic(KeyEvent.VK_S);
            jMenuItem.setText("Save config");
            // Save starts disabled. It only becomes clickable once another part of the console
            // enables it through the public getter.
            jMenuItem.setEnabled(false);
            jMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
            jMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ConfigurationModel.getInstance().storeConfig();
                        // Save is disabled only after storeConfig returns normally. On IOException
                        // it stays enabled, so Exit still asks before discarding.
                        jMenuItem.setEnabled(false);
                    } catch (IOException e1) {
                        // A failed save is reported in a dialog, and the menu state is left
                        // unchanged.
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return jMenuItem;
    }

    /**
     * This method initializes jMenuItem1
     * 
     * @return javax.swing.JMenuItem
     */
    private JMenuItem getJMenuItem1() {
        if (jMenuItem1 == null) {
            jMenuItem1 = new JMenuItem();
            jMenuItem1.setText("Exit");
            jMenuItem1.setMnemonic(KeyEvent.VK_X);
            jMenuItem1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
            jMenuItem1.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Exit treats an enabled Save item as the sign of unsaved changes. It asks for
                    // confirmation only then, and otherwise closes at once.
                    if (getSaveConfigMenuItem().isEnabled()) {
                        int answer = JOptionPane.showConfirmDialog(null, "Discard changes?", "Please confirm", JOptionPane.YES_NO_OPTION);
                        // The window closes only on Yes. No, or closing the dialog, leaves it open
                        // and keeps the changes.
                        if (answer == JOptionPane.YES_OPTION) {
                            parentWindow.dispose();
                        }
                    } else {
                        parentWindow.dispose();
                    }
                }
            });
        }
        return jMenuItem1;
    }

}
