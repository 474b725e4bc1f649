package org.melrolin.android.trainer_demo_pt;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.logging.Logger;

import org.melrolin.android.base.WordListAdapterThumb;

// Drill down into one set. For the verb thesaurus. Mostly
// this is just two non-clickable columns where the first
// column contains what makes this grammatical form unique
// and the second columns the answers you should give
// for this form
class VerbAdaptor extends WordListAdapterThumb
{
	private static Logger logger = Logger.getLogger("base");
	String[] mNames;
	String[] mSecondary;
	public VerbAdaptor(final Context context,
			final String[] names,
			final String[] secondary) {
		// secondary must be at least as long as names, or DecorateView goes out of bounds.
		super(context, R.layout.checked_two_lines, 0, names);
		mNames = names;
		mSecondary = secondary;
	}

	@Override
	public void DecorateView(View view, int position) {
		// The row layout as defined by checked_two_lines contains
		// a LinearLayout with two children.
		//
		// WARNING: if you change the layout you also make changes
		// here.
		//
		// All we have to do is put in our text in the two TextView.
		LinearLayout row = (LinearLayout) view;
		
		TextView tv = null;
		// Child 0 gets the name and child 1 the answer; a layout with other child types fails at
		// these casts.
		tv = (TextView) row.getChildAt(0);
		tv.setText(mNames[position]);
		tv = (TextView) row.getChildAt(1);
		tv.setText(mSecondary[position]);
	}
}
