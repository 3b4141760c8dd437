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
 * Form for the store's configuration. Layout is null, so every child is placed by absolute bounds.
 * Each getter builds its component on the first call and returns the same instance after that.
 */
public class AdminConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JLabel jLabel;
	private JComboBox driverComboBox = null;
	private JPanel jPanel = null;
	private JRadioButton mb_embedded = null;
	private JRadioButton mb_dedicated = null;
	private JRadioButton mb_none = null;
	private JPanel jPanel1 = null;
	private JCheckBox console = null;
	private JCheckBox remoteConsole = null;
	private JTextField remoteConsoleBind = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JTextField mb_user = null;
	private JPasswordField mb_password = null;
	private JLabel jLabel3 = null;
	private JTextField mb_host = null;
	private JPanel jPanel2 = null;
	private JLabel jLabel4 = null;
	private JLabel jLabel5 = null;
	private JTextField ws_host = null;
	private JTextField ws_port = null;
	private JLabel jLabel6 = null;
	private JTextField mb_clientID = null;
	private JLabel jLabel7;
	private JComboBox reasonerComboBox = null;
	private JPanel jPanel3 = null;
	private JComboBox sparql_enc = null;
	private JLabel jLabel8 = null;
	private JComboBox database_enc = null;
	private JLabel jLabel9 = null;
	private JLabel jLabel10 = null;
	private JLabel jLabel11 = null;
	private ConfigurationModel _model;
	private AdminConsoleMenu _menuBar;
	private JPanel jPanel4 = null;
	private JLabel jLabel12 = null;
	private JTextField wikiurl = null;
	private JCheckBox requireAuth = null;
	private JTextField wikiuser = null;
	private JPasswordField wikipassword = null;
	private JLabel jLabel13 = null;
	private JLabel jLabel14 = null;

	/**
	 * Builds the panel and loads the current configuration into it
	 */
	public AdminConfigPanel(AdminConsoleMenu menuBar) {
		super();				
		// Builds all widgets before _menuBar is set. That is safe only because the listeners read
		// _menuBar when an event fires, not when they are attached.
		initialize();
		// Must be set before loadConfig(). Filling in the combos and check boxes fires their
		// listeners, and those listeners dereference _menuBar.
		_menuBar = menuBar;
		ConfigurationModel.initialize(this);
		_model = ConfigurationModel.getInstance();
		try {
			// Loading fires the same listeners a user edit would, so the save item gets enabled
			// while loading.
			_model.loadConfig();
			// Resets the save item after loading, so only real user edits count as unsaved
			// changes. If loading throws, this line is skipped and the save item is left as the
			// listeners set it.
			_menuBar.getSaveConfigMenuItem().setEnabled(false);
		} catch (IOException e) {
			// A failed load is reported but not rethrown, so the panel still opens with whatever
			// values were set before the failure.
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
		jLabel7 = new JLabel();
		jLabel7.setBounds(new Rectangle(3, 28, 60, 20));
		jLabel7.setText("Reasoner");
			
		
		jLabel = new JLabel();
		jLabel.setBounds(new Rectangle(3, 3, 61, 20));
		jLabel.setText("Drivers");
		
		// The sub-panels are stacked vertically inside this size. The Wiki panel starts at y=489
		// and is 124 high, so it ends at 613, within the 615 height. If one panel's height
		// changes, the y of every panel below it has to shift too.
		this.setSize(344, 615);
		this.setLayout(null);
		this.add(jLabel, null);
		this.add(getDriverComboBox(), null);
		// The panels are added in top-to-bottom order, matching their y positions: 49, 217, 308,
		// 403, 489.
		this.add(getJPanel(), null);
		this.add(getJPanel1(), null);
		this.add(getJPanel2(), null);
		this.add(jLabel7, null);
		// Created after the driver combo. The driver listener only touches reasonerComboBox when a
		// selection changes, and no change happens before this call.
		this.add(getReasonerComboBox(), null);
		this.add(getJPanel3(), null);
		this.add(getJPanel4(), null);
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
			// Each entry must map to a constant of ConfigurationModel.Reasoners by the conversion
			// in the listener below. Otherwise valueOf throws IllegalArgumentException on
			// selection.
			driverComboBox.setModel(new DefaultComboBoxModel(new String[] { "jena", "jena-quad", "jena-tdb", "jena-tdb-grasp", "jena-grasp",  "virtuoso"}));
			driverComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// A change fires both DESELECTED for the old item and SELECTED for the new
					// one. Only the new item swaps the reasoner list.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Converts the driver name to an enum constant name. For example,
						// "jena-tdb-grasp" becomes "JENA_TDB_GRASP".
						ConfigurationModel.Reasoners r = ConfigurationModel.Reasoners.valueOf(e.getItem().toString().toUpperCase().replace('-', '_'));
						reasonerComboBox.setModel(new DefaultComboBoxModel(r
								.getReasoners()));						
					}
					// Runs for both the deselect and the select event, so a single driver change
					// enables the save item twice.
					_menuBar.getSaveConfigMenuItem().setEnabled(true);
				}
			});
		}
		return driverComboBox;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			
			jLabel6 = new JLabel();
			jLabel6.setBounds(new Rectangle(14, 130, 68, 20));
			jLabel6.setText("Client-ID");
			
			jLabel3 = new JLabel();
			jLabel3.setBounds(new Rectangle(14, 107, 68, 20));
			jLabel3.setText("Host");
			
			jLabel2 = new JLabel();
			jLabel2.setBounds(new Rectangle(14, 84, 68, 20));
			jLabel2.setText("Password");
			
			jLabel1 = new JLabel();
			jLabel1.setBounds(new Rectangle(14, 61, 68, 20));
			jLabel1.setText("User");
			
			jPanel = new JPanel();
			jPanel.setLayout(null);
			jPanel.setBounds(new Rectangle(2, 49, 341, 167));
			jPanel.setBorder(BorderFactory
					.createTitledBorder(null, "MessageBroker",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			// Makes the three broker modes mutually exclusive. Selecting one deselects the one
			// selected before it.
			ButtonGroup bg = new ButtonGroup();
			jPanel.add(getMb_embedded(), null);
			jPanel.add(getMb_dedicated(), null);
			jPanel.add(getMb_none(), null);
			bg.add(getMb_embedded());
			bg.add(getMb_dedicated());
			bg.add(getMb_none());
			jPanel.add(jLabel1, null);
			jPanel.add(jLabel2, null);
			// The text fields that the radio-button listeners enable and disable are created only
			// here, after the buttons. A selection before this point would dereference null.
			jPanel.add(getMb_user(), null);
			jPanel.add(getMb_password(), null);
			jPanel.add(jLabel3, null);
			jPanel.add(getMb_host(), null);
			jPanel.add(jLabel6, null);
			jPanel.add(getMb_clientID(), null);
		}
		return jPanel;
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
				// Ignores the state change, so this also runs when the button is deselected. The
				// group deselects the old button before it selects the new one, so the newly
				// selected mode's settings are the ones that remain.
				public void itemStateChanged(ItemEvent e) {
					// Embedded mode uses only the client ID. Host, user and password stay
					// disabled.
					mb_host.setEnabled(false);
					mb_user.setEnabled(false);
					mb_password.setEnabled(false);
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
					// Dedicated mode needs the full connection details, so all four fields are
					// enabled.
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
					// With no broker, none of the connection fields apply.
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
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jLabel10 = new JLabel();
			jLabel10.setBounds(new Rectangle(131, 59, 54, 25));
			jLabel10.setText("bound to");
			jPanel1 = new JPanel();
			jPanel1.setLayout(null);
			jPanel1.setBounds(new Rectangle(0, 217, 342, 92));
			jPanel1.setBorder(BorderFactory
					.createTitledBorder(null, "Consoles",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			jPanel1.add(getConsole(), null);
			jPanel1.add(getRemoteConsole(), null);
			jPanel1.add(getRemoteConsoleBind(), null);			
			jPanel1.add(jLabel10, null);
		}
		return jPanel1;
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
					// Keeps the bind address editable only while the remote console is checked.
					// The field starts disabled to match the initially unchecked box.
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
			// Matches the unchecked initial state of remoteConsole. A loaded config that checks
			// the box enables the field through the listener above.
			remoteConsoleBind.setEnabled(false);
			remoteConsoleBind.setSize(new Dimension(150, 20));
			remoteConsoleBind.addKeyListener(new KeyAdapter() {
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
				// Only keystrokes mark the configuration as changed. Values set in code, such as
				// those filled in by loading, do not.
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
	 * This method initializes jPanel2	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			jLabel11 = new JLabel();
			jLabel11.setBounds(new Rectangle(14, 67, 109, 23));
			jLabel11.setText("Webservice Protocol");
			jLabel5 = new JLabel();
			jLabel5.setBounds(new Rectangle(14, 45, 91, 17));
			jLabel5.setText("Port");
			jLabel4 = new JLabel();
			jLabel4.setPreferredSize(new Dimension(26, 17));
			jLabel4.setLocation(new Point(13, 23));
			jLabel4.setSize(new Dimension(91, 16));
			jLabel4.setText("Host");
			jPanel2 = new JPanel();
			jPanel2.setLayout(null);
			jPanel2.setBounds(new Rectangle(1, 308, 343, 95));
			
			jPanel2.setBorder(BorderFactory
					.createTitledBorder(null, "Webservices",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			jPanel2.add(jLabel4, null);
			jPanel2.add(jLabel5, null);
			jPanel2.add(getWs_host(), null);
			jPanel2.add(getWs_port(), null);
		}
		return jPanel2;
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
			// The listener is attached before this model is set. The JENA list matches "jena", the
			// first driver entry and the one initially selected.
			reasonerComboBox.setModel(new DefaultComboBoxModel(
					ConfigurationModel.Reasoners.JENA		// set the default
					.getReasoners()));
		}
		return reasonerComboBox;
	}

	/**
	 * This method initializes jPanel3	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel3() {
		if (jPanel3 == null) {
			jLabel9 = new JLabel();
			jLabel9.setBounds(new Rectangle(14, 52, 61, 21));
			jLabel9.setText("Database");
			jLabel8 = new JLabel();
			jLabel8.setBounds(new Rectangle(14, 28, 61, 20));
			jLabel8.setText("SPARQL");
			jPanel3 = new JPanel();
			jPanel3.setLayout(null);
			jPanel3.setBounds(new Rectangle(1, 403, 343, 86));
			jPanel3.setBorder(BorderFactory.createTitledBorder(
					null,
					"Charset encoding/decoding",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION,
					new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jPanel3.add(getSparql_enc(), null);
			jPanel3.add(jLabel8, null);
			jPanel3.add(getDatabase_enc(), null);
			jPanel3.add(jLabel9, null);
		}
		return jPanel3;
	}

	/**
	 * This method initializes sparql_enc	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	public JComboBox getSparql_enc() {
		if (sparql_enc == null) {
			sparql_enc = new JComboBox();
			sparql_enc.setLocation(new Point(76, 30));
			sparql_enc.setSize(new Dimension(259, 20));
			// These are the same three choices as the database encoding combo, with "default"
			// listed first.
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
	 * This method initializes jPanel4	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel4() {
		if (jPanel4 == null) {
			jLabel14 = new JLabel();
			jLabel14.setBounds(new Rectangle(14, 85, 116, 22));
			jLabel14.setText("Wiki-Password");
			jLabel13 = new JLabel();
			jLabel13.setBounds(new Rectangle(14, 65, 109, 20));
			jLabel13.setText("Wiki-User");
			jLabel12 = new JLabel();
			jLabel12.setText("Wiki-URL");
			jLabel12.setSize(new Dimension(73, 16));
			jLabel12.setLocation(new Point(14, 20));
			jPanel4 = new JPanel();
			jPanel4.setLayout(null);
			jPanel4.setBounds(new Rectangle(1, 489, 342, 124));
			jPanel4.setBorder(BorderFactory
					.createTitledBorder(null, "Wiki",
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51)));
			jPanel4.add(jLabel12, null);
			jPanel4.add(getWikiurl(), null);
			jPanel4.add(getRequireAuth(), null);
			jPanel4.add(getWikiuser(), null);
			jPanel4.add(getWikipassword(), null);
			jPanel4.add(jLabel13, null);
			jPanel4.add(jLabel14, null);
		}
		return jPanel4;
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
					// fields exist even if this fires before jPanel4 has created them.
					getWikiuser().setEnabled(e.getStateChange() == ItemEvent.SELECTED);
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
			// Starts disabled to match the unchecked requireAuth box. The requireAuth listener
			// enables it when the box is checked.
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
		if (wikipassword == null) {
			wikipassword = new JPasswordField();
			wikipassword.setLocation(new Point(134, 90));
			// Starts disabled for the same reason as wikiuser. Both fields follow requireAuth's
			// selection state.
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
