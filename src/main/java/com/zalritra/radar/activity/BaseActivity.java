package com.zalritra.radar.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalritra.radar.R;

import dialog.DialogHelper;

/**
 * Base of the app's screens: the action bar shows an up arrow, which calls
 * {@link #onNavigationBack()}.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onNavigationBack();
        }
        return super.onOptionsItemSelected(item);
    }

    /** The up arrow: closes the screen. Screens that must ask first override it. */
    public boolean onNavigationBack() {
        finish();
        return true;
    }

    /** A notice with the message and one "confirm" button. */
    public static void showMessageDialog(Activity activity, String message) {
        DialogHelper.showConfirm(activity, activity.getString(R.string.notice), message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null);
    }
}
