/*
 * Simulates many rounds of a three-door game to compare how often keeping the first pick wins with
 * how often switching to the last door wins. Each round overwrites the shared winner array, makes
 * a random pick, opens a random losing door other than the pick, then finds the one door left.
 */
package softwares;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.times.Chronometer;

/**
 * Empirical Test of the City Hall problem
 */
public class CityHall
{
	private boolean[] winner = new boolean[3];	
	private List<Integer> candidates = new ArrayList<Integer>(5);
	private Chronometer chrono = new Chronometer();
	
	public void Compute(int nbIterations)
	{
		int nbwin = 0, nbwinchange = 0;
		System.out.println("City Hall empirical proof on "+nbIterations+" iterations");
		int marker = chrono.NewMarker();
		
		for (int n = 0; n < nbIterations; n++) 
		{			
			Initialize();
			int choice = (int)(Math.random() * 3);
			
			int opened = OpenLostDoor(choice);
			int last = FinLast(choice, opened);
			
			// Exactly one of the pick and the last door wins each round, so nbwin and nbwinchange
			// always add up to nbIterations.
			if (winner[last]) nbwinchange++;
			if (winner[choice]) nbwin++;
		}
		System.out.println("Computed in "+chrono.getTimeSinceMarker(marker)+"s");
		System.out.println("nb win = "+nbwin+", probability = "+((double)nbwin)/nbIterations);
		System.out.println("nb win change = "+nbwinchange+", probability = "+((double)nbwinchange)/nbIterations);
	}
	
	/**
	 * Randomly initialize the problem
	 */
	private void Initialize()
	{
		Arrays.fill(winner, false);
		winner[(int)(Math.random() * 3)] = true;
	}
	
	/**
	 * Open a lost random door
	 */
	private int OpenLostDoor(int choice)
	{
		candidates.clear();
		for (int i = 0; i < winner.length; i++)
			if (!winner[i] && i != choice)
				candidates.add(i);
		
		// If the pick is the winner, two losing doors qualify and one is drawn at random.
		// Otherwise exactly one qualifies, so the list is never empty.
		return candidates.get((int)(Math.random() * candidates.size()));
	}
	
	/**
	 * Finds the last door
	 */
	private int FinLast(int choice, int opened)
	{		
		for (int i = 0; i < winner.length; i++)
			if (i != choice && i != opened)
				return i;
		
		throw new Error("Ouch... must not occured.");
	}
}
