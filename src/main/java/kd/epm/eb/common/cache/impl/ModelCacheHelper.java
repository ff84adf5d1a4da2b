/*
 * Builds the model cache eagerly in its constructor with three queries: the model's existence, its
 * dimensions, then all members of those dimensions. Getters only return what the constructor
 * built.
 */
package kd.epm.eb.common.cache.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 由体系(eb_model)、维度(eb_dimension)、成员(eb_member)构建的体系缓存
 */
public class ModelCacheHelper implements IModelCacheHelper {
    private final Model model;
    private Map<String, Dimension> dimensionMap;

    public ModelCacheHelper(Long modelId) {
        model = new Model(modelId);
        // For an unknown model the constructor stops here, leaving dimensionMap null, which
        // getDimensionMap then returns.
        if (QueryServiceHelper.queryOne("eb_model", "id", new QFilter("id", "=", modelId).toArray()) == null) {
            return;
        }
        dimensionMap = new HashMap<>(16);
        // Index by dimension id, needed because member rows name their dimension by id while the
        // public map is keyed by number.
        Map<Long, Dimension> dimensions = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimension", "id,number", new QFilter("model", "=", modelId).toArray())) {
            Dimension dimension = new Dimension(row.getLong("id"));
            dimensions.put(dimension.getId(), dimension);
            // Two dimensions with the same number leave only the later one under that key.
            dimensionMap.put(row.getString("number"), dimension);
        }
        // Members are filtered to the loaded dimension ids, so each row's dimension is found in
        // the index.
        for (DynamicObject row : QueryServiceHelper.query("eb_member", "id,number,dimension", new QFilter("dimension", "in", dimensions.keySet()).toArray())) {
            dimensions.get(row.getLong("dimension")).addMember(row.getString("number"), new Member(row.getLong("id")));
        }
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }
}
