/*
 * Turns user annotations and per-query characteristic rows into one result table: Combo calls
 * Clean1 to drop duplicate annotations and the forced annotation ids, Merge2 to lay each
 * annotation's descriptor values out as columns beside it, then FindVignettes3 to fill two
 * vignette columns by matching each annotation rectangle against bounding boxes read from disk.
 * The steps must run in that order, because FindVignettes3 writes to the third- and second-to-last
 * columns that Merge2 creates. The nbErrors field is reset by Combo and counts the errors and
 * exceptions caught in FindVignettes3. TestRedondancesOfCoordinates only counts and prints
 * duplicate rectangles, without comparing the operator column.
 */
package softwares.cmm.ramis.queries;

import displays.Colors;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageDrawer;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import utils.times.Chronometer;

/**
 * Processing to obtain different data sets from the queries.
 */
public class
QueriesProcessing
{

	/**
	 * Counter of errors and exceptions caught while locating vignettes; only Combo resets it, so
	 * direct calls to FindVignettes3 keep adding to the previous total.
	 */
	private int nbErrors;

	/**
	 * Executing the processing combo.
	 *
	 * @param ann              FichierTabule - the user. annotations.
	 * @param cha              FichierTabule - the queries with the characteristics.
	 * @param AnnotationReference int         - the annotation to take as reference to extract the columns of the result database.
	 * @param list             List           - list of the forced annotations.
	 * @param path             String         - location of the Ramis folder, without '/' at the end.
	 * @param drawresult       boolean        - to activate image save.
	 * @param verbose          boolean        - option to have more text.
	 * @param Chrono           Chronometer    - to chronometer the processing or null.
	 * @return FichierTabule
	 */
	public FichierTabule
	Combo
	(
		FichierTabule ann,
		FichierTabule cha,
		int           AnnotationReference,
		List<Integer> list,
		String        path,
		boolean       drawresult,
		boolean       verbose,
		Chronometer   Chrono
	)
	{
		nbErrors = 0;
		int marker = 0;
		// All timing and progress output here is gated on Chrono, so passing null runs the steps
		// with only the prints made inside FindVignettes3.
		if (Chrono != null) {
			System.out.print("Nettoyage des requetes (suppression des redondances ET des annotations imposees) : ");
			marker = Chrono.NewMarker();
		}
		FichierTabule annclean = Clean1(ann,list);

		if (Chrono != null) {
			// Clean1 marks the removed rows as selected and excluded in the table it is given,
			// which is why ann, not annclean, is inspected to list the first-column ids of the
			// deleted annotations.
			System.out.print(ann.getNbSelected()+" annotations selected/deleted ( ");
			for (int i = 0; i < ann.Height(); i++)
			{
				if (ann.isExcluded(i)) System.out.print(ann.getValueInt(i,0)+" ");
			}
			System.out.println(") "+Chrono.getTimeSinceMarker(marker)+"s");
			Chrono.FreeMarker(marker);
			System.out.print("Jointure des requetes : ");
			marker = Chrono.NewMarker();
		}

		// Annotation ids in column 0 of annclean are matched against column 0 of cha.
		FichierTabule result = Merge2(annclean,cha,AnnotationReference);

		if (Chrono != null) {
			System.out.println(Chrono.getTimeSinceMarker(marker)+"s");
			Chrono.FreeMarker(marker);
			System.out.println("Mise en correspondance des coordonnees : ");
			marker = Chrono.NewMarker();
		}
		// Works in place on result; path must have no trailing slash because separators are
		// appended to it when building file names.
		FindVignettes3(result,path,drawresult,verbose);

		if (Chrono != null) {
			System.out.println("Finished in "+Chrono.getTimeSinceMarker(marker)+"s with "+nbErrors+" errors/exceptions.");
			Chrono.FreeMarker(marker);
		}
		annclean = null;
		return result;
	}

	/**
	 * cleaning the user annotations : delete redundances and force annotations.
	 * @param file FichierTabule
	 * @param list List
	 * @return FichierTabule
	 */
	public FichierTabule
	Clean1
	(
		FichierTabule file,
		List<Integer> list
	)
	{
		final int  height = file.Height();
		final int ColLame = file.ColumnNumber("Lame");
		final int ColCenter = file.ColumnNumber("Center");
		final int ColField = file.ColumnNumber("Field");
		final int ColX1 = file.ColumnNumber("X1");
		final int ColY1 = file.ColumnNumber("Y1");
		final int ColX2 = file.ColumnNumber("X2");
		final int ColY2 = file.ColumnNumber("Y2");
		final int ColOp = file.ColumnNumber("Operator");
		Iterator<Integer> iter = list.iterator();
		// Starts from an empty selection, so that a selected row means a row to delete.
		file.ClearSelection();

		/* Delete the redundances */
		for (int y = height-1; y > 0; y--)
			if (!file.isSelected(y)) {
				// Rows are scanned from the last one upward, and every earlier row with the same
				// slide, center, field, rectangle and operator is marked, strings compared without
				// case. Of each group of equal rows the highest-index one is kept, and a marked
				// row is skipped as an outer row since its duplicates are marked already. Example:
				// rows 2, 5 and 9 equal gives rows 2 and 5 selected and row 9 kept.
				String center = file.getValueString(y, ColCenter);
				int field = file.getValueInt(y, ColField);
				String lame = file.getValueString(y, ColLame);
				String operator = file.getValueString(y, ColOp);
				int x1 = file.getValueInt(y,ColX1);
				int y1 = file.getValueInt(y,ColY1);
				int x2 = file.getValueInt(y,ColX2);
				int y2 = file.getValueInt(y,ColY2);
				for (int x = y-1; x >= 0; x--) {
					if ((x1 == file.getValueInt(x,ColX1))
					 && (x2 == file.getValueInt(x,ColX2))
					 && (y1 == file.getValueInt(x,ColY1))
					 && (y2 == file.getValueInt(x,ColY2))
					 && (lame.equalsIgnoreCase(file.getValueString(x,ColLame)))
					 && (center.equalsIgnoreCase(file.getValueString(x,ColCenter)))
					 && (field == file.getValueInt(x,ColField))
					 && (operator.equalsIgnoreCase(file.getValueString(x,ColOp)))
					) {
						file.setSelected(x,true);
					}
				}
			}
		/* Delete the forced annotations */
		while (iter.hasNext()) {
			// Every row whose first-column id equals the listed id is marked, so an id repeated in
			// the table is removed everywhere.
			int ann = iter.next().intValue();
			for (int y = 0; y < height; y++) {
				if (ann == file.getValueInt(y,0)) file.setSelected(y,true);
			}
		}
		// Selected rows become excluded, and DeleteExcludedRows returns the table without them.
		file.ExcludeSelected();
		return FichierTabuleTools.DeleteExcludedRows(file);
	}

	/**
	 * Builds one row per annotation with three columns for each characteristic row of the
	 * reference annotation, named after column 2 of that row: the characteristic string, then SfP
	 * and SfC integers. Vignette1, Vignette2 and Comment follow, and the filled table is joined to
	 * the right of ann.
	 */
	public FichierTabule
	Merge2
	(
		FichierTabule ann,
		FichierTabule cha,
		int AnnotationReference
	)
	{
		final int heightann = ann.Height();
		final int heightcha = cha.Height();
		final int ColDesc = cha.ColumnNumber("Descriptor");
		final int ColChar = cha.ColumnNumber("Characteristic");
		FichierTabule res = null;
		int[] Types = null;
		String[] Names = null;
		String s = null;
		// The reference annotation's rows fix the column layout; descriptors of other annotations
		// are then placed by matching their names to these columns.
		cha.SelectWhere(0,FichierTabule.Equal,AnnotationReference);
		int nb = cha.getNbSelected();
		// Three columns per selected row plus three trailing ones; for example 4 selected rows
		// give 15 columns, indices 12 to 14 being Vignette1, Vignette2 and Comment.
		nb = (nb*3) + 3;
		Types = new int[nb];
		Names = new String[nb];
		for (int x = 0; x < nb-3; )
		{
			// At a multiple of three x advances by one and the else branch then advances it by
			// two, so the string column of each group always falls on a multiple of three; s keeps
			// the current name for the SfP and SfC suffixes.
			if ((x%3) == 0)
			{
				Types[x] = FichierTabule.STRING;
				// Names are read from the selected rows, those of the reference annotation.
				s = cha.getValueString(x == 0 ? cha.FirstSelected() : cha.NextSelected(),2);
				Names[x++] = s.substring(0);
			}
			else
			{
				Types[x+1] = FichierTabule.INTEGER;
				Types[x] = FichierTabule.INTEGER;
				Names[x++] = s.substring(0)+" SfP";
				Names[x++] = s.substring(0)+" SfC";
			}
		}
		Types[nb-3] = FichierTabule.INTEGER; Names[nb-3] = "Vignette1";
		Types[nb-2] = FichierTabule.INTEGER; Names[nb-2] = "Vignette2";
		Types[nb-1] = FichierTabule.STRING; Names[nb-1] = "Comment";
		res = new FichierTabule(heightann, Types, "Characteristics");
		res.setColumnsNames(Names);

		/* remplir le tableau directement */
		for (int y = 0; y < heightann; y++)
		{
			int annid = ann.getValueInt(y,0);
			for (int x = 0; x < heightcha; x++)
			{
				if (cha.getValueInt(x,0) == annid)
				{
					// The descriptor is looked up by name and its three values go into that column
					// and the next two, read from the Characteristic column and the two columns
					// after it. The Comment column is rewritten by each matching row, so the last
					// match wins.
					nb = res.ColumnNumber(cha.getValueString(x,ColDesc).substring(0));
					res.setValue(y, nb++, cha.getValueString(x,ColChar).substring(0));
					res.setValue(y, nb++, cha.getValueInt(x,ColChar+1));
					res.setValue(y, nb++, cha.getValueInt(x,ColChar+2));
					res.setValue(y, res.Width()-1, cha.getValueString(x,ColChar+3).substring(0));
				}
			}
		}

		return FichierTabuleTools.MergeSideBySide(ann,res);
	}


	/**
	 * For each row, reads the bounding boxes file of its slide, center and field, picks up to two
	 * boxes whose centre lies in the annotation rectangle, and writes their 1-based indices into
	 * the third- and second-to-last columns, 0 meaning none.
	 */
	public void
	FindVignettes3
	(
		FichierTabule file,
		String path,
		boolean drawresult,
		boolean verbose
	)
	{
		final int height = file.Height();
		String lame = null;
		String center = null;
		String ramis = null;
		final int ColLame = file.ColumnNumber("Lame");
		final int ColCenter = file.ColumnNumber("Center");
		final int ColField = file.ColumnNumber("Field");
		final int ColX1 = file.ColumnNumber("X1");
		final int ColY1 = file.ColumnNumber("Y1");
		final int ColX2 = file.ColumnNumber("X2");
		final int ColY2 = file.ColumnNumber("Y2");
		int colpha = file.ColumnNumber("Phase");
		int annid;
		FichierTabule bb = null;
		Metric metric = new Euclidian();
		BufferedImage im = null;
		new ImageDrawer();
		for (int y = 0; y < height; y++)
		 {
			annid = file.getValueInt(y,0);
			center = file.getValueString(y, ColCenter);
			int field = file.getValueInt(y, ColField);
			lame = file.getValueString(y, ColLame);
			int x1 = file.getValueInt(y,ColX1);
			int y1 = file.getValueInt(y,ColY1);
			int x2 = file.getValueInt(y,ColX2);
			int y2 = file.getValueInt(y,ColY2);
			int tmp;
			// Corners are reordered so that (x1,y1) is the top-left one, as isInside and
			// Percentage require.
			if (x1 > x2) {tmp = x1; x1 = x2; x2 = tmp;}
			if (y1 > y2) {tmp = y1; y1 = y2; y2 = tmp;}
			try
			{
				// The slide name's digits from index 6 on choose the folder: below 50 gives
				// RAMIS_13, otherwise RAMIS_15. Field numbers below 10 get a leading zero, so
				// field 7 becomes Field_07.
				if (Integer.parseInt(lame.substring(6)) < 50) ramis = "RAMIS_13";
				else ramis = "RAMIS_15";
				bb = new FichierTabule(path+"/"+ramis+"/"+lame+"/Center_"+center+"/Field_"+(field < 10 ? "0" : "")+field+"/Informations/"+lame+"_"+center+"_"+(field < 10 ? "0" : "")+field+"_BoundingBoxes.txt", false);
			} catch (Error E)
			{
				// When the boxes file cannot be read, both vignette columns are set to 0 and the
				// row is skipped.
				file.setValue(y, file.Width()-2, 0);
				file.setValue(y, file.Width()-3, 0);
				System.out.println("Error - "+nbErrors++ +" => "+E.getMessage()+"\n");
				continue;
			} catch (Exception E)
			{
				file.setValue(y, file.Width()-2, 0);
				file.setValue(y, file.Width()-3, 0);
				System.out.println("Exception - "+nbErrors++ +" => "+E.getMessage()+"\n");
				continue;
			}
			if (drawresult)
			{
				try
				{
					// The contour image is loaded only when drawing is on; the annotation
					// rectangle is drawn on it in cyan.
					im = ImageIO.Read(path+"/"+ramis+"/"+lame+"/Center_"+center+"/Field_"+(field < 10 ? "0" : "")+field+"/Segmented/"+lame+"_"+center+"_"+(field < 10 ? "0" : "")+field+"_Contours_ColourSegment.png");
					ImageDrawer.Rectangle(im, x1, y1, x2, y2, 0, Colors.CYAN);
				} catch (Exception E)
				{
					System.out.println("Exception - "+nbErrors++ +" => "+E.getMessage()+"\n");
				}
			}
			if (verbose) System.out.println(" - "+y+" - Phase = "+file.getValueString(y,colpha)+"   ("+x1+" "+y1+")  ("+x2+" "+y2+")");
			// First pass counts the boxes whose integer centre falls inside the rectangle; that
			// count chooses the rule used in the second pass.
			int nb = 0;
			int h = bb.Height();
			for (int x = 0; x < h; x++)
			{
				int bbx1 = bb.getValueInt(x,0);
				int bby1 = bb.getValueInt(x,1);
				int bbx2 = bb.getValueInt(x,2);
				int bby2 = bb.getValueInt(x,3);
				if (isInside((bbx1+bbx2)/2, (bby1+bby2)/2, x1, y1, x2, y2)) nb++;
			}
			// -1 marks an empty slot. With exactly one box inside, it is taken whatever its
			// overlap. Otherwise only boxes with at least 60% of their area inside compete, and
			// vig1 and vig2 keep the nearest and second-nearest by centre distance, the old best
			// moving down when a closer one appears. Example: distances 30, 10, 20 in that order
			// end with vig1 at 10 and vig2 at 20.
			int dist2 = -1, dist1 = -1, vig2 = -1, vig1 = -1;
			for (int x = 0; x < h; x++)
			{
				int bbx1 = bb.getValueInt(x,0);
				int bby1 = bb.getValueInt(x,1);
				int bbx2 = bb.getValueInt(x,2);
				int bby2 = bb.getValueInt(x,3);
				if (isInside((bbx1+bbx2)/2, (bby1+bby2)/2, x1, y1, x2, y2))
				{
					// Euclidean distance between box centre and rectangle centre with z set to 0,
					// truncated to an int.
					int d = (int)metric.Distance((bbx1+bbx2)/2.0, (bby1+bby2)/2.0, 0.0, (x1+x2)/2.0, (y1+y2)/2.0, 0.0);
					int p = Percentage(bbx1,bby1,bbx2,bby2,x1,y1,x2,y2);
					if (nb == 1) {dist1 = d; vig1 = x;}
					else if (p >= 60)
					{
						if (vig1 == -1) {dist1 = d; vig1 = x;}
						else if (d < dist1) {dist2 = dist1; vig2 = vig1; dist1 = d; vig1 = x;}
						else if (vig2 == -1) {dist2 = d; vig2 = x;}
						else if (d < dist2) {dist2 = d; vig2 = x;}
					}
					if (verbose) System.out.println("Trouve "+(x+1)+" : ("+bbx1+" "+bby1+")  ("+bbx2+" "+bby2+")  =>  distance = "+d+", percentage = "+p);
					if (drawresult && (im != null)) ImageDrawer.Rectangle(im, bbx1, bby1, bbx2, bby2, 0, Colors.YELLOW);
				}
			}
			if (vig1 == -1)
			{
				file.setValue(y, file.Width()-2, 0);
				file.setValue(y, file.Width()-3, 0);
				continue;
			}
			int bbx1 = bb.getValueInt(vig1,0);
			int bby1 = bb.getValueInt(vig1,1);
			int bbx2 = bb.getValueInt(vig1,2);
			int bby2 = bb.getValueInt(vig1,3);
			if (drawresult && (im != null)) ImageDrawer.Rectangle(im, bbx1, bby1, bbx2, bby2, 0, Colors.RED);
			// Indices are stored 1-based so that 0 can mean no vignette.
			file.setValue(y, file.Width()-3, vig1+1);
			if (vig2 != -1)
			{
				bbx1 = bb.getValueInt(vig2,0);
				bby1 = bb.getValueInt(vig2,1);
				bbx2 = bb.getValueInt(vig2,2);
				bby2 = bb.getValueInt(vig2,3);
				if (drawresult && (im != null)) ImageDrawer.Rectangle(im, bbx1, bby1, bbx2, bby2, 0, Colors.RED);
				file.setValue(y, file.Width()-2, vig2+1);
			}
			else file.setValue(y, file.Width()-2, 0);
			if (drawresult)
			{
				try {
					// The file name joins the annotation id padded to two digits, slide, center,
					// padded field and phase.
					ImageIO.Write(im, (annid <10 ? "0" : "")+annid+"_"+lame+"_"+center+"_"+(field < 10 ? "0" : "")+field+"_"+file.getValueString(y,colpha)+".png", ImageIO.PNG);
				} catch (Exception E)
				{
					System.out.println("Exception - "+nbErrors++ +" => "+E.getMessage()+"\n");
				}
			}
			if (verbose) System.out.println("solution : "+(vig1+1)+(vig2 != -1 ? " & "+(vig2+1) : "")+"\n");
			center = null;
			lame = null;
		}
	}

	/**
	 * Inclusive on every edge; expects x1 <= x2 and y1 <= y2.
	 */
	private boolean
	isInside
	(
		int bx, int by,
		int x1, int y1,
		int x2, int y2
	)
	{
		return ((x1 <= bx) && (bx <= x2) && (y1 <= by) && (by <= y2));
	}

	/**
	 * Returns the truncated percentage of the box's pixels, counted inclusively, that lie inside
	 * the rectangle. Example: box 0..9 by 0..9 (100 pixels) against rectangle 5..20 by 0..20 has
	 * 50 pixels inside, giving 50.
	 */
	private int
	Percentage
	(
		int bx1, int by1, int bx2, int by2,
		int x1, int y1, int x2, int y2
	)
	{
		if ((bx1 > bx2) || (by1 > by2) || (x1 > x2) || (y1 > y2))
			throw new IllegalArgumentException("Must not occured: not crescent coordinates.");
		int surface = (bx2-bx1+1)*(by2-by1+1);
		int nb = 0;
		for (int y = by1; y <= by2; y++)
			for (int x = bx1; x <= bx2; x++)
				if (isInside(x, y, x1, y1, x2, y2)) nb++;
		return (int)(((double)nb/(double)surface)*100.0);
	}

	/**
	 * Counts every pair of rows with equal slide, center, field and rectangle, printing both ids
	 * for each pair; three equal rows give 3 pairs.
	 */
	public int
	TestRedondancesOfCoordinates
	(
		FichierTabule file
	)
	{
		int nb = 0;
		final int height = file.Height();
		final int ColLame = file.ColumnNumber("Lame");
		final int ColCenter = file.ColumnNumber("Center");
		final int ColField = file.ColumnNumber("Field");
		final int ColX1 = file.ColumnNumber("X1");
		final int ColY1 = file.ColumnNumber("Y1");
		final int ColX2 = file.ColumnNumber("X2");
		final int ColY2 = file.ColumnNumber("Y2");
		/* Count the redundances */
		for (int y = 0; y < height-1; y++) {
			String center = file.getValueString(y, ColCenter);
			int field = file.getValueInt(y, ColField);
			String lame = file.getValueString(y, ColLame);
			int x1 = file.getValueInt(y,ColX1);
			int y1 = file.getValueInt(y,ColY1);
			int x2 = file.getValueInt(y,ColX2);
			int y2 = file.getValueInt(y,ColY2);
			for (int x = y+1; x < height; x++) {
				if ((x1 == file.getValueInt(x,ColX1))
				 && (x2 == file.getValueInt(x,ColX2))
				 && (y1 == file.getValueInt(x,ColY1))
				 && (y2 == file.getValueInt(x,ColY2))
				 && (lame.equalsIgnoreCase(file.getValueString(x,ColLame)))
				 && (center.equalsIgnoreCase(file.getValueString(x,ColCenter)))
				 && (field == file.getValueInt(x,ColField))
				) {
					nb++;
					System.out.println("Annotations "+file.getValueInt(y,0)+" and "+file.getValueInt(x,0)+" equals.");
				}
			}
		}
		return nb;
	}
}
