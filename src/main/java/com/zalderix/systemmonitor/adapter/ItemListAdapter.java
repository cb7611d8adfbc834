/*
 * Binds a list of Item objects to rows of the item_list_row layout, one row per element in list
 * order.
 */
package com.zalderix.systemmonitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalderix.systemmonitor.model.Item;
import com.juegos.systemmonitor.R;

import java.util.ArrayList;

/**
 * Shows each Item as a row with its title and its description.
 */
public class ItemListAdapter extends ArrayAdapter<Item> {

	public ItemListAdapter(Context context, ArrayList<Item> items) {
		super(context, R.layout.item_list_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row from the list is refilled as it is; only when none is given is a new one
		// inflated, unattached, since the list adds it to itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_list_row, parent, false);
		}
		Item item = getItem(position);
		((TextView) convertView.findViewById(R.id.txtTitle)).setText(item
				.getTitle());
		((TextView) convertView.findViewById(R.id.txtDescription))
				.setText(item.getDescription());
		return convertView;
	}
}
