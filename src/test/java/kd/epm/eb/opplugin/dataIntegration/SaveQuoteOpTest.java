package kd.epm.eb.opplugin.dataIntegration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SaveQuoteOpTest {
    @BeforeEach
    void load() throws Exception {
        DataStore.load(new String(Files.readAllBytes(Paths.get("example/integration.json")), StandardCharsets.UTF_8));
    }

    private static List<String> save(AbstractOperationServicePlugIn op, String entity, Object... ids) {
        OperationServiceHelper.executeOperate(op, "save", entity, ids, new OperateOption(), false);
        return DataStore.rows("eb_memberquote").stream().map(q -> q.getLong("resourceid") + " " + q.getString("resourcetype")
                + " " + q.getString("membertype") + " " + q.getLong("dimension") + "/" + q.getLong("member")).collect(Collectors.toList());
    }

    @Test
    void schemeQuotesByTypeReplaceOldOnes() {
        List<String> expected = Arrays.asList(
                "300 IntegrationScheme DATASET 0/50", "300 IntegrationScheme MEMBER 11/111", "300 IntegrationScheme DIMENSION 11/11",
                "300 IntegrationScheme MEMBER 10/101", "300 IntegrationScheme MEMBER 10/102",
                "300 IntegrationScheme MEMBER 12/121", "300 IntegrationScheme MEMBER 12/122", "300 IntegrationScheme DIMENSION 12/12",
                "301 IntegrationScheme DATASET 0/50", "301 IntegrationScheme MEMBER 12/122", "301 IntegrationScheme DIMENSION 11/11",
                "302 IntegrationScheme DATASET 0/51", "302 IntegrationScheme MEMBER 11/112");
        assertEquals(expected, save(new MbgDataIntegrationSaveQuoteOp(), "eb_integrationscheme", 300L, 301L, 302L, 303L));
        assertEquals(expected, save(new MbgDataIntegrationSaveQuoteOp(), "eb_integrationscheme", 300L, 301L, 302L, 303L));
    }

    @Test
    void outQuotesWithAndWithoutDataset() {
        assertEquals(Arrays.asList("300 IntegrationScheme MEMBER 11/112", "303 IntegrationScheme DIMENSION 12/12",
                "400 IntegrationOut DATASET 0/50", "400 IntegrationOut DIMENSION 11/11", "400 IntegrationOut DIMENSION 12/12",
                "400 IntegrationScheme MEMBER 11/112", "400 IntegrationScheme DIMENSION 11/11", "401 IntegrationOut DIMENSION 10/10"),
                save(new MbgDataIntegrationOutSaveQuoteOp(), "eb_integrationout", 400L, 401L));
    }

    @Test
    void unknownModelAddsNoQuotes() {
        DataStore.rows("eb_model").clear();
        assertEquals(Arrays.asList("300 IntegrationScheme MEMBER 11/112", "303 IntegrationScheme DIMENSION 12/12"),
                save(new MbgDataIntegrationOutSaveQuoteOp(), "eb_integrationout", 400L, 401L));
    }
}
