package metaheuristics.taboo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import metaheuristics.EvaluationFunctionBinary;

/**
 * Tabou SIMPLE
 *
 */
@Deprecated
public class TabooSimple {

    /**
     * Constantes.
     */
    private final int SUCCESS = 4; // Mouvement améliorant la meilleur solution
    // trouvée jusque là
    private final int NEUTRAL = 1; // Mouvement laissant la solution dans le même état
    private final int FAILURE = -1; // Mouvement dégradant
    /**
     * The numeric values of these move types must stay distinct. They are switched on, and
     * Security filters the taboo list by them.
     */
    protected final int EXCHANGE = 0;
    protected final int DELETE = 1;
    protected final int ADD = 2;

    /**
     * Classe contenant chaque élément d'un changement d'état d'une solution ainsi
     * que les informations sur cette solution.
     *
     */
    public class MoveTaboo {

        public double Cost = -1; // Cout de la solution
        public int Type = -1; // Type du mouvement
        public int VarA = -1; // Variable entrant dans la solution (ADD)
        public int VarS = -1; // Variable sortant de la solution (DELETE)
        public int Nb = -1; // Nombre de variables de la solutions courante
        public int Tabou = -1; // Temps restant à ce mouvement dans le tabou
        public boolean[] Result = null; // Résultat du mouvement
        double[] Importance = null; // Importance des variables
        // (sensibilité à un mouvement, les changements, ...)

        /**
         * Allocation de la structure de donnée.
         */
        public MoveTaboo(int Taille) {
            // Probe instances built with size 2 only use VarA and VarS. Their arrays are unused,
            // but the size check still requires at least 2.
            if (Taille < 2)
                throw new Error("Taille du tableau erronees.");

            this.Result = new boolean[Taille];
            this.Importance = new double[Taille];
        }
    }

    /**
     * Paramètre
     */
    // Nombre de variables
    protected int nbVariables = 0;

    // Compteur d'itérations
    protected int Iteration = 0;

    // Nombre d'itérations
    protected int IterationMax = 1000;

    // inchangement de type 'la meilleure solution jusqu'à là n'a pas été
    // améliorée'
    protected int Inchange = 0;

    // Limite d'inchangement de la meilleure solution
    protected int InchangeMax = 150;

    // Automatique sauvegarde des solutions (c'est à dire toutes les solutions
    // de chaque tailles
    // Attention : les fichiers peuvent être LOURDs.
    protected int AutomaticSave = -1;

    // Nombre de variables minimum dans la solution
    protected int ConstraintSizeMin = 1;

    // Nombre de variables maximum dans la solution
    protected int ConstraintSizeMax = 0;

    // Augmentation/diminution des probabilités (utilisées pour la sélection du
    // déplacement)
    protected double Delta = 0.025;

    // Facteur de corrélation dans les probabilités
    protected double Alpha = 0.90;

    // Probabilite d'ajout
    protected double Ajout = 1.0;

    // Probabilite d'echange
    protected double Echange = 1.0;

    // Probabilite de suppression
    protected double Suppression = 1.0;

    // Seuil de sécurité de probabilité d'ajout/suppression
    protected double ProbabilitySecurity = 3.0;

    // Nombre de tours avant la vérification de sécurité
    protected int FindBestMoveIterationSecurity = 2000;

    /**
     * Autres informations utiles.
     */
    // Nombre total de voisins possibles pour une solution de taille 'k' :
    // G(k,n) =
    // (k * (n-k)) // EXCHANGES
    // + (n - k) // ADDS
    // + (k) // DELETES
    // pour un espace des solutions de n variables.
    protected int[] NbPossibleMove = null;

    // Efficacité de chaque variables seules, dans [0,1]
    protected double[] MonoVariableEfficiency = null;

    // Corrélations entres les variables, dans ]0,1]
    protected double[][] Correlations = null;


    /**
     * Tirage de probabilités
     *
     */

    // Mémoire des probabilités d'échanges
    protected double[][] Exchanges = null;

    // Probabilités d'ajouts de chaque variables
    protected double[] Adds = null;

    // Probabilités de suppression de chaque variables
    protected double[] Deletes = null;

    /*
     * Tableu
     */
    // Solution courante
    protected MoveTaboo Current = null;

    // Dernier mouvement
    protected MoveTaboo LastMove = null;

    // Liste des mouvements interdits (taille non définie)
    protected List<MoveTaboo> Taboo = new Vector<MoveTaboo>(113);

    // Meilleures solutions obtenues à la taille k (indice)
    protected MoveTaboo[] Solutions = null;

    // Meilleure solution jusqu'à là
    protected MoveTaboo BestSolution = null;


