package com.briderio.overlayvideoimage.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.briderio.overlayvideoimage.R;
import com.telriro.permissions.MultiplePermissionsRequester;

import adapter.MainPagerAdapter;
import app.util.MediaHelper;
import app.util.PremiumHelperBridge;

/**
 * The main screen: the two tabs of exported projects (videos, images) and the two new-project
 * actions, which send the user to the gallery to pick the base.
 */
public class MainActivity extends AppCompatActivity {
    private MultiplePermissionsRequester storagePermissions;
    private ViewPager2 projectsPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        storagePermissions = new MultiplePermissionsRequester(this, MediaHelper.getStoragePermissions());

        projectsPager = findViewById(R.id.projectsPager);
        projectsPager.setAdapter(new MainPagerAdapter(this));
        findViewById(R.id.tabVideos).setOnClickListener(v -> projectsPager.setCurrentItem(0));
        findViewById(R.id.tabImages).setOnClickListener(v -> projectsPager.setCurrentItem(1));
        findViewById(R.id.btnNewVideoProject).setOnClickListener(v -> startNewProject(87));
        findViewById(R.id.btnNewImageProject).setOnClickListener(v -> startNewProject(86));

        // The splash passes the user's ad-free choice from the consent form.
        if (getIntent().getBooleanExtra("IntentDataUserPreferredPremium", false)) {
            PremiumHelperBridge.openPremiumFromSettings(this);
        }
    }

    /** The gallery lists media of the type; the pick comes back with the type as request code. */
    private void startNewProject(int mediaType) {
        startActivityForResult(new Intent(this, MediaGalleryActivity.class)
                .putExtra(MediaHelper.intentDataMediaType, mediaType), mediaType);
    }

    /** The project tabs ask for storage access here, where the requester was made. */
    public void requestStoragePermission(PremiumHelperBridge.PermissionGrantCallback callback) {
        PremiumHelperBridge.requestPermissions(this, storagePermissions, callback);
    }
}
