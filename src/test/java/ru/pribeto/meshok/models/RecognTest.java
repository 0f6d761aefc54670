/*
 * Checks the Recogn model against JSON shaped with the server's field names. Small builders
 * assemble lenient JSON strings, which Gson accepts with unquoted names and single quotes, and
 * parse them into Recogn, Coins and Top5. The tests cover four things: a parcel round trip,
 * merging coins by type id, dropping duplicate-marked types, and the HTML lists of type titles.
 */
package ru.pribeto.meshok.models;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecognTest {
    static final Gson GSON = new Gson();

    /**
     * Every text field is derived from the id, so type(5, false) gives title 'T5', parser_url 'p5'
     * and meshok_lots_url 'l5'.
     */
    static String type(int id, boolean duplicate) {
        return "{id:" + id + ",title:'T" + id + "',side:2,parser_url:'p" + id + "',cnt_images:3,is_duplicate:" + duplicate
                + ",meshok_lots_url:'l" + id + "'}";
    }

    static String coin(int id, boolean duplicate) {
        return "{index:[1,2],percent:'90.5',ainet_cointype:" + type(id, duplicate) + ",example1_url:'a" + id + "',example2_url:'b" + id + "'}";
    }

    static Top5 top5(int... ids) {
        String[] types = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            types[i] = type(ids[i], false);
        return GSON.fromJson("{neuron:3,group_id:6,percent:'88.0',example_url:'e',ainet_cointypes:["
                + String.join(",", types) + "]}", Top5.class);
    }

    static Recogn recogn(String coins) {
        // The coins text is spliced in raw, so recogn("null") yields a Recogn whose coins list is
        // JSON null. The second classify entry has an empty top5.
        return GSON.fromJson("{success:1,authenticated:0,error:'none',mobile_result_id:12345678901,coins:" + coins
                + ",classify:[{recognition_id:71,upload_url:'u1',top5:[" + GSON.toJson(top5(1, 2)) + "]},"
                + "{recognition_id:72,upload_url:'u2',top5:[]}]}", Recogn.class);
    }

    static int[] ids(Recogn recogn) {
        int[] ids = new int[recogn.coins.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = recogn.coins.get(i).ainet_cointype.id;
        return ids;
    }

    @Test
    public void aWholeRecognitionSurvivesTheParcelUnderTheServersNames() {
        Recogn recogn = recogn("[" + coin(101, false) + "," + coin(102, true) + "]");
        // 12345678901 is beyond int range, so this checks that mobile_result_id arrives in
        // result_id as a long.
        assertEquals(12345678901L, recogn.result_id);
        assertEquals(71, recogn.classify.get(0).id);

        Parcel parcel = Parcel.obtain();
        recogn.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Comparing the Gson serializations checks every serialized field without relying on an
        // equals method.
        assertEquals(GSON.toJson(recogn), GSON.toJson(Recogn.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void addCoinsKeepsOnlyNewIdsAndSaysWhetherItAdded() {
        Recogn recogn = recogn("[" + coin(101, false) + "," + coin(102, false) + "]");
        // {101,102} merged with {102,103} adds only 103, so add_coins returns true. Merging {101}
        // adds nothing and returns false.
        assertTrue(recogn.add_coins(recogn("[" + coin(102, false) + "," + coin(103, false) + "]").coins));
        assertArrayEquals(new int[]{101, 102, 103}, ids(recogn));
        assertFalse(recogn.add_coins(recogn("[" + coin(101, false) + "]").coins));
        assertArrayEquals(new int[]{101, 102, 103}, ids(recogn));

        Recogn none = recogn("null");
        // With a null coins list, add_coins still adds the new coin and returns true.
        assertTrue(none.add_coins(recogn("[" + coin(104, false) + "]").coins));
        assertArrayEquals(new int[]{104}, ids(none));
    }

    @Test
    public void clearDuplicateDropsTheMarkedTypes() {
        Recogn recogn = recogn("[" + coin(101, true) + "," + coin(102, false) + "," + coin(103, true) + "]");
        recogn.clear_duplicate();
        assertArrayEquals(new int[]{102}, ids(recogn));
        Recogn none = recogn("null");
        none.clear_duplicate();
        // After clear_duplicate, a null coins list is left as an empty list.
        assertEquals(0, none.coins.size());
    }

    @Test
    public void typesAsHtmlMarkTheCurrentTypeAndStopAfterSix() {
        Coins coin = recogn("[" + coin(101, false) + "]").coins.get(0);
        assertEquals("<font color=\"lime\">T101</font>", coin.type_as_html(101));
        assertEquals("T101", coin.type_as_html(5));

        assertEquals("T1<br><font color=\"lime\">T2</font>", top5(1, 2).type_as_html(2));
        // Seven types give six titles joined by <br>, then "...". Id 0 matches none, so nothing is
        // marked.
        assertEquals("T1<br>T2<br>T3<br>T4<br>T5<br>T6<br>...", top5(1, 2, 3, 4, 5, 6, 7).type_as_html(0));
        // types() keeps the JSON order, 3 then 1, rather than sorting by id.
        assertEquals(Arrays.asList("T3", "T1"), Arrays.asList(top5(3, 1).types()));
    }
}