    public void Launch(int nbVariables, boolean[] SolutionInitiale,
                       EvaluationFunctionBinary Evaluation, boolean Maximiser) {
        // Vérifications et allocations
        this.VerificationsAllocations(nbVariables);

        // Evalue l'efficacité des variables (lorsqu'elles sont utilisées
        // séparémment)
        this.ComputeMonoVariableEfficiency(Evaluation, Maximiser);

        // Nombre de mouvements possibles pour chaque taille
        this.ComputeNbPossibleMoves();

        /**
         * Initialisation de la solution initiale (aléatoire si aucune n'est fournie)
         */
        if (SolutionInitiale == null)
            this.Current = this.FindInitSolution();
        else {
            if (nbVariables != SolutionInitiale.length)
                throw new Error("nbVariables != SolutionInitiale.length");
            else {
                this.Current = new MoveTaboo(nbVariables);
                // The caller's array itself becomes the first solution's vector; it is not copied.
                // Later moves work on copies made in FindBestMove.
                this.Current.Result = SolutionInitiale;
                // Nombre de variables de la solution initiale.
                this.Current.Nb = 0;
                for (int i = 0; i < nbVariables; i++)
                    if (this.Current.Result[i])
                        this.Current.Nb++;
            }
        }

        // Evaluation de la solution
        this.Current.Cost = Evaluation.Evaluate(this.Current.Result);
        // Importance des variables selon les jeux de tests
        this.Current.Importance = Evaluation.getImportanceVariable();
        // Premier mouvement
        this.LastMove = this.Current;

        // Sauvegarde de la meilleur solution trouvée jusque là
        this.SaveSolution(Maximiser);

        // Remise à 0 des variables
        this.Inchange = 0;
        this.Iteration = 0;

        /*
         * Boucle principale TANT QUE : * l'itération max n'a pas été atteinte * la meilleure
         * solution a été améliorée depuis moins de InchangeMax itérations.
         */
        while (this.Inchange < this.InchangeMax
                && this.Iteration < this.IterationMax) {
            // Déconstruction de l'objet (pas nécessaire en java)
            this.LastMove = null;

            // Réinitialisation du dernier mouvement
            this.LastMove = this.Current;

            /*
             * Recherche du meilleur déplacement : * création d'un tableau avec chaque probabilités
             * d'ajout, d'échange et de suppression. * tirage, vérification et validation d'un
             * déplacement. * création de la solution à partir de ce déplacement.
             */
            this.Current = this.FindBestMove();

            /*
             * Evaluation de la solution courante
             */
            this.Current.Cost = Evaluation.Evaluate(this.Current.Result);
            // Importance des variables selon le jeux de tests
            this.Current.Importance = Evaluation.getImportanceVariable();

            // Sauvegarde de la meilleur solution trouvée jusque là
            int Result = this.SaveSolution(Maximiser);

            /*
             * Utilisation du résultat du score de meilleur solution d'un déplacement pour influencer
             * les probabilités.
             */
            switch (Result) {
                // Mouvement améliorant la meilleur solution trouvé jusque là
                case SUCCESS:
                    this.MoveResult(SUCCESS, this.Current);
                    this.Inchange = 0;
                    break;
                // Mouvement laissant la solution dans le même état
                case NEUTRAL:
                    this.MoveResult(NEUTRAL, this.Current);
                    // Ne pas retomber sur cette solution
                    this.Inchange++;
                    break;
                // Mouvement dégradant (le plus souvent)
                case FAILURE:
                    this.MoveResult(FAILURE, this.Current);
                    this.Inchange++;
                    break;
                default:
                    throw new Error("Default: SaveSolution(Maximiser).");
            }

            // Mise à jour du tableau tabou
            this.UpdateTabooList(this.Current, Result);

            /*
             * Prépréparer le prochain tour
             */
            this.Iteration++;

            // Sauvegarde automatique à un interval donnée (lourd en mémoire si
            // AutomaticSave trop petit)
            if (this.AutomaticSave > 1 && (this.Iteration % AutomaticSave) == 0)
                this.WriteCurrentSolutions();
        }
    }

    /**
     * Recherche du meilleur déplacement
     *
     * @return
     */
    protected MoveTaboo FindBestMove() {
        boolean End = false;
        int nbForay = 0;
        double Somme = this.Ajout + this.Suppression + this.Echange;
        double[] imp = this.Current.Importance; // Importance des variables de
        // la solution en cours
        MoveTaboo move = new MoveTaboo(nbVariables); // Déplacement envisagé

       // Initialisation du nouveau déplacement
       move.Nb = this.Current.Nb;
        // The move starts as a copy of the current solution, so the Find methods change only this
        // copy and Current stays intact as LastMove.
        for (int i = 0; i < nbVariables; i++) {
            move.Importance[i] = imp[i];
            move.Result[i] = this.Current.Result[i];
        }

        /*
         * Tant que le déplacement n'a pas été trouvé
         */
        while (!End) {
            /*
             * Déplacement trouvé
             */
            End = true;

            /*
             * Tirage Tirage pouvant correspondre à Exchange, Add ou Delete
             */
            double Tirage = Math.random() * Somme;

            /*
             * Détection du type de mouvement
             */
            if (Tirage < this.Ajout)
                move.Type = this.ADD;
            else if (Tirage >= this.Ajout + this.Suppression)
                move.Type = this.EXCHANGE;
            else
                move.Type = this.DELETE;

            /*
             * Pas de variables connues
             */
            move.VarS = -1;
            move.VarA = -1;

            // Vérification des contraintes concernant la taille de la solution
            if ((move.Nb == this.ConstraintSizeMax) && move.Type == this.ADD)
                End = false;
            else if ((move.Nb == this.ConstraintSizeMin)
                    && move.Type == this.DELETE)
                End = false;
            else if ((move.Nb == this.ConstraintSizeMax)
                    && move.Type == this.EXCHANGE)
                End = false;

            /*
             * Détermination du déplacement en fonction du type de mouvement
             */
            if (End)
                switch (move.Type) {
                    case EXCHANGE:
                        End = this.FindExchange(move);
                        break;
                    case DELETE:
                        End = this.FindDelete(move);
                        break;
                    case ADD:
                        End = this.FindAdd(move);
                        break;
                    default:
                        throw new Error("Default : " + move.Type);
                }

            /*
             * Sécurité TRES importante (à augmenter certainement pour les grands nombre de
             * variables. Rempli l'historique tabou s'il n'y a plus que des interdictions de
             * déplacements.
             * <p>
             * TODO à améliorer impérativement (peut être le pb du manque de variabilité t donc le
             * non amélioration sur certain problèmes)
             */
            if (nbForay == this.FindBestMoveIterationSecurity) {
                this.Security();
                nbForay = 0;
            }
            nbForay++;
        }
        return move;
    }

