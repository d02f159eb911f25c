package com.selnoren.burungcenderawasih;

/** Base of the dashboard screens. */
public abstract class DashboardActivity extends AndromoActivity {
}
