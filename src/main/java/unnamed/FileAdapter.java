/*
 * Feeds a GridView with one 16:9 cell per saved media path, keeping a selection flag per path in
 * items and decoded bitmaps in thumbs. setData replaces the list. setItemWidth is given the grid's
 * width and fixes the cell size that both getView and the thumbnail decoder use. Until it runs,
 * cells wrap their content and thumbnails decode for a 256 px target. Callers flip Item.selected,
 * call updateItem, and then read, delete or drop the selected entries; each change ends with
 * notifyDataSetChanged so the grid rebinds.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Grid adapter for the saved photos or videos: one thumbnail per file (the photo itself, or the
 * ".pic" snapshot saved beside a video), with a selection mark while in select mode.
 */
public class FileAdapter extends BaseAdapter {

    /** Columns of the grid; setItemWidth sizes the cells to fill its width. */
    private static final int COLUMNS = 4;

    /**
     * One grid entry; selected only matters while select mode is on, since setSelectMode clears it
     * on every switch.
     */
    public static class Item {
        public String path;
        public boolean selected = false;

        Item(String path) {
            this.path = path;
        }
    }

    private final Context context;
    private final GridView grid;
    private final List<Item> items = new ArrayList<>();
    /**
     * Bitmaps are keyed by the listed path (the video path, not its ".pic"). A failed decode is
     * stored as null too, so it is not retried until the map is cleared.
     */
    private final Map<String, Bitmap> thumbs = new HashMap<>();
    private boolean selectMode = false;
    /**
     * 0 until setItemWidth runs; meanwhile getView uses a wrap-content height and thumbnail uses a
     * 256 px target.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    public FileAdapter(Context ctx, GridView grid) {
        this.context = ctx;
        this.grid = grid;
    }

    /**
     * Shows these paths in this order; null shows nothing.
     */
    public void setData(List<String> paths) {
        // Clearing thumbs along with items drops the bitmaps of paths that are no longer listed.
        items.clear();
        thumbs.clear();
        if (paths != null) {
            for (String p : paths) {
                items.add(new Item(p));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sizes the cells for a grid width px wide: COLUMNS columns with the grid's horizontal
     * spacing between them, each 16:9.
     */
    public void setItemWidth(float width) {
        int spacing = grid.getHorizontalSpacing();
        // Example: width 1080 and spacing 8 give (1080 - 24) / 4 = 264 px wide and 264 * 9 / 16 =
        // 148 px high. The max keeps the width at least 1 when the spacing takes the whole grid.
        itemWidth = Math.max(1, (int) ((width - spacing * (COLUMNS - 1)) / COLUMNS));
        itemHeight = itemWidth * 9 / 16;
        grid.setNumColumns(COLUMNS);
        grid.setColumnWidth(itemWidth);
        // Cached bitmaps were sampled for the old width, so they are dropped and decoded again at
        // the new size.
        thumbs.clear();
        notifyDataSetChanged();
    }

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
        // The id is the position, so ids shift after deleteSelected or removeFiles.
        return position;
    }

    /** Redraws after the item's selection changed. */
    public void updateItem(Item item) {
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Switches select mode; either way every item starts unselected.
     */
    public void setSelectMode(boolean on) {
        selectMode = on;
        for (Item item : items) {
            item.selected = false;
        }
        notifyDataSetChanged();
    }

    public boolean hasSelected() {
        for (Item item : items) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    /** The selected paths in grid order, as an ArrayList. */
    public Serializable getSelectedPaths() {
        // The declared type is Serializable, but the object is an ArrayList<String>, which is what
        // a receiver casts it back to.
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : items) {
            if (item.selected) {
                paths.add(item.path);
            }
        }
        return paths;
    }

    /**
     * Deletes each selected file and the ".pic" beside it, and drops them from the grid.
     */
    public void deleteSelected() {
        // Removing through the iterator lets items shrink during the loop; calling items.remove
        // inside a for-each would throw ConcurrentModificationException.
        Iterator<Item> it = items.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (item.selected) {
                // The delete results are not checked, so the entry leaves the grid either way. For
                // a photo with no ".pic", the second delete just returns false.
                new File(item.path).delete();
                new File(item.path + ".pic").delete();
                thumbs.remove(item.path);
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Drops these paths from the grid (the files are already gone); null does nothing.
     */
    public void removeFiles(String[] paths) {
        if (paths == null) {
            return;
        }
        // Every entry whose path equals p is removed, duplicates included, with one full scan of
        // items per path.
        for (String p : paths) {
            Iterator<Item> it = items.iterator();
            while (it.hasNext()) {
                if (it.next().path.equals(p)) {
                    it.remove();
                    thumbs.remove(p);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A cell is a FrameLayout holding the thumbnail (child 0) and the selection mark (child 1),
     * shown only in select mode: a filled red circle with a tick when selected, a white ring
     * otherwise.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a cell this method built earlier, so the cast holds and its
        // children can be taken by index.
        FrameLayout cell = (FrameLayout) convertView;
        ImageView image;
        TextView mark;
        if (cell == null) {
            cell = new FrameLayout(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(0xFF333333);
            cell.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mark = new TextView(context);
            mark.setGravity(Gravity.CENTER);
            mark.setTextColor(Color.WHITE);
            cell.addView(mark);
        } else {
            image = (ImageView) cell.getChildAt(0);
            mark = (TextView) cell.getChildAt(1);
        }
        // Set on every bind, recycled cells included, so a size from a later setItemWidth still
        // reaches old cells.
        int h = itemHeight > 0 ? itemHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));

        Item item = items.get(position);
        image.setImageBitmap(thumbnail(item.path));

        // Example: itemHeight 148 gives a 29 px mark (148 / 5), 7 px margins and a 2 px ring.
        // Before sizing, the mark falls back to 24 px.
        int markSize = Math.max(24, itemHeight / 5);
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(markSize, markSize, Gravity.TOP | Gravity.END);
        mp.topMargin = markSize / 4;
        mp.rightMargin = markSize / 4;
        mark.setLayoutParams(mp);
        mark.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // A fresh drawable is made per bind because its fill depends on this item's selection, and
        // recycled cells move between items.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(item.selected ? 0xFFFF6B6B : 0x66000000);
        circle.setStroke(Math.max(2, markSize / 12), Color.WHITE);
        mark.setBackground(circle);
        mark.setText(item.selected ? "\u2713" : "");
        return cell;
    }

    /**
     * The picture shown for a path: the photo, or for a video its ".pic"; decoded at about the
     * cell size and kept. Null when there is nothing to decode.
     */
    private Bitmap thumbnail(String path) {
        if (thumbs.containsKey(path)) {
            return thumbs.get(path);
        }
        // For a video the snapshot file is decoded, while the cache key stays the video path.
        String src = UiUtil.hasExtension(path, "mp4", "mov", "avi") ? path + ".pic" : path;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth, without allocating pixels. A file that
        // cannot be decoded leaves outWidth at -1, so the loop below keeps the sample at 1.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, opts);
        int target = itemWidth > 0 ? itemWidth : 256;
        int sample = 1;
        // Doubles the sample while the halved width still reaches the target. Example: outWidth
        // 1920 and target 264 pass at 960 and 480 (sample 2, then 4) and stop at 240, so the
        // picture decodes 480 px wide, never narrower than the cell.
        while (opts.outWidth / (sample * 2) >= target) {
            sample *= 2;
        }
        // Fresh options keep inJustDecodeBounds from the first pass out of the real decode.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(src, opts);
        thumbs.put(path, bmp);
        return bmp;
    }
}
