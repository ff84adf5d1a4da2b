// Stand-in for the host platform: marks that a call runs inside the workflow engine.
package kd.bos.workflow.engine.impl.interceptor;

public class CommandContext {
}
