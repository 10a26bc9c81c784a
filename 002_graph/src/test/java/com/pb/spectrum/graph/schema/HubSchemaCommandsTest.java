/*
 * Runs hub schema list, rename, delete and modify through the shell and checks table rows with
 * row. Commands given --w are expected to finish before the next listing. Counts follow from
 * sales.json: Customer 3, Product 2 and Store 1 entities, and buys 4 and sells 2 relationships.
 */
package com.pb.spectrum.graph.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.log;
import static stubserver.Shell.run;

import org.junit.Test;

/**
 * The hub schema list, rename, delete and modify commands typed in the shell against the stand-in
 * server; each test works on a model of its own, imported from sales.json.
 */
public class HubSchemaCommandsTest {

    /**
     * Path of sales.json on the test classpath.
     */
    private static final String SALES = HubSchemaCommandsTest.class.getResource("/sales.json").getPath();

    private static void importSales(String model) {
        run("hub schema import --m " + model + " --f " + SALES);
    }

    /**
     * Builds a regex for one table row. For example, row(t, "Customer", "3") matches "| Customer"
     * and then "| 3", each cell padded with spaces. An empty cell "" matches a blank, padded cell.
     */
    private static boolean row(String table, String... cells) {
        return table.matches("(?s).*\\| " + String.join(" +\\| ", cells) + " +\\|.*");
    }

    @Test
    public void listEntityTypes() {
        importSales("s_types");
        String table = run("hub schema list entityTypes --m s_types");
        // The entity types with their counts from sales.json.
        assertTrue(row(table, "Customer", "3") && row(table, "Product", "2") && row(table, "Store", "1"));
        assertEquals("Error: Model s_none does not exist", run("hub schema list entityTypes --m s_none"));
    }

    @Test
    public void listRelationshipLabelsWithConnectionsAddsARowPerEntityTypePair() {
        importSales("s_labels");
        String plain = run("hub schema list relationshipLabels --m s_labels");
        // Without --c the listing has no entity type columns, so Customer does not appear at all.
        assertTrue(row(plain, "buys", "4") && !plain.contains("Customer"));
        String connections = run("hub schema list relationshipLabels --m s_labels --c");
        // With --c each label row is followed by one row per entity type pair it connects, padded
        // exactly as shown.
        assertTrue(connections.contains("| buys               |           |         | 4          |\n"
                + "|                    | Customer  | Product | 4          |\n"));
        String fromStore = run("hub schema list relationshipLabels --m s_labels --s Store");
        // --s Store keeps only the labels that start at Store.
        assertTrue(row(fromStore, "sells", "2") && !fromStore.contains("buys"));
    }

    @Test
    public void listEntityPropertiesOfTheModelOfATypeOrIndexedOnly() {
        importSales("s_props");
        // With no type given, id counts across all 6 entities and has index type NONE.
        assertTrue(row(run("hub schema list entityProperties --m s_props"), "id", "6", "int", "NONE"));
        assertTrue(row(run("hub schema list entityProperties --m s_props --e Store"), "id", "1", "int", "NONE"));
        String indexed = run("hub schema list entityProperties --m s_props --i");
        // --i lists only indexed properties: name with EXACT is listed, while the unindexed price
        // is left out.
        assertTrue(row(indexed, "name", "3", "string", "EXACT") && !indexed.contains("price"));
    }

    @Test
    public void listRelationshipProperties() {
        importSales("s_rprops");
        assertTrue(row(run("hub schema list relationshipProperties --m s_rprops"), "since", "2", "date"));
        String buys = run("hub schema list relationshipProperties --m s_rprops --r buys");
        // --r limits the listing to one label's properties, so since, which belongs to sells, is
        // left out.
        assertTrue(row(buys, "quantity", "4", "int") && !buys.contains("since"));
    }

    @Test
    public void listAllShowsSummaryAndVerboseAddsPropertiesAndConnections() {
        importSales("s_all");
        String all = run("hub schema list all --m s_all");
        assertTrue(all.startsWith("Name: s_all\n") && row(all, "Entities", "6") && row(all, "Relationships", "6"));
        // The summary has no Indexed Properties section, while --v adds it along with connection
        // rows such as Store to Product 2.
        assertFalse(all.contains("Indexed Properties"));
        String verbose = run("hub schema list all --m s_all --v");
        assertTrue(verbose.contains("Indexed Properties: \n") && row(verbose, "", "Store", "Product", "2"));
    }

    @Test
    public void modifyIndexTypeSubmitsAJobAndRefusesUnknownTypes() {
        importSales("s_index");
        String out = run("hub schema modify indexType --m s_index --p price --i case_insensitive");
        // Without --w the change is only submitted, and the output points to hub job status.
        assertTrue(out.matches("Index change successfully submitted. \nStatus can be checked using 'hub job status --id \\d+'."));
        // The index type is accepted in lower case and is listed in upper case.
        assertTrue(row(run("hub schema list entityProperties --m s_index --i"), "price", "2", "double", "CASE_INSENSITIVE"));
        // FUZZY is not one of the accepted index types, so the command fails with null output.
        assertNull(run("hub schema modify indexType --m s_index --p price --i FUZZY"));
        assertTrue(log().contains("Invalid index type specified. Valid options are NONE, EXACT, or CASE_INSENSITIVE"));
    }

