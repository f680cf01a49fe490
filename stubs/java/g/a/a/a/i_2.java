// Stand-in for Countly's device id (DeviceId, shipped as g.a.a.a.i_2): only the kind of id Countly
// is told to use.
package g.a.a.a;

public class i_2 {

	/** The kind of device id. */
	public enum b_2 {
		ADVERTISING_ID
	}
}
