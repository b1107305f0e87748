/*
 * Shows a list of items on a watch screen and turns taps on rows into typed callbacks. A header
 * view at the top is an empty, tappable strip, and the private RowAdapter builds each row from the
 * items list. The row's look comes from the pluggable WearListViewAdpater. setItems,
 * setListAdapter and setAmbient all end in refresh, which redraws every visible row. Speech icons
 * created for rows are kept weakly, so that setSpeechRecognizerEnabled and setSpeechVolume can
 * reach every live icon without holding rows that were dropped.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Watch list: items drawn through a WearListViewAdpater, an empty region at the top (where a round
 * screen is narrow) that reports its own taps, and the item at the vertical centre.
 */
public class WearListView<T> extends ListView {

    /**
     * Supplies the text, icons, colours and optional custom layout of each row; it starts as a
     * default instance until setListAdapter replaces it.
     */
    private WearListViewAdpater<T> adapter = new WearListViewAdpater<>();
    /**
     * Always a private copy made by setItems, so later changes to the caller's list do not reach
     * the rows until setItems is called again.
     */
    private List<T> items = new ArrayList<>();
    private OnItemClickListener<T> listener;
    private final View topRegion;
    private boolean isAmbient;
    private boolean speechEnabled = true;
    /**
     * Backed by a WeakHashMap, so an icon whose row is no longer referenced drops out of the set
     * on its own.
     */
    private final Set<SpeechRecognitionIconView> speechIcons = Collections.newSetFromMap(new WeakHashMap<SpeechRecognitionIconView, Boolean>());

