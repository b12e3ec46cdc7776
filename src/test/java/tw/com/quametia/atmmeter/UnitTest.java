/*
 * Tests Unit.getValue, which turns a reading in Pa into display text for a unit and a meter model.
 * Model 1 truncates toward zero to one decimal and returns ERROR past its range. Model 2 uses four
 * decimals in psi and returns ERROR1 or ERROR2 for values below or above its range. NaN, or a
 * model other than 1 and 2, returns ERROR.
 */
package tw.com.quametia.atmmeter;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class UnitTest {

    @Test
    public void model1TruncatesTowardZeroWithinItsDisplayRange() {
        // 1239 Pa is 12.39 mbar, truncated to "12.3" rather than rounded; -4 Pa is -0.04 mbar,
        // which gives "0.0" with no minus sign.
        assertEquals("12.3", Unit.getValue(Unit.MBAR, 1, 1239f));
        assertEquals("-12.3", Unit.getValue(Unit.MBAR, 1, -1239f));
        assertEquals("0.0", Unit.getValue(Unit.MBAR, 1, -4f));
        // 13799 Pa (137.99 mbar) still shows as 137.9, but 13810 Pa (138.1 mbar) is past model 1's
        // range.
        assertEquals("137.9", Unit.getValue(Unit.MBAR, 1, 13799f));
        assertEquals("ERROR", Unit.getValue(Unit.MBAR, 1, 13810f));
        assertEquals("ERROR", Unit.getValue(Unit.MBAR, 1, Float.NaN));
        // With the unit "pa", model 1 gives ERROR and model 2 gives ERROR1.
        assertEquals("ERROR", Unit.getValue("pa", 1, 100f));
    }

    @Test
    public void model2FlagsReadingsPastEitherEnd() {
        assertEquals("0.0000", Unit.getValue(Unit.PSI, 2, -0.5f));
        // 6894.76 Pa is about one psi, so it shows as "1.0000".
        assertEquals("1.0000", Unit.getValue(Unit.PSI, 2, 6894.76f));
        assertEquals("ERROR1", Unit.getValue(Unit.PSI, 2, -35000f));
        assertEquals("ERROR2", Unit.getValue(Unit.PSI, 2, 35000f));
        assertEquals("ERROR", Unit.getValue(Unit.PSI, 2, Float.NaN));
        assertEquals("ERROR1", Unit.getValue("pa", 2, 100f));
        assertEquals("ERROR", Unit.getValue(Unit.PSI, 0, 100f));
    }

    @Test
    public void aLocaleWithADecimalCommaStillGivesAPoint() {
        // Germany's locale uses a decimal comma. The default locale is restored in finally so
        // other tests keep their own.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("12.3", Unit.getValue(Unit.MBAR, 1, 1239f));
            assertEquals("1.0000", Unit.getValue(Unit.PSI, 2, 6894.76f));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
