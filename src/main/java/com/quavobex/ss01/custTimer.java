/*
 * Binds timerObj entries to rows showing a timer's name, time, date or weekday letters and its
 * on/off action, with an enable switch and an erase button. Both controls publish through the
 * MQTTService given to the constructor, on the topic cvONOFF/ followed by the xTmr setting read at
 * bind time. Erasing sends A plus the two-digit position and drops the row from _perTimer.
 * Toggling sends N, the position, the new state digit and the class digit, and stores the last two
 * in the entry's tipo. The class digit picks how the row's texts are filled.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class custTimer extends BaseAdapter {
    List<timerObj> _perTimer = null;
    Activity _Context = null;
    String      _devID = null;
    String xNombre = "";

    /**
     * Set only by the constructor; both click handlers publish through it.
     */
    MQTTService _tmpMQTT=null;

    public custTimer(Activity con, List<timerObj> perTimer,MQTTService tmp1 )
    {
        _Context = con;
        _perTimer = perTimer;
        _tmpMQTT=tmp1;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return _perTimer.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        final timerObj item = _perTimer.get(position);
        try {
            if (view == null || !(view instanceof LinearLayout)) {
                view = _Context.getLayoutInflater().inflate(R.layout.custtimer, viewgroup, false);
            }
            TextView hora = view.findViewById(R.id.hora);
            TextView fecha = view.findViewById(R.id.txtFecha);
            TextView DEVB1 = view.findViewById(R.id.textDEV);
            TextView NameTimer = view.findViewById(R.id.textName);
            // Read at bind time and captured by the listeners, so a row uses the xTmr value from
            // its last binding.
            final String id = leeini.retrieveset("xTmr", _Context);
            final String devID = leeini.retrieveset("devID",_Context);

            ImageButton btn_erase = view.findViewById(R.id.eraseBtn);
            btn_erase.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                        // Deletion is by position, so position 4 sends "A04". It goes to
                        // cvONOFF/<xTmr>/cmd, as the list and the switch do.
                        String comando="A" +String.format("%02d", position);

                    _tmpMQTT.send("cvONOFF/"+id+"/cmd", comando);
                    // Removing shifts later entries up one index; updateResults on the same list
                    // rebinds the rows so their listeners capture the new positions.
                    _perTimer.remove(position);
                    updateResults(_perTimer);
                }});

            Switch activado = view.findViewById(R.id.swON);
            // Set before setChecked below, so setChecked on a recycled switch can fire this
            // listener; the tipo check then sends only when the state actually differs.
            activado.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked == true) {
                        // tipo is two characters, a state digit then a class digit; e.g. at
                        // position 3 with tipo "02", checking sends "N0312" and tipo becomes "12".
                        if ( item.gettipo().compareTo("1"+item.gettipo().substring(1,2)) != 0) {
                            String xTURN = "N" +String.format("%02d", position)+"1" +item.gettipo().substring(1,2);
                            _tmpMQTT.send("cvONOFF/"+id+"/cmd", xTURN);
                            // The row keeps the state sent, so switching back sends again.
                            item.settipo(xTURN.substring(3));
                            item.sethabilitado(true);
                        }
                    }
                    else {

                        // Mirror of the checked branch: at position 0 with tipo "12", unchecking
                        // sends "N0002" and tipo becomes "02".
                        if ( item.gettipo().compareTo("0"+item.gettipo().substring(1,2)) != 0) {
                            String xTURN = "N" +String.format("%02d", position)+"0" +item.gettipo().substring(1,2);
                            _tmpMQTT.send("cvONOFF/" + id + "/cmd", xTURN);
                            item.settipo(xTURN.substring(3));
                            item.sethabilitado(false);
                        }
                    }
                }

            });


            NameTimer.setText(item.getname(), TextView.BufferType.NORMAL);
            hora.setText(item.gethora(), TextView.BufferType.NORMAL);
            activado.setChecked(item.gethabilitado());

            // Classes 1 and 2 fill the date and action texts differently; 3 and any other digit
            // leave them as the reused view had them.
            String clase = item.gettipo().substring(1,2);
            switch (clase) {
                case "1" : {
                    // comando is read as hex here, so "2B" is 43, which shows weekday letters from
                    // dias and, with bit 0 set, the first action text.
                    Integer xD = Integer.parseInt(item.getcomando(), 16);
                    // A comando above 1 is read as a weekday mask whose bit 0 is the on/off
                    // action; 0 or 1 is an on/off action shown with a date.
                    if (xD>1)
                    {

                        fecha.setText(dias(item.getcomando()));
                        if ((xD & 1) == 1)
                            DEVB1.setText("Encender al cumplir");
                        else
                            DEVB1.setText( "Apagar al cumplir");
                    }
                    else {
                        fecha.setText(item.getfecha(), TextView.BufferType.NORMAL);

                        // Reparsed as decimal; for "0" or "1" the hex and decimal readings agree.
                        xD = Integer.parseInt(item.getcomando());
                        if (xD == 1)
                            DEVB1.setText("Encender al cumplir");
                        else
                            DEVB1.setText("Apagar al cumplir");
                    }
                } ;break;
                case "2" : {
                    fecha.setText(item.getfecha(), TextView.BufferType.NORMAL);
                    Integer xD = Integer.parseInt(item.getcomando());
                    if (xD==1)
                        DEVB1.setText("Timer para Encender");
                    else
                        DEVB1.setText("Timer para Apagar");
                } ;break;
                case "3" : {
                } ;break;
                default:
                    break;
            }
        }
        catch (Exception e) {
        }
        return view;
    }

    // builds a weekday mask string (D L M M J V S) from the hex bit field
    private String dias(String _dias)
    {
        int dias = Integer.parseInt(_dias, 16);
        String diasC="";
        if ((dias&2)==2) diasC="D";
        else diasC=diasC + " ";
        if ((dias&4)==4) diasC=diasC+"L";
        else diasC=diasC + " ";
        if ((dias&8)==8) diasC=diasC+"M";
        else diasC=diasC + " ";
        if ((dias&16)==16) diasC=diasC+"M";
        else diasC=diasC + " ";
        if ((dias&32)==32) diasC=diasC+"J";
        else diasC=diasC + " ";
        if ((dias&64)==64) diasC=diasC+"V";
        else diasC=diasC + " ";
        if ((dias&128)==128) diasC=diasC+"S";
        else diasC=diasC + " ";
        return diasC;
    }

    /**
     * Replaces the list and rebinds every row; the erase handler passes the list it has just
     * edited.
     */
    public void updateResults(List<timerObj> results) {
        _perTimer = results;
        //Triggers the list update
        notifyDataSetChanged();
    }
    /**
     * Same toggle as procesar in cusesce: in the first devNN value starting with X that contains
     * id, X1 becomes X0 with the star icon, and any other X value becomes X1 with star1.
     */
    private void procesar(String id,ImageButton btn)
    {
        for (int i=0; i<100; i++)
        {
            String dd = "dev" + String.format("%02d", i);
            String xD = leeini.retrieveset(dd, _Context);
            String xxID = "111";
            if ( xD instanceof String) xxID = xD;
            if (xxID.substring(0,1).equals("X")) {
                if (xxID.indexOf(id)>-1) {
                    String xNewASCE="";

                    if (xxID.substring(0, 2).equals("X1")) {
                        xNewASCE = "X0" + xxID.substring(2);
                        int resID = _Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName());
                        btn.setImageResource(resID);
                    }
                    else
                    {
                        xNewASCE = "X1" + xxID.substring(2);
                        int resID = _Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName());
                        btn.setImageResource(resID);
                    }
                    leeini.saveset(dd, xNewASCE, _Context);
                    break;
                }
            }
        }
    }
}
