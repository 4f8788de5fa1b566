package morphology.other;

import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows grey-level descents from every start-marker pixel and counts the visits per pixel in
 * accumulator. Optionally it counts how often a walk from one marker stops on a different end
 * marker. Walks run on a pool of worker threads that stays alive between calls.
 */
public class Paths
{
    /**
     * Used only to find the largest marker label when sizing the connection table.
     */
    private final ArrayFeatures AF = new ArrayFeatures();
    
    /** Threads de calcul. */
    private PathsThread threads[] = null;
    /** Liste des threads libres. */
    private final List<Integer> threadsfree=new ArrayList<Integer>(13);    
    /** Accumulateur de parcours. L'index correspond à l'indexe NxM de la carte source. */
    private int accumulator[][] = null;
    /** Connextions entre markers, [marker de départ][marker d'arrivée].
     * 0-> zéro.
     */
    private int connections[][] = null;
    
    /** Markers de départ. */
    private int markerstart[][]=null;
    /** Markers d'arrivée. */
    private int markersend[][]=null;
    
    /** Directions de parcours et leurs trois voisins candidats. */
    private final int directions[][][] = {
         // vers la droite
         { {1,0} , {1,1} , {1,-1} },
         // vers le bas
         { {0,1} , {-1,1} , {1,1} },
         // vers la gauche
         { {-1,0} , {-1,1} , {-1,-1} },
         // vers le haut
         { {0,-1} , {-1,-1} , {1,-1} },
         
         // 8-connexité, vers le bas à droite
         { {1,1} , {0,1} , {1,0} },
         // vers le bas à gauche
         { {-1,1} , {-1,0} , {0,1} },
         // vers le haut à gauche
         { {-1,-1} , {0,-1} , {-1,0} },
         // vers le haut à droite
         { {1,-1} , {1,0} , {0,-1} },
    };
    
