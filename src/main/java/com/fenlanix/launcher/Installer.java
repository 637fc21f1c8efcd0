/*
 * A fixed 480×160 window, centred on screen and shown as soon as it is built, that prints progress
 * lines in a read-only, unfocusable text area inside a scroll pane.
 */
package com.fenlanix.launcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Installer extends JFrame{
	
	private static final long	serialVersionUID	= 3251169890423685702L;
	private final int				width				= 480;
	private final int				height				= 160;
	private JTextArea				textArea			= null;
	private JScrollPane				pane				= null;
	
	//Installer with title parameter, image as frame's icon, and JTextArea with scroll pane.
	public Installer(String title, Image img, Font f){
		super(title);

		setSize(width,height);
		// Passing null centres the window on the screen.
		setLocationRelativeTo(null);
		
		setIconImage(img);
		
		textArea = new JTextArea();
		textArea.setForeground(Color.decode("#0095CF"));
		textArea.setFont(f);
		pane = new JScrollPane(textArea);
		getContentPane().add(pane);

		setVisible(true);
		
		textArea.setFocusable(false);
		textArea.setEditable(false);
	}
	
	public void display(String data){
		//Adds data to the display and refreshes.
		textArea.append(data + "\n");
		// Moving the caret to the end makes the scroll pane follow the newest line.
		textArea.setCaretPosition(textArea.getDocument().getLength());
		textArea.invalidate();
		textArea.validate();
	}
}
