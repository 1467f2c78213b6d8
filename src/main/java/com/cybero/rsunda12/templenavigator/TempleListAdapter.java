/*
 * Binds a list of TempleMarker entries to card views in a RecyclerView and gives each card a popup
 * menu. The menu can start navigation, open a wiki page, share the temple, report a wrong GPS
 * location or show a full-screen image. Filtering runs through ValueFilter, which builds a new
 * list from fullList and swaps it into subList; every bind, count and getItem call reads subList.
 * Menu actions go through one TempleUtils instance built from the context, and the report and
 * image actions first check the isInternetAvailable flag set at construction. A row tap is passed
 * as an adapter position to the ClickListener set through setClickListener.
 */
package com.cybero.rsunda12.templenavigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.cybero.rsunda12.templenavigator.service.ImageDownloadService;
import com.cybero.rsunda12.templenavigator.utilities.ClickListener;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows TempleMarker cards and filters them by title or snippet. subList is the list on screen and
 * fullList is the full list the filter always searches.
 */
public class TempleListAdapter extends RecyclerView.Adapter<TempleListAdapter.ViewHolder> implements Filterable {
    /**
     * These are the rows currently shown. publishResults replaces the whole list, so positions
     * from clicks index this list, not fullList.
     */
    private List<TempleMarker> subList;
    private final List<TempleMarker> fullList;
    private ValueFilter valueFilter;
    private ClickListener clicklistener = null;
    private final Context context;
    private final String WIKI_URL;
    private final Integer imgid;
    private final Boolean isInternetAvailable;
    private final boolean shareable;
    private final String provider;
    private final String lang;
    private final TempleUtils utils;

