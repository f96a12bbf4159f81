// Stand-in for the org.jocean idiom library: something running that can be cancelled.
package org.jocean.idiom;

public interface Detachable {
	void detach() throws Exception;
}
