// Stand-in for the platform's ResManager: localised texts; returns the given text.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceKey, String project) {
        return text;
    }
}
