// Stand-in for the org.jocean idiom library: a received block of bytes.
package org.jocean.idiom.block;

import java.io.InputStream;

public interface Blob {
	// a fresh stream over the whole content on each call
	InputStream genInputStream();
}
