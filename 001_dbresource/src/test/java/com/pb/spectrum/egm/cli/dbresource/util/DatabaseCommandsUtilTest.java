/*
 * Calls helpers of DatabaseCommandsUtil and EgmFileFilter directly, without going through the
 * shell. model, properties and validateGlobal build inputs: validateGlobal runs validateDatasets
 * for the global module over a model named db and returns the messages it appended, in the order
 * the checks produced them.
 */
package com.pb.spectrum.egm.cli.dbresource.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.cli.CliContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

public class DatabaseCommandsUtilTest {

    /**
     * Only the name and properties are set. Module, product and pool size stay at their defaults,
     * so the values cleanConfiguration fills in can be observed.
     */
    private static ConfigurationModel model(String name, Map<String, String> properties) {
        ConfigurationModel model = new ConfigurationModel();
        model.setName(name);
        model.setProperties(properties);
        return model;
    }

    private static List<String> validateGlobal(Map<String, String> properties) {
        List<String> messages = new ArrayList<>();
        // A connection to nowhere: these cases must be refused before any server call.
        DatabaseCommandsUtil.validateDatasets(model("db", properties), messages, EgmCLIConstants.STR_MODULE_GLOBAL,
                new CliContext().getConnection());
        return messages;
    }

    /**
     * Arguments are read as key, value pairs. An odd count makes pairs[i + 1] run past the end of
     * the array and throw.
     */
    private static Map<String, String> properties(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void cleanConfigurationFillsDefaultsAndReportsTheLastProblem() {
        ConfigurationModel model = model("db", properties("COUNTRY_COUNT", "1"));
        // null means no problem was found. The call also fills the model with the world module and
        // product and a pool size of 4.
        assertNull(DatabaseCommandsUtil.cleanConfiguration(model, EgmCLIConstants.STR_MODULE_WORLD));
        assertEquals(EgmCLIConstants.STR_MODULE_WORLD, model.getModule());
        assertEquals(EgmCLIConstants.STR_PRODUCT_WORLD, model.getProduct());
        assertEquals(4, model.getMaxActive());

        // An empty name with properties present reports the name problem.
        assertEquals("Name for database resource must not be empty",
                DatabaseCommandsUtil.cleanConfiguration(model("", properties("a", "b")), EgmCLIConstants.STR_MODULE_GLOBAL));
        // An empty name with null properties reports only the data message, the last problem
        // checked, not the name message.
        assertEquals("No data information was provided", DatabaseCommandsUtil.cleanConfiguration(model("", null), EgmCLIConstants.STR_MODULE_GLOBAL));
    }

    @Test
    public void validateGlobalModelNamesWhatIsMissing() {
        // Without COUNTRY_COUNT, the only message is that no country is present.
        assertEquals("[At-least one country must be present]", validateGlobal(properties("X", "y")).toString());
        // COUNTRY_COUNT 2 with only the first country filled in: the message names the absent
        // COUNTRY_CODE2 key.
        assertEquals("[COUNTRY_CODE2: field must not be empty]", validateGlobal(properties("COUNTRY_COUNT", "2",
                "COUNTRY_CODE1", "USA", "USA_DICTIONARY_PATH1", "/d", "USA_DICTIONARY_PATH_NAME1", "n")).toString());
        // A dictionary path with no dictionary path name makes the country's configuration
        // invalid.
        assertEquals("[Invalid data configuration for country: USA]",
                validateGlobal(properties("COUNTRY_COUNT", "1", "COUNTRY_CODE1", "USA", "USA_DICTIONARY_PATH1", "/d")).toString());
        // An empty path produces two messages, the field message first and then the country
        // message.
        assertEquals("[USA_DICTIONARY_PATH1: field must not be empty, Invalid data configuration for country: USA]", validateGlobal(properties(
                "COUNTRY_COUNT", "1", "COUNTRY_CODE1", "USA", "USA_DICTIONARY_PATH1", "", "USA_DICTIONARY_PATH_NAME1", "n")).toString());
    }

    @Test
    public void compareJsonArrayKeepsChangedValuesAndMarksUnknownOptions() {
        // Options as the service reports them: A is "1" and B is "x".
        JSONArray service = new JSONArray("[{\"name\":\"A\",\"value\":\"1\"},{\"name\":\"B\",\"value\":\"x\"}]");
        JSONArray input = new JSONArray("[{\"name\":\"a\",\"value\":\"2\"},{\"name\":\"B\",\"value\":\"X\"},{\"name\":\"C\",\"value\":\"3\"}]");
        // Worked through: input "a" matches service "A" regardless of case and differs in value,
        // so it is kept as written with "2". "B" with "X" counts as unchanged against "x" and is
        // dropped. "C" is unknown and becomes an InvalidOption entry.
        assertEquals("[{\"name\":\"a\",\"value\":\"2\"},{\"InvalidOption\":\"C\"}]",
                new DatabaseCommandsUtil().compareJsonArray(input, service).toString());
    }

    @Test
    public void dictionaryContentValidationFlagsEachKindOfBadContent() {
        DatabaseCommandsUtil util = new DatabaseCommandsUtil();
        StringBuffer msg = new StringBuffer();
        // An empty array returns false, not true, yet still writes a message. true is returned
        // only for the content errors below.
        assertFalse(util.dictionaryContentValidation(msg, false, "[]", "global"));
        assertEquals("Empty input file: Unable to add db resources", msg.toString());

        // The single-dictionary global template with only the country code filled in is accepted,
        // so the other placeholders do not count as errors here.
        String valid = util.createSingleDictGlobalJSONFile("global").toString().replace("$$COUNTRY_CODE1$$", "USA");
        assertFalse(util.dictionaryContentValidation(new StringBuffer(), false, valid, "global"));

        msg = new StringBuffer();
        // The same file checked against the world product fails. Each error message ends with a
        // newline.
        assertTrue(util.dictionaryContentValidation(msg, false, valid, "world"));
        assertTrue(msg.toString().startsWith("Invalid product name for InternationalGeocoder World database resource: InternationalGeocoder GLOBAL\n"));

        msg = new StringBuffer();
        // A country code made of a single space counts as not provided.
        assertTrue(util.dictionaryContentValidation(msg, false, valid.replace("\"COUNTRY_CODE1\":\"USA\"", "\"COUNTRY_CODE1\":\" \""), "global"));
        assertEquals("Country code is not provided in input file.\n", msg.toString());

        msg = new StringBuffer();
        assertTrue(util.dictionaryContentValidation(msg, false, valid.replace("$$DICTIONARY_PATH_NAME1$$", ""), "global"));
        assertEquals("Dictionary path name is not provided in input file.\n", msg.toString());

        msg = new StringBuffer();
        // An array element that is not an object is reported as a JSON error of the input file.
        assertTrue(util.dictionaryContentValidation(msg, false, "[\"not an object\"]", "global"));
        assertTrue(msg.toString().startsWith("Error in JSON content of input file: "));
    }

    @Test
    public void fileFilterTakesNamesStartingWithSpectrumInAnyCase() {
        EgmFileFilter filter = new EgmFileFilter();
        // The name must start with "spectrum" in any letter case. The directory argument is not
        // checked, and even null is accepted.
        assertTrue(filter.accept(new File("."), "Spectrum.json"));
        assertTrue(filter.accept(null, "spectrum_db.txt"));
        assertFalse(filter.accept(new File("."), "my_spectrum.json"));
    }
}
