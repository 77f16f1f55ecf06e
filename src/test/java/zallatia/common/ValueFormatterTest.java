package zallatia.common;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class ValueFormatterTest {

    /**
     * ValueFormatter keeps the first words formatter it builds, so each test starts without one.
     */
    @Before
    public void forgetWordsFormatter() throws Exception {
        Field field = ValueFormatter.class.getDeclaredField("_toWordsFormatter");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void spellsAmountInPolish() {
        assertEquals("tysiąc dwieście trzydzieści cztery złote pięćdziesiąt sześć groszy",
                ValueFormatter.formatNumberValue(new BigDecimal("1234.56"), "TW"));
        assertEquals("dwa miliony pięćset tysięcy dwanaście złotych jeden grosz",
                ValueFormatter.formatNumberValue(new BigDecimal("2500012.01"), "TW#PL"));
        assertEquals("jeden złoty zero groszy", ValueFormatter.formatNumberValue(new BigDecimal("1"), "TW"));
    }

    @Test
    public void spellsAmountInRomanian() {
        assertEquals("doi lei \u0219i cincizeci bani", ValueFormatter.formatNumberValue(new BigDecimal("2.5"), "TW#RO"));
    }
}
