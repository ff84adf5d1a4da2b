/*
 * Loads a model and tells whether the current request user is among its managers; a null load
 * result gives false.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ModelServiceHelper {
    // 当前用户是否为体系管理员（eb_model.managers）
    public static boolean isModelManager(long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "eb_model");
        return model != null && ConvertUtils.toLongList(model.get("managers")).contains(UserUtils.getUserId());
    }
}
