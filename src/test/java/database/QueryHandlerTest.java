/*
 * Robolectric tests of the QueryHandler bridge. Each call runs a batch of SQL statements, each
 * paired with its own JSON array of arguments, and the answer is read as the last javascript url
 * loaded, cb(id, status, data). Status 0 carries the rows inline. Status 2 means the rows must be
 * fetched with mappedJSON(id). Status 1 carries an error message, and it leaves nothing of its
 * batch behind.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import garsavio.dk.microbizzv2.AppTest;

public class QueryHandlerTest extends AppTest {

    private static String query(String[] statements, String[] args, int id) throws Exception {
        ((QueryHandler) bridge("QueryHandler")).queryHandler(statements, args, "cb", id);
        return js();
    }

    @Test
    public void statementsRunWithArgumentsAndASelectAnswersTheRows() throws Exception {
        start();
        assertEquals("javascript:cb(1,0,[])", query(new String[]{"CREATE TABLE job (name, hours)",
                "INSERT INTO job VALUES (?, ?)", "INSERT INTO job VALUES (?, ?)"},
                new String[]{"[]", "[\"paint\", 3]", "[\"dig\", 5]"}, 1));
        // Only the select produces rows, and every value comes back as a string, so hours 5
        // arrives as "5".
        assertEquals("javascript:cb(2,0,[{\"name\":\"dig\",\"hours\":\"5\"}])",
                query(new String[]{"SELECT name, hours FROM job WHERE hours > ?"}, new String[]{"[4]"}, 2));
    }

    @Test
    public void aLargeResultIsFetchedByItsId() throws Exception {
        start();
        // Both a 2001-row result and one row holding a 3000-character hex string are answered with
        // status 2 and no data.
        assertEquals("javascript:cb(3,2)", query(new String[]{
                "WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 2001) SELECT x FROM n"},
                new String[]{"[]"}, 3));
        JSONArray rows = new JSONArray(((QueryHandler) bridge("QueryHandler")).mappedJSON(3));
        assertEquals(2001, rows.length());
        assertEquals("2001", rows.getJSONObject(2000).getString("x"));
        assertEquals("javascript:cb(6,2)", query(new String[]{"SELECT hex(zeroblob(1500)) AS x"}, new String[]{"[]"}, 6));
        assertEquals(3000, new JSONArray(((QueryHandler) bridge("QueryHandler")).mappedJSON(6)).getJSONObject(0).getString("x").length());
    }

    @Test
    public void aBrokenArgumentListOrAFailingStatementAnswersStatusOneAndKeepsNothingOfTheBatch() throws Exception {
        start();
        // Each batch fails at a different step: unparsable arguments, a UNIQUE violation, or an
        // unknown column. All three create the same table, lost.
        String[][][] batches = {
                {{"CREATE TABLE lost (a)", "INSERT INTO lost VALUES (?)"}, {"[]", "not json"}},
                {{"CREATE TABLE lost (a UNIQUE)", "INSERT INTO lost VALUES (1)", "INSERT INTO lost VALUES (1)"}, {"[]", "[]", "[]"}},
                {{"CREATE TABLE lost (a)", "SELECT b FROM lost"}, {"[]", "[]"}}};
        for (int id = 0; id < batches.length; id++) {
            String answer = query(batches[id][0], batches[id][1], id);
            assertTrue(answer, answer.matches("javascript:cb\\(" + id + ",1,\"[^\"]+\"\\)"));
        }
        // lost is absent afterwards, so the CREATE of every failed batch was undone too.
        assertEquals("javascript:cb(5,0,[])", query(new String[]{"SELECT name FROM sqlite_master WHERE name = ?"},
                new String[]{"[\"lost\"]"}, 5));
    }
}
