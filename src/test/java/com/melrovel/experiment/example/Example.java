/*
 * A command-line demo that takes a layer config address and an experiment config address, then one
 * or more uuids. It registers three named conditions, each computed from the request uuid, and
 * builds the space once. It then diverts a request for each uuid and prints the experiment ids and
 * four typed flags.
 */
package com.melrovel.experiment.example;

import com.google.common.collect.Maps;
import com.melrovel.experiment.ExperimentCondition;
import com.melrovel.experiment.ExperimentRequest;
import com.melrovel.experiment.ExperimentSpace;
import com.melrovel.experiment.ExperimentSpaceBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * 示例：用 example/layer.conf 和 example/exp.conf 为命令行给出的每个uuid分流并打印结果.
 * 参数：layer.conf 地址、exp.conf 地址(本地路径或 http:// 地址)，之后是一个或多个uuid。
 */
public class Example {

  /** 调用方自己的request，uuid来自命令行，请求时间为当前时间. */
  static class DemoRequest extends ExperimentRequest {

    private final String uuid;

    DemoRequest(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public String getExperimentUuid() {
      return uuid;
    }

    @Override
    public Date getExperimentRequestTime() {
      // A new Date is made on each call, so the time is when it is asked for.
      return new Date();
    }
  }

  public static void main(String[] args) {
    // With fewer than three arguments, main prints usage and exits with status 2.
    if (args.length < 3) {
      System.err.println("用法: Example <layer.conf> <exp.conf> <uuid> [uuid ...]");
      System.exit(2);
    }
    // exp.conf 中 CONDITION 用到的条件，均由request计算
    Map<String, ExperimentCondition> conditions = Maps.newHashMap();
    // For uuid "abcde": vip is true (starts with a), ios is true (length 5 > 4), and active is
    // false (no "o").
    conditions.put("vip", request -> uuidOf(request).startsWith("a"));
    conditions.put("ios", request -> uuidOf(request).length() > 4);
    conditions.put("active", request -> uuidOf(request).contains("o"));

    ExperimentSpace space =
        new ExperimentSpaceBuilder(args[0], args[1]).setCondition(conditions).build();
    for (String uuid : Arrays.copyOfRange(args, 2, args.length)) {
      DemoRequest request = space.divert(new DemoRequest(uuid));
      System.out.println(uuid + ": expIds=" + request.getExpIds()
          + " sflag_color=" + request.getStringFlag("sflag_color")
          + " bflag_banner=" + request.getBooleanFlag("bflag_banner")
          + " iflag_size=" + request.getIntegerFlag("iflag_size")
          + " dflag_weight=" + request.getDoubleFlag("dflag_weight"));
    }
  }

  /**
   * Conditions receive a plain Object, so the uuid is read by casting to ExperimentRequest.
   */
  private static String uuidOf(Object request) {
    return ((ExperimentRequest) request).getExperimentUuid();
  }
}
