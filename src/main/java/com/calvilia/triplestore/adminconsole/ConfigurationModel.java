/*
 * Holds the console's settings as a Properties object bound to one AdminConfigPanel, and moves
 * values between the file, the Properties and the panel's widgets. initialize must run before
 * getInstance, which otherwise throws. loadConfig reads the file and pushes each value into the
 * panel; storeConfig reads the panel back into the same Properties and writes the whole file. A
 * setting equal to its default, such as host "localhost", port "8080" or encoding "default", is
 * removed rather than stored, and loading puts the host and port defaults back. When the file is
 * missing, loading writes a new one from the panel's initial state.
 */
package com.calvilia.triplestore.adminconsole;

import com.calvilia.triplestore.adminconsole.gui.AdminConfigPanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ConfigurationModel
{
    /**
     * The single shared instance; it stays null until initialize is called, and only the first
     * call creates it.
     */
    private static ConfigurationModel _instance;
    private AdminConfigPanel _configPanel;
    private Properties _configFile;
    private String _configFilePath;

    /**
     * Throws IllegalStateException instead of creating an instance, because an instance cannot be
     * built without the panel passed to initialize.
     */
    public static ConfigurationModel getInstance()
    {
        if (_instance == null)
            throw new IllegalStateException("ConfigurationModel not initialized.");
        else return _instance;
    }

    /**
     * Later calls are ignored, so a different panel passed after the first call is never bound.
     */
    public static void initialize(AdminConfigPanel configPanel)
    {
        if (_instance == null)
            _instance = new ConfigurationModel(configPanel);
    }

    /**
     * Each constant lists the reasoner names offered for that driver. JENA and JENA_GRASP offer "rule";
     * the others get an empty array, not null.
     */
    public static enum Reasoners
    {
        JENA("rule"),
        JENA_GRASP("rule"),
        JENA_QUAD,
        JENA_TDB,
        JENA_TDB_GRASP,
        VIRTUOSO;

        private String[] _reasoners;

        Reasoners(String... reasoners)
        {
            _reasoners = reasoners;
        }

        public String[] getReasoners()
        {
            return _reasoners;
        }
    }

    /**
     * A "config" directory in the working directory takes precedence; otherwise the file lives
     * under APPDATA. Without APPDATA it is "config/tsc.properties", which loadConfig creates.
     */
    public ConfigurationModel(AdminConfigPanel configPanel)
    {
        _configPanel = configPanel;
        _configFile = new Properties();
        File configDir = new File("config");
        if (configDir.isDirectory())
        {
            _configFilePath = "config/tsc.properties";
        }
        else
        {
            // The path joins APPDATA with forward slashes, which java.io.File accepts on Windows;
            // the directories are created by loadConfig when the file is missing.
            String appDataDir = System.getenv("APPDATA");
            if (appDataDir != null && !appDataDir.isEmpty())
            _configFilePath = appDataDir + "/ExampleVendor/TSC/" + "config/tsc.properties";
            else
            _configFilePath = "config/tsc.properties";
        }
    }

    /**
     * Returns the live Properties object held in the field. StatusControl reads wshost and wsport
     * from it, so values saved by storeConfig take effect on its next poll.
     */
    public Properties getProperties()
    {
        return _configFile;
    }

    /**
     * Properties.load adds to the existing object, so keys from an earlier load stay unless
     * overwritten. The FileNotFoundException is caught outside the try-with-resources, so no
     * reader is open when the fallback runs. Other IOExceptions, from reading or from storeConfig,
     * propagate to the caller.
     */
    public void loadConfig() throws IOException
    {
        try
        {
            try (FileReader reader = new FileReader(new File(_configFilePath)))
            {
                _configFile.load(reader);
            }
            initializeConfigPanel();
        }
        catch (FileNotFoundException e)
        {
            // Filling the panel from the still-empty Properties sets every widget to its default,
            // so storeConfig below saves exactly those defaults. mkdirs creates the missing
            // directory, for example under APPDATA, before the write.
            initializeConfigPanel();
            File parentDir = new File(_configFilePath).getParentFile();
            if (parentDir != null)
                parentDir.mkdirs();
            storeConfig();

            JOptionPane.showMessageDialog(null, "Could not find '"+_configFilePath+"'. Will be created newly.", "Warning", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Copies each setting from the Properties to its widget. An absent key selects the first combo
     * box entry, the "none" broker option, an unticked checkbox, or localhost and 8080 for the web
     * service fields. Absent wiki keys leave their text fields unchanged.
     */
    private void initializeConfigPanel()
    {

        String driver = _configFile.getProperty("driver");
        if (driver == null)
        {
            _configPanel.getDriverComboBox().setSelectedIndex(0);
        }

        else
        {
            _configPanel.getDriverComboBox().setSelectedItem(driver);
        }

        String reasoner = _configFile.getProperty("reasoner");
        if (reasoner == null)
        {
            try
            {
                // setSelectedIndex(0) throws IllegalArgumentException on an empty list, so a
                // driver whose reasoner list is empty is tolerated by the catch below.
                _configPanel.getReasonerComboBox().setSelectedIndex(0);
            }
            catch (IllegalArgumentException e)
            {
                // no reasoner available for the selected driver
            }
            
        }
        else
        {
            _configPanel.getReasonerComboBox().setSelectedItem(reasoner);
        }


        String msgbroker = _configFile.getProperty("msgbroker");
        // A missing or unknown msgbroker value, including the "none" that storeConfig writes,
        // selects the none option.
        if ("embedded".equals(msgbroker))
        {
            _configPanel.getMb_embedded().setSelected(true);
            String mb_clientID = _configFile.getProperty("clientID");
            _configPanel.getMb_clientID().setText(mb_clientID);
        }
        else if ("dedicated".equals(msgbroker))
        {
            _configPanel.getMb_dedicated().setSelected(true);
            String mb_clientID = _configFile.getProperty("clientID");
            _configPanel.getMb_clientID().setText(mb_clientID);

            String mb_host = _configFile.getProperty("host");
            _configPanel.getMb_host().setText(mb_host);
            String mb_password = _configFile.getProperty("password");
            _configPanel.getMb_password().setText(mb_password);
            String mb_user = _configFile.getProperty("user");
            _configPanel.getMb_user().setText(mb_user);
        }
        else _configPanel.getMb_none().setSelected(true);

        // Only the presence of the key counts: storeConfig writes "true" or removes the key, so
        // any stored value ticks the box.
        boolean console = _configFile.containsKey("console");
        _configPanel.getConsole().setSelected(console);

        // The remoteconsole key carries the bind address as its value, so its presence enables the
        // option and its value fills the address field.
        boolean remoteconsole = _configFile.containsKey("remoteconsole");
        _configPanel.getRemoteConsole().setSelected(remoteconsole);
        if (remoteconsole)
            _configPanel.getRemoteConsoleBind().setText(_configFile.getProperty("remoteconsole"));

        String ws_host = _configFile.getProperty("wshost");
        _configPanel.getWs_host().setText(ws_host != null ? ws_host : "localhost");

        String ws_port = _configFile.getProperty("wsport");
        _configPanel.getWs_port().setText(ws_port != null ? ws_port : "8080");

        String sparql_enc = _configFile.getProperty("TSC.SPARQL_Charset_Enc");
        if (sparql_enc == null)
        {
            _configPanel.getSparql_enc().setSelectedIndex(0);
        }
        else
        {
            _configPanel.getSparql_enc().setSelectedItem(sparql_enc);
        }

        String database_enc = _configFile.getProperty("TSC.Charset_Enc");
        if (database_enc == null)
        {
            _configPanel.getDatabase_enc().setSelectedIndex(0);
        }
        else
        {
            _configPanel.getDatabase_enc().setSelectedItem(database_enc);
        }

        String wiki_url = _configFile.getProperty("TSC.WikiURL");
        if (wiki_url != null) _configPanel.getWikiurl().setText(wiki_url);
        String wiki_user = _configFile.getProperty("TSC.WikiUser");
        if (wiki_user != null) _configPanel.getWikiuser().setText(wiki_user);
        String wiki_password = _configFile.getProperty("TSC.WikiPassword");
        if (wiki_password != null) _configPanel.getWikipassword().setText(wiki_password);

        // Authentication counts as required when either wiki key exists, even if the other is
        // absent.
        boolean requireAuth = _configFile.containsKey("TSC.WikiPassword") || _configFile.containsKey("TSC.WikiUser");
        _configPanel.getRequireAuth().setSelected(requireAuth);

    }

    /**
     * Writes the widgets back into the same Properties and then overwrites the file. Keys not
     * handled here survive, because the object is updated rather than rebuilt.
     */
    public void storeConfig() throws IOException
    {

        // A driver must be selected, because Properties rejects a null value with a
        // NullPointerException.
        String driver = (String)_configPanel.getDriverComboBox().getSelectedItem();
        _configFile.setProperty("driver", driver);

        String reasoner = (String)_configPanel.getReasonerComboBox().getSelectedItem();
        // An empty reasoner list yields null here, so the key is dropped instead of stored.
        if (reasoner == null)
        {
            _configFile.remove("reasoner");
        }
        else
        {
            _configFile.setProperty("reasoner", reasoner);
        }

        String mb_clientID = _configPanel.getMb_clientID().getText();
        String mb_host = _configPanel.getMb_host().getText();
        String mb_user = _configPanel.getMb_user().getText();
        // getPassword returns a char array, which is turned into a String so it can go into
        // Properties.
        String mb_password = new String(_configPanel.getMb_password().getPassword());
        // Choosing a smaller broker mode does not remove the keys of a larger one: switching from
        // dedicated to embedded keeps host, user and password in the file.
        if (_configPanel.getMb_embedded().isSelected())
        {
            _configFile.setProperty("msgbroker", "embedded");
            _configFile.setProperty("clientID", mb_clientID);
        }
        else if (_configPanel.getMb_dedicated().isSelected())
        {
            _configFile.setProperty("msgbroker", "dedicated");
            _configFile.setProperty("clientID", mb_clientID);
            _configFile.setProperty("host", mb_host);
            _configFile.setProperty("user", mb_user);
            _configFile.setProperty("password", mb_password);
        }
        else _configFile.setProperty("msgbroker", "none");

        boolean console = _configPanel.getConsole().isSelected();
        boolean remoteconsole = _configPanel.getRemoteConsole().isSelected();
        String boundToIP = _configPanel.getRemoteConsoleBind().getText();

        if (console) _configFile.setProperty("console", "true");
        else _configFile.remove("console");

        if (remoteconsole)
            _configFile.setProperty("remoteconsole", boundToIP);
        else _configFile.remove("remoteconsole");

        String ws_host = _configPanel.getWs_host().getText();
        String ws_port = _configPanel.getWs_port().getText();
        if (!ws_host.isEmpty() && !ws_host.equals("localhost"))
            _configFile.setProperty("wshost", ws_host);
        else _configFile.remove("wshost");

        if (!ws_port.isEmpty() && !ws_port.equals("8080"))
            _configFile.setProperty("wsport", ws_port);
        else _configFile.remove("wsport");

        String sparql_enc = (String)_configPanel.getSparql_enc().getSelectedItem();
        String database_enc = (String)_configPanel.getDatabase_enc().getSelectedItem();

        // The "default" entry means no explicit charset, so the key is removed, and on load the
        // first combo box entry is selected.
        if (!sparql_enc.equals("default"))
        {
            _configFile.setProperty("TSC.SPARQL_Charset_Enc", sparql_enc);
        }
        else
        {
            _configFile.remove("TSC.SPARQL_Charset_Enc");
        }

        if (!database_enc.equals("default"))
        {
            _configFile.setProperty("TSC.Charset_Enc", database_enc);
        }
        else
        {
            _configFile.remove("TSC.Charset_Enc");
        }

        String wiki_url = _configPanel.getWikiurl().getText();
        String wiki_user = _configPanel.getWikiuser().getText();
        String wiki_password = new String(_configPanel.getWikipassword().getPassword());

        if (!wiki_url.isEmpty())
        {
            _configFile.setProperty("TSC.WikiURL", wiki_url);
        }
        else
        {
            _configFile.remove("TSC.WikiURL");
        }

        if (!wiki_user.isEmpty())
        {
            _configFile.setProperty("TSC.WikiUser", wiki_user);
        }
        else
        {
            _configFile.remove("TSC.WikiUser");
        }

        if (!wiki_password.isEmpty())
        {
            _configFile.setProperty("TSC.WikiPassword", wiki_password);
        }
        else
        {
            _configFile.remove("TSC.WikiPassword");
        }

        // Overwrites the whole file; store writes the given comment line and a timestamp line
        // before the entries.
        try (FileWriter writer = new FileWriter(new File(_configFilePath)))
        {
            _configFile.store(writer, "auto-generated command parameter list");
        }
    }

}
