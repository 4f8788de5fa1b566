package lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;

/**
 * @brief Permet d'initialiser des listes
 */
public class ListNew
{
    /**
     * @brief Construit une liste de coordonnees utilisant la classe Vector dans laquelle
     * elle initialise "size" coordonnees aleatoires borne par les deux points (minx,miny) et
     * (maxx,maxy).<br>
     * La class Vector synchronise les operations choses qui n'est pas tres pratique
     * pour les Threads mais tres utile pour que les Thread s'attendes.
     *
     * @param size le nombre de coordonnees dansle Liste retournee.
     * @param minx coordonnee minimal suivant X.
     * @param maxx coordonnee maximal suivant X.
     * @param miny coordonnee minimal suivant Y.
     * @param maxy coordonnee maximal suivant Y.
     *
     * @return Une liste (Vector) de coordonnees aleatoires borne par (minx,miny) et
     * (maxx,maxy)
     *
     */
    public static List<Coordinates> RandomCoordinates(int size, int minx, int maxx, int miny, int maxy)
    {
        List<Coordinates> list;
        // The capacity is 15% above size, for example 115 for 100; a negative size throws
        // IllegalArgumentException.
        list = new Vector<>(( int )( 1.15 * size ));
        
        int rangex=maxx-minx,rangey=maxy-miny;
        
        for(int i = 0;i < size;i++)
        {
            // Values range from min up to but not including max, since casting to int truncates;
            // when max equals min, every value is min.
            list.add(new Coordinates(( int )( Math.random() * rangex ) + minx,
                    ( int )( Math.random() * rangey ) + miny));
        }
        return list;
    }
    public static List<Coordinate> RandomCoordinate(int size,double minx, double maxx,double miny, double maxy)
    {
        List<Coordinate> list;
        list = new Vector<>(( int )( 1.15 * size ));
        
        double rangex=maxx-minx,rangey=maxy-miny;
        
        for(int i = 0;i < size;i++)
        {
            // Each coordinate lies in [min, max) because Math.random() is below 1.
            list.add(new Coordinate(
                    ( Math.random() * rangex + minx ),
                    ( Math.random() * rangey + miny )));
        }
        return list;
    }
    
    
    
    /**
     * @brief Construit une liste d'entier utilisant la classe Vector dans laquelle
     * elle initialise "size" entiers aleatoires borne par les deux valeurs min et
     * max.<br>
     * La class Vector synchronise les operations choses qui n'est pas tres pratique
     * pour les Threads mais tres utile pour que les Thread s'attendes.
     *
     * @param size le nombre de coordonnees dans la Liste retournee.
     * @param min valeur minimale.
     * @param max valeur maximale.
     *
     * @return Une liste (Vector) d'entiers aleatoires borne par les deux valeurs min et
     * max.
     *
     */
    public static List<Integer> Random(int size, int min, int max)
    {
        List<Integer> list;
        list = new Vector<>(( int )( 1.15 * size ));
        
        int randomNum;
        // For a large span max-min can overflow int.
        int range = max - min;

        for(int i = 0;i < size;i++)
        {
            // Truncates toward zero, so max is never produced when min is at least 0, for example
            // min=0, max=10 gives 0..9.
            randomNum = ( int )( Math.random() * range + min );
            list.add(randomNum);
        }
        return list;
    }
    
    
    /**
     * @brief Construit une liste de flottants utilisant la classe Vector dans laquelle
     * elle initialise "size" flottants aleatoires borne par les deux valeurs min et
     * max.<br>
     * La class Vector synchronise les operations choses qui n'est pas tres pratique
     * pour les Threads mais tres utile pour que les Thread s'attendes.
     *
     * @param size le nombre de coordonnees dans la Liste retournee.
     * @param min valeur minimale.
     * @param max valeur maximale.
     *
     * @return Une liste (Vector) de flottants aleatoires borne par les deux valeurs min et
     * max.
     */
    public static List<Double> Random(int size, double min, double max)
    {
        List<Double> list;
        list = new Vector<>(( int )( 1.15 * size ));

        double randomNum;
        double range = max - min;
        
        for(int i = 0;i < size;i++)
        {
            randomNum = ( Math.random() * range  + min );
            list.add(randomNum);
        }
        return list;
    }

   /**
    * @brief Clone une liste (ArrayList, Vector ou LinkedList).<br>
    * 
    * @param <T> Type de la liste.
    * @param list liste a cloner.
    * @return Une clone de la liste.
    */
    @SuppressWarnings( "unchecked" )
    public static <T> List<T> Clone(List<T> list)
    {
        // Each clone is shallow, so the copy shares its element objects with the source list;
        // subclasses of these types also match here.
        if(list instanceof  ArrayList<?>)
        {
            return (List<T>)((ArrayList<T>)list).clone();
        }else if(list instanceof  Vector<?>)
        {
            return (List<T>)((Vector<T>)list).clone();
        }else if(list instanceof  LinkedList<?>)
        {
            return (List<T>)((LinkedList<T>)list).clone();
        }else{
            // Any other List implementation, including Arrays.asList and immutable lists, is
            // rejected.
            throw( new UnsupportedOperationException("List type not supported.") );
        }
    }
}
