// Stand-in for the host platform: the end of a workflow.
package kd.bos.workflow.bpmn.model;

public class EndEvent extends FlowElement {
    public EndEvent() {
        super("end", "end");
    }
}
