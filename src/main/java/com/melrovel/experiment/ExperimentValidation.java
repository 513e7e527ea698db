/*
 * Static checks run while loading the layer and experiment configuration files. Failures surface
 * as IllegalArgumentException from Preconditions or as a plain Exception. The layer-file checks
 * cover layer names and flag keys and values, judged against the layers already collected. The
 * experiment-file checks test each field against those layers, the known condition IDs and the
 * allowed divisions. The two shared date formatters are used only inside the synchronized time
 * check.
 */
package com.melrovel.experiment;

import com.google.common.base.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 实验配置的验证,所有方法均为static
 *
 */
public class ExperimentValidation {
  /** 精确到天的实验时间的格式化 */
  private static final SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
  /** 精确到秒的实验时间的格式化 */
  private static final SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMddHHmmss");
  /** flag key的前缀 */
  private static final String FLAG_STRING = "sflag_";
  /**
   * The key prefix decides how the value is parsed, so a key's type is fixed by its first
   * characters.
   */
  private static final String FLAG_INTEGER = "iflag_";
  private static final String FLAG_DOUBLE = "dflag_";
  private static final String FLAG_BOOLEAN = "bflag_";

  /**
   * 验证layer名称(<b>专门用来检查layer.conf文件</b>)<br>
   *
   * layer值要以'layer_'开头
   * layer值在封装的layer.conf文件中不能重复
   *
   * @param layerNames
   *          所有层的layer名称，来做判重
   * @param layerName
   *          要检查的layer名
   */
  final static void checkLayerName(Set<String> layerNames, String layerName) {
    // The prefix is tested before the duplicate, so a name failing both reports only the prefix
    // error.
    Preconditions.checkArgument(layerName.startsWith("layer_"), "layer值要以'layer_'开头 " + layerName);
    Preconditions.checkArgument(!layerNames.contains(layerName), "layer 名不能重复 " + layerName);
  }

  /**
   * 验证层级的flag(<b>专门用来检查layer.conf文件</b>)<br>
   *
   * flag前缀使用'sflag'、'iflag'、'dflag'、'bflag',flag值与前缀相对应，且'bflag'的flag值只能为'true'和'false'
   *
   * @param layerMap
   *          所有的层
   * @param layerName
   *          当前被检查的层名称
   * @param flagStr
   *          flag的key和value
   */
  final static void checkLayerFlag(Map<String, Layer> layerMap,
      String layerName, String[] flagStr) throws Exception {
    // flagStr must hold at least a key and a value; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    String flagKey = flagStr[0], flagValue = flagStr[1];

    // The layer must already be in layerMap, and this must run before the flag is added, or the
    // flag would collide with itself.
    Preconditions.checkArgument(!layerMap.get(layerName).getFlags()
        .containsKey(flagKey),
        "layer中已经包含一个名为  %s 的flag ", flagKey);

    if (flagKey.startsWith(FLAG_STRING)) {
      // Any text is a valid string value, so nothing can fail here.
      String.valueOf(flagValue);
    } else if (flagKey.startsWith(FLAG_INTEGER)) {
      // Used only for its NumberFormatException: "12" passes, "1.5" throws.
      Integer.valueOf(flagValue);
    } else if (flagKey.startsWith(FLAG_DOUBLE)) {
      Double.valueOf(flagValue);
    } else if (flagKey.startsWith(FLAG_BOOLEAN)) {
      // The match is case-sensitive, so "True" is rejected.
      if (!flagValue.equals("true") && !flagValue.equals("false"))
        throw new Exception("bflag_开头的flag值必须为 true 或 false ");
    } else
      throw new Exception(layerName + " 中flag key不正确");
  }

  /**
   * 检查实验的层信息(<b>专门用来检查experiment.conf文件的</b>)
   *
   * @param layerNames
   *          所有层名称的集合
   * @param layerName
   *          层名称
   */
  final static void checkExperimentLayerName(Set<String> layerNames,
      String layerName) {
    Preconditions.checkArgument(layerNames.contains(layerName),
        "layer.conf中不包含： " + layerName);
  }

  /**
   * 检查命中条件 (<b>专门用来检查experiment.conf文件</b>)
   *
   * @param conditionIDs
   *          命中条件id的集合
   * @param condition
   *          实验的condition
   */
  final static void checkExperimentCondition(Set<String> conditionIDs,
      String condition) {
    // Doubled operators become single characters, so "a&&b||c" becomes "a&b|c" and each operator
    // ends a token.
    String cond = condition.replaceAll("&&", "&");
    cond = cond.replaceAll("\\|\\|", "\\|");

    int length = cond.length();

    StringBuilder checkErrorCond = new StringBuilder(), temp = new StringBuilder();

    for (int i = 0; i < length; i++) {
      char c = cond.charAt(i);
      // Any character in ExperimentSpace.condOperator ends the current ID and is not part of it.
      boolean isOperator = ExperimentSpace.condOperator.contains(c);
      if (!isOperator) {
        temp.append(c);
      }
      // A token is flushed at an operator or at the last character; the length test skips empty
      // tokens between adjacent operators. With IDs {a,b}, "a&b|c" flushes a, b, then c, and only
      // "c " is recorded.
      if ((i == (length - 1) || isOperator) && temp.length() > 0) {
        if (!conditionIDs.contains(temp.toString())) {
          checkErrorCond.append(temp).append(" ");
        }
        temp = new StringBuilder();
      }

    }
    // All unknown IDs are reported together, separated by spaces.
    Preconditions.checkArgument(checkErrorCond.length() == 0,
        "CONDITION 所对应的命中条件未实现：  " + checkErrorCond.toString());
  }

