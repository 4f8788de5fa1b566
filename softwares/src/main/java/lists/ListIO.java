package lists;

import java.util.List;

/**
 * Lists in the standard output, in the format of arrays.ArrayIO.Display: the elements on one line,
 * separated by the separator, strings between quotes.
 */
public class ListIO
{
    static public void Display(List<?> list, String name, String Separator)
    {
        // The name and a colon come first, then the separator, all on the same line as the
        // elements.
        System.out.print(name + ":" + Separator);
        Display(list, Separator);
    }

    static public void Display(List<?> list, String Separator)
    {
        if (list == null)
        {
            System.out.println("null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
        {
            if (0 < i) sb.append(Separator);
            Object o = list.get(i);
            // A null element is not a String, so it prints as null without quotes.
            if (o instanceof String) sb.append('"').append(o).append('"');
            else sb.append(o);
        }
        System.out.println(sb);
    }
}
