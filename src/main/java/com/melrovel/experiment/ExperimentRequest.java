/*
 * Base class for a caller's request. Subclasses supply the uuid and request time. ExperimentSpace
 * fills in the ids of hit experiments and the merged flags, which callers read back through the
 * typed getters. Layer default flags are merged first and experiment flags after, so an
 * experiment's value replaces a layer default for the same key.
 */
package com.melrovel.experiment;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 具体的request需要继承这个抽象类，使request具有新实验框架的处理能力.
 * 子业务的request如果需要用experimentUuid、experimentRequestTime抽象类实现，本类中不定义其get方法名称, 又不希望改变子业务现有的方法名称的话，
 * 可请联系foundation组解决。
 */
public abstract class ExperimentRequest {

  /** 实验编号. */
  private List<Integer>          expIds                      = Lists.newArrayList();
  
  /** 实验参数. */
  private HashMap<String, String> flags                       = Maps.newHashMap();

  //当前正在进行条件判断的实验的flags，命中实验后置为null。
  private HashMap<String, String> currentExpFlags;

  /**
   * 客户端uuid，用于进行实验流量切分以及whiteList命中。 客户端需调用者实现该抽象方法提供来进行实验分流。
   * 
   * @return
   */
  public abstract String getExperimentUuid();

  /**
   * 请求时间，用于进行UUIDDAY维度的流量切分。 客户端需调用者实现该抽象方法提供来进行实验分流。
   * 
   * @return
   */
  public abstract Date getExperimentRequestTime();

  /**
   * Uses putAll, so keys already present are overwritten by the incoming map.
   */
  void mergeFlags(HashMap<String, String> flags) {
    this.flags.putAll(flags);
  }

  /**
   * Gets at most one id per layer, added by divertFlow when an experiment in that layer is hit.
   */
  void addExpId(Integer expId) {
    expIds.add(expId);
  }

  /**
   * 获取string 类型的flag值.
   * 
   * @param flagKey
   * @return 当flag对应的值为Null时返回Null.
   */
  public String getStringFlag(String flagKey) {
    return flags.get(flagKey);
  }

  /**
   * 获取Integer 类型的flag值.
   * 
   * @param flagKey
   * @return 当flag对应的值为Null时返回Null.
   */
  public Integer getIntegerFlag(String flagKey) {
    String value = flags.get(flagKey);
    if (value == null) {
      return null;
    }
    try {
      // Any value Integer.valueOf rejects, such as "1.5" or "abc", gives null instead of an
      // exception.
      return Integer.valueOf(value);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * 获取boolean 类型的flag值.
   * 
   * @param flagKey
   */
  public Boolean getBooleanFlag(String flagKey) {
    String value = flags.get(flagKey);
    if (value == null) {
      return null;
    }
    try {
      // Case-insensitive: "TRUE" gives true and "False" gives false, while any other text, such as
      // "1" or "yes", gives null.
      if (value.toLowerCase().equals("true")) {
        return true;
      } else if (value.toLowerCase().equals("false")) {
        return false;
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * 获取double类型的flag值.
   * 
   * @param flagKey
   * @return 当flag对应的值为Null时返回Null.
   */
  public Double getDoubleFlag(String flagKey) {
    String value = flags.get(flagKey);
    if (value == null) {
      return null;
    }
    try {
      return Double.valueOf(value);
    } catch (Exception e) {
    }
    return null;
  }

  public List<Integer> getExpIds() {
    return expIds;
  }

  public HashMap<String, String> getFlags() {
    return flags;
  }

  /**
   * Flags of the experiment whose condition is being checked, so ExperimentCondition
   * implementations can read them; set to null after a hit.
   */
  public HashMap<String, String> getCurrentExpFlags() {
    return currentExpFlags;
  }

  public void setCurrentExpFlags(HashMap<String, String> currentExpFlags) {
    this.currentExpFlags = currentExpFlags;
  }


}
