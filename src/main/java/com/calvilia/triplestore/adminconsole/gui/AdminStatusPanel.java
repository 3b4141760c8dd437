/*
 * Lays out the store's status panel with absolute positioning, as four bordered sections stacked
 * in a 344×615 panel: General at y 1, Windows Service at y 109, Driver Info at y 188 and Features
 * at y 504. Most components only display values; public getters expose the labels, text field,
 * check boxes and text pane so other code can fill them in. Three buttons act directly. Two call
 * WindowsServiceControl to install, uninstall, start or stop the service, and the third starts or
 * stops tsc.exe through cmd. Each handler queries the current state at click time and picks the
 * opposite action, reporting errors in dialogs without updating any label. Components are built
 * lazily by getters, but the constructor calls every panel getter, so every field is set once it
 * returns.
 */
package com.calvilia.triplestore.adminconsole.gui;

import com.calvilia.triplestore.adminconsole.WindowsServiceControl;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;

public class AdminStatusPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JLabel windowsServiceInstalled = null;

    private JButton toggleServiceInstallation = null;

    private JLabel windowsServiceRunning = null;

    private JPanel windowsServicePanel = null;

    private JButton toggleServiceRunning = null;

    private JPanel generalPanel = null;

    private JLabel runningTask = null;

    private JLabel driverLabel = null;

    private JTextField driverName = null;

    private JCheckBox invPropFeature = null;

    private JCheckBox symPropFeature = null;

    private JCheckBox transPropFeature = null;

    private JCheckBox ruleParsingFeature = null;

    private JCheckBox ruleFeature = null;

    private JCheckBox explanationFeature = null;

    private JButton toggleTSCButton = null;

    private JLabel memoryUsedLabel = null;

    /**
     * Starts with the text "0kB"; this class never changes it, and callers update it through
     * getMaxRam.
     */
    private JLabel maxRam = null;

    private JPanel featuresPanel = null;

    private JPanel driverInfoPanel = null;

    /**
     * Read directly by the TSC button's handler each time the button is clicked.
     */
    private JCheckBox deleteLogCheckbox = null;

    private JTextPane driverInfoPane = null;

    /**
     * This is the default constructor
     */
    public AdminStatusPanel() {
        super();
        // After initialize, all four sections and every component inside them exist, so the plain
        // getters below never return null.
        initialize();
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        // These two labels are built here rather than in a getter. They must exist before
        // getWindowsServicePanel adds them, which is why the panels are added only after this block.
        windowsServiceRunning = new JLabel();
        // "running" in green is only the starting text. Nothing in this class changes these two
        // labels afterwards.
        windowsServiceRunning.setText("running");
        windowsServiceRunning.setForeground(Color.green);
        windowsServiceRunning.setFont(new Font("Dialog", Font.BOLD, 12));
        windowsServiceRunning.setBounds(new Rectangle(15, 52, 125, 20));
        windowsServiceInstalled = new JLabel();
        windowsServiceInstalled.setText("Installed as service");
        windowsServiceInstalled.setSize(new Dimension(123, 20));
        windowsServiceInstalled.setLocation(new Point(15, 29));
        // With a null layout, every child must carry its own bounds. The lowest section ends at
        // 504 + 110 = 614, which fits inside this height of 615.
        this.setSize(344, 615);
        this.setLayout(null);
        this.add(getGeneralPanel(), null);
        this.add(getWindowsServicePanel(), null);
        this.add(getDriverInfoPanel(), null);
        this.add(getFeaturesPanel(), null);
    }

    /**
     * This method initializes toggleServiceInstallation
     * 
     * @return javax.swing.JButton
     */
    public JButton getToggleServiceInstallation() {
        if (toggleServiceInstallation == null) {
            toggleServiceInstallation = new JButton();
            // "Uninstall" is only the starting label. The handler decides what to do by calling
            // isServiceInstalled, not by reading the text, and this class never changes the text.
            toggleServiceInstallation.setText("Uninstall");
            toggleServiceInstallation.setSize(new Dimension(138, 22));
            toggleServiceInstallation.setLocation(new Point(141, 29));
            toggleServiceInstallation.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // A running service is stopped before the uninstall is requested; a
                        // service that isn't installed is simply installed.
                        if (WindowsServiceControl.isServiceInstalled()) {
                            if (WindowsServiceControl.isServiceRunning()) {
                                WindowsServiceControl.stopService();
                            }
                            WindowsServiceControl.uninstallAsService();
                        } else {
                            WindowsServiceControl.installAsService();
                        }
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
                    } catch (IllegalStateException e1) {
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return toggleServiceInstallation;
    }

    /**
     * This method initializes windowsServicePanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getWindowsServicePanel() {
        if (windowsServicePanel == null) {
            windowsServicePanel = new JPanel();
            windowsServicePanel.setLayout(null);
            windowsServicePanel.setBorder(BorderFactory.createTitledBorder(null, "Windows Service", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            // This section starts just under General, which ends at 1 + 106 = 107. With a height
            // of 79 it ends at 188, where Driver Info starts.
            windowsServicePanel.setBounds(new Rectangle(0, 109, 346, 79));
            windowsServicePanel.add(windowsServiceRunning, null);
            windowsServicePanel.add(getToggleServiceInstallation(), null);
            windowsServicePanel.add(windowsServiceInstalled, null);
            windowsServicePanel.add(getToggleServiceRunning(), null);
        }
        return windowsServicePanel;
    }

    /**
     * This method initializes toggleServiceRunning
     * 
     * @return javax.swing.JButton
     */
    public JButton getToggleServiceRunning() {
        if (toggleServiceRunning == null) {
            toggleServiceRunning = new JButton();
            toggleServiceRunning.setText("Stop");
            toggleServiceRunning.setSize(new Dimension(138, 22));
            toggleServiceRunning.setLocation(new Point(141, 52));
            toggleServiceRunning.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Same query-then-toggle pattern: a running service is stopped and any
                        // other state leads to startService. Installation is not checked first.
                        if (WindowsServiceControl.isServiceRunning()) {
                            WindowsServiceControl.stopService();
                        } else {
                            WindowsServiceControl.startService();
                        }
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
                    } catch (IllegalStateException e1) {
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return toggleServiceRunning;
    }

    /**
     * This method initializes generalPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getGeneralPanel() {
        if (generalPanel == null) {
            // These labels are created inside the null check, so they are built once, together
            // with the panel that holds them.
            maxRam = new JLabel();
            maxRam.setBounds(new Rectangle(98, 76, 87, 19));
            maxRam.setText("0kB");
            memoryUsedLabel = new JLabel();
            memoryUsedLabel.setBounds(new Rectangle(13, 76, 81, 19));
            memoryUsedLabel.setText("Memory used:");
            driverLabel = new JLabel();
            driverLabel.setText("Driver");
            driverLabel.setSize(new Dimension(38, 19));
            driverLabel.setLocation(new Point(13, 51));
            runningTask = new JLabel();
            runningTask.setBounds(new Rectangle(13, 27, 73, 18));
            runningTask.setFont(new Font("Dialog", Font.BOLD, 12));
            runningTask.setText("running");
            generalPanel = new JPanel();
            generalPanel.setLayout(null);
            generalPanel.setBounds(new Rectangle(0, 1, 346, 106));
            generalPanel.setBorder(BorderFactory.createTitledBorder(null, "General", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            generalPanel.setBounds(new Rectangle(0, 1, 346, 106));
            generalPanel.add(runningTask, null);
            generalPanel.add(driverLabel, null);
            generalPanel.add(getDriverName(), null);
            generalPanel.add(getToggleTSCButton(), null);
            generalPanel.add(memoryUsedLabel, null);
            generalPanel.add(maxRam, null);
            generalPanel.add(getDeleteLogCheckbox(), null);
        }
        return generalPanel;
    }

    /**
     * This method initializes driverName
     * 
     * @return javax.swing.JTextField
     */
    public JTextField getDriverName() {
        if (driverName == null) {
            driverName = new JTextField();
            // Read-only; its content comes from callers through getDriverName.
            driverName.setEditable(false);
            driverName.setSize(new Dimension(249, 20));
            driverName.setLocation(new Point(91, 53));
        }
        return driverName;
    }

    /**
     * This method initializes invPropFeature
     * 
     * @return javax.swing.JCheckBox
     */
    public JCheckBox getInvPropFeature() {
        if (invPropFeature == null) {
            invPropFeature = new JCheckBox();
            // All six feature boxes are disabled, so they show state that the user cannot toggle.
            invPropFeature.setEnabled(false);
            // The Features section has two columns of three boxes each: property features at x 173
            // and rule features at x 14.
            invPropFeature.setBounds(new Rectangle(173, 18, 145, 29));
            invPropFeature.setText("Inverse properties");
        }
        return invPropFeature;
    }

    /**
     * This method initializes symPropFeature
     * 
     * @return javax.swing.JCheckBox
     */
    public JCheckBox getSymPropFeature() {
        if (symPropFeature == null) {
            symPropFeature = new JCheckBox();
            symPropFeature.setEnabled(false);
            symPropFeature.setBounds(new Rectangle(173, 47, 145, 29));
            symPropFeature.setText("Symetric properties");
        }
        return symPropFeature;
    }

    /**
     * This method initializes transPropFeature
     * 
     * @return javax.swing.JCheckBox
     */
    public JCheckBox getTransPropFeature() {
        if (transPropFeature == null) {
            transPropFeature = new JCheckBox();
            transPropFeature.setEnabled(false);
            transPropFeature.setBounds(new Rectangle(173, 73, 145, 29));
            transPropFeature.setText("Transitive properties");
        }
        return transPropFeature;
    }

    /**
     * This method initializes ruleParsingFeature
     * 
     * @return javax.swing.JCheckBox
     */
    public JCheckBox getRuleParsingFeature() {
        if (ruleParsingFeature == null) {
            ruleParsingFeature = new JCheckBox();
            ruleParsingFeature.setEnabled(false);
            ruleParsingFeature.setBounds(new Rectangle(14, 21, 149, 26));
            ruleParsingFeature.setText("Rule parsing");
        }
        return ruleParsingFeature;
    }

    /**
     * This method initializes ruleFeature
     * 
     * @return javax.swing.JCheckBox
     */
    public JCheckBox getRuleFeature() {
        if (ruleFeature == null) {
            ruleFeature = new JCheckBox();
            ruleFeature.setEnabled(false);
            ruleFeature.setBounds(new Rectangle(14, 47, 149, 29));
            ruleFeature.setText("Rules");
        }
        return ruleFeature;
    }

    /**
     * This method initializes explanationFeature
     * 
     * @return javax.swing.JCheckBox
     */
    public JCheckBox getExplanationFeature() {
        if (explanationFeature == null) {
            explanationFeature = new JCheckBox();
            explanationFeature.setEnabled(false);
            explanationFeature.setBounds(new Rectangle(14, 72, 149, 30));
            explanationFeature.setText("Explanations");
        }
        return explanationFeature;
    }

    /**
     * This method initializes toggleTSCButton
     * 
     * @return javax.swing.JButton
     */
    public JButton getToggleTSCButton() {
        if (toggleTSCButton == null) {
            toggleTSCButton = new JButton();
            // RIGHT_TO_LEFT only changes how the button arranges its own text; it does not change
            // its position or behaviour.
            toggleTSCButton.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
            toggleTSCButton.setLocation(new Point(91, 26));
            toggleTSCButton.setSize(new Dimension(100, 22));
            toggleTSCButton.setText("Stop");
            toggleTSCButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The action depends on whether a process named tsc.exe is running, not on
                        // the button's "Stop" text. The stop path runs stop-triplestore.bat with
                        // the argument MyStore in a new console titled "Stopping triplestore".
                        if (WindowsServiceControl.isProcessRunning("tsc.exe")) {
                            WindowsServiceControl.runProcess("cmd", "/c", "START", "Stopping triplestore", "stop-triplestore.bat", "MyStore");
                            // Disabled right after the launch on both paths, and this class never
                            // re-enables it. START returns without waiting, so the button is
                            // disabled before the process has finished.
                            toggleTSCButton.setEnabled(false);
                        } else {
                            // Logs are deleted only on the start path, never on stop. The field is
                            // read directly; getGeneralPanel has already created the checkbox during
                            // construction.
                            if (deleteLogCheckbox.isSelected()) {
                                deleteLogFile();
                            }
                            // START takes the quoted argument as the new console's title and then
                            // runs tsc.exe in that window.
                            WindowsServiceControl.runProcess("cmd", "/c", "START", "\"Triplestore Basic\"", "tsc.exe");
                            toggleTSCButton.setEnabled(false);
                        }
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "I/O error", JOptionPane.ERROR_MESSAGE);
                    } catch (IllegalStateException e1) {
                        JOptionPane.showMessageDialog(null, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }

                // Tries up to three places in turn: tsc.log in the working directory, then
                // APPDATA/DIQA/TSC/tsc.log, then TSC_SERVICE_CONF_DIR/tsc.log. A missing file is
                // skipped silently. A failed delete shows a dialog, but the method still moves on
                // to the next place, and the caller still starts tsc.exe afterwards.
                private void deleteLogFile() {
                    // Delete log file in current working directory
                     File logFile = new File("tsc.log");
                     if (logFile.exists() && !logFile.delete()) {
                         JOptionPane.showMessageDialog(null, "Could not delete tsc.log", "Error", JOptionPane.ERROR_MESSAGE);
                     }

                    // Delete log file in APPDATA directory
                     String appDataDir = System.getenv("APPDATA");
                     // An unset or empty variable skips this place. With an empty value the path
                     // would become "/DIQA/TSC/tsc.log" at the root of the current drive.
                     if (appDataDir != null && !appDataDir.isEmpty()) {
                         logFile = new File(appDataDir + "/DIQA/TSC/tsc.log");
                         if (logFile.exists() && !logFile.delete()) {
                             JOptionPane.showMessageDialog(null, "Could not delete tsc.log", "Error", JOptionPane.ERROR_MESSAGE);
                         }
                     }
                     
                    // Delete log file in TSC_SERVICE_CONF_DIR
                     String tscServiceConfDir = System.getenv("TSC_SERVICE_CONF_DIR");
                     if (tscServiceConfDir != null && !tscServiceConfDir.isEmpty()) {
                         // Same pattern. If APPDATA were C:\Data, for example, the earlier path
                         // would be "C:\Data/DIQA/TSC/tsc.log"; java.io.File accepts the mixed
                         // separators on Windows.
                         logFile = new File(tscServiceConfDir + "/tsc.log");
                         if (logFile.exists() && !logFile.delete()) {
                             JOptionPane.showMessageDialog(null, "Could not delete tsc.log", "Error", JOptionPane.ERROR_MESSAGE);
                         }
                     }
                }
            });
        }
        return toggleTSCButton;
    }

    /**
     * This method initializes featuresPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getFeaturesPanel() {
        if (featuresPanel == null) {
            featuresPanel = new JPanel();
            featuresPanel.setLayout(null);
            featuresPanel.setBorder(BorderFactory.createTitledBorder(null, "Features", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            // Starts at y 504, where Driver Info ends (188 + 316).
            featuresPanel.setBounds(new Rectangle(-1, 504, 346, 110));
            featuresPanel.add(getSymPropFeature(), null);
            featuresPanel.add(getTransPropFeature(), null);
            featuresPanel.add(getInvPropFeature(), null);
            featuresPanel.add(getExplanationFeature(), null);
            featuresPanel.add(getRuleParsingFeature(), null);
            featuresPanel.add(getRuleFeature(), null);
        }
        return featuresPanel;
    }

    /**
     * Plain accessor; the label was created by getGeneralPanel during construction.
     */
    public JLabel getRunningTaskLabel() {
        return runningTask;
    }

    public JLabel getWindowsServiceInstalled() {
        return windowsServiceInstalled;
    }

    public JLabel getWindowsServiceRunning() {
        return windowsServiceRunning;
    }

    /**
     * This method initializes driverInfoPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getDriverInfoPanel() {
        if (driverInfoPanel == null) {
            // The only cell in this GridBagLayout. fill BOTH with weights of 1.0 stretches the
            // text pane over the whole Driver Info section, whatever the gridy and gridheight
            // values.
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            gridBagConstraints1.gridy = 2;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.weighty = 1.0;
            gridBagConstraints1.gridheight = 2;
            gridBagConstraints1.gridx = 0;
            driverInfoPanel = new JPanel();
            driverInfoPanel.setLayout(new GridBagLayout());
            driverInfoPanel.setBounds(new Rectangle(0, 188, 346, 316));
            driverInfoPanel.setBorder(BorderFactory.createTitledBorder(null, "Driver Info", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            driverInfoPanel.add(getDriverInfoPane(), gridBagConstraints1);
        }
        return driverInfoPanel;
    }

    /**
     * This method initializes deleteLogCheckbox
     * 
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getDeleteLogCheckbox() {
        if (deleteLogCheckbox == null) {
            deleteLogCheckbox = new JCheckBox();
            // Placed to the right of the TSC button, which ends at 91 + 100 = 191; the check box
            // starts at 196.
            deleteLogCheckbox.setBounds(new Rectangle(196, 26, 144, 22));
            deleteLogCheckbox.setText("delete log on restart");
        }
        return deleteLogCheckbox;
    }

    /**
     * This method initializes driverInfoPane
     * 
     * @return javax.swing.JTextPane
     */
    public JTextPane getDriverInfoPane() {
        if (driverInfoPane == null) {
            driverInfoPane = new JTextPane();
            // Read-only; its content comes from callers through getDriverInfoPane.
            driverInfoPane.setEditable(false);
        }
        return driverInfoPane;
    }

    /**
     * Plain accessor; maxRam is set during construction by getGeneralPanel.
     */
    public JLabel getMaxRam() {
        return maxRam;
    }

} // @jve:decl-index=0:visual-constraint="10,10"
