/*
 * Declares an empty subclass that inherits all behavior from UTApp unchanged.
 */
package com.brinodex.android.btremote;

import com.brinodex.android.remote.web.UTApp;

public class PurplizedApp extends UTApp{
}
