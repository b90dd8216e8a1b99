package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The icon gallery: each section is laid out as a header row over its icons. Positions run through
 * the sections in order, one for the header and then one per icon, so a section of n icons takes
 * n + 1 positions. The header spans the whole row of the caller's GridLayoutManager.
 */
public class AdapterGallerySectioned extends RecyclerView.Adapter<AdapterGallerySectioned.ViewHolder> {

    private static final int HEADER_SECTION = 0;
    private static final int ITEM_SECTION = 1;

    private final Context context;
    private final List<Section> sections;

    public AdapterGallerySectioned(Context context, List<Section> sections, RecyclerView recyclerView) {
        this.context = context;
        this.sections = sections;

        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) == HEADER_SECTION ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Returns the icon at this position, or null when the position is a section header.
     */
    public ModelIcon getItem(int position) {
        for (Section section : sections) {
            List<ModelIcon> icons = section.getList();
            if (position <= icons.size()) {
                return position == 0 ? null : icons.get(position - 1);
            }
            position -= icons.size() + 1;
        }
        return null;
    }

    /**
     * Returns the section that holds this position, header or icon.
     */
    private Section getSection(int position) {
        for (Section section : sections) {
            if (position <= section.getList().size()) {
                return section;
            }
            position -= section.getList().size() + 1;
        }
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == HEADER_SECTION) {
            view = inflater.inflate(R.layout.row_gallery_header, parent, false);
            // A disabled row is passed over by ItemClickSupport, so a header is never reported as
            // a clicked icon.
            view.setEnabled(false);
        } else {
            view = inflater.inflate(R.layout.row_gallery_icon, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (getItemViewType(position) == HEADER_SECTION) {
            Theme theme = new Theme(context, holder.itemView);
            holder.textHeader.setText(getSection(position).getTitle());
            holder.textHeader.setTextColor(theme.getDialogTextColor());
        } else {
            holder.imageIcon.setImageResource(getItem(position).getResource());
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += 1 + section.getList().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? HEADER_SECTION : ITEM_SECTION;
    }

    /**
     * Both ids are looked up in either layout; the one a layout lacks stays null and is not used
     * for that row kind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textHeader;
        ImageView imageIcon;

        ViewHolder(View itemView) {
            super(itemView);
            textHeader = itemView.findViewById(R.id.textHeader);
            imageIcon = itemView.findViewById(R.id.imageIcon);
        }
    }
}
