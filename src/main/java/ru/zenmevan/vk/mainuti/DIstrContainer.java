/*
 * A list of DIstr items that can be built from alternating string and integer arguments, with a
 * linear lookup by Data.
 */
package ru.zenmevan.vk.mainuti;

public class DIstrContainer extends PSContainer<DIstr>
{
    public DIstrContainer(String str, int l, Object... arr)
    {
        // The capacity covers the first item plus the arguments, which is about twice the number
        // of pairs that follow.
        super(arr.length + 1);
        AddMultiple(str, l, arr);
    }

    public DIstrContainer(DIstr... list){
        super(list);
    }

    public DIstr Add(String str, int l)
    {
        DIstr di = new DIstr(str, l);
        add(di);
        return di;
    }

    // arr holds (String, Integer) pairs
    public void AddMultiple(String str, int l, Object... arr)
    {
        Add(str, l);
        // A trailing unpaired argument is ignored, so 5 arguments give 2 items. An argument of the
        // wrong type throws ClassCastException.
        for(int i = 0; i < arr.length/2; i++){
            String st = (String)arr[i*2];
            int    d  = (Integer) arr[i*2 + 1];
            add(new DIstr(st, d));
        }
    }

    /**
     * Returns the first item whose Data matches, or null.
     */
    public DIstr FindByData(int l)
    {
        for(DIstr di : this )
            if( di.Data == l )
                return di;
        return null;
    }
}
