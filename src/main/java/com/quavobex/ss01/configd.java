/*
 * Shows and saves two on/off settings, kept as "1" or "0" under the keys ntf and chkLocal.
 * onCreate ticks each box only when its stored value is exactly "1"; anything else, a missing
 * value included, leaves it clear. Saving writes both keys and returns to mBase. Cancel and the
 * left arrow return to mBase without writing.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class configd extends AppCompatActivity {

    private static final String TAG = "configd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configd);
        final CheckBox chkNoti = findViewById(R.id.chkNoti);
        final CheckBox chkLocal = findViewById(R.id.chkLocal);
        TextView txtTipo = findViewById(R.id.txtTIPO);
        TextView txtVersion = findViewById(R.id.txtVERSION);
        TextView txtNuevo = findViewById(R.id.txtNUEVO);
        Button btnActualizar = findViewById(R.id.btnActualiza);
        String strNoti = leeini.retrieveset("ntf", getApplicationContext());
        // A null from retrieveset is treated as empty, so equals is never called on null and the
        // box stays clear.
        if (strNoti == null) strNoti = "";
        if (strNoti.equals("1")) chkNoti.setChecked(true);
        strNoti = leeini.retrieveset("chkLocal", getApplicationContext());
        if (strNoti == null) strNoti = "";
        if (strNoti.equals("1")) chkLocal.setChecked(true);
        Button btnGrabar = findViewById(R.id.btnGrabar);
        Button btnCancelar = findViewById(R.id.btnCancelar);
        ImageView aLeft = findViewById(R.id.aLeft);
        // Leaves without saving, so any box changes are lost.
        aLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });

        btnGrabar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both keys are written on every save, so after one save neither is left empty.
                if (chkNoti.isChecked()) {
                    leeini.saveset("ntf", "1", getApplicationContext());
                } else {
                    leeini.saveset("ntf", "0", getApplicationContext());
                }
                if (chkLocal.isChecked()) {
                    leeini.saveset("chkLocal", "1", getApplicationContext());
                } else {
                    leeini.saveset("chkLocal", "0", getApplicationContext());
                }
                Intent intent;
                intent = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
