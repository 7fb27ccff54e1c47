/*
 * Feeds a list view from a list of Comments records. Each row inflates one layout and fills three
 * text views with a record's name, date and message. The adapter keeps the caller's list by
 * reference and reads it on every call.
 */
package com.telbenix.tt.informer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BoxAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Comments> objects;
    /**
     * Layout resource inflated for every row; it must contain the tvDescr, tDate and tvPrice
     * views, or the casts in getView fail.
     */
    int _resurceFile;


    BoxAdapter(Context context, ArrayList<Comments> products, int layoutResourceId) {

        ctx = context;
        objects = products;
        _resurceFile = layoutResourceId;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }


    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }


    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }


    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is. A new row is inflated with attachToRoot false so the
        // list itself attaches it.
        if (view == null) {
            view = lInflater.inflate(_resurceFile, parent, false);
        }


        Comments p = getComments(position);
        ((TextView) view.findViewById(R.id.tvDescr)).setText(p.name);
        ((TextView) view.findViewById(R.id.tDate)).setText(p.date);
        ((TextView) view.findViewById(R.id.tvPrice)).setText(p.textMessage + " ");

        return view;
    }

    // комментарий по позиции
    Comments getComments(int position) {
        return ((Comments) getItem(position));
    }


    // класс для хранения комментов
    public static class Comments {
        String name;
        String date;
        String textMessage;

        Comments(String p, String d, String c) {
            name = p;
            date = d;
            textMessage = c;
        }
    }
}
