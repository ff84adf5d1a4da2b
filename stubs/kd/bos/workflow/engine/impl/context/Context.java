// Stand-in for the host platform: the engine's command context; null outside the engine.
package kd.bos.workflow.engine.impl.context;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class Context {
    private static CommandContext commandContext;

    public static CommandContext getCommandContext() {
        return commandContext;
    }

    public static void setCommandContext(CommandContext context) {
        commandContext = context;
    }
}
