/*
 * Opens the two achartengine boards and inspects the GraphicalView each one places first in its
 * container. The member board, reached from Manage_user's first row, draws two cubic series. The
 * steps board draws bars against a target series and closes from its slide button. Every expected
 * number is read from the chart's dataset and renderer; the test stores no readings for these
 * charts.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two graph boards open with their series. */
@RunWith(RobolectricTestRunner.class)
public class GraphBoardTest {

    @Test
    public void aMembersRowOpensTheTwoLineBoard() throws Exception {
        Ui.createAccount("Gina", "gina@example.com", "Secret12");
        Activity dashboard = Ui.logIn("gina@example.com", "Secret12");
        Activity manage = AppStart.start(new Intent(dashboard, Manage_user.class));
        // Clicking the first row makes Manage_user start the board. That recorded intent is then
        // used to build the board activity.
        shadowOf((ListView) manage.findViewById(R.id.list_users)).performItemClick(0);

        Activity board = AppStart.start(shadowOf(manage).getNextStartedActivity());
        assertTrue(board instanceof User_graphboard1);
        GraphicalView chart = (GraphicalView) ((LinearLayout) board.findViewById(R.id.chart_container1)).getChildAt(0);
        assertArrayEquals(new String[] {"Cubic", "Cubic"}, chart.getTypes());
        assertEquals(2, chart.getDataset().getSeriesCount());
        // Series 1 holds seven points. The first y of series 0 is 30.3 and the y axis tops out at
        // 33.
        assertEquals(7, chart.getDataset().getSeriesAt(1).getItemCount());
        assertEquals(30.3, chart.getDataset().getSeriesAt(0).getY(0), 0);
        assertEquals(33, chart.getRenderer().getYAxisMax(), 0);
    }

    /** Started with the intent the activity monitor's goal ring sends. */
    @Test
    public void theStepsBoardShowsTheWeekAgainstTheTarget() throws Exception {
        // A bare intent with no extras is enough to build this board.
        Activity board = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), User_GraphBoard.class));
        GraphicalView chart = (GraphicalView) ((ViewFlipper) board.findViewById(R.id.viewFlipper)).getChildAt(0);
        XYSeries steps = chart.getDataset().getSeriesAt(0);
        assertEquals("Sales", steps.getTitle());
        assertEquals("Bar", chart.getTypes()[0]);
        // The fourth steps bar is 8 and the seventh target point is 4. The renderer labels x
        // position 1.0 as "Mon".
        assertEquals(8, steps.getY(3), 0);
        assertEquals("Target", chart.getDataset().getSeriesAt(1).getTitle());
        assertEquals(4, chart.getDataset().getSeriesAt(1).getY(6), 0);
        assertEquals("Mon", chart.getRenderer().getXTextLabels().get(1.0));

        // The slide button finishes the board.
        board.findViewById(R.id.slide_btn).performClick();
        assertTrue(board.isFinishing());
    }
}
