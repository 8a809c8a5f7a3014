/*
 * Activity screen that builds a repeating timer record from a start date, a start time, an
 * interval ("cada") and an optional delay ("despues"), then stores it. onCreate wires every
 * control. Three HH:mm text fields are adjusted by up/down image buttons. The date field opens a
 * DatePickerDialog through datePicker, and a radio group plus the chkDopo checkbox drive the
 * txtFechda label. On save, the start moment is checked against the current time, the record is
 * encoded mostly as two-digit uppercase hex fields by strTOhex, and it is handed to graba, which
 * claims a free slot and moves on to grabaTimer.
 */
package com.quavobex.ss01;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class cargaciclo extends AppCompatActivity {
    /**
     * Back always returns to baseTimer and closes this screen, instead of popping to whatever
     * activity started it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), baseTimer.class);
        startActivity(intent);
        finish();
    }

    public static int setBit(int number, int mask) {
        return number | mask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cargaciclo);
        // The two tabs switch to cargaUnico and cargaUtimer, and finish() drops this screen so
        // back does not return to it.
        LinearLayout tabEvento = findViewById(R.id.tabEvento);
        tabEvento.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             Intent intent = new Intent(view.getContext(), cargaUnico.class);
                                             startActivity(intent);
                                             finish();
                                         }
                                     });
        LinearLayout tabTimer = findViewById(R.id.tabTimer);
        tabTimer.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             Intent intent = new Intent(view.getContext(), cargaUtimer.class);
                                             startActivity(intent);
                                             finish();
                                         }
                                     });

        // Views are held in final locals so the anonymous listeners below can capture them; every
        // later read and write goes through these references.
        final RadioButton rdEncendio = findViewById(R.id.rdEncendio);
        final CheckBox chkDopo = findViewById(R.id.chkDopo);
        final TextView txtFechda = findViewById(R.id.txtFechda);
        // textView, textViewc and textViewd hold the start, interval and delay times as HH:mm
        // text; txtFechda is a label set only by the radio group and chkDopo handlers.
        final TextView textView = findViewById(R.id.textView);
        final TextView textViewd = findViewById(R.id.textViewd);
        final TextView textViewc = findViewById(R.id.textViewc);
        final TextView txtFecha = findViewById(R.id.txtFecha);
        final TextView txtNombre = findViewById(R.id.txtNombre);
        final ImageButton btnCalendar = findViewById(R.id.btnCalendar);
        final Button btnGrabar = findViewById(R.id.btnGrabar);
        final Button btnCancelar = findViewById(R.id.btnCancelar);
        // Perform action on click
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), baseTimer.class);
                startActivity(intent);
                finish();
            }
        });
        // The date text and the calendar button open the same picker, which writes its result back
        // into txtFecha.
        txtFecha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                datePicker();
            }
        });
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePicker();
            }
        });
        // Calendar.MONTH is zero-based, hence the +1. The date field starts as today in
        // dd/MM/yyyy, the layout whose fixed substring offsets btnGrabar relies on.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        txtFecha.setText(String.format("%02d/%02d/%04d",day,month,year));
        // *********pickers
        textView.setText(String.format("%02d:%02d",6,0));
        // The twelve image buttons form three sets of hour/minute up/down controls. No suffix
        // edits the start time in textView, which is preset to 06:00; "d" edits textViewd and "c"
        // edits textViewc.
        ImageButton imgDwH = findViewById(R.id.imgDwH);
        ImageButton imgDwM = findViewById(R.id.imgDwM);
        ImageButton imgUpH = findViewById(R.id.imgUpH);
        ImageButton imgUpM = findViewById(R.id.imgUpM);
        ImageButton imgDwHc = findViewById(R.id.imgDwHc);
        ImageButton imgDwMc = findViewById(R.id.imgDwMc);
        ImageButton imgUpHc = findViewById(R.id.imgUpHc);
        ImageButton imgUpMc = findViewById(R.id.imgUpMc);
        ImageButton imgDwHd = findViewById(R.id.imgDwHd);
        ImageButton imgDwMd = findViewById(R.id.imgDwMd);
        ImageButton imgUpHd = findViewById(R.id.imgUpHd);
        ImageButton imgUpMd = findViewById(R.id.imgUpMd);
        //************************ inicio (horas:minutos)
        imgDwH.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler reads the field as HH:mm by fixed offsets (0–2 hours, 3–5 minutes)
                // and rewrites it in the same shape. A field of any other shape makes substring or
                // parseInt throw.
                String strH = textView.getText().toString().substring(0,2);
                String strM = textView.getText().toString().substring(3,5);
                // Hours wrap within 0–23: stepping down from 00 gives 23, so "00:30" becomes
                // "23:30".
                String newH = Integer.parseInt(strH)>0 ? String.format("%02d",Integer.parseInt(strH)-1) : "23";
                textView.setText(newH+":"+strM);
            }
        });
        imgDwM.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strH = textView.getText().toString().substring(0,2);
                String strM = textView.getText().toString().substring(3,5);
                // Minutes wrap within 0–59 without carrying into the hour, so decrementing "05:00"
                // gives "05:59", not "04:59".
                String newM = Integer.parseInt(strM)>0 ? String.format("%02d",Integer.parseInt(strM)-1) : "59";
                textView.setText(strH+":"+newM);
            }
        });
        imgUpH.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strH = textView.getText().toString().substring(0,2);
                String strM = textView.getText().toString().substring(3,5);
                // Stepping up from 23 wraps to 00, and the minutes are left as they were.
                String newH = Integer.parseInt(strH)<23 ? String.format("%02d",Integer.parseInt(strH)+1) : "00";
                textView.setText(newH+":"+strM);
            }
        });
        imgUpM.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strH = textView.getText().toString().substring(0,2);
                String strM = textView.getText().toString().substring(3,5);
                // 59 wraps to 00, and the hour is not incremented.
                String newM = Integer.parseInt(strM)<59 ? String.format("%02d",Integer.parseInt(strM)+1) : "00";
                textView.setText(strH+":"+newM);
            }
        });
        //************************ despues (horas:minutos)
        imgDwHd.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delay controls only respond while chkDopo is checked. Otherwise the field
                // keeps its value, which the checkbox handler resets to "00:00" on unchecking.
                if (chkDopo.isChecked()){
                    String strH = textViewd.getText().toString().substring(0,2);
                    String strM = textViewd.getText().toString().substring(3,5);
                    String newH = Integer.parseInt(strH)>0 ? String.format("%02d",Integer.parseInt(strH)-1) : "23";
                    textViewd.setText(newH+":"+strM);
                }
            }
        });
        imgDwMd.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkDopo.isChecked()){
                    String strH = textViewd.getText().toString().substring(0,2);
                    String strM = textViewd.getText().toString().substring(3,5);
                    String newM = Integer.parseInt(strM)>0 ? String.format("%02d",Integer.parseInt(strM)-1) : "59";
                    textViewd.setText(strH+":"+newM);
                }
            }
        });
        imgUpHd.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkDopo.isChecked()){
                    String strH = textViewd.getText().toString().substring(0,2);
                    String strM = textViewd.getText().toString().substring(3,5);
                    String newH = Integer.parseInt(strH)<23 ? String.format("%02d",Integer.parseInt(strH)+1) : "00";
                    textViewd.setText(newH+":"+strM);
                }
            }
        });
        imgUpMd.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkDopo.isChecked()){
                    String strH = textViewd.getText().toString().substring(0,2);
                    String strM = textViewd.getText().toString().substring(3,5);
                    String newM = Integer.parseInt(strM)<59 ? String.format("%02d",Integer.parseInt(strM)+1) : "00";
                    textViewd.setText(strH+":"+newM);
                }
            }
        });
        //************************ cada (horas:minutos)
        imgDwHc.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interval controls work like the start-time ones, with no checkbox gate.
                String strH = textViewc.getText().toString().substring(0,2);
                String strM = textViewc.getText().toString().substring(3,5);
                String newH = Integer.parseInt(strH)>0 ? String.format("%02d",Integer.parseInt(strH)-1) : "23";
                textViewc.setText(newH+":"+strM);
            }
        });
        imgDwMc.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strH = textViewc.getText().toString().substring(0,2);
                String strM = textViewc.getText().toString().substring(3,5);
                String newM = Integer.parseInt(strM)>0 ? String.format("%02d",Integer.parseInt(strM)-1) : "59";
                textViewc.setText(strH+":"+newM);
            }
        });
        imgUpHc.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strH = textViewc.getText().toString().substring(0,2);
                String strM = textViewc.getText().toString().substring(3,5);
                String newH = Integer.parseInt(strH)<23 ? String.format("%02d",Integer.parseInt(strH)+1) : "00";
                textViewc.setText(newH+":"+strM);
            }
        });
        imgUpMc.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strH = textViewc.getText().toString().substring(0,2);
                String strM = textViewc.getText().toString().substring(3,5);
                String newM = Integer.parseInt(strM)<59 ? String.format("%02d",Integer.parseInt(strM)+1) : "00";
                textViewc.setText(strH+":"+newM);
            }
        });
        final RadioGroup rG2 = findViewById(R.id.rG2);
        // With the delay enabled, choosing rdEncendio shows "Apagar" and any other choice shows
        // "Encender"; with the delay disabled, the label is cleared.
        rG2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (chkDopo.isChecked()){
                    switch(checkedId) {
                        case R.id.rdEncendio:
                            txtFechda.setText("Apagar");
                            break;
                        default:
                            txtFechda.setText("Encender");
                            break;
                    }
                } else {
                    txtFechda.setText("");
                }
            }
        });
        chkDopo.setOnClickListener(new CheckBox.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking resets the delay to 00:00, so a leftover delay is not encoded.
                // Checking recomputes the label from the current radio choice, using the same rule
                // as the group listener.
                if (!chkDopo.isChecked()){
                    textViewd.setText("00:00");
                    txtFechda.setText("");
                } 
                else {
                    if(rG2.getCheckedRadioButtonId()==rdEncendio.getId())
                    txtFechda.setText("Apagar");
                    else
                    txtFechda.setText("Encender");
                }
            }
        });
        btnGrabar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both sides are 14-digit yyyyMMddHHmmss strings, so comparing them as strings
                // matches comparing them as times. fechD rebuilds the chosen start from dd/MM/yyyy
                // and HH:mm with seconds fixed at 00. A start in the current minute is therefore
                // rejected once the clock's seconds pass 00.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String nowU = sdf.format(new Date());
                String fechD = txtFecha.getText().toString().substring(6,10)+txtFecha.getText().toString().substring(3,5)+txtFecha.getText().toString().substring(0,2)+textView.getText().toString().substring(0,2)+textView.getText().toString().substring(3,5)+"00";
                if (nowU.compareTo(fechD)>0) {
                    Toast.makeText(getBaseContext(), "La fecha y hora de inicio no puede ser menor a la actual", Toast.LENGTH_LONG).show();
                } else {
                    // Fixed-width HH:mm strings compare like times, so > "00:00" means the
                    // interval is at least one minute.
                    if (textViewc.getText().toString().compareTo("00:00")>0){
                        // A delay string cannot sort below "00:00", so compareTo < 1 is true
                        // exactly when the enabled delay is 00:00.
                        if (chkDopo.isChecked() && textViewd.getText().toString().compareTo("00:00")<1){
                            Toast.makeText(getBaseContext(), "El valor mínimo de 'Despues' es de 1 minuto", Toast.LENGTH_LONG).show();
                        } else {
                            // tipo, fecha inicio, hora inicio, cada, despues, relleno, nombre
                            String tmp = "13" + strTOhex(txtFecha.getText().toString().substring(8,10)) + strTOhex(txtFecha.getText().toString().substring(3,5)) + strTOhex(txtFecha.getText().toString().substring(0,2));
                            // The record starts with "13", then the year's last two digits
                            // (offsets 8–10), the month and the day, then the start hour and
                            // minute. Each field is one byte written as two uppercase hex digits,
                            // so day "15" becomes "0F".
                            tmp += strTOhex(textView.getText().toString().substring(0, 2)) + strTOhex(textView.getText().toString().substring(3,5));
                            if (rdEncendio.isChecked()) {
                                // Selecting rdEncendio sets bit 128 on the interval hour: hour 06
                                // becomes 134, is formatted as "134" and is encoded as "86". Hours
                                // 0–23 map to 128–151, so strTOhex still yields two digits.
                                int value = Integer.parseInt(textViewc.getText().toString().substring(0,2))|128;
                                tmp += strTOhex(String.format("%02d",value)) + strTOhex(textViewc.getText().toString().substring(3,5));
                            } else {
                                tmp += strTOhex(textViewc.getText().toString().substring(0,2)) + strTOhex(textViewc.getText().toString().substring(3,5));
                            }
                                // The delay is appended whether or not chkDopo is checked, so this
                                // field carries whatever textViewd holds.
                                tmp += strTOhex(textViewd.getText().toString().substring(0,2)) + strTOhex(textViewd.getText().toString().substring(3,5));
                                // "00000" is filler. The name is left-justified and space-padded
                                // to at least 20 characters; a longer name is kept whole, so the
                                // record length can vary.
                                tmp += "00000";
                                tmp += String.format("%-20s", txtNombre.getText());
                            graba(tmp);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "El valor mínimo de 'Cada' es de 1 minuto", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Scans slots tmr00 through tmr99 through leeini and takes the first whose stored value is
     * empty. The record is saved under the key ttTimer, prefixed with the two-digit slot index
     * (slot 7 gives "07" + cadena), and grabaTimer is opened; the tmr key itself is not written
     * here. If all 100 slots are occupied, a toast is shown and the screen stays open.
     */
    private void graba(String cadena){
        boolean enc = false;
        for (int i = 0; i < 100; i++)
        {
            String s = leeini.retrieveset("tmr"+String.format("%02d",i),getApplicationContext());
            if (s.length()==0)
            {
                leeini.saveset("ttTimer", String.format("%02d",i)+cadena, getApplicationContext());
                enc = true;
                break;
            }
        }
        if (enc) {
            Intent intent = new Intent(getApplicationContext(), grabaTimer.class);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(getBaseContext(), "No hay posiciones libres. Debe borrar un Timer para agregar otro.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts a decimal string to a two-digit uppercase hex byte, so "12" gives "0C" and "31"
     * gives "1F". Values above 255, or negative values, produce more than two hex digits and fall
     * to the default branch, which returns an empty string. Non-numeric input makes parseInt throw
     * NumberFormatException.
     */
    private String strTOhex(String cadena){
        String ret = "";
        String valor = Integer.toHexString(Integer.parseInt(cadena));
        switch(valor.length()) {
            case 0: ret = "00"; break;
            case 1: ret = "0"+valor.toUpperCase(); break;
            case 2: ret = valor.toUpperCase(); break;
            default: break;
        }
        return ret;
    }

    /**
     * Opens a DatePickerDialog preset to today, not to the date already shown. The listener
     * receives a zero-based month, so it adds 1 before writing dd/MM/yyyy, the layout btnGrabar
     * parses by fixed offsets.
     */
    private void datePicker(){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                TextView txtFecha = findViewById(R.id.txtFecha);
                txtFecha.setText(String.format("%02d/%02d/%04d",day,month+1,year));
            }
        }, year, month, day);

        picker.show();

    }
}
