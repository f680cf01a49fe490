// Stand-in for the relinker's entry class under its shipped name (ReLinker in
// com.getkeepsafe.relinker): hands on to the served ReLinker 1.4.5.
package d.d.a;

import com.getkeepsafe.relinker.ReLinker;

public class c_2 {

	/**
	 * A new loader that also loads each library's own dependencies when it has to relink.
	 */
	public static d_2 a()
	{
		return new d_2( ReLinker.recursively() );
	}
}
