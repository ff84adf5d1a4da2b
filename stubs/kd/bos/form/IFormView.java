// Stand-in for the host platform: a form's view; callers hand in their own.
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String message);

    void showSuccessNotification(String message);

    IPageCache getPageCache();
}
