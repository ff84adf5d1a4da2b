/*
 * Hands out model caches by model id through one static factory.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

public class ModelCacheContext {
    // 每次按当前数据构建，数据变更后不会读到旧缓存
    public static IModelCacheHelper getOrCreate(Long modelId) {
        return new ModelCacheHelper(modelId);
    }
}
