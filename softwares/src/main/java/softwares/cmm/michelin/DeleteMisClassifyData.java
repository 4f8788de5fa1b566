/*
 * Deletes image files whose classification rows show an error or an uncertain prediction, and
 * tallies why. The table must have Image, Class and Prediction columns, with one "Proba_<class>"
 * column per class between Class and Prediction. A row is deleted when the predicted class differs
 * from the true one. It is also deleted when any other probability lies within threshold of the
 * true class's probability. The confusion counts go to MisClassifyErrors.txt, and the share of
 * rows deleted is printed as a percentage.
 */
package softwares.cmm.michelin;

import arrays.ArrayIO;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;
import java.io.IOException;

public class DeleteMisClassifyData {

	private int nbErrors;
	private int nbDelete;
	
	public void Launh(FichierTabule file, String folder, double threshold)
	{
		int colimage=file.ColumnNumber("Image");
		int colclass=file.ColumnNumber("Class");
		int colpred=file.ColumnNumber("Prediction");
		int colproba=-1, height=-1;
		// Rows and columns are indexed by a probability column's offset after Class: the row is
		// the true class and the column is the predicted or competing class.
		int[][] errors=new int[colpred-colclass-1][colpred-colclass-1];
		boolean todelete;
		
		nbDelete=0; nbErrors=0; height=file.Height();
		
		for(int y=0; y<height; y++)
		{
			todelete=false;
			
			if(!file.getValueString(y, colclass).equalsIgnoreCase(file.getValueString(y, colpred)))
			{
				todelete=true; errors[file.ColumnNumber("Proba_"+file.getValueString(y,colclass))-colclass-1][file.ColumnNumber("Proba_"+file.getValueString(y,colpred))-colclass-1]++;
			}
			else
			{
				colproba=file.ColumnNumber("Proba_"+file.getValueString(y,colclass));
				// On a correct prediction only the first competitor within threshold is counted.
				for(int x=colclass+1; !todelete && x<colpred; x++)
					if(x!=colproba && Math.abs(file.getValueDouble(y,x)-file.getValueDouble(y,colproba))<threshold)
					{
						todelete=true; errors[colproba-colclass-1][x-colclass-1]++;
					}
			}
			
			if(todelete)
			{
				System.out.print((++nbDelete)+" - Delete "+file.getValueString(y, colimage)+" ");
				todelete=FilesFolders.Delete(new File(folder+"/"+file.getValueString(y, colimage)));
				if(todelete) System.out.println("successfully.");
				else System.out.println("failure "+(++nbErrors)+".");
			}
		}
		
		try	{ ArrayIO.Write(errors, "MisClassifyErrors.txt", "\t"); }
		catch(IOException e) { e.printStackTrace(); }
		
		System.out.println("Delete "+((double)nbDelete/(double)file.Height()*100.d));
	}

}
