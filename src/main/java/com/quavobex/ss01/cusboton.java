/*
 * Adapts a list of botonObj to rows that show each item's name and a drawable named "i" plus its
 * img. getItem and getItemId both return the position, not the object. The widget id passed in is
 * kept in a field. saveTitlePref stores text under "sswdgt_" plus a widget id in a private
 * preferences file.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class cusboton extends BaseAdapter {
    Activity _Context = null;
    List<botonObj> _perBotonList = null;
    int _mAppWidgetId = 0;
    private static final String PREFS_NAME = "com.quavobex.ss01.boton";
    private static final String PREF_PREFIX_KEY = "sswdgt_";
    public cusboton(Activity ctx, List<botonObj> obj, int appWidgetId) {
        _Context = ctx;
        _perBotonList = obj;
        _mAppWidgetId = appWidgetId;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return _perBotonList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * apply writes in the background; widget 12, for example, gets the key "sswdgt_12".
     */
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final botonObj Item = _perBotonList.get(position);
        try {
            // A recycled row is reused only when it is a LinearLayout; otherwise a new row is
            // inflated without attaching it to parent.
            if (!(convertView != null && convertView instanceof LinearLayout)) {
                LayoutInflater mInflater = _Context.getLayoutInflater();
                convertView = mInflater.inflate(R.layout.cusboton, parent, false);
            }
            TextView lbName = convertView.findViewById(R.id.txtFecha);
            lbName.setText(Item.getname(), TextView.BufferType.NORMAL);
            ImageView ev = convertView.findViewById(R.id.IMG);
            // The drawable is looked up by name, e.g. img 3 gives "i3"; getIdentifier returns 0
            // when no drawable has that name.
            String s = "i" + Item.img;
            ev.setImageResource(_Context.getResources().getIdentifier(s, "drawable", _Context.getPackageName()));
        } catch (Exception e) {
        }
        return convertView;
    }
}