    @Test
    public void renameEntityTypeAlsoRenamesItInConnections() {
        importSales("s_rename");
        assertEquals("Entity type rename successfully submitted. Entity type Store renamed to Shop in model s_rename'.",
                run("hub schema rename entityType --m s_rename --e Store --ne Shop --w"));
        assertTrue(row(run("hub schema list entityTypes --m s_rename"), "Shop", "1"));
        // The rename also reaches the connection rows, which now show Shop to Product.
        assertTrue(row(run("hub schema list relationshipLabels --m s_rename --c"), "", "Shop", "Product", "2"));
        // Renaming to a name that is already in use is refused.
        assertEquals("Error: Entity type Product already exists", run("hub schema rename entityType --m s_rename --e Shop --ne Product"));
    }

    @Test
    public void renameRelationshipLabel() {
        importSales("s_rlabel");
        assertTrue(run("hub schema rename relationshipLabel --m s_rlabel --r buys --nr purchases").contains("hub job status --id"));
        String labels = run("hub schema list relationshipLabels --m s_rlabel");
        // After the label rename, buys no longer appears.
        assertTrue(row(labels, "purchases", "4") && !labels.contains("buys"));
    }

    @Test
    public void deleteEntityTypeRemovesItsNodesAndRelationships() {
        importSales("s_dtype");
        run("hub schema delete entityType --m s_dtype --e Store --w");
        String all = run("hub schema list all --m s_dtype");
        // Deleting Store removes its 1 entity and the 2 sells relationships, giving 6 - 1 = 5
        // entities and 6 - 2 = 4 relationships.
        assertTrue(row(all, "Entities", "5") && row(all, "Relationships", "4") && !all.contains("sells"));
    }

    @Test
    public void deleteRelationshipLabelOfOnePairOrAll() {
        importSales("s_dlabel");
        // buys does not start at Store, so the rename limited by --s Store is refused.
        assertEquals("Error: Relationship label buys connects no such entity types",
                run("hub schema rename relationshipLabel --m s_dlabel --r buys --nr b --s Store"));
        run("hub schema delete relationshipLabel --m s_dlabel --r sells --s Store --t Product --w");
        String labels = run("hub schema list relationshipLabels --m s_dlabel");
        assertTrue(row(labels, "buys", "4") && !labels.contains("sells"));
        // With no --s or --t the label is deleted for every pair, which leaves no labels at all.
        run("hub schema delete relationshipLabel --m s_dlabel --r buys");
        assertEquals("No results", run("hub schema list relationshipLabels --m s_dlabel"));
    }

    @Test
    public void renameEntityPropertyOfOneTypeSplitsTheModelProperty() {
        importSales("s_rprop");
        assertTrue(run("hub schema rename entityProperty --m s_rprop --e Product --p id --np sku --w").contains("renamed to sku"));
        String props = run("hub schema list entityProperties --m s_rprop");
        // Renaming id on Product only splits the model property: id keeps 3 + 1 = 4 on Customer
        // and Store, and sku has Product's 2.
        assertTrue(row(props, "id", "4", "int") && row(props, "sku", "2", "int"));
        assertTrue(row(run("hub schema list entityProperties --m s_rprop --e Product"), "sku", "2"));
    }

    @Test
    public void renameRelationshipPropertyOfAllLabels() {
        importSales("s_rrprop");
        run("hub schema rename relationshipProperty --m s_rrprop --p quantity --np amount --w");
        String props = run("hub schema list relationshipProperties --m s_rrprop");
        // Without --r the rename applies to every label that has quantity.
        assertTrue(row(props, "amount", "4", "int") && !props.contains("quantity"));
    }

    @Test
    public void deleteEntityPropertyOfAllTypes() {
        importSales("s_dprop");
        run("hub schema delete entityProperty --m s_dprop --p id --w");
        assertFalse(run("hub schema list entityProperties --m s_dprop").contains("| id "));
        // Once id is deleted from every type, deleting it again is an error.
        assertEquals("Error: Entity property id does not exist", run("hub schema delete entityProperty --m s_dprop --p id"));
    }

    @Test
    public void deleteRelationshipPropertyOfOneLabel() {
        importSales("s_drprop");
        run("hub schema delete relationshipProperty --m s_drprop --r sells --p since --w");
        assertEquals("No results", run("hub schema list relationshipProperties --m s_drprop --r sells"));
        // After since is deleted, sells has no properties left, and deleting one that it never had
        // is reported.
        assertEquals("Error: sells has no property quantity", run("hub schema delete relationshipProperty --m s_drprop --r sells --p quantity"));
    }
}
