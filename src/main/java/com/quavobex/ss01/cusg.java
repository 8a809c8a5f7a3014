/*
 * Activity whose only behaviour is showing the cusg layout when created.
 */
package com.quavobex.ss01;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class cusg extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.cusg);
    }
}
