/*
 * Reduces an 8-bit gray image to a requested number of levels by clustering the gray values of all
 * non-forbidden pixels with one-dimensional k-means under the Euclidian metric. FindClusters
 * builds a table from gray value to cluster rank, ranks following ascending barycenter, and Reduce
 * writes rank + 1 into each pixel and 0 into forbidden ones. The forbiddenValue field carries the
 * excluded value from Reduce into FindClusters, so it has to be set before FindClusters runs.
 */
package processing.reducer;

import dataMining.clustering.Cluster;
import dataMining.clustering.KMeans;

import dv.DV;
import dv.DvNew;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import mathematics.metrics.Euclidian;

import utils.sorts.QuickSort;

public class KMeansGLR implements ColorReducer {
    //Private
    private KMeans kmeans = new KMeans(new Euclidian());
    private int nbGrayLevel = -1;
    /**
     * Read by FindClusters to skip pixels; Reduce assigns it just before that call.
     */
    private int forbiddenValue = -1;
    
    @Override
    public BufferedImage Reduce(BufferedImage source, int targetColors, int ForbiddenValue) {
        BufferedImage result = ImageNew.Same(source);
        Reduce(source, result, targetColors, ForbiddenValue);
        return result;
    }

    @Override
    public void Reduce(BufferedImage source, BufferedImage result, int nbGrayLevel, int ForbiddenValue) {
        // Only 8-bit gray is accepted, matching the 256-entry table FindClusters builds.
        if (source.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            throw new IllegalArgumentException("TYPE_BYTE_GRAY image required.");
        }
        //Init var
        this.nbGrayLevel = nbGrayLevel;
        this.forbiddenValue = ForbiddenValue;
        int width = source.getWidth();
        int height = source.getHeight();
        int[] EquivalentNdg = null;
        //Get easy access to pixels
        WritableRaster wr = source.getRaster();
        WritableRaster wrres = result.getRaster();
        //KMeans
        EquivalentNdg = FindClusters(source, nbGrayLevel);
        //Use KMeans results
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (wr.getSample(x, y, 0) == ForbiddenValue) {
                    wrres.setSample(x, y, 0, 0);
                } else {
                    // Each allowed pixel's value was collected in FindClusters, so its entry holds
                    // a rank; adding one keeps 0 for forbidden pixels and levels at
                    // 1..nbGrayLevel.
                    wrres.setSample(x, y, 0, EquivalentNdg[wr.getSample(x, y, 0)]+1);
                }
            }
        }

    }

    @Override
    public DV Reduce(DV source, int targetColors, int ForbiddenValue) {
        DV result = DvNew.Same(source);
        Reduce(source, result, targetColors, ForbiddenValue);
        return result;
    }

    @Override
    public void Reduce(DV source, DV result, int targetColors, int ForbiddenValue) {
        throw new Error("Method not implemented (yet).");
    }
    
    private int[] FindClusters(BufferedImage image, int nbGrayLevel) {
        int largeur=image.getWidth();
        int hauteur=image.getHeight();
        int Taille=largeur*hauteur;
        // One row per pixel with a single feature, its gray value; sized for all pixels, then
        // trimmed to the nb kept.
        double[][] Tableau = new double[Taille][1];
        int[] EquivalentNdg = new int [256];
        //Recup ndg
        WritableRaster wr = image.getRaster();
        int nb=0;
        for(int y=0; y<hauteur; y++) {
            for(int x=0; x<largeur; x++) {
                int sample = wr.getSample(x, y, 0);
                if (sample != forbiddenValue) Tableau[nb++][0]=sample;
            }
        }
        // Every pixel forbidden: no gray value will be looked up.
        if (nb == 0) return EquivalentNdg;
        Tableau = Arrays.copyOf(Tableau, nb);
        Taille = nb;
        // With fewer allowed pixels than levels some clusters must stay empty, else k-means loops.
        kmeans.Compute(Tableau, nbGrayLevel, 0.5, nb >= nbGrayLevel, false, null);
        int[] Clusters = new int[nbGrayLevel];
        double[] BaryClusters = new double[nbGrayLevel];
        int x;
        for(x=0; x<nbGrayLevel; x++) {
            Clusters[x] = x;
        }
        Cluster[] clust = kmeans.getClusters();
        for(x=0; x<nbGrayLevel; x++) {
            // The first coordinate of each barycenter is the cluster's position on the gray axis.
            BaryClusters[x] = clust[x].getBarycenter().get(0);
        }
        // Sorts barycenters ascending; the code below reads Clusters[r] as the number of the
        // cluster at rank r, e.g. barycenters 200, 50, 120 for clusters 0, 1, 2 give Clusters = 1,
        // 2, 0.
        QuickSort.Sort(BaryClusters, Clusters, 0, nbGrayLevel-1);
        //Table de concordance entre groupe et valeur initiale (NDG)
        Arrays.fill(EquivalentNdg, -1);
        //Table de resultat des groupes
        int[] ClusterResultat = kmeans.getClustersNumbers();
        for(x=0; x<Taille; x++) {
            // Each gray value takes the cluster number of its pixel, later pixels overwriting
            // earlier ones; values absent from the image stay -1.
            EquivalentNdg[(int)Tableau[x][0]] = ClusterResultat[x];
        }
        // Rank of each cluster once sorted by barycenter
        int[] NewClusters = new int[256];
        for(x=0; x<256; x++) {
            NewClusters[x]=-1;
        }
        for(x=0; x<nbGrayLevel; x++) {
            // Inverse permutation from cluster number to rank; with the example above cluster 0
            // gets rank 2, so a gray value in cluster 0 is finally written as 3.
            NewClusters[Clusters[x]]=x;
        }            
        for(x=0; x<256; x++) {
            if (EquivalentNdg[x]>=0) EquivalentNdg[x]=NewClusters[EquivalentNdg[x]];
        } 
        Tableau = null;
        Clusters = null;
        BaryClusters = null;
        clust = null;
        ClusterResultat = null;
        NewClusters = null;
        return(EquivalentNdg);
    }

    @Override
    public int Bins() {
        return nbGrayLevel;       
    }

    @Override
    public String ID() {
        return this.getClass().getSimpleName()+"_"+Bins();
    }
}
