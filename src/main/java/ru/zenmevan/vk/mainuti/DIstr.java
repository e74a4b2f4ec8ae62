/*
 * Pairs a display string with an int. Items sort by string and then by Data, and equality checks
 * both fields, so it agrees with the ordering.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.MainUti.*;

public class DIstr implements Comparable<DIstr>
{
    public String string;
    public int Data;

    @Override public int compareTo(DIstr other)
    {
        // A null item sorts before every item.
        if( other == null )
            return 1;
        int sc = string.compareTo(other.string);
        if( sc != 0 )
            return sc;
        return Data - other.Data;
    }

    @Override public boolean equals(Object obj)
    {
        return	obj instanceof DIstr		&&
                string.equals(((DIstr) obj).string)	&&
                Data == ((DIstr)obj).Data;
    }

    public DIstr(String str){
        string = str;
    }

    public DIstr(String str, int l)
    {
        string = str;
        Data = l;
    }

    @Override public String toString(){
        // Data is printed through IntToDecBin, followed by the quoted string.
        return fsstr("%s, \"%s\"", IntToDecBin(Data), string);
    }
}
