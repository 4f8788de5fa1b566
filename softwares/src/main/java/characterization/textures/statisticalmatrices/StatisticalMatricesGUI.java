/*
 * Batch-computes texture features over a folder: each image file (2D) or each image-stack
 * directory (3D) becomes one row of a table file. The Find button stores a folder path, and combo
 * boxes pick the dimension, the matrix algorithm and the gray-level reducer. Start then builds a
 * file filter, parses the bins and forbidden-value fields, creates a ColorReducer, and passes it
 * to a ComputableFeatures characterizer through Parameters. It calls Compute for each sorted file,
 * copies Feature(i) into the table and writes the table. The reducer and algorithm listeners
 * rewrite the Bins and Forbidden value fields, so those fields must hold values Start can parse.
 */
package characterization.textures.statisticalmatrices;

import characterization.ComputableFeatures;
import characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures;
import characterization.textures.statisticalmatrices.rlm.MultiRLM;
import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.MultiDZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import dv.DV;
import dv.DvIO;

import filesAndFolders.FichiersDossiersIHM;
import filesAndFolders.FileNameFilters;
import filesAndFolders.fichiersTabules.FichierTabule;

import gui.MailBox;

import images.ImageIO;

import init.Initializer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.JFrame;

import mathematics.functions.LinearFunctions;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;
import processing.reducer.HistogramGLR;
import processing.reducer.LinearGLR;
import processing.reducer.MinMaxLinearGLR;

public class StatisticalMatricesGUI extends JFrame
{

	private static final long serialVersionUID = 1L;
	/**
	 * Shown only inside the About text.
	 */
	public static final double Version = 1.;
	/**
	 * Text shown by the About menu item.
	 */
	private String about = "Version " + Version + "\n"
			+ "Author: Jane Doe\n"
			+ "Web: www.author.example\n"
			+ "Copyright (c) 2006-Today\n"
			+ "All Rights Reserved";
	/**
	 * Text shown by the Cite menu item; it embeds HTML anchor markup inside a plain string.
	 */
	private String cite = 
			"How to cite this software?\n"
			+ "Visit <a href=\"www.author.example/Publications/Publications.html\">www.author.example/Publications/Publications.html</a>\n"
			+ "Cite the papers presenting the implemented methods:"
			+ "\n - Size Zone Matrix (SZM) => IEEE BME 2014, IJPRAI 2013, PRIP 2009."
			+ "\n - Run Length Matrix (RLM) => IEEE BME 2014, IJPRAI 2013, PRIP 2009."
			+ "\n - Distance Zone Matrix (DZM) => IEEE BME 2014."
			+ "\n - Multiple SZM / RLM / DZM => IEEE BME 2014."
			+ "\n - Fuzzy SZM / RLM / DZM => arXiv 2017 <a href=\"https://arxiv.org/abs/1611.06009\">https://arxiv.org/abs/1611.06009</a>.";
	/**
	 * Text shown by the How To menu item.
	 */
	private String howto = "How to use this software?\n"
			+ " - 1 - Click on the 'Find' button to select the directory containing the images/volumes to characterize\n"
			+ "The volumes have to be stored in separated directories as an image sequence."
			+ " - 2 - (Optional) Fill one of the boxes 'Filter by' in order to process only the images containing the given string\n"
			+ " - 3 - Select the algorithm to use\n"
			+ " - 4 - Select the gray level reducer to use\n"
			+ " - 5 - Enter the number of bins or the fussification value (if the reducer Fuzzy is selected)\n"
			+ " - 6 - Enter the forbidden value (value to ignore during the processing). \n"
			+ "Enter a negative value to process all the pixels.\n"
			+ "It must be 0 for the fuzzy reducer.\n"
			+ " - 7 - Press 'Start'"
			+ "Result: a file named Features_Technique_Reducer_Bins_ForbiddenValue.txt will contain the features.";

