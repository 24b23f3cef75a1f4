package app.image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs2.PageSize;

@RunWith(RobolectricTestRunner.class)
public class SampleSizeCalculatorTest {
    private final SampleSizeCalculator calculator = new SampleSizeCalculator();

    private int sample(FitMode mode, int inW, int inH, int outW, int outH, int viewMode) {
        return calculator.computeSampleSize(mode, new PageSize(inW, inH), new PageSize(outW, outH), viewMode);
    }

    @Test
    public void aLargePageIsSampledDownToTheView() {
        assertEquals(4, sample(FitMode.FIT_BOTH, 4000, 6000, 1000, 1500, 0));
        // Fit width samples by the width alone.
        assertEquals(2, sample(FitMode.FIT_WIDTH, 2400, 9000, 1080, 1920, 0));
    }

    @Test
    public void aSpreadInTwoPageModeIsMeasuredByItsHalf() {
        // A landscape spread in a portrait view takes the mean of the two ratios (8 and 4), even.
        assertEquals(6, sample(FitMode.FIT_BOTH, 8000, 6000, 1000, 1500, 0));
        // Shown a page at a time, only its 4000x6000 half is fitted.
        assertEquals(4, sample(FitMode.FIT_BOTH, 8000, 6000, 1000, 1500, 1));
    }

    @Test
    public void anImageWiderThanABitmapCanBeIsSampledUntilItFitsTheTextureLimit() {
        // 40000 px wide: crop sampling alone would keep 1, the 2048 px limit needs 20.
        assertEquals(20, sample(FitMode.FIT_BOTH, 40000, 1000, 1000, 1000, 0));
    }
}
