/*
 * Runs hub job status and list through the shell for a job that a schema rename submits, and calls
 * sortResults directly on JSON job lists. The job id is taken from the text the rename prints, and
 * TIME checks the quoted timestamp format the commands print.
 */
package com.pb.spectrum.graph.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.run;

import org.json.JSONObject;
import org.junit.Test;

/**
 * hub job list and status typed in the shell against the stand-in server, and the ordering of
 * their results.
 */
public class HubJobCommandsTest {

    private static final String SALES = HubJobCommandsTest.class.getResource("/sales.json").getPath();
    /**
     * A quoted timestamp of the form two digits, dash, two digits, dash, four-digit year, a space,
     * then hh:mm:ss.
     */
    private static final String TIME = "\"\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\"";

    @Test
    public void statusAndListShowTheJobWithFormattedTimes() {
        run("hub schema import --m j_model --f " + SALES);
        String submitted = run("hub schema rename entityType --m j_model --e Store --ne Shop");
        // The rename output ends with "--id N'." and the regex keeps only N.
        String id = submitted.replaceAll("(?s).*--id (\\d+)'.", "$1");
        String status = run("hub job status --id " + id);
        assertTrue(status.contains("\"message\": \"Entity type Store renamed to Shop in model j_model\""));
        // Both timestamps are printed in the TIME format.
        assertTrue(status.matches("(?s).*\"startTime\": " + TIME + ".*\"stopTime\": " + TIME + ".*"));
        assertTrue(run("hub job list").contains("\"id\": \"" + id + "\""));
        // A --f/--t window that contains no job yields an empty result array.
        assertTrue(run("hub job list --f \"01-01-2000 00:00:00\" --t \"01-01-2001 00:00:00\"").contains("\"result\": []"));
        // An unknown id is printed as an error, not returned as null.
        assertEquals("Error: Job 999 does not exist", run("hub job status --id 999"));
    }

    @Test
    public void sortResultsOrdersByStartTimeAndLeavesResultsWithoutOneAsTheyAre() {
        JSONObject jobs = new JSONObject("{\"result\":[{\"id\":1,\"startTime\":\"05-02-2026 10:00:00\"},"
                + "{\"id\":2,\"startTime\":\"05-01-2026 11:00:00\"},{\"id\":3,\"startTime\":\"12-31-2025 09:00:00\"}]}");
        new HubJobCommands().sortResults(jobs);
        // The job with the earlier year sorts first, then the two that share a year by their first
        // field, giving 3, 2, 1.
        assertEquals("[3,2,1]", ids(jobs));

        JSONObject partial = new JSONObject("{\"result\":[{\"id\":1,\"startTime\":\"05-02-2026 10:00:00\"},{\"id\":2}]}");
        new HubJobCommands().sortResults(partial);
        // When any job has no startTime, the list keeps its input order.
        assertEquals("[1,2]", ids(partial));
    }

    /**
     * Joins the ids of the result array into text such as "[3,2,1]".
     */
    private static String ids(JSONObject jobs) {
        StringBuilder ids = new StringBuilder();
        for (Object job : jobs.getJSONArray("result")) {
            ids.append(ids.length() == 0 ? "[" : ",").append(((JSONObject) job).get("id"));
        }
        return ids.append("]").toString();
    }
}
