/*
 * Polls every three seconds on a java.util.Timer thread. Each run checks whether the server
 * process is running and whether it is installed and running as a Windows service, then asks the
 * management endpoint for an XML status whose values fill the status panel. Data is gathered on
 * the timer thread, and every widget change is handed to the Swing event thread through
 * invokeLater. The endpoint address comes from ConfigurationModel's properties; if
 * ConfigurationModel is not initialized, its IllegalStateException reaches the generic handler,
 * which shows n/a. Endpoint errors raise at most one dialog until a status is read again, an
 * IOException from a local command stops the timer, and dispose cancels it.
 */
package com.calvilia.triplestore.adminconsole;

import com.calvilia.triplestore.adminconsole.gui.AdminStatusPanel;
import com.calvilia.triplestore.drivers.DriverFeature;
import com.calvilia.triplestore.management.ManagementEndpointInterface;
import com.calvilia.triplestore.management.ManagementException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StatusControl
{
    private static StatusControl _instance;

    /**
     * Declared volatile; getStatusFromTSC sets it before the request, and the finally block of
     * each tick clears it again.
     */
    private volatile boolean _statusCallPending = false;
    /**
     * The parser shared by all status replies. If configuration fails in the constructor it stays
     * null, every parse then throws NullPointerException, and the panel shows n/a.
     */
    private DocumentBuilder db;
    /**
     * Created by initializeProcessWatcher and cancelled by dispose or by the IOException handler.
     */
    private Timer _timer;
    /** Set when an endpoint error dialog was queued; cleared after the next successful status. */
    private boolean _statusErrorShown = false;

    /**
     * Creates the instance on the first call; AdminConsole's window listener reaches the same
     * object through this method.
     */
    public static StatusControl getInstance()
    {
        if (_instance == null) _instance = new StatusControl();
        return _instance;
    }

    private StatusControl()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the status XML needs no DTD; refusing it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            db = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            // Only the message is printed on failure, and db stays null.
            System.err.println(e.getMessage());
        }
    }

    /**
     * Requires initializeProcessWatcher to have run, because _timer is null until then.
     */
    public void dispose()
    {
        _timer.cancel();
    }

    /**
     * Schedules the polling task with no initial delay and a 3000 ms period, so the panel fills at
     * once and then refreshes every three seconds.
     */
    public void initializeProcessWatcher(final AdminStatusPanel statusPanel)
    {
        _timer = new Timer();
        _timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {

                    final JLabel runningProcessStatus = statusPanel.getRunningTaskLabel();

                    final JLabel windowsServiceInstalled = statusPanel.getWindowsServiceInstalled();
                    final JLabel windowsServiceRunning = statusPanel.getWindowsServiceRunning();
                    final JButton toggleServiceInstallation = statusPanel.getToggleServiceInstallation();
                    final JButton toggleServiceRunning = statusPanel.getToggleServiceRunning();

                    final JButton toggleTSCButton = statusPanel.getToggleTSCButton();
                    // These three checks run external commands (tasklist and two sc queries) on
                    // the timer thread. An IOException from any of them skips the rest of this run
                    // and ends polling.
                    boolean tscRunning = WindowsServiceControl.isProcessRunning("tsc.exe");
                    boolean tscInstalledAsService = WindowsServiceControl.isServiceInstalled();
                    boolean tscWindowsServiceRunning = WindowsServiceControl.isServiceRunning();

                    SwingUtilities.invokeLater(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (tscRunning)
                                    {
                                        toggleTSCButton.setEnabled(true);
                                        runningProcessStatus.setText("running");
                                        runningProcessStatus.setForeground(Color.green);
                                        toggleTSCButton.setText("Stop TSC");
                                    }
                                    else
                                    {
                                        toggleTSCButton.setEnabled(true);
                                        runningProcessStatus.setText("not running");
                                        runningProcessStatus.setForeground(Color.red);
                                        toggleTSCButton.setText("Start TSC");
                                    }

                                    if (tscInstalledAsService)
                                    {
                                        windowsServiceInstalled.setText("installed");
                                        toggleServiceInstallation.setText("Uninstall as service");
                                    }
                                    else
                                    {
                                        windowsServiceInstalled.setText("not installed");
                                        toggleServiceInstallation.setText("Install as service");

                                        // Example: when the service is neither installed nor
                                        // running, the run ends with this button disabled and
                                        // labelled "Start as service".
                                        toggleServiceRunning.setEnabled(false);
                                    }

                                    if (tscWindowsServiceRunning)
                                    {
                                        windowsServiceRunning.setText("running");
                                        windowsServiceRunning.setForeground(Color.green);
                                        toggleServiceRunning.setEnabled(true);
                                        toggleServiceRunning.setText("Stop as service");
                                    }
                                    else
                                    {
                                        windowsServiceRunning.setText("not running");
                                        windowsServiceRunning.setForeground(Color.red);
                                        // A service can be started only if it is installed, so the
                                        // enabled state follows the installed flag.
                                        toggleServiceRunning.setEnabled(tscInstalledAsService);
                                        toggleServiceRunning.setText("Start as service");
                                    }
                                }
                            }
                    );

                    // result stays null while a request is still marked pending, and the panel
                    // then keeps its previous values.
                    String result = null;

                    try
                    {
                        if (!_statusCallPending)
                        {
                            ConfigurationModel cm = ConfigurationModel.getInstance();
                            Properties p = cm.getProperties();

                            String host = p.getProperty("wshost", "localhost");
                            String port_str = p.getProperty("wsport", "8080");
                            // A non-numeric wsport throws NumberFormatException, which the generic
                            // handler turns into n/a values.
                            int port = Integer.parseInt(port_str.trim());
                            result = getStatusFromTSC(host, port);
                        }
                        if (result != null)
                        {
                            setTSCStatus(statusPanel, result);
                            // Clearing the flag after a successful parse lets the next endpoint
                            // error show a dialog again.
                            _statusErrorShown = false;
                        }
                    }

                    catch (ManagementException e)
                    {
                        // Because the task repeats every three seconds, management and XML errors
                        // go through showStatusError, which shows one dialog per run of failures.
                        showStatusError("Error: " + e.getMessage());
                    }
                    catch (SAXException e)
                    {
                        showStatusError("Error: " + e.getMessage());
                    }

                    catch (Exception e)
                    {
                        // Any other failure, such as a bad port or a missing status element, shows
                        // no dialog and replaces the status values with n/a.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                statusPanel.getDriverInfoPane().setText("n/a");
                                statusPanel.getDriverName().setText("n/a");
                                statusPanel.getMaxRam().setText("n/a");
                            }
                        });
                    }

                    finally
                    {
                        // Runs on every path, so a failed request never leaves the pending flag
                        // set for the next run.
                        _statusCallPending = false;
                    }
                }

                catch (IOException e)
                {
                    // An IOException from the local command checks stops all further polling, so
                    // its dialog appears at most once.
                    _timer.cancel();
                    showStatusError("Error: " + e.getMessage());
                }
            }

            // Expects driverInfo, driverName, maxRam and features elements; each but features
            // needs a text child, or a NullPointerException results. Feature boxes not listed
            // are cleared.
            private void setTSCStatus(AdminStatusPanel statusPanel, String result) throws SAXException, IOException, UnsupportedEncodingException
            {
                // Only the first element of each name is read, and each value is taken from that
                // element's first child node.
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes("UTF-8")));

                NodeList l = doc.getElementsByTagName("driverInfo");
                // The driver info text may contain "<br>" markers, which are turned into line
                // breaks when shown.
                final String driverInfo =  l.item(0).getFirstChild().getNodeValue();

                //name
                l = doc.getElementsByTagName("driverName");
                final String driverName =  l.item(0).getFirstChild().getNodeValue();

                //maxram
                l = doc.getElementsByTagName("maxRam");
                final String maxRam =  l.item(0).getFirstChild().getNodeValue();

                //features
                l = doc.getElementsByTagName("features");
                String[] features = new String[0];
                // Example: a features text of "RULES,INVERSE" splits into two names. An empty
                // features element leaves the array empty, so every box ends up unticked.
                if (l.item(0).getFirstChild() != null) features = l.item(0).getFirstChild().getNodeValue().split(",");
                final String[] parsedFeatures = features;

                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        statusPanel.getDriverInfoPane().setText(driverInfo.replace("<br>", "\n"));
                        statusPanel.getDriverName().setText(driverName);
                        statusPanel.getMaxRam().setText(maxRam);

                        // All six boxes are cleared first, so a feature dropped since the last
                        // poll is unticked. Names are then matched against DriverFeature constant
                        // names, and unknown names are ignored.
                        statusPanel.getRuleParsingFeature().setSelected(false);
                        statusPanel.getRuleFeature().setSelected(false);
                        statusPanel.getExplanationFeature().setSelected(false);
                        statusPanel.getInvPropFeature().setSelected(false);
                        statusPanel.getSymPropFeature().setSelected(false);
                        statusPanel.getTransPropFeature().setSelected(false);
                        for (String f : parsedFeatures)
                        {
                            if (f.equals(DriverFeature.RULECONVERSION.name()))
                            {
                                statusPanel.getRuleParsingFeature().setSelected(true);
                            }
                            else if (f.equals(DriverFeature.RULES.name()))
                            {
                                statusPanel.getRuleFeature().setSelected(true);
                            }
                            else if (f.equals(DriverFeature.EXPLANATIONS.name()))
                            {
                                statusPanel.getExplanationFeature().setSelected(true);
                            }
                            else if (f.equals(DriverFeature.INVERSE.name()))
                            {
                                statusPanel.getInvPropFeature().setSelected(true);
                            }
                            else if (f.equals(DriverFeature.SYMETRICAL.name()))
                            {
                                statusPanel.getSymPropFeature().setSelected(true);
                            }
                            else if (f.equals(DriverFeature.TRANSITIVE.name()))
                            {
                                statusPanel.getTransPropFeature().setSelected(true);
                            }
                        }
                    }
                });
            }
        }, 0, 3000);
    }

    /**
     * The flag is checked and set on the timer thread before the dialog is queued, so a run of
     * failures yields a single dialog.
     */
    private void showStatusError(final String message)
    {
        if (_statusErrorShown) return;
        _statusErrorShown = true;
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Marks the request as pending before contacting the endpoint. It then builds a new JAX-RS
     * client proxy from host and port on each call and returns the raw status text.
     */
    private String getStatusFromTSC(String host, int port) throws ManagementException, UnsupportedEncodingException, SAXException, IOException
    {
        _statusCallPending = true;

        ManagementEndpointInterface store = JAXRSClientFactory.create("http://"+host+":" + port + "/", ManagementEndpointInterface.class);
        String result = store.getGlobalStatus();
        return result;
    }

}
