/*
 * Adapts a Cursor to RecyclerView: the item count is the cursor's row count, and each bind moves
 * the cursor to the position before calling the subclass's bindViewHolder.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: row i of the list is row i of the cursor. The cursor belongs
 * to whoever hands it in (a loader closes its own), so swapping does not close the old one.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Binds the holder to the cursor, which is already moved to the row at position.
     */
    public abstract void bindViewHolder(VH holder, int position, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // If the cursor is null or the move fails, for instance because the row is gone since the
        // count was taken, the holder keeps whatever it showed before.
        if (cursor != null && cursor.moveToPosition(position)) {
            bindViewHolder(holder, position, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Shows the rows of newCursor (none for null).
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // Every row is rebound, because no row-level difference between the two cursors is worked
        // out.
        notifyDataSetChanged();
    }

    /**
     * Binds every row again, e.g. after the selected or connected profile changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
