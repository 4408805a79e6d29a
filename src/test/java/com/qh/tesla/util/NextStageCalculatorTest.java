/*
 * Each case passes an edition name and a yyyyMM month and expects the next stage's edition and
 * month joined by one comma; it runs under Robolectric.
 */
package com.qh.tesla.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The expired-trial rule: which edition and month come after the last one bought. */
@RunWith(RobolectricTestRunner.class)
public class NextStageCalculatorTest {

    @Test
    public void monthEditionsStepOneMonthAndEndInTheFirstNamedEdition() {
        assertEquals("月龄版13月龄,201904", NextStageCalculator.getNextStage("月龄版12月龄", "201903"));
        assertEquals("幼幼版,201909", NextStageCalculator.getNextStage("月龄版30月龄", "201908"));
        // 35 months in December jumps to the next September, 202009, not to 202001.
        assertEquals("幼幼版,202009", NextStageCalculator.getNextStage("月龄版35月龄", "201912"));
    }

    @Test
    public void namedEditionsAdvanceOnlyInAugust() {
        assertEquals("快乐版,201909", NextStageCalculator.getNextStage("幼幼版", "201908"));
        assertEquals("快乐版,201906", NextStageCalculator.getNextStage("快乐版", "201905"));
        // Advancing past 星空版 gives both parts empty, so the result is just the comma.
        assertEquals(",", NextStageCalculator.getNextStage("星空版", "201908"));
    }
}
