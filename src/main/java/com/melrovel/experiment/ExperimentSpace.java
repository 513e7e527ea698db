/*
 * Routes a request through every layer and records at most one experiment per layer. For each
 * layer it tries the division kinds in order and hashes that division's value with the layer name
 * into a bucket. It then picks among the layer's experiments by division, time window, condition
 * expression, whitelist and bucket range. Condition expressions join names with &&, || and
 * parentheses, and are evaluated on two stacks against the registered ExperimentCondition objects.
 * The builder sets the layers, layer default flags and condition map before handing out the space.
 */
package com.melrovel.experiment;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实验空间。
 */
public class ExperimentSpace {

  private static Logger logger = LoggerFactory.getLogger(ExperimentSpace.class);

  /**
   * Characters that split a condition expression; everything else, spaces included, becomes part
   * of a name, so "a & b" names "a " and " b".
   */
  public static Set<Character> condOperator = new HashSet<Character>() {{
    add('(');
    add(')');
    add('&');
    add('|');
  }};

  /** 层列表. */
  private Map<String, Layer> layers;

  /** 层级默认flags参数 **/
  private HashMap<String, String> layerFlags = Maps.newHashMap();

  private Map<String, ExperimentCondition> conditionMap = Maps.newHashMap();

  private static HashFunction hf = Hashing.md5();

  /**
   * 将request 进行实验分离。将请求流打到流经的所有层，并计算出所有符合条件的实验以及获取到最终flag列表。
   * 
   * @param request
   * @return 返回Request(包含实验物料（flags, expIds等）)。
   */
  public <T extends ExperimentRequest> T divert(T request) {
    // Any exception is logged, and the request comes back with whatever flags and ids were set
    // before the failure. Layer defaults are merged before the uuid and time check, so a request
    // missing either still gets them.
    try {

      //设置层级flag参数，不会覆盖实验flag参数
      request=setDefaultFlags(request,layerFlags);

      //参数异常验证
      if (isParameterMissing(request)) {
        logger.warn("从request中获取到experimentUuid 或 experimentRequestTime 参数， 实验跳过");
        return request;
      }

      request = divertFlow(request, layers);

    } catch (Exception e) {
      logger.error("实验处理出错：", e);
      logger.error("出错的请求：{}", request);
    }
    return request;
  }


  /**
   * 流量打散逻辑。
   * 
   * @param request
   * @param layersMap
   * @return
   */
  private <T extends ExperimentRequest> T divertFlow(T request, Map<String, Layer> layersMap) {
    // The layer name goes into the hash, so one uuid can land in different buckets in different
    // layers.
    for (String layerName : layersMap.keySet()) {
      List<Experiment> experiments = layersMap.get(layerName).getExperiments();
      if (experiments.isEmpty()) {
        continue;
      }
      // The loop stops at the first division that gives a hit.
      for (String division : ExperimentConstant.DIVISIONS) {
    	//根据division参数值与层名称生成 bucket 
        String divisionValue = getDivisionValue(division, request);
        Integer bucket = hash(divisionValue, layerName);

        Experiment fitExpUnit = null;
        // Without a whitelist hit the loop keeps going, so when several experiments match by
        // bucket, the last one in iteration order wins.
        for (Experiment expUnit : experiments) {
          //检查division是否匹配以及实验是否过期
          if (!expUnit.divisionEquals(division) || expUnit.isExpired()) {
            continue;
          }
          request.setCurrentExpFlags(expUnit.getFlags());
          //检查条件是否满足
          if (expUnit.getCondition() != null) {
        	if(!isFitCondition(expUnit.getCondition(), request)){
        		continue;
        	}
          }
          //命中白名单判断优先于bucket，只要命中白名单的大uuid执行该实验
          if(hitWhitelist(expUnit,request)){
        	  fitExpUnit=expUnit;
        	  break;
          }
          //如果没有命中白名单再根据bucket进行计算
          if (!expUnit.bucketsContains(bucket)) {
            continue;
          }
          fitExpUnit = expUnit;
        }
        if (fitExpUnit != null) {
          //命中实验
          request.addExpId(fitExpUnit.getExpId());
          request.mergeFlags(fitExpUnit.getFlags());
          request.setCurrentExpFlags(null);
          break;
        }
      }
    }
    return request;

  }


