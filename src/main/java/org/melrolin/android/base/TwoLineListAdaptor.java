package org.melrolin.android.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.logging.Logger;

import junit.framework.Assert;

public class TwoLineListAdaptor extends BaseAdapter {
    private static Logger logger = Logger.getLogger("verbs");

    private final List<String> mUpper;
    private final List<String> mLower;
    private final int mResource;

    private LayoutInflater mInflater;

    public TwoLineListAdaptor(Context context, int resource, List<String> u, List<String> l) {
        logger.info("two line view of size  " + l.size());

        mUpper = u;
        mLower = l;
        mResource = resource;
        Assert.assertEquals(u.size(), l.size());

        mInflater = LayoutInflater.from(context);

    }

    /**
     * The number of items in the list is determined by the number of upper entries.
     * 
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return mUpper.size();
    }

    /**
     * Since the data comes from a list, just returning the index is sufficient to get at the data.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * Use the list index as a unique id.
     * 
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make a view to hold each row.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.info("populate pos " + position);

        View row;

        if (convertView == null) {

            row = mInflater.inflate(mResource, null);
        } else {
            row = convertView;
        }

        TextView text_upper = (TextView) row.findViewById(android.R.id.text1);
        TextView text_lower = (TextView) row.findViewById(android.R.id.text2);
        text_upper.setText(mUpper.get(position));
        text_lower.setText(mLower.get(position));

        return row;
    }

}
