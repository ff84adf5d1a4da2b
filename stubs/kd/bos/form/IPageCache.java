// Stand-in for the host platform: a form page's cached values.
package kd.bos.form;

public interface IPageCache {
    String get(String key);
}
