/*
 * Turns row clicks of a RecyclerView into callbacks that carry an adapter position. addTo
 * registers an attach listener that puts one shared OnClickListener on each child as it appears.
 * setOnItemClickListener stores the callback that this listener forwards to. Clicks that come
 * before a callback is set are ignored.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item clicks for a RecyclerView: every row attached to it reports a click with its adapter
 * position. Rows that are disabled, such as section headers, report nothing.
 */
public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is looked up at click time, so it follows items inserted or moved after
            // the row was bound.
            int position = recyclerView.getChildAdapterPosition(v);
            // NO_POSITION clicks, from rows being removed or not yet laid out, are dropped.
            if (itemClickListener != null && v.isEnabled() && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Setting the listener on attach also covers rows created later and rows brought
                // back from recycling.
                view.setOnClickListener(clickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // Returns this so that addTo(...).setOnItemClickListener(...) can be chained.
        itemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
