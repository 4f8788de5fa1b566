package lists;

import java.util.Arrays;
import java.util.List;

/**
 * @brief Permet de Faciliter l'ecriture et la comprehension des listes.
 * 
 * @tparam E la class de reference des objets.
 */
public class ListOperations<E>
{
    
    /**
     * @brief Permet d'ajouter des elements à une liste.
     * 
     * @param list une liste quelconque.
     * @param elements les elements quelconques.
     */
    public void Add(List<E> list, E...elements)
    {
        // A null varargs array makes Arrays.asList throw.
        list.addAll(Arrays.asList(elements));
    }
}
