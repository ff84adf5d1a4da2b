/*
 * Records what each saved data-integration scheme references: its dataset, the dimensions and
 * members its mappings target, and the members chosen in its scheme-driven ranges. In the save
 * transaction each entity is resolved against its model's cached dimension map. The scheme type
 * then selects which mapping source is read: a custom entry plus a metric entry, JSON stored on
 * general-ledger rows, or consolidation rows. Range rows are handled the same way for every type.
 * All quotes for the batch reach the inherited saveQuote in one call, and every quote here is
 * tagged IntegrationScheme.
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
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

public class MbgDataIntegrationSaveQuoteOp extends AbstractSaveQuoteOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The inherited transaction step runs before quotes are gathered from the entities being
        // saved.
        super.beginOperationTransaction(e);
        saveMemberQuote(e.getDataEntities());
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] objects) {
        // An empty or null batch returns before saveQuote is reached.
        if (objects == null || objects.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        // Kept across iterations so that entities sharing a model reuse one cache and dimension
        // map.
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;
        for (DynamicObject _integration : objects) {
            Long id = _integration.getLong("id");

            DynamicObject _object = _integration.getDynamicObject("modelid");
            Long modelId = _object != null ? _object.getLong("id") : null;
            // Entities with a null or 0 model id contribute nothing.
            if (modelId == null || modelId == 0L) {
                continue;
            }
            // Only a change of model triggers a reload. Models 3, 3, 4 mean two loads; 3, 4, 3
            // mean three.
            if (modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }
            if (dimensionMap == null) {
                continue;
            }

            _object = _integration.getDynamicObject("datasetid");
            Long datasetId = _object != null ? _object.getLong("id") : null;
            // A scheme without a dataset is skipped entirely, so none of its dimension, member or
            // range quotes are recorded.
            if (IDUtils.isNull(datasetId)) {
                continue;
            }

            quotes.add(new MemberQuoteDao(modelId, datasetId, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.IntegrationScheme, id));
            // Mapping quotes depend on the scheme type, while range quotes below are added for any
            // type.
            addDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, _integration);
            addInterRangeQuote(quotes, id, modelId, datasetId, dimensionMap, _integration);

        }
        saveQuote(quotes);
    }

    /**
     * Collects the Metric-dimension members named by the metric entry's target numbers into one
     * member-set quote. Nothing is added when the entry is empty, the model has no Metric
     * dimension, or no target number matches a member.
     */
    private void addMetricEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId, Map<String, Dimension> dimensionMap, DynamicObject _integration) {

        DynamicObjectCollection entries = _integration.getDynamicObjectCollection("metricmapentity");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        Dimension dimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        if (dimension == null) {
            return;
        }

        // Duplicate targets collapse. Rows targeting M1, M2, M1 give the set {M1, M2} in that
        // order.
        Set<Long> memberIds = new LinkedHashSet<>();
        for (DynamicObject entry : entries) {
            Member member = dimension.getMember(entry.getString("metrictarget"));
            if (member != null) {
                memberIds.add(member.getId());
            }
        }
        if (!memberIds.isEmpty()) {
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, MemberQuoteResourceEnum.IntegrationScheme, id));
        }
    }

    /**
     * For each range row whose value source is SCHEME and whose dimension exists, adds one
     * dimension quote, plus one member-set quote when the row's range JSON resolves to at least
     * one member.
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
            // Without range JSON the member-set quote is skipped, yet the dimension quote below is
            // still added.
            if (StringUtils.isNotEmpty(memRangeJson)) {
                List<MemberCondition> rangeEntry = ObjectSerialUtil.parseObject(memRangeJson, new TypeReference<List<MemberCondition>>() {
                }, new Feature[0]);
                // Member numbers that do not exist in the dimension are dropped, and repeats
                // collapse in the set.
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
            // Added even when no range member resolved, so the dimension stays recorded as used by
            // the scheme.
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationScheme, id));
        }
    }


    /**
     * Dispatches on the scheme type string. CUSTOM reads both the dimension mapping entry and the
     * metric entry, GL and BCM each read their own entry, and any other or unrecognised type adds
     * no mapping quotes.
     */
    private void addDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId, Map<String, Dimension> dimensionMap, DynamicObject _integration) {
        IntegrationSchemeType schemeType = IntegrationSchemeType.getTypeByVal(_integration.getString("schemetype"));
        if (schemeType == IntegrationSchemeType.CUSTOM) {
            addCusDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, _integration);
            addMetricEntryQuote(quotes, id, modelId, datasetId, dimensionMap, _integration);
        } else if (schemeType == IntegrationSchemeType.GL) {
            addGlDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, _integration);
        } else if (schemeType == IntegrationSchemeType.BCM) {
            addBcmDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, _integration);
        }

    }

    /**
     * Each mapping row names a target dimension and optionally a member. A row whose member
     * resolves gives a single-member quote. A row with a known dimension but no matching member
     * falls back to a dimension quote, and rows with unknown dimensions are ignored.
     */
    private void addCusDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId, Map<String, Dimension> dimensionMap, DynamicObject _integration) {
        DynamicObjectCollection entries = _integration.getDynamicObjectCollection("dimmapentity");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (DynamicObject entry : entries) {
            Dimension dimension = dimensionMap.get(entry.getString("dimtarget"));
            if (dimension == null) continue;
            Member member = dimension.getMember(entry.getString("dimmembnum"));
            if (member != null) {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.IntegrationScheme, id));
            } else {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationScheme, id));
            }
        }
    }

    /**
     * General-ledger mappings are stored as JSON lists on each row, so one row can yield several
     * quotes. Rows with empty JSON are skipped.
     */
    private void addGlDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId, Map<String, Dimension> dimensionMap, DynamicObject _integration) {
        DynamicObjectCollection glEntries = _integration.getDynamicObjectCollection("dimmapscheme_entry");
        if (glEntries == null || glEntries.isEmpty()) {
            return;
        }

        for (DynamicObject glEntry : glEntries) {
            String dimMemMapJson = glEntry.getString("dimmemmapjson");
            if (StringUtils.isEmpty(dimMemMapJson)) {
                continue;
            }
            List<DataIntegrationDimMap> dataIntegrationDimMaps = ObjectSerialUtil.parseObject(dimMemMapJson, new TypeReference<List<DataIntegrationDimMap>>() {
            }, new Feature[0]);
            // Same rule as the custom entry: a resolved member gives a member quote, a known
            // dimension alone gives a dimension quote, and an unknown dimension gives nothing.
            for (DataIntegrationDimMap dimMap : dataIntegrationDimMaps) {
                Dimension dimension = dimensionMap.get(dimMap.getDimtarget());
                if (dimension != null) {
                    Member member = dimension.getMember(dimMap.getDimmembnum());
                    if (member != null) {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.IntegrationScheme, id));
                    } else {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationScheme, id));
                    }
                }

            }
        }
    }

    /**
     * Consolidation rows carry the target dimension and member numbers directly. The same
     * member-or-dimension rule applies, and no deduplication is done across rows.
     */
    private void addBcmDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId, Map<String, Dimension> dimensionMap, DynamicObject _integration) {
        DynamicObjectCollection bcmEntries = _integration.getDynamicObjectCollection("bcmdimmapentity");
        if (bcmEntries == null || bcmEntries.isEmpty()) {
            return;
        }
        for (DynamicObject bcmEntry : bcmEntries) {
            String dimNum = bcmEntry.getString("bcmdimtarnumber");
            String dimMemNum = bcmEntry.getString("bcmpointtarmem");
            Dimension dimension = dimensionMap.get(dimNum);
            if (dimension != null) {
                Member member = dimension.getMember(dimMemNum);
                if (member != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.IntegrationScheme, id));
                } else {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationScheme, id));
                }
            }

        }
    }


}