    /**
     * Accumulateur de parcours.
     * @param source Image source.
     * @param markerstart Markers des points de départ.
     * @param markersend Markers des points d'arrivée.
     * @param eightconnex Si à true, utilise la 8 connexité.
     * @param saveconnections Si à true, ajoute des informations sur les connextions
     * entre CC. Les résultats sont disponibles dans Connections.
     * @param nbCPU Nombre de CPU.
     */
    public void Process(BufferedImage source, int markerstart[][], int markersend[][], boolean eightconnex,boolean saveconnections, int nbCPU) {
    	//détermine la largeur/hauteur
    	final int width = source.getWidth();
        // markerstart and markersend are indexed [y][x] and must be at least height by width.
        final int height = source.getHeight();
        
        //création de l'accumulateur et des connections
        if ( (accumulator==null) || (accumulator.length!=height) || (accumulator[0].length!=width) ) {
            accumulator=null;
            accumulator = new int[height][width];
        }
        ArrayOperations.Fill(accumulator, 0);
        
        //mémorise les markers
        this.markerstart=markerstart;
        this.markersend=markersend;
        
        // Labels index the table directly, so they must be non-negative. With a largest label of 7
        // the table is 8 by 8. When saveconnections is false the table from an earlier call is
        // kept as it was.
        if (saveconnections) {
            //recherche le marker le plus grand
            int max=Math.max(AF.Maximum(markerstart), AF.Maximum(markersend));
            //création ou allocation de la table de connections
            if ( (connections==null) || (connections.length!=(max+1) )) {
                connections = null;
                connections = new int[max+1][max+1];
            }
            ArrayOperations.Fill(connections, 0);
        }
        
        //création ou allocation du tableau de threads
        if (threads==null || threads.length<nbCPU) {
            //libère la mémoire
            threadsfree.clear();
            if (threads!=null) {
                for (PathsThread t : threads) {
                    t.interrupt();
                }
            }
            threads=null;
            //(ré)allocation
            threads = new PathsThread[nbCPU];
            //(ré)alloue et démarre les threads
            for (int i=0; i<nbCPU; i++) {
                threads[i]=new PathsThread(i);
                threads[i].setDaemon(true);
                threads[i].start();
            }
            //attend que tous les threads soient libres
            synchronized (this) {
                while(threadsfree.size()!=nbCPU) {
                    try {
                        //attente d'eventuelles notification
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        //notifie les threads. On a plus besoin de gérer les threads ici.
        //Ce sont eux qui libéreront et appeleront le thread courant.
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (markerstart[y][x] != 0) {
                    //trouve le premier thread libre
                    int free=getFreeThread();
                    //défini les conditions de départ
                    try {
                        threads[free].setConditions(source, eightconnex,saveconnections, x, y);
                    } catch (IllegalArgumentException e) {
                        addFreeThread(free);
                        throw e;
                    }
                    //réveille le thread
                    synchronized (threads[free].lock) {
                        // The worker removed from threadsfree is the one notified. It runs the
                        // walk and re-registers through addFreeThread before it waits again.
                        threads[free].lock.notify();
                    }
                }
            }// fin for x
        }// fin for y
        
        //attend que tous les threads soient libres
        synchronized (this) {
            // Process returns only once every worker is back in threadsfree. The accumulator and
            // connections are complete at that point.
            while(threadsfree.size()!=threads.length) {
                try {
                    //attente d'eventuelles notification
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
	}
    
    /**
     * Incrémente l'accumulateur.
     * @param x
     * @param y
     */
    private synchronized void IncreaseAccumulator(final int x, final int y) {
        accumulator[y][x]++;
    }
    
    /**
     * Incrémente les connections cc1 -> cc2.
     * @param cc1 Point de départ.
     * @param cc2 Point d'arrivée.
     */
    private synchronized void IncreaseConnections(final int cc1,final int cc2) {
        connections[cc1][cc2]++;
    }
    
    /**
     * Défini la tache i comme libre.
     * @param number la tache libre.
     */
    private synchronized void addFreeThread(final int number) {
        synchronized (threadsfree) {
            threadsfree.add(number);
        }
        notify();
    }
    
    /**
     * Renvoi le premier thread libre.
     * @return le premier thread libre.
     */
    private synchronized int getFreeThread() {
        while (threadsfree.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized (threadsfree) {
            int free=threadsfree.get(0);
            threadsfree.remove(0);
            return free;
        }
    }
    
    /**
     * Retourne le tableau accumulateur.
     * @return le tableau accumulateur.
     */
    public int[][] Accumulator() {
        return accumulator;
    }
    /**
     * Retourne le tableau connections.
     * @return le tableau connections.
     */
    public int[][] Connections() {
        return connections;
    }
    
    /**
     * Classe interne pour la gestion des threads.
     */
    private class PathsThread extends Thread {
        private int number=-1;
        
        private WritableRaster wr=null;
        private int type;
        private int width;
        private int height;
        private int X;
        private int Y;
        /**
         * Start value for the minimum search: 256 for 8-bit grey, 65536 for 16-bit. Every real
         * sample is lower, so the first neighbour always becomes a candidate.
         */
        private int max=0;
        private boolean eightconnex=true;
        private boolean saveconnexions=true;
        private final List<Integer> candidates=new ArrayList<Integer>(5);
        public final Object lock = new Object();
        
        public PathsThread(final int number) {
            this.number=number;
        }
        
        /**
         * Called from Process while the worker is parked. The fields are read after the worker is
         * notified on lock.
         */
        public void setConditions(final BufferedImage source,final boolean eightconnex,final boolean saveconnexions, final int x, final int y) {
            type = source.getType();
            width = source.getWidth();
            height = source.getHeight();
            
            X=x;
            Y=y;
            this.eightconnex=eightconnex;
            this.saveconnexions=saveconnexions;
            
            //charge l'image en mémoire
            wr=null;
            // détermine la valeur max
            switch (source.getType()) {
	            // Only the two grey types are accepted here. TYPE_BYTE_BINARY, which run()
	            // accepts, is rejected here before the walk.
	            case BufferedImage.TYPE_BYTE_GRAY:
	                max=256;
	                break;
	            case BufferedImage.TYPE_USHORT_GRAY:
	                max=256*256;
	                break;
	            default:
	            	throw new IllegalArgumentException("Unsupported image type.");
            }
            wr = source.getRaster();
        }
        
        @Override
        public void run() {
            // Each pass is one wake-up, so one start point gets all its directions walked.
            while(true) {
                synchronized (lock) {
                    try {
                        // Registration happens while holding lock, so the notify from Process
                        // cannot arrive before wait() has released lock.
                        addFreeThread(number);
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Four axis-aligned walks, plus four diagonal walks when eightconnex is set. Each
                // walk steps to the darkest of the three neighbours listed for its direction.
                switch (type) {
	                case BufferedImage.TYPE_BYTE_GRAY:
	                case BufferedImage.TYPE_USHORT_GRAY:
	                case BufferedImage.TYPE_BYTE_BINARY:
	                    //parcours en 4 connexité
	                    for (int dir=0; dir < 4; dir++) {
	                        //cycle
	                        int x=X;
	                        int y=Y;
	                        final int mark=markerstart[Y][X];
	                        int v=0;
	                        
	                        // A walk stops one pixel short of the image border, so the three
	                        // neighbour reads stay in range. It also stops on an end marker whose
	                        // label differs from the start label. A start point on the border
	                        // produces no walk.
	                        while( (0<x) && (0<y) && (x<width-1) && (y<height-1) &&
	                                //ne dépasse pas d'un autre marker
	                                (markersend[y][x] == 0 || markersend[y][x] == mark) ) {
	                            
	                            //incrémente l'accumulateur
	                            IncreaseAccumulator(x, y);
	                            //recherche le minimum de niveaux de gris de tous les voisins
	                            int v1, min=max;
	                            //nombre de voisins
	                            for (int i=0; i<3; i++) {
	                                // Band 0 only. Ties at the same minimum are all kept as
	                                // candidates.
	                                v1=wr.getSample(x+directions[dir][i][0], y+directions[dir][i][1], 0);
	                                if (v1<min) {
	                                    min=v1;
	                                    //réinitialise la liste
	                                    candidates.clear();
	                                    //ajout de la nouvelle
	                                    candidates.add(i);
	                                }
	                                else if (v1==min) {
	                                    candidates.add(i);
	                                }
	                            }
	                            
	                            // Leaves one tie at random, so repeated runs on flat areas can
	                            // give different accumulators.
	                            CheckCandidates();
	                            
	                            //déplacement
	                            v=candidates.get(0);
	                            x+=directions[dir][v][0];
	                            y+=directions[dir][v][1];
	                        }
	                        //ajout dans la table de connexion
	                        if(saveconnexions && markersend[y][x] != 0 && markersend[y][x] != mark) {
	                            IncreaseConnections(mark, markersend[y][x]);
	                        }
	                    }
	                    //ajoute la 8connexite
	                    if (eightconnex) {
	                        //parcours des diagonales
	                        for (int dir=4; dir < 8; dir++) {
	                            //cycle
	                            int x=X;
	                            int y=Y;
	                            final int mark=markerstart[Y][X];
	                            int v=0;
	                            
	                            while( (0<x) && (0<y) && (x<width-1) && (y<height-1) &&
	                                    //ne dépasse pas d'un autre marker
	                                    (markersend[y][x] == 0 || markersend[y][x] == mark) ) {
	                                
	                                //incrémente l'accumulateur
	                                IncreaseAccumulator(x, y);
	                                //recherche le minimum de niveaux de gris de tous les voisins
	                                int v1, min=max;
	                                //nombre de voisins
	                                for (int i=0; i<3; i++) {
	                                    v1=wr.getSample(x+directions[dir][i][0], y+directions[dir][i][1], 0);
	                                    if (v1<min) {
	                                        min=v1;
	                                        //réinitialise la liste
	                                        candidates.clear();
	                                        //ajout de la nouvelle
	                                        candidates.add(i);
	                                    }
	                                    else if (v1==min) {
	                                        candidates.add(i);
	                                    }
	                                }
	                                
	                                CheckCandidates();
	                                
	                                //déplacement
	                                v=candidates.get(0);
	                                x+=directions[dir][v][0];
	                                y+=directions[dir][v][1];
	                            }
	                            //ajout dans la table de connexion
	                            if(saveconnexions && markersend[y][x] != 0 && markersend[y][x] != mark) {
	                                IncreaseConnections(mark, markersend[y][x]);
	                            }
	                        }
	                    }// fin si eightconnex
	                    break;
	                default:
	                	throw new IllegalArgumentException("Image type not supported.");
                }// fin switch type
            }// fin while true
            
        }// fin run
        
        /**
         * Retire au hazard tous les candidats ambigus.
         */
        private void CheckCandidates() {
            // Each round removes one candidate chosen uniformly at random, until one is left.
            while(1<candidates.size()) {
                candidates.remove((int)(Math.random()*candidates.size()));
            }
        }
        
    }// fin class thread
    
    
}
