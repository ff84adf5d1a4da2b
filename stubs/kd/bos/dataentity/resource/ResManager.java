// Stand-in for the host platform: resource texts are returned as written.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    // 用参数依次替换 %1、%2 ...
    public static String loadResFormat(String text, String key, String project, Object... args) {
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
