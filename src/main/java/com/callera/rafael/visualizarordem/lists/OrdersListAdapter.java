/*
 * Turns each CheckListOrder into a list row showing its production line, order number and save
 * date. It reads by position from the list it was given, which the activity refills in place and
 * then signals with notifyDataSetChanged.
 */
package com.callera.rafael.visualizarordem.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callera.rafael.visualizarordem.R;

import java.util.ArrayList;

public class OrdersListAdapter extends ArrayAdapter<CheckListOrder> {

    private final Context context;
    /**
     * Same list object the activity clears and refills; rows are read from it by position.
     */
    private final ArrayList<CheckListOrder> elementos;

    public OrdersListAdapter(Context context, ArrayList<CheckListOrder> elementos) {
        super(context, R.layout.list_order_item, elementos);
        this.context = context;
        this.elementos = elementos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Pega o inflater e infla o xml para cada registro da lista
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so each row starts with the layout's default
        // background; the activity relies on this to drop selection highlights after a reload.
        View rowView = inflater.inflate(R.layout.list_order_item, parent, false);

        TextView txtLine = rowView.findViewById(R.id.txtProductionLine);
        TextView txtOrder = rowView.findViewById(R.id.txtProductionOrder);
        TextView txtSaveDate = rowView.findViewById(R.id.txtListSaveDate);

        // Configura o titulo
        txtLine.setText(elementos.get(position).getProductionLine());

        txtOrder.setText(elementos.get(position).getProductionOrder());

        txtSaveDate.setText(elementos.get(position).getSaveDate());

        return rowView;
    }
}
