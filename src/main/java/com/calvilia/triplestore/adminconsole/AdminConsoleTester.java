/*
 * Writes a known tsc.properties, builds the console's menu and panes on it, changes the driver,
 * and saves through the menu item. It then reads the file back and checks the saved keys, the menu
 * item's state and the reasoner choice. The finally block puts back the file and directory as they
 * were.
 */
package com.calvilia.triplestore.adminconsole;

import com.calvilia.triplestore.adminconsole.gui.AdminConfigPanel;
import com.calvilia.triplestore.adminconsole.gui.AdminConsoleMenu;
import com.calvilia.triplestore.adminconsole.gui.AdminConsolePane;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JTabbedPane;

import org.junit.Assert;
import org.junit.Test;

/**
 * Saves an edited configuration through the console's panes and menu. The console edits
 * config/tsc.properties in the working directory; the test puts its own file there and restores
 * what was there before.
 */
public class AdminConsoleTester {

    @Test
    public void testSaveConfigWritesDriverChange() throws Exception {
        File dir = new File("config");
        // mkdir is true only if this call created the directory, so cleanup removes only a
        // directory the test made.
        boolean madeDir = dir.mkdir();
        File file = new File(dir, "tsc.properties");
        // Null means no file existed before, so cleanup deletes the file instead of restoring it.
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        Files.write(file.toPath(), "driver=jena\nreasoner=rule\nmsgbroker=none\n".getBytes("ISO-8859-1"));
        try {
            AdminConsoleMenu menu = new AdminConsoleMenu(null);
            JTabbedPane pane = (JTabbedPane) new AdminConsolePane(menu).getPane();
            // Building the pane started the StatusControl process watcher; the instance is
            // disposed before the panels are used.
            StatusControl.getInstance().dispose();
            // Index 1 is the Configuration tab, added after Status.
            AdminConfigPanel config = (AdminConfigPanel) pane.getComponentAt(1);
            Assert.assertEquals("jena", config.getDriverComboBox().getSelectedItem());

            config.getDriverComboBox().setSelectedItem("jena-quad");
            menu.getSaveConfigMenuItem().doClick();

            Properties saved = new Properties();
            FileReader r = new FileReader(file);
            saved.load(r);
            r.close();
            Assert.assertEquals("jena-quad", saved.getProperty("driver"));
            // After the switch to jena-quad, the saved file no longer has a reasoner key.
            Assert.assertNull(saved.getProperty("reasoner"));
            Assert.assertEquals("none", saved.getProperty("msgbroker"));
            Assert.assertFalse(menu.getSaveConfigMenuItem().isEnabled());

            config.getDriverComboBox().setSelectedItem("jena-grasp");
            // Switching to jena-grasp shows "rule" again, the reasoner from the original file.
            Assert.assertEquals("rule", config.getReasonerComboBox().getSelectedItem());
        } finally {
            if (before != null) Files.write(file.toPath(), before);
            else file.delete();
            if (madeDir) dir.delete();
        }
    }
}
