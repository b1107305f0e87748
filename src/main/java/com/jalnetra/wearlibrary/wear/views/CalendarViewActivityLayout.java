/*
 * Shows a vertically scrolling calendar grid for a watch screen, covering months from 1971 through
 * 2099. Each month has a header row, then one row per week in seven-column mode or a few days per
 * row otherwise. MonthCellMapping turns each adapter position into a header, day, blank or
 * zero-height spacer cell. CellView draws that cell using the day-color and event-marker maps held
 * by the outer layout. Scrolling reports the date of the middle visible cell, updates the month
 * label, and asks EventsLoadCallback once each for that month and its neighbours; setMonthEvents
 * and markDay feed markers back and repaint the visible cells.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A horizontal row of a left side panel, the grid with its floating month label, and a right side
 * panel; the side panels get width only on round watches, as set in onApplyWatchLayout.
 */
public class CalendarViewActivityLayout extends WearLinearLayout implements AmbientView {
    /**
     * Read by the grid and by every CellView while drawing to pick black or ambient colors; the
     * ambient callbacks redraw all cells through notifyDataSetChanged.
     */
    private boolean isAmbient;
    /**
     * Guards the one-time scroll to requestScrollDate on the grid's first layout pass.
     */
    private boolean initialScrolled;
    private GridView gridView;
    private View leftView;
    private TextView currentMonthView;
    private View rightView;
    /**
     * Rebuilt by setZoom, so anything configured on the adapter is lost when the zoom changes.
     */
    private CalendarListAdapter adapter;
    /**
     * Last date passed to onScrolled: either the middle visible cell or a requested date. scrollTo
     * and scrollRunnable skip work when their target equals it.
     */
    private Calendar currentScrollDate;
    /**
     * Month (0-based) and year last shown in currentMonthView; both start at 0, which no date in
     * the grid's years matches, so the first reported date always sets the label and loads events.
     */
    private int scrollMonth;
    private int scrollYear;
    private EventsLoadCallback eventsLoadCallback;
    /**
     * Month keys (year*12+month) already passed to eventsLoadCallback; a key is added before the
     * callback runs and nothing in this class removes it, so each month is requested at most once.
     */
    private Set<Integer> loadedMonths = new HashSet<>();
    /**
     * Background color per day key, set by markDay; a missing entry or 0 means unmarked.
     */
    private Map<Long, Integer> dayMarkers = new HashMap<>();
    /**
     * Event markers per day key, filled month by month in setMonthEvents; the order of each list
     * decides which markers fit in a cell.
     */
    private Map<Long, List<EventMarker>> eventsMarkers = new HashMap<>();
    private OnDateChangeListener onDateChangeListener;
    /**
     * Target of the next scrollRunnable run; it starts as the current moment, so the first layout
     * scrolls to today.
     */
    private GregorianCalendar requestScrollDate;
    private Runnable scrollRunnable;
    /**
     * When false, every following date change is reported with fromUser=false.
     */
    private boolean isUserVisibleHint = true;
    private OnDateClickListener onDateClickListener;
    /**
     * Time of the latest programmatic scroll; onScrolled treats date changes within 200 ms after
     * it as not made by the user.
     */
    private long lastProgramScrollTime;

    public CalendarViewActivityLayout(Context context) {
        super(context);
        init();
    }

    public CalendarViewActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarViewActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds the view tree, installs the initial adapter through setZoom, and wires the click and
     * scroll listeners. setZoom runs before currentMonthView exists, which is why setZoom
     * null-checks it.
     */
    private void init() {
        setBackgroundColor(Color.WHITE);
        gridView = new GridView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Fills the strip right of the last column, the width left over when the view
                // width is not an exact multiple of the column width, with the panel color.
                Paint paint = new Paint();
                paint.setColor(isAmbient ? Color.BLACK : getResources().getColor(R.color.text_panel));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(getNumColumns() * getColumnWidth(), 0, getWidth(), getHeight(), paint);
            }

