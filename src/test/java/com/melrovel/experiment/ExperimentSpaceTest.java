/*
 * JUnit tests for ExperimentSpace.divert. Each test writes layer and experiment text through the
 * build helper and registers named conditions. It then checks which experiment ids a request gets
 * and which flag values it reads. The tests cover flow splits within a layer, expired and
 * whitelisted experiments, per-day and random division, requests with no uuid, CONDITION
 * expressions over named conditions, and typed flag getters.
 */
package com.melrovel.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExperimentSpaceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes both texts into the temporary folder, so each call overwrites the previous config
   * files.
   */
  private ExperimentSpace build(String layers, String exps, Map<String, ExperimentCondition> conditions)
      throws Exception {
    return new ExperimentSpaceBuilder(TestRequest.write(folder.getRoot(), "layer.conf", layers),
        TestRequest.write(folder.getRoot(), "exp.conf", exps)).setCondition(conditions).build();
  }

  /**
   * START/STOP span 2020 to 2099, so experiments are active at the test dates; extra is appended
   * as is and must end with a newline.
   */
  private static String exp(int id, String layer, String division, String flow, String extra) {
    return "ID:" + id + "\nLAYERNAME:" + layer + "\nDIVISION:" + division + "\nFLOW:" + flow
        + "\nSTART:20200101\nSTOP:20991231\n" + extra;
  }

  @Test
  public void divertsOneExperimentPerLayer() throws Exception {
    String layers = "LAYERNAME:layer_a\nFLAG:sflag_color=blue\nFLAG:bflag_on=false\n"
        + "LAYERNAME:layer_b\nFLAG:iflag_n=0\nLAYERNAME:layer_w\nLAYERNAME:layer_day\nLAYERNAME:layer_rand\n";
    // Experiment 4 has an empty flow [0,0) plus a whitelist, and 5 ends in 2021, so it is expired
    // at the 2026 times used below; 6 divides by UUIDDAY and 7 by RANDOM.
    String exps = exp(1, "layer_a", "UUID", "[0,50)", "FLAG:sflag_color=red\n")
        + exp(2, "layer_a", "UUID", "[50,100)", "FLAG:bflag_on=true\n")
        + exp(3, "layer_b", "UUID", "[0,30)", "FLAG:iflag_n=3\n")
        + exp(4, "layer_w", "UUID", "[0,0)", "WHITELIST:w1,w2\n")
        + exp(5, "layer_w", "UUID", "[0,100)", "").replace("STOP:20991231", "STOP:20210101")
        + exp(6, "layer_day", "UUIDDAY", "[0,50)", "")
        + exp(7, "layer_rand", "RANDOM", "[0,50)", "");
    ExperimentSpace space = build(layers, exps, Maps.<String, ExperimentCondition> newHashMap());
    // morning and night are the first and last second of the same day.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    Date morning = sdf.parse("20261212000001");
    Date night = sdf.parse("20261212235959");

    // Indexed directly by experiment id, so size 8 covers ids 1 to 7.
    int[] hits = new int[8];
    for (int i = 0; i < 200; i++) {
      String uuid = "u" + i;
      TestRequest request = space.divert(new TestRequest(uuid, morning));
      List<Integer> ids = request.getExpIds();
      for (Integer id : ids) {
        hits[id]++;
      }
      // The flows [0,50) and [50,100) together cover the whole range, so each uuid gets exactly
      // one of experiments 1 and 2.
      assertTrue(ids.contains(1) != ids.contains(2));
      assertEquals(ids.contains(1) ? "red" : "blue", request.getStringFlag("sflag_color"));
      assertEquals(ids.contains(2), request.getBooleanFlag("bflag_on"));
      assertEquals(Integer.valueOf(ids.contains(3) ? 3 : 0), request.getIntegerFlag("iflag_n"));

      // Diverting the same uuid at night on the same day must give the same ids once the RANDOM
      // experiment 7 is removed.
      List<Integer> again = Lists.newArrayList(space.divert(new TestRequest(uuid, night)).getExpIds());
      // Integer.valueOf makes remove delete by value; remove(7) would remove by index.
      ids.remove(Integer.valueOf(7));
      again.remove(Integer.valueOf(7));
      assertEquals(ids, again);
    }
    // Each of these experiments must take some, but not all, of the 200 uuids.
    for (int id : new int[] {1, 2, 3, 6, 7}) {
      assertTrue("exp " + id, hits[id] > 0 && hits[id] < 200);
    }
    // No uuid u0 to u199 may enter the empty-flow experiment 4 or the expired experiment 5, but
    // the whitelisted w1 enters 4.
    assertEquals(0, hits[4] + hits[5]);
    assertTrue(space.divert(new TestRequest("w1")).getExpIds().contains(4));

    int random = 0;
    // The same uuid diverted 100 times must enter RANDOM experiment 7 sometimes, but not every
    // time.
    for (int i = 0; i < 100; i++) {
      random += space.divert(new TestRequest("u0", morning)).getExpIds().contains(7) ? 1 : 0;
    }
    assertTrue(random > 0 && random < 100);

    // With a null uuid, no experiment is entered but the layer default flags still apply.
    TestRequest anonymous = space.divert(new TestRequest(null));
    assertEquals(Collections.emptyList(), anonymous.getExpIds());
    assertEquals("blue", anonymous.getStringFlag("sflag_color"));
    assertEquals(Integer.valueOf(0), anonymous.getIntegerFlag("iflag_n"));
  }

  @Test
  public void entersOnlyWhenConditionHolds() throws Exception {
    Map<String, ExperimentCondition> conditions = Maps.newHashMap();
    // Condition "a" holds when the uuid contains the letter a, and likewise for b, c and d; name
    // is final so the anonymous class can capture it.
    for (final String name : Arrays.asList("a", "b", "c", "d")) {
      conditions.put(name, new ExperimentCondition() {
        @Override
        public Boolean satisfied(Object request) {
          return ((ExperimentRequest) request).getExperimentUuid().contains(name);
        }
      });
    }
    String layers = "LAYERNAME:layer_1\nLAYERNAME:layer_2\nLAYERNAME:layer_3\nLAYERNAME:layer_4\n";
    // The expected results read a||b&&c left to right as (a||b)&&c: with only a true, experiment 3
    // is not entered. The condition x is never registered, and the test expects experiment 4 never
    // to be entered, even with a true.
    String exps = exp(1, "layer_1", "UUID", "[0,100)", "CONDITION:b&&(a||(c||d))\n")
        + exp(2, "layer_2", "UUID", "[0,100)", "CONDITION:d&&((b&&b)||(c&&c))\n")
        + exp(3, "layer_3", "UUID", "[0,100)", "CONDITION:a||b&&c\n")
        + exp(4, "layer_4", "UUID", "[0,100)", "CONDITION:a||x\n");
    ExperimentSpace space = build(layers, exps, conditions);

    // Each of the 16 masks is one combination of a, b, c and d; mask 5 sets a and c, giving uuid
    // "u-ac".
    for (int mask = 0; mask < 16; mask++) {
      boolean a = (mask & 1) != 0, b = (mask & 2) != 0, c = (mask & 4) != 0, d = (mask & 8) != 0;
      String uuid = "u-" + (a ? "a" : "") + (b ? "b" : "") + (c ? "c" : "") + (d ? "d" : "");
      List<Integer> ids = space.divert(new TestRequest(uuid)).getExpIds();
      assertEquals(uuid, b && (a || c || d), ids.contains(1));
      assertEquals(uuid, d && (b || c), ids.contains(2));
      assertEquals(uuid, (a || b) && c, ids.contains(3));
      assertFalse(uuid, ids.contains(4));
    }
  }

  @Test
  public void readsTypedFlags() throws Exception {
    String layers = "LAYERNAME:layer_t\nFLAG:iflag_n=7\nFLAG:dflag_x=1.5\nFLAG:bflag_b=true\nFLAG:sflag_s=abc\n";
    // With no experiments, every flag comes from the layer defaults.
    ExperimentSpace space = build(layers, "", Maps.<String, ExperimentCondition> newHashMap());
    TestRequest request = space.divert(new TestRequest("u1"));

    assertEquals(Integer.valueOf(7), request.getIntegerFlag("iflag_n"));
    assertEquals(Double.valueOf(1.5), request.getDoubleFlag("dflag_x"));
    assertEquals(Boolean.TRUE, request.getBooleanFlag("bflag_b"));
    assertEquals("abc", request.getStringFlag("sflag_s"));

    // A getter returns null when the value does not fit its type, as with 1.5 read as an integer,
    // or when the name is missing.
    assertNull(request.getIntegerFlag("dflag_x"));
    assertNull(request.getDoubleFlag("sflag_s"));
    assertNull(request.getBooleanFlag("sflag_s"));
    assertNull(request.getStringFlag("missing"));
    assertNull(request.getIntegerFlag("missing"));
    assertNull(request.getDoubleFlag("missing"));
    assertNull(request.getBooleanFlag("missing"));
  }
}
