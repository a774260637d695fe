package com.briderio.overlayvideoimage.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened from the export notifications (extra notification=true): brings the main screen forward
 * and closes.
 */
public class NotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        main.putExtra("notification", getIntent().getBooleanExtra("notification", false));
        startActivity(main);
        finish();
    }
}
