package com.cybero.rsunda12.templenavigator;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;

import java.util.Calendar;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutActivity extends AppCompatActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the builder chain, because getHomeText reads this field while the
        // page is being built.
        context = AboutActivity.this;
        Element shareElement = new Element();
        shareElement
                .setIconDrawable(android.R.drawable.ic_menu_share)
                .setTitle("Share")
                .setOnClickListener(view -> {
                    new TempleUtils(context).shareApplication();
                });

        View aboutPage = new AboutPage(this)
                .isRTL(false)
                .setImage(R.drawable.tn_about)
                .setDescription(getHomeText())
                .addItem(new Element().setTitle("Version " + BuildConfig.VERSION_NAME))
                .addGroup("Connect with us")
                .addEmail("contact@example.com")
                .addWebsite("http://blog.example/")
                .addPlayStore("com.cybero.rsunda12.templenavigator")
                .addItem(shareElement)
                .addItem(getCopyRightsElement())
                .create();

        setContentView(aboutPage);

    }

    private Element getCopyRightsElement() {
        Element copyRightsElement = new Element();
        final String copyRights = String.format(getString(R.string.copy_right), Calendar.getInstance().get(Calendar.YEAR));
        copyRightsElement.setTitle(copyRights);
        copyRightsElement.setIconDrawable(R.drawable.about_icon_copy_right);
        copyRightsElement.setIconTint(R.color.about_item_icon_color);
        copyRightsElement.setIconNightTint(android.R.color.white);
        copyRightsElement.setGravity(Gravity.CENTER);
        // The click toast shows the same text that was built once for the title.
        copyRightsElement.setOnClickListener(e -> Toast.makeText(AboutActivity.this, copyRights, Toast.LENGTH_SHORT).show());
        return copyRightsElement;
    }

    private String getHomeText() {
        final String language = new TempleUtils(context).getPreference("language");
        // Only the exact codes "T" and "H" pick their own text, and any other stored value falls
        // back to the E text.
        switch (language) {
            case "T":
                return context.getString(R.string.about_text_T);
            case "H":
                return context.getString(R.string.about_text_H);
            default:
                return context.getString(R.string.about_text_E);
        }
    }

}
