// Stand-in for the host platform: creates instances of types.
package kd.bos.dataentity;

public class TypesContainer {
    public static <T> T createInstance(Class<T> type) {
        try {
            return type.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
