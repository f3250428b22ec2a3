/*
 * A small Swing window for exercising Synapse requests by hand. The constructor builds the
 * components, then points SynapseQuery at a fixed test repository and whip. Each button handler
 * reads the shared path and label fields. GET shows a file's content in the OUT area, PUT sends
 * the IN area's text, LIST prints the query URL and its entries, and Mail sends the IN text.
 * Handler failures are only printed to standard error, so the window stays open after a failed
 * request.
 */
package com.obmelor.synapse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * SynapseTest class is a minimal GUI to test synapse functionality. It has
 * an input text area, an output text area, a path field, a label field, a mime
 * combo box, and buttons for GET, PUT, LIST and Mail.
 * 
 */
class SynapseTest extends JFrame {

	private static final long serialVersionUID = 2980105608249181593L;
	
	private JTextArea inTextArea;
    private JTextArea outTextArea;
    private JPanel inputPanel;
    private JButton getButton;
    private JButton putButton;
    private JComboBox mimeComboBox;
    private JTextField pathField;
    private JPanel textPanel;
    private JPanel topPanel;
    private JPanel fieldPanel;
    private JPanel inPanel;
    private JPanel outPanel;
    private JLabel inLabel;
    private JLabel outLabel;
    private JTextField labelField;
    private JButton listButton;
    private JButton mailButton;

    public SynapseTest() throws MalformedURLException 
    {
        try
        {
            // If the system look and feel cannot be set, the error is printed and the window is
            // still built with the default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        initComponents();
        SynapseQuery.configure(new URL("http://testhost.example:8080/synapse-test/test01"), "CONT_WHIP_01");
    }
    
    /**
     * Initialize all the swing user interface components.
     */
    private void initComponents() 
    {
        textPanel = new JPanel();
        inPanel = new JPanel();
        inLabel = new JLabel();
        inTextArea = new JTextArea();
        outPanel = new JPanel();
        outLabel = new JLabel();
        outTextArea = new JTextArea();
        topPanel = new JPanel();
        inputPanel = new JPanel();
        mimeComboBox = new JComboBox<String>();
        fieldPanel = new JPanel();
        labelField = new JTextField();
        pathField = new JTextField();
        getButton = new JButton();
        putButton = new JButton();
        listButton = new JButton();
        mailButton = new JButton();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // One row with zero columns places the IN and OUT panels side by side, each given half the
        // width.
        textPanel.setLayout(new GridLayout(1, 0));

        inPanel.setLayout(new BorderLayout());

        inLabel.setText("IN");
        inPanel.add(inLabel, BorderLayout.NORTH);

        inPanel.add(inTextArea, BorderLayout.CENTER);

        textPanel.add(inPanel);

        outPanel.setLayout(new BorderLayout());

        outLabel.setText("OUT");
        outPanel.add(outLabel, BorderLayout.NORTH);

        outTextArea.setColumns(1);
        outTextArea.setRows(2);
        outPanel.add(outTextArea, BorderLayout.CENTER);

        textPanel.add(outPanel);

        getContentPane().add(textPanel, BorderLayout.CENTER);

        getContentPane().add(topPanel, BorderLayout.NORTH);

        // The selected item is passed as the MIME type of a PUT, and text/xml is selected at
        // start.
        mimeComboBox.setModel(new DefaultComboBoxModel<String>(
        		                      new String[] { "text/xml", "text/plain", "text/html" }));
        mimeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mimeComboBoxActionPerformed(evt);
            }
        });
        inputPanel.add(mimeComboBox);

        fieldPanel.setLayout(new BorderLayout());

        labelField.setText("label");
        fieldPanel.add(labelField, BorderLayout.NORTH);

        // GET, PUT and LIST use this field as the synapse path, while Mail uses it as the
        // recipients.
        pathField.setText("/shared/slides/*");
        pathField.setMinimumSize(new Dimension(200, 19));
        pathField.setPreferredSize(new Dimension(200, 19));
        fieldPanel.add(pathField, BorderLayout.SOUTH);

        inputPanel.add(fieldPanel);

        getButton.setText("GET");
        getButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                getActionPerformed(evt);
            }
        });
        inputPanel.add(getButton);

        putButton.setText("PUT");
        putButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                putActionPerformed(evt);
            }
        });
        inputPanel.add(putButton);

        listButton.setText("LIST");
        listButton.setToolTipText("List directory contents");
        listButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                listActionPerformed(evt);
            }
        });
        inputPanel.add(listButton);

        mailButton.setText("Mail");
        mailButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mailActionPerformed(evt);
            }
        });
        inputPanel.add(mailButton);

        getContentPane().add(inputPanel, BorderLayout.SOUTH);

        // pack sizes the frame from its components' preferred sizes, and setSize then replaces
        // that with a fixed 521 by 252 window.
        pack();
        setSize(521, 252);
    }

    /**
     * Send the input text as mail to the recipients in the path field,
     * with the label field as subject.
     * @param evt Swing Event that triggered this callback.
     */
    private void mailActionPerformed(ActionEvent evt) {
    	try
        {
     		// TEST_WHIP is passed as a fixed second argument, between the recipients from the path
     		// field and the subject from the label field, and the IN text is the body.
     		SynapseMailer.send(pathField.getText(), "TEST_WHIP", labelField.getText(), 
     				           inTextArea.getText());
        } catch (Exception e)
        {
           e.printStackTrace();
        } 
    }

    private void mimeComboBoxActionPerformed(ActionEvent evt) {
    }
    
    /**
     * List the directory given in path field to output area.
     * @param evt Swing Event that triggered this callback.
     */
    private void listActionPerformed(ActionEvent evt) {
        SynapseList list = new SynapseList(pathField.getText());
        // Clearing first keeps the results of an earlier LIST from mixing with this one.
        outTextArea.setText("");
        // The list URL is printed above the entries so the query sent can be checked against what
        // came back, with each entry's toString on its own line.
        outTextArea.append(list.listURL.toString() + '\n');
        Iterator<?> entryIt = list.iterator();
        while(entryIt.hasNext())
        {
        	outTextArea.append(entryIt.next().toString() + '\n');
        }
    }

    private void putActionPerformed(ActionEvent evt){
        try
        {
            String label = labelField.getText();
            // The label field and the chosen MIME type go with the content, and the IN text is
            // then written through a writer that uses the platform default charset.
            OutputStream os = new SynapseOutputStream(pathField.getText(),
                    label, mimeComboBox.getSelectedItem().toString(), false);
            inTextArea.write(new OutputStreamWriter(os));
            os.close();
        } catch (Exception e)
        {
           e.printStackTrace();
        } 
    }

    private void getActionPerformed(ActionEvent evt){
        try
        {
            InputStream is = Synapse.readFile(pathField.getText());
            try
            {
                // read replaces the whole OUT area with the stream's text, decoded with the
                // platform default charset, and the finally closes the stream even when reading
                // fails.
                outTextArea.read(new InputStreamReader(is), null);
            } finally
            {
                is.close();
            }
        } catch (Exception e)
        {
           e.printStackTrace();
        } 
    }
    

    /**
     * Exit Clean.
     * @param evt Not used.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {
        // Closing the window ends the whole JVM with status 0, not just this frame.
        System.exit (0);
    }

    /**
     * @param args Not used.
     * @throws MalformedURLException if the test repository URL is malformed.
     */
    public static void main(String args[]) throws MalformedURLException {
		// The constructor's MalformedURLException for the fixed test URL is passed on from main
		// rather than caught.
		new SynapseTest().setVisible(true);
    }

} //End Class SynapseTest
