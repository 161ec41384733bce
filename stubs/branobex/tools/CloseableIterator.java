// Stand-in for the identity-governance host's API (the real class ships with the host product);
// an iterator holding resources that the consumer releases with close().
package branobex.tools;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> {
    void close();
}
