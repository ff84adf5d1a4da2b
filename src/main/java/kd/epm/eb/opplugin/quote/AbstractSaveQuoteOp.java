/*
 * Base save operation that records which datasets, dimensions and members the saved bills
 * reference. When the transaction begins it keeps the primary keys of the saved bills. Subclasses
 * then build MemberQuoteDao objects in saveMemberQuote and pass them to saveQuote.
 */
package kd.epm.eb.opplugin.quote;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 保存时登记单据对数据集、维度、成员的引用
 */
public abstract class AbstractSaveQuoteOp extends AbstractOperationServicePlugIn {
    /**
     * Filled in beginOperationTransaction; saveQuote depends on it, so saveQuote must run after
     * that step within the same operation.
     */
    private Set<Object> resourceIds;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        resourceIds = Stream.of(e.getDataEntities()).map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    protected abstract void saveMemberQuote(DynamicObject[] objects);

    // 先删除所保存单据原有的引用，再写入新引用
    protected void saveQuote(List<MemberQuoteDao> quotes) {
        // Deleting by every saved key also drops the old references of bills that get no new
        // quotes. Deleting before saving keeps the new rows from being removed.
        DeleteServiceHelper.delete(MemberQuoteDao.ENTITY, new QFilter("resourceid", "in", resourceIds).toArray());
        SaveServiceHelper.save(quotes.stream().flatMap(quote -> quote.toDynamicObjects().stream()).toArray(DynamicObject[]::new));
    }
}
