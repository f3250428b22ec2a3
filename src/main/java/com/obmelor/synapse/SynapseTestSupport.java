/*
 * A Swing test window with tabs for listing paths and sending mail through the Synapse helper
 * classes. The constructor sets the Metal look and feel, fills host, port, scenario and whip,
 * builds the widgets in initGUI, then configures SynapseQuery with a URL built from those fields
 * plus whip. The List button builds a SynapseList from the path field and writes its URL and
 * entries to the output area. The Send button passes address, whip, subject and body to
 * SynapseMailer.send and reports the result. The Get tab has a layout but no components.
 */
package com.obmelor.synapse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

class SynapseTestSupport extends JFrame {

	private static final long serialVersionUID = -4321332554577913211L;

	/**
	 * host, port and scenario are read only once, in the constructor, to build the configuration
	 * URL, so changing them afterwards does not reconfigure SynapseQuery.
	 */
	String host;
	String port;
	String scenario;
	/**
	 * Main method to display this JFrame
	 */


	public static void main(String[] args) {
		// Building and showing the frame inside invokeLater keeps all Swing work on the event
		// dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SynapseTestSupport inst = new SynapseTestSupport();
				// A null reference component centres the window on the screen.
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public SynapseTestSupport() {
		super();
		try {
		        // Set before initGUI creates any component, so every widget picks up Metal; on
		        // failure only the trace is printed and the default look and feel stays.
		        UIManager.setLookAndFeel( "javax.swing.plaf.metal.MetalLookAndFeel" );
		} catch (Exception e) {
		        e.printStackTrace();
		}



		host = "testhost.example";
		port = "8080";
		scenario = "wardtest34";
		// whip must be set before initGUI, because the Send listener reads it on every click and
		// configure below receives it too.
		whip = "CONT_WHIP_01";
		// The GUI is built before configure, so the window still opens even if the URL below is
		// malformed.
		initGUI();
		try {
			// On a MalformedURLException SynapseQuery is left unconfigured and only the stack
			// trace is printed.
			SynapseQuery.configure(new URL("http://"+host+":"+port+"/jtls/"+scenario), whip);
		} catch (MalformedURLException e) {
			e.printStackTrace();			
		}
		
	}
	
	private void initGUI() {
		try {
			{
				// DISPOSE_ON_CLOSE releases the frame on close instead of calling System.exit, so
				// the JVM ends only when nothing else keeps it alive.
				setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				{
					jTabbedPane = new JTabbedPane();
					getContentPane().add(jTabbedPane, BorderLayout.CENTER);
					jTabbedPane.setOpaque(true);
					{
						listPanel = new JPanel();
						jTabbedPane.addTab("List", null, listPanel, null);
						GridBagLayout listPanelLayout = new GridBagLayout();
						listPanel.setPreferredSize(new Dimension(25, 50));
						// Row 2 (output) takes all extra height and column 1 (the path field) all
						// extra width; the other rows and columns keep their minimum of 7 pixels.
						listPanelLayout.rowWeights = new double[] {0, 0, 1.0};
						listPanelLayout.rowHeights = new int[] {7, 7, 7};
						listPanelLayout.columnWeights = new double[] {0, 1.0, 0};
						listPanelLayout.columnWidths = new int[] {7, 7, 7};
						listPanel.setLayout(listPanelLayout);
						{
							pathLabel = new JLabel();
							// Constraint arguments are gridx, gridy, gridwidth, gridheight,
							// weightx, weighty, anchor, fill, insets, ipadx, ipady; here column 0,
							// row 1.
							listPanel.add(pathLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							pathLabel.setText("Path:");
						}
						{
							listTextField = new JTextField();
							listPanel.add(listTextField, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							listTextField.setColumns(32);
							listTextField.setText("/shared/slides/*");
						}
						{
							listButton = new JButton();
							listPanel.add(listButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							listButton.setText("List");
							listButton.addActionListener(new ActionListener() {								
								public void actionPerformed(ActionEvent evt) {
									// Runs on the event dispatch thread and has no try block, so
									// the window waits for SynapseList; if its constructor throws,
									// the output area keeps its previous text because it is
									// cleared only afterwards.
									SynapseList list = new SynapseList(listTextField.getText());
									listTextArea.setText("");
									// Output is the list URL, a blank line, then one entry per
									// line; an empty list shows just the URL and the blank line.
									listTextArea.append(list.listURL.toString()+"\n\n");
									Iterator<SynapseListEntry> i = list.iterator();
									while(i.hasNext())
										listTextArea.append(i.next().toString()+"\n");
								}
							});
						}
						{
							listScrollPane = new JScrollPane();
							// gridwidth 3 lets the output span all three columns of row 2.
							listPanel.add(listScrollPane, new GridBagConstraints(0, 2, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							listScrollPane.setBorder(BorderFactory.createTitledBorder("Output"));
							{
								listTextArea = new JTextArea();
								listScrollPane.setViewportView(listTextArea);
							}
						}
						{
							listTitleLabel = new JLabel();
							// The title sits in row 0 across all three columns.
							listPanel.add(listTitleLabel, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							listTitleLabel.setText("List files in Synapse");
						}
					}
					{
						mailPanel = new JPanel();
						jTabbedPane.addTab("Mail", null, mailPanel, null);
						GridBagLayout mailPanelLayout = new GridBagLayout();
						// Rows 3 and 4 (message text and output) weigh 1.0 each and split extra
						// height equally; the subject row gets a small 0.1 share.
						mailPanelLayout.rowWeights = new double[] {0, 0, 0.1, 1.0, 1.0};
						mailPanelLayout.rowHeights = new int[] {7, 7, 20, 7, 7};
						mailPanelLayout.columnWeights = new double[] {0, 1.0, 0};
						mailPanelLayout.columnWidths = new int[] {7, 7, 7};
						mailPanel.setLayout(mailPanelLayout);
						{
							mailTitleLabel = new JLabel();
							mailPanel.add(mailTitleLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							mailTitleLabel.setText("List files in Synapse");
						}
						{
							mailLabel = new JLabel();
							mailPanel.add(mailLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							mailLabel.setText("Address:");
							mailLabel.setOpaque(true);
						}
						{
							mailAddressTextArea = new JTextArea();
							// The address is a text area, so getText passes its full contents,
							// line breaks included, to send.
							mailPanel.add(mailAddressTextArea, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							mailAddressTextArea.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));
							mailAddressTextArea.setText("devlist@mail.example");
						}
						{
							mailInputScrollPane = new JScrollPane();
							mailPanel.add(mailInputScrollPane, new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							mailInputScrollPane.setBorder(BorderFactory.createTitledBorder("Text to send"));
							{
								mailInputTextArea = new JTextArea();
								mailInputScrollPane.setViewportView(mailInputTextArea);
								mailInputTextArea.setText("Test Message");
							}
						}
						{
							mailOutputScrollPane = new JScrollPane();
							mailPanel.add(mailOutputScrollPane, new GridBagConstraints(0, 4, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
							mailOutputScrollPane.setBorder(BorderFactory.createTitledBorder("Output"));
							{
								mailOutputTextArea = new JTextArea();
								mailOutputScrollPane.setViewportView(mailOutputTextArea);
								// Read-only because only the Send listener writes results here.
								mailOutputTextArea.setEditable(false);
							}
						}
						{
							mailSendButton = new JButton();
							// The Send button shares row 1 with the address, in column 2.
							mailPanel.add(mailSendButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							mailSendButton.setText("Send");
							mailSendButton.addActionListener(new ActionListener() {								
								public void actionPerformed(ActionEvent evt) {
									try {
										// On any exception the output area shows it in place of
										// the last result. The success text appears only when send
										// returns normally.
										SynapseMailer.send(mailAddressTextArea.getText(), whip, mailSubjectTextField.getText(), mailInputTextArea.getText());
										mailOutputTextArea.setText("Mail successfully sent.");
									} catch (Exception e) {
										e.printStackTrace();
										// toString shows the exception class name followed by its
										// message, if any.
										mailOutputTextArea.setText(e.toString());
									}
								}
							});
						}
						{
							subjectLabel = new JLabel();
							mailPanel.add(subjectLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							subjectLabel.setText("Subject:");
						}
						{
							mailSubjectTextField = new JTextField();
							mailPanel.add(mailSubjectTextField, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							mailSubjectTextField.setText("Test Subject");
						}
					}
					{
						getPanel = new JPanel();
						GridBagLayout getPanelLayout = new GridBagLayout();
						jTabbedPane.addTab("Get", null, getPanel, null);
						// Four equally weighted rows and columns are set up, but no components are
						// added, so this tab shows empty.
						getPanelLayout.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1};
						getPanelLayout.rowHeights = new int[] {7, 7, 7, 7};
						getPanelLayout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1};
						getPanelLayout.columnWidths = new int[] {7, 7, 7, 7};
						getPanel.setLayout(getPanelLayout);
					}
				}
			}
			// pack lays out the components at their preferred sizes, then setSize replaces that
			// size with a fixed 400 by 300 window.
			pack();
			this.setSize(400, 300);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	private JTabbedPane jTabbedPane;
	private JPanel listPanel;
	private JButton listButton;
	private JLabel listTitleLabel;
	private JTextArea mailAddressTextArea;
	private JLabel mailLabel;
	private JLabel mailTitleLabel;
	private JPanel mailPanel;
	private JTextArea listTextArea;
	private JScrollPane listScrollPane;
	private JScrollPane mailOutputScrollPane;
	private JButton mailSendButton;
	private JTextArea mailInputTextArea;
	private JScrollPane mailInputScrollPane;
	private JTextArea mailOutputTextArea;
	private JTextField listTextField;
	private JLabel pathLabel;
	private JLabel subjectLabel;
	private JTextField mailSubjectTextField;
	private JPanel getPanel;
	/**
	 * Set in the constructor; passed both to SynapseQuery.configure and to each SynapseMailer.send
	 * call.
	 */
	String whip;
}
