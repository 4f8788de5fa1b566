package lists;

import java.util.Iterator;
import java.util.Map;

/**
 * @brief Permet des operations sur des map complexes.
 * 
 * @tparam A La classe A.
 * @tparam B La classe B.
 * 
 */
public class MapOperations<A,B>
{
    
    /**
     * @brief Additionne 2 maps.
     * 
     * @param map La map qui prend le relais.
     * @param maptoadd La map ajoutee.
     * 
     * map=map+maptoadd;
     */
    public void Concatenate(Map<A,B> map,Map<A,B> maptoadd)
    {
         //Permet d'ajouter les entrees
        Map.Entry<A,B> entry;
        
        // Keys present in both maps get the value from maptoadd.
        Iterator<Map.Entry<A,B>> iter=maptoadd.entrySet().iterator();
        
        while(iter.hasNext())
        {
            entry=iter.next();
            // The map itself is modified; if it is the same object as maptoadd, putting an
            // existing key replaces its value without changing the map's structure.
            map.put(entry.getKey(),entry.getValue());
            entry=null;
        }
        iter=null;
    }
}
