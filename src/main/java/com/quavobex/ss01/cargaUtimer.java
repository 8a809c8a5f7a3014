/*
 * Screen for creating a countdown-style timer: the user sets an interval of days, hours and
 * minutes, and saving adds it to the current time to get the firing moment. Arrow buttons edit a
 * single "DD HH:mm" text, txtHora, which is also the only state. The save handler parses it,
 * computes the target moment, encodes it as a hex frame with an on/off byte and a padded name, and
 * graba stores it in the first free slot before opening grabaTimer.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class cargaUtimer extends AppCompatActivity {

    /**
     * Back always returns to baseTimer and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent= new Intent(getApplicationContext(),baseTimer.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cargautimer);


        // The tabs swap to the cyclic and one-time screens, finishing this one so they replace it.
        LinearLayout btnCiclico=findViewById((R.id.tabCiclo));
        btnCiclico.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), cargaciclo.class);
                startActivity(intent);
                finish();
            }
        });

        LinearLayout btnEvento=findViewById((R.id.tabEvento));

        btnEvento.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), cargaUnico.class);
                startActivity(intent);
                finish();
            }
        });

        final Button btnGrabar=findViewById(R.id.btnGrabar);
        Button btnCancelar=findViewById(R.id.btnCancelar);

        // Cancel returns to baseTimer without storing anything.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), baseTimer.class);
                startActivity(intent);
                finish();
            }
        });

        final ImageButton btnDwH=findViewById(R.id.imgDwH);
        final ImageButton btnDwM=findViewById(R.id.imgDwM);
        final ImageButton btnDwD=findViewById(R.id.imgDwD);
        final ImageButton btnUpH=findViewById(R.id.imgUpH);
        final ImageButton btnUpM=findViewById(R.id.imgUpM);
        final ImageButton btnUpD=findViewById(R.id.imgUpD);
        // txtHora must already read "DD HH:mm": days at characters 0-1, a space, hours at 3-4, a
        // colon and minutes at 6-7. Every handler below slices and rebuilds exactly this layout.
        final TextView txtHora=findViewById(R.id.textView);


        // Hour down wraps 00 to 23, leaving the days and minutes untouched.
        btnDwH.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String dias="";
                dias = txtHora.getText().toString().substring(0, 2);
                String hora = txtHora.getText().toString().substring(3, 5);
                String minuto = txtHora.getText().toString().substring(6, 8);

                if (Integer.parseInt(hora) > 0) {
                    hora = String.format("%02d", Integer.parseInt(hora) - 1);
                } else {
                    hora = "23";
                }
                txtHora.setText(dias + " " + hora + ":" + minuto);
            }
        });
        // Minute down wraps 00 to 59 with no borrow from the hour.
        btnDwM.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String dias="";
                dias = txtHora.getText().toString().substring(0, 2);
                String hora = txtHora.getText().toString().substring(3, 5);
                String minuto = txtHora.getText().toString().substring(6, 8);

                if (Integer.parseInt(minuto) > 0) {
                    minuto = String.format("%02d", Integer.parseInt(minuto) - 1);
                } else {
                    minuto = "59";
                }
                txtHora.setText(dias + " " + hora + ":" + minuto);
            }
        });
        // Hour up wraps 23 to 00 with no carry into the days.
        btnUpH.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String dias="";
                dias = txtHora.getText().toString().substring(0, 2);
                String hora = txtHora.getText().toString().substring(3, 5);
                String minuto = txtHora.getText().toString().substring(6, 8);

                if (Integer.parseInt(hora) < 23) {
                    hora = String.format("%02d", Integer.parseInt(hora) + 1);
                } else {
                    hora = "00";
                }
                txtHora.setText(dias + " " + hora + ":" + minuto);
            }
        });
        // Minute up wraps 59 to 00 with no carry into the hour.
        btnUpM.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String dias="";
                dias = txtHora.getText().toString().substring(0, 2);
                String hora = txtHora.getText().toString().substring(3, 5);
                String minuto = txtHora.getText().toString().substring(6, 8);

                if (Integer.parseInt(minuto) < 59) {
                    minuto = String.format("%02d", Integer.parseInt(minuto) + 1);
                } else {
                    minuto = "00";
                }
                txtHora.setText(dias + " " + hora + ":" + minuto);
            }
        });
        // Days are capped at two digits, so up wraps 99 to 00.
        btnUpD.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String dias="";
                dias = txtHora.getText().toString().substring(0, 2);
                String hora = txtHora.getText().toString().substring(3, 5);
                String minuto = txtHora.getText().toString().substring(6, 8);

                if (Integer.parseInt(dias) < 99) {
                    dias = String.format("%02d", Integer.parseInt(dias) + 1);
                } else {
                    dias = "00";
                }
                txtHora.setText(dias + " " + hora + ":" + minuto);
            }
        });
        // Days down wraps 00 to 99.
        btnDwD.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String dias="";
                dias = txtHora.getText().toString().substring(0, 2);
                String hora = txtHora.getText().toString().substring(3, 5);
                String minuto = txtHora.getText().toString().substring(6, 8);

                if (Integer.parseInt(dias) > 0) {
                    dias = String.format("%02d", Integer.parseInt(dias) - 1);
                } else {
                    dias = "99";
                }
                txtHora.setText(dias + " " + hora + ":" + minuto);
            }
        });
        btnGrabar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String tt="";
                RadioGroup rG1=findViewById(R.id.rG1);
                RadioButton rdEncendio=findViewById(R.id.rdEncendio);

                TextView txtNombre=findViewById(R.id.txtNombre);
                // The three interval parts, each 0 to 99, 0 to 23 or 0 to 59 as maintained by the
                // arrow handlers.
                int dias  = Integer.parseInt(txtHora.getText().toString().substring(0,2));
                int horas = Integer.parseInt(txtHora.getText().toString().substring(3,5));
                int minutos = Integer.parseInt(txtHora.getText().toString().substring(6,8));

                // el timer vence al sumar el intervalo cargado a la hora actual
                Calendar calendar = Calendar.getInstance();
                // The parts are added to now in the order days, hours, minutes, and Calendar
                // normalizes overflow. For example, 01 02:30 gives a moment 26.5 hours ahead. No
                // past-time check is needed, because every part is non-negative; 00 00:00 yields
                // the current minute.
                calendar.add(Calendar.DATE,dias);
                calendar.add(Calendar.HOUR,horas);
                calendar.add(Calendar.MINUTE,minutos);

                SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
                // In yyyyMMddHHmmss, substring(2,4) is the two-digit year, followed by the month,
                // day, hour and minute pairs. The seconds are dropped.
                String fechaHora = format1.format(calendar.getTime());
                // The frame starts with the literal "12", then five bytes as two uppercase hex
                // digits each, in the same order and width as the one-time frame.
                tt = "12" + strTOhex(fechaHora.substring(2,4)) + strTOhex(fechaHora.substring(4,6)) + strTOhex(fechaHora.substring(6,8));
                tt=tt+strTOhex(fechaHora.substring(8,10))+strTOhex(fechaHora.substring(10,12));
                // Four trailing bytes: 01 when rdEncendio is selected, otherwise 00, then three
                // zero bytes.
                if (rG1.getCheckedRadioButtonId() == rdEncendio.getId()) {
                    tt = tt + "01000000";
                } else {
                    tt = tt + "00000000";
                }
                // The name is left-justified and space-padded to at least 25 characters; a longer
                // name is kept whole.
                tt=tt+String.format("%-25s",txtNombre.getText());


                graba(tt);

            }});

    }
    /**
     * Takes the first index 00 to 99 whose "tmr"+NN lookup returns an empty string, stores the
     * index plus the frame under "ttTimer", and opens grabaTimer. If all 100 slots are taken, it
     * only shows a toast.
     */
    private void graba(String trama){
        Boolean encontrado=false;
        int i;

        for(i=0;i<100;i++){
            if(leeini.retrieveset("tmr"+String.format("%02d",i),getApplicationContext()).length()==0){
                leeini.saveset("ttTimer", String.format("%02d",i)+trama, getApplicationContext());
                encontrado=true;
                break;
            }
        }
        if(encontrado==true) {
            Intent intent = new Intent(getApplicationContext(), grabaTimer.class);
            startActivity(intent);
            finish();
        }
        else{
            Toast.makeText(getBaseContext(),"No hay posiciones libres. Debe borrar un Timer para agregar otro.",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Decimal text to two uppercase hex digits for 0 to 255. For example, "9" becomes "09" and
     * "59" becomes "3B". Wider results become "", and non-numeric text throws.
     */
    private String strTOhex(String valor){
        String resultado="";

        resultado=Integer.toHexString((Integer.parseInt(valor)));
        switch(resultado.length()){
            case 0:
                resultado="00";
                break;
            case 1:
                resultado="0"+resultado.toUpperCase();
                break;
            case 2:
                resultado=resultado.toUpperCase();
                break;
            default:
                resultado="";
                break;
        }
        return resultado;
    }
}