    /**
     * Détermine et construit le déplacement en mode 'Ajout'
     *
     * @param move
     * @return
     */
    protected boolean FindAdd(MoveTaboo move) {
        double[] proba = null;
        double[] corre = null;
        double[] bornes = null;
        MoveTaboo mt = new MoveTaboo(2);
        List<Integer> liste = new Vector<Integer>(13);
        // Contruction d'une liste contenant les variables ajoutable dans la
        // solution
        for (int i = 0; i < this.nbVariables; i++)
            if (!move.Result[i]) {
                mt.VarA = i;
                // TODO si un mouvement n'est pas tabou les suivants risquent
                // d'avoir une corrélation importante
                if (this.IsTaboo(mt) == false)
                    liste.add(i);
            }

        // Rien ne peux être déplacé (normalement ajout d'une variable au
        // besoin)
        if (liste.isEmpty())
            return false;

        // Un seul mouvement
        if (liste.size() == 1) {
            move.VarA = liste.get(0);
            move.Result[move.VarA] = true;
            move.Nb++;
            liste = null;
            return true;
        }

        // Plusieurs mouvements possibles
        corre = new double[liste.size()];
        proba = new double[liste.size()];
        bornes = new double[liste.size()];

        // Evaluation de la corrélation entre les variables
        double MaxCorre = 0.0;
        for (int i = 0; i < liste.size(); i++) {
            int candidat = liste.get(i);
            corre[i] = 0.0;
            for (int j = 0; j < this.nbVariables; j++)
                if (move.Result[j])
                    corre[i] += this.Correlations[candidat][j];
            if (MaxCorre < corre[i])
                MaxCorre = corre[i];
        }

        // Correlation sums are scaled so the largest becomes Alpha. The factor (1 - corre) then
        // lies in [1 - Alpha, 1], so the most correlated candidate keeps a nonzero weight. For
        // example, sums 2, 4 and 8 with Alpha = 0.9 give 0.225, 0.45 and 0.9.
        for (int i = 0; i < liste.size(); i++)
            corre[i] = (corre[i] / MaxCorre) * this.Alpha;

        // Calcul des probabilités pour chaque ajout
        for (int i = 0; i < liste.size(); i++) {
            int candidat = liste.get(i);
            proba[i] = this.Adds[candidat] * (1.0 - corre[i])
                    * this.MonoVariableEfficiency[candidat];
        }

        // Tirage
        double p, Somme;
        // This is a roulette draw. bornes holds the cumulative weights, and the first index whose
        // bound reaches p is chosen. With weights 0.2, 0.5 and 0.3 the bounds are 0.2, 0.7 and
        // 1.0, and p = 0.65 selects index 1.
        bornes[0] = Somme = proba[0];
        for (int i = 1; i < liste.size(); i++) {
            Somme += proba[i];
            bornes[i] = proba[i] + bornes[i - 1];
        }

        p = Math.random() * Somme;
        int i = 0;
        while (p > bornes[i])
            i++;

        // Construction du déplacement
        move.VarA = (i = liste.get(i));
        move.VarS = -1;
        move.Result[move.VarA] = true;
        move.Nb++;

        return true;
    }

    /**
     * Détermine et construit le déplacement en mode 'Suppression'
     *
     * @param move
     * @return
     */
    protected boolean FindDelete(MoveTaboo move) {
        double MaxCorre = 0.0;
        double[] proba = null;
        double[] corre = null;
        double[] bornes = null;
        MoveTaboo mt = new MoveTaboo(2);
        // Création de la liste des variables supprimables (non
        // tabou)
        List<Integer> liste = new Vector<Integer>(13);
        for (int i = 0; i < this.nbVariables; i++)
            if (move.Result[i]) {
                mt.VarS = i;
                if (this.IsTaboo(mt) == false)
                    liste.add(i);
            }

        // Rien ne peux être déplacé (normalement suppression d'une variable au
        // besoin)
        if (liste.isEmpty())
            return false;

        // Un seul mouvement
        if (liste.size() == 1) {
            move.VarS = liste.get(0);
            move.Result[move.VarS] = false;
            move.Nb--;
            liste = null;
            return true;
        }

        // Plusieurs déplacements
        corre = new double[liste.size()];
        proba = new double[liste.size()];
        bornes = new double[liste.size()];

        // Calcul des corrélations
        for (int i = 0; i < liste.size(); i++) {
            int candidat = liste.get(i);
            corre[i] = 0.0;
            for (int j = 0; j < this.nbVariables; j++)
                if (move.Result[j])
                    corre[i] += this.Correlations[candidat][j];
            // The candidate is itself selected, so its own diagonal entry is included in the sum;
            // 1.0 is subtracted for it. With the default all-1.0 matrix and k selected variables,
            // every candidate ends up with k - 1.
            corre[i] = corre[i] - 1.0;
            if (MaxCorre < corre[i])
                MaxCorre = corre[i];
        }

        for (int i = 0; i < liste.size(); i++)
            corre[i] = (corre[i] / MaxCorre) * this.Alpha;

        // Attribution des probabilités
        for (int i = 0; i < liste.size(); i++) {
            int candidat = liste.get(i);
            // Here correlation raises the deletion weight, the opposite of FindAdd. Highly
            // efficient or important variables are damped by (1 - Alpha*x), which is never below 1
            // - Alpha while x <= 1.
            proba[i] = this.Deletes[candidat] * corre[i]
                    * (1.0 - this.Alpha * this.MonoVariableEfficiency[candidat])
                    * (1.0 - this.Alpha * move.Importance[candidat]);
        }

        // Tirage
        double Somme, p;
        bornes[0] = Somme = proba[0];
        for (int i = 1; i < liste.size(); i++) {
            Somme += proba[i];
            bornes[i] = proba[i] + bornes[i - 1];
        }

        p = Math.random() * Somme;
        int i = 0;
        while (p > bornes[i])
            i++;

        // Construction du déplacement
        move.VarS = (i = liste.get(i));
        move.VarA = -1;
        move.Result[move.VarS] = false;
        move.Nb--;

        return true;
    }

