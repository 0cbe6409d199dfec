/*
 * Opens the information tab of MainTab against the test server and waits until the list has its
 * first ten rows and the headline carousel has text. Tests then check the feed, loading of a
 * further page, opening an article from a row or from the headline, and the carousel timer.
 * controller, main and list are shared fields set in openInfoTab before each test. The carousel
 * test replaces main with a recreated activity.
 */
package com.fentalia.meikangpatient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.activity.InfoNcdActivity;
import com.fentalia.meikangpatient.activity.MainTab;
import com.fentalia.meikangpatient.widget.ZrcListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Health information, from MainTab's information tab: the feed, loading more, opening an article. */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
    private ActivityController<MainTab> controller;
    private MainTab main;
    private ZrcListView list;

    @Before
    public void openInfoTab() throws Exception {
        // Starts the test server the feed loads from; the returned object is not needed here.
        TestSupport.server();
        controller = Robolectric.buildActivity(MainTab.class).setup();
        main = controller.get();
        main.findViewById(R.id.main_tab_info).performClick();
        // The lambda assigns list as it checks, so the field is set once the wait ends. The page
        // holds ten rows before the second page is asked for.
        TestSupport.waitFor(() -> (list = (ZrcListView) main.findViewById(R.id.info_list2)) != null
                && list.getCount() == 10 && ((TextView) main.findViewById(R.id.tvTest2)).length() > 0);
    }

    private String rowTitle(int position) {
        // getChildAt takes an index among the visible rows, so the adapter position is shifted by
        // the first visible one. For example, position 12 with row 3 first is child 9.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.info_item_title))
                .getText().toString();
    }

    @Test
    public void feedShowsHeadlinesAndFirstPageWithImages() throws Exception {
        // The loading dialog shown while the feed loads must be closed by now.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("每天喝多少水才合适", rowTitle(0));
        assertEquals("2017-03-05 09:00:00",
                ((TextView) list.getChildAt(0).findViewById(R.id.info_item_time)).getText().toString());
        // Row images load after the text, so the test waits for the drawable.
        TestSupport.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.info_item_image)).getDrawable() != null);

        TextView headline = (TextView) main.findViewById(R.id.tvTest2);
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.dot2);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager2);
        assertEquals(3, pager.getAdapter().getCount());
        // One dot per headline page.
        assertEquals(3, dots.getChildCount());
        String first = headline.getText().toString();
        // The dot of the current page is the enabled one.
        assertTrue(dots.getChildAt(pager.getCurrentItem()).isEnabled());
        // Advancing the main looper by three seconds lets the carousel move on, so the headline
        // text changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(first, headline.getText().toString());
        assertTrue(dots.getChildAt(pager.getCurrentItem()).isEnabled());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Selecting the last of the ten rows makes the list fetch the next page, which brings the
        // count to 13.
        list.setSelection(9);
        TestSupport.waitFor(() -> list.getCount() == 13);
        list.setSelection(12);
        // Waits until the new last row is laid out, since rowTitle reads a visible child.
        TestSupport.waitFor(() -> list.getLastVisiblePosition() == 12);
        assertEquals("久坐族的颈椎保健操", rowTitle(12));
    }

    @Test
    public void rowAndHeadlineOpenTheArticle() throws Exception {
        View row = list.getChildAt(1);
        // Clicks the second row, position 1, whose article is checked below.
        list.performItemClick(row, 1, 1);
        final InfoNcdActivity article = TestSupport.follow(main, InfoNcdActivity.class);
        assertEquals("正确测量血压的五个要点", ((TextView) article.findViewById(R.id.info_title)).getText().toString());
        assertEquals("社区卫生服务中心", ((TextView) article.findViewById(R.id.info_author)).getText().toString());
        assertEquals("2017-03-06 09:00:00", ((TextView) article.findViewById(R.id.info_time)).getText().toString());
        assertTrue(((TextView) article.findViewById(R.id.info_content)).getText().toString().startsWith("测量前静坐五分钟"));
        TestSupport.waitFor(() -> ((ImageView) article.findViewById(R.id.info_image)).getDrawable() != null);

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager2);
        String headline = ((TextView) main.findViewById(R.id.tvTest2)).getText().toString();
        // the page shown (Robolectric draws nothing, so the pager's smooth scroll never moves it)
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child at the current page's offset is the page actually shown; the pager's
            // children are not in page order.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                pager.getChildAt(i).performClick();
            }
        }
        // The article opened from the headline has the same title as the headline text shown
        // before the click.
        assertEquals(headline, ((TextView) TestSupport.follow(main, InfoNcdActivity.class).findViewById(R.id.info_title)).getText().toString());
    }

    @Test
    public void carouselStopsWithItsViewAndRunsInTheNewOne() throws Exception {
        ViewPager old = (ViewPager) main.findViewById(R.id.viewpager2);
        // Recreating the activity makes a new pager and headline; the old pager is kept to show
        // that its timer stopped.
        main = controller.recreate().get();
        TextView headline = (TextView) main.findViewById(R.id.tvTest2);
        TestSupport.waitFor(() -> headline.length() > 0);
        int oldPage = old.getCurrentItem();
        String first = headline.getText().toString();
        // Six seconds covers at least one carousel step. The new headline must change while the
        // old pager stays on its page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(oldPage, old.getCurrentItem());
        assertNotEquals(first, headline.getText().toString());
    }
}
