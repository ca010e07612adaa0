// Stand-in for the platform's TX: opens transaction scopes.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle(true);
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle(false);
    }
}