            @Override
            protected void layoutChildren() {
                // The first pass that has laid out children is the earliest point where
                // setSelection and the centering scroll can act, so the pending requestScrollDate
                // is applied here once.
                super.layoutChildren();
                if (!initialScrolled) {
                    initialScrolled = true;
                    scrollRunnable.run();
                }
            }
        };
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalScrollBarEnabled(false);
        // Starts with seven days per row, two event lines per cell and weeks beginning on Sunday.
        setZoom(7, 2, Calendar.SUNDAY);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only cells holding a date report clicks; headers, blanks and spacers give a null
                // date and are also disabled by the adapter's isEnabled.
                if (onDateClickListener != null) {
                    GregorianCalendar date = adapter.getDate(position);
                    if (date != null)
                        onDateClickListener.onDateClick(date);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (onDateClickListener != null) {
                    GregorianCalendar date = adapter.getDate(position);
                    if (date != null)
                        onDateClickListener.onDateLongClick(date);
                }
                // Marks the long press as handled even when no listener is set.
                return true;
            }
        });
        leftView = new View(getContext());
        leftView.setBackgroundColor(getResources().getColor(R.color.text_panel));
        rightView = new View(getContext());
        rightView.setBackgroundColor(getResources().getColor(R.color.text_panel));
        currentMonthView = new TextView(getContext());
        currentMonthView.setTextSize(16);
        currentMonthView.setGravity(Gravity.CENTER_HORIZONTAL);
        currentMonthView.setBackgroundResource(R.drawable.overlay);
        currentMonthView.setTextColor(getResources().getColor(R.color.text_dark));
        currentMonthView.setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
        AndroidHelper.setPaddingDp(currentMonthView, 5, 5, 5, 15);
        LinearLayout currentMonthLayout = new LinearLayout(getContext());
        currentMonthLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        currentMonthLayout.addView(currentMonthView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The month label sits over the top of the grid in a FrameLayout, and the grid fills it.
        FrameLayout stackView = new FrameLayout(getContext());
        stackView.addView(gridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stackView.addView(currentMonthLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);
        // The side panels start at wrap-content width; onApplyWatchLayout later sets them to 20 dp
        // or 0 dp.
        addView(leftView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 gives the grid stack all the width the side panels leave.
        params.weight = 1;
        addView(stackView, params);
        addView(rightView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        requestScrollDate = new GregorianCalendar();
        // Starting one second in the future makes scroll reports during roughly the first 1.2 s
        // (this second plus the 200 ms window) count as programmatic, which covers the initial
        // positioning.
        lastProgramScrollTime = System.currentTimeMillis() + 1000;
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips when nothing is requested or the grid already reports that exact date.
                if (requestScrollDate != null && !requestScrollDate.equals(currentScrollDate)) {
                    // max keeps the startup window from being shortened by a scroll that runs
                    // during it.
                    lastProgramScrollTime = Math.max(System.currentTimeMillis(), lastProgramScrollTime);
                    // Reports the target right away, before the grid moves, so listeners, the
                    // label and event loading follow the requested date even if later onScroll
                    // calls land on a nearby cell.
                    onScrolled(requestScrollDate);


                    // setSelection brings the row holding the date's cell to the top of the grid.
                    gridView.setSelection(adapter.getPositionOfDate(requestScrollDate));
                    // Delayed so the grid has laid out at its new selection before the smooth
                    // scroll starts.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Moves the content down by half of (screen height minus cell height)
                            // so the row sits mid-screen; e.g. a 320 px screen and a 93 px cell (2
                            // event lines at density 1.5) give an offset of 113 px.
                            int offset = (getFullWatchScreenHeight() - adapter.getCellHeight()) / 2;
                            gridView.smoothScrollBy(-offset, 0);
                        }
                    }, 50);
                }
            }
        };
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The middle visible position stands for the current date; header, blank and
                // spacer cells map to null, which onScrolled ignores, so the date only changes
                // when that cell is a day.
                if (visibleItemCount > 0) {
                    GregorianCalendar date = adapter.getDate(firstVisibleItem + visibleItemCount / 2);
                    onScrolled(date);
                }
            }
        });
    }


    /**
     * Applies only to the current adapter; setZoom builds a new adapter that starts with the
     * default color.
     */
    public void setSundayColor(int sundayColor) {
        adapter.setSundayColor(sundayColor);
        repaintCells();
    }

    public void setIsUserVisibleHint(boolean isUserVisibleHint) {
        this.isUserVisibleHint = isUserVisibleHint;
    }

    /**
     * Shared by grid scrolling and scrollRunnable. It notifies the listener when the date changes,
     * and when the month or year changes it updates the label and requests events for that month
     * and its neighbours.
     */
    private void onScrolled(GregorianCalendar date) {
        if (date != null && !date.equals(currentScrollDate)) {
            currentScrollDate = date;
            if (onDateChangeListener != null) {
                // A change counts as the user's only when the view is flagged visible and more
                // than 200 ms have passed since the last programmatic scroll.
                boolean userScrolled = isUserVisibleHint && System.currentTimeMillis() - lastProgramScrollTime > 200;
                onDateChangeListener.onDateChange(date, userScrolled);
                // A user scroll closes the action menu, which needs the context to be a
                // WearActivityBase; any other context fails the cast.
                if (userScrolled)
                    ((WearActivityBase) getContext()).getDrawer().closeActionMenu();
            }
        }
        // Runs on every report, including repeated dates, but acts only when the month or year
        // differs from the last one shown.
        if (date != null && (scrollMonth != date.get(Calendar.MONTH) || scrollYear != date.get(Calendar.YEAR))) {
            scrollMonth = date.get(Calendar.MONTH);
            scrollYear = date.get(Calendar.YEAR);
            // Months in the current calendar year show only the short month name; months of other
            // years add a two-digit year.
            if (scrollYear == new GregorianCalendar().get(Calendar.YEAR)) {
                SimpleDateFormat format = new SimpleDateFormat("MMM");
                currentMonthView.setText(format.format(date.getTime()));
            } else {
                SimpleDateFormat format = new SimpleDateFormat("MMM yy");
                currentMonthView.setText(format.format(date.getTime()));
            }
            fireLoadEvents();
        }
    }

    /**
     * Requests the current month, then the one before and the one after. GregorianCalendar.add
     * handles the year wrap, so January 2024 also requests December 2023 and February 2024.
     */
    private void fireLoadEvents() {
        fireLoadEvents(scrollYear, scrollMonth);
        // Load surrounding
        GregorianCalendar nextDate = new GregorianCalendar(scrollYear, scrollMonth, 1);
        nextDate.add(Calendar.MONTH, -1);
        fireLoadEvents(nextDate.get(Calendar.YEAR), nextDate.get(Calendar.MONTH));

        nextDate = new GregorianCalendar(scrollYear, scrollMonth, 1);
        nextDate.add(Calendar.MONTH, 1);
        fireLoadEvents(nextDate.get(Calendar.YEAR), nextDate.get(Calendar.MONTH));
    }

    /**
     * Without a callback, nothing is recorded, so months skipped here are still requested once a
     * callback is set.
     */
    private void fireLoadEvents(int year, int month) {
        if (eventsLoadCallback != null) {
            int key = getMonthKey(year, month);
            if (!loadedMonths.contains(key)) {
                loadedMonths.add(key);
                eventsLoadCallback.loadEventMarkers(year, month);
            }
        }
    }

    /**
     * Replaces the adapter with a fresh one for the same years. Non-positive day counts become 1
     * and non-positive event counts become 0. The month label is hidden with one day per row,
     * since each cell then shows a full date.
     */
    public void setZoom(int daysPerRow, int eventsPerLine, int firstDayOfWeek) {
        if (daysPerRow <= 0)
            daysPerRow = 1;
        if (eventsPerLine <= 0)
            eventsPerLine = 0;

        // endYear is exclusive: the mapping covers (2100 - 1971) * 12 = 1548 months.
        adapter = new CalendarListAdapter(1971, 2100, daysPerRow, eventsPerLine, firstDayOfWeek);
        gridView.setNumColumns(daysPerRow);
        gridView.setAdapter(adapter);

        if (currentMonthView != null) {
            currentMonthView.setVisibility(daysPerRow == 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Debounces: each call cancels any pending scroll and reposts it 50 ms later, so only the last
     * of several quick calls takes effect. The calendar must not be null.
     */
    public void scrollTo(GregorianCalendar calendar) {
        // GregorianCalendar.equals compares the exact moment and calendar settings, so the same
        // day at another time of day still scrolls.
        if (!calendar.equals(currentScrollDate)) {
            requestScrollDate = calendar;
            removeCallbacks(scrollRunnable);
            postDelayed(scrollRunnable, 50);
        }
    }

    /**
     * Returns the stored object itself, which is null before the first report; a requested date
     * may carry its time of day.
     */
    public Calendar getCurrentDate() {
        return currentScrollDate;
    }

    /**
     * Immediately requests events around the month last reported by onScrolled.
     */
    public void setEventsLoadCallback(EventsLoadCallback eventsLoadCallback) {
        this.eventsLoadCallback = eventsLoadCallback;
        fireLoadEvents();
    }

    public void setOnDateChangeListener(OnDateChangeListener onDateChangeListener) {
        this.onDateChangeListener = onDateChangeListener;
    }

    public void setOnDateClickListener(OnDateClickListener onDateClickListener) {
        this.onDateClickListener = onDateClickListener;
    }

    /**
     * A month's day keys are consecutive from day 1, so keys for days 1 to 31 are removed; in
     * shorter months the extra keys are simply absent.
     */
    private void clearDayEvents(int year, int month) {
        long startDayKey = getDayKey(new GregorianCalendar(year, month, 1));
        for (long key = startDayKey; key < startDayKey + 31; key++)
            eventsMarkers.remove(key);
    }

    /**
     * Packs year, 0-based month and day into one number, with 32 slots per month and 384 (12*32)
     * per year, so each date has its own key and the keys within a month are consecutive; e.g. 15
     * March 2024 gives 2024*384 + 2*32 + 15 = 777295. The time of day plays no part.
     */
    private static long getDayKey(GregorianCalendar cal) {
        return cal.get(Calendar.YEAR) * 384 + cal.get(Calendar.MONTH) * 32 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Consecutive months get consecutive keys across year ends, e.g. December 2023 gives 24287 and
     * January 2024 gives 24288.
     */
    private static int getMonthKey(int year, int month) {
        return year * 12 + month;
    }

    /**
     * Replaces the markers of one month (0-based): clears that month's day keys, spreads each
     * event over the days it covers, and repaints the visible cells. addEventMarker drops days
     * outside the given month, so an event crossing months appears in a month only when that
     * month's list includes it.
     */
    public void setMonthEvents(int year, int month, List<EventMarker> dayEvents) {
        clearDayEvents(year, month);
        for (EventMarker marker : dayEvents) {
            // Start and end are cut to midnight in the default time zone, so day stepping compares
            // whole days.
            GregorianCalendar curDate = new GregorianCalendar(marker.start.get(Calendar.YEAR), marker.start.get(Calendar.MONTH), marker.start.get(Calendar.DAY_OF_MONTH));
            GregorianCalendar endDate = new GregorianCalendar(marker.end.get(Calendar.YEAR), marker.end.get(Calendar.MONTH), marker.end.get(Calendar.DAY_OF_MONTH));

            // Reversed or longer than 100 days: mark only the first and last day
            if (endDate.getTimeInMillis() - curDate.getTimeInMillis() < 0 || endDate.getTimeInMillis() - curDate.getTimeInMillis() > DateUtils.DAY_IN_MILLIS * 100) {
                // Each of the two days is added only if it falls in the requested month.
                addEventMarker(year, month, curDate, marker);
                addEventMarker(year, month, endDate, marker);
                continue;
            }


            // The do-while marks the start day even when start equals end. It continues while the
            // day is before the end day, and timed events also get the end day, while an all-day
            // event's end counts as exclusive. E.g. all-day 3 Mar 00:00 to 4 Mar 00:00 marks only
            // 3 Mar; timed 3 Mar 22:00 to 4 Mar 01:00 marks 3 and 4 Mar.
            do {
                addEventMarker(year, month, curDate, marker);
                curDate.add(Calendar.DAY_OF_MONTH, 1);
            } while (curDate.getTimeInMillis() < endDate.getTimeInMillis() ||
                    (!marker.allDay && curDate.getTimeInMillis() == endDate.getTimeInMillis()));
        }
        repaintCells();
    }

    /**
     * Adds the marker under the day's key only when the day lies in the given year and month,
     * keeping each setMonthEvents call inside the keys clearDayEvents just cleared.
     */
    private void addEventMarker(int year, int month, GregorianCalendar cal, EventMarker marker) {
        if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH)) {
            long key = getDayKey(cal);
            List<EventMarker> markers = eventsMarkers.get(key);
            if (markers == null) {
                markers = new ArrayList<>();
                eventsMarkers.put(key, markers);
            }
            markers.add(marker);
        }
    }

    /**
     * Invalidates only the cells attached to the grid; cells scrolled in later read the maps when
     * they draw.
     */
    private void repaintCells() {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            view.invalidate();
        }
    }

    /**
     * Sets the background color of one day; passing 0 acts like no mark, since getDayMarkerColor
     * treats 0 as unmarked.
     */
    public void markDay(GregorianCalendar date, int color) {
        long key = getDayKey(date);
        dayMarkers.put(key, color);
        repaintCells();
    }

    private int getDayMarkerColor(GregorianCalendar day) {
        Integer color = dayMarkers.get(getDayKey(day));
        return color != null ? color : 0;
    }

    /**
     * Returns null for days without events; the caller checks for that.
     */
    private List<EventMarker> getDayEventMarkers(GregorianCalendar day) {
        return eventsMarkers.get(getDayKey(day));
    }

    /**
     * Switches backgrounds to black, hides the month label and redraws all cells with ambient
     * colors through notifyDataSetChanged.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        isAmbient = true;
        setBackgroundColor(Color.BLACK);

        currentMonthView.setVisibility(View.GONE);
        leftView.setBackgroundColor(Color.BLACK);
        rightView.setBackgroundColor(Color.BLACK);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onExitAmbient() {
        isAmbient = false;
        setBackgroundColor(Color.WHITE);

        // Restores the label only in multi-column mode, matching setZoom.
        currentMonthView.setVisibility(gridView.getNumColumns() == 1 ? View.GONE : View.VISIBLE);
        leftView.setBackgroundColor(getResources().getColor(R.color.text_panel));
        rightView.setBackgroundColor(getResources().getColor(R.color.text_panel));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateAmbient() {

    }

    @Override
    protected void onApplyWatchLayout() {
        // Round screens get 20 dp side panels, other screens none.
        if (isRoundWatch()) {
            AndroidHelper.setLayoutWidthDp(leftView, 20);
            AndroidHelper.setLayoutWidthDp(rightView, 20);
        } else {
            AndroidHelper.setLayoutWidthDp(leftView, 0);
            AndroidHelper.setLayoutWidthDp(rightView, 0);
        }
    }

    /**
     * Receives the year and 0-based month whose markers are wanted; setMonthEvents is the method
     * here that accepts a month's markers.
     */
    public interface EventsLoadCallback {
        void loadEventMarkers(int year, int month);
    }

    /**
     * fromUser follows the rule in onScrolled.
     */
    public interface OnDateChangeListener {
        void onDateChange(GregorianCalendar date, boolean fromUser);
    }

    public interface OnDateClickListener {
        void onDateClick(GregorianCalendar date);

        void onDateLongClick(GregorianCalendar date);
    }

    /**
     * Keeps the given calendars as they are, without copying. Start and end decide which days get
     * the marker and the text shown in single-column cells.
     */
    public static class EventMarker {
        private final long id;
        private final boolean allDay;
        private final GregorianCalendar start;
        private final GregorianCalendar end;
        private final int color;
        private final String title;

        public EventMarker(long id, GregorianCalendar start, GregorianCalendar end, boolean allDay, int color, String title) {
            this.id = id;
            this.allDay = allDay;
            this.start = start;
            this.end = end;
            this.color = color;
            this.title = title;
        }
    }

    /**
     * Maps flat adapter positions to cell contents and back, for a grid with a fixed column count.
     */
    private interface CellMapping {
        int getCellCount();

        CellContent getCellContent(int position);

        int getPositionOfDate(GregorianCalendar date);
    }

    /**
     * A cell is either a month header or a day cell, where a null day means a blank placeholder; a
     * cell with neither flag is a spacer that measures to zero height.
     */
    private static class CellContent {
        public boolean isDay;
        public GregorianCalendar day;
        public boolean isMonthHeader;
        public GregorianCalendar headerMonth;

        public void setDate(GregorianCalendar date) {
            isDay = true;
            day = date;
        }

        public void setMonthHeader(GregorianCalendar date) {
            isMonthHeader = true;
            headerMonth = date;
        }
    }

    /**
     * Gives every month getRowsPerMonth rows: one header row, then the day rows, padded with
     * spacer cells. Because all months take the same number of positions, a position's month
     * follows from arithmetic alone.
     */
    private static class MonthCellMapping implements CellMapping {
        private final int daysPerRow;
        private final int endYear;
        private final int startYear;
        private final int headerRows;
        private final int weekStartDay;

        /**
         * Cache of the cells of the last month filled, indexed by daysPerRow * rowInMonth +
         * column; in seven-column mode a month uses 42 of these 50 slots (six rows of seven).
         */
        private CellContent[] lastMonthContents = new CellContent[50];
        /**
         * Key of the cached month; it starts at 0, which no month from 1971 on produces, so the
         * first lookup always fills the cache.
         */
        private int lastMonthOrdinal;

        public MonthCellMapping(int startYear, int endYear, int daysPerRow, int weekStartDay) {
            this.daysPerRow = daysPerRow;
            this.endYear = endYear;
            this.startYear = startYear;
            headerRows = 1;
            this.weekStartDay = weekStartDay;
        }

        /**
         * A header row gives a fresh cell whose month is set only in column 0, so each header row
         * draws the month name once. Other rows are read from the cache after it is refilled for
         * their month. E.g. with 7 columns, position 12 gives row 1, row-in-month 0 and column 5,
         * so lastMonthContents[5].
         */
        @Override
        public CellContent getCellContent(int position) {
            CellContent mapping;
            int row = getRow(position);
            int monthRow = getRowInMonth(row);
            if (monthRow < 0) {
                mapping = new CellContent();
                if (getColumn(position) == 0)
                    mapping.setMonthHeader(new GregorianCalendar(getYear(row), getMonth(row), 1));
                else
                    mapping.setMonthHeader(null);
            } else {
                fillMonthContents(row);
                mapping = lastMonthContents[daysPerRow * monthRow + getColumn(position)];
            }
            return mapping;
        }

        /**
         * Rebuilds the cache only when the month differs from the cached one, so lookups within
         * one month reuse the same CellContent objects. The array is filled with leading blanks,
         * the month's days, blanks to the end of the last row, then spacers.
         */
        private void fillMonthContents(int row) {
            int newMonthOrdinal = getMonthKey(getYear(row), getMonth(row));
            if (lastMonthOrdinal != newMonthOrdinal) {
                lastMonthOrdinal = newMonthOrdinal;
                // Month changed
                int month = getMonth(row);
                GregorianCalendar date = new GregorianCalendar(getYear(row), month, 1);

                // Before
                int i = 0;
                // Leading blanks place day 1 under its weekday in seven-column mode; other modes
                // start day 1 at column 0.
                int startDays = getMonthStartDays(date);
                for (; i < startDays; i++) {
                    CellContent mapping = new CellContent();
                    lastMonthContents[i] = mapping;
                    mapping.setDate(null);
                }

                // Month day
                for (; i < lastMonthContents.length; i++) {
                    // Stops at the first day of the next month, leaving i one past the last day's
                    // slot.
                    if (date.get(Calendar.MONTH) == month) {
                        CellContent mapping = new CellContent();
                        lastMonthContents[i] = mapping;
                        mapping.setDate(new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)));
                        date.add(Calendar.DAY_OF_MONTH, 1);
                    } else
                        break;
                }

                // After
                int newRowsStart = ((i - 1) / daysPerRow + 1) * daysPerRow;
                // i is rounded up to the next multiple of daysPerRow: e.g. 1 lead blank plus 28
                // days leaves i = 29, and ((28 / 7) + 1) * 7 = 35, so cells 29 to 34 become
                // blanks. A month that ends a row exactly (i = 35) adds none.
                for (; i < newRowsStart && i < lastMonthContents.length; i++) {
                    CellContent mapping = new CellContent();
                    lastMonthContents[i] = mapping;
                    mapping.setDate(null);
                }

                // Remaining
                for (; i < lastMonthContents.length; i++) {
                    // Spacers fill the rest, so no cells from an earlier month remain in the
                    // array.
                    CellContent mapping = new CellContent();
                    lastMonthContents[i] = mapping;
                }
            }
        }

        @Override
        public int getCellCount() {
            // E.g. with 7 columns: 129 years * 12 months * 7 rows * 7 cells = 75852 positions.
            return (endYear - startYear) * 12 * getRowsPerMonth() * daysPerRow;
        }

        @Override
        public int getPositionOfDate(GregorianCalendar date) {
            // Counts the rows before the date's year and month, plus the header row, to reach the
            // month's first day row. E.g. 1 January 1971, a Friday, with 7 Sunday-first columns:
            // row 1, 5 lead blanks, position 7 + 0 + 5 = 12.
            int row = (date.get(Calendar.YEAR) - startYear) * getRowsPerYear() + date.get(Calendar.MONTH) * getRowsPerMonth() + headerRows;
            // The lead blank cells are those of the date's month, counted from its first day.
            return daysPerRow * row + date.get(Calendar.DAY_OF_MONTH) - 1 + getMonthStartDays(new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1));
        }

        private int getColumn(int position) {
            return position % daysPerRow;
        }

        private int getRow(int position) {
            return position / daysPerRow;
        }

        /**
         * Rows per year are constant, so the year and month follow from integer division of the
         * row.
         */
        private int getYear(int row) {
            return startYear + row / getRowsPerYear();
        }

        private int getMonth(int row) {
            return getRowInYear(row) / getRowsPerMonth();
        }

        private int getRowInYear(int row) {
            return row % getRowsPerYear();
        }

        /**
         * Returns -1 on the header row and 0 or more on day rows.
         */
        private int getRowInMonth(int row) {
            return (getRowInYear(row) % getRowsPerMonth()) - headerRows;
        }

        private int getRowsPerYear() {
            return getRowsPerMonth() * 12;
        }

        /**
         * Enough day rows for 31 days plus two extra for partial rows, plus the header row; with 7
         * columns 31/7 + 2 + 1 = 7 rows, with 1 column 34 rows.
         */
        private int getRowsPerMonth() {
            return 31 / daysPerRow + 2/* Max expected rows */ + headerRows;
        }

        /**
         * Lead blanks before day 1 are how many days its weekday lies after weekStartDay; e.g. a
         * Sunday start and a Friday first day give (6 - 1 + 7) % 7 = 5.
         */
        private int getMonthStartDays(GregorianCalendar date) {
            if (daysPerRow == 7) {
                return (date.get(Calendar.DAY_OF_WEEK) - weekStartDay + 7) % 7;
            }
            return 0;
        }
    }

    /**
     * Exposes the mapping to the grid: every position exists from the start, and cell contents are
     * built only as the grid asks for views.
     */
    private class CalendarListAdapter extends BaseAdapter {
        private final int colCount;
        private final int eventsPerDay;
        private final CellMapping mapping;
        private final int itemCount;
        private int sundayColor = 0xFFF4511E;

        public CalendarListAdapter(int startYear, int endYear, int daysPerRow, int eventsPerDay, int weekStartDay) {
            colCount = daysPerRow;
            this.eventsPerDay = eventsPerDay;
            mapping = new MonthCellMapping(startYear, endYear, daysPerRow, weekStartDay);
            itemCount = mapping.getCellCount();
        }

        public void setSundayColor(int sundayColor) {
            this.sundayColor = sundayColor;
        }

        /**
         * Matches the height CellView measures for day cells: 22 dp for the header plus 20 dp per
         * event line; e.g. 2 lines at density 1.5 give 93 px.
         */
        public int getCellHeight() {
            return (int) ((eventsPerDay * 20 + 22) * getResources().getDisplayMetrics().density);
        }

        public int getPositionOfDate(GregorianCalendar date) {
            return mapping.getPositionOfDate(date);
        }

        /**
         * Null for headers, blanks and spacers.
         */
        public GregorianCalendar getDate(int position) {
            return mapping.getCellContent(position).day;
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled views are reused with new content; every view this adapter creates is a
            // CellView.
            if (view == null) {
                view = new CellView(parent.getContext());
            }
            CellView cell = (CellView) view;
            cell.setContent(mapping.getCellContent(position), colCount, eventsPerDay, sundayColor);
            return view;
        }

        /**
         * Disables every cell without a date, so only day cells respond to taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return getDate(position) != null;
        }
    }

    /**
     * Draws one cell from its CellContent together with the outer layout's marker maps and ambient
     * flag; its height depends on the kind of content.
     */
    private class CellView extends View {
        private CellContent content;
        private int colCount;
        private int eventsPerDay;
        private float density;
        private Typeface normalTypeface;
        private Typeface boldTypeface;
        private DateFormat timeFormat;
        private DateFormat dateFormat;
        private int sundayColor;

        public CellView(Context context) {
            super(context);
            init();
        }

        public CellView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public CellView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            normalTypeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
            boldTypeface = Typeface.create("sans-serif-condensed-light", Typeface.BOLD);
            density = getResources().getDisplayMetrics().density;
        }

        /**
         * requestLayout is needed because a recycled view may switch between header, day and
         * spacer heights.
         */
        public void setContent(CellContent content, int colCount, int eventsPerDay, int sundayColor) {
            this.content = content;
            this.colCount = colCount;
            this.eventsPerDay = eventsPerDay;
            this.sundayColor = sundayColor;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Headers are 30 dp tall, day and blank cells 22 dp plus 20 dp per event line, and
            // spacers 0, so a row made only of spacers takes no height.
            if (content.isMonthHeader) {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (30 * getResources().getDisplayMetrics().density));
            } else if (content.isDay) {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) ((eventsPerDay * 20 + 22) * getResources().getDisplayMetrics().density));
            } else
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Header cells without a month (columns after the first) and spacer cells draw
            // nothing.
            if (content.isMonthHeader) {
                if (content.headerMonth != null)
                    drawMonthHeader(canvas);
            } else if (content.isDay) {
                if (content.day != null) {
                    drawCellBorder(canvas);
                    drawCellHeader(canvas);
                    drawCellEventMarkers(canvas);
                } else
                    drawEmptyCell(canvas);
            }
        }

        /**
         * Column 0 draws the band for the whole header row: REPLACE widens the clip beyond its own
         * bounds to colCount cell widths, and the other header cells draw nothing over it. The
         * month name and year sit 9 dp above the bottom.
         */
        private void drawMonthHeader(Canvas canvas) {
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(0, 0, colCount * getWidth(), getHeight(), Region.Op.REPLACE);
            Paint rectPaint = new Paint();
            rectPaint.setColor(isAmbient ? Color.BLACK : getResources().getColor(R.color.text_panel));
            rectPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, colCount * getWidth(), getHeight(), rectPaint);

            Paint textPaint = new Paint();
            textPaint.setColor(getResources().getColor(isAmbient ? R.color.text_ambient : R.color.text_dark));
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(16 * density);
            textPaint.setTypeface(normalTypeface);
            String text = content.headerMonth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + content.headerMonth.get(Calendar.YEAR);
            canvas.drawText(text, 3 * density, getHeight() - 9 * density, textPaint);

            canvas.restore();
        }

        private void drawEmptyCell(Canvas canvas) {
            Paint rectPaint = new Paint();
            rectPaint.setColor(isAmbient ? Color.BLACK : getResources().getColor(R.color.text_panel));
            rectPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), getHeight(), rectPaint);
        }

        private void drawCellHeader(Canvas canvas) {
            int dayMarkColor = getDayMarkerColor(content.day);
            // Sunday is colored by weekday, whatever day the week starts on.
            boolean sunday = content.day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

            // A marked day gets a rounded band from 3 dp to 20 dp high behind the date text, and
            // its text turns white and bold.
            if (dayMarkColor != 0) {
                // Draw bg
                Paint rectPaint = new Paint();
                rectPaint.setColor(dayMarkColor);
                rectPaint.setStyle(Paint.Style.FILL);
                rectPaint.setAntiAlias(true);
                canvas.drawRoundRect(new RectF(1 * density, 3 * density, getWidth() - 1 * density, 20 * density), 2 * density, 2 * density, rectPaint);
            }

            // One column: the short weekday, then ", " and the short date, each with its own
            // paint; the date starts after the weekday's measured width.
            if (colCount == 1) {
                Paint paint = new Paint();
                if (dayMarkColor != 0)
                    paint.setColor(Color.WHITE);
                else if (sunday)
                    paint.setColor(isAmbient ? getResources().getColor(R.color.text_ambient) : sundayColor);
                else
                    paint.setColor(getResources().getColor(isAmbient ? R.color.text_ambient : R.color.text_dark));
                paint.setAntiAlias(true);
                paint.setTextSize(14 * density);
                paint.setTypeface(dayMarkColor == 0 && !sunday ? normalTypeface : boldTypeface);

                Paint datePaint = new Paint();
                if (dayMarkColor != 0)
                    datePaint.setColor(Color.WHITE);
                else
                    datePaint.setColor(getResources().getColor(isAmbient ? R.color.text_ambient : R.color.text_dark));
                datePaint.setAntiAlias(true);
                datePaint.setTextSize(14 * density);
                datePaint.setTypeface(dayMarkColor != 0 ? boldTypeface : normalTypeface);
                String text = content.day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                String dateText = ", " + getShortDateString(content.day);
                Rect size = new Rect();
                paint.getTextBounds(text, 0, text.length(), size);
                canvas.drawText(text, 3 * density, 16.5f * density, paint);
                canvas.drawText(dateText, 3 * density + size.width(), 16.5f * density, datePaint);
            } else if (colCount == 7) {
                Paint paint = new Paint();
                if (dayMarkColor != 0)
                    paint.setColor(Color.WHITE);
                else if (sunday)
                    paint.setColor(isAmbient ? getResources().getColor(R.color.text_ambient) : sundayColor);
                else
                    paint.setColor(getResources().getColor(isAmbient ? R.color.text_ambient : R.color.text_dark));
                paint.setAntiAlias(true);
                paint.setTextSize(12 * density);
                paint.setTypeface(dayMarkColor == 0 && !sunday ? normalTypeface : boldTypeface);
                String text = "" + content.day.get(Calendar.DAY_OF_MONTH);
                canvas.drawText(text, 3 * density, 16f * density, paint);
            } else {
                // Other column counts: the first two letters of the long weekday name, then the
                // day number.
                Paint paint = new Paint();
                if (dayMarkColor != 0)
                    paint.setColor(Color.WHITE);
                else if (sunday)
                    paint.setColor(isAmbient ? getResources().getColor(R.color.text_ambient) : sundayColor);
                else
                    paint.setColor(getResources().getColor(isAmbient ? R.color.text_ambient : R.color.text_dark));
                paint.setAntiAlias(true);
                paint.setTextSize(12 * density);
                paint.setTypeface(dayMarkColor == 0 && !sunday ? normalTypeface : boldTypeface);
                String weekDay2Letter = content.day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                if (weekDay2Letter.length() > 2)
                    weekDay2Letter = weekDay2Letter.substring(0, 2);
                String text = weekDay2Letter + " " + content.day.get(Calendar.DAY_OF_MONTH);
                canvas.drawText(text, 3 * density, 16f * density, paint);
            }
        }

        /**
         * A 1 px line along the bottom edge separates day cells.
         */
        private void drawCellBorder(Canvas canvas) {
            Paint borderPaint = new Paint();
            borderPaint.setColor(isAmbient ? 0xFF333333 : 0xFFDDDDDD);
            borderPaint.setStrokeWidth(1);
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, borderPaint);
        }

        /**
         * Draws up to eventsPerDay colored bars, stacked 20 dp apart from 23 dp down, then their
         * titles in white over them. With more markers than lines, the last bar is shortened and a
         * grey block at the right edge signals the rest; e.g. 2 lines and 3 markers make the
         * second bar the shortened one.
         */
        private void drawCellEventMarkers(Canvas canvas) {
            List<EventMarker> markers = getDayEventMarkers(content.day);
            if (markers == null)
                return;

            int i = 0;
            for (EventMarker marker : markers) {
                boolean extra = i == eventsPerDay - 1 && eventsPerDay < markers.size();

                Paint rectPaint = new Paint();
                rectPaint.setColor(marker.color);
                rectPaint.setStyle(Paint.Style.FILL);
                rectPaint.setAntiAlias(true);

                float top = (i * 20 + 23) * density;
                float bottom = (i * 20 + 40) * density;
                float left = 1 * density;
                float right = extra ? getWidth() - 9 * density : getWidth() - 1 * density;
                canvas.drawRoundRect(new RectF(left, top, right, bottom), 2 * density, 2 * density, rectPaint);

                if (extra) {
                    rectPaint = new Paint();
                    rectPaint.setColor(isAmbient ? 0xFF333333 : 0xFFDDDDDD);
                    rectPaint.setStyle(Paint.Style.FILL);
                    rectPaint.setAntiAlias(true);
                    canvas.drawRoundRect(new RectF(getWidth() - 7 * density, top, getWidth() - 1 * density, bottom), 2 * density, 2 * density, rectPaint);
                }

                i++;
                if (i >= eventsPerDay)
                    break;
            }

            // Draw text marker
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // Keeps the text 3 dp from the right edge.
            canvas.clipRect(0, 0, getWidth() - 3 * density, getHeight());

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setTextSize((colCount == 1 ? 14 : 12) * density);
            paint.setTypeface(normalTypeface);
            i = 0;
            for (EventMarker marker : markers) {
                boolean extra = i == eventsPerDay - 1 && eventsPerDay < markers.size();
                // Clips further on the last line so its text stays clear of the overflow block;
                // this clip stays in place, but it is applied only on the last line drawn.
                if (extra) {
                    canvas.clipRect(0, 0, getWidth() - 10 * density, getHeight());
                }

                String text;
                // Multi-column cells show only the title; single-column cells add dates or times.
                if (colCount != 1) {
                    text = marker.title;
                } else if (marker.allDay) {
                    // An all-day event exactly 24 hours long shows just its title. Longer ones
                    // show the start date and the day before the exclusive end, found by taking
                    // one second off it; e.g. 3 Mar 00:00 to 5 Mar 00:00 shows 3 Mar to 4 Mar.
                    if (marker.end.getTimeInMillis() - marker.start.getTimeInMillis() == 24 * 60 * 60 * 1000) {
                        text = marker.title;
                    } else {
                        GregorianCalendar end = new GregorianCalendar(); // end-1 seconds
                        end.setTimeInMillis(marker.end.getTimeInMillis());
                        end.setTimeZone(marker.end.getTimeZone());
                        end.add(Calendar.SECOND, -1);

                        text = getShortDateString(marker.start) + " - " + getShortDateString(end) + " " + marker.title;
                    }
                } else if (!marker.start.equals(marker.end)) {
                    // Timed events that start and end on this day show times, while those touching
                    // other days show dates; events with equal start and end show only the title.
                    if (isSameDay(marker.start, content.day) && isSameDay(marker.end, content.day))
                        text = getShortTimeString(marker.start) + " - " + getShortTimeString(marker.end) + " " + marker.title;
                    else
                        text = getShortDateString(marker.start) + " - " + getShortDateString(marker.end) + " " + marker.title;
                } else {
                    text = marker.title;
                }

                // The baseline at 36 dp plus 20 dp per line sits inside that line's bar, which
                // runs from 23 dp to 40 dp.
                canvas.drawText(text, 3 * density, (36 + i * 20 + (colCount == 1 ? 0.5f : 0)) * density, paint);
                i++;
                if (i >= eventsPerDay)
                    break;
            }

            canvas.restore();
        }

        /**
         * The format is created once per cell, and its time zone is set from the given calendar on
         * each call, so times appear in that calendar's zone.
         */
        private String getShortTimeString(GregorianCalendar time) {
            if (timeFormat == null)
                timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            timeFormat.setTimeZone(time.getTimeZone());
            return timeFormat.format(time.getTime());
        }

        private String getShortDateString(GregorianCalendar date) {
            if (dateFormat == null)
                dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
            dateFormat.setTimeZone(date.getTimeZone());
            return dateFormat.format(date.getTime());
        }

        /**
         * Compares calendar fields, each read in its own calendar's time zone.
         */
        private boolean isSameDay(GregorianCalendar date0, GregorianCalendar date1) {
            return date0.get(Calendar.YEAR) == date1.get(Calendar.YEAR) &&
                    date0.get(Calendar.MONTH) == date1.get(Calendar.MONTH) &&
                    date0.get(Calendar.DAY_OF_MONTH) == date1.get(Calendar.DAY_OF_MONTH);
        }
    }
}
