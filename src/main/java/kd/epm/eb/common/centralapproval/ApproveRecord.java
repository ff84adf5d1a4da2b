/*
 * Holds an approval record together with a list of ApproveRecordEntry wrappers, built once from
 * its entryentity rows. A new record can be started from a bill number and a model id.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 中央审批单的审批记录(eb_centralapprecord)
 */
public class ApproveRecord {
    private final DynamicObject record;
    private final List<ApproveRecordEntry> approveRecordEntries;

    public ApproveRecord(String billNo, Long model) {
        this(new DynamicObject("eb_centralapprecord"));
        record.set("billno", billNo);
        record.set("model", model);
    }

    public ApproveRecord(DynamicObject record) {
        this.record = record;
        approveRecordEntries = record.getDynamicObjectCollection("entryentity").stream().map(ApproveRecordEntry::new)
                .collect(Collectors.toList());
    }

    public List<ApproveRecordEntry> getApproveRecordEntries() {
        return approveRecordEntries;
    }

    // 连同分录
    public DynamicObject getDynamicObject() {
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        // The record's entries are rebuilt from the wrapper list on each call, so the returned
        // object matches the list rather than the rows it held before.
        entries.clear();
        approveRecordEntries.forEach(entry -> entries.add(entry.getDynamicObject()));
        return record;
    }
}
