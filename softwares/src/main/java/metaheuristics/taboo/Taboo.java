package metaheuristics.taboo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import metaheuristics.EvaluationFunctionBinary;

/**
 * Implementation of TABOO algorithms.
 * The algorithms stop either if the best solution has not changed for InchangeMax iterations
 * or if it iterates IterationMax.
 * 
 * The number of possible moves feasible when the solution changes
 * is quadratic in the size of the problem (exchanges), so for large problems
 * the complexity of the algorithm is large.
 * 
 *  - This class runs on several threads (nbCPU in Launch(...)) which share the taboo list
 *  and the move probabilities. Each thread uses its own evaluation function.
 *  
 *  - The importance of the variables given by the evaluation function is kept in each MoveTaboo
 *  and is used to compute the probability distribution of the moves.
 */

public class Taboo {

    // Returns of the change result which modifies TabooList parameters.
    private final int SUCCESS= 4;
    private final int NEUTRAL= 1;
    private final int FAILURE=-1;

    // Type of change constraints.
    protected final int EXCHANGE= 0;  // Change x from A to S
    protected final int DELETE=   1;  // Delete x from S
    protected final int ADD=      2;  // Add x from A

    /**
     * Class for taboo list.
     *
     */
    public class MoveTaboo{
    	public double Cost= -1;
    	public int Type= -1;			// Type of move (see constante for details).
    	public int VarA= -1;			// Variable from A added (if VarA!=-1)
    	public int VarS= -1;			// Variable from S removed (if VarS!=-1)
    	public int Nb= -1;  			// Number of selected variables.
    	public int Tabou=-1				; // Iteration limit of taboo.
    	public boolean[] Result= null;	// Current values of variables
    	double[] Importance= null;		// Importance of variables
    	
    	public MoveTaboo(int Taille){
    		if(Taille<2)
    			throw new Error("Taille du tableau erronees.");
    		Result= new boolean[Taille];
    		Importance= new double[Taille];
    	}
    }

    // Termination variables, and number of variables.
    protected int     nbVariables=          0;	// Number of variables.	
    protected int     Iteration=            0;	// Number of accomplished iterations.
    protected int 	  IterationMax=         1000;	// Number of maximal iterations.
    protected int     Inchange=             0;	// Number of iterations whithout any change.
    protected int     InchangeMax=          150;	// Maximal value of Inchange.
    protected int     AutomaticSave=        -1; 	// Record automatically current solutions every AutomaticSave iterations if AutomaticSave>1.
    protected int     ConstraintSizeMin=    1;	// Constrained minimum number of variables.
    protected int     ConstraintSizeMax=    0;	// Constrained maximum number of variables if != 0.
    protected double  Delta=                0.025;		// Variation of the probabilities.
    protected double  Alpha=                0.9;		// Weight of the correlations among variables in the choice of new move.
    protected double  Ajout=                1;		// Probability to add a new variable in the solution we are currently building.		
    protected double  Echange=              1;		// Probability to change a new variable in the solution we are currently building.	
    protected double  Suppression=          1;		// Probability to remove a new variable in the solution we are currently building.	
    protected double  ProbabilitySecurity=  3;		// Maximum value of the move probabilities.
    protected int     FindBestMoveIterationSecurity=  2000; // To avoid the case where it remains in one type of check.
    protected int[]   NbPossibleMove=               null; // Contains numbers of possible moves for solutions of size I.
    protected double[] MonoVariableEfficiency=      null; // Efficiency of mono-variables solutions.
	protected double[][] Correlations=              null; // Matrix of correlations between two variables.
	protected double[][] Exchanges=   		        null; // Vector of probablities of exchanging a variable from A by one of S.
	protected double[]   Adds= 		         null; // Vector of probablities of adding a variable from A.
	protected double[]   Deletes= 	         null; // Vector of probablities of removing a variable from S.

	protected List<MoveTaboo>   Taboo  =             new Vector<MoveTaboo>(113);  // Table to memorize previously explored moves.
	protected MoveTaboo[]       Solutions=           null;				// The best solutions found.
	protected MoveTaboo         BestSolution=        null;				// Best global solution.
	
