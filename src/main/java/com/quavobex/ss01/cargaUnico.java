/*
 * Screen for creating either a one-time timer at a chosen date and time, or a weekly repeating
 * timer on selected weekdays at a chosen time. The day toggles, the hour and minute arrows, and
 * the date picker all edit on-screen state. Tags on the day buttons and the text of txtFecha
 * ("dd/MM/yyyy") and txtHora ("HH:mm") are the only record of the user's choices. On save, that
 * state is packed into a fixed-width text frame of hex byte pairs plus a padded name. graba then
 * stores the frame with the first free slot index and hands off to grabaTimer.
 */
package com.quavobex.ss01;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class cargaUnico extends AppCompatActivity {

    /**
     * Back always goes to baseTimer and finishes this screen, so it is replaced rather than left
     * underneath.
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

        setContentView(R.layout.cargaunico);

        final ImageButton btnCalendar=findViewById(R.id.btnCalendar);
        final ImageButton btnDwH=findViewById(R.id.imgDwH);
        final ImageButton btnDwM=findViewById(R.id.imgDwM);
        final ImageButton btnUpH=findViewById(R.id.imgUpH);
        final ImageButton btnUpM=findViewById(R.id.imgUpM);
        final Button btnGrabar=findViewById(R.id.btnGrabar);
        Button btnCancelar=findViewById(R.id.btnCancelar);
        LinearLayout btnTimer=findViewById((R.id.tabTimer));
        // Tab taps swap to the sibling timer screens; finish() makes the tabs replace this
        // activity instead of stacking copies of it.
        btnTimer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), cargaUtimer.class);
                startActivity(intent);
                finish();
            }
        });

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



        final TextView txtHora=findViewById(R.id.textView);
        final TextView txtFecha=findViewById(R.id.txtFecha);
        final CheckBox chkRepetir=findViewById(R.id.chkRepetir);

        LinearLayout llUnico=findViewById(R.id.llUnico);
        // Initial visibility must be set here, because the checked-change listener registered
        // below only fires on later changes.
        if (chkRepetir.isChecked()) {
            llUnico.setVisibility(View.VISIBLE);
        }
        else {
            llUnico.setVisibility(View.GONE);
        }

        // Cancel returns to baseTimer without building or storing anything.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), baseTimer.class);
                startActivity(intent);
                finish();
            }
        });

        final Button btnDom=findViewById(R.id.btnDom);
        // Each weekday button keeps its own state in its tag: 1 means selected (circulo1
        // background), 0 means not selected (circulo2). The tag must hold text that parses as an
        // integer, or parseInt throws on the first tap. The six buttons that follow repeat this
        // pattern.
        btnDom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(btnDom.getTag().toString())!=0){//activado
                    btnDom.setTag(0);
                    btnDom.setBackgroundResource(R.drawable.circulo2);

                }
                else{
                    btnDom.setTag(1);
                    btnDom.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });
        final Button btnLun=findViewById(R.id.btnLun);
        btnLun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(btnLun.getTag().toString())!=0){//activado
                    btnLun.setTag(0);
                    btnLun.setBackgroundResource(R.drawable.circulo2);

                }
                else{
                    btnLun.setTag(1);
                    btnLun.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });
        final Button btnMar=findViewById(R.id.btnMar);
        btnMar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(btnMar.getTag().toString())!=0){//activado
                    btnMar.setTag(0);
                    btnMar.setBackgroundResource(R.drawable.circulo2);

                }
                else{
                    btnMar.setTag(1);
                    btnMar.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });
        final Button btnMie=findViewById(R.id.btnMie);
        btnMie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(btnMie.getTag().toString())!=0){//activado
                    btnMie.setTag(0);
                    btnMie.setBackgroundResource(R.drawable.circulo2);

                }
                else{
                    btnMie.setTag(1);
                    btnMie.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });
        final Button btnJue=findViewById(R.id.btnJue);
        btnJue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(btnJue.getTag().toString())!=0){//activado
                    btnJue.setTag(0);
                    btnJue.setBackgroundResource(R.drawable.circulo2);

                }
                else{
                    btnJue.setTag(1);
                    btnJue.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });
        final Button btnVie=findViewById(R.id.btnVie);
        btnVie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(btnVie.getTag().toString())!=0){//activado
                    btnVie.setTag(0);
                    btnVie.setBackgroundResource(R.drawable.circulo2);

                }
                else{
                    btnVie.setTag(1);
                    btnVie.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });
        final Button btnSab=findViewById(R.id.btnSab);
        btnSab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(btnSab.getTag().toString())!=0){//activado
                    btnSab.setTag(0);
                    btnSab.setBackgroundResource(R.drawable.circulo2);

                }
                else{
                    btnSab.setTag(1);
                    btnSab.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });



        // seteo del checkbox con su evento
        chkRepetir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checking the box clears all seven day tags to 0, so a repeat timer starts with no
            // day chosen. It hides the date text and calendar button with INVISIBLE, which keeps
            // their layout space, and shows llUnico. Unchecking reverses the visibility but leaves
            // the day tags as they are.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout llUnico=findViewById(R.id.llUnico);
                if (isChecked) {
                    btnDom.setBackgroundResource(R.drawable.circulo2);
                    btnDom.setTag(0);

                    btnLun.setBackgroundResource(R.drawable.circulo2);
                    btnLun.setTag(0);

                    btnMar.setBackgroundResource(R.drawable.circulo2);
                    btnMar.setTag(0);

                    btnMie.setBackgroundResource(R.drawable.circulo2);
                    btnMie.setTag(0);

                    btnJue.setBackgroundResource(R.drawable.circulo2);
                    btnJue.setTag(0);

                    btnVie.setBackgroundResource(R.drawable.circulo2);
                    btnVie.setTag(0);

                    btnSab.setBackgroundResource(R.drawable.circulo2);
                    btnSab.setTag(0);
                    txtFecha.setVisibility(View.INVISIBLE);
                    btnCalendar.setVisibility(View.INVISIBLE);
                    llUnico.setVisibility(View.VISIBLE);
                }
                else {

                    llUnico.setVisibility(View.GONE);
                    txtFecha.setVisibility(View.VISIBLE);
                    btnCalendar.setVisibility(View.VISIBLE);
                }
            }});


        // Prefills txtFecha with today's date as dd/MM/yyyy; Calendar.MONTH is zero-based, hence
        // the +1.
        Calendar c = Calendar.getInstance();
        int año = c.get(Calendar.YEAR);
        int mes = c.get(Calendar.MONTH) + 1;
        int dia = c.get(Calendar.DAY_OF_MONTH);
        int hora = c.get(Calendar.HOUR_OF_DAY);
        int minuto = c.get(Calendar.MINUTE);


        txtFecha.setText(String.format("%02d/%02d/%04d",dia,mes,año));
        // The time starts at a fixed 06:00 rather than the current time. Every arrow handler and
        // the save handler depend on this exact "HH:mm" layout.
        txtHora.setText(String.format("%02d:%02d",6,0));
        // apertura del calendario para cargar la fecha
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePicker();
            }
        });
        txtFecha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePicker();
            }
        });


        // Reads the hour from characters 0-1 and the minute from 3-4. It decrements only the hour,
        // wrapping 00 to 23, and leaves the minute untouched.
        btnDwH.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                String hora="";
                hora=txtHora.getText().toString().substring(0,2);
                String minuto=txtHora.getText().toString().substring(3,5);

                if(Integer.parseInt(hora)>0) {
                    hora = String.format("%02d",Integer.parseInt(hora)-1);
                }
                else{
                    hora="23";
                }
                txtHora.setText(hora+":"+minuto);

            }
        });

        // Minute down wraps 00 to 59 without borrowing from the hour, so 06:00 becomes 06:59.
        btnDwM.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String hora="";
                hora=txtHora.getText().toString().substring(0,2);
                String minuto=txtHora.getText().toString().substring(3,5);

                if(Integer.parseInt(minuto)>0) {
                    minuto = String.format("%02d",Integer.parseInt(minuto)-1);
                }
                else{
                    minuto="59";
                }
                txtHora.setText(hora+":"+minuto);

            }
        });


        // Hour up wraps 23 to 00 with no effect on the date in txtFecha.
        btnUpH.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                String hora="";
                hora=txtHora.getText().toString().substring(0,2);
                String minuto=txtHora.getText().toString().substring(3,5);

                if(Integer.parseInt(hora)<23) {
                    hora = String.format("%02d",Integer.parseInt(hora)+1);
                }
                else{
                    hora="00";
                }
                txtHora.setText(hora+":"+minuto);

            }
        });

        // Minute up wraps 59 to 00 without carrying into the hour, so 06:59 becomes 06:00.
        btnUpM.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String hora="";
                hora=txtHora.getText().toString().substring(0,2);
                String minuto=txtHora.getText().toString().substring(3,5);

                if(Integer.parseInt(minuto)<59) {
                    minuto = String.format("%02d",Integer.parseInt(minuto)+1);
                }
                else{
                    minuto="00";
                }
                txtHora.setText(hora+":"+minuto);
            }
        });

        btnGrabar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String fechaHoy,fechaHora;
                // Current moment as 14 digits, yyyyMMddHHmmss, used for the past-time check.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                fechaHoy = sdf.format(new Date());
                String tt="";
                RadioGroup rG1=findViewById(R.id.rG1);
                RadioButton rdEncendio=findViewById(R.id.rdEncendio);

                TextView txtNombre=findViewById(R.id.txtNombre);

                // Rearranges dd/MM/yyyy and HH:mm into yyyyMMddHHmm and appends "00". Both strings
                // are then 14 zero-padded digits, so String.compareTo orders them chronologically.
                fechaHora=txtFecha.getText().toString().substring(6,10)+txtFecha.getText().toString().substring(3,5)+txtFecha.getText().toString().substring(0,2)
                        +txtHora.getText().toString().substring(0,2)+txtHora.getText().toString().substring(3,5)+"00";
                //grabo una posicion sin repetir
                if(!chkRepetir.isChecked()){
                    // Only one-time timers get this check. A target in the current minute is
                    // rejected once the seconds pass 00, because fechaHoy then compares greater.
                    if(fechaHoy.compareTo(fechaHora)>0){
                        Toast.makeText(getBaseContext(),"No puede ser menor a la hora actual",Toast.LENGTH_LONG).show();
                    }else {
                        // Frame layout: the literal "11", then the last two digits of the year,
                        // month, day, hour and minute, each as two uppercase hex digits from
                        // strTOhex. For example, minute 45 becomes "2D" and day 07 becomes "07".
                        tt = "11" + strTOhex(txtFecha.getText().toString().substring(8, 10)) + strTOhex(txtFecha.getText().toString().substring(3, 5)) + strTOhex(txtFecha.getText().toString().substring(0, 2));
                        tt = tt + strTOhex(txtHora.getText().toString().substring(0, 2)) + strTOhex(txtHora.getText().toString().substring(3, 5));
                        // Four trailing bytes: the first is 01 when rdEncendio is selected,
                        // otherwise 00, and the other three are always 00.
                        if (rG1.getCheckedRadioButtonId() == rdEncendio.getId()) {
                            tt = tt + "01000000";
                        } else {
                            tt = tt + "00000000";
                        }
                        // %-25s left-justifies the name and pads it with spaces to 25 characters.
                        // Width is only a minimum, so a longer name is kept whole and the frame
                        // grows.
                        tt=tt+String.format("%-25s",txtNombre.getText());
                        graba(tt);
                    }
                }
                else{ //grabo una con repetir
                    //veo si tiene al menos un día seleccionado
                    String dias = btnDom.getTag().toString() + btnLun.getTag().toString() + btnMar.getTag().toString() +
                            btnMie.getTag().toString() + btnJue.getTag().toString() +
                            btnVie.getTag().toString() + btnSab.getTag().toString();
                    // dias concatenates the seven tags from Sunday to Saturday, such as "0100010".
                    // At least one "1" is required to save. The date bytes still come from
                    // txtFecha, which keeps its text while hidden.
                    if(dias.contains("1")){
                        tt = "11" + strTOhex(txtFecha.getText().toString().substring(8, 10)) + strTOhex(txtFecha.getText().toString().substring(3, 5)) + strTOhex(txtFecha.getText().toString().substring(0, 2));
                        tt = tt + strTOhex(txtHora.getText().toString().substring(0, 2)) + strTOhex(txtHora.getText().toString().substring(3, 5));
                        // bit 0: encendido, bits 1 a 7: días de domingo a sábado
                        Integer xDia=0;
                        // xDia is a bit mask. For example, on + Monday + Friday gives 1 + 4 + 64 =
                        // 69, and all bits set gives 255, so it always fits one byte.
                        if (rG1.getCheckedRadioButtonId() == rdEncendio.getId()) {
                            xDia=xDia+1;
                        }
                        if(btnDom.getTag().toString().contentEquals("1")){
                            xDia=xDia+2;
                        }
                        if(btnLun.getTag().toString().contentEquals("1")){
                            xDia=xDia+4;
                        }
                        if(btnMar.getTag().toString().contentEquals("1")){
                            xDia=xDia+8;
                        }
                        if(btnMie.getTag().toString().contentEquals("1")){
                            xDia=xDia+16;
                        }
                        if(btnJue.getTag().toString().contentEquals("1")){
                            xDia=xDia+32;
                        }
                        if(btnVie.getTag().toString().contentEquals("1")){
                            xDia=xDia+64;
                        }
                        if(btnSab.getTag().toString().contentEquals("1")){
                            xDia=xDia+128;
                        }
                        // The mask goes through "%02d" and back through strTOhex's parseInt, so 69
                        // becomes "69" and then "45". Three zero bytes follow, keeping the same
                        // length as the one-time frame.
                        tt = tt +strTOhex(String.format("%02d", xDia))+ "000000";
                        tt=tt+String.format("%-25s",txtNombre.getText());
                        graba(tt);
                    }
                    else{
                        Toast.makeText(getBaseContext(),"Debe seleccionar al menos un día",Toast.LENGTH_LONG).show();
                    }
                }





            }});

    }

    /**
     * Converts decimal text to exactly two uppercase hex digits for values 0 to 255. For example,
     * "5" becomes "05", "23" becomes "17" and "200" becomes "C8". Larger or negative values
     * produce three or more hex digits and fall to the default, returning "". Non-numeric text
     * throws NumberFormatException from parseInt.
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

    /**
     * The dialog opens on today's date, not on the date currently shown in txtFecha.
     */
    private void datePicker() {
        Calendar cal = Calendar.getInstance();
        int año=cal.get(Calendar.YEAR);
        int mes= cal.get(Calendar.MONTH);
        int dia=cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The selected date is written back as dd/MM/yyyy with the zero-based month
                // shifted by one, the layout the save handler slices.
                TextView txtFecha=findViewById(R.id.txtFecha);
                txtFecha.setText(String.format("%02d/%02d/%04d",dayOfMonth,( monthOfYear + 1),year ));
            }
        }, año, mes, dia);

            datePickerDialog.show();

    }


    /**
     * Scans indices 00 to 99 and takes the first whose "tmr"+NN lookup returns an empty string. It
     * then stores that two-digit index followed by the frame under the single key "ttTimer". The
     * lookup result must not be null, since length() is called on it.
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
        // Moves on to grabaTimer only when a slot was found. Otherwise the user stays on this
        // screen with their entries intact.
        if(encontrado==true) {
            Intent intent = new Intent(getApplicationContext(), grabaTimer.class);
            startActivity(intent);
            finish();
        }
        else{
            Toast.makeText(getBaseContext(),"No hay posiciones libres. Debe borrar un Timer para agregar otro.",Toast.LENGTH_LONG).show();
        }
    }
}
