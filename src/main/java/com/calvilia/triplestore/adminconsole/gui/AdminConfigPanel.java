/*
 * Builds a fixed-layout Swing form for editing a configuration: store driver and reasoner, message
 * broker mode and credentials, consoles, web service host and port, charset choices, and wiki
 * access. Each widget is created lazily by its getter, then cached in a field, and added once to a
 * titled sub-panel by initialize. The constructor then hands this panel to ConfigurationModel,
 * which loads values into it. Every widget listener enables the menu bar's save item, so that item
 * acts as an unsaved-changes flag. Some listeners also enable or disable dependent fields.
 */
package com.calvilia.triplestore.adminconsole.gui;

import com.calvilia.triplestore.adminconsole.ConfigurationModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Uses absolute positioning throughout. The sub-panels are stacked by hand inside the 344 by 615
 * area, so changing one panel's height means moving every panel below it.
 */
public class AdminConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JLabel driversLabel;
	private JComboBox driverComboBox = null;
	private JPanel brokerPanel = null;
	private JRadioButton mb_embedded = null;
	private JRadioButton mb_dedicated = null;
	private JRadioButton mb_none = null;
	private JPanel consolesPanel = null;
	private JCheckBox console = null;
	private JCheckBox remoteConsole = null;
	private JTextField remoteConsoleBind = null;
	private JLabel brokerUserLabel = null;
	private JLabel brokerPasswordLabel = null;
	private JTextField mb_user = null;
	private JPasswordField mb_password = null;
	private JLabel brokerHostLabel = null;
	private JTextField mb_host = null;
	private JPanel webservicesPanel = null;
	private JLabel webserviceHostLabel = null;
	private JLabel webservicePortLabel = null;
	private JTextField ws_host = null;
	private JTextField ws_port = null;
	private JLabel brokerClientIdLabel = null;
	private JTextField mb_clientID = null;
	private JLabel reasonerLabel;
	private JComboBox reasonerComboBox = null;
	private JPanel encodingPanel = null;
	private JComboBox sparql_enc = null;
	private JLabel sparqlEncodingLabel = null;
	private JComboBox database_enc = null;
	private JLabel databaseEncodingLabel = null;
	private JLabel boundToLabel = null;
	private JLabel webserviceProtocolLabel = null;
	/**
	 * Shared configuration model, fetched as a singleton after this panel has been registered with
	 * ConfigurationModel.initialize.
	 */
	private ConfigurationModel _model;
	/**
	 * Owner of the save item that every listener in this panel enables; it is read when a listener
	 * runs, not when the listener is created.
	 */
	private AdminConsoleMenu _menuBar;
	private JPanel wikiPanel = null;
	private JLabel wikiUrlLabel = null;
	private JTextField wikiurl = null;
	private JCheckBox requireAuth = null;
	private JTextField wikiuser = null;
	private JPasswordField wikipassword = null;
	private JLabel wikiUserLabel = null;
	private JLabel wikiPasswordLabel = null;

	/**
	 * Builds the panel and loads the current configuration into it
	 */
	public AdminConfigPanel(AdminConsoleMenu menuBar) {
		super();				
		// Builds every widget before _menuBar is assigned, so no listener registered here may fire
		// until the next line has run.
		initialize();
		_menuBar = menuBar;
		// Registers this panel with the model before getInstance is called, so the model can reach
		// the widgets through the public getters below.
		ConfigurationModel.initialize(this);
		_model = ConfigurationModel.getInstance();
		try {
			_model.loadConfig();
			// Switched off only after a successful load, so that any listener fired while values
			// were being filled in does not leave the form marked as changed. If loading throws,
			// this line is skipped and the error text is shown in a dialog with no parent window.
			_menuBar.getSaveConfigMenuItem().setEnabled(false);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
		
	public AdminConsoleMenu getMenuBar() {
		return _menuBar;
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// Builds the two top-row labels directly, then adds the widgets and sub-panels. The
		// drivers row is at y 3 and the reasoner row at y 28, with the panels starting at y 49.
		reasonerLabel = new JLabel();
		reasonerLabel.setBounds(new Rectangle(3, 28, 60, 20));
		reasonerLabel.setText("Reasoner");
			
		
		driversLabel = new JLabel();
		driversLabel.setBounds(new Rectangle(3, 3, 61, 20));
		driversLabel.setText("Drivers");
		
		this.setSize(344, 615);
		this.setLayout(null);
		this.add(driversLabel, null);
		this.add(getDriverComboBox(), null);
		this.add(getBrokerPanel(), null);
		this.add(getConsolesPanel(), null);
		this.add(getWebservicesPanel(), null);
		this.add(reasonerLabel, null);
		this.add(getReasonerComboBox(), null);
		this.add(getEncodingPanel(), null);
		this.add(getWikiPanel(), null);
	}

	/**
	 * This method initializes driverComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	public JComboBox getDriverComboBox() {
		if (driverComboBox == null) {			
			driverComboBox = new JComboBox();
			driverComboBox.setLocation(new Point(62, 3));
			driverComboBox.setSize(new Dimension(282, 20));
			// The model is set before the listener is attached, so the initial selection of "jena"
			// fires no event; the reasoner list gets its matching JENA default from
			// getReasonerComboBox instead.
			driverComboBox.setModel(new DefaultComboBoxModel(new String[] { "jena", "jena-quad", "jena-tdb", "jena-tdb-grasp", "jena-grasp",  "virtuoso"}));
			driverComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// A change of selection fires DESELECTED for the old item and SELECTED for the
					// new one; only the SELECTED event rebuilds the reasoner list.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Maps the driver text to an enum constant name, for example "jena-tdb"
						// becomes "JENA-TDB" and then "JENA_TDB". valueOf throws
						// IllegalArgumentException if no Reasoners constant has that name, so
						// every driver entry needs a matching constant.
						ConfigurationModel.Reasoners r = ConfigurationModel.Reasoners.valueOf(e.getItem().toString().toUpperCase().replace('-', '_'));
						// Replaces the reasoner list outright, so the earlier reasoner choice is
						// not kept when the driver changes.
						reasonerComboBox.setModel(new DefaultComboBoxModel(r
								.getReasoners()));						
					}
					// Runs for both the deselect and the select event, so any driver change marks
					// the configuration as changed.
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return driverComboBox;
	}

	/**
	 * This method initializes brokerPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getBrokerPanel() {
		// Builds the broker section. The three mode buttons share the top row, and the user,
		// password, host and client-ID rows follow at 23-pixel steps from y 61.
		if (brokerPanel == null) {
			
			brokerClientIdLabel = new JLabel();
			brokerClientIdLabel.setBounds(new Rectangle(14, 130, 68, 20));
			brokerClientIdLabel.setText("Client-ID");
			
			brokerHostLabel = new JLabel();
			brokerHostLabel.setBounds(new Rectangle(14, 107, 68, 20));
			brokerHostLabel.setText("Host");
			
			brokerPasswordLabel = new JLabel();
			brokerPasswordLabel.setBounds(new Rectangle(14, 84, 68, 20));
			brokerPasswordLabel.setText("Password");
			
			brokerUserLabel = new JLabel();
			brokerUserLabel.setBounds(new Rectangle(14, 61, 68, 20));
			brokerUserLabel.setText("User");
			
			brokerPanel = new JPanel();
			brokerPanel.setLayout(null);
			brokerPanel.setBounds(new Rectangle(2, 49, 341, 167));
			brokerPanel.setBorder(BorderFactory
					.createTitledBorder(null, "MessageBroker",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			// The group is held only by the buttons it contains, and it allows at most one broker
			// mode to be selected at a time.
			ButtonGroup bg = new ButtonGroup();
			brokerPanel.add(getMb_embedded(), null);
			brokerPanel.add(getMb_dedicated(), null);
			brokerPanel.add(getMb_none(), null);
			// The buttons are fetched again through their getters, which return the same cached
			// instances that were just added to the panel.
			bg.add(getMb_embedded());
			bg.add(getMb_dedicated());
			bg.add(getMb_none());
			brokerPanel.add(brokerUserLabel, null);
			brokerPanel.add(brokerPasswordLabel, null);
			brokerPanel.add(getMb_user(), null);
			brokerPanel.add(getMb_password(), null);
			brokerPanel.add(brokerHostLabel, null);
			brokerPanel.add(getMb_host(), null);
			brokerPanel.add(brokerClientIdLabel, null);
			brokerPanel.add(getMb_clientID(), null);
		}
		return brokerPanel;
	}

	/**
	 * This method initializes mb_embedded	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getMb_embedded() {
		if (mb_embedded == null) {
			mb_embedded = new JRadioButton();
			mb_embedded.setBounds(new Rectangle(12, 27, 95, 30));
			mb_embedded.setText("embedded");
			mb_embedded.addItemListener(new ItemListener() {
				// Ignores whether the event is a select or a deselect. When the group switches
				// modes, it first deselects the old button and fires that button's listener, then
				// fires the listener of the newly selected button, so the new mode's field states
				// win. Example: switching from embedded to none ends with all four broker fields
				// disabled.
				public void itemStateChanged(ItemEvent e) {
					mb_host.setEnabled(false);
					mb_user.setEnabled(false);
					mb_password.setEnabled(false);
					// Embedded mode still uses a client ID but needs no host or credentials.
					mb_clientID.setEnabled(true);
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return mb_embedded;
	}

	/**
	 * This method initializes mb_dedicated	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getMb_dedicated() {
		if (mb_dedicated == null) {
			mb_dedicated = new JRadioButton();
			mb_dedicated.setBounds(new Rectangle(119, 27, 96, 30));
			mb_dedicated.setText("dedicated");
			mb_dedicated.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					mb_host.setEnabled(true);
					mb_user.setEnabled(true);
					mb_password.setEnabled(true);
					mb_clientID.setEnabled(true);
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return mb_dedicated;
	}

	/**
	 * This method initializes mb_none	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getMb_none() {
		if (mb_none == null) {
			mb_none = new JRadioButton();
			mb_none.setBounds(new Rectangle(227, 26, 99, 31));
			mb_none.setText("none");
			mb_none.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					mb_host.setEnabled(false);
					mb_user.setEnabled(false);
					mb_password.setEnabled(false);	
					mb_clientID.setEnabled(false);
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return mb_none;
	}

	/**
	 * This method initializes consolesPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getConsolesPanel() {
		if (consolesPanel == null) {
			boundToLabel = new JLabel();
			boundToLabel.setBounds(new Rectangle(131, 59, 54, 25));
			boundToLabel.setText("bound to");
			consolesPanel = new JPanel();
			consolesPanel.setLayout(null);
			consolesPanel.setBounds(new Rectangle(0, 217, 342, 92));
			consolesPanel.setBorder(BorderFactory
					.createTitledBorder(null, "Consoles",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			consolesPanel.add(getConsole(), null);
			consolesPanel.add(getRemoteConsole(), null);
			consolesPanel.add(getRemoteConsoleBind(), null);			
			consolesPanel.add(boundToLabel, null);
		}
		return consolesPanel;
	}

	/**
	 * This method initializes console	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getConsole() {
		if (console == null) {
			console = new JCheckBox();
			console.setText("Console");
			console.setSize(new Dimension(90, 27));
			console.setLocation(new Point(11, 27));
			console.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return console;
	}

	/**
	 * This method initializes remoteConsole	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getRemoteConsole() {
		if (remoteConsole == null) {
			remoteConsole = new JCheckBox();
			remoteConsole.setText("Remoteconsole");
			remoteConsole.setSize(new Dimension(115, 27));
			remoteConsole.setLocation(new Point(11, 58));
			remoteConsole.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Enables the bind field only while the box is ticked, for example unticking
					// disables it. This matches the disabled state the field is given when it is
					// created.
					remoteConsoleBind.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
			remoteConsole.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return remoteConsole;
	}

	/**
	 * This method initializes remoteConsoleBind	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getRemoteConsoleBind() {
		if (remoteConsoleBind == null) {
			remoteConsoleBind = new JTextField();
			remoteConsoleBind.setLocation(new Point(184, 62));
			remoteConsoleBind.setEnabled(false);
			remoteConsoleBind.setSize(new Dimension(150, 20));
			remoteConsoleBind.addKeyListener(new KeyAdapter() {
				// Only keyTyped events mark a change, so text set from code, such as during
				// loading, does not enable the save item. The other text fields below use the same
				// rule.
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return remoteConsoleBind;
	}

	/**
	 * This method initializes mb_user	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getMb_user() {
		if (mb_user == null) {
			mb_user = new JTextField();
			mb_user.setLocation(new Point(83, 61));
			mb_user.setSize(new Dimension(246, 20));
			mb_user.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return mb_user;
	}

	/**
	 * This method initializes mb_password	
	 * 	
	 * @return javax.swing.JPasswordField	
	 */
	public JPasswordField getMb_password() {
		if (mb_password == null) {
			mb_password = new JPasswordField();
			mb_password.setLocation(new Point(83, 84));
			mb_password.setSize(new Dimension(246, 20));
			mb_password.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return mb_password;
	}

	/**
	 * This method initializes mb_host	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getMb_host() {
		if (mb_host == null) {
			mb_host = new JTextField();
			mb_host.setEditable(true);
			mb_host.setSize(new Dimension(246, 20));
			mb_host.setLocation(new Point(83, 107));
			mb_host.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return mb_host;
	}

	/**
	 * This method initializes webservicesPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getWebservicesPanel() {
		if (webservicesPanel == null) {
			webserviceProtocolLabel = new JLabel();
			webserviceProtocolLabel.setBounds(new Rectangle(14, 67, 109, 23));
			webserviceProtocolLabel.setText("Webservice Protocol");
			webservicePortLabel = new JLabel();
			webservicePortLabel.setBounds(new Rectangle(14, 45, 91, 17));
			webservicePortLabel.setText("Port");
			webserviceHostLabel = new JLabel();
			webserviceHostLabel.setPreferredSize(new Dimension(26, 17));
			webserviceHostLabel.setLocation(new Point(13, 23));
			webserviceHostLabel.setSize(new Dimension(91, 16));
			webserviceHostLabel.setText("Host");
			webservicesPanel = new JPanel();
			webservicesPanel.setLayout(null);
			webservicesPanel.setBounds(new Rectangle(1, 308, 343, 95));
			
			webservicesPanel.setBorder(BorderFactory
					.createTitledBorder(null, "Webservices",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			webservicesPanel.add(webserviceHostLabel, null);
			webservicesPanel.add(webservicePortLabel, null);
			webservicesPanel.add(getWs_host(), null);
			webservicesPanel.add(getWs_port(), null);
		}
		return webservicesPanel;
	}

	/**
	 * This method initializes ws_host	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getWs_host() {
		if (ws_host == null) {
			ws_host = new JTextField();
			ws_host.setLocation(new Point(117, 23));
			ws_host.setSize(new Dimension(217, 20));
			ws_host.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return ws_host;
	}

	/**
	 * This method initializes ws_port	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getWs_port() {
		if (ws_port == null) {
			ws_port = new JTextField();
			ws_port.setLocation(new Point(117, 45));
			ws_port.setSize(new Dimension(217, 20));
			ws_port.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return ws_port;
	}

	/**
	 * This method initializes mb_clientID	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getMb_clientID() {
		if (mb_clientID == null) {
			mb_clientID = new JTextField();
			mb_clientID.setLocation(new Point(83, 131));
			mb_clientID.setSize(new Dimension(246, 20));
			mb_clientID.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return mb_clientID;
	}

	
	/**
	 * This method initializes reasonerComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	public JComboBox getReasonerComboBox() {
		if (reasonerComboBox == null) {
			reasonerComboBox = new JComboBox();
			reasonerComboBox.setLocation(new Point(62, 27));
			reasonerComboBox.setSize(new Dimension(282, 20));		
			reasonerComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
			// The model is set after the listener is attached, and the JENA list is loaded to
			// match "jena", the first driver entry.
			reasonerComboBox.setModel(new DefaultComboBoxModel(
					ConfigurationModel.Reasoners.JENA		// set the default
					.getReasoners()));
		}
		return reasonerComboBox;
	}

	/**
	 * This method initializes encodingPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getEncodingPanel() {
		if (encodingPanel == null) {
			databaseEncodingLabel = new JLabel();
			databaseEncodingLabel.setBounds(new Rectangle(14, 52, 61, 21));
			databaseEncodingLabel.setText("Database");
			sparqlEncodingLabel = new JLabel();
			sparqlEncodingLabel.setBounds(new Rectangle(14, 28, 61, 20));
			sparqlEncodingLabel.setText("SPARQL");
			encodingPanel = new JPanel();
			encodingPanel.setLayout(null);
			encodingPanel.setBounds(new Rectangle(1, 403, 343, 86));
			encodingPanel.setBorder(BorderFactory.createTitledBorder(
					null,
					"Charset encoding/decoding",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION,
					new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			encodingPanel.add(getSparql_enc(), null);
			encodingPanel.add(sparqlEncodingLabel, null);
			encodingPanel.add(getDatabase_enc(), null);
			encodingPanel.add(databaseEncodingLabel, null);
		}
		return encodingPanel;
	}

	/**
	 * This method initializes sparql_enc	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	public JComboBox getSparql_enc() {
		// Returns the SPARQL charset selector, offering "default" plus two named charsets.
		if (sparql_enc == null) {
			sparql_enc = new JComboBox();
			sparql_enc.setLocation(new Point(76, 30));
			sparql_enc.setSize(new Dimension(259, 20));
			sparql_enc.setModel(new DefaultComboBoxModel(new String[] {
					"default", "UTF-8", "ISO-8859-1" }));
			sparql_enc.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return sparql_enc;
	}

	/**
	 * This method initializes database_enc	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	public JComboBox getDatabase_enc() {
		// Returns the database charset selector, which offers the same three choices as the SPARQL
		// selector.
		if (database_enc == null) {
			database_enc = new JComboBox();
			database_enc.setLocation(new Point(76, 55));
			database_enc.setSize(new Dimension(259, 20));
			database_enc.setModel(new DefaultComboBoxModel(new String[] {
					"default", "UTF-8", "ISO-8859-1" }));
			database_enc.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return database_enc;
	}
	/**
	 * This method initializes wikiPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getWikiPanel() {
		if (wikiPanel == null) {
			wikiPasswordLabel = new JLabel();
			wikiPasswordLabel.setBounds(new Rectangle(14, 85, 116, 22));
			wikiPasswordLabel.setText("Wiki-Password");
			wikiUserLabel = new JLabel();
			wikiUserLabel.setBounds(new Rectangle(14, 65, 109, 20));
			wikiUserLabel.setText("Wiki-User");
			wikiUrlLabel = new JLabel();
			wikiUrlLabel.setText("Wiki-URL");
			wikiUrlLabel.setSize(new Dimension(73, 16));
			wikiUrlLabel.setLocation(new Point(14, 20));
			wikiPanel = new JPanel();
			wikiPanel.setLayout(null);
			wikiPanel.setBounds(new Rectangle(1, 489, 342, 124));
			wikiPanel.setBorder(BorderFactory
					.createTitledBorder(null, "Wiki",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			wikiPanel.add(wikiUrlLabel, null);
			wikiPanel.add(getWikiurl(), null);
			wikiPanel.add(getRequireAuth(), null);
			wikiPanel.add(getWikiuser(), null);
			wikiPanel.add(getWikipassword(), null);
			wikiPanel.add(wikiUserLabel, null);
			wikiPanel.add(wikiPasswordLabel, null);
		}
		return wikiPanel;
	}

	/**
	 * This method initializes wikiurl	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getWikiurl() {
		if (wikiurl == null) {
			wikiurl = new JTextField();
			wikiurl.setLocation(new Point(93, 19));
			wikiurl.setSize(new Dimension(242, 20));
			wikiurl.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return wikiurl;
	}

	/**
	 * This method initializes requireAuth	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getRequireAuth() {
		if (requireAuth == null) {
			requireAuth = new JCheckBox();
			requireAuth.setBounds(new Rectangle(14, 42, 162, 16));
			requireAuth.setText("Requires authorization");
			requireAuth.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// The listener goes through the getters rather than the fields, so the wiki
					// fields exist even if this fires before wikiPanel has created them.
					getWikiuser().setEnabled(e.getStateChange() == ItemEvent.SELECTED);
					// The SELECTED test is evaluated separately for each field, so both fields
					// always end up with the same enabled state.
					getWikipassword().setEnabled(e.getStateChange() == ItemEvent.SELECTED);	
					// Like the broker radio buttons, toggling this box also marks the
					// configuration as changed.
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return requireAuth;
	}

	/**
	 * This method initializes wikiuser	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getWikiuser() {
		if (wikiuser == null) {
			wikiuser = new JTextField();
			wikiuser.setBounds(new Rectangle(134, 67, 201, 20));
			wikiuser.setEnabled(false);
			wikiuser.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return wikiuser;
	}

	/**
	 * This method initializes wikipassword	
	 * 	
	 * @return javax.swing.JPasswordField	
	 */
	public JPasswordField getWikipassword() {
		// Returns the wiki password field; like the user field, it starts disabled and is enabled
		// only while authorization is ticked.
		if (wikipassword == null) {
			wikipassword = new JPasswordField();
			wikipassword.setLocation(new Point(134, 90));
			wikipassword.setEnabled(false);
			wikipassword.setSize(new Dimension(201, 20));
			wikipassword.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return wikipassword;
	}

}
