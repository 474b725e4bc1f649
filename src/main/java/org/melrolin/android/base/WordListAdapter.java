package org.melrolin.android.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** A list of words, one row of the given layout each; subclasses fill richer rows in DecorateView. */
public class WordListAdapter extends ArrayAdapter<String> {
	private final int mResource;
	private final String[] mWords;

	public WordListAdapter(Context context, int resource, String[] names) {
		super(context, resource, names);
		mResource = resource;
		mWords = names;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView != null) ? convertView
				: LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		DecorateView(view, position);
		return view;
	}

	/** The row is a TextView that shows the word. */
	public void DecorateView(View view, int position) {
		((TextView) view).setText(mWords[position]);
	}
}
