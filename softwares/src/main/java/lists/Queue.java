package lists;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * @brief Permet de simuler une queue C++, programme à base de LinkedList.
 * <pre>
 * TiTi::Queue&lt;TiTi::Point&gt; queue=new TiTi::Queue&lt;TiTi::Point&gt;();
 * queue.push( P );
 * queue.push( Pjp1 );
 * queue.push( Pjm1 );
 * Pjp1=queue.Front();
 * queue.pop();
 * Pjm1=queue.Front();
 * queue.pop();
 * 
 * queue=null;Pjm=null;Pjp=null;P=null;
 * </pre>
 * 
 * @tparam E classe des elements de la queue.
 */
public class Queue<E>
{
   /**
    * LinkedList makes removal from the head constant time, which pop and frontpop rely on.
    */
   private List<E> queue;
    
    /**
     * @brief Initialise la Queue.
     * 
     * @note Utilise des classes LinkedList.
     */
    public Queue()
    {
        queue=new LinkedList<E>();
    }
    /**
     * @brief Efface la Queue.
     * 
     * @note Permet de vider les LinkedList.
     */
    public void clear()
    {
        queue.clear();
    }
    
     /**
     * @brief Efface la Queue.
     * 
     * @note Permet de vider les LinkedList.(clone of clear)
     */
    public void Clear()
    {
        queue.clear();
    }
     /**
     * @brief Efface la Queue.
     * 
     * @note Permet de vider les LinkedList.(clone of clear)
     */
    public void flush()
    {
        queue.clear();
    }
    
     /**
     * @brief Efface la Queue.
     * 
     * @note Permet de vider les LinkedList.(clone of clear)
     */
    public void Flush()
    {
        queue.clear();
    }
    
    /**
     * @brief Ajoute un objet dans la queue.
     * 
     * @param objecttopush est l'objet ajouté à la queue.
     */
    public void push(E objecttopush)
    {
        queue.add(objecttopush);
    }
    
    /**
     * @brief Ajoute un objet dans la queue.(clone of push)
     * 
     * @param objecttopush est l'objet ajouté à la queue.
     */
    public void Push(E objecttopush)
    {
        queue.add(objecttopush);
    }
    
    /**
     * @brief Supprime le premier objet de la queue.<br>
     * 
     * @note objecttopop=queue.first();<br>
     * queue.pop();<br>
     */
    public void pop()
    {
        // On an empty queue this throws IndexOutOfBoundsException; the same applies to front,
        // first and frontpop.
        queue.remove(0);
    }
    
    
    /**
     * @brief Supprime le premier objet de la queue.<br>(clone of pop)
     * 
     * @note objecttopop=queue.first();<br>
     * queue.pop();<br>
     */
    public void Pop()
    {
        queue.remove(0);
    }
    
    
    /**
     * @brief Recupere le premier objet de la queue.<br>
     * 
     * @note objecttopop=queue.first();<br>
     * queue.pop();<br>
     * 
     * @return l'objet de la queue located at 0.
     */
    public E front()
    {
        return queue.get(0);
    }
    
    /**
     * @brief Recupere le premier objet de la queue.<br>(clone of front)
     * 
     * @note objecttopop=queue.first();<br>
     * queue.pop();<br>
     * 
     * @return l'objet de la queue located at 0.
     */
    public E Front()
    {
        return queue.get(0);
    }
    
    /**
     * @brief Recupere et supprime le premier objet de la queue.<br>
     * 
     * @return l'objet de la queue located at 0.
     */
    public E frontpop()
    {
        // Returns and removes the head in one call, the same as front followed by pop.
        return queue.remove(0);
    }
    
    /**
     * @brief Recupere et supprime le premier objet de la queue.<br>(clone of frontpop)
     * 
     * @return l'objet de la queue located at 0.
     */
    public E FrontPop()
    {
        return queue.remove(0);
    }
    
    /**
     * @brief Recupere le premier objet de la queue.<br>(clone of front)
     * 
     * @note objecttopop=queue.first();<br>
     * queue.pop();<br>
     * 
     * @return l'objet de la queue located at 0.
     */
    public E first()
    {
        return queue.get(0);
    }
    
    /**
     * @brief Recupere le premier objet de la queue.<br>(clone of front)
     * 
     * @note objecttopop=queue.first();<br>
     * queue.pop();<br>
     * 
     * @return l'objet de la queue located at 0.
     */
    public E First()
    {
        return queue.get(0);
    }
    
    /**
     * @brief Informe si la queue est vide. 
     * 
     * @return true si la queue est vide.
     */
    public boolean empty()
    {
        return queue.isEmpty();
    }
    
     /**
     * @brief Informe si la queue est vide.(clone of empty()) 
     * 
     * @return true si la queue est vide.
     */
    public boolean Empty()
    {
        return queue.isEmpty();
    }
    /**
     * @brief Informe si la queue est vide.(clone of empty()) 
     * 
     * @return true si la queue est vide.
     */
    public boolean isEmpty()
    {
        return queue.isEmpty();
    }
    
    /**
     * @brief Donne le nombre d'element dans la queue. 
     * 
     * @return Le nombre d'objets dans la queue.
     */
    public int size()
    {
        return queue.size();
    }
    
    /**
     * @brief Donne le nombre d'element dans la queue. (clone of size())
     * 
     * @return Le nombre d'objets dans la queue.
     */
    public int Size()
    {
        return queue.size();
    }
    
    public E get(int position)
    {
        return queue.get(position);
    }
    
    public List<E> get()
    {
        // Returns the internal list itself, so changes made through it change the queue.
        return queue;
    }
    
    /**
     * @brief Construit un iterateur de la queue. 
     * 
     * @return Un iterateur de la queue.
     * 
     * @note Permet de naviguer dans la queue.<br>
     * Ce n'est pas autorise d'ajouter quelque chose a la queue
     * pendant qu'on utilise un iterateur.
     */
    public Iterator<E> Interator()
    {
        // Changing the queue while iterating, other than through this iterator, makes the iterator
        // throw ConcurrentModificationException.
        return queue.iterator();
    }
}
