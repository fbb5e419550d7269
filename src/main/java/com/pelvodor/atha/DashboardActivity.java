package com.pelvodor.atha;

/**
 * Base of the app's top-level screens, the ones other screens go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
