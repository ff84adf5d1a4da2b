/*
 * Runs operation plug-ins against an in-memory store that is filled from JSON files under
 * example/, and turns the outcome into plain values for assertions. A test first calls load, which
 * hands a file's text to DataStore.load. It then calls run, which sets the current user, fills the
 * option variables and passes the plug-in and the bill ids to
 * OperationServiceHelper.executeOperate. Afterwards row, column and errors read the rows and the
 * OperationResult back.
 */
package kd.epm.eb.opplugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

// 以宿主的方式执行插件的操作，数据取自 example/ 下的数据文件
public final class OperationTestSupport {
    public static void load(String exampleFile) {
        try {
            // The path is resolved against the working directory, so tests must run from the
            // folder that holds example/. The bytes are decoded as UTF-8 so the Chinese texts in
            // the data survive.
            DataStore.load(new String(Files.readAllBytes(Paths.get("example", exampleFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Wrapping the exception as unchecked lets @BeforeEach methods call this without
            // declaring IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * ids must be comma-separated longs, for example "2001,2003", which becomes {2001L, 2003L}. A
     * blank or non-numeric part throws NumberFormatException. Each variable has the form
     * name=value, for example "taskid=850".
     */
    public static OperationResult run(AbstractOperationServicePlugIn plugIn, String entity, String operation, long userId,
            boolean fromList, String ids, String... variables) {
        RequestContext.get().setCurrUserId(userId);
        OperateOption option = new OperateOption();
        for (String variable : variables) {
            // Only the first two pieces of the split are used, so "a=b=c" sets a to b. A variable
            // without "=" throws ArrayIndexOutOfBoundsException.
            option.setVariableValue(variable.split("=")[0], variable.split("=")[1]);
        }
        return OperationServiceHelper.executeOperate(plugIn, operation, entity, Stream.of(ids.split(",")).map(Long::valueOf).toArray(),
                option, fromList);
    }

    public static DynamicObject row(String entity, long id) {
        // Gives null when no row of the entity has that id.
        return DataStore.rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElse(null);
    }

    // 各行的 field 值，按存储顺序
    public static List<String> column(String entity, String field) {
        return DataStore.rows(entity).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    public static List<String> errors(OperationResult result) {
        // The result's own message comes first, when it is not null. Each error info follows as
        // "pk:message", for example "2003:单据“CA-003”未提交，不能审批。".
        return Stream.concat(Stream.of(result.getMessage()).filter(m -> m != null),
                result.getAllErrorInfo().stream().map(err -> err.getPkValue() + ":" + err.getMessage())).collect(Collectors.toList());
    }
}
