/*
 * Binds a list of perCompa entries to rows that show each entry's email and an erase button.
 * Erasing asks for confirmation, then clears the first stored setting c00, c01, … whose text
 * contains the entry's ID and moves each later non-empty slot down by one so the slots stay
 * without gaps. It then relaunches basecompa with this activity's extras and finishes this
 * activity, so the list is rebuilt from the settings rather than edited in place.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class cuscompa extends BaseAdapter {
    /**
     * Replaced by updateResults; getCount and getView index it directly, so it has to be set
     * before the adapter is used.
     */
    List<perCompa> _perCompa = null;
    Activity _Context = null;
    String      _devID = null;
    String xNombre = "";

    MQTTService _tmpMQTT=null;
    
    public cuscompa(Activity con, List<perCompa> perCompa )
    {
        _Context = con;
        _perCompa = perCompa;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position boxed as an Integer, not the perCompa; use _perCompa.get(i) for the
        // entry.
        return i;
    }

    @Override
    public int getCount() {
        return _perCompa.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final perCompa item = _perCompa.get(position);
    try {
        // A recycled row is reused only if it is a LinearLayout; otherwise a new row is inflated
        // without attaching it, leaving that to the parent.
        if (view == null || !(view instanceof LinearLayout)) {
            view = _Context.getLayoutInflater().inflate(R.layout.cuscompa, viewGroup, false);
        }
        TextView DEVB1 = view.findViewById(R.id.textDEV);
        leeini.retrieveset("xTmr", _Context);
        leeini.retrieveset("devID",_Context);

        ImageButton btn_erase = view.findViewById(R.id.eraseBtn);
        btn_erase.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                alert.setTitle("Borrar");
                alert.setMessage("Deseas no compartir mas este dispositivo con esta persona?");
                alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            // The scan stops at the first null or empty slot because slots are
                            // kept contiguous; e.g. c00 = "a" and c01 = "x@y" with ID "x@y" give
                            // ptdir 1 and clear c01.
                            Integer ptdir =-1;
                            String xemail = item.getID();
                            for (int i=0; i<100; i++)
                            {
                                String cx = "c" + String.format("%02d", i);
                                String ll = leeini.retrieveset(cx, _Context);
                                if (ll==null || ll.length()==0) break;
                                // Substring match, so the first slot whose text includes the ID is
                                // the one cleared.
                                if (ll.contains(xemail)) {
                                    leeini.saveset(cx, "", _Context);
                                    ptdir = i;
                                    break;
                                }
                            }

                            // shift the following entries down by one slot
                            if (ptdir>-1){
                                // Each pass moves slot i+1 into slot i and clears i+1; with ptdir
                                // 1, c02 = "b" and c03 empty, c01 becomes "b" and c02 becomes
                                // empty. The bound 99 keeps i+1 at most c99.
                                for (int i=ptdir; i<99; i++)
                                {
                                    String cx = "c" + String.format("%02d", i+1);
                                    String ll = leeini.retrieveset(cx, _Context);
                                    if (ll==null || ll.length()==0) break;
                                    leeini.saveset(cx, "", _Context);
                                    cx = "c" + String.format("%02d", i);
                                    leeini.saveset(cx, ll, _Context);
                                }
                            }

                        dialog.cancel();
                        // Restarting basecompa with the same extras and finishing this activity
                        // rebuilds the list from the updated settings.
                        Intent intent = new Intent(_Context.getBaseContext(), basecompa.class);
                        intent.putExtras(_Context.getIntent());
                        _Context.startActivity(intent);
                        _Context.finish();
                    }
                });
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }});

        // The row shows getEmail, while the erase handler matches on getID.
        DEVB1.setText(item.getEmail(), TextView.BufferType.NORMAL);
        return view;


    }

    catch (Exception e) {
    }
            // Reached only after an exception in the try, returning the view in whatever state
            // binding left it.
            return view;
    }

    public void updateResults(List<perCompa> results) {
        _perCompa = results;
        //Triggers the list update
        notifyDataSetChanged();
    }


}
