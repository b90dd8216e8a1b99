/*
 * Lists icon packs for sale as cards, each with a title, pack image, buy button and badges for new
 * and purchased state. The constructor casts the hosting Context to OnPurchaseListener, and every
 * buy button forwards its position and model item to that listener. Binding restyles the card
 * through Theme and sets the badges and button label from the item's purchased flag.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIconStore;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterStore extends RecyclerView.Adapter<AdapterStore.ViewHolder> {

    /**
     * Implemented by the context given to the constructor; called with the bound position and item
     * on each buy-button click.
     */
    public interface OnPurchaseListener {
        void OnPurchaseClick(int position, ModelIconStore item);
    }

    /**
     * Stays null when the context does not implement the interface; the ClassCastException is only
     * logged.
     */
    private OnPurchaseListener purchaseListener;

    private final Context context;
    /**
     * The caller's list is kept as given and read on every bind and every count.
     */
    private final List<ModelIconStore> list;

    public AdapterStore(Context context, List<ModelIconStore> items) {
        this.context = context;
        list = items;

        try {
            purchaseListener = (OnPurchaseListener) context;
        } catch (ClassCastException e) {
            Log.e("ERROR", "Activity must implement AdapterCallback.");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_icon_store, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ModelIconStore item = list.get(position);
        boolean purchased = item.isPurchased();

        Theme theme = new Theme(context, holder.itemView);
        // Set views
        holder.textTitle.setTextColor(theme.getTitleTextColor());
        holder.textSubTitle.setTextColor(theme.getTextColor());
        holder.layoutCard.setBackgroundResource(theme.getCardviewBackground());
        holder.buttonBuy.setBackgroundResource(theme.getButtonBackground());

        if (purchased) {
            // Adjust the visibility of the overlaying views
            holder.imageNew.setVisibility(View.INVISIBLE);
            // Purchased packs show the check badge instead of the new badge.
            holder.imageCheck.setVisibility(View.VISIBLE);

            // Purchased packs get the icon_store_button label, while the others get button_buy.
            holder.buttonBuy.setText(R.string.icon_store_button);
        } else {
            // Adjust the visibility of the overlaying views
            holder.imageNew.setVisibility(item.getTitle() == R.string.pack_streaming ? View.VISIBLE : View.INVISIBLE);
            holder.imageCheck.setVisibility(View.INVISIBLE);

            holder.buttonBuy.setText(R.string.button_buy);
        }

        // Set data
        holder.textTitle.setText(item.getTitle());
        holder.imagePack.setImageResource(item.getImage());

        // Rebinding replaces the click listener, which captures this bind's position and item.
        holder.buttonBuy.setOnClickListener((view) -> purchaseListener.OnPurchaseClick(position, item));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutCard;
        TextView textTitle;
        TextView textSubTitle;
        ImageView imageNew;
        ImageView imageCheck;
        ImageView imagePack;
        Button buttonBuy;

        ViewHolder(View itemView) {
            super(itemView);

            layoutCard = itemView.findViewById(R.id.layoutCard);
            textTitle = itemView.findViewById(R.id.textTitle);
            textSubTitle = itemView.findViewById(R.id.textSubTitle);
            imageNew = itemView.findViewById(R.id.imageNew);
            imageCheck = itemView.findViewById(R.id.imageCheck);
            imagePack = itemView.findViewById(R.id.imagePack);
            buttonBuy = itemView.findViewById(R.id.buttonBuy);
        }
    }
}