    /**
     * Détermine et construit le déplacement en mode 'Echange'
     *
     * @param move
     * @return
     */
    protected boolean FindExchange(MoveTaboo move) {
        /**
         * Tableaux
         */
        // Probabilités
        double[] proba = null;

        // Correlations Ajout/Ajout (entre les variables de la solution en cours ET candidates à
        // l'ajout)
        double[] correa = null;

        // Correlations Suppression/Suppression (entre les variables de la solution en cours ET
        // candidates à la suppression)
        double[] corres = null;

        // Bornes
        double[] bornes = null;

        // Initialisations
        List<MoveTaboo> liste = new Vector<MoveTaboo>(13);
        MoveTaboo mt = new MoveTaboo(2);

        // Création de la liste des candidats possibles (i = entre/J=elimine)
        for (int i = 0; i < this.nbVariables; i++)
            for (int j = 0; j < this.nbVariables; j++) {
                // Only pairs with i outside the solution and j inside it qualify. At size k that
                // is k * (n - k) pairs before taboo filtering.
                if (i != j && !move.Result[i] && move.Result[j]) {
                    mt.VarA = i;
                    mt.VarS = j;
                    if (this.IsTaboo(mt) == false) {
                        // The probe object is stored in the list, so a fresh one is allocated for
                        // the next pair. Reusing it would make every list entry alias the last
                        // pair tried.
                        liste.add(mt);
                        mt = null;
                        mt = new MoveTaboo(2);
                    }
                }
            }

        // Rien ne peux être déplacé (normalement ajout ET suppression d'une variable au besoin) ?
        if (liste.isEmpty())
            return false;

        // Un seul déplacement possible
        if (liste.size() == 1) {
            mt = null;
            mt = liste.get(0);
            move.VarS = mt.VarS;
            move.VarA = mt.VarA;
            move.Result[move.VarS] = false;
            move.Result[move.VarA] = true;
            liste = null;
            return true;
        }

        // Plusieurs déplacements possibles
        correa = new double[liste.size()];
        corres = new double[liste.size()];
        proba = new double[liste.size()];
        bornes = new double[liste.size()];

        // Evaluation des corrélations
        double MaxCorreS = 0.0;
        double MaxCorreA = 0.0;
        for (int i = 0; i < liste.size(); i++) {
            mt = null;
            mt = liste.get(i);
            corres[i] = 0.0;
            correa[i] = 0.0;

            for (int j = 0; j < this.nbVariables; j++)
                // Variable en cours hors suppression candidate
                if (move.Result[j] && j != move.VarS) {
                    correa[i] += this.Correlations[mt.VarA][j];
                    corres[i] += this.Correlations[mt.VarS][j];
                }

            if (MaxCorreA < correa[i])
                MaxCorreA = correa[i];
            if (MaxCorreS < corres[i])
                MaxCorreS = corres[i];
        }

        for (int i = 0; i < liste.size(); i++) {
            correa[i] = (correa[i] / MaxCorreA) * this.Alpha;
            corres[i] = (corres[i] / MaxCorreS) * this.Alpha;
        }

        for (int i = 0; i < liste.size(); i++) {
            mt = null;
            mt = liste.get(i);
            // Both outgoing and incoming correlation are scaled by their own maximum, as in
            // FindAdd and FindDelete. The exchange weight multiplies the add weight, the delete
            // weight and the pair weight.
            proba[i] = this.Deletes[mt.VarS] * this.Adds[mt.VarA]
                    * this.Exchanges[mt.VarA][mt.VarS] * (1.0 - correa[i])
                    * corres[i] * this.MonoVariableEfficiency[mt.VarA]
                    * (1.0 - this.Alpha * this.MonoVariableEfficiency[mt.VarS])
                    * (1 - this.Alpha * move.Importance[mt.VarS]);
        }

        // Tirage
        double Somme, p;
        bornes[0] = Somme = proba[0];
        for (int i = 1; i < liste.size(); i++) {
            Somme += proba[i];
            bornes[i] = proba[i] + bornes[i - 1];
        }

        p = Math.random() * Somme;
        int i = 0;
        while (p > bornes[i])
            i++;

        // Contruction du déplacement
        mt = liste.get(i);
        move.VarA = mt.VarA;
        move.VarS = mt.VarS;
        move.Result[move.VarA] = true;
        move.Result[move.VarS] = false;

        return true;
    }

    /**
     * Retour de l'expérience avec un déplacement du type spécifié, des probabilités vers ce type
     * de déplacements sont ainsi influencées.
     *
     * @param Result Résultat du déplacement (voir FAILURE = -1, NEUTRAL = 1, SUCCESS = 4)
     * @param Move   Déplacement réalisé (type EXCHANGE = 0, DELETE = 1, ADD = 2, et ses variables)
     */
    protected void MoveResult(double Result, MoveTaboo Move) {
        switch (Move.Type) {
            // Echange
            case EXCHANGE:
                this.Echange += Result * this.Delta;
                // The reverse pair is pushed the opposite way, so swapping A for B and swapping B
                // for A are learned as separate directions.
                this.Exchanges[Move.VarA][Move.VarS] += Result * this.Delta;
                this.Exchanges[Move.VarS][Move.VarA] -= Result * this.Delta;
                // Every weight is clamped to [2*Delta, ProbabilitySecurity]. The lower bound keeps
                // each move type drawable after repeated failures, and the upper bound stops one
                // type from taking over. With Delta = 0.025 the floor is 0.05.
                if (this.Echange < 2.0 * this.Delta)
                    this.Echange = 2.0 * this.Delta;
                if (this.Exchanges[Move.VarA][Move.VarS] < 2.0 * this.Delta)
                    this.Exchanges[Move.VarA][Move.VarS] = 2.0 * this.Delta;
                if (this.Exchanges[Move.VarS][Move.VarA] < 2.0 * this.Delta)
                    this.Exchanges[Move.VarS][Move.VarA] = 2.0 * this.Delta;
                if (this.Echange > this.ProbabilitySecurity)
                    this.Echange = this.ProbabilitySecurity;
                if (this.Exchanges[Move.VarA][Move.VarS] > this.ProbabilitySecurity)
                    this.Exchanges[Move.VarA][Move.VarS] = this.ProbabilitySecurity;
                /**
                 * TODO probleme
                 */
                if (this.Exchanges[Move.VarS][Move.VarA] > this.ProbabilitySecurity)
                    this.Exchanges[Move.VarS][Move.VarA] = this.ProbabilitySecurity;
                break;

            // Suppression
            case DELETE:
                this.Suppression += Result * this.Delta;
                this.Deletes[Move.VarS] += Result * this.Delta;
                if (this.Suppression < 2.0 * this.Delta)
                    this.Suppression = 2.0 * this.Delta;
                if (this.Suppression > this.ProbabilitySecurity)
                    this.Suppression = this.ProbabilitySecurity;
                if (this.Deletes[Move.VarS] < 2.0 * this.Delta)
                    this.Deletes[Move.VarS] = 2.0 * this.Delta;
                if (this.Deletes[Move.VarS] > this.ProbabilitySecurity)
                    this.Deletes[Move.VarS] = this.ProbabilitySecurity;
                break;

            // Ajout
            case ADD:
                this.Ajout += Result * this.Delta;
                this.Adds[Move.VarA] += Result * this.Delta;
                if (this.Ajout < 2.0 * this.Delta)
                    this.Ajout = 2.0 * this.Delta;
                if (this.Adds[Move.VarA] < 2.0 * this.Delta)
                    this.Adds[Move.VarA] = 2.0 * this.Delta;
                if (this.Ajout > this.ProbabilitySecurity)
                    this.Ajout = this.ProbabilitySecurity;
                if (this.Adds[Move.VarA] > this.ProbabilitySecurity)
                    this.Adds[Move.VarA] = this.ProbabilitySecurity;
                break;
            default:
                throw new Error("Default : " + Move.Type);
        }
    }


