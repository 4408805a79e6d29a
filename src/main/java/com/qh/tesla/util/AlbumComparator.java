/*
 * Orders AlbumXMedias items by year-month string, then by gift value, then by id, all ascending.
 */
package com.qh.tesla.util;

import com.qh.tesla.bean.AlbumXMedias;

import java.util.Comparator;

public class AlbumComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        // The Comparator is raw, so any argument that is not an AlbumXMedias throws
        // ClassCastException here.
        AlbumXMedias album1= (AlbumXMedias) o1;
        AlbumXMedias album2= (AlbumXMedias) o2;
        return compareAlbums(album1,album2);
    }

    public int compareAlbums(AlbumXMedias albumMedias1, AlbumXMedias albumMedias2)
    {
        String yearsMonth1 = albumMedias1.getYearsMonth();
        String yearsMonth2 = albumMedias2.getYearsMonth();
        int id1 = albumMedias1.getId();
        int id2 = albumMedias2.getId();
        int gift1 = albumMedias1.getGift();
        int gift2 = albumMedias2.getGift();

        // A null year-month on the first album throws NullPointerException.
        if (yearsMonth1.equals(yearsMonth2))
        {
            if (gift1 < gift2)
                return -1;
            if (gift1 > gift2)
                return 1;
            if(gift1 == gift2)
            {
                if (id1 < id2)
                    return -1;
                else if(id1 > id2)
                    return 1;
                else
                    return 0;
            }
            return 0;
        }
        else
        {
            // Uses plain string order. Year-month keys sort by date only while they share one
            // fixed-width format: "201905" comes before "201911".
            return yearsMonth1.compareTo(yearsMonth2);
        }
    }
}
