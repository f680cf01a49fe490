// Stand-in for the IronSource ad SDK's error (IronSourceError, shipped as d.f.c.d1.c_2): the code
// and message the SDK hands its listeners when a request fails.
package d.f.c.d1;

public class c_2 {

	private final int mCode;
	private final String mMessage;

	public c_2(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	@Override
	public String toString() {
		return "errorCode:" + mCode + ", errorMessage:" + mMessage;
	}
}
