/*
 * Shows the static help layout and does nothing else.
 */
package com.brarifen.AppActivities;

import android.os.Bundle;

import com.brarifen.R;

public class HelpActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

    }
}
