// Stand-in for the host platform: a workflow task from its wf_task row.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class TaskEntityImpl {
    private final DynamicObject task;

    public TaskEntityImpl(DynamicObject task) {
        this.task = task;
    }

    public DynamicObject getDynamicObject() {
        return task;
    }

    // 任务所在的执行实例（wf_execution）：节点编码为 activityid 的末段；nextend 为真时下一节点是结束
    public ExecutionEntity getExecution() {
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(task.getLong("executionid"), "wf_execution");
        String key = execution.getString("activityid");
        // When nextend is false, the next node is a bare FlowElement with null number and name,
        // not the flow's actual next node as the platform gives.
        FlowElement next = execution.getBoolean("nextend") ? new EndEvent() : new FlowElement(null, null);
        return new ExecutionEntity(new AuditTask(key.substring(key.lastIndexOf('_') + 1), execution.getString("activityname"),
                Collections.singletonList(new SequenceFlow(next))));
    }
}
