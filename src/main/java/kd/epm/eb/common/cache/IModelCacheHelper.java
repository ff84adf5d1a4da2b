/*
 * Read access to a model and its dimensions; ModelCacheHelper builds one from stored rows.
 */
package kd.epm.eb.common.cache;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存：体系及其维度、成员
 */
public interface IModelCacheHelper {
    Model getModelobj();

    /**
     * @return 维度编码 -> 维度；体系不存在时为 null
     */
    Map<String, Dimension> getDimensionMap();
}
