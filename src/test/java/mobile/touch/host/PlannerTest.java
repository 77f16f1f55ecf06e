package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.List;

import zallatia.controls.planner.PlannerPeriodViewType;
import zallatia.controls.planner.PlannerView;
import zallatia.data.DataRow;

/**
 * The planner with RAO visit suggestions (issue 16, G5), from the dashboard's 'Planer' button.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlannerTest extends AreaTest {

    private static PlannerView planner(View view) {
        if (view instanceof PlannerView) {
            return (PlannerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PlannerView found = planner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private PlannerView planner() {
        return planner(_host.top().getWindow().getDecorView());
    }

    /** Each customer row of the planner as 'name|suggestion' (WithSuggestion: 1 open, 2 fulfilled by no visit of the user). */
    private List<String> suggestions() throws Exception {
        List<String> result = new ArrayList<>();
        for (DataRow row : planner().getDataSource().getDataRowCollection()) {
            result.add(row.getValueAsString("Name") + "|" + row.getValueAsInt("WithSuggestion"));
        }
        return result;
    }

    @Test
    public void g5ShowsTheSuggestionsDailyWeeklyAndMonthly() throws Exception {
        _host.command("click Planer");
        assertTrue(_host.until("Sklep Pod Lipami", 10));
        assertEquals(PlannerPeriodViewType.Daily, planner().getPlannerPeriodViewType());
        assertEquals(List.of("Delikatesy Malwa|1", "Piekarnia Kłos|2", "Sklep Pod Lipami|1"), suggestions());

        _host.command("tap 265 97");
        assertEquals(PlannerPeriodViewType.Weekly, planner().getPlannerPeriodViewType());
        _host.command("tap 647 97");
        assertEquals(PlannerPeriodViewType.Monthly, planner().getPlannerPeriodViewType());
        assertEquals(List.of("Delikatesy Malwa|1", "Piekarnia Kłos|2", "Sklep Pod Lipami|1"), suggestions());
        _host.command("back");
    }
}