    /**
     * Mise à jour de la liste tabou
     *
     * @param Move   Mouvement en cours
     * @param Result Résultat du déplacement
     */
    protected void UpdateTabooList(MoveTaboo Move, int Result) {

        double TirageI = Math.random();
        double TirageS = Math.random();
        // The tenure bound is the neighbourhood size for the current solution size, so larger
        // neighbourhoods keep moves forbidden longer. It also caps the list length further down.
        double max = this.NbPossibleMove[Move.Nb]; // Nombre de mouvements possibles pour la
        // solution courante

        MoveTaboo mt = this.Complementaire(Move);
        double Tampon;

        // After this swap TirageI <= TirageS, so the NEUTRAL case always forbids the complementary
        // move at least as long as the move itself.
        if (TirageI > TirageS) {
            Tampon = TirageS;
            TirageS = TirageI;
            TirageI = Tampon;
        }

        switch (Result) {
            /**
             * Ajout d'un mouvement [Nb environ] dans la probationnaire
             */
            case FAILURE: // Movement dégradant
                // Ajout de cette solution pour [1 .. Nb]
                Move.Tabou = this.Iteration + (int) (TirageS * max + 0.5);
                break;


            case NEUTRAL: // Movement laissant la solution dans le même état
                // [TRES IMPORTANT POUR CONVERGENCE et EXPLORATION à FAIRE VARIER
                // avec la TAILLE DE LA SOLUTION]
                mt.Tabou = this.Iteration + (int) (TirageS * max + 0.5);
                Move.Tabou = this.Iteration + (int) (TirageI * max + 0.5);

                // The complement is only inserted when no entry with the same VarA/VarS pair
                // exists, so the earlier entry keeps its own tenure.
                if (this.IsTaboo(mt) == false)
                    this.Taboo.add(0, mt);
                break;

            case SUCCESS: // Mouvement améliorant la meilleur solution trouvée
                // jusque là
                mt.Tabou = this.Iteration + (int) ((max / 2.0) + TirageS * max / 2.0 + 0.5);
                Move.Tabou = this.Iteration + (int) ((TirageS * max / 2.0) + 0.5);
                if (!this.IsTaboo(mt))
                    this.Taboo.add(0, mt);
                break;

            default:
                throw new Error("Default : " + Result);
        }

        // AVANT supprimer les mouvements plus interdits
        this.Taboo.add(0, Move);

        int i = 0;
        // Supprimer les mouvements n'étant plus interdits
        while (i < this.Taboo.size())
            if (this.Taboo.get(i).Tabou <= this.Iteration)
                this.Taboo.remove(i);
            else
                i++;

        // Suppression des mouvements dépassants le tableau
        while (this.Taboo.size() >= max)
            this.Taboo.remove(this.Taboo.size() - 1);
        mt = null;
    }

    /**
     * Vérifie si un mouvement est possible ou bien est interdit
     *
     * @param move
     * @return
     */
    protected boolean IsTaboo(MoveTaboo move) {
        // Plus en cours d'utilisation ?
        boolean Find = false;
        MoveTaboo mt = null;

        Iterator<MoveTaboo> iter = this.Taboo.iterator();
        // Entries match on VarA and VarS only; Type is ignored. An ADD probe (VarA = i, VarS = -1)
        // therefore also matches the complement of a DELETE of i, which carries the same pair.
        while (iter.hasNext() && !Find) {
            mt = iter.next();
            if (mt.VarA == move.VarA && mt.VarS == move.VarS)
                Find = true;
            mt = null;
        }
        iter = null;
        return Find;
    }

    /**
     * Sauvegarde de la meilleur solution jusque là en fonction de la taille
     *
     * @return Résultat du mouvement (FAILURE = -1, NEUTRAL = 1, SUCCESS = 4)
     */
    protected int SaveSolution(boolean Maximiser) {
        /**
         * Sauvegarde de la solution obtenue si il n'y a pas encore de solution ou que la solution
         * courante est meilleur pour cette taille (il faut utiliser la solutions de toutes les
         * tailles.
         */

        if (this.Solutions[this.Current.Nb].Nb < 0
                || (Maximiser && this.Current.Cost > this.Solutions[this.Current.Nb].Cost)
                || (!Maximiser && this.Current.Cost < this.Solutions[this.Current.Nb].Cost))
            this.Solutions[this.Current.Nb] = this.Duplicate(this.Current);

        // Score de meilleur solution
        // Il y a des fois une différence voir vérification
        if (this.BestSolution.Nb < 0 || (Maximiser && this.Current.Cost > this.BestSolution.Cost)
                || (!Maximiser && this.Current.Cost < this.BestSolution.Cost)) {
            // Copie des informations sur la solution
            this.BestSolution = this.Duplicate(this.Current);
            // Donne que le mouvement améliore une MEILLEUR solution (meilleur
            // que toute les précédentes).
            return this.SUCCESS;
        } else if ((Maximiser && this.LastMove.Cost <= this.Current.Cost)
                || (!Maximiser && this.Current.Cost <= this.LastMove.Cost))
            // Donne si la solution dans le même état qu'avant
            return this.NEUTRAL;
        else
            // Donne si le mouvement est dégradant
            return this.FAILURE;
    }

