// Stand-in for the host platform: an approval node and its outgoing flows.
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class AuditTask extends FlowElement {
    private final List<SequenceFlow> outgoingFlows;

    public AuditTask(String number, String name, List<SequenceFlow> outgoingFlows) {
        super(number, name);
        this.outgoingFlows = outgoingFlows;
    }

    public List<SequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }
}
