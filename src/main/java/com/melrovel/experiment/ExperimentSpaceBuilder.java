/*
 * Loads layer and experiment configuration from local files or http URLs and builds an
 * ExperimentSpace from them, first through build and again through rebuild. init parses layer.conf
 * into layers with default flags, and splits exp.conf into blocks that start at each ID line. It
 * turns each block into an Experiment and drops invalid or duplicate ones. It then attaches the
 * rest to their layers and publishes a new space holding the registered conditions. setLayer,
 * setExps and setCondition take effect at the next init. Parse errors are logged and drop the
 * affected experiment, or the rest of layer.conf, without throwing.
 */
package com.melrovel.experiment;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentSpaceBuilder {

  private static Logger logger = LoggerFactory.getLogger(ExperimentSpaceBuilder.class);
  private static final String HTTP_FILE_TYPE = "http://";

  private String layerConfUrl;

  private String expConfUrl;

  private Map<String, ExperimentCondition> conditions = Maps.newHashMap();

  /**
   * init replaces this as a whole, so a thread still holding an older space keeps a consistent
   * one.
   */
  private volatile ExperimentSpace experimentSpace;

  public ExperimentSpace build() {
    // Double-checked locking on a volatile field, so other threads see a fully built space.
    if (experimentSpace == null) {
      // Locks on the class, so all builder instances share one lock.
      synchronized (ExperimentSpaceBuilder.class) {
        if (experimentSpace == null) {
          init();
        }
      }
    }
    return experimentSpace;
  }

  /**
   * 初始化实验空间，
   * 
   * @return 当空间未初始化时会主动调用build初始化，当space已经初始化了，重新加载实验配置文件信息，刷新空间。
   */
  public ExperimentSpace rebuild() {
    if (experimentSpace == null) {
      build();
    } else {
      // Not synchronized: init() publishes the new space only once it is fully set up.
      init();
    }
    return experimentSpace;
  }

  private void init() {
    Map<String, Layer> layers = loadLayer();
    Multimap<String, Experiment> expUnits = loadExperiments(layers);
    // Experiments are grouped by their LAYERNAME value and added to the Layer object loaded under
    // that name.
    for (String layerName : expUnits.keySet()) {
      layers.get(layerName).addExperiments(expUnits.get(layerName));
    }
    ExperimentSpace space = new ExperimentSpace();
    space.setLayers(layers);
    space.setLayerFlags(layers.values());
    // The same map object passed to setCondition, so later changes to that map are seen by the
    // space.
    space.setConditionMap(conditions);
    experimentSpace = space;
  }



  /**
   * 解析layer.conf.
   * 
   * @return info.
   */
  private Map<String, Layer> loadLayer() {
    if (layerConfUrl == null) {
      logger.error("[严重异常]新实验未设置layer.conf的地址,加载配置失败！！");
      return Maps.newHashMap();
    }
    List<String> lines = getContentFromUrl(layerConfUrl);
    lines = ExperimentUtil.filterLines(lines);

    // An empty file is only logged; transformToLayer then returns an empty map, and the space has
    // no layers.
    if (lines.size() == 0) {
      logger.error("[严重异常]新实验加载layer.conf失败，请检查地址及配置文件是否正确！");
    }


    return transformToLayer(lines);
  }


  private Map<String, Layer> transformToLayer(List<String> lines) {

	String currentLine="";

	Map<String, Layer> layerMap = Maps.newHashMap();

	String currentLayerName="";

    try {
      for (String line : lines) {
    	  currentLine=line;
        if (line.startsWith("LAYERNAME:")) {
          // split(":")[1] keeps the text between the first and second colon, so
          // "LAYERNAME:search:x" gives "search". A line with nothing after the colon throws, and
          // since the try wraps the loop, parsing of the remaining lines stops.
          currentLayerName = line.split(":")[1];
          ExperimentValidation.checkLayerName(layerMap.keySet(), currentLayerName);
          layerMap.put(currentLayerName, new Layer(currentLayerName));
        } else if (line.startsWith("FLAG:")) {
          // Attaches to the layer named by the nearest LAYERNAME line above; "FLAG:size=10" adds
          // size=10.
          String[] flagStr = line.split(":")[1].split("=");
          ExperimentValidation.checkLayerFlag(layerMap,currentLayerName,flagStr);
          layerMap.get(currentLayerName).addFlag(flagStr[0], flagStr[1]);
        }
      }
    } catch (Exception e) {
      // Layers parsed before the failing line are kept and returned.
      logger.error("[严重异常]新实验layer.conf解析出错，请参考标准写法编写. 出错行：{}",currentLine,e);
    }

    logger.info("新实验layer配置加载共有： {} 层",layerMap.size());
    return layerMap;
  }


  /**
   * 解析exp.conf.
   * 
   * @param layers
   * @return
   */
  private Multimap<String, Experiment> loadExperiments(Map<String, Layer> layers) {
    Multimap<String,Experiment> expUnits = HashMultimap.create();
    if (expConfUrl == null) {
      logger.error("[严重异常]新实验未设置exp.conf地址,跳过实验配置");
      return expUnits;
    }
    List<String> lines = getContentFromUrl(expConfUrl);
    lines = ExperimentUtil.filterLines(lines);

    if (lines.isEmpty()) {
      logger.error("[严重异常]新实验加载exp.conf失败,请检查地址及配置文件是否正确");
      return expUnits;
    }

    List<List<String>> expBlocks = transformToExpBlock(lines);

    expUnits = transformToExpUnit(layers,expBlocks);

    return filterExp(expUnits);
  }

  private Multimap<String, Experiment> transformToExpUnit(Map<String, Layer> layers,
      List<List<String>> expBlocks) {
    Multimap<String, Experiment> expUnits = HashMultimap.create();
    for (List<String> expUnitLines : expBlocks) {
      Experiment expUnit = new Experiment();
      String layerName = null;
      Integer expId=null;
      try {
        for (String line : expUnitLines) {
          // Only the piece after the first colon is used. A key with no value, such as "ID:",
          // throws here, and the catch below skips the whole block.
          String confValue = line.split(":")[1];
          Preconditions.checkNotNull(confValue, "layer.conf 中有关键词未赋值");

          if (line.startsWith("ID:")) {
            expId = Integer.valueOf(confValue);
            expUnit.setExpId(expId);
          } else if (line.startsWith("LAYERNAME:")) {
            layerName = confValue;
            ExperimentValidation.checkExperimentLayerName(layers.keySet(), layerName);
            expUnit.setLayerName(layerName);
          } else if (line.startsWith("CONDITION:")) {
            ExperimentValidation.checkExperimentCondition(conditions.keySet(), confValue);
            expUnit.setCondition(confValue);
          } else if (line.startsWith("DIVISION:")) {
            ExperimentValidation.checkExperimentDivision(confValue);
            expUnit.setDivision(confValue);
          } else if (line.startsWith("FLOW:")) {
            // Digits are kept from each side of the comma: "FLOW:[10,30)" gives min 10 and max 30,
            // used as the half-open bucket range.
            Integer min =
                Integer.valueOf(CharMatcher.digit().retainFrom(confValue.split(",")[0]));
            Integer max =
                Integer.valueOf(CharMatcher.digit().retainFrom(confValue.split(",")[1]));
            ExperimentValidation.checkExperimentFlow(min, max);
            expUnit.setBucketMinValue(min);
            expUnit.setBucketMaxValue(max);
          } else if (line.startsWith("START:")) {
            expUnit.setStart(ExperimentValidation.checkExperimentTime(confValue));
          } else if (line.startsWith("STOP:")) {
            expUnit.setStop(ExperimentValidation.checkExperimentTime(confValue));
          } else if (line.startsWith("FLAG:")) {
            // layerName is whatever an earlier LAYERNAME line in this block set, and null if none
            // came before.
            String[] flagStr = confValue.split("=");
            String flagKey = flagStr[0];
            String flagValue = flagStr[1];
            ExperimentValidation.checkExperimentFlag(layers.get(layerName), flagKey, flagValue);
            expUnit.addFlags(flagKey, flagValue);
          } else if (line.startsWith("WHITELIST:")) {
            // Uuids are split on commas without trimming, so "a, b" whitelists "a" and " b".
            expUnit.setWhiteList(Sets.newHashSet(confValue.split(",")));
          }
        }
        // Stored under the block's layer name only once every line has parsed without an
        // exception.
        expUnits.put(layerName,expUnit);
      } catch (Exception e) {
        logger.error("[严重异常]新实验配置出错，跳过该实验，出错实验ID：{}",expId,e);
        continue;
      }

    }

    return expUnits;
  }

  private List<List<String>> transformToExpBlock(List<String> lines) {
    List<List<String>> expBlocks = Lists.newArrayList();
    for (String line : lines) {
      // Each "ID:" line starts a new block; lines before the first ID form a block without ID,
      // which filterExp drops.
      if (line.startsWith("ID:") || expBlocks.isEmpty()) {
        expBlocks.add(Lists.<String> newArrayList());
      }
      expBlocks.get(expBlocks.size() - 1).add(line);
    }


    return expBlocks;
  }

  /**
   * 过滤实验.
   *
   * @param expUnits
   * @return
   */
  private Multimap<String,Experiment> filterExp(Multimap<String,Experiment> expUnits) {
    Multimap<String,Experiment>  resultExp =HashMultimap.create();
    List<Integer> expIds = Lists.newArrayList();
    for (String layerName:expUnits.keySet()) {
      // The first experiment with a given ID in iteration order is kept; any later one with that
      // ID is logged and dropped.
      for (Experiment exp : expUnits.get(layerName)) {
        try {
        ExperimentValidation.checkExperimentValueNotNull(exp);
        Preconditions.checkArgument(!expIds.contains(exp.getExpId()),"实验编号重复");
        } catch (Exception e) {
          logger.error("[严重异常]新实验参数配置出错， 实验被舍弃，ID： {}",exp.getExpId(),e);
          continue;
        }
        expIds.add(exp.getExpId());
        resultExp.put(layerName,exp);
      }
    }
    logger.info("新实验成功加载： {} 个 实验",resultExp.size());
    return resultExp;
  }


  private List<String> getContentFromUrl(String url) {
    List<String> lines;
    url = url.trim();
    if (url.startsWith(HTTP_FILE_TYPE)) {
      lines = ExperimentUtil.getRemoteFile(url);
    } else {
      lines = ExperimentUtil.getFileFromLocal(url);
    }
    return lines;
  }

  public ExperimentSpaceBuilder() {}

  public ExperimentSpaceBuilder(String layerConfUrl, String expConfUrl) {
    this.layerConfUrl = layerConfUrl;
    this.expConfUrl = expConfUrl;
  }

  public ExperimentSpaceBuilder setLayer(String layerConfUrl) {
    this.layerConfUrl = layerConfUrl;
    return this;
  }

  public ExperimentSpaceBuilder setExps(String expConfUrl) {
    this.expConfUrl = expConfUrl;
    return this;
  }


  /**
   * Keys are the condition names that CONDITION lines in exp.conf may use.
   */
  public ExperimentSpaceBuilder setCondition(Map<String, ExperimentCondition> conditionMap) {
    this.conditions = conditionMap;
    return this;
  }
}
