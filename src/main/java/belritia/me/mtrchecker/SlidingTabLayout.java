/*
 * Builds a row of TextView tabs from a ViewPager's adapter, one per page, and paints a bar under
 * the tab of the pager's current page. setViewPager creates the tabs and registers a page listener
 * that only invalidates this layout, so onDraw works out the bar's position again from
 * getCurrentItem. distributeEvenly is read only while tabs are built, so setDistributeEvenly must
 * come before setViewPager. The colorizer is read at each draw, so no bar appears until one is
 * set.
 */
package belritia.me.mtrchecker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager. A tap on a tab selects its page, and the
 * selected page's tab is underlined in the colorizer's colour.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    private final Paint indicatorPaint = new Paint();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; clearing the flag lets onDraw paint the indicator
        // bar.
        setWillNotDraw(false);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Clearing first means a second call replaces the tabs rather than appending a second set.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp converted to pixels and truncated; at density 2.0 this is 24 px on every side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTextColor(Color.WHITE);
            // Each listener captures its own copy of the index, so tab i always selects page i.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // When distributed evenly, width 0 with weight 1 splits the row equally; with four
            // tabs each gets a quarter. Otherwise each tab is as wide as its title plus padding.
            addView(tab, distributeEvenly ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The bar's position is taken from the pager at draw time, so a repaint is all a
                // page change needs.
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until both the pager and the colorizer are set.
        if (viewPager == null || tabColorizer == null) return;
        int position = viewPager.getCurrentItem();
        // Tab views were added in page order, so the child index equals the page index; if there
        // is no such child, getChildAt gives null and the draw stops.
        View tab = getChildAt(position);
        if (tab == null) return;
        indicatorPaint.setColor(tabColorizer.getIndicatorColor(position));
        // A bar 3 dp thick along the bottom edge, spanning from the tab's left edge to its right
        // edge.
        float thickness = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), indicatorPaint);
    }
}