    /**
     * Recopie d'un MoveTaboo -> MoveTaboo
     *
     * @param src Source pour la copie
     * @return Nouvelle structure (du même type)
     */
    protected MoveTaboo Duplicate(MoveTaboo src) {
        // Result and Importance are copied element by element, so the saved solutions do not share
        // arrays with Current. Tabou is not copied and stays -1.
        MoveTaboo copy = new MoveTaboo(src.Result.length);

        copy.Cost = src.Cost;
        copy.VarA = src.VarA;
        copy.VarS = src.VarS;
        copy.Nb = src.Nb;
        copy.Type = src.Type;
        for (int i = 0; i < src.Result.length; i++) {
            copy.Result[i] = src.Result[i];
            copy.Importance[i] = src.Importance[i];
        }

        return copy;
    }

    /**
     * Recherche du déplacement complémentaire
     *
     * @param src Mouvement Source (Init.Result = mouvement en cours, on cherche le complémentaire)
     * @return Mouvement complémentaire
     */
    protected MoveTaboo Complementaire(MoveTaboo src) {
        MoveTaboo comp = new MoveTaboo(src.Result.length);
        comp.VarA = src.VarS;
        // The complement swaps the entering and leaving variables, so the complement of "add i" is
        // the pair (-1, i), which is what undoing the move looks like in IsTaboo.
        comp.VarS = src.VarA;
        comp.Nb = src.Nb;
        switch (src.Type) {
            case EXCHANGE:
                comp.Type = src.Type;
                break;
            case DELETE:
                comp.Type = ADD;
                break;
            case ADD:
                comp.Type = DELETE;
                break;
            default:
                throw new Error("Default : " + src.Type);
        }
        return comp;
    }

    /**
     * Sécurité TRES IMPORTANTE nécessaire pour la cohérence : si aucun mouvement n'est possible du
     * à un mouvement trop restrictif, alors chercher un nouveau mouvement
     */
    protected void Security() {
        // Suppression des probabilités trop haute ou trop basse
        if (this.Ajout < 1.0)
            this.Ajout = 0.5;
        if (this.Ajout > 2.0)
            this.Ajout = 2.0;
        if (this.Echange < 1.0)
            this.Echange = 0.5;
        if (this.Echange > 2.0)
            this.Echange = 2.0;
        if (this.Suppression < 1.0)
            this.Suppression = 0.5;
        if (this.Suppression > 2.0)
            this.Suppression = 2.0;

        /**
         * Liste tabou pleine de mouvements non réalisable
         */

        // Libère les suppressions si la solution est à sa taille maximale
        int i = 0;
        // Entries are removed by type to reopen moves. At the maximum size DELETE entries are
        // cleared, at the minimum size ADD entries are cleared, and otherwise both are cleared.
        // EXCHANGE entries are never removed here.
        if (this.Current.Nb == this.ConstraintSizeMax) {
            while (i < this.Taboo.size())
                if (this.Taboo.get(i).Type == this.DELETE)
                    this.Taboo.remove(i);
                else
                    i++;
        }

        // Libère les ajouts si la solution est à sa taille minimale
        else if (this.Current.Nb == this.ConstraintSizeMin) {
            while (i < this.Taboo.size())
                if (this.Taboo.get(i).Type == this.ADD)
                    this.Taboo.remove(i);
                else
                    i++;
        } else {
            while (i < this.Taboo.size())
                if (this.Taboo.get(i).Type == this.ADD
                        || this.Taboo.get(i).Type == this.DELETE)
                    this.Taboo.remove(i);
                else
                    i++;
        }
    }

    /**
     * Comput a random solution such as met the constraints
     *
     * @return
     */
    protected MoveTaboo FindInitSolution() {
        boolean Fin = false;
        MoveTaboo initsol = new MoveTaboo(this.nbVariables);

        while (!Fin) {
            Fin = true;

            // Solution aléatoire
            for (int i = 0; i < this.nbVariables; i++)
                initsol.Result[i] = ((int) (Math.random() * 1000)) % 2 == 0 ? false : true;

            // Nombre de variables de la solution initiale.
            initsol.Nb = 0;
            for (int i = 0; i < this.nbVariables; i++)
                if (initsol.Result[i])
                    initsol.Nb++;

            // Vérification de la taille : en dehors de l'intervale autorisé
            if (initsol.Nb < this.ConstraintSizeMin
                    || this.ConstraintSizeMax < initsol.Nb)
                Fin = false;
        }

        // Fin
        return initsol;
    }

