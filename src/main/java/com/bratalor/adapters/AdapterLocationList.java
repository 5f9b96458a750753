/*
 * Shows a list of servers as rows, each with a flag image and a checkbox, and keeps at most one
 * row selected. Tapping either the flag or the checkbox stores that row's position in
 * lastCheckedPosition and redraws every row, so each bind checks only the row at that position.
 * getSelectedServer and setSelectedServer read and set the same index from outside. The context is
 * captured in onCreateViewHolder, so a holder must be created before onBindViewHolder can load
 * flag assets.
 */
package com.bratalor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalor.R;
import com.bratalor.base.LogUtil;
import com.bratalor.beans.ServerDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class AdapterLocationList extends RecyclerView.Adapter<AdapterLocationList.LocationViewHolder> {

    /**
     * Set in onCreateViewHolder and used by onBindViewHolder to open the flag assets.
     */
    private Context context;
    /**
     * Index into serverDetailsList of the one checked row; -1 means no row is checked.
     */
    private int lastCheckedPosition = -1;
    private List<ServerDetails> serverDetailsList;

    public AdapterLocationList(List<ServerDetails> serverDetailsList) {
        this.serverDetailsList = serverDetailsList;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new LocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {

        // The server is read by the holder's current adapter position rather than by the position
        // argument.
        ServerDetails serverDetail = this.serverDetailsList.get(holder.getAdapterPosition());

        try {
            // The asset path uses location_for_image lowercased with the root locale, e.g. "DE"
            // gives "flags/de.png", so the result does not depend on the device locale.
            InputStream ims = context.getAssets().open("flags/" + (serverDetail.location_for_image.toLowerCase(Locale.ROOT)) + ".png");
            Drawable d = Drawable.createFromStream(ims, null);
            holder.imageViewFlag.setImageDrawable(d);
            ims.close();
        } catch (IOException ex) {
            LogUtil.debug("No Image Found -- " + ex.getLocalizedMessage());
            // When the server's own flag cannot be opened, the "us" flag is loaded instead; if
            // that also fails, the image view is left unchanged.
            try {
                InputStream ims = context.getAssets().open("flags/" + ("us") + ".png");
                Drawable d = Drawable.createFromStream(ims, null);
                holder.imageViewFlag.setImageDrawable(d);
                ims.close();
            } catch (IOException exception) {
                LogUtil.debug("No Image Found -- " + exception.getLocalizedMessage());
            }
        }

        holder.checkBoxServer.setText(serverDetail.name);
        // Only the row whose position equals lastCheckedPosition is checked, so a recycled holder
        // does not keep an old check.
        holder.checkBoxServer.setChecked(holder.getAdapterPosition() == lastCheckedPosition);

    }

    /*
    * returns the currently checked server, or null if none is checked
    */
    public ServerDetails getSelectedServer() {
        if (lastCheckedPosition != -1) {
            return serverDetailsList.get(lastCheckedPosition);
        }
        return null;
    }

    /**
     * Accepts any position, including -1 to clear the selection, and rebinds every row so the
     * previous check disappears.
     */
    public void setSelectedServer(int position) {
        lastCheckedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return serverDetailsList.size();
    }

    class LocationViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewFlag;
        CheckBox checkBoxServer;

        LocationViewHolder(View itemView) {
            super(itemView);

            checkBoxServer = itemView.findViewById(R.id.checkBoxServer);
            imageViewFlag = itemView.findViewById(R.id.imageViewFlag);

            imageViewFlag.setOnClickListener(v -> {
                // A full refresh, rather than a single item change, is what unchecks the
                // previously checked row.
                lastCheckedPosition = getAdapterPosition();
                notifyDataSetChanged();
            });
            checkBoxServer.setOnClickListener(v -> {
                lastCheckedPosition = getAdapterPosition();
                notifyDataSetChanged();
            });
        }

    }
}
