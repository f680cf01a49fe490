// Stand-in for the IronSource ad SDK's integration helper (IntegrationHelper, shipped as
// d.f.c.c1.a): checks which ad network adapters are built in and logs the result. The stand-in has
// none.
package d.f.c.c1;

import android.app.Activity;
import android.util.Log;

public class a {

	/** validateIntegration */
	public static void b(Activity activity) {
		Log.i("IntegrationHelper", "Verifying Integration: no ad network adapters are present");
	}
}