  /**
   * 检查实验分流的维度(<b>专门用来检查experiment.conf文件</b>)
   *
   * @param division
   *          分流维度
   */
  final static void checkExperimentDivision(String division) {
    // The division must match an entry of ExperimentConstant.DIVISIONS exactly.
    Preconditions.checkArgument(ExperimentConstant.DIVISIONS.contains(division),
        "DIVISION 不在包含的范围内 ： " + division);
  }

  /**
   * 检测实验的流量占比(<b>专门用来检查experiment.conf文件</b>)
   *
   * @param min
   *          起始位置
   * @param max
   *          结束位置 <br>
   *          0<=min, max<=100 min和max代表起始位置,如果[a,b)表示该实验占比控制在a%~(b-1)%的数据上
   */
  final static void checkExperimentFlow(Integer min, Integer max) {
    // a == b is allowed: an empty range that only the WHITELIST enters.
    Preconditions.checkArgument(0 <= min, "FLOW 赋值必须满足 [a,b) 形式，其中0<=a<b<=100");
    Preconditions.checkArgument(min <= max, "FLOW 赋值必须满足 [a,b) 形式，其中0<=a<b<=100");
    // [20,50) passes, while [50,20) fails at the min<=max test. A null bound throws
    // NullPointerException when unboxed instead of this message.
    Preconditions.checkArgument(max <= 100, "FLOW 赋值必须满足 [a,b) 形式，其中0<=a<b<=100");
  }

  /**
   * 检查实验生效的时间(<b>专门用来检查experiment.conf文件</b>)
   *
   * @param time
   *          生效时间字符串，必须为8-天或14-秒
   * @return 解析后的时间
   */
  final static synchronized Date checkExperimentTime(String time) throws Exception {
    // The length picks the pattern: 8 characters parse to the start of that day, 14 to the second.
    // The method is synchronized because the shared SimpleDateFormat objects are not thread-safe.
    if (time.length() == 8) {
      return sdfDay.parse(time);
    } else if (time.length() == 14) {
      return sdfTime.parse(time);
    } else {
      // Any other length is rejected before parsing is tried.
      throw new Exception("时间设置格式不正确：" + time);
    }
  }

  /**
   * 检查flag(<b>专门用来检查experiment.conf文件</b>)
   *
   * @param layer
   *          实验层
   * @param flagKey
   *          flag的key
   * @param flagValue
   *          flag的值
   */
  final static void checkExperimentFlag(Layer layer, String flagKey, String flagValue)
      throws Exception {
    // The key must already be declared on the layer, so the layer's flags must be loaded before
    // experiments are checked.
    Set<String> flagKeys = layer.getFlags().keySet();
    Preconditions.checkArgument(flagKeys.contains(flagKey),
        "FLAG key不在该层包含范围内 ：  " + flagKey);

    // There is no sflag_ branch, since a string value needs no parsing.
    if (flagKey.startsWith(FLAG_INTEGER)) {
      Integer.valueOf(flagValue);
    } else if (flagKey.startsWith(FLAG_DOUBLE)) {
      Double.valueOf(flagValue);
    } else if (flagKey.startsWith(FLAG_BOOLEAN)) {
      if (!flagValue.equals("true") && !flagValue.equals("false"))
        throw new Exception("bflag_开头的flag值必须为 true 或 false ");
    }
  }

  /**
   * 检查空值(<b>专门用来检查experiment.conf文件</b>)
   *
   * @param expUnit
   *          实验的单元
   */
  final static void checkExperimentValueNotNull(Experiment expUnit) {
    // The fields are checked in order, and the first null field stops the check with its own
    // message.
    Preconditions.checkArgument(expUnit.getExpId() != null, "实验编号不存在，实验被舍弃");
    Preconditions.checkArgument(expUnit.getLayerName() != null, " LAYERNAME 未赋值");
    Preconditions.checkArgument(expUnit.getDivision() != null, " DIVISION 未赋值");
    Preconditions.checkArgument(expUnit.getBucketMinValue() != null, "FLOW 赋值必须满足 [a,b) 形式，其中0<=a<=b<=100 ");
    Preconditions.checkArgument(expUnit.getBucketMaxValue() != null, "FLOW 赋值必须满足 [a,b) 形式，其中0<=a<=b<=100 ");
    Preconditions.checkArgument(expUnit.getStart() != null, " START 未赋值");
    Preconditions.checkArgument(expUnit.getStop() != null, " STOP 未赋值");
  }
}
