/*
 * Modal Swing dialog that asks for a login and a password and returns them as an Identification.
 * The constructor builds the form and places the window. The caller then calls setVisible(true),
 * which blocks because the dialog is modal, and reads getIndentification() once OK or Cancel hides
 * it. OK copies both fields into private strings before hiding; Cancel only hides, so the strings
 * keep whatever an earlier OK stored.
 */
package org.syvaza.r.common;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LoginDialog extends javax.swing.JDialog  {
	

	/**
	 * Returns null only while no OK has been pressed, because okAction sets both strings and
	 * JTextField.getText gives an empty string, not null, for an empty field; each call builds a
	 * new Identification.
	 */
	public Identification getIndentification() {
		if (_login_str==null && _pwd_str==null) {
			return null;
		} else {
			return new Identification(_login_str, _pwd_str);
		}
		
	}
	
	private String _login_str = null;
	private String _pwd_str = null;

	JTextField login;
	JPasswordField pwd;
	
	void okAction() {
		_login_str = login.getText();
		_pwd_str = new String(pwd.getPassword());
		// Hiding the modal dialog is what lets the caller's blocked setVisible(true) return.
		setVisible(false);
	}

	void cancelAction() {
		setVisible(false);
	}

	public LoginDialog(final String title, final Container owner) {
		// Created modal with no parent frame; owner is used only for positioning at the end.
		super((Frame) null, true);
		setTitle(title);

		getContentPane().setLayout(new GridBagLayout());

		((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

		
		// One constraints object is reused for every add, and GridBagLayout copies it on each add,
		// so each block below sets fill, weightx, gridx and gridy again.
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();

		login = new JTextField();
		pwd = new JPasswordField();
		
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				okAction();

			}
		});
		okButton.setPreferredSize(new Dimension(30,24));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				cancelAction();
			}
		});
		cancelButton.setPreferredSize(new Dimension(30,24));
		
		JPanel buttonsPanel = new JPanel(new GridBagLayout());
		
		// Spare width in the button row is shared by weight: 0.59 to the blank left label, 0.2 to
		// each button and 0.01 to the gap. With 100 spare pixels each button gets about 20, and
		// the buttons stay to the right.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.59;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		buttonsPanel.add(new JLabel(""), gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.2;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		buttonsPanel.add(okButton, gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.01;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		buttonsPanel.add(new JLabel(""), gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.2;
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		buttonsPanel.add(cancelButton, gridBagConstraints);
		
		// Every content row uses weightx 1.0 and horizontal fill, so it stretches to the dialog
		// width; gridy 0 to 3 stacks login, password, spacer and buttons.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		getContentPane().add(
				RestUtils.getWrapperPanel(new JLabel("Login:"), login, 90), gridBagConstraints);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		getContentPane().add(
				RestUtils.getWrapperPanel(new JLabel("Password:"), pwd, 90), gridBagConstraints);
		
		JLabel sep = new JLabel();
		sep.setPreferredSize(new Dimension(10,10));
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		getContentPane().add(
				sep, gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		getContentPane().add(buttonsPanel, gridBagConstraints);
		
		
		setSize(new Dimension(300,150));
		
		// With no owner, the window is placed by RestUtils.locateInScreenCenter; otherwise it is
		// set relative to owner.
		if (owner==null) {
			RestUtils.locateInScreenCenter(this);
		} else {
			
			setLocationRelativeTo(owner);
		}

	}

	/**
	 * Demo entry point: tries the Nimbus look and feel, printing any failure and keeping the
	 * default, then shows the dialog and exits once it is hidden.
	 */
	public static void main(String args[]) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                	UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
                } catch(Exception ue) {	ue.printStackTrace(); }
            	
                LoginDialog ld = new LoginDialog("Hell", null);
                ld.setVisible(true);
                System.exit(0);
            }
    	});
		
	}
}
