/*
 * Runs one operation plug-in against data loaded from a file and prints the outcome as a host
 * step. It loads the data store, sets the current user, creates the plug-in by class name, parses
 * bill ids and option variables, then calls OperationServiceHelper.executeOperate. Messages,
 * per-bill errors and last the store as JSON go to standard output.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

// 示例（宿主的一步）：载入数据，设当前用户，以插件执行一次操作，打印结果和数据
// 参数：<数据文件> <用户id> <插件类> <实体> <操作> <单据id,...> [--list] [变量=值 ...]
public class RunOperation {
    public static void main(String[] args) throws Exception {
        DataStore.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        RequestContext.get().setCurrUserId(Long.parseLong(args[1]));
        // The class needs a public no-argument constructor and must extend
        // AbstractOperationServicePlugIn, or the cast fails.
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(args[2]).newInstance();
        // Ids are split on commas, e.g. "101,102" gives 101 and 102; a non-numeric piece throws
        // before the operation runs.
        Object[] ids = Arrays.stream(args[5].split(",")).map(Long::valueOf).toArray();
        OperateOption option = new OperateOption();
        boolean fromList = false;
        for (String arg : Arrays.copyOfRange(args, 6, args.length)) {
            if ("--list".equals(arg)) {
                fromList = true;
            } else {
                // Splits at the first '=', e.g. "a=b=c" sets a to "b=c".
                option.setVariableValue(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        try {
            // The operation (args[4]) is passed before the entity (args[3]).
            OperationResult result = OperationServiceHelper.executeOperate(plugIn, args[4], args[3], ids, option, fromList);
            if (result.getMessage() != null) {
                System.out.println("cancelled: " + result.getMessage());
            }
            result.getAllErrorInfo().forEach(err -> System.out.println("error: bill " + err.getPkValue() + ": " + err.getMessage()));
        } catch (RuntimeException ex) {
            System.out.println("exception: " + ex.getMessage());
        }
        // Printed after a caught runtime exception too.
        System.out.println(DataStore.toJson());
    }
}
