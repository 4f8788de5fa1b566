/*
 * Converts between String arrays and String lists. Each conversion has a version that fills a list
 * or array given by the caller and a version that allocates one and delegates to it, so both give
 * the same contents.
 */
package lists;

import java.util.ArrayList;
import java.util.List;

public class ListConverter
{
    // Array to list.
    
    static public List<String> ArrayToList(String inarray[])
    {
        // Initial capacity is an eighth of the array length, but at least 1: an array of 20 gives
        // 2, and the list grows as elements are added.
        List<String> list=new ArrayList<String>( Math.max(1,inarray.length>>3) );
        ListConverter.ArrayToList(inarray,list);
        return list;
    }
    // Array to list.
    
    static public void ArrayToList(String inarray[],List<String> list)
    {
        // Any earlier content of the caller's list is discarded, not appended to.
        list.clear();
        for(int i=0;i<inarray.length;i++)
        {
            // A null array element throws NullPointerException here.
            list.add(inarray[i].substring(0));
        }
    }
    
    
    
     // Array to list.
    static public List<String> ArrayToListWithoutReccurrence(String inarray[])
    {
        List<String> list=new ArrayList<String>( Math.max(1,inarray.length>>3) );
        ListConverter.ArrayToListWithoutReccurrence(inarray,list);
        return list;
    }
         // Array to list.
    static public void ArrayToListWithoutReccurrence(String inarray[],List<String> list)
    {
        list.clear();
        for(int i=0;i<inarray.length;i++)
        {
            // An element is added only when ListTools.isInList reports it absent from what was
            // built so far.
            if(!ListTools.isInList(list,inarray[i]))
            {
                list.add(inarray[i].substring(0));
            }
        }
    }
    
    
    
    // list to array.
    static public String[] ListToArray(List<String> in)
    {
        String result[]=new String[in.size()];
        ListConverter.ListToArray(in,result);
        return result;
    }
     // list to array.
    static public void ListToArray(List<String> in,String result[])
    {
        // Sizes are checked before anything is written, so a rejected array is left untouched.
        if(in.size()!=result.length) throw(new IllegalArgumentException("list.size() != array.length"));
        for(int i=0;i<result.length;i++)
        {
            result[i]=in.get(i).substring(0);
        }
    }
    
    
    
    
}
