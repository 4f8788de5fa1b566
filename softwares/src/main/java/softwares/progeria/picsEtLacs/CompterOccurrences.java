/*
 * Computes, for each row of a source table, statistics over the matching rows of a volumes table
 * and appends them as six new columns. Compter walks the source rows and narrows the volumes
 * table's selection to rows with the same Patient and Noyaux and a Classement of "Foci" or "Trou".
 * It then hands that selection to Calculer, which fills one row of the Compteur table. Compter
 * must set Colonne before Calculer runs, because Calculer reads the Volume column through it.
 */
package softwares.progeria.picsEtLacs;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

public class CompterOccurrences
	{
	/**
	 * Index of the Volume column in the volumes table; it stays -1 until Compter looks it up.
	 */
	protected int Colonne=-1;
	public FichierTabule Compter(FichierTabule Source,FichierTabule Volumes,boolean Focis)
		{
		int Hauteur = Source.Height();
		
		int PatientSource = Source.ColumnNumber("Patient");
		int PatientVolumes = Volumes.ColumnNumber("Patient");
		
		int NoyauxSource = Source.ColumnNumber("Noyaux");
		int NoyauxVolumes = Volumes.ColumnNumber("Noyaux");
		
		int Classement = Volumes.ColumnNumber("Classement");
		
		String Patient=null;
		String Noyaux = null;
	
		// Types des colonnes : 0 pour les entiers, 1 pour Moyenne et Variance
		int[] Type = new int[6]; Type[0]=FichierTabule.INTEGER; Type[1]=Type[2]=FichierTabule.DOUBLE; for (int i=3;i<6;i++){Type[i]=FichierTabule.INTEGER;}
		// Row y of Compteur holds the results for source row y, so the merge pairs them by
		// position.
		FichierTabule Compteur = new FichierTabule(Hauteur,Type,"Compteur");
		Compteur.setColumnName(0,"Compteur"); Compteur.setColumnName(1,"Moyenne"); Compteur.setColumnName(2,"Variance");
		Compteur.setColumnName(3,"VolumeTotal"); Compteur.setColumnName(4,"VolumeMin"); Compteur.setColumnName(5,"VolumeMax");
		
		Colonne = Volumes.ColumnNumber("Volume");
		
		for (int y=0;y<Hauteur;y++)
			{
			Patient = Source.getValueString(y, PatientSource);
			Noyaux = Source.getValueString(y, NoyauxSource);
			
			// The selection is rebuilt for each source row and is still set on Volumes after
			// Compter returns.
			Volumes.ClearSelection();
			Volumes.SelectWhere(PatientVolumes, FichierTabule.Equal, Patient);
			Volumes.SelectFromSelectionWhere(NoyauxVolumes, FichierTabule.Equal, Noyaux);
			// Focis picks the class that is counted: true keeps "Foci" rows, false keeps "Trou"
			// rows.
			if (Focis)
				{
				Volumes.SelectFromSelectionWhere(Classement, FichierTabule.Equal, "Foci");
				}
			else
				{
				Volumes.SelectFromSelectionWhere(Classement, FichierTabule.Equal, "Trou");
				}
			Calculer(Volumes,Compteur,y);
			
			}
		return FichierTabuleTools.MergeSideBySide(Source, Compteur);
		}
	protected void Calculer(FichierTabule Volumes,FichierTabule Compteur,int Ligne)
		{
		// With no selected row, all six values are written as zero.
		if (Volumes.nbSelected()>0)
			{
			int Debut=0;
			// Debut and Fin are the first and last selected rows, so both passes skip the
			// unselected rows outside them.
			while(!Volumes.isSelected(Debut)){Debut++;}
			int Fin = Volumes.Height()-1;
			while(!Volumes.isSelected(Fin)){Fin--;}
			int nb = 1;
			int valueInt = Volumes.getValueInt(Debut,Colonne);
			int Max = valueInt;
			int Min = valueInt;
			int Volume=valueInt;
			int y;
			for (y=Debut+1;y<=Fin;y++)	
				{
				if (Volumes.isSelected(y))
					{
					int Taille = Volumes.getValueInt(y, Colonne);
					if (Taille<Min) Min=Taille;
					if (Taille>Max) Max=Taille;
					Volume+=Taille;
					nb++;
					}
				}	
			// Example: selected volumes 2, 4 and 6 give nb 3, total 12, mean 4.0, min 2 and max 6.
			// The squared deviations 4, 0 and 4 divided by 3 sum to 2.67, and its square root,
			// 1.63, goes into the Variance column.
			double Moyenne = (double)Volume/(double)nb;
			double Variance = 0;
			for (y=Debut;y<=Fin;y++)	
				{
				if (Volumes.isSelected(y))
					{
					Variance += Math.pow((Volumes.getValueInt(y, Colonne)-Moyenne), 2)/(double)nb;
					}
				}	
			Variance = Math.sqrt(Variance);
			Compteur.setValue(Ligne, 0, nb++);
			Compteur.setValue(Ligne, 1, Moyenne);
			Compteur.setValue(Ligne, 2, Variance);
			Compteur.setValue(Ligne, 3, Volume);
			Compteur.setValue(Ligne, 4, Min);
			Compteur.setValue(Ligne, 5, Max);
			}
		else
			{
			Compteur.setValue(Ligne, 0, 0);
			Compteur.setValue(Ligne, 1, 0.0);
			Compteur.setValue(Ligne, 2, 0.0);
			Compteur.setValue(Ligne, 3, 0);
			Compteur.setValue(Ligne, 4, 0);
			Compteur.setValue(Ligne, 5, 0);
			}
		}
	}
