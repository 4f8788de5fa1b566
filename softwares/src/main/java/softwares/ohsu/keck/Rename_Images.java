/*
 * Shows an ImageJ dialog for renaming files in one folder by substring replacement. The run method
 * builds the dialog and wires two listeners. Choosing a folder with the Swing chooser fills the
 * path field and enables the Process button, which starts disabled. Process then lists that folder
 * without descending into subfolders and renames each file whose name contains the find text,
 * replacing every occurrence. The dialog and its widgets are held in fields so the listeners can
 * reach them.
 */
package softwares.ohsu.keck;

import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JFileChooser;

public class Rename_Images implements PlugIn {

	private GenericDialog nbgd = new GenericDialog("Window Organizer");

	private Button buttonselect = null;
	private Button buttonprocess = null;
	private Label labelfind = null;
	private Label labelreplace = null;
	private TextField tfaddress = null;
	private TextField tffind = null;
	private TextField tfreplace = null;

	public void run(String arg) {
		Box mainbox = Box.createVerticalBox();

		Box horibox1 = Box.createHorizontalBox();
		buttonselect = new Button("Select folder");
		buttonselect.setEnabled(true);
		// This listener reads buttonprocess, which is only assigned further down in run. That
		// works because the listener fires only on a click after the dialog is shown.
		buttonselect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showOpenDialog(null);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					return;
				}
				tfaddress.setText(fc.getSelectedFile().getAbsolutePath());
				// Process stays disabled until a folder has been picked here at least once.
				buttonprocess.setEnabled(true);
				return;
			}
		});
		tfaddress = new TextField();
		tfaddress.setSize(new Dimension(200, 20));
		horibox1.add(buttonselect);
		horibox1.add(tfaddress);

		Box horibox2 = Box.createHorizontalBox();
		labelfind = new Label("Find");
		tffind = new TextField();
		horibox2.add(labelfind);
		horibox2.add(tffind);

		Box horibox3 = Box.createHorizontalBox();
		labelreplace = new Label("Replace");
		tfreplace = new TextField();
		horibox3.add(labelreplace);
		horibox3.add(tfreplace);

		buttonprocess = new Button("Process");
		buttonprocess.setEnabled(false);
		buttonprocess.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String address = tfaddress.getText();
				if (address == null || "".equals(address)) {
					return;
				}
				String find = tffind.getText();
				String replace = tfreplace.getText();

				File[] files = new File(address).listFiles();
				// The typed path may not be a readable directory
				if (files == null) {
					return;
				}
				for (int f = 0; f < files.length; f++) {
					// An empty find string renames nothing. Subfolders are never touched.
					if (!"".equals(find) && files[f].isFile() && files[f].getName().contains(find)) {
						// String.replace swaps every occurrence, so with find a and replace b,
						// a_a.tif becomes b_b.tif in the same folder.
						files[f].renameTo(new File(files[f].getParentFile().getAbsolutePath() + "/" + files[f].getName().replace(find, replace)));
					}
				}

				find = null;
				replace = null;
				files = null;
			}
		});

		int width = 300;

		// The strut is 300 wide, which gives the stacked rows a minimum width.
		mainbox.add(Box.createRigidArea(new Dimension(width, 5)));
		mainbox.add(horibox1);
		mainbox.add(horibox2);
		mainbox.add(horibox3);
		mainbox.add(buttonprocess);

		nbgd.add(mainbox);

		nbgd.addMessage(" ");

		nbgd.addNotify();
		nbgd.showDialog();
	}
}
