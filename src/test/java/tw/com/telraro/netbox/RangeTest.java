/*
 * Checks that the search range stays within 0 to 20, whether it is changed with the plus and minus
 * buttons or with the seek bar.
 */
package tw.com.telraro.netbox;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Search range. */
@RunWith(RobolectricTestRunner.class)
public class RangeTest {

    @Test
    public void plusMinusAndSeekBarSetTheRangeWithinZeroToTwenty() {
        Phone phone = Phone.ready();
        phone.start();

        // One plus press shows 11, so the range starts at 10; two minus presses then give 9.
        phone.click(R.id.imageButton_Range_Increase);
        assertEquals("11", phone.text(R.id.textView_range_value));
        phone.click(R.id.imageButton_Range_Reduce);
        phone.click(R.id.imageButton_Range_Reduce);
        assertEquals("9", phone.text(R.id.textView_range_value));

        ((SeekBar) phone.view(R.id.seekBar_range)).setProgress(20);
        assertEquals("20", phone.text(R.id.textView_range_value));
        // At the top of the range plus leaves 20, and at the bottom minus leaves 0.
        phone.click(R.id.imageButton_Range_Increase);
        assertEquals("20", phone.text(R.id.textView_range_value));

        ((SeekBar) phone.view(R.id.seekBar_range)).setProgress(0);
        phone.click(R.id.imageButton_Range_Reduce);
        assertEquals("0", phone.text(R.id.textView_range_value));
    }
}
