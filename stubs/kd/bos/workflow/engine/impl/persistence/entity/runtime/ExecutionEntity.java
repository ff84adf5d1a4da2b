// Stand-in for the host platform: a running flow and the node it stands at.
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.bpmn.model.FlowElement;

public class ExecutionEntity {
    private final FlowElement currentFlowElement;

    public ExecutionEntity(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
    }

    public FlowElement getCurrentFlowElement() {
        return currentFlowElement;
    }
}
