// Stand-in for the platform's AlgoX: the entry point that opens dataflow job sessions.
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String id, String description) {
        return new JobSession(id, description);
    }
}
