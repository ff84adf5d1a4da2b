/*
 * Records which datasets, dimensions and members each saved outbound data-integration object
 * references, so other code can find out where these are used. Inside the save transaction, every
 * entity being saved is resolved against its model's cached dimensions. It yields a dataset quote,
 * one dimension quote per mapped source dimension, and dimension or member-set quotes for its
 * scheme-driven range rows. All quotes for the batch go to the inherited saveQuote in a single
 * call. Model cache and dimension map carry over between entities and are reloaded only when the
 * model changes.
 */
package kd.epm.eb.opplugin.dataIntegration;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

public class MbgDataIntegrationOutSaveQuoteOp extends AbstractSaveQuoteOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The inherited transaction step runs first, and quotes are then built from the same
        // entities being saved.
        super.beginOperationTransaction(e);
        saveMemberQuote(e.getDataEntities());
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] objects) {
        // With nothing to save, saveQuote is not called at all.
        if (objects == null || objects.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        // These two live outside the loop so that consecutive entities of the same model share one
        // cache lookup.
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;
        for (DynamicObject _integrationOut : objects) {
            Long id = _integrationOut.getLong("id");

            DynamicObject _object = _integrationOut.getDynamicObject("modelid");
            Long modelId = _object != null ? _object.getLong("id") : null;
            // An entity with no model, or a model id of 0, adds no quotes.
            if (modelId == null || modelId == 0L) {
                continue;
            }
            // The cache is reloaded only when the model id differs from the cached one. For
            // entities on models 5, 5, 7, 5 that is three loads, because the cache is not keyed by
            // model.
            if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }
            if (dimensionMap == null) {
                continue;
            }

            _object = _integrationOut.getDynamicObject("datasetid");
            Long datasetId = _object != null ? _object.getLong("id") : null;
            // The dataset quote is added only when a dataset is set. The dimension and range
            // quotes below are still added, and their dataset id may then be null.
            if (IDUtils.isNotNull(datasetId)) {
                quotes.add(new MemberQuoteDao(modelId, datasetId, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.IntegrationOut, id));
            }

            DynamicObjectCollection entries = _integrationOut.getDynamicObjectCollection("dimmapentity");
            if (entries != null && !entries.isEmpty()) {
                for (DynamicObject entry : entries) {
                    // Dimensions are looked up by the row's source dimension number. Unknown
                    // numbers are skipped, and repeated rows yield repeated quotes.
                    Dimension dimension = dimensionMap.get(entry.getString("dimsource"));
                    if (dimension == null) continue;
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationOut, id));
                }
            }

            // Range quotes are tagged IntegrationScheme, while the dataset and mapping quotes
            // above use IntegrationOut.
            addInterRangeQuote(quotes, id, modelId, datasetId, dimensionMap, _integrationOut);
        }
        saveQuote(quotes);
    }


    /**
     * Adds quotes for the rows of the inter-range entry whose value source is SCHEME and whose
     * dimension number exists in the model. Each such row gets one dimension quote, plus one
     * member-set quote when its stored range JSON names at least one existing member.
     */
    private void addInterRangeQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId, Map<String, Dimension> dimensionMap, DynamicObject _integration) {
        DynamicObjectCollection interRangeEntry = _integration.getDynamicObjectCollection("interangeentry");
        if (interRangeEntry == null || interRangeEntry.isEmpty()) {
            return;
        }

        for (DynamicObject object : interRangeEntry) {
            Dimension dimension = dimensionMap.get(object.getString("rangedimnum"));
            DataIntegrationGetValType getValType = DataIntegrationGetValType.getTypeByVal(object.getString("rangegetvalway"));
            if (getValType != DataIntegrationGetValType.SCHEME || dimension == null) {
                continue;
            }

            String memRangeJson = object.getString("rangememrangejson");
            // An empty range JSON skips the member-set quote but not the dimension quote added
            // after this block.
            if (StringUtils.isNotEmpty(memRangeJson)) {
                List<MemberCondition> rangeEntry = ObjectSerialUtil.parseObject(memRangeJson, new TypeReference<List<MemberCondition>>() {
                }, new Feature[0]);
                // A LinkedHashSet drops repeats and keeps first-seen order. Conditions A, A, B,
                // where B is not in the dimension, give a set with just A's id.
                Set<Long> memberIds = new LinkedHashSet<>();
                for (MemberCondition condition : rangeEntry) {
                    Member member = dimension.getMember(condition.getNumber());
                    if (member != null) {
                        memberIds.add(member.getId());
                    }
                }
                if (memberIds.size() > 0) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, MemberQuoteResourceEnum.IntegrationScheme, id));
                }
            }
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationScheme, id));
        }
    }

}
