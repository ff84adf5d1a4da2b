// Stand-in for the host platform: a node of a workflow.
package kd.bos.workflow.bpmn.model;

public class FlowElement {
    private final String number;
    private final String name;

    public FlowElement(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
