// Stand-in for the host platform: a flow from a node to the next.
package kd.bos.workflow.bpmn.model;

public class SequenceFlow {
    private final FlowElement targetFlowElement;

    public SequenceFlow(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }
}
