/*
 * Declares an abstract activity whose subclasses must handle AdapterView item clicks.
 */
package com.selnoren.burungcenderawasih;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