    /**
     * Process the efficiency of each variables used separately
     *
     * @param Evaluation
     * @param Maximiser
     */
    protected void ComputeMonoVariableEfficiency(EvaluationFunctionBinary Evaluation, boolean Maximiser) {
        double Max = Double.NEGATIVE_INFINITY, Min = Double.POSITIVE_INFINITY;
        boolean[] var = new boolean[this.nbVariables];

        this.MonoVariableEfficiency = new double[this.nbVariables];

        // Initialisation
        for (int i = 0; i < this.nbVariables; i++)
            var[i] = false;

        // Process efficiency
        for (int i = 0; i < this.nbVariables; i++) {
            // Initialisation d'une variable
            var[i] = true;

            // Evaluation de la performance (linéaire) de la variable seule
            this.MonoVariableEfficiency[i] = Evaluation.Evaluate(var);

            // Vidage des variables du jeux de tests
            var[i] = false;

            // Maximum trouvé
            if (this.MonoVariableEfficiency[i] > Max)
                Max = this.MonoVariableEfficiency[i];
            if (this.MonoVariableEfficiency[i] < Min)
                Min = this.MonoVariableEfficiency[i];
        }

        // The best variable gets 1: positive performances are divided by the highest one when
        // maximising, the lowest one is divided by them when minimising; performances not all
        // positive are placed between the worst (0) and the best (1).
        for (int i = 0; i < this.nbVariables; i++)
            if (0 < Min)
                this.MonoVariableEfficiency[i] = Maximiser ? this.MonoVariableEfficiency[i] / Max : Min / this.MonoVariableEfficiency[i];
            else if (Max == Min)
                this.MonoVariableEfficiency[i] = 1;
            else
                this.MonoVariableEfficiency[i] = (Maximiser ? this.MonoVariableEfficiency[i] - Min : Max - this.MonoVariableEfficiency[i]) / (Max - Min);

        var = null;
    }

    /**
     * Count the total number of neighbours
     */
    protected void ComputeNbPossibleMoves() {
        // Index 0 is never filled and stays 0. The table has nbVariables + 1 entries so that it
        // can be indexed directly by solution size.
        for (int n = 1; n <= this.nbVariables; n++) {
            /*
             * CONSTRUCTION DU VOISINAGE
             */
            int Add, Del, Exc;

            // Solution de taille minimum de variables
            if (n == this.ConstraintSizeMin) {
                // At the minimum size no deletion is counted. At the maximum size no addition is
                // counted. For example, with n = 5 and size 2 (not a bound), there are 3 adds, 2
                // deletes and 6 exchanges, giving 11 neighbours.
                Add = this.nbVariables - n; // solutions décroissantes donc
                // voisins croissants;
                Del = 0; // contrainte de taille oblige à garder les
                // variables
                Exc = this.ConstraintSizeMin * (this.nbVariables - this.ConstraintSizeMin);
            }
            // Solution de taille maximum de variables
            else if (n == this.ConstraintSizeMax) {
                Add = 0; // contrainte de taille interdit tout ajout
                Del = n; // solutions croissantes donc voisins décroissants;
                Exc = this.ConstraintSizeMax * (this.nbVariables - this.ConstraintSizeMax);
            }
            // Solution dans l'intervale
            else {
                Add = this.nbVariables - n; // solutions décroissantes donc
                // voisins croissants;
                Del = n; // solutions croissantes donc voisins décroissants;
                Exc = n * (this.nbVariables - n); // parcours de la solution
                // et des variables
                // en dehors
            }
            // Nombre de voisins possibles
            this.NbPossibleMove[n] = Add + Del + Exc;
        }
    }

    /**
     * Verifications des paramètres
     *
     * @param nbVariables Nombres de variables
     */
    protected void VerificationsAllocations(int nbVariables) {
        // Nombre de variables
        if (nbVariables <= 1)
            throw new Error("Nombre de variables errone (>1 attendu) : " + nbVariables);
        else
            this.nbVariables = nbVariables;

        /**
         * Verifications des tailles
         */
        if (this.ConstraintSizeMax == 0)
            this.ConstraintSizeMax = nbVariables;
        else if (this.ConstraintSizeMax < this.ConstraintSizeMin
                || nbVariables < this.ConstraintSizeMax)
            throw new Error(
                    "ContrainteTailleMax, valeur erronee : "
                            + this.ConstraintSizeMax
                            + ", attendu [ContrainteTailleMin="
                            + this.ConstraintSizeMin
                            + ",nbVariables="
                            + nbVariables
                            + "].");
        // The default minimum of 1 skips this check. Any other minimum must lie in [1,
        // ConstraintSizeMax].
        if ((this.ConstraintSizeMin != 1)
                && (this.ConstraintSizeMin < 1 || this.ConstraintSizeMax < this.ConstraintSizeMin))
            throw new Error(
                    "ContrainteTailleMin, valeur erronee : "
                            + this.ConstraintSizeMin
                            + ", attendu [1,ContrainteTailleMax="
                            + this.ConstraintSizeMax + "].");

        /**
         * Tableau de corrélation d'entre les variables (facteur d'intéraction)
         */
        if (this.Correlations == null) {
            // Without a supplied matrix every pair gets 1.0, so correlation adds the same amount
            // for every candidate.
            this.Correlations = new double[nbVariables][nbVariables];
            // Solution totalement indépendante
            for (int i = 0; i < nbVariables; i++)
                for (int j = 0; j < nbVariables; j++)
                    this.Correlations[i][j] = 1.0;
        } else
        // Verification de la corrélation entre les variables
        if (this.Correlations != null
                && (this.Correlations.length != this.Correlations[0].length || this.Correlations.length != nbVariables))
            throw new Error(
                    "Taille du tableau de correlation entre les variables different"
                            + " du nombre de variable ou non carre.");
        else {
            // A supplied matrix must be nbVariables x nbVariables, with every entry in ]0,1].
            for (int i = 0; i < nbVariables; i++)
                for (int j = 0; j < nbVariables; j++)
                    if (this.Correlations[i][j] <= 0.0
                            || 1.0 < this.Correlations[i][j])
                        throw new Error(
                                "Valeur erronee dans le tableau de correlations (attendu ]0,1]) : "
                                        + this.Correlations[i][j]);
        }

        /**
         * Allocations et initialisations
         */
        // TAILLES :
        // [0,..,nbVariables] car il y a un nombre nulle de
        // variables (non utilisée)
        int i;

        // Meilleures solutions obtenues à la taille k (indice)
        // -> Une solution de chaque taille est sauvegardée
        this.Solutions = new MoveTaboo[nbVariables + 1];
        // Slots are indexed by solution size, from 0 to nbVariables, and start with Nb = -1 so
        // the first solution of each size is always stored.
        for (i = 0; i <= nbVariables; i++)
            this.Solutions[i] = new MoveTaboo(nbVariables);

        // Meilleure solution jusqu'à là
        this.BestSolution = new MoveTaboo(nbVariables);

        // Probabilités d'échanges, d'ajouts et de suppression de chaque variables
        this.Exchanges = new double[nbVariables][nbVariables];
        this.Adds = new double[nbVariables];
        this.Deletes = new double[nbVariables];
        // All per-variable and per-pair weights start at 1.0, so the first draws are uniform apart
        // from the correlation and efficiency factors.
        for (i = 0; i < nbVariables; i++) {
            // Probabilités uniformes d'échanges d'une variable par une autre
            // [0.5, 1 ... 1.5]
            // Probabilités d'ajouts et de suppression
            // [0.5, 1 ... 1.5]
            this.Adds[i] = this.Deletes[i] = 1.0;
            for (int j = 0; j < nbVariables; j++)
                this.Exchanges[i][j] = 1.0;
        }

        // Taille des voisinages
        this.NbPossibleMove = new int[nbVariables + 1];
    }

