package com.obmelor.swing;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows an error with its exception, without blocking the caller.
 */
public class ExceptionDisplayFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private ExceptionDisplayFrame( String message, String trace ) {
		super( message );
		JTextArea textArea = new JTextArea( message + "\n\n" + trace );
		textArea.setEditable( false );
		getContentPane().add( new JScrollPane( textArea ) );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		setSize( 500, 300 );
	}

	/**
	 * Prints the message and the exception to stderr and, where there is a display, shows them in a
	 * frame.
	 * @param message what went wrong
	 * @param e the exception
	 */
	public static void showMessageDialog( final String message, Exception e ) {
		StringWriter trace = new StringWriter();
		e.printStackTrace( new PrintWriter( trace ) );
		final String traceText = trace.toString();
		System.err.println( message );
		System.err.print( traceText );
		if ( !GraphicsEnvironment.isHeadless() ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					new ExceptionDisplayFrame( message, traceText ).setVisible( true );
				}
			} );
		}
	}
}
