/*
 * Concrete activity for this app; all behavior comes from MainActivity.
 */
package com.welletec.android.template;

import com.welletec.android.library.MainActivity;

public class TemplateActivity extends MainActivity{
}
