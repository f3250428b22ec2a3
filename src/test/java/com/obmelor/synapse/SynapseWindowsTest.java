/*
 * Builds the two test frames and drives them as a user would. Fields are found by their initial
 * text and buttons by their label, and clicks run on the event thread through invokeAndWait so the
 * action has finished before the asserts. Results are checked in the frame's output area and in
 * files in the store of the StandIn that the class shares. Each test sets the query base and user
 * after building its frame and before pressing anything.
 */
package com.obmelor.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The two test windows, built for real and pressed through their component trees, against the
 * Synapse server stand-in. They need a display (xvfb-run where there is none).
 */
public class SynapseWindowsTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Depth-first walk of the component tree that returns the first match in child order, or null.
	 * isInstance runs before the predicate, so the unchecked cast is only applied to a matching
	 * type.
	 */
	@SuppressWarnings( "unchecked" )
	static <T> T find( Container container, Class<T> type, Predicate<T> test ) {
		for ( Component component : container.getComponents() ) {
			if ( type.isInstance( component ) && test.test( (T) component ) ) return (T) component;
			if ( component instanceof Container ) {
				T found = find( (Container) component, type, test );
				if ( found != null ) return found;
			}
		}
		return null;
	}

	/**
	 * Fields are told apart by the text they start with, so lookups must happen before any setText
	 * changes that text.
	 */
	static JTextComponent text( JFrame frame, String initialText ) {
		return find( frame, JTextComponent.class, field -> field.getText().equals( initialText ) );
	}

	/**
	 * invokeAndWait blocks until doClick and the listeners it fires have returned on the event
	 * thread.
	 */
	static void press( JFrame frame, String button ) throws Exception {
		AbstractButton found = find( frame, AbstractButton.class, b -> button.equals( b.getText() ) );
		SwingUtilities.invokeAndWait( () -> found.doClick() );
	}

	@Test
	public void synapseTestPutsListsGetsAndMails() throws Exception {
		SynapseTest frame = new SynapseTest();
		SynapseQuery.configure( standIn.url, "CONT_WHIP_01" );
		// The input is the first text component in tree order and the output is the first other
		// one, so this depends on the frame's layout order.
		JTextComponent in = find( frame, JTextComponent.class, area -> true );
		JTextComponent out = find( frame, JTextComponent.class, area -> area != in );
		JTextComponent label = text( frame, "label" );
		JTextComponent path = text( frame, "/shared/slides/*" );
		in.setText( "hello world" );
		label.setText( "My hello" );
		path.setText( "/test/hello.txt" );
		find( frame, JComboBox.class, box -> true ).setSelectedItem( "text/plain" );
		press( frame, "PUT" );
		// PUT stores the file under the owner prefix and writes a META file that starts with the
		// label line and the mime line.
		assertEquals( "hello world", standIn.stored( "test/CONT_WHIP_01$hello.txt" ) );
		assertTrue( standIn.stored( "test/META.CONT_WHIP_01$hello.txt" ).startsWith( "My hello\ntext/plain\n" ) );

		path.setText( "/test/*" );
		press( frame, "LIST" );
		// LIST shows the request URL, then one line per entry.
		assertEquals( standIn.url + "/synapse?_action=list&_path=%2Ftest%2F*&_owner=CONT_WHIP_01\nf \"My hello\" hello.txt\n", out.getText() );

		path.setText( "/test/CONT_WHIP_01$hello.txt" );
		press( frame, "GET" );
		assertEquals( "hello world", out.getText() );
		// A GET of a missing file must leave the previous output in place.
		path.setText( "/test/CONT_WHIP_01$nothing.txt" );
		press( frame, "GET" );
		assertEquals( "hello world", out.getText() );

		// For Mail, the path field holds the semicolon-separated recipients and the label field
		// the subject. The stored sender is TEST_WHIP, not the configured user.
		path.setText( "bob;carol" );
		press( frame, "Mail" );
		assertTrue( standIn.stored( "mail/bob" ).startsWith( "From: TEST_WHIP\nSubject: My hello\n\nhello world" ) );
		assertTrue( standIn.stored( "mail/carol" ).startsWith( "From: TEST_WHIP\nSubject: My hello\n\nhello world" ) );
		frame.dispose();
	}

	@Test
	public void synapseTestSupportListsAndMails() throws Exception {
		SynapseTestSupport frame = new SynapseTestSupport();
		SynapseQuery.configure( standIn.url, "CONT_WHIP_01" );
		// The file is written directly so the listing has one entry to show.
		StandIn.write( new SynapseOutputStream( "/listed/a.txt", "A", "text/plain", false ), "a" );
		text( frame, "/shared/slides/*" ).setText( "/listed/*" );
		press( frame, "List" );
		JTextComponent output = find( frame, JTextComponent.class, area -> area.getText().startsWith( "http:" ) );
		// In this frame a blank line separates the URL from the entries.
		assertEquals( standIn.url + "/synapse?_action=list&_path=%2Flisted%2F*&_owner=CONT_WHIP_01\n\nf \"A\" a.txt\n", output.getText() );

		text( frame, "devlist@mail.example" ).setText( "dave" );
		text( frame, "Test Subject" ).setText( "Hi" );
		text( frame, "Test Message" ).setText( "Body" );
		press( frame, "Send" );
		// The stored mailbox must end with two newlines after the body.
		assertEquals( "From: CONT_WHIP_01\nSubject: Hi\n\nBody\n\n", standIn.stored( "mail/dave" ) );
		assertTrue( find( frame, JTextComponent.class, area -> area.getText().equals( "Mail successfully sent." ) ) != null );
		frame.dispose();
	}
}