    // Variables for multithread optimization and parallel optimization  
	private TabooThread[] threads = null;
	private List<Integer> threadsfree =new ArrayList<Integer>(13);

	
	/**
	 * Runs the taboo method.
	 * @param nbVariables Number of variables in the problem.
	 * @param SolutionInitiale Initial solution, or <code>null</code> for a random one.
     * @param Evaluations Evaluation functions, one per thread.
     * @param Maximiser Maximise or minimise the evaluation function.
     * @param nbCPU Number of threads.
	 */
	public void Launch(int nbVariables, boolean[] SolutionInitiale, EvaluationFunctionBinary[] Evaluations, boolean Maximiser, int nbCPU){
	     // Solutions building
		MoveTaboo Current= null;		// Current solution.
	
		if(Evaluations.length!=nbCPU)
			throw new IllegalArgumentException("nbCPU != Evaluations.length");
		
		VerificationsAllocations(nbVariables);
		ComputeMonoVariableEfficiency(Evaluations[0], Maximiser);
		ComputeNbPossibleMoves();

		// Worker threads are kept between calls and only recreated when the thread count changes.
		if(threads==null || threads.length != nbCPU){
			if(threads!=null) for(int i = 0 ; i < threads.length ; i++) threads[i].interrupt();
			threads=null;
			synchronized(threadsfree){ threadsfree.clear(); }
			threads= new TabooThread[nbCPU];
			for(int i = 0 ; i < nbCPU ; i++){
				threads[i]=new TabooThread(i);
				threads[i].setDaemon(true);
				threads[i].start();
			}
			// Wait that all threads begin to run.
			synchronized(this){
				// Blocks until every new worker has registered as free, so the notify calls below
				// cannot reach a thread that has not yet started waiting.
				while(threadsfree.size()!=nbCPU){
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Initialization of current solution.
		if(SolutionInitiale==null)
			Current= FindInitSolution();	// Random generation.
		else{									// Given solution.
			if(nbVariables!=SolutionInitiale.length)
				throw new Error("nbVariables != SolutionInitiale.length");
			Current= new MoveTaboo(nbVariables);
			// The caller's array is used without copying, so the search changes it in place.
			Current.Result= SolutionInitiale;
			Current.Nb= 0;
			for(int i=0 ; i<nbVariables ; i++)
				if(Current.Result[i])
					Current.Nb++;
		}
		Current.Cost= Evaluations[0].Evaluate(Current.Result);
		Current.Importance= Evaluations[0].getImportanceVariable();
		// Launch passes the same object twice, so for the first solution the comparison with the
		// previous move always gives NEUTRAL unless it is a new best.
		SaveSolution(Maximiser, Current, Current);
		// Threads need : Evaluation, Maximizer, LastMove and Current fields.
		for(int i = 0 ; i < nbCPU ; i++){
			try {
				threads[i].Evaluation = Evaluations[i];
			} catch (Exception e){
				e.printStackTrace();
			}
			threads[i].Maximiser = Maximiser;
			// Every thread starts from the same initial solution; FindBestMove copies it before
			// changing anything, so sharing the object is harmless.
			threads[i].LastMove  = Current;
			threads[i].Current   = Current;
		}

		Inchange=0;
		Iteration=0;
		// Cleared before notifying, so the wait below only returns after each thread has finished
		// its loop and registered again.
		threadsfree.clear();
		// Run the threads.
		for(int i = 0; i < nbCPU ; i++){
			synchronized(threads[i].lock){
				threads[i].lock.notify();
			}
		}
		// And we wait until all threads are free again.
		synchronized(this){
			while(threadsfree.size()!=nbCPU){
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
		
		// At the end of the threads return the object is free to change...
	}
    
    

    /**
     * <p>Main method of the research. Returns a new current solution studied.</p>
     * <p>It proposes to choose the type of move choosen (exchange, removing, adding)
     * via the vectors included on the probabilities of choosing each type of move.</p>
     * 
     * @param Current Current solution to study.
     * @return The new move.
     * @see FindAdd, FindDelete, FindExchange
     */
    protected synchronized MoveTaboo FindBestMove(MoveTaboo Current){
    	int nbForay= 0;

    	// Roulette over the three move types: with Ajout=1, Suppression=1 and Echange=1 each type
    	// is drawn with probability one third.
    	double Somme= Ajout+Suppression+Echange,
    	Tirage;
    	double[] imp= Current.Importance;
    	boolean End= false;
    	// Working copy of the current solution; Current itself is never modified here.
    	MoveTaboo move= new MoveTaboo(nbVariables);
        
        move.Nb= Current.Nb;
        for(int i=0 ; i<nbVariables ; i++){
        	move.Importance[i]= imp[i];
        	move.Result[i]=Current.Result[i];
        }
        
        while(!End){
        	End= true;
            Tirage= Math.random()*Somme;
            if(Tirage<Ajout)
                move.Type=   ADD;			// Adding a new element to A
            else if(Tirage>=Ajout+Suppression)
                move.Type=   EXCHANGE;	// Changing between S and A
            else 
                move.Type=   DELETE;		// Removing an element from S  
            
            move.VarS= move.VarA=-1;
            
            // Size limits are checked before any candidate is searched: no adding at
            // ConstraintSizeMax, no deleting at ConstraintSizeMin.
            if(move.Nb== ConstraintSizeMax && move.Type==ADD)
            	End=false;
            else if(move.Nb== ConstraintSizeMin && move.Type==DELETE)
            	End=false;
            
            if(End)
            	switch(move.Type){
                
            	case EXCHANGE:  
                	End= FindExchange(move);		// Find variable to exchange
                	break;
                
            	case DELETE:			
                	End= FindDelete(move); 	// Find variable to delete
                	break;
                
            	case ADD:				
                	End= FindAdd(move);		// Find variable to add
                	break;
                	
            	default: 
            		throw new Error("Default : "+move.Type);
            	}
            
            // Too many failed tries: relax the probabilities and the taboo list.
            if(nbForay==FindBestMoveIterationSecurity){
                Security(Current);
                nbForay= 0;
            }
        	nbForay++;
        }
        return move;
    }
    
    
    /**
     * <p>Research of a variable to add to A.</p>
     * <p>The probability of it is given by : Probability = Adds[i] * MonoVariableEfficiency[i] * (1-CorreScaled[i]).</p> 
     * <p><ul><li>MonoVariableEfficiency[i] represent the efficiency of the variable alone, 1 for the best one.</li>
     * <li>CorreScaled[i] represent the percentage of correlation of i with S.</li>
     * <li>Adds[i] is actualized with the results.</li></ul></p> 
     * @param move Last move to increase.
     * @return <code>true</code> if a valid move is found and <code>false</code> otherwise.
     */
    protected boolean FindAdd(MoveTaboo move){ 
        double[]  proba=   null,
        corre= null,
        bornes=   null;
        // Probe move used only for taboo lookups, which compare VarA and VarS; it keeps VarS=-1,
        // so it matches only taboo add moves of the same variable.
        MoveTaboo mt=new MoveTaboo(2);
        List<Integer> liste= new Vector<Integer>(13);
        int candidat;

        for(int i=0 ; i<nbVariables; i++)
            if(!move.Result[i]){
            	mt.VarA= i;
            	if(!IsTaboo(mt))
                    liste.add(i);    // Get candidate id
            }
        
        if(liste.isEmpty())
        	return false;
        else if(liste.size()==1){	// Only one possibility
            // With a single candidate it is taken directly, without computing any probability.
            move.VarA= liste.get(0);
            move.Result[move.VarA]= true;
            move.Nb++;
            liste= null;
            return true;
        }
        
        // Else we compute the correlations and the probability vectors.
        corre=     new double[liste.size()];
        proba=     new double[liste.size()];
        bornes=    new double[liste.size()];

        // Sum of the candidate's correlations with the variables already selected, then scaled so
        // the largest sum becomes Alpha; a candidate strongly correlated with S becomes less
        // likely to be added.
        double MaxCorre= 0;
        for(int i=0 ; i<liste.size() ; i++){
        	candidat= liste.get(i);
            corre[i]= 0;
            for(int j=0; j<nbVariables; j++)
                if(move.Result[j])
                    corre[i]+= Correlations[candidat][j];
            if(MaxCorre<corre[i])
            	MaxCorre= corre[i];
        }

        // Matrix of probability is update.
        for(int i=0 ; i<liste.size() ; i++)
            corre[i]= (corre[i]/MaxCorre)*Alpha;        
        
        for(int i=0 ; i<liste.size() ; i++){
        	candidat= liste.get(i);
            // Example: Adds=1, scaled correlation 0.45 and efficiency 0.8 give a weight of
            // 1*0.55*0.8=0.44.
            proba[i]= Adds[candidat]*(1-corre[i])*MonoVariableEfficiency[candidat];
        }

        // bornes holds the running totals, so candidate i occupies the interval (bornes[i-1],
        // bornes[i]] and is drawn with probability proba[i]/Somme.
        double Somme= proba[0];
        bornes[0]= Somme;
        for(int i=1 ; i<liste.size() ; i++){
            Somme+= proba[i];
            bornes[i]= proba[i] +bornes[i-1];
        }

        double p= Math.random()*Somme;
        int i=0;
        // The draw is at most Somme, which equals the last running total, so the index stays
        // within the list.
        while(p>bornes[i])
            i++;
        
        move.VarA= liste.get(i);
        move.VarS= -1;
        move.Result[move.VarA]= true;
        move.Nb++;
        return true;
    }
    
    
    /**
     * <p>Research of a variable to remove in S.</p>
     * <p>The probability of it is given by : Probability= Deletes[i] * corre[i] * (1-Alpha*MonoVariableEfficiency[i]) * (1-Alpha*Importance[i])</p> 
     * <p><ul><li>corre[i] is here : percentage of correlation with S minus 1.</li>
     * <li>MonoVariableEfficiency[i] represent the efficiency of the variable alone, 1 for the best one.</li>
     * <li>Deletes[i] is actualized with results.</li>
     * <li>Importance[i] is actualized with results (<code>public double[] getImportanceVariable</code> in evaluations function).</li></ul></p> 
     * @param move Last move to increase.
     * @return <code>true</code> if a valid move is found and <code>false</code> otherwise.
     */
    protected boolean FindDelete(MoveTaboo move){
        double MaxCorre= 0;
        double[]  proba=   null,
        corre= null,
        bornes=   null;
        MoveTaboo mt=new MoveTaboo(2);
        List<Integer> liste= new Vector<Integer>(13);
        int candidat;
        
        // First step : getting of the different possible variables
        for(int i=0 ; i<nbVariables; i++)
            if(move.Result[i]){
            	// VarA stays -1 on the probe, so it matches only taboo delete moves of this
            	// variable.
            	mt.VarS= i;
            	if(!IsTaboo(mt))
                    liste.add(i);    // Get candidate id
            }
        
        if(liste.isEmpty())
        	return false;
        else if(liste.size()==1){
            move.VarS= liste.get(0);
            move.Result[move.VarS]= false;
            move.Nb--;
            liste= null;
            return true;
        }
            
        // Else we need to compute the probabilities !
        // As there is several variable
        corre=   new double[liste.size()];
        proba=   new double[liste.size()];
        bornes=  new double[liste.size()];
        for(int i=0 ; i<liste.size(); i++){
        	candidat= liste.get(i);
            corre[i]= 0;
            for(int j=0 ; j<nbVariables; j++)
                if(move.Result[j])
                    corre[i]+= Correlations[candidat][j];
            // The sum includes the candidate's own correlation with itself; the subtraction
            // removes it when that value is 1, as in the default matrix.
            corre[i]-= 1;
            if(MaxCorre<corre[i])
                MaxCorre= corre[i];
        }

        // Matrix of probability
        for(int i=0 ; i<liste.size(); i++)
            corre[i]= (corre[i]/MaxCorre)*Alpha;

        for(int i=0 ; i<liste.size(); i++){
        	candidat= liste.get(i);
            // Each term is reduced by Alpha times efficiency or importance, so a variable that is
            // strong alone or important to the current solution is less likely to be removed.
            proba[i]= Deletes[candidat]  * corre[i] * (1-Alpha*MonoVariableEfficiency[candidat]) * (1-Alpha*move.Importance[candidat]);
        }
        
        double Somme= proba[0];
        bornes[0]= Somme;
        for(int i=1 ; i<liste.size() ; i++){
            Somme+=   proba[i];
            bornes[i]= proba[i] +bornes[i-1];
        }

        double p= Math.random()*Somme;
        int i=0;
        while(p>bornes[i])
            i++;
        
        move.VarS= liste.get(i);
        move.VarA= -1;
        move.Result[move.VarS]= false;
        move.Nb-= 1;
        return true;
    }
    
    /**
     * <p>Research of a variable to exchange between A and S.</p>
     * <p>The probability of it is given by : Probability= Deletes[i] * Adds[j] * Exchanges[j][i] *
     * (1-correA[j]) * correS[i] * MonoVariableEfficiency[j] * (1-Alpha*MonoVariableEfficiency[i]) * (1-Alpha*Importance[i]).</p> 
     * <p><ul><li>correA[j] and correS[i] are the scaled correlations of j and i with S.</li>
     * <li>MonoVariableEfficiency[i] represent the efficiency of the variable alone, 1 for the best one.</li>
     * <li>Deletes[i] is actualized with results.</li>
     * <li>Adds[j] is actualized with results.</li>
     * <li>Exchanges[j][i] is updated during optimizations.</li>
     * <li>Importance[i] is actualized with results (<code>public double[] getImportanceVariable</code> in evaluations function).</li></ul></p> 
     * @param move Last move to increase.
     * @return <code>true</code> if a valid move is found and <code>false</code> otherwise.
     */
    protected boolean FindExchange(MoveTaboo move){
        double[]  proba=   null,
        correa=  null,
        corres=  null,
        bornes=   null;

        List<MoveTaboo> liste= new Vector<MoveTaboo>(13);
        MoveTaboo mt=new MoveTaboo(2);
        MoveTaboo temp;
        
        // First step
        for(int i=0 ; i<nbVariables ; i++)
            for(int j=0 ; j<nbVariables ; j++)
                if(i!=j && !move.Result[i] && move.Result[j]){
                	mt.VarA=i;
                	mt.VarS=j;
                	if(!IsTaboo(mt)){
                		liste.add(mt);
                		// A new probe is allocated after each add because the list keeps a
                		// reference to the stored object.
                		mt= null;
                		mt=new MoveTaboo(2);
                	}
                }
        
        
        if(liste.isEmpty())
        	return false;
        else if(liste.size()==1){
        	mt= null;
        	mt= liste.get(0);
            move.VarS= mt.VarS;
            move.VarA= mt.VarA;
            // An exchange leaves Nb unchanged: one variable is removed and one is added.
            move.Result[move.VarS]= false;
            move.Result[move.VarA]= true;
            liste= null;
            return true;
        }
        
        // Else we need to compute the probabilities !
        // As there is several variable
        double MaxCorreS= 0,
        MaxCorreA= 0;
        correa=  new double[liste.size()];
        corres=  new double[liste.size()];
        proba=   new double[liste.size()];
        bornes=  new double[liste.size()];
        for(int i=0 ; i<liste.size() ; i++){
        	mt= null;
        	mt= liste.get(i);
            corres[i]= 0;
            correa[i]= 0;
            for(int j=0; j<nbVariables ; j++) // Other elements (X) in S U A (i =e S U A)
                if(move.Result[j] && j!=move.VarS){
                    correa[i]+= Correlations[mt.VarA][j];
                    corres[i]+= Correlations[mt.VarS][j];
                }
            if(MaxCorreA<correa[i]){
                MaxCorreA= correa[i];
            }

            if(MaxCorreS<corres[i]){
                MaxCorreS= corres[i];
            }
        }
        
        // Matrix of probability is update.
        for(int i=0 ; i<liste.size(); i++){
            correa[i]= (correa[i]/MaxCorreA)*Alpha;
            corres[i]= (corres[i]/MaxCorreS)*Alpha;
        }
        
        
        for(int i=0 ; i<liste.size(); i++){
        	mt= null;
        	mt= liste.get(i);
            proba[i]= Deletes[mt.VarS]*Adds[mt.VarA]*Exchanges[mt.VarA][mt.VarS] * 
            				(1-correa[i])  * corres[i] * MonoVariableEfficiency[mt.VarA]
            						 * (1-Alpha*MonoVariableEfficiency[mt.VarS]) * (1-Alpha*move.Importance[mt.VarS]);
        }
        
        double Somme= proba[0];
        bornes[0]= Somme;
        for(int i=1 ; i<liste.size(); i++){
            Somme+= proba[i];
            bornes[i]= proba[i] +bornes[i-1];
        }

        double p= Math.random()*Somme;
        int i=0;
        while(p>bornes[i])
            i++;
        
        temp= liste.get(i);
        move.VarA= temp.VarA;
        move.VarS= temp.VarS;
        move.Result[move.VarA]= true;
        move.Result[move.VarS]= false;
        return true;
    }
    
    /**
     * <p>Adapting probabilities of elements of whole solutions</p>
     * @param Result	Result of the recent change.
     * @param Move		Move executed.
     */
    protected synchronized void MoveResult(double Result, MoveTaboo Move){
        // Update of the shared probabilities; the global type weight and the per-variable weight
        // move together, then both are clamped to [2*Delta, ProbabilitySecurity].
        switch(Move.Type){

        	case EXCHANGE:  
        		Echange+= Result*Delta;
        		Exchanges[Move.VarA][Move.VarS]+= Result*Delta;
        		// The reverse exchange is changed in the opposite direction, so after a gain
        		// swapping the two variables back becomes less likely.
        		Exchanges[Move.VarS][Move.VarA]-= Result*Delta;
        		// Security.
        		if(Echange<2*Delta)
        			Echange= 2*Delta;
        		if(Exchanges[Move.VarA][Move.VarS]<2*Delta)
        				Exchanges[Move.VarA][Move.VarS]= 2*Delta;
        		if(Exchanges[Move.VarS][Move.VarA]<2*Delta)
        				Exchanges[Move.VarS][Move.VarA]= 2*Delta;
        		if(Echange>ProbabilitySecurity)
        			Echange= ProbabilitySecurity;
        		if(Exchanges[Move.VarA][Move.VarS]>ProbabilitySecurity)
        				Exchanges[Move.VarA][Move.VarS]= ProbabilitySecurity;
        		if(Exchanges[Move.VarS][Move.VarA]>ProbabilitySecurity)
        				Exchanges[Move.VarS][Move.VarA]= ProbabilitySecurity;
        		break;
        	case DELETE:   
        		Suppression+= Result*Delta;
        		Deletes[Move.VarS]+= Result*Delta;
        		// Security.
        		if(Suppression<2*Delta)
        			Suppression= 2*Delta;
        		if(Suppression>ProbabilitySecurity)
        			Suppression= ProbabilitySecurity;
        		if(Deletes[Move.VarS]<2*Delta)
        			Deletes[Move.VarS]= 2*Delta;
        		if(Deletes[Move.VarS]>ProbabilitySecurity)
        			Deletes[Move.VarS]= ProbabilitySecurity;
        		break;
        	case ADD:   
        		Ajout+= Result*Delta;
        		Adds[Move.VarA]+= Result*Delta;
        		// Security.
        		if(Ajout<2*Delta)
        			Ajout= 2*Delta;
        		if(Adds[Move.VarA]<2*Delta)
        			Adds[Move.VarA]= 2*Delta;
        		if(Ajout>ProbabilitySecurity)
        			Ajout= ProbabilitySecurity;
        		if(Adds[Move.VarA]>ProbabilitySecurity)
        			Adds[Move.VarA]= ProbabilitySecurity;
        		break;
        	default:
        		throw new Error("Default: "+Move.Type);
        }
    }
    
    /**
     * <p>Update TabooList</p>
     * @param Move 	Last move to increase TabooList.
     * @param Result Result of the move executed.
     */
    protected synchronized void UpdateTabooList(MoveTaboo Move, int Result){
        // Two uniform draws ordered so that TirageI <= TirageS; the larger one gives the longer
        // tenure.
        double TirageI= Math.random();
        double TirageS= Math.random();
    	// The taboo length is scaled by the number of moves possible at the current size; for
    	// example, with 10 variables and size 3, max = 7+3+21 = 31.
    	double max= NbPossibleMove[Move.Nb];
    	MoveTaboo mt=Complementaire(Move);
        
        if(TirageI>TirageS){
            double Tampon= TirageS;
            TirageS=       TirageI;
            TirageI=       Tampon;
        }
        
        switch(Result){
        
        case FAILURE:	
            // A failed move stays taboo for up to max iterations, and its reverse is not made
            // taboo.
            Move.Tabou=   Iteration + ((int) (TirageS * max +0.5));
            break;
            
        case NEUTRAL:		
            // After a neutral move both the move and its reverse become taboo, and the reverse has
            // the longer tenure.
            mt.Tabou=   Iteration + ((int) (TirageS * max + 0.5));
            Move.Tabou= Iteration + ((int) (TirageI * max + 0.5));
            if(!IsTaboo(mt))
                Taboo.add(0,mt);
            break;
            
        case SUCCESS:
            // After a success the reverse is taboo for between max/2 and max iterations, which
            // prevents the search from undoing the gain; the move itself is taboo for at most
            // max/2.
            mt.Tabou= Iteration + ((int) (max/2 + TirageS * max/2 + 0.5));
            Move.Tabou=   Iteration + ((int) (TirageS * max/2 + 0.5 ));
            if(!IsTaboo(mt))
                Taboo.add(0,mt);
            break;
            
        default:			
        	throw new Error("Default : "+Result);
        }
        
        Taboo.add(0,Move);

        // Entries whose tenure has expired are removed. New entries are added at the head, so
        // trimming from the tail below removes the oldest ones.
        for(int i=0;i<Taboo.size();){
            if(Taboo.get(i).Tabou<=Iteration)
                Taboo.remove(i);
            else
                i++;
        }
        
        // The list is kept strictly shorter than the number of possible moves, so some moves
        // always stay allowed.
        while(Taboo.size()>=max)
            Taboo.remove(Taboo.size()-1);
        
        mt= null;
    }    
    
    /**
     * <p>Indicates if a move is contained in the tabu's list</p>
     * @param move A move testing to know if it is taboo.
     * @return <code>true</code> is the move is taboo, <code>false</code> otherwise.
     */
    protected boolean IsTaboo(MoveTaboo move){
        boolean Find= false;
        MoveTaboo mt=null;
        Iterator<MoveTaboo> iter= Taboo.iterator();
        
        while(iter.hasNext() && !Find){
        	mt=iter.next();
            // Only the variables are compared, not Type or tenure; expiry is handled only by
            // UpdateTabooList.
            if(mt.VarA== move.VarA && mt.VarS== move.VarS)
                Find= true;
            mt= null;
        }
        
        iter=null;
        return Find;
    }
    
    /**
     * <p>Computing of Cost.</p>
     * @param Maximiser  Maximize or minimize.
     * @param Current	  Current solution.
     * @param LastMove	  Last solution.
     * @return SUCCESS or NEUTRAL or FAILURE depending of the current function state.
     */
    protected synchronized int SaveSolution(boolean Maximiser, MoveTaboo Current, MoveTaboo LastMove){
	
        // Update solution knowledges.
    	if(			Solutions[Current.Nb].Nb<0
                || (Maximiser && Current.Cost>Solutions[Current.Nb].Cost)	//Care of the maximization.
    			|| (!Maximiser&& Current.Cost<Solutions[Current.Nb].Cost))  //Care of the minimization.
    		Solutions[Current.Nb]= Duplicate(Current);                   // Update the best solution for this size.

        if(			BestSolution.Nb<0 || 
        			(Maximiser && Current.Cost>BestSolution.Cost )   || //Care of the maximization.
        			(!Maximiser && Current.Cost<BestSolution.Cost) ){   //Care of the minimization.
            
        	// Kept as a copy, because the threads go on modifying the objects they return.
        	BestSolution= Duplicate(Current);
            return SUCCESS;
        }

        // NEUTRAL means no new best but not worse than the previous solution; equal costs count as
        // neutral.
        if(	   (Maximiser && LastMove.Cost<=Current.Cost)   //Care of the maximization.
        		|| (!Maximiser && Current.Cost<=LastMove.Cost)  )   //Care of the minimization.
            return NEUTRAL;
        
        return FAILURE;
    }
    

    /**
     * <p>Duplication of a Solution object</p>
     * @param src     Source Solution to copy
     * @return Copy of the Solution.
     */
    protected MoveTaboo Duplicate(MoveTaboo src){
        MoveTaboo copy= new MoveTaboo(src.Result.length);
        copy.Cost=     src.Cost;
        copy.VarA=     src.VarA;
        copy.VarS=     src.VarS;
        copy.Nb=       src.Nb;
        copy.Type=     src.Type;
        for(int i=0; i<src.Result.length; i++){
            copy.Result[i]= src.Result[i];
            copy.Importance[i]= src.Importance[i];
        }
        return copy;
    }       
    
    /**
     * Creation of the complementary move of a given move.
     * @param src  Move from which complementary must be find.
     * @return Complementary move.
     */
    protected MoveTaboo Complementaire(MoveTaboo src){
    	MoveTaboo comp= new MoveTaboo(src.Result.length);

    	// The reverse move swaps the added and removed variables, so IsTaboo can find it among the
    	// taboo moves.
    	comp.VarA= src.VarS;
    	comp.VarS= src.VarA;
    	comp.Nb=   src.Nb;
        
    	switch(src.Type){
    	case EXCHANGE:  
    		comp.Type= src.Type;
    		break;
    	case DELETE:   
    		comp.Type= ADD;
    		break;
    	case ADD:    
    		comp.Type= DELETE;
    		break;        
    	default:            
    		throw new Error("Default : "+src.Type);
    	}
        
    	return comp;
    }
    
    
    /**
     * <p>Security of the caes which fail doing all the times a same move type</p>
     * @param Current Current solution of research.
     */
    protected void Security(MoveTaboo Current){
        int i=0;
        
        // Security on the probabilities
        if(Ajout<1)
            Ajout= 0.5;
        if(Ajout>2)
            Ajout= 2;
        if(Echange<1)
            Echange= 0.5;
        if(Echange>2)
            Echange= 2.0;
        if(Suppression<1)
            Suppression= 0.5;
        if(Suppression>2)
            Suppression= 2.0;
        
        // Security on the taboolist
        if(Current.Nb== ConstraintSizeMax){
            while(i<Taboo.size()){
            	if(Taboo.get(i).Type== DELETE) Taboo.remove(i); 
            	else i++;
            }
        }
        else if(Current.Nb== ConstraintSizeMin){
            while(i<Taboo.size()){
            	if(Taboo.get(i).Type== ADD) Taboo.remove(i);
            	else i++;
            }
		}
        else{
        	
        	while(i<Taboo.size())
				if(Taboo.get(i).Type== DELETE || Taboo.get(i).Type== ADD) 
            		Taboo.remove(i);
				else i++;
        		
        }
    }
    
    /**
     * Find the initial solution of the run.
     * @return Initial solution.
     */
    protected MoveTaboo FindInitSolution(){
        boolean Fin= false;
        MoveTaboo initsol= new MoveTaboo(nbVariables);
        
        while(!Fin){
        	Fin= true;
            for(int i=0 ; i<nbVariables; i++){
            	// Each variable is selected with probability about one half; drawing is repeated
            	// until the size lies within [ConstraintSizeMin, ConstraintSizeMax].
            	initsol.Result[i]= ((int)(Math.random() * 1000)) % 2 != 0 ? true : false;
            }
            
            initsol.Nb= 0;
            for(int i=0 ; i<nbVariables; i++){
            	if(initsol.Result[i])
            		initsol.Nb++;	
            }
            if(initsol.Nb<ConstraintSizeMin || ConstraintSizeMax<initsol.Nb)
            	Fin= false;
        }
        
        return initsol;
    }
    
    
    
    /**
     * <p>Compute of the efficiency of mono-solutions.</p>
     * <p>Each value is the evaluation of the solution with only this variable,
     * divided by the highest of these evaluations when maximising, or the lowest of them
     * divided by it when minimising. When they are not all positive, each value is instead
     * placed between the worst (0) and the best (1) of them.</p>
     * @param Evaluation Evaluation function of the problem.
     * @param Maximiser Maximise or minimise the evaluation function.
     */
    protected void ComputeMonoVariableEfficiency(EvaluationFunctionBinary Evaluation, boolean Maximiser){
        double Max= Double.NEGATIVE_INFINITY, Min= Double.POSITIVE_INFINITY;
        boolean[] var= new boolean[nbVariables];
        
        MonoVariableEfficiency= null;
        MonoVariableEfficiency= new double[nbVariables];
        
        for(int i=0 ; i<nbVariables ; i++)
            var[i]=false;
        
        for(int i=0 ; i<nbVariables ; i++){
            var[i]=true;
            // The solution with only variable i selected; the values are then scaled so the
            // best single variable gets 1.
            MonoVariableEfficiency[i]= Evaluation.Evaluate(var);
            var[i]=false;
            if(MonoVariableEfficiency[i] > Max)
                Max= MonoVariableEfficiency[i];
            if(MonoVariableEfficiency[i] < Min)
                Min= MonoVariableEfficiency[i];
        }
        
        for(int i=0 ; i<nbVariables ; i++){
        	if(0<Min)
        		MonoVariableEfficiency[i]= Maximiser ? MonoVariableEfficiency[i]/Max : Min/MonoVariableEfficiency[i];
        	else if(Max==Min)
        		MonoVariableEfficiency[i]= 1;
        	else
        		MonoVariableEfficiency[i]= (Maximiser ? MonoVariableEfficiency[i]-Min : Max-MonoVariableEfficiency[i])/(Max-Min);
        }
        
        var= null;
    }
    
    
    /**
     * <p>Computation of possible moves numbers.</p>
     * <p>This method computes the moves numbers(based on change), so we can define the length of Taboo.</p>
     */
    protected void ComputeNbPossibleMoves(){
    	int Add,
    	Del,
    	Exc;
    	// Index 0 is left at 0; ConstraintSizeMax must already be set (VerificationsAllocations
    	// runs first), otherwise no size would match the maximum branch.
    	for(int i=1; i<=nbVariables; i++){
    		if(i==ConstraintSizeMin){
    			Add=  nbVariables-i;
    			Del=  0;
    			// Example with 10 variables and ConstraintSizeMin=1: 9 adds, no delete and 9
    			// exchanges give 18.
    			Exc=  ConstraintSizeMin*(nbVariables-ConstraintSizeMin);
    		}
    		else if(i==ConstraintSizeMax){
        		Add=  0;
    			Del=  i;
    			Exc=  ConstraintSizeMax*(nbVariables-ConstraintSizeMax);
    		}
    		else{
    			Add=  nbVariables-i;
    			Del=  i;
    			Exc=  i*(nbVariables-i);
    		}
    		NbPossibleMove[i]= Add+Del+Exc;
    	}
    }    
    
    /**
     * Method tests of the different verify and checking if the conditions are ok.
     * @param nbVariables Number of variables for the research.
     */
    protected void VerificationsAllocations(int nbVariables){
        // Verification: Nombre de variables.
        if(nbVariables<= 1)
            throw new Error("Nombre de variables errone (>1 attendu) : "+nbVariables);
        this.nbVariables= nbVariables;
        
        // Verification: ContrainteTailleMax.
        if(ConstraintSizeMax==0)
            ConstraintSizeMax= nbVariables;
        else if(ConstraintSizeMax<ConstraintSizeMin || nbVariables<ConstraintSizeMax)
            throw new Error("ContrainteTailleMax, valeur erronee : "+ConstraintSizeMax+", attendu [ContrainteTailleMin="+ConstraintSizeMin+",nbVariables="+nbVariables+"].");

        // Verification: ContrainteTailleMin.
        if( ConstraintSizeMin!=1 && (ConstraintSizeMin<1 || ConstraintSizeMax<ConstraintSizeMin))
                throw new Error("ContrainteTailleMin, valeur erronee : "+ConstraintSizeMin+", attendu [1,ContrainteTailleMax="+ConstraintSizeMax+"].");

        // Verification: Correlations.
        if(Correlations==null){
            // With no correlation matrix given, all pairs get correlation 1, which makes the
            // correlation terms equal for every candidate.
            Correlations= new double[nbVariables][nbVariables];
            for(int i = 0 ; i < nbVariables ; i++ )
                for(int j = 0 ; j < nbVariables ; j++)
                    Correlations[i][j]= 1;
        }
        else if(Correlations==null || (Correlations.length!=Correlations[0].length || Correlations.length!=nbVariables))
            throw new Error("Taille du tableau de correlation entre les variables different du nombre de variable ou non carre.");
        else 
            for(int i=0 ; i<nbVariables; i++)
                for(int j=0 ; j<nbVariables; j++)
                    if(Correlations[i][j]<=0 || 1<Correlations[i][j])
                        throw new Error("Valeur erronee dans le tableau de correlations (attendu ]0,1]) : "+Correlations[i][j]);

        BestSolution= new MoveTaboo(nbVariables);
        // One best-solution slot for every size from 0 to nbVariables, indexed by Nb.
        Solutions= new MoveTaboo[nbVariables+1];
        for(int i=0 ; i<=nbVariables ; i++)
            Solutions[i]= new MoveTaboo(nbVariables);

        // Allocations situation: Probability vectors
        Adds=       new double[nbVariables];
        Deletes=    new double[nbVariables];
        Exchanges=  new double[nbVariables][nbVariables];
        for(int i=0 ; i<nbVariables ; i++){
            // All probabilities start at 1, so at first the per-variable weights do not favour any
            // variable.
            Adds[i]= Deletes[i]= 1;
            for(int j=0 ; j<nbVariables ; j++)
                Exchanges[i][j]= 1;
        }

        // Allocations situation: NbPossibleMove
        NbPossibleMove=   new int[nbVariables+1];
    }
    
    /**
     * Method to record current solutions in asciidata file.
     */
    protected void WriteCurrentSolutions(){
    	Calendar cal= Calendar.getInstance();
        DataOutputStream Sortie= null;
        // The file name includes the date, the time to the minute and the iteration, so two saves
        // within the same minute and iteration write to the same file.
        File FichierSortie= new File("TabooResults_"+cal.get(Calendar.YEAR)+"_"+(cal.get(Calendar.MONTH)+1)+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_"+cal.get(Calendar.HOUR_OF_DAY)+"h"+cal.get(Calendar.MINUTE)+"_Iter"+Iteration+".txt");

        try{
        	FichierSortie.createNewFile();
            Sortie= new DataOutputStream(new FileOutputStream(FichierSortie));
            for(int y=0; y<Solutions.length; y++){
                for(int x=0;x<Solutions[y].Result.length; x++)
                    Sortie.write(String.valueOf(((Solutions[y].Result[x]) ? 1 : 0)+" ").getBytes("ASCII"));
                Sortie.write(String.valueOf(Solutions[y].Cost+"\n").getBytes("ASCII"));
            }
            Sortie.close();
        } catch(IOException e){
            e.printStackTrace();
        }
    }

	/**
     * @return Returns the maxIterations.
     */
    public int getIterationMax() {
        return IterationMax;
    }
    /**
     * @param IterationMax The maxIterations to set.
     */
    public void setIterationMax(int IterationMax) {
        this.IterationMax =       IterationMax;
    }
	/**
	 * @return the inchangeMax
	 */
	public int getInchangeMax() {
		return InchangeMax;
	}
	/**
	 * @param InchangeMax the inchangeMax to set
	 */
	public void setInchangeMax(int InchangeMax) {
		this.InchangeMax = InchangeMax;
	}
    /**
     * @return Returns the contrainteTailleMin.
     */
    public int getConstraintSizeMin() {
        return ConstraintSizeMin;
    }
    /**
     * @param ConstraintSizeMin The contrainteTailleMin to set.
     */
    public void setConstraintSizeMin(int ConstraintSizeMin) {
        this.ConstraintSizeMin = ConstraintSizeMin;
    }
    /**
     * @return Returns the contrainteTailleMax.
     */
    public int getConstraintSizeMax() {
        return ConstraintSizeMax;
    }
    /**
     * @param ConstraintSizeMax The contrainteTailleMax to set.
     */
    public void setConstraintSizeMax(int ConstraintSizeMax) {
        this.ConstraintSizeMax = ConstraintSizeMax;
    }
    
    public double getDelta() {
        return Delta;
    }
    
    /**
	 * @return the automaticSave
	 */
	public int getAutomaticSave() {
		return AutomaticSave;
	}
	/**
	 * @param AutomaticSave the automaticSave to set
	 */
	public void setAutomaticSave(int AutomaticSave) {
		// The values 0 and 1 are refused; any other value at or below 1 turns saving off.
		if(AutomaticSave==0 || AutomaticSave==1)
			throw new IllegalArgumentException("Valeur incorrecte. Attendu : tout sauf 0 et 1");
			
		this.AutomaticSave = AutomaticSave;
	}
	/**
     * @param Delta The delta to set.
     */
    public void setDelta(double Delta) {
        if(( Delta<0 || 1<=Delta ))
            throw new IllegalArgumentException("Bad value of Delta (wish ]0,1[): "+Delta);
        this.Delta= Delta;
    }
    
    
    /**
     * @return Returns the alpha parameter.
     */
    public double getAlpha() {
        return Alpha;
    }
    
    /**
     * @param Alpha Set the parameter Alpha
     */
    public void setAlpha(double Alpha) {
        if(Alpha<0.05 || 0.95<Alpha)
            throw new Error("Valeur incorrecte (attendu [0.05,0.95]) : "+Alpha);
        this.Alpha= Alpha;
    }
    
	/**
	 * @return the bestSolution
	 */
	public MoveTaboo getBestSolution() {
		return BestSolution;
	}
	/**
	 * @return the solutions
	 */
	public MoveTaboo[] getSolutions() {
		return Solutions;
	}

	public void setCorrelations(double[][] correlations) {
		Correlations = correlations;
	}
	
	public double getProbabilitySecurity() {
		return ProbabilitySecurity;
	}
	/**
	 * @param ProbabilitySecurity the probabilitySecurity to set
	 */
	public void setProbabilitySecurity(double ProbabilitySecurity) {
		if(ProbabilitySecurity<1) 
			throw new Error("Probabilite de securite erronee, ProbabilitySecurity < 1.0");
		this.ProbabilitySecurity = ProbabilitySecurity;
	}
	/**
	 * @return the findBestMoveIterationSecurity
	 */
	public int getFindBestMoveIterationSecurity() {
		return FindBestMoveIterationSecurity;
	}
	/**
	 * @param FindBestMoveIterationSecurity the FindBestMoveIterationSecurity to set
	 */
	public void setFindBestMoveIterationSecurity(int FindBestMoveIterationSecurity) {
		if(FindBestMoveIterationSecurity<100)
			throw new Error("FindBestMoveIterationSecurity < 100");
		this.FindBestMoveIterationSecurity = FindBestMoveIterationSecurity;
	}
	
	
	// Thread methods 
	
    private synchronized void IncrementIteration(){
    	Iteration++;
    }
    
    private synchronized int getIteration(){
    	return Iteration;
    }
    
    private synchronized void IncrementInchange(){
    	Inchange++;
    }
    
    private synchronized void ResetInchange(){
    	Inchange=0;
    }
    
    private synchronized int getInchange(){
    	return Inchange;
    }


    
    private synchronized void addFreeThread(int number){
    	synchronized(threadsfree){
    		threadsfree.add(number);
    	}
    	// Wakes Launch, which waits on this object until every thread is in the free list.
    	this.notify();
    }
    
	private class TabooThread extends Thread{
	    
		private int number=-1; 
		public EvaluationFunctionBinary Evaluation=null;
		public boolean Maximiser= true;
		public MoveTaboo  // Moves for the current research.
		Current= null,		// Current solution.
		LastMove=    null;		// Previous solution.
		public Object lock= new Object();
		
		public TabooThread(int number){
			super();
			this.number=number;
		}

		@Override
		public void run() {
			int Result;
			while(true){
				// The free registration happens while holding lock, so Launch's notify on the same
				// lock cannot be issued before this thread is inside lock.wait().
				synchronized(lock){
					try {
						addFreeThread(number);
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}	
				}
				// Termination is shared: any thread's success resets Inchange for all, and
				// Iteration counts moves from every thread, so IterationMax bounds the total
				// number of moves across threads.
				while(getInchange()<InchangeMax && getIteration()<IterationMax){					
			        LastMove=null;
					LastMove= Current;
			        // FindBestMove always returns a fresh object, so LastMove keeps the previous
			        // solution untouched and can be compared with the new one in SaveSolution.
			        Current= FindBestMove(Current);
			        Current.Cost= Evaluation.Evaluate(Current.Result);
			        // The importance array comes from this thread's own evaluation function and is
			        // stored in the move, where FindDelete and FindExchange read it to weight
			        // deletions.
			        Current.Importance= Evaluation.getImportanceVariable();
	            	Result= SaveSolution(Maximiser, Current, LastMove);

	            	switch(Result){
	            	case FAILURE:  
	            		// The classification code is passed as the weight, so a failure lowers the
	            		// move probabilities by Delta, a neutral move raises them by Delta and a
	            		// success by 4*Delta.
	            		MoveResult(FAILURE, Current);	//Adapts evaluation for used move.
	            		IncrementInchange();			// Stopping criterion.
	            		break;
	            	case NEUTRAL:  
	            		MoveResult(NEUTRAL, Current);
	            		IncrementInchange();			// Stopping criterion.
	            		break;
	            	case SUCCESS:		    
	            		MoveResult(SUCCESS, Current);
	            		ResetInchange();
	            		break;
	            	default:            throw new Error("Default: SaveSolution(Maximiser).");
	            	}

	            	// Must follow MoveResult and precede IncrementIteration: the taboo tenures are
	            	// computed from the Iteration value of this move.
	            	UpdateTabooList(Current, Result);
	            	IncrementIteration();

	            	// With AutomaticSave=50 a file is written at iterations 50, 100, 150...;
	            	// values 0 and 1 are refused by the setter, and negative values turn saving
	            	// off.
	            	if(AutomaticSave>1 && getIteration()%AutomaticSave==0)
	            		WriteCurrentSolutions();
				}
			}
		}	
	}
}
