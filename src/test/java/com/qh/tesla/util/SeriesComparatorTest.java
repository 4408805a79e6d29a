package com.qh.tesla.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Age editions sort by month of age, so the last one is the oldest age the family holds. */
public class SeriesComparatorTest {

    @Test
    public void ageEditionsSortByMonthNotByText() {
        List<String> series = new ArrayList<>(Arrays.asList("月龄版12月龄", "月龄版35月龄", "月龄版7月龄", "月龄版9月龄"));
        Collections.sort(series, new SeriesComparator());
        assertEquals(Arrays.asList("月龄版7月龄", "月龄版9月龄", "月龄版12月龄", "月龄版35月龄"), series);
    }

    @Test
    public void unknownNamesSortBeforeTheAges() {
        assertEquals(-1, new SeriesComparator().compare("幼幼版", "月龄版7月龄"));
        assertEquals(1, new SeriesComparator().compare("月龄版7月龄", "幼幼版"));
        assertEquals(0, new SeriesComparator().compare("幼幼版", "启蒙版"));
    }
}
