/*
 * Declares the same item-click contract as the list activity, but built on DashboardActivity.
 */
package com.selnoren.burungcenderawasih;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
