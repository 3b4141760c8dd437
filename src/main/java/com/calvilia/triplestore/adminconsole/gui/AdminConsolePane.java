package com.calvilia.triplestore.adminconsole.gui;

import com.calvilia.triplestore.adminconsole.StatusControl;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Content of the main window: a tab "Status" with the AdminStatusPanel and a tab "Configuration"
 * with the AdminConfigPanel. Building it starts the status polling of StatusControl.
 */
public class AdminConsolePane {

    private JTabbedPane tabbedPane = null;

    public AdminConsolePane(AdminConsoleMenu menuBar) {
        // The config panel comes first: it initializes ConfigurationModel, which each status poll
        // reads for the management host and port.
        AdminConfigPanel configPanel = new AdminConfigPanel(menuBar);
        AdminStatusPanel statusPanel = new AdminStatusPanel();
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Status", statusPanel);
        tabbedPane.addTab("Configuration", configPanel);
        StatusControl.getInstance().initializeProcessWatcher(statusPanel);
    }

    public JComponent getPane() {
        return tabbedPane;
    }

    /**
     * Loads an icon from the classpath. A missing resource gives a blank 32x32 icon, never null.
     */
    public static ImageIcon createImageIcon(String path) {
        URL url = AdminConsolePane.class.getResource(path);
        if (url == null) {
            return new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
        }
        return new ImageIcon(url);
    }
}
