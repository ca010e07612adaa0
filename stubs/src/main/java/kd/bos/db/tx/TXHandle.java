// Stand-in for the platform's TXHandle: the scope of a transaction, ended by close.
package kd.bos.db.tx;

import kd.bos.stub.Store;

/**
 * A required handle opens (or joins) the transaction on the shared connection; its close commits it, or rolls
 * back the SQL run in its scope after markRollback. A notSupported handle does nothing: SQL inside it still runs
 * in a surrounding transaction, and documents are never transactional.
 */
public class TXHandle implements AutoCloseable {

    private final boolean required;
    private boolean closed;

    TXHandle(boolean required) {
        this.required = required;
        if (required) {
            Store.begin();
        }
    }

    public void markRollback() {
        if (required) {
            Store.markRollback();
        }
    }

    @Override
    public void close() {
        if (required && !closed) {
            closed = true;
            Store.end();
        }
    }
}
