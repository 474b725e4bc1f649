/*
 * Swaps in a VerbAdaptor built from the names and the optional secondary strings and turns on fast
 * scrolling; all other selection behavior comes from ActivitySelector.
 */
package org.melrolin.android.trainer_demo_pt;

import android.widget.ListView;

import java.util.logging.Logger;

public class ActivitySelectorVerbs extends ActivitySelector {
  private static Logger logger = Logger.getLogger("train");

  @Override
  protected void setupAdaptor()  {
    VerbAdaptor adapt = new VerbAdaptor(this, mNames, mSecondary);
    setListAdapter(adapt);    
    ListView list = getListView();
    list.setFastScrollEnabled(true);
  }


}
