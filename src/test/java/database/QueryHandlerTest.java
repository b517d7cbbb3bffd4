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
        assertEquals("javascript:cb(2,0,[{\"name\":\"dig\",\"hours\":\"5\"}])",
                query(new String[]{"SELECT name, hours FROM job WHERE hours > ?"}, new String[]{"[4]"}, 2));
    }

    @Test
    public void aLargeResultIsFetchedByItsId() throws Exception {
        start();
        assertEquals("javascript:cb(3,2)", query(new String[]{
                "WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 2001) SELECT x FROM n"},
                new String[]{"[]"}, 3));
        JSONArray rows = new JSONArray(((QueryHandler) bridge("QueryHandler")).mappedJSON(3));
        assertEquals(2001, rows.length());
        assertEquals("2001", rows.getJSONObject(2000).getString("x"));
    }

    @Test
    public void aBrokenArgumentListAnswersStatusOneAndKeepsNothingOfTheBatch() throws Exception {
        start();
        String answer = query(new String[]{"CREATE TABLE lost (a)", "INSERT INTO lost VALUES (?)"},
                new String[]{"[]", "not json"}, 4);
        assertTrue(answer, answer.matches("javascript:cb\\(4,1,\"[^\"]+\"\\)"));
        assertEquals("javascript:cb(5,0,[])", query(new String[]{"SELECT name FROM sqlite_master WHERE name = ?"},
                new String[]{"[\"lost\"]"}, 5));
    }
}
