// Stand-in for the identity-governance host's API (the real class ships with the host product);
// base of the iterators a connector returns from iterateObjects.
package branobex.connector;

import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public abstract class AbstractObjectIterator<T> implements CloseableIterator<T> {
    private final Schema schema;

    public AbstractObjectIterator(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public void close() {
    }
}
