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

/**
 * Test frame with "List" and "Mail" tabs. The host, port, scenario and whip fields feed the one
 * SynapseQuery.configure call in the constructor.
 */
class SynapseTestSupport extends JFrame {

	private static final long serialVersionUID = -4321332554577913211L;

	String host;
	String port;
	String scenario;
	/**
	 * Main method to display this JFrame
	 */


	public static void main(String[] args) {
		// The frame is built and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SynapseTestSupport inst = new SynapseTestSupport();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public SynapseTestSupport() {
		super();
		try {
		        // Runs before any component is created, so every widget built in initGUI uses
		        // Metal. If it fails, the trace is printed and the default look and feel stays.
		        UIManager.setLookAndFeel( "javax.swing.plaf.metal.MetalLookAndFeel" );
		} catch (Exception e) {
		        e.printStackTrace();
		}



		host = "testhost.example";
		port = "8080";
		scenario = "wardtest34";
		// whip must be set before SynapseQuery.configure below. The Send listener reads it at
		// click time, so later changes reach new mails.
		whip = "CONT_WHIP_01";
		initGUI();
		try {
			SynapseQuery.configure(new URL("http://"+host+":"+port+"/jtls/"+scenario), whip);
		} catch (MalformedURLException e) {
			e.printStackTrace();			
		}
		
	}
	
	private void initGUI() {
		try {
			{
				setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				{
					jTabbedPane = new JTabbedPane();
					getContentPane().add(jTabbedPane, BorderLayout.CENTER);
					jTabbedPane.setOpaque(true);
					{
						listPanel = new JPanel();
						jTabbedPane.addTab("List", null, listPanel, null);
						GridBagLayout jPanel1Layout = new GridBagLayout();
						listPanel.setPreferredSize(new Dimension(25, 50));
						// Only row 2 (the output pane) and column 1 (the path field) have weight,
						// so they take all extra height and width. Labels and the button keep
						// their natural size.
						jPanel1Layout.rowWeights = new double[] {0, 0, 1.0};
						jPanel1Layout.rowHeights = new int[] {7, 7, 7};
						jPanel1Layout.columnWeights = new double[] {0, 1.0, 0};
						jPanel1Layout.columnWidths = new int[] {7, 7, 7};
						listPanel.setLayout(jPanel1Layout);
						{
							jLabel1 = new JLabel();
							listPanel.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							jLabel1.setText("Path:");
						}
						{
							listTextField = new JTextField();
							listPanel.add(listTextField, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							listTextField.setColumns(32);
							listTextField.setText("/shared/slides/*");
						}
						{
							jButton1 = new JButton();
							listPanel.add(jButton1, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							jButton1.setText("List");
							jButton1.addActionListener(new ActionListener() {								
								public void actionPerformed(ActionEvent evt) {
									SynapseList list = new SynapseList(listTextField.getText());
									// The output is cleared on each click. It then shows the list
									// URL, a blank line, and one entry per line.
									listTextArea.setText("");
									listTextArea.append(list.listURL.toString()+"\n\n");
									Iterator<SynapseListEntry> i = list.iterator();
									while(i.hasNext())
										listTextArea.append(i.next().toString()+"\n");
								}
							});
						}
						{
							jScrollPane1 = new JScrollPane();
							// The cell weights are 0 here, so the pane grows only through the
							// layout's rowWeights and columnWeights. It spans all three columns.
							listPanel.add(jScrollPane1, new GridBagConstraints(0, 2, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							jScrollPane1.setBorder(BorderFactory.createTitledBorder("Output"));
							{
								listTextArea = new JTextArea();
								jScrollPane1.setViewportView(listTextArea);
							}
						}
						{
							listTitleLabel = new JLabel();
							listPanel.add(listTitleLabel, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							listTitleLabel.setText("List files in Synapse");
						}
					}
					{
						mailPanel = new JPanel();
						jTabbedPane.addTab("Mail", null, mailPanel, null);
						GridBagLayout jPanel2Layout = new GridBagLayout();
						// Rows 3 and 4 (input and output panes) split the extra height equally.
						// The subject row gets a 0.1 share, about 5% of it.
						jPanel2Layout.rowWeights = new double[] {0, 0, 0.1, 1.0, 1.0};
						jPanel2Layout.rowHeights = new int[] {7, 7, 20, 7, 7};
						jPanel2Layout.columnWeights = new double[] {0, 1.0, 0};
						jPanel2Layout.columnWidths = new int[] {7, 7, 7};
						mailPanel.setLayout(jPanel2Layout);
						{
							jLabel2 = new JLabel();
							mailPanel.add(jLabel2, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							jLabel2.setText("List files in Synapse");
						}
						{
							mailLabel = new JLabel();
							mailPanel.add(mailLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							mailLabel.setText("Address:");
							mailLabel.setOpaque(true);
						}
						{
							mailAddressTextArea = new JTextArea();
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
								mailOutputTextArea.setEditable(false);
							}
						}
						{
							mailSendButton = new JButton();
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
										mailOutputTextArea.setText(e.toString());
									}
								}
							});
						}
						{
							jLabel3 = new JLabel();
							mailPanel.add(jLabel3, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
							jLabel3.setText("Subject:");
						}
						{
							mailSubjectTextField = new JTextField();
							mailPanel.add(mailSubjectTextField, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
							mailSubjectTextField.setText("Test Subject");
						}
					}
					{
						getPanel = new JPanel();
						GridBagLayout jPanel3Layout = new GridBagLayout();
						jTabbedPane.addTab("Get", null, getPanel, null);
						jPanel3Layout.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1};
						jPanel3Layout.rowHeights = new int[] {7, 7, 7, 7};
						jPanel3Layout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1};
						jPanel3Layout.columnWidths = new int[] {7, 7, 7, 7};
						getPanel.setLayout(jPanel3Layout);
					}
				}
			}
			// pack() sizes the frame from the preferred sizes, but setSize then replaces that, so
			// the frame always opens at 400x300.
			pack();
			this.setSize(400, 300);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	private JTabbedPane jTabbedPane;
	private JPanel listPanel;
	private JButton jButton1;
	private JLabel listTitleLabel;
	private JTextArea mailAddressTextArea;
	private JLabel mailLabel;
	private JLabel jLabel2;
	private JPanel mailPanel;
	private JTextArea listTextArea;
	private JScrollPane jScrollPane1;
	private JScrollPane mailOutputScrollPane;
	private JButton mailSendButton;
	private JTextArea mailInputTextArea;
	private JScrollPane mailInputScrollPane;
	private JTextArea mailOutputTextArea;
	private JTextField listTextField;
	private JLabel jLabel1;
	private JLabel jLabel3;
	private JTextField mailSubjectTextField;
	private JPanel getPanel;
	String whip;
}
