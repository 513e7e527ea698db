/*
 * JUnit tests that build an ExperimentSpace through ExperimentSpaceBuilder from config text and
 * check what divert puts on a TestRequest. The first test writes files into a temporary folder,
 * loads them, then rewrites a file to check the difference between build and rebuild. The second
 * serves the same text from an in-process HTTP server. The third feeds deliberately varied layers
 * and experiments and checks which ones survive, and also checks that missing files give an empty
 * space.
 */
package com.melrovel.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExperimentSpaceBuilderTest {

  /**
   * The comment line, the blank line and the padded FLAG line test the line filtering; the layer
   * supplies the default flags color=blue and size=1.
   */
  static final String LAYER_CONF = "# 层配置\n"
      + "LAYERNAME:layer_a\n"
      + "\n"
      + "   FLAG:sflag_color=blue  \n"
      + "FLAG:iflag_size=1\n";

  /**
   * FLOW [0,100) lets every uuid into experiment 1, which overrides color to red; iflag_size keeps
   * the layer default of 1.
   */
  static final String EXP_CONF = "# 实验配置\n"
      + "ID:1\n"
      + "  LAYERNAME:layer_a\n"
      + "DIVISION:UUID\n"
      + "\n"
      + "FLOW:[0,100)\n"
      + "START:20200101\n"
      + "STOP:20991231235959\n"
      + "FLAG:sflag_color=red\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void loadsLocalFilesAndRebuilds() throws Exception {
    File dir = folder.getRoot();
    ExperimentSpaceBuilder builder = new ExperimentSpaceBuilder(
        TestRequest.write(dir, "layer.conf", LAYER_CONF), TestRequest.write(dir, "exp.conf", EXP_CONF));
    ExperimentSpace space = builder.build();

    TestRequest request = space.divert(new TestRequest("u1"));
    assertEquals(Arrays.asList(1), request.getExpIds());
    assertEquals("red", request.getStringFlag("sflag_color"));
    assertEquals(Integer.valueOf(1), request.getIntegerFlag("iflag_size"));

    // After the file changes, build() must still return the cached space, and only rebuild()
    // rereads the files, giving id 2 and green.
    TestRequest.write(dir, "exp.conf", EXP_CONF.replace("ID:1", "ID:2").replace("red", "green"));
    assertSame(space, builder.build());
    ExperimentSpace rebuilt = builder.rebuild();
    assertNotSame(space, rebuilt);
    request = rebuilt.divert(new TestRequest("u1"));
    assertEquals(Arrays.asList(2), request.getExpIds());
    assertEquals("green", request.getStringFlag("sflag_color"));
  }

  @Test
  public void loadsHttpAddresses() throws Exception {
    // Port 0 lets the OS pick a free port; the handler serves LAYER_CONF for paths ending in
    // layer.conf and EXP_CONF for any other path.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = (exchange.getRequestURI().getPath().endsWith("layer.conf") ? LAYER_CONF : EXP_CONF)
          .getBytes(Charsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      String base = "http://localhost:" + server.getAddress().getPort() + "/";
      ExperimentSpace space = new ExperimentSpaceBuilder()
          .setLayer(base + "layer.conf").setExps(base + "exp.conf").build();
      TestRequest request = space.divert(new TestRequest("u1"));
      assertEquals(Arrays.asList(1), request.getExpIds());
      assertEquals("red", request.getStringFlag("sflag_color"));
    } finally {
      // Stopping in finally keeps the server from running on after a failed assertion.
      server.stop(0);
    }
  }

  @Test
  public void dropsBadLayersAndExperiments() throws Exception {
    File dir = folder.getRoot();
    // Three layers, of which the test expects exactly two to load and sflag_t to resolve to y;
    // layer_b declares sflag_t twice.
    String layers = "LAYERNAME:layer_a\nFLAG:iflag_n=1\n"
        + "LAYERNAME:layer_b\nFLAG:sflag_t=y\nFLAG:sflag_t=z\n"
        + "LAYERNAME:layer_c\nFLAG:sflag_u=w\n";
    String good = "LAYERNAME:layer_a\nDIVISION:UUID\nFLOW:[0,100)\nSTART:20200101\nSTOP:20991231\n";
    // The first block has no ID; ids 2 to 8 and the second ID:1 each change one thing from good
    // (HOUR division, flow end 101, a fractional iflag value, an sflag not on layer_a, a reused id
    // on layer_b, layer_c, a seven-digit START, no STOP). The test expects id 1 to be the only
    // experiment loaded.
    String exps = good
        + "ID:1\n" + good + "FLAG:iflag_n=5\n"
        + "ID:2\n" + good.replace("UUID", "HOUR")
        + "ID:3\n" + good.replace("100", "101")
        + "ID:4\n" + good + "FLAG:iflag_n=1.5\n"
        + "ID:5\n" + good + "FLAG:sflag_t=q\n"
        + "ID:1\n" + good.replace("layer_a", "layer_b")
        + "ID:6\n" + good.replace("layer_a", "layer_c")
        + "ID:7\n" + good.replace("20200101", "2020010")
        + "ID:8\n" + good.replace("STOP:20991231\n", "");
    ExperimentSpace space = new ExperimentSpaceBuilder(TestRequest.write(dir, "layer.conf", layers),
        TestRequest.write(dir, "exp.conf", exps)).build();

    assertEquals(2, space.getLayers().size());
    List<Integer> loaded = Lists.newArrayList();
    for (Layer layer : space.getLayers().values()) {
      for (Experiment exp : layer.getExperiments()) {
        loaded.add(exp.getExpId());
      }
    }
    assertEquals(Arrays.asList(1), loaded);
    TestRequest request = space.divert(new TestRequest("u1"));
    assertEquals("y", request.getStringFlag("sflag_t"));

    // Neither path exists, so both readers return empty lists and divert must add no ids and no
    // flags.
    ExperimentSpace empty = new ExperimentSpaceBuilder(new File(dir, "none").getPath(),
        new File(dir, "none2").getPath()).build();
    request = empty.divert(new TestRequest("u1"));
    assertTrue(request.getExpIds().isEmpty());
    assertEquals(Collections.emptyMap(), request.getFlags());
  }
}
