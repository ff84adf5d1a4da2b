/*
 * Describes references from one source resource to members under a model, dataset and dimension,
 * and turns them into eb_memberquote rows. Every public constructor funnels into the private one.
 * A single member id becomes a one-element set, and a missing member type defaults to MEMBER.
 * AbstractSaveQuoteOp deletes the old rows by resourceid and then saves the rows built here.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 一条成员引用：来源 resourceId 引用了体系下的数据集、维度或成员
 */
public class MemberQuoteDao {
    /**
     * Used both to build the rows here and to delete old rows by resource id.
     */
    public static final String ENTITY = "eb_memberquote";

    private final Long modelId;
    private final Long datasetId;
    private final Long dimensionId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberType;
    private final MemberQuoteResourceEnum resourceType;
    private final Long resourceId;

    private MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds, MemberTypeEnum memberType, MemberQuoteResourceEnum resourceType, Long resourceId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        this.memberIds = memberIds;
        this.memberType = memberType;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberTypeEnum memberType, MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, datasetId, dimensionId, Collections.singleton(memberId), memberType, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberId, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds, MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberIds, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    // 每个成员一行
    public List<DynamicObject> toDynamicObjects() {
        // Builds one row per member id, and each row repeats the other fields. Three ids give
        // three rows, and an empty set gives no rows.
        return memberIds.stream().map(memberId -> {
            DynamicObject quote = new DynamicObject(ENTITY);
            quote.set("model", modelId);
            quote.set("dataset", datasetId);
            quote.set("dimension", dimensionId);
            quote.set("member", memberId);
            // Both enums are stored by constant name, so renaming a constant changes the stored
            // value.
            quote.set("membertype", memberType.name());
            quote.set("resourcetype", resourceType.name());
            quote.set("resourceid", resourceId);
            return quote;
        }).collect(Collectors.toList());
    }
}
