package measures.hedgehop;

import mathematics.matriciel.VectorInt;

public class Mask {

	public VectorInt vecteur;
	private int Poids;
	private float Weight;
	private String Nom;    


	public Mask(int taille) {
		// Sizes below 1 throw an Error rather than an IllegalArgumentException.
		if (taille<1) throw new Error("Taille incorrecte: "+taille);
		vecteur = new VectorInt(taille);
		Poids = 0;
		Weight = 0;    
		Nom = null;
	}


	/**
	 * Prints without a trailing newline.
	 */
	public void Afficher() {        
		vecteur.Display();
		System.out.print(Poids+" "+Weight+" "+Nom);
	}

	/**
	 * Retourne le nom du masque.
	 * @return Nom du masque.
	 */
	public String getNom() {
		return Nom;
	}

	/**
	 * Assigne le nom au masque.
	 * @param Nom Nom du masque.
	 */
	public void setNom(String Nom) {
		this.Nom = Nom;
	}

	/**
	 * Retourne la "dureté" du masque, c'est à dire le poids des pixels dont la valeur est différente de 0.
	 * @return Dureté.
	 */
	public int getPoids() {
		return Poids;
	}

	/**
	 * Assigne le poids, c'est à dire la "dureté", du masque.
	 * @param Poids Poids, c'est à dire la "dureté", du masque.
	 */
	public void setPoids(int Poids) {
		this.Poids = Poids;
	}

	/**
	 * Retourne le poids (weight) du masque, c'est à dire le poids de chacun des pixels de valeur différente de 0 au sein du masque.
	 * @return Poids (weight) du masque.
	 */
	public float getWeight() {
		return Weight;
	}

	/**
	 * Assigne le poids (weight) du masque, c'est à dire le poids de chacun des pixels de valeur différente de 0 au sein du masque.
	 * @param Weight Poids (weight) du masque.
	 */
	public void setWeight(float Weight) {
		this.Weight = Weight;
	}
}