    public WearListView(Context context) {
        super(context);
        // No divider and a transparent selector, so rows touch and get no highlight; each row
        // paints its own background in getView.
        setDivider(null);
        setSelector(android.R.color.transparent);
        topRegion = new View(context);
        topRegion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTopEmptyRegionClick();
            }
        });
        topRegion.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onTopEmptyRegionLongClick();
                // Returning true consumes the long press, so a plain click is not reported after
                // it.
                return true;
            }
        });
        // The header must be added before setAdapter below. ListView then wraps RowAdapter in a
        // HeaderViewListAdapter, and refresh depends on that wrapper.
        addHeaderView(topRegion, null, false);
        // Default strip height; for example, 20 dp at density 2.0 becomes 40 pixels.
        setTopRegionHeightDp(20);
        setAdapter(new RowAdapter());
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions count the header, so with one header a click on position 3
                // maps to items index 2.
                if (listener != null) listener.onItemClick(items.get(position - getHeaderViewsCount()));
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onItemLongClick(items.get(position - getHeaderViewsCount()));
                return true;
            }
        });
    }

    public void setTopRegionHeightDp(int heightDp) {
        // Converts dp to pixels with the screen density and truncates to an int; the strip always
        // fills the list's width.
        topRegion.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (heightDp * getResources().getDisplayMetrics().density)));
    }

    public void setListAdapter(WearListViewAdpater<T> adapter) {
        this.adapter = adapter;
        refresh();
    }

    public void setListener(OnItemClickListener<T> listener) {
        this.listener = listener;
    }

    public void setItems(List<T> items) {
        // A null list becomes an empty one, so getCount and get never see null.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<T>();
        refresh();
    }

    public List<T> getItems() {
        return items;
    }

    public void setAmbient(boolean ambient) {
        isAmbient = ambient;
        refresh();
    }

    public void setSpeechRecognizerEnabled(boolean enabled) {
        speechEnabled = enabled;
        // Iterates over a snapshot, so the weak set cannot change during the loop.
        for (SpeechRecognitionIconView icon : new ArrayList<>(speechIcons))
            icon.onSpeechRecognizerEnabledChange(enabled);
    }

    public void setSpeechVolume(int normalizedVolume, boolean isAnalyzing) {
        for (SpeechRecognitionIconView icon : new ArrayList<>(speechIcons))
            icon.onSpeechVolumeChanged(normalizedVolume, isAnalyzing);
    }

    /**
     * Unwraps the header wrapper to reach RowAdapter. notifyDataSetChanged makes every visible row
     * go through getView again.
     */
    public void refresh() {
        ((BaseAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    }

    /**
     * The item drawn at the vertical centre, or the first visible one, or null for an empty list.
     */
    public T getCenterItem() {
        // pointToPosition gives -1 when no row is under the centre, so it comes out as -2 once the
        // header is subtracted; the header itself gives -1.
        int position = pointToPosition(getWidth() / 2, getHeight() / 2) - getHeaderViewsCount();
        if (position < 0 || position >= items.size())
            position = Math.max(0, getFirstVisiblePosition() - getHeaderViewsCount());
        // When the list is empty, 0 is not below size 0, so the result is null.
        return position < items.size() ? items.get(position) : null;
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T item = items.get(position);
            View row;
            // A non-null class means the adapter draws this item with its own view type instead of
            // the default row.
            Class<? extends View> custom = adapter.getCustomLayout(item);
            if (custom != null) {
                try {
                    // A recycled view is reused only when its exact class matches. Otherwise a new
                    // one is built through a public constructor that takes only a Context.
                    row = convertView != null && convertView.getClass() == custom ? convertView
                            : custom.getConstructor(Context.class).newInstance(getContext());
                } catch (Exception e) {
                    // A custom class lacking that constructor fails here on the first row that
                    // uses it.
                    throw new IllegalStateException("Cannot create " + custom, e);
                }
                adapter.fillCustomLayout(item, row, isAmbient);
            } else {
                // Default rows are built new on every call and convertView is ignored, so each
                // redraw creates a new bullet, and for speech items a new icon.
                row = createRow(item);
            }
            // Ambient mode forces black behind every row, custom ones too, whatever colour the
            // adapter gives.
            row.setBackgroundColor(isAmbient ? Color.BLACK : adapter.getBackgroundColor(item, position));
            return row;
        }

        private View createRow(T item) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Round screens get 28 dp of left padding instead of 12 to keep the bullet inside the
            // curved edge.
            AndroidHelper.setPaddingDp(row, WatchLayout.isRoundWatch ? 28 : 12, 8, 12, 8);
            // The bullet is a 40 dp square; at density 2.0 that is 80 pixels.
            int size = (int) (40 * getResources().getDisplayMetrics().density);
            View bullet;
            Bitmap bitmap = adapter.getImageIconBitmap(item);
            // A picture takes precedence over a speech icon, and a speech icon over a plain
            // bullet.
            if (bitmap != null) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(bitmap);
                // Clipping to the outline of the oval background crops the picture to a circle.
                image.setClipToOutline(true);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                image.setBackground(circle);
                bullet = image;
            } else if (adapter.isSpeechRecognitionIcon(item)) {
                SpeechRecognitionIconView icon = new SpeechRecognitionIconView(getContext());
                icon.setGravity(Gravity.CENTER);
                icon.onSpeechRecognizerEnabledChange(speechEnabled);
                // Registered so later enable and volume changes reach this icon; it starts from
                // the current speechEnabled state.
                speechIcons.add(icon);
                bullet = icon;
            } else {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The inset is a fifth of the bullet size, for example 16 pixels on each side of
                // an 80-pixel bullet.
                image.setPadding(size / 5, size / 5, size / 5, size / 5);
                if (adapter.getBulletIcon(item) != 0)
                    image.setImageResource(adapter.getBulletIcon(item));
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                int color = adapter.getBulletColor(item);
                // Ambient mode uses a black fill with a 2-pixel white ring. Otherwise a colour of
                // 0 from the adapter falls back to the action colour resource.
                circle.setColor(isAmbient ? Color.BLACK : color != 0 ? color : getResources().getColor(R.color.action));
                circle.setStroke(isAmbient ? 2 : 0, Color.WHITE);
                image.setBackground(circle);
                bullet = image;
            }
            row.addView(bullet, new LinearLayout.LayoutParams(size, size));
            TextView text = new TextView(getContext());
            text.setText(adapter.getText(item));
            text.setTextSize(16);
            text.setMaxLines(3);
            text.setTextColor(getResources().getColor(isAmbient ? R.color.text_ambient : R.color.text_dark));
            AndroidHelper.setPaddingLeftDp(text, 12);
            // Width 0 with weight 1 lets the text take all width the bullet leaves, wrapping up to
            // 3 lines.
            row.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            return row;
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);

        void onItemLongClick(T item);

        void onTopEmptyRegionClick();

        void onTopEmptyRegionLongClick();
    }
}
