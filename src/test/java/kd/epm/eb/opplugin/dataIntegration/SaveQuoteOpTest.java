/*
 * Checks the two save-quote plug-ins of data integration by the member-quote rows that a save
 * leaves in the store. A scheme save writes dataset, member and dimension quotes for each scheme,
 * in place of that scheme's earlier quotes. An out save adds IntegrationOut quotes. The out save
 * is also run with the model rows removed. Each test reloads integration.json first.
 */
package kd.epm.eb.opplugin.dataIntegration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.DataStore;
import kd.epm.eb.opplugin.OperationTestSupport;

class SaveQuoteOpTest {
    @BeforeEach
    void load() {
        OperationTestSupport.load("integration.json");
    }

    private static List<String> save(AbstractOperationServicePlugIn op, String entity, String ids) {
        // The OperationResult is discarded; tests judge the save only by the quote rows, run as
        // user 1.
        OperationTestSupport.run(op, entity, "save", 1, false, ids);
        // Each quote becomes "resource type membertype dimension/member"; dataset quotes carry
        // dimension 0, as in "300 IntegrationScheme DATASET 0/50".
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
        // 303 is saved, yet no row for it remains. Its old quote "303 IntegrationScheme DIMENSION
        // 12/12" is removed and nothing replaces it, just as 300's old "MEMBER 11/112" is.
        assertEquals(expected, save(new MbgDataIntegrationSaveQuoteOp(), "eb_integrationscheme", "300,301,302,303"));
    }

    @Test
    void outQuotesWithAndWithoutDataset() {
        // The old scheme quotes of 300 and 303 stay, and 400 gains a DATASET quote that 401 lacks.
        assertEquals(Arrays.asList("300 IntegrationScheme MEMBER 11/112", "303 IntegrationScheme DIMENSION 12/12",
                "400 IntegrationOut DATASET 0/50", "400 IntegrationOut DIMENSION 11/11", "400 IntegrationOut DIMENSION 12/12",
                "400 IntegrationScheme MEMBER 11/112", "400 IntegrationScheme DIMENSION 11/11", "401 IntegrationOut DIMENSION 10/10"),
                save(new MbgDataIntegrationOutSaveQuoteOp(), "eb_integrationout", "400,401"));
    }

    @Test
    void unknownModelAddsNoQuotes() {
        // The store hands back its live row list, so clearing it empties eb_model for this test.
        DataStore.rows("eb_model").clear();
        assertEquals(Arrays.asList("300 IntegrationScheme MEMBER 11/112", "303 IntegrationScheme DIMENSION 12/12"),
                save(new MbgDataIntegrationOutSaveQuoteOp(), "eb_integrationout", "400,401"));
    }
}