    public TempleListAdapter(List<TempleMarker> dataList, Context context, Integer imgid, Boolean isInternetAvailable,
                                    boolean shareable,String provider, String lang) {
        // Both fields start as the same caller-owned list, so until a filter result is published
        // they are one object, and changes the caller makes to it show in both.
        this.subList = dataList;
        this.fullList = dataList;
        this.context = context;
        // The marker id is appended to this base address when the wiki page is opened.
        this.WIKI_URL = context.getResources().getString(R.string.wiki_url);
        this.imgid = imgid;
        this.isInternetAvailable = isInternetAvailable;
        this.shareable = shareable;
        this.provider = provider;
        this.lang = lang;
        this.utils = new TempleUtils(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.temple_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position indexes subList, so after filtering the same position can hold a different
        // marker.
        final TempleMarker m = subList.get(position);
        holder.title.setText(m.getTitle());
        holder.description.setText(m.getSnippet());
        final String wikiRef = m.getID();
        final String img = m.getImgsource();
        // Every card shows the same drawable resource imgid; the marker's own image source is
        // fetched only through the big-image menu entry.
        Picasso.get().load(imgid).fit().into(holder.imageView);
        holder.buttonViewOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, holder.buttonViewOption);
                popup.inflate(R.menu.submenu);
                // Only "H" and "T" replace the titles; any other lang keeps the titles inflated
                // from the menu resource. Items are addressed by index 0 to 4 here and below, so
                // the order in R.menu.submenu must stay start, wiki, share, GPS issue, big image.
                switch (lang) {
                    case "H":
                        popup.getMenu().getItem(0)
                                .setTitle(R.string.mnu_start_H);
                        popup.getMenu().getItem(1)
                                .setTitle(R.string.mnu_wiki_H);
                        popup.getMenu().getItem(2)
                                .setTitle(R.string.mnu_share_H);
                        popup.getMenu().getItem(3)
                                .setTitle(R.string.mnu_gps_issue_H);
                        popup.getMenu().getItem(4)
                                .setTitle(R.string.mnu_big_image_H);
                        break;
                    case "T":
                        popup.getMenu().getItem(0)
                                .setTitle(R.string.mnu_start_T);
                        popup.getMenu().getItem(1)
                                .setTitle(R.string.mnu_wiki_T);
                        popup.getMenu().getItem(2)
                                .setTitle(R.string.mnu_share_T);
                        popup.getMenu().getItem(3)
                                .setTitle(R.string.mnu_gps_issue_T);
                        popup.getMenu().getItem(4)
                                .setTitle(R.string.mnu_big_image_T);
                        break;
                }
                // Each entry is hidden when its data or setting is missing. A null or empty id
                // hides the wiki link, shareable false hides sharing, and a provider other than
                // exactly "Self" hides the GPS report. A null or empty image source hides the big
                // image. provider must be non-null.
                if (wikiRef==null || wikiRef.length()==0) {
                    popup.getMenu().getItem(1).setVisible(false);
                }
                if (!shareable) {
                    popup.getMenu().getItem(2).setVisible(false);
                }
                if (!provider.equals("Self")) {
                    popup.getMenu().getItem(3).setVisible(false);
                }
                if (img==null || img.length()==0) {
                    popup.getMenu().getItem(4).setVisible(false);
                }
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.mnu_start:
                                utils.startDirectNavigation(m.getPosition().latitude,
                                        m.getPosition().longitude);
                                break;
                            case R.id.mnu_wiki:
                                    System.out.println("~~~" + WIKI_URL + wikiRef);
                                    utils.openWebPage(WIKI_URL + wikiRef);
                                break;
                            case R.id.mnu_share:
                                LatLng pos = m.getPosition();
                                // The shared address is the raw coordinates, e.g. "13.08,80.27"
                                // for latitude 13.08 and longitude 80.27.
                                String addr = pos.latitude + "," + pos.longitude;
                                utils.shareTemple(m.getTitle() + "," + m.getSnippet(), addr);
                                break;
                            case R.id.mnu_gps_issue:
                                reportLocationIssue(m);
                                break;
                            case R.id.mnu_big_image:
                                displayBigImage(img);
                        }
                        return false;
                    }
                });

                popup.show();//showing popup menu
            }
        });
    }

    @Override
    public int getItemCount() {
        return subList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView description;
        final ImageView imageView;
        final TextView buttonViewOption;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item);
            description = view.findViewById(R.id.textView1);
            imageView = view.findViewById(R.id.icon);
            buttonViewOption = view.findViewById(R.id.textViewOptions);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAbsoluteAdapterPosition gives the row's place in the adapter's current subList;
            // it can be RecyclerView.NO_POSITION when the holder has no current position.
            if (clicklistener != null) clicklistener.itemClicked(getAbsoluteAdapterPosition());
        }
    }

    /**
     * Reads the filtered list, so the position must come from the same filtered view, such as one
     * passed to the ClickListener.
     */
    public TempleMarker getItem(int position) {
        return subList.get(position);
    }

    public void setClickListener(ClickListener itemClickListener) {
        this.clicklistener = itemClickListener;
    }

    @Override
    public Filter getFilter() {
        // One ValueFilter is created on first use and reused for every later filter request.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the full list. Otherwise matching is a
            // case-insensitive substring test on title or snippet, so "ram" matches the title "Sri
            // Rama Temple". Titles and snippets must be non-null.
            if (constraint != null && constraint.length() > 0) {
                String s = constraint.toString().toUpperCase();
                List<TempleMarker> filterList = new ArrayList<>();
                for (TempleMarker tm : fullList) {
                    if (tm.getTitle().toUpperCase().contains(s) || tm.getSnippet().toUpperCase().contains(s))
                        filterList.add(tm);
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = fullList.size();
                results.values = fullList;
            }
            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replacing the list and calling notifyDataSetChanged rebinds every visible card; no
            // item-level change events are sent.
            subList = (ArrayList<TempleMarker>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the extra text for a location report from the "lat" and "lng" preferences. If both
     * are empty it returns an empty string; otherwise it reverse-geocodes the point and asks for
     * one result. For lat "13.08" and lng "80.27", the text is two newlines, then "Proposed GPS
     * Location: 13.08,80.27", a newline, and the feature name, locality, admin area and country
     * joined by commas. An empty result or an IOException leaves it empty.
     */
    private String getAddress() {
        String lat = utils.getPreference("lat");
        String lng = utils.getPreference("lng");
        Log.i("#GPS", lat+","+lng);
        if (!(lat.equals("") && lng.equals(""))) {
            String address = "";
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                double latitude = Double.parseDouble(lat);
                double longitude = Double.parseDouble(lng);
                List<Address> addresses = geocoder.getFromLocation(
                        latitude,
                        longitude,
                        1);
                if (!addresses.isEmpty()) {
                    Address obj = addresses.get(0);
                    String area = obj.getFeatureName();
                    String city = obj.getLocality();
                    String state = obj.getAdminArea();
                    String country = obj.getCountryName();
                    address = "\n\nProposed GPS Location: "+lat+","+lng+"\n"+area + ", " + city + ", " + state + ", " + country;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return address;
        }
        return "";
    }

    /**
     * On success the callback fills the preview with the downloaded bitmap. On failure it shows
     * the message and clears the image with resource 0. The list and Flyer overloads are required
     * by DataCallback and do nothing here.
     */
    private DataCallback prepareCallback(ImageView ivPreview) {
        return new DataCallback() {
            public void onSuccess(Bitmap result) {
                ivPreview.setImageBitmap(result);
            }
            public void onFail(String msg) {
                utils.showAlert(msg);
                ivPreview.setImageResource(0);
            }
            public void onSuccess(List<TempleMarker> data){}
            public void onSuccess(Flyer data){}
        };
    }

    /**
     * Shows url full screen in a dialog that the back key or an outside touch cannot cancel, so
     * only the close button dismisses it. Without internet it only shows an alert.
     */
    private void displayBigImage(String url) {
        if(!isInternetAvailable){
            utils.showAlert(R.string.err_no_internet);
            return;
        }
        final Dialog previewDialog = new Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.setCancelable(false);
        previewDialog.setContentView(R.layout.preview_image);
        Button btnClose = previewDialog.findViewById(R.id.btnIvClose);
        ImageView ivPreview = previewDialog.findViewById(R.id.iv_preview_image);
        //load to image view in background
        ivPreview.setBackgroundResource(R.drawable.progress_animation);
        DataCallback dataCallback = prepareCallback(ivPreview);
        // The download starts before the dialog is shown, and its result reaches the ImageView
        // only through dataCallback.
        new ImageDownloadService(context, dataCallback, url).execute();

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                previewDialog.dismiss();
            }
        });
        previewDialog.show();
    }

    /**
     * Asks for confirmation, then sends a message naming the temple, its trimmed snippet and any
     * address built from the coordinates the user saved.
     */
    private void reportLocationIssue(final TempleMarker marker) {
        if(!isInternetAvailable){
            utils.showAlert(R.string.err_no_internet);
            return;
        }
        final String temple = marker.getTitle();
        String temp = marker.getSnippet();
        final String snippet;
        // Only the snippet text before the first "--" is reported, e.g. "Chennai--Open 6am"
        // becomes "Chennai".
        if(temp.contains("--"))
            snippet = temp.substring(0,temp.indexOf("--"));
        else
            snippet = temp;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You are about to report wrong GPS location for Temple: "
                +temple+"?");
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_logo);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // getAddress runs when Yes is pressed, so it uses the preferences saved at
                        // that moment and may add nothing.
                        String contactdetails = "The GPS location for Temple: "+temple+", "+snippet
                                +" is wrong. Please correct it."+getAddress();
                        utils.sendWhatsAppMessage(contactdetails);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        dialog.dismiss();
                    }
                });

        builder.show();
    }

}