    /**
     * Procedure automatique de la sauvegarde des fichiers.
     */
    protected void WriteCurrentSolutions() {
        // Pour la date
        Calendar cal = Calendar.getInstance();
        DataOutputStream Sortie = null; // Fichier Sortie

        // The file name includes the iteration, so several saves within the same minute go to
        // different files.
        File FichierSortie = new File("TabooResults_"
                + cal.get(Calendar.YEAR)
                + "_"
                + (cal.get(Calendar.MONTH) + 1)
                + "_"
                + cal.get(Calendar.DATE)
                + "_"
                + cal.get(Calendar.HOUR_OF_DAY)
                + "h"
                + cal.get(Calendar.MINUTE)
                + "_"+"Iter"+this.Iteration+".txt");
        try {
            FichierSortie.createNewFile();
            Sortie = new DataOutputStream(new FileOutputStream(FichierSortie));
            // Each size gets one line: the solution bits as space-separated 0/1 values, followed
            // by its cost. Line y corresponds to size y, and line 0 is always empty.
            for (int y = 0; y < this.Solutions.length; y++) {
                for (int x = 0; x < this.Solutions[y].Result.length; x++)
                    Sortie.write(
                            (String.valueOf((this.Solutions[y].Result[x] ? 1 : 0) + " "))
                                    .getBytes("ASCII"));
                Sortie.write((String.valueOf(this.Solutions[y].Cost + "\n")).getBytes("ASCII"));
            }
            Sortie.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accessesseurs / Modifieurs
     */
    public int getIterationMax() {
        return this.IterationMax;
    }

    public void setIterationMax(int iterationMax) {
        IterationMax = iterationMax;
    }

    public int getInchangeMax() {
        return this.InchangeMax;
    }

    public void setInchangeMax(int InchangeMax) {
        this.InchangeMax = InchangeMax;
    }

    public int getConstraintSizeMin() {
        return this.ConstraintSizeMin;
    }

    public void setConstraintSizeMin(int ConstraintSizeMin) {
        this.ConstraintSizeMin = ConstraintSizeMin;
    }

    public int getConstraintSizeMax() {
        return this.ConstraintSizeMax;
    }

    public void setConstraintSizeMax(int ConstraintSizeMax) {
        this.ConstraintSizeMax = ConstraintSizeMax;
    }

    public double getDelta() {
        return Delta;
    }

    public int getAutomaticSave() {
        return this.AutomaticSave;
    }

    public void setAutomaticSave(int AutomaticSave) {
        // Values 0 and 1 are rejected. Any other value is accepted, and values below 0 disable
        // saving.
        if (AutomaticSave != 0 && AutomaticSave != 1)
            this.AutomaticSave = AutomaticSave;
        else
            throw new IllegalArgumentException("Valeur incorrecte. Attendu : tout sauf 0 et 1");
    }

    public void setDelta(double Delta) {
        // Zero is accepted, which freezes every learned weight.
        if (Delta < 0.0 || 1.0 <= Delta)
            throw new IllegalArgumentException("Bad value of Delta (wish ]0,1[): " + Delta);
        else
            this.Delta = Delta;
    }

    public double getAlpha() {
        return Alpha;
    }

    public void setAlpha(double Alpha) {
        // Alpha is kept below 1, so the damping factors (1 - Alpha*x) never reach 0 while x <= 1.
        if (Alpha < 0.05 || 0.95 < Alpha)
            throw new Error("Valeur incorrecte (attendu [0.05,0.95]) : " + Alpha);
        else
            this.Alpha = Alpha;
    }

    public MoveTaboo getBestSolution() {
        return BestSolution;
    }

    public MoveTaboo[] getSolutions() {
        return Solutions;
    }

    public void setCorrelations(double[][] Correlations) {
        // The matrix is checked only when Launch runs, not here.
        this.Correlations = Correlations;
    }

    /**
     * @return the probabilitySecurity
     */
    public double getProbabilitySecurity() {
        return this.ProbabilitySecurity;
    }

    /**
     * @param ProbabilitySecurity the probabilitySecurity to set
     */
    public void setProbabilitySecurity(double ProbabilitySecurity) {
        // The ceiling for learned weights must be at least 1.0, the starting weight, or the first
        // clamp would lower every weight.
        if (ProbabilitySecurity < 1.0)
            throw new Error("Probabilite de securite erronee, ProbabilitySecurity < 1.0");
        this.ProbabilitySecurity = ProbabilitySecurity;
    }

    /**
     * @return the findBestMoveIterationSecurity
     */
    public int getFindBestMoveIterationSecurity() {
        return this.FindBestMoveIterationSecurity;
    }

    /**
     * @param FindBestMoveIterationSecurity the findBestMoveIterationSecurity to set
     */
    public void setFindBestMoveIterationSecurity(int FindBestMoveIterationSecurity) {
        // At least 100 draws are required before Security intervenes.
        if (FindBestMoveIterationSecurity < 100)
            throw new Error("FindBestMoveIterationSecurity < 100");
        this.FindBestMoveIterationSecurity = FindBestMoveIterationSecurity;
    }
}
