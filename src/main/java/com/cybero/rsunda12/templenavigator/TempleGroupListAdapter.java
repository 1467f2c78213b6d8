/*
 * Binds each TempleGroup to a card that shows its title, its snippet and a drawable looked up by
 * name and loaded through Picasso. A row tap is passed as its adapter position to the one optional
 * ClickListener, and getItem maps that position back to the group. The list is kept by reference,
 * not copied.
 */
package com.cybero.rsunda12.templenavigator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cybero.rsunda12.templenavigator.model.TempleGroup;
import com.cybero.rsunda12.templenavigator.utilities.ClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

class TempleGroupListAdapter extends RecyclerView.Adapter<TempleGroupListAdapter.ViewHolder> {
    private final List<TempleGroup> groupList;
    private ClickListener clicklistener = null;
    private final Context context;

    public TempleGroupListAdapter(List<TempleGroup> groupList, Context context) {
        this.context = context;
        this.groupList = groupList;
    }
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.temple_group_card, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TempleGroup templegroup = groupList.get(position);
        holder.title.setText(templegroup.getTitle());
        holder.description.setText(templegroup.getSnippet());
        // getIdentifier turns the image name into a resource id, giving 0 when no drawable of that
        // name exists.
        int imgId= context.getResources().getIdentifier(templegroup.getImgSource(),"drawable",context.getPackageName());
        // fit() scales the image to the ImageView's measured size.
        Picasso.get().load(imgId).fit().into(holder.imageView);
    }
    @Override
    public int getItemCount() {
        return groupList.size();
    }
    public TempleGroup getItem(int position) {
        return groupList.get(position);
    }
    public void setClickListener(ClickListener clickListener) {
        this.clicklistener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        final TextView title;
        final TextView description;
        final ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item);
            description = itemView.findViewById(R.id.textView1);
            imageView = itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored.
            if (clicklistener != null) {
                // The absolute adapter position is the index that getItem reads from groupList.
                clicklistener.itemClicked(getAbsoluteAdapterPosition());
            }
        }
    }
}
