// Stand-in for the host platform: users (bos_user: id, mainorg).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? 0L : user.getLong("mainorg");
    }
}
