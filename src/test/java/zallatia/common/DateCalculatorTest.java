package zallatia.common;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateCalculatorTest {

    private final TimeZone _zone = TimeZone.getDefault();
    private final DateTimeZone _jodaZone = DateTimeZone.getDefault();

    @Before
    public void usePolishTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Warsaw"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(_zone);
        DateTimeZone.setDefault(_jodaZone);
    }

    @Test
    public void dateArithmeticRollsOverMonthsAndKeepsLastDay() {
        Date date = new Date(2024, 1, 31, 10, 15);
        date.addDays(1);
        assertEquals("2024-02-01 10:15", text(date));

        Date monthEnd = new Date(2024, 1, 31);
        monthEnd.addMonths(1);
        assertEquals("2024-02-29 00:00", text(monthEnd));
        assertEquals(29, monthEnd.getLastDayOfMonth());
        assertEquals(4, monthEnd.getDayOfWeek());
    }

    @Test
    public void daySpansCountBothEndsAcrossTheClockChange() {
        Date start = new Date(2024, 3, 30, 22, 0);
        Date end = new Date(2024, 4, 1, 6, 0);

        assertEquals(3, DateCalculator.getDiffBetweenDates(start, end, DateCalculator.DiffType.Days));
        assertEquals(2, DateCalculator.getDiffBetweenDays(start, end));
        assertEquals(-2, DateCalculator.getDiffBetweenDays(end, start));
        assertEquals(61, DateCalculator.getDiffBetweenDates(new Date(2024, 5, 6, 9, 0), new Date(2024, 5, 6, 10, 0), DateCalculator.DiffType.Minutes));
    }

    @Test
    public void movingAnActivityKeepsItsTimeAndLength() {
        Date from = new Date(2024, 5, 6, 9, 0);
        Date to = new Date(2024, 5, 6, 10, 30);
        Date target = new Date(2024, 5, 3, 12, 0);

        Date movedStart = DateCalculator.moveDate(from, from, target);
        assertEquals("2024-05-03 09:00", text(movedStart));
        assertEquals("2024-05-03 10:30", text(DateCalculator.moveWithoutEndDate(from, to, movedStart)));
    }

    @Test
    public void monthViewRowsFollowMondayFirstWeeks() {
        assertEquals(6, DateCalculator.getVisibleMonthWeeksCount(2024, 9));
        assertEquals(4, DateCalculator.getVisibleMonthWeeksCount(2021, 2));
        assertEquals(5, DateCalculator.getVisibleMonthWeeksCount(2024, 5));
    }

    private static String text(Date date) {
        return String.format("%04d-%02d-%02d %02d:%02d", date.getYear(), date.getMonth(), date.getDayOfMonth(), date.getHours(), date.getMinutes());
    }
}
