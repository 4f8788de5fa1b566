/*
 * Shows one modal Swing dialog during construction, chosen by the type code, and stores the user's
 * answer for the getters to read afterwards. Only the field for the chosen type changes; the other
 * keeps its initial value.
 */
package gui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MailBox extends JFrame
{
	private static final long serialVersionUID = 6159261813547522406L;

	/**
	 * Stays -1 unless a yes/no box ran; -1 also equals JOptionPane.CLOSED_OPTION, so closing that
	 * dialog looks the same.
	 */
	private int ReponseInt  = -1;
	private String ReponseString  = null;
	
	public final static int BOX_OK = 0;
	public final static int BOX_YES_NO = 1;
	public final static int BOX_TEXT = 2;
	
	//*****************************************************************************************
	//****************************************************************************** Constructeur
	//*****************************************************************************************	
	public MailBox(int Type, String Message, String Titre)
	{
		switch (Type) 
		{

		case BOX_OK:
			JOptionPane.showMessageDialog(this, Message, Titre, 2);
			break;
		case BOX_YES_NO:
			// Holds YES_OPTION or NO_OPTION.
			ReponseInt = JOptionPane.showConfirmDialog(this, Message, Titre, JOptionPane.YES_NO_OPTION);
			break;
		case BOX_TEXT:
			// Null when the user cancels; the title is not shown here.
			ReponseString = JOptionPane.showInputDialog(this, Message);
			break;
		default:
			// An unknown code throws Error before any dialog appears.
			throw new Error("Unknown box type: " + Type);
		}
	}

	public int getReponseInt() {
		return ReponseInt;
	}
	public String getReponseString() {
		return ReponseString;
	}
}
