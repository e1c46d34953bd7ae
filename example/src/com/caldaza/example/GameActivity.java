package com.caldaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The sample game: one activity that embeds the SDK the way a game does.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Sample game");
        setContentView(title);
    }
}