  private boolean isFitCondition(String condition, ExperimentRequest request) {
    // && and || are first reduced to single & and |, so a single & or | in the text means the same
    // thing.
    String cond = condition.replaceAll("&&", "&");
    cond = cond.replaceAll("\\|\\|", "\\|");

    // dataStack holds condition names and symbolStack holds pending operators. Reducing a&b pushes
    // back a when a is false and b otherwise, so the result cached for the pushed name equals the
    // pair's result. The right side is skipped when the left decides it.
    Stack<Character> symbolStack = new Stack<>();
    Stack<String> dataStack = new Stack<>();
    //缓存已经计算过结果的条件名，减少重复计算。
    Map<String, Boolean> condResultMap = new HashMap<>();

    StringBuilder temp = new StringBuilder();
    int length = cond.length();
    for (int i = 0; i < length; i++) {
      char c = cond.charAt(i);
      boolean isOperator = condOperator.contains(c);
      if (!isOperator) {
        temp.append(c);
      }

      //如果是操作符，开始缩短数据栈和操作栈
      if (isOperator || i == length - 1) {
        if (temp.length() > 0) {
          dataStack.push(temp.toString());
          temp = new StringBuilder();
        }
        //是否已经弹出当前遍历的操作符
        boolean isPop = false;
        //如果栈不为空
        while (!symbolStack.isEmpty()) {
          //右括号遇到与之匹配的左括号时弹出它，括号内已算完，再继续计算括号前的操作符
          if (c == ')' && !isPop && symbolStack.peek() == '(') {
            symbolStack.pop();
            isPop = true;
            continue;
          }
          //比较优先级
          if (comparePri(c, symbolStack.peek())) {
            break;
          }

          // For "a&b|c", at '|' the stacks hold a, b and '&', which reduce to a or b before '|' is
          // pushed; at the final c the '|' is reduced the same way.
          String afterCond = dataStack.pop();
          String beforeCond = dataStack.pop();
          Character symbol = symbolStack.pop();

          Boolean beforeResult = condResultMap.get(beforeCond);
          if (beforeResult == null) {
            beforeResult = isFitSingleCondition(beforeCond, request);
            condResultMap.put(beforeCond, beforeResult);
          }
          if ((symbol == '&' && !beforeResult) || (symbol == '|' && beforeResult)) {
            //剪枝：&条件左侧为false, 顺序可以直接push回去, 不需计算右侧条件了，同理|条件左侧为true
            dataStack.push(beforeCond);
          } else {
            Boolean afterResult = condResultMap.get(afterCond);
            if (afterResult == null) {
              afterResult = isFitSingleCondition(afterCond, request);
              condResultMap.put(afterCond, afterResult);
            }
            dataStack.push(afterCond);
          }
        }
        if (c != ')' && isOperator) {
          symbolStack.push(c);
        }
      }
    }
    // A lone name such as "vip" never went through a reduction, so its result is computed here
    // rather than read from the cache.
    String condName = dataStack.pop();
    Boolean result = condResultMap.get(condName);
    if (result == null) {
      result = isFitSingleCondition(condName, request);
    }
    return result;
  }

  private boolean isFitSingleCondition(String condName, ExperimentRequest request) {
    // The name must be a key of conditionMap; the builder passes each CONDITION value to
    // checkExperimentCondition along with the registered names.
    ExperimentCondition condition = conditionMap.get(condName);
    return condition.satisfied(request);
  }

  private boolean comparePri(char symbol, char top) {
	  
    // Returns true (push without reducing) only when either side is '('. Any other pair reduces
    // the stack top first, which gives & and | equal precedence, applied left to right.
    if (top == '(' || symbol == '(') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Not called anywhere; divertFlow uses hitWhitelist instead.
   */
  private Integer rebucketByWhiteList(Integer bucket, List<Experiment> experiments,
      ExperimentRequest request) {
    String uuid = request.getExperimentUuid();
    for (Experiment e : experiments) {
      if (e.getWhiteList().contains(uuid)) {
        return e.getBucketMinValue();
      }
    }
    return bucket;
  }
  
  private boolean hitWhitelist(Experiment expUnit,ExperimentRequest request){
	  if(expUnit.getWhiteList().contains(request.getExperimentUuid())){
		  return true;
	  }else{
		  return false;
	  }
  }

  private <T extends ExperimentRequest> boolean isParameterMissing(T request) {
    if (request.getExperimentUuid() != null && request.getExperimentRequestTime() != null) {
      return false;
    } else {
      return true;
    }
  }



  private final <T extends ExperimentRequest> T setDefaultFlags(T request, HashMap<String, String> flags) {
    request.mergeFlags(flags);
    return request;
  }
  
  private static Integer hash(String s1, String s2) {
    // Hashes the division value followed by the layer name with MD5, then takes the hash's int
    // value, absolute and modulo 100, to match the 100-wide bucket scale of Experiment ranges.
    HashCode hc = hf.newHasher().putString(s1, Charsets.UTF_8).putString(s2, Charsets.UTF_8).hash();
    return Math.abs(hc.asInt()) % 100;
  }

  /**
   * 根据流量分配依据，获取对应依据的值。
   * 
   * @param division
   * @param request
   * @return
   */
  private String getDivisionValue(String division, ExperimentRequest request) {
    if (division.equals(ExperimentConstant.DIVISION_UUID)) {
      return request.getExperimentUuid();
    } else if (division.equals(ExperimentConstant.DIVISION_UUIDDAY)) {
      // Only the day (yyyyMMdd) of the request time is hashed, so the value stays fixed for a
      // whole day.
      return request.getExperimentUuid()
          + new SimpleDateFormat("yyyyMMdd").format(request.getExperimentRequestTime());
    } else if (division.equals(ExperimentConstant.DIVISION_RANDOM)) {
      // RANDOM gives a fresh value on every call, so the same request can land in a different
      // bucket each time.
      return String.valueOf(Math.random());
    }
    return "";
  }


  Map<String, Layer> getLayers() {
    return layers;
  }

  void setLayers(Map<String, Layer> layers) {
    this.layers = layers;
  }

  Map<String, ExperimentCondition> getConditionMap() {
    return conditionMap;
  }

  void setConditionMap(Map<String, ExperimentCondition> conditionMap) {
    this.conditionMap = conditionMap;
  }

  /**
   * All layers' defaults go into one map; when two layers set the same key, the layer iterated
   * later wins.
   */
  void setLayerFlags(Collection<Layer> layerList){
    for (Layer layer:layerList){
      layerFlags.putAll(layer.getFlags());
    }
  }

  ExperimentSpace(){}
}
