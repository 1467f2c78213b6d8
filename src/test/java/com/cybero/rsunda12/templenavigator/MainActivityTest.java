package com.cybero.rsunda12.templenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
    private static final String KAPALI = "Kapaleeshwarar Temple, Mylapore: a Shiva temple in the heart of Chennai.";
    private static final String MEENAKSHI = "Meenakshi Amman Temple, Madurai: known for its tall gopurams.";

    private MainActivity home() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView desc = activity.findViewById(R.id.temple_desc);
        waitFor(() -> desc.getText().length() > 0);
        return activity;
    }

    /** Relaunches the home screen until the flyer with every link is drawn. */
    private MainActivity homeWithLinks() {
        while (true) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            TextView desc = controller.get().findViewById(R.id.temple_desc);
            waitFor(() -> desc.getText().length() > 0);
            if (desc.getText().toString().equals(KAPALI)) {
                ImageView share = controller.get().findViewById(R.id.img_share);
                waitFor(() -> share.getDrawable() != null);
                return controller.get();
            }
            controller.pause().stop().destroy();
        }
    }

    private Menu menu(MainActivity activity) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void homeSyncsDataAndShowsFlyerWithItsLinkIcons() {
        MainActivity activity = home();
        String text = ((TextView) activity.findViewById(R.id.temple_desc)).getText().toString();
        assertTrue(text, text.equals(KAPALI) || text.equals(MEENAKSHI));
        assertFalse(utils.getPreference("dataver").isEmpty());
        assertTrue(utils.dataExist("index.e") && utils.dataExist("master.e") && utils.dataExist("chennai_route.json"));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable());
        ImageView youtube = activity.findViewById(R.id.img_youtube);
        if (text.equals(KAPALI)) {
            waitFor(() -> youtube.getDrawable() != null);
        } else {
            assertNull(youtube.getDrawable());
            assertNull(((ImageView) activity.findViewById(R.id.img_location)).getDrawable());
            assertNull(((ImageView) activity.findViewById(R.id.img_url)).getDrawable());
        }
    }
}
