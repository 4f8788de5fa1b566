package lists;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Permet de simuler une stack C++, programme à base de (Array)List.
 * <pre>
 * TiTi::Stack&lt;TiTi::Point&gt; stack=new TiTi::Stack&lt;TiTi::Point&gt;();
 * stack.push( P );
 * stack.push( Pjp1 );
 * stack.push( Pjm1 );
 * Pjp1=stack.Top();
 * stack.pop();
 * Pjm1=stack.Top();
 * stack.pop();
 * 
 * stack=null;Pjm=null;Pjp=null;P=null;
 * </pre>
 * 
 * @tparam E classe des elements de la stack.
 */
public class Stack<E>
{
    /**
     * The top of the stack is the end of the list, so push and pop never shift elements.
     */
    private List<E> stack=null;
    
    /**
     * @brief Initialise la Stack.
     * 
     * @note Utilise des classes (Array)List.
     */
    public Stack()
    {
        // Reserves a capacity of 10000 from the start.
        this(10000);
    }
    
     /**
     * @brief Initialise la Stack.
     * 
     * @note Utilise des classes (Array)List.
     */
    public Stack(int size)
    {
        // A negative size throws IllegalArgumentException.
        stack=new ArrayList<E>(size);
    }
    
    /**
     * @brief Efface la Stack.
     * 
     * @note Permet de vider les (Array)List.
     */
    public void clear()
    {
        stack.clear();
    }
    
     /**
     * @brief Efface la Stack.
     * 
     * @note Permet de vider les (Array)List.(clone of clear)
     */
    public void Clear()
    {
        stack.clear();
    }
     /**
     * @brief Efface la Stack.
     * 
     * @note Permet de vider les (Array)List.(clone of clear)
     */
    public void flush()
    {
        stack.clear();
    }
    
     /**
     * @brief Efface la Stack.
     * 
     * @note Permet de vider les (Array)List.(clone of clear)
     */
    public void Flush()
    {
        stack.clear();
    }
    
    /**
     * @brief Ajoute un objet dans la Stack.
     * 
     * @param objecttopush est l'objet ajouté à la stack.
     */
    public void push(E objecttopush)
    {
        stack.add(objecttopush);
    }
    
    /**
     * @brief Ajoute un objet dans la Stack.(clone of push)
     * 
     * @param objecttopush est l'objet ajouté à la stack.
     */
    public void Push(E objecttopush)
    {
        stack.add(objecttopush);
    }
    
    /**
     * @brief Supprime l'objet au sommet de la Stack.<br>
     * 
     * @note objecttopop=stack.top();<br>
     * stack.pop();<br>
     */
    public void pop()
    {
        // On an empty stack, size()-1 is -1 and remove throws IndexOutOfBoundsException; the same
        // holds for top, peek and toppop.
        stack.remove(stack.size()-1);
    }
    
    
    /**
     * @brief Supprime l'objet au sommet de la Stack.<br>(clone of pop)
     * 
     * @note objecttopop=stack.top();<br>
     * stack.pop();<br>
     */
    public void Pop()
    {
        stack.remove(stack.size()-1);
    }
    
    
    /**
     * @brief Recupere l'objet au sommet de la Stack.<br>
     * 
     * @note objecttopop=stack.top();<br>
     * stack.pop();<br>
     * 
     * @return le dernier objet ajoute a la Stack.
     */
    public E top()
    {
        return stack.get(stack.size()-1);
    }
    
    /**
     * @brief Recupere l'objet au sommet de la Stack.<br>(clone of top)
     * 
     * @note objecttopop=stack.top();<br>
     * stack.pop();<br>
     * 
     * @return le dernier objet ajoute a la Stack.
     */
    public E Top()
    {
        return stack.get(stack.size()-1);
    }
    
    /**
     * @brief Recupere l'objet au sommet de la Stack.<br>(clone of top)
     * 
     * @note objecttopop=stack.top();<br>
     * stack.pop();<br>
     * 
     * @return le dernier objet ajoute a la Stack.
     */
    public E peek()
    {
        return stack.get(stack.size()-1);
    }
    
    /**
     * @brief Recupere l'objet au sommet de la Stack.<br>(clone of “top”)
     * 
     * @note objecttopop=stack.top();<br>
     * stack.pop();<br>
     * 
     * @return le dernier objet ajoute a la Stack.
     */
    public E Peek()
    {
        return stack.get(stack.size()-1);
    }
    
    /**
     * @brief Recupere et supprime l'objet au sommet de la Stack.<br>
     * 
     * @return le dernier objet ajoute a la Stack.
     */
    public E toppop()
    {
        // Reads the top before removing it; ArrayList.remove(int) would also return it.
        E e;e=stack.get(stack.size()-1);stack.remove(stack.size()-1);return e;
    }
    
    /**
     * @brief Recupere et supprime l'objet au sommet de la Stack.<br>(clone of “toppop”)
     * 
     * @return le dernier objet ajoute a la Stack.
     */
    public E TopPop()
    {
        E e;e=stack.get(stack.size()-1);stack.remove(stack.size()-1);return e;
    }
    
    /**
     * @brief Informe si la Stack est vide. 
     * 
     * @return true si la Stack est vide.
     */
    public boolean empty()
    {
        return stack.isEmpty();
    }
    
     /**
     * @brief Informe si la Stack est vide.(clone of empty()) 
     * 
     * @return true si la Stack est vide.
     */
    public boolean Empty()
    {
        return stack.isEmpty();
    }
    /**
     * @brief Informe si la Stack est vide.(clone of empty()) 
     * 
     * @return true si la Stack est vide.
     */
    public boolean isEmpty()
    {
        return stack.isEmpty();
    }
    
    /**
     * @brief Donne le nombre d'element dans la Stack. 
     * 
     * @return Le nombre d'objets dans la Stack.
     */
    public int size()
    {
        return stack.size();
    }
    
    /**
     * @brief Donne le nombre d'element dans la Stack. (clone of size())
     * 
     * @return Le nombre d'objets dans la Stack.
     */
    public int Size()
    {
        return stack.size();
    }
    
    public List<E> get()
    {
        // Returns the internal list itself, so changes made through it change the stack.
        return stack;
    }
    
    public E get(int index)
    {
        return stack.get(index);
    }
}