	/** 
	 * Creates new form StatisticalMatricesGUI
	 */
	public StatisticalMatricesGUI()
	{
	   // Every listener below reads the widget fields, so they must exist before the frame is
	   // shown; the main method builds the frame, and so runs this, before setVisible.
	   initComponents();
	}
	/**
	 * Thread count passed to every Compute call: one fewer than the processors the JVM reports,
	 * but never below 1. With 8 processors this gives 7; with 1 processor, max(1, 0) gives 1.
	 */
	private int CPU = Math.max(1, java.lang.Runtime.getRuntime().availableProcessors()-1);

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{

		// All widgets are created first, then configured, then placed; the GroupLayout code
		// further down refers to these fields, so creation must come before it.
		LabelIS = new javax.swing.JLabel();
		InputDirText = new javax.swing.JTextField();
		ButtonFind1 = new javax.swing.JToggleButton();
		jLayeredPane1 = new javax.swing.JLayeredPane();
		LabelFiltrerNom = new javax.swing.JLabel();
		LabelFiltrerType = new javax.swing.JLabel();
		FilterName = new javax.swing.JTextField();
		FilterType = new javax.swing.JTextField();
		BouttonLancer = new javax.swing.JButton();
		AlgoChoice = new javax.swing.JComboBox<String>();
		LabelAlgorithme = new javax.swing.JLabel();
		jLabel1 = new javax.swing.JLabel();
		ReducerChoice = new javax.swing.JComboBox<String>();
		BinsLabel = new javax.swing.JLabel();
		BinsText = new javax.swing.JTextField();
		ForbiddenValueLabel = new javax.swing.JLabel();
		ForbiddenValueText = new javax.swing.JTextField();
		LabelDimensions = new javax.swing.JLabel();
		DimensionChoice = new javax.swing.JComboBox<String>();
		jMenuBar1 = new javax.swing.JMenuBar();
		jMenu1 = new javax.swing.JMenu();
		ExitMenu = new javax.swing.JMenuItem();
		jMenu2 = new javax.swing.JMenu();
		MenuAbout = new javax.swing.JMenuItem();
		MenuCite = new javax.swing.JMenuItem();
		MenuHowTo = new javax.swing.JMenuItem();

		// Closing the window ends the JVM, the same effect as the Exit menu item.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Statistical Matrices");

		LabelIS.setText("Folder");

		// The folder field is read-only, so its text only ever comes from a successful Find; Start
		// treats empty text as "no folder chosen yet".
		InputDirText.setEditable(false);
		InputDirText.setToolTipText("");

		// The toggle state is never read; only its action listener, which opens the folder
		// chooser, matters.
		ButtonFind1.setSelected(true);
		ButtonFind1.setText("Find");
		ButtonFind1.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ButtonFind1ActionPerformed(evt);
			}
		});

		// The layered pane is only a bordered box that groups the two filter rows.
		jLayeredPane1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));

		LabelFiltrerNom.setText("Filter by name");

		LabelFiltrerType.setText("Filter by type");

		// All four filter widgets sit on the same default layer, so none overlaps another.
		jLayeredPane1.setLayer(LabelFiltrerNom, javax.swing.JLayeredPane.DEFAULT_LAYER);
		jLayeredPane1.setLayer(LabelFiltrerType, javax.swing.JLayeredPane.DEFAULT_LAYER);
		jLayeredPane1.setLayer(FilterName, javax.swing.JLayeredPane.DEFAULT_LAYER);
		jLayeredPane1.setLayer(FilterType, javax.swing.JLayeredPane.DEFAULT_LAYER);

		javax.swing.GroupLayout jLayeredPane1Layout = new javax.swing.GroupLayout(jLayeredPane1);
		jLayeredPane1.setLayout(jLayeredPane1Layout);
		// Horizontally: a column of labels, an 18-pixel gap, then a column with both text fields,
		// which stretch to the box width.
		jLayeredPane1Layout.setHorizontalGroup(
			jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jLayeredPane1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(LabelFiltrerNom)
					.addComponent(LabelFiltrerType))
				.addGap(18, 18, 18)
				.addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(FilterName)
					.addComponent(FilterType))
				.addContainerGap())
		);
		// Vertically: two baseline-aligned label/field rows separated by 18 pixels, with the
		// trailing gap absorbing extra height.
		jLayeredPane1Layout.setVerticalGroup(
			jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jLayeredPane1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(LabelFiltrerNom)
					.addComponent(FilterName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(LabelFiltrerType)
					.addComponent(FilterType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))		);

		BouttonLancer.setText("Start");
		BouttonLancer.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				BouttonLancerActionPerformed(evt);
			}
		});

		// The item order is a contract: Start and AlgoChoiceActionPerformed both switch on indices
		// 0 to 5 in this order. Odd indices are the Multi variants. Reordering or inserting items
		// means updating both switches.
		AlgoChoice.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]
		{
			"Size Zone Matrix (SZM)",
			"Multiple Size Zone Matrix (Multi-SZM)",
			"Run Length Matrix (RLM)",
			"Multiple Run Length Matrix (Multi-RLM)",
			"Distance Zone Matrix (DZM)",
			"Multiple Distance Zone Matrix (Multi-DZM)"
		}));
		// An action event fires on each selection, so the Bins field is reset to match the chosen
		// algorithm.
		AlgoChoice.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				AlgoChoiceActionPerformed(evt);
			}
		});

		LabelAlgorithme.setText("Algorithm");

		jLabel1.setText("Reducer");

		// Index 3 (Fuzzy) is tested by number in several branches of Start, so this order must
		// stay in step with that code.
		ReducerChoice.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]
		{
			"Linear",
			"Stretching + Linear",
			"Histogram",
			"Fuzzy"
		}));
		// An ItemListener receives a deselect and a select event for one change; the handler reads
		// the current selection, so both calls leave the same field values.
		ReducerChoice.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				ReducerChoiceItemStateChanged(evt);
			}
		});

		BinsLabel.setText("Bins");

		// Default of 64 bins, the same value the two listeners restore for non-fuzzy,
		// single-matrix settings.
		BinsText.setText("64");

		ForbiddenValueLabel.setText("Forbidden value");

		// Default forbidden value 0; it is parsed by Integer.valueOf in Start.
		ForbiddenValueText.setText("0");
		ForbiddenValueText.setToolTipText("");

		LabelDimensions.setText("Dimensions");

		// Index 0 is 2D and index 1 is 3D; Start uses this index for the file filter, the
		// structuring element, how files are read, and the output file name.
		DimensionChoice.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]
		{
			"2D",
			"3D"
		}));
		// The listener does nothing; the dimension is only read when Start is pressed.
		DimensionChoice.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				DimensionChoiceItemStateChanged(evt);
			}
		});

		jMenu1.setText("File");

		ExitMenu.setText("Exit");
		ExitMenu.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ExitMenuActionPerformed(evt);
			}
		});
		jMenu1.add(ExitMenu);

		jMenuBar1.add(jMenu1);

		jMenu2.setText("Help");

		MenuAbout.setText("About");
		MenuAbout.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				MenuAboutActionPerformed(evt);
			}
		});
		jMenu2.add(MenuAbout);

		MenuCite.setText("Cite");
		MenuCite.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				MenuCiteActionPerformed(evt);
			}
		});
		jMenu2.add(MenuCite);

		MenuHowTo.setText("How To");
		MenuHowTo.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				MenuHowToActionPerformed(evt);
			}
		});
		jMenu2.add(MenuHowTo);

		jMenuBar1.add(jMenu2);

		setJMenuBar(jMenuBar1);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontal layout: Start sits right-aligned with a fixed 155-pixel trailing gap. Below
		// that, labels and fields share one indented column, and Reducer, Bins and Forbidden value
		// keep fixed widths of 195, 60 and 60 pixels.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addGap(0, 0, Short.MAX_VALUE)
				.addComponent(BouttonLancer)
				.addGap(155, 155, 155))
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jLayeredPane1, javax.swing.GroupLayout.Alignment.TRAILING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
							.addComponent(jLabel1)
							.addComponent(ForbiddenValueLabel)
							.addComponent(BinsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(ReducerChoice, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 195, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(BinsText, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(ForbiddenValueText, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)))
					.addGroup(layout.createSequentialGroup()
						.addComponent(LabelAlgorithme)
						.addGap(7, 7, 7)
						.addComponent(AlgoChoice, 0, 1, Short.MAX_VALUE))
					.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(LabelIS)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(InputDirText))
							.addGroup(layout.createSequentialGroup()
								.addComponent(LabelDimensions)
								.addGap(232, 232, 232)))
						.addGap(11, 11, 11)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
							.addComponent(ButtonFind1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(DimensionChoice, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
				.addContainerGap())
		);
		// Vertical order: folder row, dimension row, filter box, algorithm, reducer, bins,
		// forbidden value, then Start. The leading container gap can grow, so extra height goes
		// above the folder row.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(LabelIS)
					.addComponent(InputDirText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(ButtonFind1))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(LabelDimensions)
					.addComponent(DimensionChoice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(7, 7, 7)
				.addComponent(jLayeredPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(AlgoChoice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(LabelAlgorithme))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(ReducerChoice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(BinsLabel)
					.addComponent(BinsText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(ForbiddenValueLabel)
					.addComponent(ForbiddenValueText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(3, 3, 3)
				.addComponent(BouttonLancer)
.addContainerGap())		);

		// Sizes the frame to the preferred sizes computed from the layout above.
		pack();
	}// </editor-fold>//GEN-END:initComponents
	
	/**
	 * Lets the user pick the input folder and remembers it as the start point of the next chooser.
	 */
	private void ButtonFind1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ButtonFind1ActionPerformed
	{//GEN-HEADEREND:event_ButtonFind1ActionPerformed
		File file = FichiersDossiersIHM.ChoisirDossier(currentpath1, false);
		// A cancelled chooser returns null; the field and the remembered path stay as they were.
		if (file == null)
			return;
		// The next Find opens where this one ended.
		this.currentpath1 = file.getAbsolutePath();
		InputDirText.setText(file.getAbsolutePath());
		InputDirText.repaint();
	}//GEN-LAST:event_ButtonFind1ActionPerformed

	/**
	 * Runs the whole batch inside this listener on the Swing event thread, so the window does not
	 * repaint until the method returns. Steps: validate the folder, list and sort the files, parse
	 * the parameters, build the reducer, then the characterizer, compute one row per file, name
	 * the columns and write the table. Any early return writes no file.
	 */
	private void BouttonLancerActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_BouttonLancerActionPerformed
	{//GEN-HEADEREND:event_BouttonLancerActionPerformed
		// An empty field means Find has not yet succeeded.
		if (InputDirText.getText() == null || InputDirText.getText().isEmpty())
		{
			new MailBox(MailBox.BOX_OK, "Select a directory to process!\n(Error 1)", "Error");
			return;
		}
		// Getting the filter
		FileFilter filefilter = null;
		// Builds one of four filters per dimension from the two optional fields. Names starting
		// with '.' are always skipped. The type field is a suffix test and the name field a
		// substring test, and both must pass when both are filled. Example: name "T1" and type
		// ".png" accept "a_T1.png" but reject "T1.tif" and ".T1.png". The lambdas read the text
		// fields when listFiles calls them, which happens immediately below.
		switch (DimensionChoice.getSelectedIndex())
		{
			case 0:// 2D: image files
				if (FilterName.getText() == null || FilterName.getText().isEmpty())
				{
					if (FilterType.getText() == null || FilterType.getText().isEmpty())
						filefilter = file -> (file.isFile() &&
									file.getName().charAt(0) != '.');
					else
						filefilter = file -> (file.isFile() &&
									file.getName().charAt(0) != '.' &&
									file.getName().endsWith(FilterType.getText()));
				}
				else
				{
					if (FilterType.getText() == null || FilterType.getText().isEmpty())
						filefilter = file -> (file.isFile() &&
									file.getName().charAt(0) != '.' &&
									file.getName().contains(FilterName.getText()));
					else
						filefilter = file -> (file.isFile() &&
									file.getName().charAt(0) != '.' &&
									file.getName().endsWith(FilterType.getText()) &&
									file.getName().contains(FilterName.getText()));
				}
			break;
			// In 3D each accepted entry is a directory whose image files form one volume.
			case 1:// 3D: one directory per volume
				if (FilterName.getText() == null || FilterName.getText().isEmpty())
				{
					if (FilterType.getText() == null || FilterType.getText().isEmpty())
						filefilter = file -> (file.isDirectory() &&
									file.getName().charAt(0) != '.');
					else
						filefilter = file -> (file.isDirectory() &&
									file.getName().charAt(0) != '.' &&
									file.getName().endsWith(FilterType.getText()));
				}
				else
				{
					if (FilterType.getText() == null || FilterType.getText().isEmpty())
						filefilter = file -> (file.isDirectory() &&
									file.getName().charAt(0) != '.' &&
									file.getName().contains(FilterName.getText()));
					else
						filefilter = file -> (file.isDirectory() &&
									file.getName().charAt(0) != '.' &&
									file.getName().endsWith(FilterType.getText()) &&
									file.getName().contains(FilterName.getText()));
				}
			break;
			default:
				// The dimension combo holds only two items, so this branch is only reached if more
				// items are added without a matching case.
				throw new IllegalStateException("Unknown dimension. Must not occur!");
		}
		// File.listFiles returns null when the path is not a readable directory, and an empty
		// array when nothing passes the filter; both cases stop here with a message.
		File[] files = new File(InputDirText.getText()).listFiles(filefilter);
		if (files == null || files.length == 0)
		{
			new MailBox(MailBox.BOX_OK, "No image/directory found!\n'"
					+ InputDirText.getText() + "'\n"
					+ "Check the path, and the filter(s) if necessary\n(Error 2)", "Error");
			return;
		}
		// Sorting by path fixes the row order of the result table, so row f always matches
		// files[f].
		Arrays.sort(files);
		// Getting the number of bins/fuzzyfication value ("All" gives -1)
		int bins;
		// "All", in any letter case, becomes -1. The algorithm listener writes it for the Multi
		// variants. Any other text must parse as an int, or Integer.valueOf throws
		// NumberFormatException and the listener exits before any file is read.
		if (!BinsText.getText().equalsIgnoreCase("All"))
		{
			bins = Integer.valueOf(BinsText.getText());
			// An explicit count must be positive: "0" or "-5" is refused, so only "All" can give a
			// negative bins value.
			if (bins <= 0)
			{
				new MailBox(MailBox.BOX_OK, "Bins/Fuzzyfication value <= 0\n"
						+ bins, "Error");
				return;
			}
		}
		else
			bins = -1;
		// Getting the forbidden value
		int forbiddenvalue = Integer.valueOf(ForbiddenValueText.getText());
		// Selecting the reducer
		ColorReducer reducer = null;
		String reducername = "";
		// The reducer is built before the algorithm is checked, and reducername becomes part of
		// the output file name.
		switch (ReducerChoice.getSelectedIndex())
		{
			case 0:// Linear
				reducername = "Linear";
				reducer = new LinearGLR();
			break;
			case 1:// MinMax Linear (stretching + linear)
				reducername = "MinMaxLinear";
				reducer = new MinMaxLinearGLR();
			break;
			case 2:// Histogram
				reducername = "Histogram";
				reducer = new HistogramGLR();
			break;
			case 3:// Fuzzy
				reducername = "Fuzzy";
				// With the Fuzzy reducer the Bins field holds the fuzzification value (set to 4 by
				// the reducer listener); the same int is passed both as the first argument and to
				// the linear function.
				reducer = new FuzzyGLR(bins, 8, LinearFunctions.DecreasingLinearFrom_01_N0(bins));
			break;
			default:
				throw new IllegalStateException("Unknown reducer. Must not occur!");
		}
		// Selection of the characterizer (algorithm)
		ComputableFeatures characterizer = null;
		String characterizername = "";
		// Every branch either leaves a configured characterizer or shows a message and returns, so
		// the code after the switch always has a non-null characterizer.
		switch (AlgoChoice.getSelectedIndex())
		{
			case 0:// SZM
				characterizername = "SZM";
				// The fuzzy reducer is paired with the fuzzy SZM class, which takes
				// AllPossibleFuzzyZones in place of the bin count.
				if (ReducerChoice.getSelectedIndex() == 3)// Fuzzy
				{
					characterizer = new FuzzySZMfeatures();
					characterizer.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones,
						reducer,
						forbiddenvalue,
						true);
				}
				else
				{
					// The plain SZM receives the parsed bin count first, followed by the same
					// reducer and forbidden value as the other branches.
					characterizer = new SZMfeatures();
					characterizer.Parameters(bins,
						1,
						reducer,
						forbiddenvalue,
						true);
				}
			break;
			case 1:// Multi-SZM
				// The Multi, DZM and Multi-DZM branches refuse the fuzzy reducer before any file
				// is read; the reducer already built is simply dropped.
				if (ReducerChoice.getSelectedIndex() == 3)// Fuzzy
				{
					new MailBox(MailBox.BOX_OK, "The Multiple SZM does not support the fuzzy version (coming soon)", "Error");
					return;
				}
				characterizername = "MultiSZM";
				characterizer = new MultiSZM();
				characterizer.Parameters(1,
					reducer,
					forbiddenvalue,
					true);
			break;
			case 2:// RLM
				characterizername = "RLM";
				// Same fuzzy/plain split as SZM: the fuzzy RLM gets AllPossibleFuzzyZones, the
				// plain RLM gets the bin count.
				if (ReducerChoice.getSelectedIndex() == 3)// Fuzzy
				{
					characterizer = new FuzzyRLMfeatures();
					characterizer.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones,
						reducer,
						forbiddenvalue);
				}
				else
				{
					characterizer = new RLMfeatures();
					characterizer.Parameters(bins,
						reducer,
						forbiddenvalue);
				}
			break;
			case 3:// Multi-RLM
				if (ReducerChoice.getSelectedIndex() == 3)// Fuzzy
				{
					new MailBox(MailBox.BOX_OK, "The Multiple RLM does not support the fuzzy version (coming soon)", "Error");
					return;
				}
				characterizername = "MultiRLM";
				characterizer = new MultiRLM();
				// Multi-RLM takes no bin count, so the -1 from "All" only shows up in the output
				// file name.
				characterizer.Parameters(reducer,
						forbiddenvalue);
			break;
			case 4:// DZM
				if (ReducerChoice.getSelectedIndex() == 3)// Fuzzy
				{
					new MailBox(MailBox.BOX_OK, "The DZM does not support the fuzzy version (coming soon)", "Error");
					return;
				}
				characterizername = "DZM";
				characterizer = new DZMfeatures();
				// The structuring element must match the data: StructuringElement for 2D images,
				// StructuringElement3D for volumes, both built from 3 and the MONTANARI constant
				// of their class.
				switch(DimensionChoice.getSelectedIndex())
				{
					case 0:// 2D
						characterizer.Parameters(bins,
								1,
								new StructuringElement(new Object[] {3, StructuringElement.MONTANARI}),
								true,
								false,
								reducer,
								forbiddenvalue,
								true);
					break;
					case 1:// 3D
						characterizer.Parameters(bins,
								1,
								new StructuringElement3D(new Object[] {3, StructuringElement3D.MONTANARI}),
								true,
								false,
								reducer,
								forbiddenvalue,
								true);
					break;
					default:
						throw new IllegalStateException("Unknown dimension. Must not occur!");
				}
			break;
			case 5:// Multi-DZM
				if (ReducerChoice.getSelectedIndex() == 3)// Fuzzy
				{
					new MailBox(MailBox.BOX_OK, "The Multiple DZM does not support the fuzzy version (coming soon)", "Error");
					return;
				}
				characterizername = "MultiDZM";
				characterizer = new MultiDZM();
				// Same dimension-dependent choice of structuring element as for DZM, without the
				// bin count.
				switch(DimensionChoice.getSelectedIndex())
				{
					case 0:// 2D
						characterizer.Parameters(1,
							new StructuringElement(new Object[] {3, StructuringElement.MONTANARI}),
							true,
							false,
							reducer,
							forbiddenvalue,
							true);
					break;
					case 1:// 3D
						characterizer.Parameters(1,
								new StructuringElement3D(new Object[] {3, StructuringElement3D.MONTANARI}),
								true,
								false,
								reducer,
								forbiddenvalue,
								true);
					break;
					default:
						throw new IllegalStateException("Unknown dimension. Must not occur!");
				}
			break;
			default:
				throw new IllegalStateException("Unknown operation/algorithm. Must not occur!");
		}
		// Creating the result file: one column per feature, plus the image path
		final int nbfeatures = characterizer.Features().length;
		// One extra column holds the file path. Example: 11 features give 12 types, indices 0 to
		// 10 DOUBLE and index 11 STRING.
		int[] types = new int[nbfeatures+1];
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[types.length-1] = FichierTabule.STRING;
		// One row per accepted file, in the sorted order above.
		FichierTabule result  = new FichierTabule(files.length, types, "Features.");
		// Reading and processing
		switch(DimensionChoice.getSelectedIndex())
		{
			case 0:// 2D
			{
				BufferedImage image;
				// The same characterizer instance is reused for every file; Feature(i) is read
				// right after each Compute, so each row holds that file's values.
				for (int f = 0; f < files.length; ++f)
				{
					try
					{
						// Each 2D image is read whole and computed with no second image argument
						// (null), the forbidden value and the CPU thread count.
						image = ImageIO.Read(files[f]);
						characterizer.Compute(image,
								null,
								forbiddenvalue,
								CPU);
						for (int i = 0; i < nbfeatures; ++i)
						{
							result.setValue(f, i,
								characterizer.Feature(i));
						}
						result.setValue(f, nbfeatures, files[f].getAbsolutePath());
						// Drops the reference so the previous image can be collected while the
						// next one is read.
						image = null;
					}
					catch (Exception | Error ex)
					{
						// Any Exception or Error, including an out-of-memory Error, stops the
						// whole batch: the message names the file, the stack trace is printed, and
						// the method returns before Write, so rows already computed are not saved.
						new MailBox(MailBox.BOX_OK, "Issue with the image :\n"
								+ files[f].getAbsolutePath() + "\n" + ex.getMessage(), "Error");
						ex.printStackTrace();
						return;
					}
				}
			}
			break;
			case 1:// 3D
			{
				DV dv;
				for (int f = 0; f < files.length; ++f)
				{
					try
					{
						// Builds one volume from the image files found in the directory, using the
						// Images name filter.
						dv = DvIO.ReadFromStack(files[f].getAbsolutePath(), FileNameFilters.Images);
						characterizer.Compute(dv,
							CPU);
						for (int i = 0; i < nbfeatures; ++i)
						{
							result.setValue(f, i,
								characterizer.Feature(i));
						}
						result.setValue(f, nbfeatures, files[f].getAbsolutePath());
						// Kill is called on the volume once its row is filled, before the next
						// directory is read.
						dv.Kill();
						dv = null;
					}
					catch (Exception | Error ex)
					{
						// Same behaviour as in 2D: the first failing volume aborts the batch and
						// nothing is written.
						new MailBox(MailBox.BOX_OK, "Issue with the image :\n"
								+ files[f].getAbsolutePath() + "\n" + ex.getMessage(), "Error");
						ex.printStackTrace();
						return;
					}
				}
			}
			break;
			default:
				throw new IllegalStateException("Unknown dimension. Must not occur!");
		}
		
		// The last column is placed at index colnames.length; it lands on the path column at
		// nbfeatures when FeaturesNames and Features have the same length.
		String[] colnames = characterizer.FeaturesNames();
		for (int i = 0; i < colnames.length; ++i)
		{
			result.setColumnName(i, colnames[i]);
		}
		result.setColumnName(colnames.length, "Images");
		// Example: 2D, SZM, Linear reducer, 64 bins, forbidden value 0 gives
		// "Features_2D_SZM_Linear_64_0.txt". A Multi algorithm with "All" gives "_-1_" in place of
		// the bin count. The name has no directory part.
		String resname = "Features_"
				+ (DimensionChoice.getSelectedIndex() == 0 ? "2D" : "3D") + "_"
				+ characterizername + "_"
				+ reducername + "_" + bins + "_" + forbiddenvalue
				+ ".txt";
		result.Write(resname, false);
		// The count is files.length, which in 3D counts directories (volumes) even though the
		// message says images.
		new MailBox(MailBox.BOX_OK, "Success!\n"
				+ files.length + " image" + (files.length == 1 ? "" : "s") + " characterized.\n"
				+ "Look for the file " + resname, "Process Over");
	}//GEN-LAST:event_BouttonLancerActionPerformed

	/**
	 * Ends the JVM immediately; nothing is saved.
	 */
	private void ExitMenuActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ExitMenuActionPerformed
	{//GEN-HEADEREND:event_ExitMenuActionPerformed
		System.exit(0);
	}//GEN-LAST:event_ExitMenuActionPerformed

	/**
	 * Resets the parameter fields whenever the reducer changes, whatever algorithm is selected.
	 */
	private void ReducerChoiceItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_ReducerChoiceItemStateChanged
	{//GEN-HEADEREND:event_ReducerChoiceItemStateChanged
		switch(ReducerChoice.getSelectedIndex())
		{
			case 0:// Linear
			case 1: // Stretching + Linear
			case 2:// Histogram
				// Non-fuzzy reducers: the field means a bin count again, and the forbidden value
				// is editable with 0 restored.
				BinsLabel.setText("Bins");
				BinsText.setText("64");
				ForbiddenValueText.setEnabled(true);
				ForbiddenValueText.setText("0");
				ForbiddenValueLabel.setText("Forbidden value");
			break;
			case 3:// Fuzzy
				// Fuzzy: the same field now carries the fuzzification value, default 4, which
				// Start passes to FuzzyGLR.
				BinsLabel.setText("Fuzzyfication");
				BinsText.setText("4");
				ForbiddenValueLabel.setText("Forbidden value (Mandatory)");
				ForbiddenValueText.setText("0");
				// Disabled so the forbidden value stays 0 while the fuzzy reducer is selected.
				ForbiddenValueText.setEnabled(false);
			break;
			default:
				// Only reachable if an item is added to the reducer combo without a matching case
				// here.
				new MailBox(MailBox.BOX_OK, "Reducer choice not supported. Should not occur!", "Error");
		}
	}//GEN-LAST:event_ReducerChoiceItemStateChanged

	private void MenuAboutActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_MenuAboutActionPerformed
	{//GEN-HEADEREND:event_MenuAboutActionPerformed
		// Shows the About text in a single-button dialog.
		new MailBox(MailBox.BOX_OK, about, "About");
	}//GEN-LAST:event_MenuAboutActionPerformed

	private void MenuHowToActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_MenuHowToActionPerformed
	{//GEN-HEADEREND:event_MenuHowToActionPerformed
		// Shows the How To text in a single-button dialog.
		new MailBox(MailBox.BOX_OK, howto, "How To");
	}//GEN-LAST:event_MenuHowToActionPerformed

	private void DimensionChoiceItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_DimensionChoiceItemStateChanged
	{//GEN-HEADEREND:event_DimensionChoiceItemStateChanged
		
	}//GEN-LAST:event_DimensionChoiceItemStateChanged

	private void AlgoChoiceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_AlgoChoiceActionPerformed
	{//GEN-HEADEREND:event_AlgoChoiceActionPerformed
		// Single-matrix algorithms need a positive bin count, so the field is enabled and "All" is
		// replaced by 64. The Multi variants get no bin count in Parameters, so the field is
		// locked to "All", which Start turns into -1.
		switch(AlgoChoice.getSelectedIndex())
		{
			case 0: // SZM
			case 2: // RLM
			case 4: // DZM
				BinsText.setEnabled(true);
				if (BinsText.getText().equalsIgnoreCase("All"))
					BinsText.setText("64");
			break;
			case 1: // Multi-SZM
			case 3: // Multi-RLM
			case 5: // Multi-DZM
				BinsText.setText("All");
				BinsText.setEnabled(false);
			break;
			default:
				// Only reachable if an item is added to the algorithm combo without a matching
				// case here.
				new MailBox(MailBox.BOX_OK, "Algorithm choice not supported. Should not occur!", "Error");
		}
	}//GEN-LAST:event_AlgoChoiceActionPerformed

	private void MenuCiteActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_MenuCiteActionPerformed
	{//GEN-HEADEREND:event_MenuCiteActionPerformed
		// Shows the citation text in a single-button dialog.
		new MailBox(MailBox.BOX_OK, cite, "Cite");
	}//GEN-LAST:event_MenuCiteActionPerformed

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{
		/* Set the Nimbus look and feel */
		//<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
		/* If Nimbus is not available, stay with the default look and feel. */
		Initializer.Start();
		try
		{
			// Uses Nimbus only if it is installed; otherwise the loop ends without change and the
			// default look and feel stays.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
			{
				if ("Nimbus".equals(info.getName()))
				{
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch (ClassNotFoundException ex)
		{
			// Each look-and-feel failure is only logged, and startup continues with the default
			// look and feel.
			java.util.logging.Logger.getLogger(StatisticalMatricesGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		catch (InstantiationException ex)
		{
			java.util.logging.Logger.getLogger(StatisticalMatricesGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		catch (IllegalAccessException ex)
		{
			java.util.logging.Logger.getLogger(StatisticalMatricesGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		catch (javax.swing.UnsupportedLookAndFeelException ex)
		{
			java.util.logging.Logger.getLogger(StatisticalMatricesGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		//</editor-fold>
		/* Create and display the form */
		java.awt.EventQueue.invokeLater(() ->
		{
			// The frame is built and shown on the Swing event thread, as Swing requires.
			new StatisticalMatricesGUI().setVisible(true);
		});
	}
	
	// Variables
	private String currentpath1 = "~/";
	// Declaration of variables
	// Declaration of GUI elements
	private javax.swing.JComboBox AlgoChoice;
	private javax.swing.JLabel BinsLabel;
	/**
	 * Holds a positive integer, "All" (Multi variants), or the fuzzification value; Start reads it
	 * in all three meanings.
	 */
	private javax.swing.JTextField BinsText;
	private javax.swing.JButton BouttonLancer;
	private javax.swing.JToggleButton ButtonFind1;
	/**
	 * Index 0 is 2D and index 1 is 3D; the filter, the reader and the output name all depend on
	 * it.
	 */
	private javax.swing.JComboBox DimensionChoice;
	private javax.swing.JMenuItem ExitMenu;
	private javax.swing.JTextField FilterName;
	private javax.swing.JTextField FilterType;
	private javax.swing.JLabel ForbiddenValueLabel;
	/**
	 * Parsed as an int by Start and passed both to Parameters and to each 2D Compute call.
	 */
	private javax.swing.JTextField ForbiddenValueText;
	/**
	 * Read-only; written only by the Find handler.
	 */
	private javax.swing.JTextField InputDirText;
	private javax.swing.JLabel LabelAlgorithme;
	private javax.swing.JLabel LabelDimensions;
	private javax.swing.JLabel LabelFiltrerNom;
	private javax.swing.JLabel LabelFiltrerType;
	private javax.swing.JLabel LabelIS;
	private javax.swing.JMenuItem MenuAbout;
	private javax.swing.JMenuItem MenuCite;
	private javax.swing.JMenuItem MenuHowTo;
	/**
	 * Index 3 (Fuzzy) changes which characterizer classes Start accepts.
	 */
	private javax.swing.JComboBox ReducerChoice;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLayeredPane jLayeredPane1;
	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenu jMenu2;
	private javax.swing.JMenuBar jMenuBar1;
	// End of declaration of variables
}
