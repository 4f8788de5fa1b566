package characterization;

import dv.DV;

import java.awt.image.BufferedImage;

/** Gère une action appelable pour calculer des caractéristiques écrites dans un tableau */
public interface ComputableFeatures
{
	/** Définit les paramètres de l'action. */
	public void Parameters(Object... args);
	/** Parcours l'image pour calculer les caractéristiques. */
	public void Compute(BufferedImage image, BufferedImage integrale, int forbidenValue, int nbCPU);
	/** Parcours l'image pour calculer les caractéristiques. */
	public void Compute(DV image, int nbCPU);

	/** Retourne le tableau de caractéristique calculées par la méthode d'analyse. */
	public double[] Features();
	/** Retourne la caractéristique numeroFeature. */
	public double Feature(int numeroFeature);
	/** Retourne le nom des différentes caractéristiques. */
	public String[] FeaturesNames();

	/** Retourne l'identifiant de la méthode (par défaut, le nom de la classe). */
	public default String ID() { return getClass().getSimpleName(); }
	/** Retourne la valeur des supprimés lors des calculs sous la forme d'un entier (utile uniquement si méthode genre matrice de co-occurrence ou amis). */
	public default int ForbiddenValue() { throw new UnsupportedOperationException("Method not implemented (yet) in '"+getClass().getPackageName()+"."+getClass().getSimpleName()); }

	/** Libère les ressources associées et rend l'objet inutilisable. */
	public void Kill();
}
