/*
 * Binds PersInfo entries to rows of the cusesce layout, choosing the binding from each entry's
 * tipo: type 0 rows get a background colour, name and image, and type 2 rows get a name and image
 * and carry the entry's cvId as the image's tag. Two private helpers work on the stored settings
 * dev00 to dev99: borrar removes the first entry containing an ID and copies later X-prefixed
 * entries back one slot, and procesar flips the second character of a matching X entry between 1
 * and 0 and swaps a star icon.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class cusesce extends BaseAdapter {
    /**
     * Replaced by updateResults; getCount and getView read it directly.
     */
    List<PersInfo> _perInfoList = null;
    Activity _Context = null;
    String      _devID = null;
    String xNombre = "";

    public cusesce(Activity con, List<PersInfo> perInfoList )
    {
        _Context = con;
        _perInfoList = perInfoList;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return _perInfoList.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final PersInfo item = _perInfoList.get(position);

        int tipo = item.tipo;
        // Only tipo 0 and 2 are bound; any other value returns the view passed in, unbound.
        switch (tipo) {
            case (0): {
                if (view == null || !(view instanceof LinearLayout)) {
                    view = _Context.getLayoutInflater().inflate(R.layout.cusesce, parent, false);
                }

                TextView txtName = view.findViewById(R.id.textName);
                ImageView imageView = view.findViewById(R.id.IMG1);
                RelativeLayout rl = view.findViewById(R.id.RL1);

                String color = item.bgC;
                // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException on text it cannot read.
                int colorcod = Color.parseColor(color);
                rl.setBackgroundColor(colorcod);

                txtName.setText(item.getname(), TextView.BufferType.NORMAL);

                // The drawable is found by name, so imageID 7 looks up "i7"; getIdentifier returns
                // 0 when no drawable has that name.
                String xx = "i" + item.imageID;
                int resID = 0;
                resID = _Context.getResources().getIdentifier(xx, "drawable", _Context.getPackageName());
                imageView.setImageResource(resID);

                String bb = "b" + item.btn;
                resID = 0;
                resID = _Context.getResources().getIdentifier(bb, "drawable", _Context.getPackageName());

                break;
            }
            case (2): {
                if (view == null || !(view instanceof LinearLayout)) {
                    view = _Context.getLayoutInflater().inflate(R.layout.cusesce, parent, false);
                }
                TextView txtName = view.findViewById(R.id.textName);
                ImageView imageView = view.findViewById(R.id.IMG1);

                // cvId is kept on the image as its tag, readable later with getTag().
                imageView.setTag(item.getcvId());

                txtName.setText(item.getname(), TextView.BufferType.NORMAL);
                String xx = "i" + item.imageID;
                int resID = 0;
                resID = _Context.getResources().getIdentifier(xx, "drawable", _Context.getPackageName());
                imageView.setImageResource(resID);

                break;
            }
        }

        return view;
    }

    public void updateResults(List<PersInfo> results) {
        _perInfoList = results;
        //Triggers the list update
        notifyDataSetChanged();
    }

    /**
     * Scans all 100 dev slots for the first whose value contains id, clears it, then copies each
     * later slot starting with X one index back, stopping at the first empty slot; e.g. a match at
     * dev01 with dev02 = "X0ab" writes "X0ab" into dev01.
     */
    private void borrar(String id)
    {
        int i;
        int ptdir =-1;
        String xxID;
        String dKey="";
        for (i=0; i<100; i++)
        {
            dKey ="dev" + String.format("%02d", i);
            String xASCE = leeini.retrieveset(dKey, _Context);
            int ind = xASCE.indexOf(id);
            if (ind>-1) {
               ptdir=i;
                break;
            }
        }
        if (ptdir>-1) {
            leeini.saveset("dev" + String.format("%02d", ptdir), "", _Context);
            for (i = ptdir + 1; i < 100; i++) {

                String xData = "dev" + String.format("%02d", i);
                String xASCE = leeini.retrieveset(xData, _Context);

                if (xASCE == null || xASCE.length() == 0) break;

                // Later slots that do not start with X are skipped, not copied.
                if (xASCE.substring(0, 1).equals("X")) {
                    xxID = "dev" + String.format("%02d", i - 1);
                    leeini.saveset(xxID, xASCE, _Context);
                }
            }
        }

    }

    /**
     * Finds the first devNN value that starts with X and contains id, flips its second character,
     * saves it and stops: "X1ab" becomes "X0ab" with the star icon, and any other X value becomes
     * X1 with star1.
     */
    private void procesar(String id,ImageButton btn)
    {
        for (int i=0; i<100; i++)
        {
            String dd = "dev" + String.format("%02d", i);
            String xD = leeini.retrieveset(dd, _Context);
            String xxID = "111";
            // A null value fails instanceof, so the placeholder "111" is used and the X check
            // skips the slot.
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
